/*
 * Base content fragment bound to one accessory on one gateway. The factory methods store the
 * accessory and gateway ids in the arguments, and onViewInflated reads them back and looks up the
 * accessory info before views are bound. While resumed, the fragment listens to the gateway for
 * accessory list reports. When a report holds its accessory id, it binds that accessory object
 * through setAccessory. setAccessory fills the ids, gateway and info, then hands the accessory to
 * the subclass's onValue.
 */
package app.ui.base;

import android.os.Bundle;
import android.view.View;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.util.List;

import app.gateway.manager.GatewayManager;
import app.log.AppLog;
import app.model.Accessory;

/**
 * place where hold accessory for each {@link BaseFragment}
 * create handler for {@link com.mirilin.lib.gateway.NDGateway.IAccessoriesChangeListener}
 */

public abstract class AccessoryFragment<T extends NDAccessory>
        extends ContentFragment<T>
        implements NDGateway.IAccessoriesChangeListener {
    
    protected T accessory;
    protected String accessoryId;
    protected String gatewayId;
    protected Accessory accessoryInfo;
    protected GenericNDGateway gateway;
    
    /**
     * @return fragment instance with given accessory
     * @deprecated encourage to use {@link AccessoryFragment#createWithInfo(Class, Accessory, Bundle)}
     * in application.
     */
    @Deprecated
    public static <C extends AccessoryFragment<T>, T extends NDAccessory> C createWithAccessory(
            Class<C> fragmentClass,
            T accessory,
            Bundle extras) {
        // Needs a public no-argument constructor for newInstance; if instantiation fails, the
        // exception is printed and null is returned.
        C fragment = null;
        try {
            fragment = fragmentClass.newInstance();
            Bundle args = new Bundle();
            if(extras != null)
                args.putAll(extras);
            args.putString("accessory_id", accessory.getID());
            args.putString("gateway_id", accessory.getHostID());
            fragment.setArguments(args);
            // Besides the ids, this also binds the accessory object at once, so onValue runs
            // during creation.
            fragment.setAccessory(accessory);
        } catch (java.lang.InstantiationException | IllegalAccessException | NullPointerException e) {
            e.printStackTrace();
        }
        return fragment;
    }
    
    public static <C extends AccessoryFragment<T>, T extends NDAccessory> C createWithInfo(
            Class<C> fragmentClass,
            Accessory accessory,
            Bundle extras) {
        C fragment = null;
        try {
            fragment = fragmentClass.newInstance();

            Bundle args = new Bundle();
            if(extras != null)
                args.putAll(extras);
            // Only ids go into the arguments; the accessory object itself is bound later, when the
            // gateway reports its accessory list.
            args.putString("accessory_id", accessory.getId());
            args.putString("gateway_id", accessory.getHostId());
            fragment.setArguments(args);
            
        } catch (java.lang.InstantiationException | IllegalAccessException | NullPointerException e) {
            e.printStackTrace();
        }
        return fragment;
    }
    
    @Override
    protected void onViewInflated(View view) {
        Bundle args = getArguments();
        if (args != null) {
            accessoryId = args.getString("accessory_id");
            gatewayId = args.getString("gateway_id");
            // Arguments survive recreation, so the ids and info are always rebuilt from them here.
            accessoryInfo = GatewayManager.getInstance(getActivity()).findAccessory(accessoryId);
        }
        // Called after the ids and info are set, so view binding can use them.
        bindViews(view);
    }
    
    protected void setAccessory(T newAccessory) {
        this.accessory = newAccessory;
        // A null accessory clears only the accessory field; the earlier ids, gateway and info
        // stay, and onValue still receives null.
        if (this.accessory != null) {
            accessoryId = accessory.getID();
            gatewayId = accessory.getHostID();
            gateway = (GenericNDGateway) GatewayManager.getInstance(getActivity()).getNDGateway(gatewayId);
            accessoryInfo = GatewayManager.getInstance(getActivity()).findAccessory(accessoryId);
        }
        onValue(accessory);
    }

    @Override
    public void onAccessoryPaired(NDGateway gateway, NDAccessory ndAccessory) {

    }

    /**
     * onChange triggers if a new accessory found from gateway.
     */
    @Override
    public void onInitAccessoryList(NDGateway gateway, List<NDAccessory> list) {
        for (NDAccessory accessory : list) {
            if (accessory.getID().equals(accessoryId)) {
                // Rebinds only when the matching object is a different instance from the one held,
                // so repeated reports of the same instance cause no onValue call.
                if (this.accessory == null || this.accessory != accessory) {
                    // Unchecked cast: the accessory reported for this id is assumed to be of type
                    // T.
                    this.accessory = (T) accessory;
                    AppLog.info(getLogTag(), "rebind data");
                    setAccessory(this.accessory);
                    break;
                }
            }
        }
    }

    @Override
    public void onAccessoryRemoved(NDGateway gateway, NDAccessory ndAccessory) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Removed on pause, so a paused fragment receives no accessory list callbacks.
        if (gateway != null)
            gateway.removeAccessoriesChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The gateway is resolved from gatewayId when setAccessory has not already set it.
        if(gateway == null)
            gateway = (GenericNDGateway) GatewayManager.getInstance(getActivity()).getNDGateway(gatewayId);
        if (gateway != null) {
            gateway.addAccessoriesChangeListener(this);
        }
    }

    protected abstract void onValue(T newAccessory);
}
