/*
 * Hosts the about screen. The base activity puts the fragment from createRootFragment into the
 * container named by getContainerId, while onCreate installs a custom toolbar as the action bar.
 * The toolbar's up arrow acts as back, and both setTitle overloads write to the toolbar instead of
 * the default title area.
 */
package com.quavofen.ecogenie.ui.about;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.ui.activity.BaseFragmentActivity;
import app.ui.base.BaseFragment;

import com.quavofen.ecogenie.ui.about.fragment.AboutFragment;
import com.quavofen.nextenergy.R;

public class AboutActivity extends BaseFragmentActivity {

    private Toolbar toolbar;

    @Override
    public BaseFragment createRootFragment() {
        return new AboutFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        toolbar = findViewById(R.id.activity_about_toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is hidden, so titles appear only through the toolbar, as the setTitle
        // overrides below do.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public int getContainerId() {
        return R.id.activity_about_fragment_container;
    }

    @Override
    public int getMenuRes() {
        return 0;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Relies on onCreate having already assigned toolbar, because it is null before then.
        toolbar.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        toolbar.setTitle(titleId);
    }
}
