/*
 * Shows one accessory's schedule as a vertical list of blocks below a header of schedule entries.
 * Each block is a run of equal consecutive values in the AccessorySchedule states array. Blocks
 * are rebuilt whenever the schedule, the chosen accessory or the schedule mode changes. A floating
 * button lets admins switch into edit mode and save, which syncs all schedules to the gateway.
 * Tapping a block opens ZehScheduleSettingFragment with that block's values. Errors, lost
 * permission and confirmed actions all leave the screen through onBackPressed.
 */
package com.quavofen.ecogenie.ui.dashboard.automation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.gateway.manager.GatewayManager;
import app.log.AppPrefs;
import app.model.Accessory;
import app.log.DiagnosticsReport;
import app.log.AppLog;
import app.core.client.account.sync.ServiceAreaManager;
import app.util.DialogHelper;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.automation.detail.ScheduleDetailItem;
import com.quavofen.ecogenie.ui.dashboard.automation.inuse.ScheduleDetailHeader;
import com.quavofen.ecogenie.ui.dashboard.schedule.model.ScheduleEntry;
import com.quavofen.ecogenie.ui.dashboard.schedule.status.ScheduleDeviceHelper;
import com.quavofen.ecogenie.ui.dashboard.schedule.status.ScheduleThemes;
import com.quavofen.ecogenie.ui.dashboard.fragment.automation.sync.ZEHScheduleManager;
import com.quavofen.ecogenie.ui.dashboard.fragment.automation.sync.ZEHScheduleTurnOnWatchDog;
import com.quavofen.ecogenie.ui.devicesetting.layout.ConnectionStatusBanner;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.event.zeh.ZEHSchedule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class ZehScheduleDetailFragment extends ZehScheduleBaseFragment implements View.OnClickListener {

    /**
     * Thrown by buildBlocks when the manager has no schedule for the accessory. Callers catch it
     * as a plain Exception and pass it to onError.
     */
    private class ScheduleNullException extends IllegalArgumentException {
        ScheduleNullException(String msg){
            super(msg);
        }
    }

    /**
     * Tag for the permission-loss debug messages in onEnabledChanged.
     */
    private String logTag = "ZEHScheduleTimeline";
    /**
     * True while blocks are editable and the button shows the save icon. It is saved across
     * recreation under "edit_mode".
     */
    private boolean editMode = false;
    /**
     * Stays true until the first onScheduleUpdated reports a non-AUTO mode. It decides whether
     * entering edit mode first shows the smart-to-manual warning.
     */
    private boolean autoMode = true;
    /**
     * Set once from the admin check for this gateway. When false, setEditMode does nothing and the
     * button stays hidden.
     */
    private boolean supportsEdit;

    private ConnectionStatusBanner connectionBanner;
    private View maskView;
    private ScheduleDetailHeader headHolder;
    private LinearLayout scrollContent;
    private FloatingActionButton actionFab;
    /**
     * Serialises buildBlocks, so a rebuild from a schedule callback and one from a header click
     * cannot interleave their view changes.
     */
    private final Object lock = new Object();
    /**
     * Blocks in display order. The list is cleared and refilled by each buildBlocks call and
     * walked by setEditMode to toggle them.
     */
    private List<ScheduleDetailItem> blocks = new ArrayList<>(1);

    @Override
    public String getServiceName() {
        return "ZEH_ScheduleDetail";
    }

    @Override
    protected void onViewInflated(View rootView){
        // super runs first so the gateway and accessory IDs are read and checked before the admin
        // lookup uses getGatewayId.
        super.onViewInflated(rootView);
        supportsEdit = ServiceAreaManager.getInstance(getContext()).isAdmin(getGatewayId());
        connectionBanner = new ConnectionStatusBanner(rootView.findViewById(R.id.fragment_zeh_schedule_detail_connection_banner), R.layout.fragment_zeh_schedule_detail_alt);
        maskView = rootView.findViewById(R.id.fragment_zeh_schedule_detail_mask_view);
        scrollContent = rootView.findViewById(R.id.fragment_zeh_schedule_detail_scroll_content);
        actionFab = rootView.findViewById(R.id.fragment_zeh_schedule_detail_action_fab);
        if(supportsEdit) {
            actionFab.setOnClickListener(this);
            actionFab.setTag(editMode);
        }else{
            actionFab.hide();
        }
        initHeadView();
    }

    private void initHeadView(){
        // Inflating with a non-null root attaches the header to scrollContent, so it becomes child
        // 0, the one view buildBlocks keeps.
        headHolder = new ScheduleDetailHeader(LayoutInflater.from(getContext()).inflate(R.layout.zeh_schedule_detail_item_head, scrollContent));
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Stored before super, which then saves both IDs and destroys the schedule manager.
        outState.putBoolean("edit_mode", editMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState){
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null){
            editMode = savedInstanceState.getBoolean("edit_mode", false);
        }
        // Runs with or without saved state, so the button icon, tint and header always match
        // editMode after the view is restored.
        setEditMode(editMode);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_zeh_schedule_detail;
    }

    @Override
    public int getTitleResId() {
        return R.string.str_automation_schedule_page_title;
    }

    @Override
    public void onScheduleChanged(String accessoryId) {
        // Only changes to the accessory shown here trigger a rebuild, and blocks rebuilt from this
        // path start inactive.
        if(accessoryId.equals(getAccessoryId())){
            try {
                buildBlocks(getAccessoryId(), false);
            }catch (Exception ex){
                onError(ex);
            }
        }
    }

    @Override
    public void onEntriesChanged(List<ScheduleEntry> items) {
        // The header is rebuilt with headClickListener, whose default branch treats each entry
        // view's tag as an accessory ID.
        headHolder.setupGatewayItems(items, headClickListener);
    }

    /**
     * Every view after the header is removed, the listener moves to the new controller, and states
     * are run-length grouped into blocks of (begin, duration, state). For states [0,0,1,1,1,0],
     * index 2 closes (0,2,0), index 5 closes (2,3,1), and the final block after the loop adds
     * (5,1,0). An empty states array still adds one block built with (-1,-1,-1).
     */
    private void buildBlocks(String accessoryId, boolean enabled) throws ScheduleNullException {
        synchronized (lock) {
            // All blocks use the colours of theme index 0.
            ScheduleThemes.ScheduleThemeColors color = ScheduleThemes.getThemeByIndex(0);
            blocks.clear();
            View headView = scrollContent.getChildAt(0);
            scrollContent.removeAllViews();
            scrollContent.addView(headView);
            // The old controller loses this listener before it is replaced. Otherwise it would
            // keep calling back for an accessory no longer shown.
            if (getScheduleController() != null) {
                getScheduleController().removeListener(this);
            }
            setScheduleController(ZEHScheduleManager.getInstance().getSchedule(accessoryId));
            // If this throws, the old listener has already been removed and the controller is
            // null, so no schedule listener stays registered.
            if(getScheduleController() == null) throw new ScheduleNullException("accessory zeh schedule is null.");
            final Accessory info = GatewayManager.getInstance(getContext()).findAccessory(accessoryId);
            // Falls back to the controller's model field when the accessory is not found.
            final String title = info != null ? info.getName() : getScheduleController().model;
            int currentStatus = -1;
            int recordBegin = -1, duration = -1;
            for(int i = 0; i< getScheduleController().states.length; i++) {
                int s = getScheduleController().states[i];
                if (currentStatus != -1) {
                    // handling previous scheduele status.
                    if (currentStatus == s) {
                        duration++;
                    }else{
                        ScheduleDetailItem blockItem = new ScheduleDetailItem(getContext(), title, color);
                        blockItem.setSchedule(recordBegin, duration, currentStatus);
                        blocks.add(blockItem);
                        recordBegin = i;
                        currentStatus = s;
                        duration = 1;
                    }
                } else {
                    // handling first schedule.
                    recordBegin = i;
                    currentStatus = s;
                    duration = 1;
                }
            }
            // Adds the last open run, which the loop itself never closes.
            ScheduleDetailItem blockItem = new ScheduleDetailItem(getContext(), title, color);
            blockItem.setSchedule(recordBegin, duration, currentStatus);
            blocks.add(blockItem);
            for(ScheduleDetailItem item : blocks){
                scrollContent.addView(item.getView());
                item.setClickListener(this);
                item.setActive(enabled);
            }
            // The listener is added only after the blocks exist, so a change callback always finds
            // a complete list.
            getScheduleController().addListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if(getActivity() == null) return;
        switch(v.getId()){
            case R.id.fragment_zeh_schedule_detail_action_fab:
                // In edit mode the button saves: after confirmation, every schedule is synced to
                // the gateway and the screen closes.
                if(editMode){
                    showChangeConfirm(new Runnable(){
                        @Override
                        public void run() {
                            ZEHScheduleManager.getInstance().syncSchedulesToGateway();
                            if(getActivity() != null){
                                getActivity().onBackPressed();
                            }
                        }
                    });

                }else if(autoMode){
                    showDialogIfNeeded(R.string.str_automation_smart_to_manual_schedule_alert, AppPrefs.SwitchDirection.AutoToManual,new Runnable() {
                        @Override
                        public void run() {
                            setEditMode(true);
                        }
                    });
                }else{
                    setEditMode(true);
                }

                break;
            case R.id.zeh_schedule_detail_item_body_schedule_content_bg:
                // Block backgrounds carry their ScheduleDetailItem as the tag. Any other tag is
                // ignored.
                if(v.getTag() != null && v.getTag() instanceof ScheduleDetailItem) {
                    ScheduleDetailItem item = (ScheduleDetailItem) v.getTag();
                    ZehScheduleSettingFragment fragment = new ZehScheduleSettingFragment();
                    // The setting screen gets the same gateway and accessory IDs plus the block's
                    // start, length and repeatMask.
                    Bundle bundle = buildArguments();
                    bundle.putInt("start_time", item.startHour);
                    bundle.putInt("time_length", item.durationHours);
                    bundle.putInt("status", item.repeatMask);
                    fragment.setArguments(bundle);

                    ((DashboardActivity) getActivity()).showFragment(fragment);
                }
                break;
        }
    }

    private View.OnClickListener headClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.zeh_schedule_detail_item_head_standby_textview:
                    showChangeConfirm(new Runnable() {
                        @Override
                        public void run() {
                            // After confirmation the accessory is put on standby and the screen
                            // closes.
                            ZEHScheduleManager.getInstance().setAccessoryStandby(getAccessoryId());
                            if(getActivity() != null){
                                getActivity().onBackPressed();
                            }
                        }
                    });
                    break;
                case R.id.zeh_schedule_detail_item_head_smart_mode_textview:
                    showDialogIfNeeded(R.string.str_automation_manual_to_smart_schedule_alert, AppPrefs.SwitchDirection.ManualToAuto,new Runnable() {
                        @Override
                        public void run() {
                            final StateDialogBuilder dialog = new StateDialogBuilder(getContext(), R.string.str_general_loading);
                            // The loading dialog cannot be dismissed by the user, so it stays
                            // until the watchdog reports success or failure.
                            dialog.setTouchOutsideCancelable(false);
                            dialog.setCancelable(false);
                            dialog.show();
                            new ZEHScheduleTurnOnWatchDog(getContext(), getGatewayId()).start(new ZEHScheduleTurnOnWatchDog.WatchDogCallback() {
                                @Override
                                public void onScheduleUpdated(String gatewayId, ZEHSchedule schedule) {
                                    // A result that arrives after the fragment is detached is
                                    // dropped.
                                    if(!isAdded()) return;
                                    setEditMode(false);
                                    // dispose task and return to list.
                                    dialog.dismissAfter(100, new Runnable() {
                                        @Override
                                        public void run() {
                                            if(getActivity() != null){
                                                getActivity().onBackPressed();
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(String gatewayId, Throwable t) {
                                    // A timeout turns the loading dialog into a retry message with
                                    // an OK button. Any other failure simply dismisses it.
                                    if(t instanceof TimeoutException){
                                        StateDialogBuilder.DialogState state = new StateDialogBuilder.DialogState();
                                        state.setCancelable(false);
                                        state.setMessageRes(R.string.str_fail_to_set_schedule_plz_retry);
                                        state.setPositiveRes(R.string.str_general_ok);
                                        dialog.showState(state, 100);
                                    }else {
                                        dialog.dismissNow();
                                    }
                                }

                            }, ZehScheduleDetailFragment.this);
                        }
                    });
                    break;
                default:
                    // Any other header view is taken as an entry whose tag names an accessory, so
                    // it needs a non-null tag. Switching accessories rebuilds the blocks as
                    // inactive.
                    setAccessoryId(v.getTag().toString());
                    headHolder.highlightSelected(getAccessoryId());
                    try {
                        buildBlocks(getAccessoryId(), false);
                    }catch (Exception ex){
                        onError(ex);
                    }
                    break;
            }
        }
    };

    private void setEditMode(boolean isEdit){
        // Returns before touching any view when the user is not an admin or the fragment has no
        // context.
        if(!supportsEdit || getContext() == null) return;
        // The tint list has a single state, state_enabled, paired with the one chosen colour.
        int[][] states = new int[][]{ new int[]{android.R.attr.state_enabled} };
        int color;
        editMode = isEdit;
        headHolder.updateHeader(isEdit, autoMode);
        if(isEdit){
            actionFab.setImageResource(R.drawable.zeh_schedule_detail_fab_save);
            color = androidx.core.content.ContextCompat.getColor(getContext(), R.color.zeh_schedule_theme_general_fab_save);
        }else{
            actionFab.setImageResource(R.drawable.zeh_schedule_detail_fab_edit);
            color = androidx.core.content.ContextCompat.getColor(getContext(), R.color.zeh_schedule_theme_general_fab_edit);
        }
        actionFab.setBackgroundTintList( new ColorStateList(states, new int[] {color} ) );
        // Only blocks that already exist are toggled; blocks built later take their active flag
        // from buildBlocks.
        for(ScheduleDetailItem item : blocks){
            item.setActive(isEdit);
        }
    }

    /**
     * The prompt is shown only while the preference for this direction is set. A checked box turns
     * it off before the action runs. Cancel just dismisses the dialog and skips the action.
     */
    private void showDialogIfNeeded(final int id, final AppPrefs.SwitchDirection direction, final Runnable action){
        if(!AppPrefs.isScheduleDetailConfirmAlert(getContext(), direction)){
            action.run();
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(id);
            View checkBoxView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_not_show_again_check_box, null);
            builder.setView(checkBoxView);
            final CheckBox checkBox = checkBoxView.findViewById(R.id.not_show_again_checkbox);
            builder.setPositiveButton(R.string.str_general_next, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (checkBox.isChecked()) {
                        AppPrefs.setScheduleDetailConfirmAlert(getContext(), direction, false);
                    }
                    action.run();
                }
            });
            builder.setNegativeButton(R.string.str_general_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    private void showChangeConfirm(final Runnable action){
        try {
            DialogHelper.createDialogWithButtonIds(getContext(),
                    R.string.str_automation_change_schedule_confirm_alert, R.string.str_general_ok,
                    R.string.str_general_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // edit mode is cleared before the action, so a save or standby that
                            // closes the screen leaves it out of edit mode.
                            setEditMode(false);
                            action.run();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } catch (DialogHelper.DialogException e) {
            // If the dialog cannot be created, the error is only printed and the action never
            // runs.
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable e){
        // The message is written to both the diagnostics report and the app log, and a null
        // message is passed as is.
        DiagnosticsReport.logError("ZEH_ScheduleDetail", e.getMessage());
        AppLog.errorTagged("ZEH_ScheduleDetail", e.getMessage());
        // auto back to list
        if(isAdded() && getActivity() != null) {
            // The field is set directly rather than through setEditMode, the same order the
            // unsaved-changes dialog below uses before going back.
            editMode = false;
            getActivity().onBackPressed();
        }
    }

    @Override
    public boolean isLocationRequired(){
        // While editing it shows the discard prompt and returns true. Its OK clears editMode
        // before calling onBackPressed, so a later call falls through to super.
        if(editMode){
            try {
                DialogHelper.createDialogWithButtonIds(getContext(),
                        R.string.str_automation_back_btn_with_unsave_content_alert, R.string.str_general_ok,
                        R.string.str_general_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                editMode = false;
                                if(getActivity() != null){
                                    getActivity().onBackPressed();
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            } catch (DialogHelper.DialogException e) {
                e.printStackTrace();
            }
            return true;
        }else{
            return super.isLocationRequired();
        }
    }

    @Override
    public void onEnabledChanged(boolean ok){
        // Only a false value acts: it leaves edit mode and closes the screen if still attached.
        if(!ok) {
            DiagnosticsReport.logDebug(logTag, "received permission false, auto cancel the schedule edit behavior.");
            AppLog.debugTagged(logTag, "received permission false, auto cancel the schedule edit behavior.");
            setEditMode(false);
            if (isAdded() && getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onScheduleUpdated(ZEHSchedule changed){
        try {
            AppLog.debugTagged("ZEH_ScheduleDetail", "onZEHScheduleObserver: " + changed.toJSON().toString());
        } catch (JSONException e) {
            // A failure to serialise for the log is only printed, and the update still goes ahead.
            e.printStackTrace();
        }
        // Smart mode holds only when the reported mode string equals the AUTO mode value.
        autoMode = changed.getMode().equals(ScheduleDeviceHelper.ScheduleMode.AUTO.getMode());
        // update head view
        headHolder.updateHeader(editMode, autoMode);
        // update schedule blocks
        try {
            // Blocks rebuilt here are active exactly when the screen is in edit mode.
            buildBlocks(getAccessoryId(), editMode);
        }catch (Exception ex){
            onError(ex);
        }
    }

    @Override
    public void onAvailabilityChanged(NDGateway.Availability availability) {
        // Only READY_TO_USE counts as connected: the banner shows connected, the mask is removed,
        // and admins get the button back with its edit state reapplied. Any other availability
        // shows the disconnect banner and the mask and hides the button.
        if(availability.equals(NDGateway.Availability.READY_TO_USE)) {
            connectionBanner.setStatus(ConnectionStatusBanner.ConnectionStatus.CONNECTED);
            maskView.setVisibility(View.GONE);
            if(supportsEdit) {
                actionFab.show();
                setEditMode(editMode);
            }else{
                actionFab.hide();
            }
        }else{
            connectionBanner.showStatus(R.string.str_settings_cube_status_app_disconnect_title, ConnectionStatusBanner.ConnectionStatus.DISCONNECT);
            maskView.setVisibility(View.VISIBLE);
            actionFab.hide();
        }
    }
}
