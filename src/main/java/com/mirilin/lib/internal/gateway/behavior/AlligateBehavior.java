/*
 * Callback contract through which a gateway reports its server state to a listener.
 */
package com.mirilin.lib.internal.gateway.behavior;

import com.mirilin.lib.gateway.NDAlligateGateway;
import com.mirilin.lib.gateway.NDGateway;

public interface AlligateBehavior {
    void notifyServerState(NDGateway gateway, NDAlligateGateway.AlligateServerState state);
}
