/*
 * Base for schedule screens bound to one gateway ID and one accessory ID. The IDs come from the
 * fragment arguments or from saved state, and buildArguments passes them on to the next screen. It
 * ties the shared ZEHScheduleManager singleton and the current AccessorySchedule listener to the
 * resume/pause cycle. Subclasses install the controller through setScheduleController and get
 * schedule and manager callbacks while resumed.
 */
package com.quavofen.ecogenie.ui.dashboard.automation;

import android.os.Bundle;
import android.view.View;

import app.ui.base.BaseFragment;

import com.quavofen.ecogenie.ui.dashboard.fragment.automation.sync.AccessorySchedule;
import com.quavofen.ecogenie.ui.dashboard.fragment.automation.sync.ZEHScheduleManager;

public abstract class ZehScheduleBaseFragment extends BaseFragment implements AccessorySchedule.ScheduleListener, ZEHScheduleManager.ManagerCallback {

    private String gatewayId;
    private String accessoryId;
    private AccessorySchedule scheduleController;

    protected void setScheduleController(AccessorySchedule scheduleController) {
        this.scheduleController = scheduleController;
    }

    /**
     * The manager callback and the schedule listener are detached before super.onPause, so a
     * paused fragment gets no further updates.
     */
    @Override
    public void onPause() {
        ZEHScheduleManager.getInstance().clearCallback();
        if (getScheduleController() != null) {
            getScheduleController().removeListener(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // set service
        if(!ZEHScheduleManager.isInitialized()){
            ZEHScheduleManager.initInstance(gatewayId);
        }
        ZEHScheduleManager.getInstance().start(getContext(), this);
        // listen for schedule updates
        if (getScheduleController() != null) {
            getScheduleController().addListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        if(!isAdded()) return;
        outState.putString("gateway_id", gatewayId);
        outState.putString("accessory_id", accessoryId);
        // The manager is destroyed once the IDs are saved. onViewStateRestored or onResume creates
        // it again for the saved gateway.
        ZEHScheduleManager.destroyInstance();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState){
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null){
            gatewayId = savedInstanceState.getString("gateway_id");
            accessoryId = savedInstanceState.getString("accessory_id");
            //set service
            ZEHScheduleManager.initInstance(gatewayId);
        }
    }

    protected AccessorySchedule getScheduleController() {
        return scheduleController;
    }

    protected Bundle buildArguments(){
        Bundle b = new Bundle();
        b.putString("gateway_id", gatewayId);
        b.putString("accessory_id", accessoryId);
        return b;
    }

    protected String getAccessoryId(){
        return accessoryId;
    }

    protected String getGatewayId(){
        return gatewayId;
    }

    protected void setAccessoryId(String accId){
        this.accessoryId = accId;
    }

    /**
     * Argument values replace any restored IDs. If either ID is still null afterward, the screen
     * fails at once and never runs with a partial binding.
     */
    @Override
    protected void onViewInflated(View rootView){
        final Bundle args = getArguments();
        if(args != null){
            gatewayId = args.getString("gateway_id");
            accessoryId = args.getString("accessory_id");
        }
        if(gatewayId == null || accessoryId == null){
            throw new IllegalArgumentException("need set gatewayId & accessoryId on fragment bundle.");
        }
    }
}
