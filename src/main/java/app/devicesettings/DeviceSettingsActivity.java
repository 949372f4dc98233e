/*
 * Base activity for one device's settings screens. It keeps a connection banner in step with the
 * gateway named by the "uuid" intent extra. onCreate reads the extra and sets up the toolbar and
 * banner. onResume registers for gateway status changes and, where network binding is supported,
 * either binds requests to Wi-Fi or first asks for write-settings permission when on mobile data;
 * onPause undoes both. Availability callbacks and back navigation both lead to
 * updateForAvailability, which picks the banner state from the availability and from the fragment
 * on screen.
 */
package app.devicesettings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.gateway.manager.GatewayManager;
import app.gateway.manager.PermissionChecker;
import app.log.ConnectivityUtil;
import app.log.DeviceInfo;
import app.log.ToastUtil;
import app.ui.activity.BaseFragmentActivity;
import app.ui.base.BaseFragment;
import app.util.DialogHelper;

import com.quavofen.ecogenie.ui.devicesetting.gateway.password.CubeResetFragment;
import com.quavofen.ecogenie.ui.devicesetting.layout.ConnectionStatusBanner;
import com.quavofen.ecogenie.ui.electricplan.setting.ElectricPlanSettingFragment;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

public abstract class DeviceSettingsActivity extends BaseFragmentActivity implements NDGateway.INDGatewayStatusChangeListener, View.OnClickListener {

    private Toolbar toolbar;

    private String deviceUuid;
    /**
     * Looked up lazily by getGateway and cached once non-null.
     */
    private GenericNDGateway gateway;

    private ConnectionStatusBanner connectionBanner;

    /**
     * Set in onResume only when network binding is supported, but onPause hands it to
     * unbindNetwork whether or not it was set.
     */
    private ConnectivityUtil.BindNetworkCallback networkCallback;

    /**
     * Asks the user to allow writing system settings.
     */
    private void requestWritePermission() {
        // Shown from onResume on mobile data without write-settings permission. Yes opens the
        // system page; No has a null listener and just closes. A DialogException from building the
        // dialog is only printed.
        try {
            DialogHelper.createDialogWithButtonIds(this, R.string.str_cube_setup_ask_write_permission, R.string.str_general_yes, R.string.str_general_no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Open Setting screen
                            openWriteSettings();
                        }
                    }, null).show();
        } catch (DialogHelper.DialogException dialogException) {
            dialogException.printStackTrace();
        }
    }

    /**
     * True when the electric plan settings are on screen; that screen's banner is kept online
     * whatever the gateway reports.
     */
    private boolean isElectricPlanScreen() {
        if (getCurrentFragment() instanceof ElectricPlanSettingFragment) {
            return true;
        }
        return false;
    }

    /**
     * True for the cube reset screen, which updateForAvailability treats like the electric plan
     * screen when a reconnect is needed.
     */
    private boolean isGatewayScreen() {
        if (getCurrentFragment() instanceof CubeResetFragment) {
            return true;
        }
        return false;
    }

    private void openWriteSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package: URI opens the write-settings page for this app rather than the general
        // list; the result comes back under request code 888.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 888);
    }

    @Override
    public int getMenuRes() {
        return 0;
    }

    public final ConnectionStatusBanner getConnectionBanner() {
        return connectionBanner;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public GenericNDGateway getGateway() {
        // GatewayManager is queried again on every call while the cache is null, so a uuid with no
        // gateway repeats the lookup and callers must handle null.
        if (gateway == null) {
            gateway = (GenericNDGateway) GatewayManager.getInstance(this).getNDGateway(deviceUuid);
        }
        return gateway;
    }

    @Override
    public int getContainerId() {
        return R.id.dashboard_settings_frame_layout;
    }

    @Override
    public BaseFragment createRootFragment() {
        return null;
    }

    /**
     * Gateway info changes do not touch the banner; only availability does.
     */
    @Override
    public void onGatewayInfoUpdated(NDGateway ndGateway) {

    }

    @Override
    public void onAvailabilityChanged(NDGateway ndGateway, NDGateway.Availability availability) {
        updateForAvailability(availability);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Display banner on each screen.
        if (getGateway() != null) {
            onAvailabilityChanged(getGateway(), getGateway().getAvailability());
        } else {
            getConnectionBanner().setStatus(ConnectionStatusBanner.ConnectionStatus.DISCONNECT);
        }
    }


    @Override
    public void onClick(View view) {
        // The activity is the banner's click listener, set in onCreate, so tapping the banner
        // opens the FAQ link.
        openUrl(getString(R.string.hyperlink_device_list_faq));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read first because getGateway, checkPermission and the lifecycle methods all key off
        // deviceUuid; a missing extra leaves it null.
        deviceUuid = getIntent().getStringExtra("uuid");
        setContentView(R.layout.activity_settings);
        toolbar = findViewById(R.id.activity_device_settings_toolbar);
        connectionBanner = new ConnectionStatusBanner(findViewById(R.id.activity_device_settings_connection_banner), R.layout.activity_settings_alt);

        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setElevation(0.0F);

        toolbar.setTitle(R.string.settings);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        connectionBanner.setClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getGateway() != null) {
            // Paired with addStatusChangeListener in onResume, so a paused screen gets no banner
            // updates.
            getGateway().removeStatusChangeListener(this);
        }
        // Unbind network
        ConnectivityUtil.unbindNetwork(DeviceSettingsActivity.this, networkCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With a gateway, banner changes arrive through onAvailabilityChanged once registered;
        // without one, the banner is set once here.
        if (getGateway() != null) {
            getGateway().addStatusChangeListener(this);
        } else if (isElectricPlanScreen()) {
            // Default online for electric plan
            getConnectionBanner().setStatus(ConnectionStatusBanner.ConnectionStatus.CONNECTED);
        } else {
            getConnectionBanner().setStatus(ConnectionStatusBanner.ConnectionStatus.DISCONNECT);
        }
        if (DeviceInfo.supportsNetworkBinding()) {
            // Binding network for request
            networkCallback = new ConnectivityUtil.BindNetworkCallback(this);
            // On mobile data without write-settings permission, Wi-Fi is not requested. The dialog
            // leads to the settings page, and coming back resumes the activity, so this check runs
            // again.
            if (ConnectivityUtil.isNetworkTypeConnected(this, ConnectivityUtil.NetworkType.MOBILE)
                    && !ConnectivityUtil.canWriteSettings(this)) {
                requestWritePermission();
            } else {
                // Not on mobile data, or permission to edit system settings already granted
                ConnectivityUtil.requestWifiNetwork(this, networkCallback);
            }
        }
    }


    @Override
    public void setTitle(int titleId) {
        // Title calls go to the toolbar, so they are only valid after onCreate has set it.
        toolbar.setTitle(titleId);
    }

    public boolean checkPermission(PermissionChecker.Feature feature) {
        // Returns PermissionChecker's verdict for this device and feature, and shows a
        // permission-denied toast when it is false, so callers only need to stop.
        boolean isAllowed = PermissionChecker.isAllowed(this, deviceUuid, feature);
        if (!isAllowed) {
            ToastUtil.showToast(this, getString(R.string.str_general_permission_denied));
        }
        return isAllowed;
    }

    @Override
    public void setTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    public void updateForAvailability(NDGateway.Availability availability) {
        // Worked case: READY_TO_USE with needsReconnect true gives CONNECTED on the electric plan
        // or cube reset screen and REMOTE elsewhere; with needsReconnect false it is CONNECTED
        // everywhere. Availability values not listed leave the banner as it is, and a null value
        // makes the switch throw.
        switch (availability) {
            case NOT_AVAILABLE:
            case NOT_CONNECTED:
                // The electric plan screen stays usable while offline
                if (isElectricPlanScreen()) {
                    getConnectionBanner().setStatus(ConnectionStatusBanner.ConnectionStatus.CONNECTED);
                } else {
                    getConnectionBanner().setStatus(ConnectionStatusBanner.ConnectionStatus.DISCONNECT);
                }
                break;
            case READY_TO_USE:
                if (GatewayManager.needsReconnect(this, getGateway())) {
                    if (isElectricPlanScreen() || isGatewayScreen()) {
                        // Electric plan and cube reset screens show the online banner
                        getConnectionBanner().setStatus(ConnectionStatusBanner.ConnectionStatus.CONNECTED);
                    } else {
                        getConnectionBanner().setStatus(ConnectionStatusBanner.ConnectionStatus.REMOTE);
                    }
                } else {
                    getConnectionBanner().setStatus(ConnectionStatusBanner.ConnectionStatus.CONNECTED);
                }
                break;
        }
    }
}
