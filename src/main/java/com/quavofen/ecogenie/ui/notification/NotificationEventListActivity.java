/*
 * Resolves the accessory named by the "accessory_Id" intent extra through GatewayManager and hosts
 * a matching event-list fragment under a toolbar with a back arrow. initViews maps the accessory's
 * kind to ACCESSORY_TYPE 0–5, and createRootFragment turns that number into a fragment built with
 * both ids, so it relies on initViews having run first. An unknown accessory id finishes the
 * activity. An accessory matching none of the checks leaves the type at -1, which yields no
 * fragment. showRemoveError shows a non-cancelable error dialog whose OK closes the activity, and
 * every finish plays a left-to-right slide.
 */
package com.quavofen.ecogenie.ui.notification;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.gateway.manager.GatewayManager;
import app.model.Accessory;
import app.ui.activity.BaseFragmentActivity;
import app.ui.base.BaseFragment;
import app.util.DialogHelper;

import com.quavofen.ecogenie.ui.notification.events.BeepEventListFragment;
import com.quavofen.ecogenie.ui.notification.events.MotionEventsFragment;
import com.quavofen.ecogenie.ui.notification.events.OmronEnvEventsFragment;
import com.quavofen.ecogenie.ui.notification.events.PwdBoardEventsFragment;
import com.quavofen.ecogenie.ui.notification.events.SmartMeterEventsFragment;
import com.quavofen.ecogenie.ui.notification.events.ThermoEventsFragment;
import com.quavofen.nextenergy.R;

public class NotificationEventListActivity extends BaseFragmentActivity {

    private Toolbar toolbar;
    private String ACCESSORY_ID;
    private String GATEWAY_ID;
    /**
     * -1 means no recognised kind; createRootFragment returns null for it.
     */
    private int ACCESSORY_TYPE = -1;
    private String accessoryName;
    private AlertDialog removeErrorDialog;

    @Override
    protected void initViews() {
        GATEWAY_ID = getIntent().getStringExtra("gateway_Id");
        ACCESSORY_ID = getIntent().getStringExtra("accessory_Id");
        Accessory accessory = GatewayManager.getInstance(this).findAccessory(ACCESSORY_ID);

        if (accessory != null) {
            accessoryName = accessory.getName();
            // The checks run in order and the first match wins, so an accessory for which two
            // checks are true gets the lower number.
            if (accessory.isPixiHt()) {
                ACCESSORY_TYPE = 0;
            } else if (accessory.isPixiG()) {
                ACCESSORY_TYPE = 1;
            } else if (accessory.isSmartMeter()) {
                ACCESSORY_TYPE = 2;
            } else if (accessory.isTwoJcieBl01()) {
                ACCESSORY_TYPE = 3;
            } else if (accessory.isBeepHt()) {
                ACCESSORY_TYPE = 4;
            } else if (accessory.isPwdBoard()) {
                ACCESSORY_TYPE = 5;
            }
        } else {
            // ACCESSORY_TYPE stays -1 here, and accessoryName stays null.
            finish();
        }
    }

    @Override
    public BaseFragment createRootFragment() {
        // Each case must match the number initViews assigns; for example, a smart meter gets 2 and
        // therefore SmartMeterEventsFragment, with the accessory id passed before the gateway id.
        switch (ACCESSORY_TYPE) {
            case 0:
                return ThermoEventsFragment.newInstance(ACCESSORY_ID, GATEWAY_ID);
            case 1:
                return MotionEventsFragment.newInstance(ACCESSORY_ID, GATEWAY_ID);
            case 2:
                return SmartMeterEventsFragment.newInstance(ACCESSORY_ID, GATEWAY_ID);
            case 3:
                return OmronEnvEventsFragment.newInstance(ACCESSORY_ID, GATEWAY_ID);
            case 4:
                return BeepEventListFragment.newInstance(ACCESSORY_ID, GATEWAY_ID);
            case 5:
                return PwdBoardEventsFragment.newInstance(ACCESSORY_ID, GATEWAY_ID);
            default:
                return null;
        }
    }

    public void showRemoveError() {
        String s = String.format(getString(R.string.str_remove_accessories_error), accessoryName);
        // The dialog is built once and kept, so later calls only show it again with the message
        // built on the first call.
        if (removeErrorDialog == null) {
            try {
                removeErrorDialog = DialogHelper.createDialog(this, s,
                        getString(R.string.str_general_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                // Blocking both outside touches and back-cancel leaves OK as the only way out, and
                // OK finishes the activity.
                removeErrorDialog.setCanceledOnTouchOutside(false);
                removeErrorDialog.setCancelable(false);
            } catch (DialogHelper.DialogException e) {
                e.printStackTrace();
            }
        }
        // The isShowing check keeps repeated calls from showing the same dialog a second time.
        if (removeErrorDialog != null && !removeErrorDialog.isShowing()) {
            removeErrorDialog.show();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The slide is set right after super.finish, so it also applies when the error dialog's OK
        // closes the screen.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        // Both setTitle overloads write to this toolbar, so titles can only be set once this
        // assignment has run.
        toolbar = findViewById(R.id.activity_notification_settings_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);//hide title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//set back button
        getSupportActionBar().setElevation(0.0F);//hide divider
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation arrow goes through onBackPressed, so it behaves like the system
                // back key.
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
        // Titles go to the toolbar itself because the action bar's own title display is turned off
        // in onCreate.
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
        return R.menu.menu_event_list;
    }

}
