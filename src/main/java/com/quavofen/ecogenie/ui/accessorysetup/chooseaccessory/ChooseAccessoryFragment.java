/*
 * Runs the choose-accessory step of a setup flow: it scans one gateway for new accessories whose
 * device id is in the requested list, shows them, asks the user to confirm one, pairs it and
 * reports the outcome through a two-state dialog and analytics. onResume schedules startScan,
 * which builds a fresh adapter, registers for gateway status and starts a one-second refreshLoop
 * on the calling thread's looper. The scan itself starts only in onAvailabilityChanged once the
 * gateway is READY_TO_USE, with a Handler on scanThread passed to the gateway. onSuccess filters
 * each result into accessoryMap under lock, and refreshLoop copies that map into the adapter's
 * list. A click stops scanning and, after confirmation, pairs; dialog state 0 means paired and
 * state 1 means failure, and onButtonClick either finishes the activity with RESULT_OK or restarts
 * the scan.
 */
package com.quavofen.ecogenie.ui.accessorysetup.chooseaccessory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.ui.accessorysetup.chooser.AccessoryChooserAdapter;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.NDContext;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.NDNewAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.parser.Result;
import app.model.Accessory;
import app.ui.base.BaseFlowFragment;
import app.analytics.AnalyticsTracker;
import common.lib.app.gateway.AccessoryPairer;
import app.gateway.manager.GatewayManager;
import app.util.DialogHelper;
import app.log.ConnectivityUtil;
import app.log.AppLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as four listeners at once: scan results (onSuccess/onFailure), list clicks, gateway status
 * changes and the state dialog's buttons and timeout.
 */
public class ChooseAccessoryFragment extends BaseFlowFragment implements NDGateway.INDGatewayResultCallback<NDNewAccessory>, AccessoryChooserAdapter.OnItemClickListener, NDGateway.INDGatewayStatusChangeListener, StateDialogBuilder.StateListener {

    /**
     * Loading dialog shown during pairing; it holds the two states from dialogSteps and switches
     * to id 0 on success or id 1 on failure.
     */
    private StateDialogBuilder dialog;
    /**
     * Set when pairing starts so onDialogTimeout can cancel it; stays null until the first
     * confirmed pairing.
     */
    private AccessoryPairer pairer;
    /**
     * Two states built in onCreate from the first target device id: index 0 has id 0 (success),
     * index 1 has id 1 (failure).
     */
    private StateDialogBuilder.DialogState[] dialogSteps;

    /**
     * Holds references to the lists, not copies, so the old list must not be changed until
     * calculateDiff has finished.
     */
    private class AccessoryDiffCallback extends DiffUtil.Callback
    {
        /**
         * Compares two lists of new accessories: areItemsTheSame matches entries by uuid, while
         * areContentsTheSame compares them with equals.
         */
        protected ArrayList<NDNewAccessory> oldItems, newItems;
        public AccessoryDiffCallback(ArrayList<NDNewAccessory> oldItems, ArrayList<NDNewAccessory> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItems.get(oldItemPosition).uuid.equals(newItems.get(newItemPosition).uuid);
        }
    }

    private enum AccessoryType{
        Pixi,
        Beep,
        Omron_Env,
        Omron_Rbt,
        Pixi_Motion,
        Pixi_Thermo,
        Solar_Power,
        Storage_Battery,
        EcoCute,
        PWDBoard
    }

    RecyclerView recyclerView;
    LinearLayout loadingBackground;

    private GatewayManager gatewayManager;
    private NDGateway gateway;
    /**
     * BSSID of the gateway's Wi-Fi, first from the arguments; the string "unknow" marks it as
     * unknown and makes onAvailabilityChanged ask the gateway again.
     */
    private String gatewayBssid;
    private String targetGatewayId;
    /**
     * Every id here is accepted by onSuccess, but only the first one picks the dialog text and
     * analytics type in onCreate.
     */
    private int[] targetDeviceIds;
    private AccessoryChooserAdapter adapter;
    /**
     * Backing list of the adapter; refreshLoop replaces its contents and startScan clears it.
     */
    private ArrayList<NDNewAccessory> accessories = new ArrayList<>();
    private AccessoryType accessoryType; // reported to analytics

    private AnalyticsTracker tracker;

    private NDContext ndContext;

    /**
     * Recreated on each startScan and quit in stopScan; its looper is where the gateway delivers
     * scan results.
     */
    private HandlerThread scanThread;
    /**
     * Runs refreshLoop on the looper of the thread that created it; refreshLoop sets it to null
     * when it sees scanning is false, so the next startScan makes a new one.
     */
    private Handler scanHandler;
    private Runnable startScanRunnable;
    /**
     * Keyed by uuid so repeated scan reports of one accessory collapse into one entry; cleared on
     * each startScan.
     */
    private HashMap<String, NDNewAccessory> accessoryMap = new HashMap<>();
    /**
     * Guards accessoryMap, which onSuccess writes from the scan thread and refreshLoop reads from
     * the handler thread.
     */
    private Object lock = new Object();
    private boolean scanning = false;
    /**
     * Ids of accessories already registered on any associated gateway; onSuccess drops scan
     * results whose uuid is in this list.
     */
    private List<String> existingUuids;

    /**
     * Walks every associated gateway and gathers its accessories' ids, skipping gateways whose
     * accessory list is null; called once in onCreate, so later registrations are not reflected.
     */
    private List<String> loadExistingUuids() {
        List<String> uuids = new ArrayList<>();
        for (NDGateway ndGateway: gatewayManager.getAssociatedNDGatewayList()) {
            List<Accessory> accessories = gatewayManager.getAccessories(ndGateway);
            if (accessories != null) {
                for (Accessory acc: accessories) {
                    uuids.add(acc.getId());
                }
            }
        }
        return uuids;
    }

    /**
     * Reposts itself every 1000 ms while scanning, so the list refreshes once a second without
     * touching the scan thread directly.
     */
    private void refreshLoop() {
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Ends the loop after stopScan and drops the handler, which makes startScan create
                // a fresh one next time.
                if(!scanning){
                    if(scanHandler != null){
                        scanHandler.removeCallbacksAndMessages(null);
                        scanHandler = null;
                    }
                    return;
                }

                ArrayList<NDNewAccessory> accessoriesList;
                synchronized (lock) {
                    // Copies the values under the lock so the diff and adapter work on a snapshot
                    // while onSuccess keeps adding; the order follows HashMap iteration.
                    accessoriesList = new ArrayList<>(accessoryMap.values());
                }
                if(accessoriesList.size() > 0){
                    loadingBackground.setVisibility(View.INVISIBLE);

                    // Only a change in count triggers an update; the map only grows between
                    // startScan calls, so e.g. 2 then 3 entries means one new accessory and the
                    // list is rebuilt.
                    if(accessories.size() != accessoriesList.size()){
                        // Diff is computed before accessories is cleared, because the callback
                        // reads that same list as the old one.
                        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ChooseAccessoryFragment.AccessoryDiffCallback(accessories,accessoriesList), false);
                        accessories.clear();
                        accessories.addAll(accessoriesList);
                        diff.dispatchUpdatesTo(adapter);
                    }

                }else {
                    // No results yet, so the loading view stays on top of the empty list.
                    loadingBackground.setVisibility(View.VISIBLE);
                }

                //call recursively
                refreshLoop();
            }
        }, 1000);
    }

    /**
     * Guarded by scanning so repeated calls from clicks, dialog buttons or status changes start
     * only one session.
     */
    private void startScan() {
        if (scanning) {
            return;
        }

        // A new thread per session because stopScan quits the previous one.
        scanThread = new HandlerThread("scan_handler");
        scanThread.start();
        if (scanHandler == null) {
            scanHandler = new Handler();
        }

        accessoryMap.clear();
        accessories.clear();
        // A new adapter per session so the list starts empty after a restart.
        this.adapter = new AccessoryChooserAdapter(accessories);
        this.adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        loadingBackground.setVisibility(View.VISIBLE);
        scanning = true;

        // Only the target gateway gets the status listener; scanning begins when it reports
        // READY_TO_USE.
        gateway = gatewayManager.getNDGateway(targetGatewayId);

        if (gateway != null) {
            gateway.addStatusChangeListener(this);
        }

        refreshLoop();
    }

    /**
     * Clears scanning first-in-effect for onSuccess and refreshLoop, which both check it, then
     * detaches from and stops scanning on every associated gateway, not just the target one.
     */
    private void stopScan() {
        if (!scanning) {
            return;
        }

        scanThread.quitSafely();
        scanning = false;

        List<NDGateway> ndGatewayList = gatewayManager.getAssociatedNDGatewayList();
        for(NDGateway ndGateway : ndGatewayList) {
            ndGateway.removeStatusChangeListener(this);
            ndGateway.stopScanAccessories(null);
        }
    }

    // NDGateway.INDGatewayStatusChangeListener Callback methods

    @Override
    public void onGatewayInfoUpdated(NDGateway ndGateway) {
        // DO NOTHING
    }

    /**
     * Starts the scan once the gateway is usable, but for a remote gateway only when the phone's
     * Wi-Fi BSSID equals the gateway's.
     */
    @Override
    public void onAvailabilityChanged(final NDGateway ndGateway, NDGateway.Availability availability) {
        switch (availability){
            case READY_TO_USE:
                // BSSID of the network the phone is connected to, compared with the gateway's
                // stored one.
                String gatewayBssid = ConnectivityUtil.getWifiInfo(getContext()).getBSSID();
                if(((GenericNDGateway)ndGateway).isRemote() && !TextUtils.equals(gatewayBssid, this.gatewayBssid)){
                    // With no known gateway BSSID, ask the gateway; if it is known but different,
                    // nothing happens and no scan starts.
                    if(this.gatewayBssid == null || this.gatewayBssid.equals("unknow")) {
                        ndGateway.getConnectedWiFiInfo(new NDGateway.INDGatewayResultCallback<Result.ConnectedWiFiInfo>() {
                            @Override
                            public void onSuccess(NDGateway ndGateway, Result.ConnectedWiFiInfo connectedWiFiInfo) {
                                // Example: stored "unknow", phone on X, gateway reports Y; the
                                // scan restarts, and at the next READY_TO_USE it runs only if the
                                // phone is then on Y.
                                ChooseAccessoryFragment.this.gatewayBssid = connectedWiFiInfo.bssid;
                                stopScan();
                                startScan();
                            }

                            @Override
                            public void onFailure(NDGateway ndGateway, Throwable throwable) {
                                // Leaves the value marked unknown so the next READY_TO_USE asks
                                // again.
                                ChooseAccessoryFragment.this.gatewayBssid = "unknow";
                            }
                        });
                    }
                } else {
                    // Reached for a local gateway or a matching BSSID; results come back through
                    // onSuccess on scanThread's looper.
                    ndGateway.scanAccessories(ndContext, this, new Handler(scanThread.getLooper()));
                }
                break;
            case NOT_AVAILABLE:
            case NOT_CONNECTED:
                // Forces a fresh BSSID lookup after the gateway comes back.
                this.gatewayBssid = "unknow";
                break;
        }
    }

    // Fragment callback methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the device ids to accept, the gateway id and its BSSID from the flow's arguments.
        final Bundle args = getArguments();
        if (args != null) {
            targetDeviceIds = args.getIntArray("target_devices");
            targetGatewayId = args.getString("target_gateway");
            gatewayBssid = args.getString("target_gateway_bssid");
        }

        // Maps the first id to a type: 1 or 2 Pixi, 3 or 19 Beep, 41 Omron_Env, 48 Omron_Rbt,
        // 65533 Solar_Power, 65532 Storage_Battery, 65531 EcoCute, 65527 PWDBoard; each branch
        // builds the same two states with its own name and buttons.
        if(targetDeviceIds.length > 0){
            if(targetDeviceIds[0] == 1 || targetDeviceIds[0] == 2){
                accessoryType = AccessoryType.Pixi;
                // Id 0 is the success state shown by the pairer and handled as success in
                // onButtonClick.
                StateDialogBuilder.DialogState successDialog = new StateDialogBuilder.DialogState();
                successDialog.setId(0);
                successDialog.setCancelable(false);
                successDialog.setMessage(String.format(getString(R.string.str_settings_add_accessory_msg_body), "Pixi"));
                successDialog.setPositiveRes(R.string.str_general_ok);
                // Id 1 is the failure state used on pairing errors and timeout.
                StateDialogBuilder.DialogState failDialog = new StateDialogBuilder.DialogState();
                failDialog.setCancelable(false);
                failDialog.setId(1);
                failDialog.setMessageRes(R.string.str_general_setting_fail);
                failDialog.setPositiveRes(R.string.str_general_ok);
                dialogSteps = new StateDialogBuilder.DialogState[]{successDialog, failDialog};
            }else if(targetDeviceIds[0] == 3 || targetDeviceIds[0] == 19){
                accessoryType = AccessoryType.Beep;
                StateDialogBuilder.DialogState successDialog = new StateDialogBuilder.DialogState();
                successDialog.setId(0);
                successDialog.setCancelable(false);
                successDialog.setMessage(String.format(getString(R.string.str_settings_add_accessory_msg_body), getString(R.string.accessory_beep)));
                successDialog.setPositiveRes(R.string.str_beep_setup_loading_success_ok_btn);
                StateDialogBuilder.DialogState failDialog = new StateDialogBuilder.DialogState();
                failDialog.setCancelable(false);
                failDialog.setId(1);
                failDialog.setMessageRes(R.string.str_beep_setup_loading_fail_describe);
                failDialog.setPositiveRes(R.string.str_beep_setup_loading_fail_ok_btn);
                dialogSteps = new StateDialogBuilder.DialogState[]{successDialog, failDialog};
            }else if(targetDeviceIds[0] == 41 || targetDeviceIds[0] == 48){
                // Id 41 and id 48 share one branch and differ only in display name and analytics
                // type.
                String name;
                if(targetDeviceIds[0] == 41){
                    name = getString(R.string.str_accessory_omron);
                    accessoryType = AccessoryType.Omron_Env;
                }else{
                    name = getString(R.string.str_general_omron_rbt);
                    accessoryType = AccessoryType.Omron_Rbt;
                }

                StateDialogBuilder.DialogState successDialog = new StateDialogBuilder.DialogState();
                successDialog.setId(0);
                successDialog.setCancelable(false);
                successDialog.setMessage(String.format(getString(R.string.str_settings_add_accessory_msg_body), name));
                successDialog.setPositiveRes(R.string.str_general_ok);
                StateDialogBuilder.DialogState failDialog = new StateDialogBuilder.DialogState();
                failDialog.setCancelable(false);
                failDialog.setId(1);
                failDialog.setMessageRes(R.string.str_general_setting_fail);
                failDialog.setPositiveRes(R.string.str_general_ok);
                dialogSteps = new StateDialogBuilder.DialogState[]{successDialog, failDialog};
            }else if(targetDeviceIds[0] == 65533) {
                accessoryType = AccessoryType.Solar_Power;
                StateDialogBuilder.DialogState successDialog = new StateDialogBuilder.DialogState();
                successDialog.setId(0);
                successDialog.setCancelable(false);
                successDialog.setMessage(String.format(getString(R.string.str_settings_add_accessory_msg_body), getString(R.string.str_general_solar_panel)));
                successDialog.setPositiveRes(R.string.str_general_ok);
                StateDialogBuilder.DialogState failDialog = new StateDialogBuilder.DialogState();
                failDialog.setCancelable(false);
                failDialog.setId(1);
                failDialog.setMessageRes(R.string.str_general_setting_fail);
                failDialog.setPositiveRes(R.string.str_general_ok);
                dialogSteps = new StateDialogBuilder.DialogState[]{successDialog, failDialog};
            }else if(targetDeviceIds[0] == 65532) {
                accessoryType = AccessoryType.Storage_Battery;
                StateDialogBuilder.DialogState successDialog = new StateDialogBuilder.DialogState();
                successDialog.setId(0);
                successDialog.setCancelable(false);
                successDialog.setMessage(String.format(getString(R.string.str_settings_add_accessory_msg_body), getString(R.string.str_general_battery)));
                successDialog.setPositiveRes(R.string.str_general_ok);
                StateDialogBuilder.DialogState failDialog = new StateDialogBuilder.DialogState();
                failDialog.setCancelable(false);
                failDialog.setId(1);
                failDialog.setMessageRes(R.string.str_general_setting_fail);
                failDialog.setPositiveRes(R.string.str_general_ok);
                dialogSteps = new StateDialogBuilder.DialogState[]{successDialog, failDialog};
            }else if(targetDeviceIds[0] == 65531) {
                accessoryType = AccessoryType.EcoCute;
                StateDialogBuilder.DialogState successDialog = new StateDialogBuilder.DialogState();
                successDialog.setId(0);
                successDialog.setCancelable(false);
                successDialog.setMessage(String.format(getString(R.string.str_settings_add_accessory_msg_body), getString(R.string.str_general_ecocute)));
                successDialog.setPositiveRes(R.string.str_general_ok);
                StateDialogBuilder.DialogState failDialog = new StateDialogBuilder.DialogState();
                failDialog.setCancelable(false);
                failDialog.setId(1);
                failDialog.setMessageRes(R.string.str_general_setting_fail);
                failDialog.setPositiveRes(R.string.str_general_ok);
                dialogSteps = new StateDialogBuilder.DialogState[]{successDialog, failDialog};
            }else if(targetDeviceIds[0] == 65527) {
                accessoryType = AccessoryType.PWDBoard;
                StateDialogBuilder.DialogState successDialog = new StateDialogBuilder.DialogState();
                successDialog.setId(0);
                successDialog.setCancelable(false);
                successDialog.setMessage(String.format(getString(R.string.str_settings_add_accessory_msg_body), getString(R.string.str_general_distribution_board)));
                successDialog.setPositiveRes(R.string.str_general_ok);
                StateDialogBuilder.DialogState failDialog = new StateDialogBuilder.DialogState();
                failDialog.setCancelable(false);
                failDialog.setId(1);
                failDialog.setMessageRes(R.string.str_general_setting_fail);
                failDialog.setPositiveRes(R.string.str_general_ok);
                dialogSteps = new StateDialogBuilder.DialogState[]{successDialog, failDialog};
            }
        }

        try {
            // If creation throws, the exception is only printed and dialog stays null.
            dialog = DialogHelper.createOptionDialog(getContext(), this, R.string.str_general_loading_setting_dialog_msg);
            dialog.registerStates(dialogSteps);
            dialog.setCancelable(false);


            dialog.setTouchOutsideCancelable(false);
            // After 45000 ms onDialogTimeout turns the dialog into the failure state.
            dialog.setAutoDismiss(45000, false);
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }

        ndContext = NDContext.getNDContext(this.getContext());
        gatewayManager = GatewayManager.getInstance(getContext());
        tracker = AnalyticsTracker.getInstance(getContext());

        // Needs gatewayManager, so it must run after the manager is obtained above.
        existingUuids = loadExistingUuids();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_flow_set_pixi_choose_pixi, container, false);

        recyclerView = view.findViewById(R.id.fragment_flow_set_pixi_choose_rv);
        loadingBackground = view.findViewById(R.id.fragment_flow_set_pixi_choose_background_loading);

        // Vertical scrolling is turned off in the list's layout manager.
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        recyclerView.setLayoutManager(layoutManager);

        // Header setup is delegated to BaseFlowFragment.
        this.setupHeader(view);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a start still pending from onResume if the fragment pauses within 500 ms.
        recyclerView.removeCallbacks(startScanRunnable);

        // Stops the scan thread and gateway scanning whenever the fragment leaves the foreground.
        stopScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Kept in a field so onPause can remove it before it runs.
        startScanRunnable = new Runnable() {
            @Override
            public void run() {
                startScan();
            }
        };
        // Delays the start by 500 ms after resume.
        recyclerView.postDelayed(startScanRunnable, 500);

    }

    // NDGateway.INDGatewayResultCallback

    @Override
    public void onSuccess(NDGateway gateway, NDNewAccessory accessory) {

        // Results that arrive after stopScan are dropped.
        if (!scanning) {
            return;
        }

        // Accepts an accessory only if its device id matches any of the target ids, not just the
        // first.
        boolean found = false;
        for (int deviceId: targetDeviceIds) {
            if (accessory.deviceId == deviceId) {
                found = true;
                break;
            }
        }

        if (!found) {
            return;
        }

        // skip accessories that are already registered
        if (existingUuids.contains(accessory.uuid)) {
            AppLog.warn("ChooseAccessory", "Accessory already exist, skip: " + accessory.name);
            return;
        }

        // The first report for a uuid is kept; later reports of the same uuid are ignored.
        synchronized (lock) {
            if (!accessoryMap.containsKey(accessory.uuid)) {
                accessoryMap.put(accessory.uuid, accessory);
            }
        }
    }

    @Override
    public void onFailure(NDGateway gateway, Throwable throwable) {

    }

    @Override
    public void onItemClick(final View v, final NDNewAccessory accessory) {
        AppLog.debugTagged("ChooseAccessory", "onItemClick(): accessory=" + accessory.name);

        if (accessory != null) {
            // Blocks further taps on this row while the confirmation is open.
            v.setClickable(false);
            // Stops scanning so the list stays fixed while the user decides.
            stopScan();
            try {
                final AlertDialog alertDialog = DialogHelper.createDialogWithButtons(getContext(),
                        String.format(getString(R.string.str_general_add_accessory_check_message), accessory.name),
                        android.R.string.ok, R.string.str_general_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Narrows a Pixi into motion or thermo by the chosen accessory's
                                // device id, which decides the analytics event and user property.
                                if (accessory.deviceId == 1){
                                    accessoryType = AccessoryType.Pixi_Motion;
                                }else if (accessory.deviceId == 2){
                                    accessoryType = AccessoryType.Pixi_Thermo;
                                }

                                // gateway is the field set by startScan, not a callback argument.
                                if(gateway != null) {
                                    // Pairing starts only on a gateway that is READY_TO_USE.
                                    // Otherwise the confirmation closes and scanning restarts.
                                    if(gateway.getAvailability().equals(NDGateway.Availability.READY_TO_USE)) {
                                        // Shows the loading dialog first; its 45000 ms timeout
                                        // applies while pairing runs.
                                        ChooseAccessoryFragment.this.dialog.show();
                                        // Success is reported only through this listener, which
                                        // moves the dialog to state 0.
                                        pairer = new AccessoryPairer(gateway, accessory.uuid, new AccessoryPairer.PairingListener() {
                                            @Override
                                            public void onPaired(NDAccessory accessory) {
                                                ChooseAccessoryFragment.this.dialog.showStateById(0, 100);
                                            }
                                        });

                                        // The request's own success callback does nothing; only
                                        // its failure changes the dialog, to state 1.
                                        gateway.pairAccessory(accessory, new NDGateway.INDGatewayResultCallback<Void>() {
                                            @Override
                                            public void onSuccess(NDGateway ndGateway, Void aVoid) {
                                            }

                                            @Override
                                            public void onFailure(NDGateway ndGateway, Throwable throwable) {
                                                ChooseAccessoryFragment.this.dialog.showStateImmediately(1);
                                            }
                                        });
                                    } else {
                                        startScan();
                                    }
                                } else {
                                    startScan();
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining closes the confirmation and resumes scanning.
                                dialog.dismiss();
                                startScan();
                            }
                        });
                // Closing the confirmation without a button also resumes scanning.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        startScan();
                    }
                });
                alertDialog.show();
            } catch (DialogHelper.DialogException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * id is the DialogState id set in onCreate: 0 success, 1 failure.
     */
    @Override
    public void onButtonClick(DialogInterface dialog, StateDialogBuilder.ButtonType which, int id) {
        switch (id){
            case 0:
                // Success is reported for any button on state 0, but only POSITIVE finishes the
                // activity.
                reportResult(accessoryType, true);
                switch (which) {
                    case POSITIVE:
                        if(accessoryType.equals(AccessoryType.Beep)){
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // After a failure the scan restarts so the user can pick an accessory again.
                reportResult(accessoryType, false);
                startScan();
                break;
        }
    }

    /**
     * Cancels any pairing in progress, then switches the dialog straight to the failure state.
     */
    @Override
    public void onDialogTimeout(StateDialogBuilder dialog) {
        if(pairer != null)
        {
            pairer.cancel();
        }

        this.dialog.showStateImmediately(1);
    }
    /**
     * Maps the type and outcome to an event name; only Beep, the two Pixi types and the two Omron
     * types produce one, and on success the Pixi and Omron types also set a user property.
     */
    private void reportResult(AccessoryType type, boolean isSuccess){
        String event = null;
        if(type.equals(AccessoryType.Beep)){
            if(isSuccess){
               event = "st_add_beep_ok";
            }else{
                event = "st_add_beep_fail";
            }
        }else if(type.equals(AccessoryType.Pixi_Motion)||type.equals(AccessoryType.Pixi_Thermo)){
            if(isSuccess){
                event = "st_add_pixi_ok";
            }else{
                event = "st_add_pixi_fail";
            }

            if(isSuccess){
                if(accessoryType.equals(AccessoryType.Pixi_Motion)){
                    tracker.logUserProperty("Has_Motion");
                }else{
                    tracker.logUserProperty("Has_Thermo");
                }
            }

        }else if(type.equals(AccessoryType.Omron_Env)){
            if(isSuccess){
                event = "st_add_omron_environment_ok";
            }else{
                event = "st_add_omron_environment_fail";
            }
            if(isSuccess){
                tracker.logUserProperty("Has_Omron_Env");
            }
        }else if(type.equals(AccessoryType.Omron_Rbt)){
            if(isSuccess){
                event = "st_add_omron_rbt_ok";
            }else{
                event = "st_add_omron_rbt_fail";
            }
            if(isSuccess){
                tracker.logUserProperty("Has_Omron_RBT");
            }
        }


        // For any other type event stays null and nothing is sent.
        if(!TextUtils.isEmpty(event)){
            AnalyticsTracker.getInstance(getContext()).logEvent(event).send();
        }

    }

}
