/*
 * Tracks associated gateways by device uid, keeping a pid for each uid in a map beside the
 * inherited gateway list. Adding a gateway first removes any existing one with the same uid and
 * records the pid. It then builds a fresh gateway from the factory and hands it to the inherited
 * list update and association notification. Removing one uid notifies association listeners,
 * destroys that gateway and cancels its pending check runnable, while bulk removal disconnects
 * every gateway and clears both collections. Both removal paths run while holding this object's
 * monitor.
 */
package com.mirilin.lib.internal.gateway.manager;

import com.mirilin.lib.gateway.CachedGatewayManager;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayManager;
import com.mirilin.lib.internal.content.NDContextImpl;
import com.mirilin.lib.internal.gateway.GatewayFactory;
import com.mirilin.lib.internal.gateway.GenericNDGatewayManager;
import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;
import com.mirilin.lib.parser.xmlparser.AssociationXmlParser;

import java.util.HashMap;

public class CachedGatewayManagerImpl extends GenericNDGatewayManager implements CachedGatewayManager {

    /**
     * Maps device uid to pid; entries are written only by addAssociatedGateway and dropped on
     * removal, so getPid returns null for a uid that was never added or has since been removed.
     */
    private HashMap<String, String> pidMap = new HashMap<>();

    public CachedGatewayManagerImpl(NDContextImpl ctx) {
        super(ctx);
    }

    @Override
    public void removeNDGateway(String device_uid) {
        synchronized (this) {
            pidMap.remove(device_uid);
            for (int i = 0; i < mAssociatedGateway.size(); i++) {
                NDGateway g = mAssociatedGateway.get(i);
                // Only the first gateway with a matching ID is handled; the break below stops the
                // scan right after the list removal, so the shifted index is never read again.
                if (g.getID().equals(device_uid)) {
                    try {
                        synchronized (associateChangeNotifyLock) {
                            for (NDGatewayManager.IAssociationChangeListener l : mAssociationChangeListenerList) {
                                l.onGatewayRemoved(g);
                            }
                        }
                    } finally {
                        ((NDGatewayImpl) g).destroy();
                        // The finally block runs even when a listener throws, so the gateway is
                        // still destroyed, its check runnable unposted and its list entry dropped
                        // before the exception propagates.
                        Runnable r = mCheckingRunnable.get(g.getID());
                        if (r != null && handler != null) {
                            handler.removeCallbacks(r);
                        }
                        mAssociatedGateway.remove(i);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void removeGateways() {
        synchronized (this) {
            for (NDGateway g : mAssociatedGateway) {
                g.removeStatusChangeListener(this);
                g.disconnect(mNDContext, null);
            }
            mAssociatedGateway.clear();
            pidMap.clear();
        }
    }

    @Override
    public void addAssociatedGateway(String pid, String device_uid, String device_name, String auth) {
        // This call must come before the put, because removeNDGateway deletes the uid's pidMap
        // entry and would otherwise erase the pid just stored.
        removeNDGateway(device_uid);
        pidMap.put(device_uid, pid);
        NDGatewayImpl gateway = GatewayFactory.createGateway();
        gateway.device_uid = device_uid;
        gateway.auth = auth;
        gateway.device_name = device_name;
        updateGatewayList(gateway);
        notifyGatewayAssociated(gateway);
    }

    @Override
    public void addAssociation(AssociationXmlParser.Association association, NDGatewayImpl gateway) {
        gateway.auth = association.auth_token;
    }

    @Override
    public String getPid(String uuid) {
        return pidMap.get(uuid);
    }

    @Override
    public void onGatewayInfoUpdated(NDGateway gateway) {

    }
}
