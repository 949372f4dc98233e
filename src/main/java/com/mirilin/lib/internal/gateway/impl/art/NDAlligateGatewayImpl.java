/*
 * Reads and writes a gateway config stored at one fixed device path, and relays server state
 * updates to status listeners. Both config getters and both setters call checkAuth first. They
 * then go through the inherited getConfig or setCommonRequest with an AlligateConfigConverter, and
 * the shorter overloads pass a null handler. notifyServerState saves the latest state in a
 * volatile field, then under mStateNotifyLock posts one delivery per matching listener onto that
 * listener's handler. onExtendedListenerInvoked replays the saved state straight to one listener
 * on the calling thread.
 */
package com.mirilin.lib.internal.gateway.impl.art;

import android.os.Handler;

import com.mirilin.lib.gateway.NDAlligateGateway;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.behavior.AlligateBehavior;
import com.mirilin.lib.internal.gateway.impl.mirilin.UndefinedAccessorySupportGatewayImpl;
import com.mirilin.lib.internal.parser.config.AlligateConfigConverter;

public class NDAlligateGatewayImpl extends UndefinedAccessorySupportGatewayImpl implements NDAlligateGateway, AlligateBehavior {

    /**
     * Null until notifyServerState first runs; volatile so onExtendedListenerInvoked can read the
     * latest value without taking mStateNotifyLock.
     */
    private volatile AlligateServerState serverState;

    @Override
    public void getAlligateConfig(final INDGatewayResultCallback<AlligateConfig> resultCallback) {
        getAlligateConfig(resultCallback, null);
    }

    @Override
    public void notifyServerState(final NDGateway gateway, final AlligateServerState state) {
        // Stored before the lock and before the type check, so a call with a gateway that is not
        // an NDAlligateGateway still changes the state that onExtendedListenerInvoked replays.
        this.serverState = state;

        synchronized (mStateNotifyLock) {
            if (!(gateway instanceof NDAlligateGateway)) {
                return;
            }

            for (final INDGatewayStatusChangeListener listener : statusCallbackHandlerMap.keySet()) {
                if (!(listener instanceof IAlligateGatewayStatusListener)) {
                    continue;
                }
                // The runnable delivers the state passed in here, so each update reaches the
                // listener in order even if a newer one arrives before it runs.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // validate the listener is still in the list.
                        // the listener might be removed by the caller thread while waiting in the handler message queue.
                        synchronized (mStateNotifyLock) {
                            if (!statusCallbackHandlerMap.keySet().contains(listener)) {
                                return;
                            }
                        }
                        ((IAlligateGatewayStatusListener) listener).onServerStateUpdated((NDAlligateGateway) gateway, state);
                    }
                };
                // A listener mapped to a null handler is served by the shared callbackHandler
                // instead.
                Handler handler = statusCallbackHandlerMap.get(listener);
                if (handler == null) {
                    handler = callbackHandler;
                }
                handler.post(r);
            }
        }
    }

    @Override
    public void onExtendedListenerInvoked(NDGateway gateway, INDGatewayStatusChangeListener listener) {
        // Read once into a local so the null check and the delivery see the same value even if
        // notifyServerState writes meanwhile.
        AlligateServerState state = serverState;
        if (state == null) {
            return;
        }

        // The listener must be an IAlligateGatewayStatusListener and the gateway an
        // NDAlligateGateway, otherwise nothing is delivered.
        if (!(listener instanceof IAlligateGatewayStatusListener)) {
            return;
        }
        if (!(gateway instanceof NDAlligateGateway)) {
            return;
        }

        ((IAlligateGatewayStatusListener) listener).onServerStateUpdated((NDAlligateGateway) gateway, state);
    }

    @Override
    public void setAlligateConfig(AlligateConfig config, INDGatewayResultCallback<Void> resultCallback) {
        setAlligateConfig(config, resultCallback, null);
    }

    @Override
    public void getAlligateConfig(final INDGatewayResultCallback<AlligateConfig> resultCallback, Handler handler) {
        checkAuth();
        // Uses the same path as setAlligateConfig, so a value written there is what this reads
        // back.
        getConfig("/data/alligate.conf", new AlligateConfigConverter(), resultCallback, handler);
    }

    @Override
    public void setAlligateConfig(AlligateConfig config, INDGatewayResultCallback<Void> resultCallback, Handler handler) {
        checkAuth();
        try {
            // fromConfig runs before any request is sent; an exception from it or from
            // setCommonRequest goes to resultCallback.onFailure instead of reaching the caller.
            setCommonRequest(null, "/data/alligate.conf", null, new AlligateConfigConverter().fromConfig(config), resultCallback, handler);
        } catch (Exception e) {
            e.printStackTrace();
            resultCallback.onFailure(this, e);
        }
    }
}
