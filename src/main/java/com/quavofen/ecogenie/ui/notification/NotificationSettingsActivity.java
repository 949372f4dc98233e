/*
 * Hosts one settings fragment chosen by the int "settings_type" intent extra. initViews copies the
 * gateway id, accessory id, settings type and an optional "max"/"min" range from the intent into
 * fields. createRootFragment then builds the fragment and hands those values on in an argument
 * bundle, so it relies on initViews having run first. Types 0 and 1 both open
 * ThermoSettingFragment with the range and the type, type 2 opens MotionSensitivityFragment with
 * only the two ids, and any other value gives no fragment. It uses the same layout, toolbar setup
 * and exit slide as the event list activity, but has no menu.
 */
package com.quavofen.ecogenie.ui.notification;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.ui.activity.BaseFragmentActivity;
import app.ui.base.BaseFragment;

import com.quavofen.ecogenie.ui.notification.setting.MotionSensitivityFragment;
import com.quavofen.ecogenie.ui.notification.setting.ThermoSettingFragment;
import com.quavofen.nextenergy.R;

public class NotificationSettingsActivity extends BaseFragmentActivity
{
    private Toolbar toolbar;
    private String accessoryId;
    private String gatewayId;
    private int settingsType;

    private int maxValue;
    private int minValue;


    @Override
    protected void initViews() {
        gatewayId = getIntent().getStringExtra("gateway_Id");
        accessoryId = getIntent().getStringExtra("accessory_Id");
        // -1 when the extra is absent, which falls through to the null return in
        // createRootFragment.
        settingsType = getIntent().getIntExtra("settings_type", -1);

        // An absent max becomes Integer.MAX_VALUE and an absent min Integer.MIN_VALUE, so the
        // thermo fragment gets both keys in every case.
        maxValue = getIntent().getIntExtra("max", Integer.MAX_VALUE);
        minValue = getIntent().getIntExtra("min", Integer.MIN_VALUE);
    }

    @Override
    public BaseFragment createRootFragment() {

        switch (settingsType) {
            case 0:
                ThermoSettingFragment thermoSettingFragment = new ThermoSettingFragment();
                Bundle bundleThermo = new Bundle();
                // The argument keys are all lowercase ("gateway_id", "accessory_id"), unlike the
                // intent extras "gateway_Id" and "accessory_Id" read in initViews.
                bundleThermo.putString("gateway_id", gatewayId);
                bundleThermo.putString("accessory_id", accessoryId);
                // The fragment receives the same number that selected this case; case 1 differs
                // only by writing 1 here.
                bundleThermo.putInt("settings_type", 0);
                bundleThermo.putInt("max", maxValue);
                bundleThermo.putInt("min", minValue);
                thermoSettingFragment.setArguments(bundleThermo);
                return thermoSettingFragment;
            case 1:
                ThermoSettingFragment thermoSettingFragment2 = new ThermoSettingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("gateway_id", gatewayId);
                bundle.putString("accessory_id", accessoryId);
                bundle.putInt("settings_type", 1);
                bundle.putInt("max", maxValue);
                bundle.putInt("min", minValue);
                thermoSettingFragment2.setArguments(bundle);
                return thermoSettingFragment2;
            case 2:
                // The motion fragment gets no settings type and no range, only the two ids.
                MotionSensitivityFragment motionFrag = new MotionSensitivityFragment();
                Bundle motionBundle = new Bundle();
                motionBundle.putString("gateway_id", gatewayId);
                motionBundle.putString("accessory_id", accessoryId);
                motionFrag.setArguments(motionBundle);
                return motionFrag;
        }
        // Reached for any settings type other than 0, 1 or 2, including the -1 default.
        return null;
    }

    @Override
    public void finish() {
        super.finish();
        // The slide is set right after super.finish, so every way of leaving this screen animates
        // the same way.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        toolbar = findViewById(R.id.activity_notification_settings_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);//hide title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//set back button
        getSupportActionBar().setElevation(0.0F);//hide divider
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Titles go to the toolbar because the action bar's own title display is turned off in
        // onCreate.
        toolbar.setTitle(title);
    }

    @Override
    public void setTitle(int titleId) {
        toolbar.setTitle(titleId);
    }

    @Override
    public int getContainerId() {
        return R.id.activity_notification_settings_fragment_container;
    }

    @Override
    public int getMenuRes() {
        // Android resource ids are never 0, so no menu resource is named, unlike the event list
        // screen, which returns menu_event_list.
        return 0;
    }

}
