/*
 * Base class for accessory setting screens, tying each screen to a stored Accessory record and to
 * the live NDAccessory and NDGateway objects. newInstance puts the accessory and gateway ids into
 * the fragment arguments and binds the record. onCreate reads the ids back and resolves the
 * gateway. onResume registers this fragment as a gateway listener, and onPause removes it and
 * drops the live accessory. After that, onInitAccessoryList must supply the accessory again before
 * onAccessoryReady runs. Connection updates drive setNameEditable and the host activity's banner.
 * Removal of this accessory deletes it through HemsApi and then leaves the screen.
 */
package com.quavofen.ecogenie.ui.devicesetting.accessory.settings;

import android.os.Bundle;
import android.view.View;

import app.api.HemsApi;
import app.devicesettings.callback.SetupActionListener;
import app.gateway.manager.GatewayManager;
import app.log.AppLog;
import app.model.Accessory;
import app.ui.base.ContentFragment;

import com.quavofen.ecogenie.ui.devicesetting.accessory.NDAccessorySettingsActivity;
import com.quavofen.ecogenie.ui.devicesetting.gateway.NDGatewaySettingsActivity;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;

import java.util.List;

public abstract class AccessoryBaseFragment extends ContentFragment<Accessory> 
        implements NDGateway.IAccessoriesChangeListener, NDAccessory.IStatusChangeListener, NDGateway.INDGatewayStatusChangeListener, SetupActionListener {

    protected String gatewayId;
    protected String accessoryId;
    protected NDGateway gateway;
    protected NDAccessory accessory;
    /**
     * Bound at most once, through bindAccessoryInfo.
     */
    private Accessory accessoryInfo;

    /**
     * Called on each accessory info update with the accessory's connected state.
     */
    abstract void setNameEditable(boolean enable);
    
    /**
     * Called when the live accessory has been matched. It runs from onInitAccessoryList and again
     * from onActivityCreated if the accessory is already set by then.
     */
    abstract void onAccessoryReady();
    
    /**
     * Hook that getAccessoryInfo runs just before it throws. The default does nothing.
     */
    void onNoAccessoryFound() { }

    public static class AccessoryInfoException extends Exception {
        public AccessoryInfoException(String msg) {
            super(msg);
        }
    }

    /**
     * Returns null when accessoryInfo is null, or when reflective creation fails; creation needs a
     * public no-argument constructor on a concrete class. The caller's bundle is copied first, so
     * the id keys written after it win. For example, an "accessory_id" value in bundle is replaced
     * by accessoryInfo.getId().
     */
    public static <C extends AccessoryBaseFragment> C newInstance(Class<C> clazz, Accessory accessoryInfo,
                                                                  Bundle bundle) {
        C object = null;
        if (accessoryInfo == null) {
            return null;
        }
        try {
            object = clazz.newInstance();
            Bundle args = new Bundle();

            if (bundle != null) {
                args.putAll(bundle);
            }
            // The arguments keep the ids, so onCreate can restore them when the fragment is
            // recreated without this method.
            args.putString("accessory_id", accessoryInfo.getId());
            args.putString("gateway_id", accessoryInfo.getHostId());
            object.setArguments(args);
            object.bindAccessoryInfo(accessoryInfo);

        } catch (java.lang.InstantiationException | IllegalAccessException | NullPointerException e) {
            e.printStackTrace();
        }
        return object;
    }

    // NDAccessory callbacks
    @Override
    public void onAccessoryDestroy(NDAccessory accessory) { }
    
    @Override
    public void onAccessoryInfoUpdated(NDAccessory accessory) {
        // Only the accessory settings activity has a banner to update. Other hosts skip this step.
        if (getActivity() instanceof NDAccessorySettingsActivity) {
            ((NDAccessorySettingsActivity) getActivity()).updateDisconnectState(!accessory.isConnected());
        }
        if (accessory.isConnected()) {
            setNameEditable(true);
        } else {
            setNameEditable(false);
        }
    }

    // NDGateway callbacks
    @Override
    public void onAccessoryPaired(NDGateway gateway, NDAccessory accessory) { }

    @Override
    public void onAccessoryRemoved(NDGateway gateway, final NDAccessory accessory) {
        // Ignores removals of other accessories. The activity is needed as the context for the API
        // call.
        if (accessory.getID().equals(accessoryId) && getActivity() != null) {

            AppLog.warn(getLogTag(),
                    "onAccessoryRemoved(): " + accessory.getName());
            // The screen is left whether the server call succeeds or fails. isAdded is checked
            // first because the callback can arrive after the fragment has been detached.
            HemsApi.removeAccessory(getActivity(),
                    accessory, new HemsApi.ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void data) {
                            if (isAdded() && !getActivity().isFinishing()) {
                                getActivity().onBackPressed();
                            }
                        }

                        @Override
                        public void onFailure(Throwable e, int statusCode) {
                            if (isAdded() && !getActivity().isFinishing()) {
                                getActivity().onBackPressed();
                            }
                        }
                    });
        }
    }

    @Override
    public void onGatewayInfoUpdated(NDGateway gateway) { }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppLog.debug("NDAccessorySettingsBaseFragment::onActivityCreated(): " + accessory);
        if (accessory != null) {
            onAccessoryReady();
        }
    }
    
    @Override
    public void onAvailabilityChanged(NDGateway gateway, NDGateway.Availability availability) {
        // NOT_AVAILABLE goes to onGatewayNotAvailable, NOT_CONNECTED to onGatewayNotConnected and READY_TO_USE to onGatewayReady.
        // Other values do nothing.
        switch (availability) {
        case NOT_AVAILABLE:
            onGatewayNotAvailable();
            break;
        case NOT_CONNECTED:
            onGatewayNotConnected();
            break;
        case READY_TO_USE:
            onGatewayReady();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without arguments, the ids stay as bindAccessoryInfo set them and gateway stays null. In
        // that case no listeners are registered in onResume.
        Bundle bundle = getArguments();
        
        if (bundle != null) {
            accessoryId = bundle.getString("accessory_id");
            gatewayId = bundle.getString("gateway_id");
            gateway = GatewayManager.getInstance(getActivity()).getNDGateway(gatewayId);
        }
    }

    // NDGateway callbacks
    @Override
    public void onInitAccessoryList(NDGateway gateway, List<NDAccessory> accessories) {
        // The first accessory whose id equals accessoryId is used. If accessoryId is null, nothing
        // matches.
        for (NDAccessory accessory : accessories) {
            if (accessoryId != null && accessoryId.equals(accessory.getID())) {
                this.accessory = accessory;
                // This listener is removed again in onPause.
                this.accessory.addStatusChangeListener(this);

                onAccessoryReady();
                break;
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Undoes the registrations made in onResume and in onInitAccessoryList. Clearing accessory
        // makes anything that needs the live device wait for the next onInitAccessoryList.
        if (gateway != null) {
            gateway.removeAccessoriesChangeListener(this);
            gateway.removeStatusChangeListener(this);
        }
        if (accessory != null) {
            accessory.removeStatusChangeListener(this);
        }
        accessory = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (gateway != null) {
            gateway.addAccessoriesChangeListener(this);
            gateway.addStatusChangeListener(this);
        }
    }

    /**
     * The cached record is returned first. Otherwise the record is fetched again by accessoryId
     * and bound. If neither works, onNoAccessoryFound runs (only while attached) and
     * AccessoryInfoException is thrown.
     */
    protected Accessory getAccessoryInfo() throws AccessoryInfoException {
        if (accessoryInfo != null) {
            return accessoryInfo;
        }

        if (getActivity() != null && accessoryId != null) {
            Accessory info = GatewayManager.getInstance(getActivity()).findAccessory(accessoryId);
            if (info != null) {
                AppLog.info(getLogTag(), "rebind data");
                bindAccessoryInfo(info);
                return info;
            }
        }

        if (getActivity() != null) {
            onNoAccessoryFound();
        }
        throw new AccessoryInfoException("not able to get Accessory info");
    }

    protected NDGateway getGateway() {
        return gateway;
    }

    /**
     * Returns GatewayManager.needsReconnect for the gateway, but only when the host is an
     * NDGatewaySettingsActivity and the fragment is added. In every other case it returns false.
     */
    protected boolean isGatewayAvailable() {
        if (getActivity() instanceof NDGatewaySettingsActivity && isAdded()) {
            return GatewayManager.needsReconnect(getContext(), getGateway());
        } else {
            return false;
        }
    }

    protected void bindAccessoryInfo(Accessory accessory) {
        // binds only once; later calls are ignored
        if (accessoryInfo == null && accessory != null) {
            accessoryInfo = accessory;

            AppLog.debug("bindNDAccessoryInfo(): " +
                    accessory.getName() + "/" + accessory.getHostId());
            accessoryId = accessory.getId();
            gatewayId = accessory.getHostId();
        }
    }

    @Override
    protected void onViewInflated(View view) {
        // Subclasses set up their views in bindViews once the layout is inflated.
        bindViews(view);
    }
}
