/*
 * Opens the electric plan settings screen as a bare activity whose only work on create is
 * inflating the shared child-page layout.
 */
package com.quavofen.ecogenie.ui.electricplan;

import android.os.Bundle;

import app.ui.activity.base.AppCompatBaseActivity;

import com.quavofen.nextenergy.R;

public class ElectricPlanSettingActivity extends AppCompatBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_page);
    }
}
