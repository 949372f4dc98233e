/*
 * Shows the notification settings screen for the single device described by the NotificationItem
 * in the fragment's arguments. onViewCreated uses the item's icon to choose which rows to show:
 * motion, temperature and humidity, budget, or sale energy. Each row is shown only if a
 * per-gateway feature check allows it, and a mute switch is added below them. onResume registers
 * the fragment with the rules manager, the gateway and the motion accessory, and onPause removes
 * it. Gateway availability updates the connection banner and enables or disables the rows held in
 * itemViews. Rules updates fill in the threshold subtitles and store the bounds that are sent to
 * NotificationSettingsActivity, and switching the mute control sends a mute request whose result
 * either shows a confirmation dialog or reverts the switch.
 */
package com.quavofen.ecogenie.ui.dashboard.fragment.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import app.log.AppLog;
import app.log.TemperaturePrefs;
import app.gateway.manager.DeviceSyncHelper;
import app.gateway.manager.GatewayManager;
import app.gateway.manager.PermissionChecker;
import app.model.Accessory;
import app.ui.base.AccessoryFragment;
import app.ui.base.BaseFragment;
import app.ui.base.CardFragment;
import app.util.DialogHelper;
import app.util.TemperatureConverter;
import app.util.UnitFormatter;

import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.ui.dashboard.data.card.home.HomeCardsManager;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.EnergyCardData;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.adapter.NotificationItem;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.view.NotificationItemView;
import com.quavofen.ecogenie.ui.dashboard.budget.BudgetSettingFragment;
import com.quavofen.ecogenie.ui.dashboard.consumption.reverse.SaleEnergyAlertFragment;
import com.quavofen.ecogenie.ui.devicesetting.layout.ConnectionStatusBanner;
import com.quavofen.ecogenie.ui.notification.NotificationSettingsActivity;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.notification.SubscribeIntentService;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.pixi.NDMotionPixi;
import com.mirilin.lib.accessory.device.pixi.listener.INDMotionPixiDataListener;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.impl.mirilin.UndefinedAccessorySupportGatewayImpl;
import com.mirilin.rulesengine.RulesManager;
import com.mirilin.rulesengine.RulesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance receives click, switch, rules, accessory-list and gateway-status callbacks, and
 * each handler tells its sources apart by view id or gateway id.
 */
public class NotificationSettingsFragment extends BaseFragment implements View.OnClickListener,
        NDGateway.IAccessoriesChangeListener, CompoundButton.OnCheckedChangeListener, RulesManager.RulesChangeListener, NDGateway.INDGatewayStatusChangeListener {

    /**
     * Guards itemViews, which the setup methods fill and setItemsEnabled walks.
     */
    private Object lock = new Object();
    private static final String TAG = "NotificationSettingsFragment";
    private NotificationItem notificationItem;
    private NotificationItemView motionView;
    private NDGateway gateway;
    private NDAccessory accessory;
    private INDMotionPixiDataListener motionDataListener;
    private NotificationItemView temperatureView;
    private NotificationItemView humidityView;
    /**
     * Only the motion, temperature and humidity rows are added to this list, so the budget and
     * sale energy rows stay enabled whatever the gateway availability.
     */
    private List<NotificationItemView> itemViews;
    /**
     * Created only when the notification feature is enabled, and passed to setMuted on every
     * switch change.
     */
    private ResultReceiver muteResultReceiver;
    private Switch muteSwitch;
    private RulesManager rulesManager;
    private Handler handler;
    /**
     * Null until the first onAvailabilityChanged call; until it reads READY_TO_USE,
     * startSettingsActivity ignores taps on the motion, temperature and humidity rows.
     */
    private NDGateway.Availability availability;
    /**
     * The four bounds start at the int extremes and keep them until bindThresholdItem stores real
     * bounds; onClick sends them as the "min" and "max" extras.
     */
    private int tempMax = Integer.MAX_VALUE;
    private int tempMin = Integer.MIN_VALUE;
    private int humidityMax = Integer.MAX_VALUE;
    private int humidityMin = Integer.MIN_VALUE;
    private NotificationItemView budgetView;
    private NotificationItemView saleEnergyView;
    /**
     * Resolved once, when the class loads, and appended after both humidity bounds in the row
     * subtitle.
     */
    public static final String humidityUnit = UnitFormatter.getUnitSymbol("10");

    private ConnectionStatusBanner connectionBanner;
    /**
     * Attached to the connection banner; it opens the FAQ link from string resources.
     */
    private final View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openUrl(getString(R.string.hyperlink_device_list_faq));
        }
    };


    @Override
    protected void onViewInflated(View view) {

    }

    @Override
    public String getServiceName() {
        return TAG;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_notification_settings;
    }

    /**
     * Reads the item as soon as arguments are set, so args must not be null; if the key is
     * missing, notificationItem stays null and onViewCreated builds no rows.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        notificationItem = getArguments().getParcelable("notificationItem");
    }


    @Override
    public void onResume() {
        // rulesManager and handler are created in onViewCreated, which runs before the first
        // onResume, so both are set by the time they are used here.
        super.onResume();
        if (rulesManager != null) {
            rulesManager.registerListener(this);
        }
        if (gateway != null) {
            gateway.addAccessoriesChangeListener(this);
            // The raw rules handler is added 300 ms later on the main looper and filtered to the
            // topic "<gateway id>/rules"; the cast requires the gateway to be a GenericNDGateway.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((GenericNDGateway) gateway).addRawMessageHandler(rulesManager,
                            new UndefinedAccessorySupportGatewayImpl.RawMessageTopicFilter(gateway.getID() + "/rules"));
                }
            }, 300);
            gateway.addStatusChangeListener(this);
        }
        // Covers a resume after the accessory reference has already been set; the first attach
        // happens in onInitAccessoryList.
        if (accessory != null && accessory instanceof NDMotionPixi) {
            ((NDMotionPixi) accessory).addSensorDataListener(motionDataListener);
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume. The add and the remove are both posted to the same main-thread handler
        // with the same 300 ms delay, so an add queued before a remove also runs before it.
        super.onPause();
        if (rulesManager != null) {
            rulesManager.unregisterListener(this);
        }
        if (gateway != null) {
            gateway.removeAccessoriesChangeListener(this);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((GenericNDGateway) gateway).removeRawMessageHandler(rulesManager);
                }
            }, 300);
            gateway.removeStatusChangeListener(this);
        }
        if (accessory != null && accessory instanceof NDMotionPixi) {
            ((NDMotionPixi) accessory).removeSensorDataListener(motionDataListener);
        }
    }

    @Override
    public String getTitle(Context context) {
        // Falls back to the generic title when no item was passed.
        return notificationItem != null ? notificationItem.getName() : getString(R.string.str_notification_settings);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rebuilt on every view creation, so rows from an earlier view never stay in the enable
        // and disable list.
        itemViews = new ArrayList<>(0);
        // Wraps the banner view in the layout; its status is set later by onAvailabilityChanged.
        connectionBanner = new ConnectionStatusBanner(view.findViewById(R.id.notification_settings_connection_banner), R.layout.fragment_dashboard_notification_settings_alt);
        connectionBanner.setClickListener(helpClickListener);
        rulesManager = RulesManager.getInstance();
        handler = new Handler(Looper.getMainLooper());
        Bundle bundle = getArguments();

        // Without both the bundle and the item, nothing is set up and gateway stays null, so
        // onResume and onPause skip all gateway listeners.
        if (bundle != null && notificationItem != null) {

            // The gateway must exist for the item's gateway id, because every branch below calls
            // gateway.getID() without a null check.
            gateway = GatewayManager.getInstance(getContext()).getNDGateway(notificationItem.getGatewayId());

            // The icon decides the device kind. A smart meter gets both the budget and sale energy
            // rows, a pwd board gets the budget row only, and any other icon gets no feature rows.
            switch (notificationItem.getIconRes()) {
                case R.drawable.ic_device_list_motion:
                    setupMotionItem(view, PermissionChecker.isFeatureEnabled(getActivity(), gateway.getID(), PermissionChecker.Feature.MOTION_SENSITIVITY));

                    break;
                case R.drawable.ic_device_list_thermo:
                    setupThermoItems(view, PermissionChecker.isFeatureEnabled(getActivity(), gateway.getID(), PermissionChecker.Feature.THERMO_THRESHOLD));
                    break;

                case R.drawable.ic_device_list_smart_meter:
                    setupBudgetItem(view, PermissionChecker.isFeatureEnabled(getActivity(), gateway.getID(), PermissionChecker.Feature.BUDGET_SETTING));

                    setupSaleEnergyItem(view, PermissionChecker.isFeatureEnabled(getActivity(), gateway.getID(), PermissionChecker.Feature.SALE_ENERGY_ALERT));
                    break;
                case R.drawable.ic_device_list_pwd_board:
                    setupBudgetItem(view, PermissionChecker.isFeatureEnabled(getActivity(), gateway.getID(), PermissionChecker.Feature.BUDGET_SETTING));
                    break;
                default:
                    break;
            }

            // Runs for every icon, including the default case, so the mute control can appear even
            // when no other row does.
            setupMuteControl(view);
        }


    }


    /**
     * Hides the whole mute row when the notification feature is off, and then no listener or
     * result receiver is created.
     */
    private void setupMuteControl(View view) {
        muteSwitch = view.findViewById(R.id.toggle);
        View restoreView = view.findViewById(R.id.notification_settings_mute);
        boolean isFeatureEnabled = PermissionChecker.isFeatureEnabled(getActivity(), gateway.getID(), PermissionChecker.Feature.ENABLE_NOTIFICATION);

        if (!isFeatureEnabled) {
            restoreView.setVisibility(View.GONE);
            return;
        } else {
            restoreView.setVisibility(View.VISIBLE);
        }
        Accessory info = GatewayManager.getInstance(getContext()).findAccessory(notificationItem.getAccessoryId());
        if (info != null) {
            // The switch shows the opposite of isSelected(): an accessory with isSelected() true
            // is shown unchecked, which matches onCheckedChanged, where unchecking sends mute.
            muteSwitch.setChecked(!info.isSelected());
        }
        // The listener is attached after the initial setChecked, so loading the stored state sends
        // no request.
        muteSwitch.setOnCheckedChangeListener(this);
        // Tapping anywhere on the row flips the switch through onClick, which then takes the same
        // path as tapping the switch.
        restoreView.setOnClickListener(this);


        // The Handler is built on the thread that runs this method, the main thread during view
        // creation, so onReceiveResult can touch views directly.
        muteResultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                boolean isSubscribeSuccess = isSubscribeSuccess(resultCode, resultData);
                if (isSubscribeSuccess) {
                    // The success dialog is shown only while the fragment is still attached; the
                    // failure branch has no such check.
                    if (isAdded() && getActivity() != null) {
                        try {
                            DialogHelper.createDialogFromResIds(
                                    getActivity(),
                                    R.string.str_notification_setting_config_changed,
                                    -1,
                                    null).show();
                        } catch (DialogHelper.DialogException e) {
                            e.printStackTrace();
                        }
                    }
                } else {

                    // The message is chosen from the state the user just set, before the revert
                    // below. For example, turning the switch on and failing shows the
                    // activate-failed message, and the switch then goes back to unchecked.
                    int failedMessageResId = muteSwitch.isChecked() ? R.string.str_notification_activate_push_service_failed : R.string.str_notification_deactivate_push_service_failed;
                    try {
                        DialogHelper.createDialogFromResIds(
                                getActivity(),
                                failedMessageResId,
                                -1,
                                null).show();
                    } catch (DialogHelper.DialogException e) {
                        e.printStackTrace();
                    }
                    // Revert the switch without triggering another subscribe request
                    muteSwitch.setOnCheckedChangeListener(null);
                    muteSwitch.setChecked(!muteSwitch.isChecked());
                    muteSwitch.setOnCheckedChangeListener(NotificationSettingsFragment.this);
                }


            }
        };

    }

    /**
     * Counts as success only when the result code is RESULT_OK, the bundle is present and its
     * "result" parcelable has success set; any missing piece counts as failure.
     */
    private boolean isSubscribeSuccess(int resultCode, Bundle resultData) {
        if (resultCode == Activity.RESULT_OK
                && resultData != null) {
            SubscribeIntentService.SubscribeResult result = resultData
                    .getParcelable("result");
            if (result != null && result.success) {
                return true;

            }
        }
        return false;
    }

    /**
     * When the feature is off, the row is hidden and gets no click listener. The row is never
     * added to itemViews.
     */
    private void setupSaleEnergyItem(View view, boolean isFeatureEnabled) {
        saleEnergyView = view.findViewById(R.id.notification_settings_saleEnergy);
        saleEnergyView.setVisibility(isFeatureEnabled ? View.VISIBLE : View.GONE);

        if (!isFeatureEnabled) {
            return;
        }
        saleEnergyView.setContent(getString(R.string.str_power_sold_alert_settings), null);
        saleEnergyView.setOnClickListener(this);
    }


    /**
     * Same pattern as the sale energy row: hidden and without a listener when the feature is off,
     * and never disabled by gateway availability.
     */
    private void setupBudgetItem(View view, boolean isFeatureEnabled) {
        budgetView = view.findViewById(R.id.notification_settings_budget);
        budgetView.setVisibility(isFeatureEnabled ? View.VISIBLE : View.GONE);

        if (!isFeatureEnabled) {
            return;
        }

        budgetView.setContent(getString(R.string.str_dashboard_card_energy_saving_budget_button), null);
        budgetView.setOnClickListener(this);
    }

    /**
     * Both rows start with no subtitle; onRulesUpdated fills in the bounds later, but only for
     * rows that are visible.
     */
    private void setupThermoItems(View view, boolean isFeatureEnabled) {
        temperatureView = view.findViewById(R.id.notification_settings_temperature);
        humidityView = view.findViewById(R.id.notification_settings_humidity);
        temperatureView.setVisibility(isFeatureEnabled ? View.VISIBLE : View.GONE);
        humidityView.setVisibility(isFeatureEnabled ? View.VISIBLE : View.GONE);

        if (!isFeatureEnabled) {
            return;
        }
        temperatureView.setContent(getString(R.string.str_notification_setting_temperature_detect), null);
        temperatureView.setOnClickListener(this);
        humidityView.setContent(getString(R.string.str_notification_setting_humidity_detect), null);
        humidityView.setOnClickListener(this);

        // Both rows are added only when the feature is on, so a hidden row is never enabled by a
        // later availability change.
        synchronized (lock) {
            itemViews.add(temperatureView);
            itemViews.add(humidityView);

        }

    }


    /**
     * The data listener is created even when the row is hidden, because onResume and
     * onInitAccessoryList register it whatever the feature state.
     */
    private void setupMotionItem(View view, boolean isFeatureEnabled) {

        motionView = view.findViewById(R.id.notification_settings_motion);
        motionView.setVisibility(isFeatureEnabled ? View.VISIBLE : View.GONE);

        motionDataListener = new INDMotionPixiDataListener() {
            @Override
            public void onSensitivityUpdated(NDMotionPixi src, final NDMotionPixi.Sensitivity sensitivity) {

                int stringRes = -1;
                // Maps the three known levels to their display strings; the result becomes the
                // row's subtitle.
                switch (sensitivity) {
                    case HIGH:
                        stringRes = R.string.str_settings_sensitivity_high;
                        break;
                    case MEDIUM:
                        stringRes = R.string.str_settings_sensitivity_medium;
                        break;
                    case LOW:
                        stringRes = R.string.str_settings_sensitivity_low;
                        break;
                }

                // Builds the current-sensitivity label followed directly by the level name in
                // double quotes.
                final String sensitivityText = String.format("%s\"%s\"", getString(R.string.str_notification_current_sensitivity_setting), getString(stringRes));

                motionView.setContent(getString(R.string.str_notification_setting_motion_detect), sensitivityText);
            }

            @Override
            public void onMotionDetected(NDMotionPixi src, long timestamp) {

            }

            @Override
            public void onButtonClicked(NDMotionPixi src, long timestamp) {

            }

            @Override
            public void onBatteryLevelChanged(NDMotionPixi src, int batteryPercentage) {

            }
        };

        if (!isFeatureEnabled) {
            return;
        }
        motionView.setContent(getString(R.string.str_notification_setting_motion_detect), null);
        motionView.setOnClickListener(this);

        synchronized (lock) {
            itemViews.add(motionView);

        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.notification_settings_budget: {
                if (getActivity() instanceof DashboardActivity) {
                    EnergyCardData energyCardData = findDeviceCard();
                    // With no matching home card the tap does nothing.
                    if (energyCardData != null) {
                        ((DashboardActivity) getActivity()).showFragment(
                                CardFragment.create(BudgetSettingFragment.class, energyCardData, null)
                        );
                    }
                }
                break;
            }

            case R.id.notification_settings_motion: {
                // Motion sends only the ids and the type, with no bounds.
                Intent intent = createSettingsIntent(2);
                startSettingsActivity(intent);
                break;
            }

            case R.id.notification_settings_saleEnergy: {
                if (getActivity() instanceof DashboardActivity) {
                    GatewayManager gatewayManager = GatewayManager.getInstance(getContext());
                    Accessory info = gatewayManager.findAccessory(notificationItem.getAccessoryId());
                    // When the accessory is not found, only an error is logged and no screen
                    // opens.
                    if (info != null) {
                        ((DashboardActivity) getActivity()).showFragment(
                                AccessoryFragment.createWithInfo(SaleEnergyAlertFragment.class, info, null)
                        );
                    } else {
                        AppLog.errorTagged(TAG, "AccessoryInfo not found. " + notificationItem.getAccessoryId());
                    }
                }
                break;
            }

            case R.id.notification_settings_temperature: {
                Intent intent = createSettingsIntent(0);
                // The values are in the unit currently shown, Fahrenheit when that preference is
                // set. Before any rules update they are still the int extremes.
                intent.putExtra("min", tempMin);
                intent.putExtra("max", tempMax);
                startSettingsActivity(intent);
                break;
            }

            case R.id.notification_settings_humidity: {
                Intent intent = createSettingsIntent(1);
                intent.putExtra("min", humidityMin);
                intent.putExtra("max", humidityMax);
                startSettingsActivity(intent);
                break;
            }

            case R.id.notification_settings_mute: {
                // Flipping the switch fires onCheckedChanged, which sends the mute request.
                muteSwitch.setChecked(!muteSwitch.isChecked());
                break;
            }
        }
    }

    // Finds the card of type 0 or 13 that belongs to this accessory
    private EnergyCardData findDeviceCard() {
        // Returns the first card that matches both the view type and the accessory id, cast to
        // EnergyCardData; returns null when the fragment has no activity or no card matches.
        if (getActivity() != null) {
            List<BaseCardData> cards = HomeCardsManager.getInstance(getActivity()).getCards();
            for (BaseCardData card : cards) {
                if (card.getViewType() == 0
                        || card.getViewType() == 13) {

                    if (card.getAccessoryId().equals(notificationItem.getAccessoryId())) {
                        return (EnergyCardData) card;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Holds the lock so it never walks itemViews while a setup method is adding to it.
     */
    private void setItemsEnabled(boolean isEnabled) {
        synchronized (lock) {
            for (NotificationItemView itemView : itemViews) {
                itemView.setEnabled(isEnabled);
            }
        }
    }

    @Override
    public void onAvailabilityChanged(NDGateway sender, NDGateway.Availability availability) {
        // Stored before the isAdded check, so startSettingsActivity sees the latest state even if
        // this callback arrived while the fragment was detached.
        this.availability = availability;
        if (!isAdded()) {
            return;
        }
        switch (availability) {
            case READY_TO_USE: {
                // A ready gateway that still needs a reconnect is shown as remote, and the rows
                // stay disabled.
                if (GatewayManager.needsReconnect(getContext(), gateway)) {
                    connectionBanner.setStatus(ConnectionStatusBanner.ConnectionStatus.REMOTE);
                    setItemsEnabled(false);
                } else {
                    connectionBanner.setStatus(ConnectionStatusBanner.ConnectionStatus.CONNECTED);
                    setItemsEnabled(true);
                }

                break;
            }
            // Any availability value not listed here changes neither the banner nor the rows.
            case NOT_CONNECTED:
            case NOT_AVAILABLE: {
                connectionBanner.setStatus(ConnectionStatusBanner.ConnectionStatus.DISCONNECT);
                setItemsEnabled(false);
                break;
            }
        }

    }

    @Override
    public void onGatewayInfoUpdated(NDGateway sender) {

    }

    @Override
    public void onAccessoryPaired(NDGateway sender, NDAccessory addedAccessory) {

    }

    @Override
    public void onAccessoryRemoved(NDGateway sender, NDAccessory removedAccessory) {

    }

    /**
     * Keeps a reference to the accessory whose id matches the item, so onResume and onPause can
     * attach and detach the motion listener; if several entries match, the last one is kept.
     */
    @Override
    public void onInitAccessoryList(NDGateway sender, List<NDAccessory> accessoryList) {

        for (NDAccessory tempAcc : accessoryList) {
            if (tempAcc.getID().equals(notificationItem.getAccessoryId())) {
                accessory = tempAcc;
                if (accessory instanceof NDMotionPixi) {
                    ((NDMotionPixi) accessory).addSensorDataListener(motionDataListener);
                }
            }
        }

    }

    /**
     * Sends nothing when there is no context (this is logged) or when the accessory is not found
     * (silently); otherwise DeviceSyncHelper reports the outcome to resultReceiver.
     */
    public void setMuted(ResultReceiver resultReceiver, boolean isMuted) {

        if (getContext() != null) {

            Accessory info = GatewayManager.getInstance(getContext()).findAccessory(notificationItem.getAccessoryId());
            if (info != null) {
                DeviceSyncHelper.updateMuteSetting(getContext(), info, isMuted, resultReceiver);

            }
        } else {
            AppLog.info(TAG, "not able to mute/unmute");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked means notifications on: turning the switch off calls setMuted(receiver, true),
        // and turning it on calls setMuted(receiver, false).
        if (buttonView.getId() == muteSwitch.getId()) {
            if (isChecked) {
                AppLog.info(TAG, "un-mute");
                setMuted(muteResultReceiver, false);
            } else {
                AppLog.info(TAG, "mute");
                setMuted(muteResultReceiver, true);
            }
        }

    }


    /**
     * Every settings intent carries the gateway id, the accessory id and the row type that
     * NotificationSettingsActivity reads.
     */
    private Intent createSettingsIntent(int type) {
        Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
        intent.putExtra("gateway_Id", notificationItem.getGatewayId());
        intent.putExtra("accessory_Id", notificationItem.getAccessoryId());
        intent.putExtra("settings_type", type);
        return intent;
    }

    private void startSettingsActivity(Intent intent) {
        // Drops the tap unless the gateway was last reported as READY_TO_USE, and also when no
        // status has arrived yet.
        if (availability != NDGateway.Availability.READY_TO_USE) {
            return;
        }
        if (getActivity() != null) {
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        }
    }

    @Override
    public void onRulesUpdated(String gatewayId) {
        // Ignores updates for other gateways and updates arriving while the fragment is detached.
        if (gatewayId.equals(notificationItem.getGatewayId())
                && isAdded() && getActivity() != null) {
            // Only visible rows are refreshed. Humidity rules are read under keys "ff01" and "10",
            // temperature rules under "ff01" and "11".
            if (humidityView != null && humidityView.getVisibility() == View.VISIBLE) {
                RulesUtil.ThermoThreshold thermoUISetting = RulesUtil.getThermoOutSideBounds(rulesManager.getRules(notificationItem.getGatewayId(), notificationItem.getAccessoryId(),
                        "ff01", "10"));
                bindThresholdItem(humidityView, thermoUISetting, getString(R.string.str_notification_setting_humidity_detect), humidityUnit
                        , R.string.str_notification_humidity_setting_item_subtitle);
            }
            if (temperatureView != null && temperatureView.getVisibility() == View.VISIBLE) {
                RulesUtil.ThermoThreshold thermoUISetting = RulesUtil.getThermoOutSideBounds(rulesManager.getRules(notificationItem.getGatewayId(), notificationItem.getAccessoryId(),
                        "ff01", "11"));
                // A temperature unit preference of 1 selects the Fahrenheit label; any other value
                // selects the Celsius unit.
                if (TemperaturePrefs.getTemperatureUnit(getActivity()) == 1) {
                    bindThresholdItem(temperatureView, thermoUISetting, getString(R.string.str_notification_setting_temperature_detect), "℉"
                            , R.string.str_notification_temperature_setting_item_subtitle);
                } else {
                    bindThresholdItem(temperatureView, thermoUISetting, getString(R.string.str_notification_setting_temperature_detect), TemperatureConverter.celsiusUnit
                            , R.string.str_notification_temperature_setting_item_subtitle);
                }
            }

        }

    }

    /**
     * A missing threshold or missing bounds sets the empty-alert subtitle. With a length of 2, the
     * bounds become min and max, are stored for the matching row and are written into the subtitle
     * as min, unit, max, unit. For example, bounds [20, 30] with Celsius shown store tempMin 20
     * and tempMax 30 and pass "20", unit, "30", unit to the format.
     */
    private void bindThresholdItem(NotificationItemView item, RulesUtil.ThermoThreshold fromTo, String title, String unit, int stringId) {
        String defaultText = getString(R.string.str_settings_alert_empty);
        if (fromTo == null) {
            AppLog.warn(TAG, "setting is null");
            item.setContent(title, defaultText);
            return;
        }
        int[] bound = fromTo.getBounds();
        if (bound == null) {
            AppLog.warn(TAG, "bound is null");
            item.setContent(title, defaultText);
            return;
        }

        // A single bound is logged, and the row keeps its previous subtitle.
        if (bound.length == 1) {
            AppLog.warn(TAG, "bound length == 1");
            return;
        }


        if (bound.length == 2) {
            int localMin = bound[0];
            int localMax = bound[1];

            // The item's id decides which stored pair is updated. Temperature is converted before
            // it is stored, so the values sent to the settings screen match the unit shown.
            if (item.getId() == R.id.notification_settings_temperature) {
                if (getActivity() != null && TemperaturePrefs.getTemperatureUnit(getActivity()) == 1) {
                    localMin = TemperatureConverter.celsiusToFahrenheitRounded(localMin);
                    localMax = TemperatureConverter.celsiusToFahrenheitRounded(localMax);
                }
                tempMin = localMin;
                tempMax = localMax;

            } else if (item.getId() == R.id.notification_settings_humidity) {
                humidityMin = localMin;
                humidityMax = localMax;
            }

            item.setContent(title,
                    String.format(getString(stringId),
                            String.valueOf(localMin), unit, String.valueOf(localMax), unit));

        } else {
            // Zero or more than two bounds are also only logged, and the row is left unchanged.
            AppLog.warn(TAG, "bound length: " + bound.length);
        }

    }


}
