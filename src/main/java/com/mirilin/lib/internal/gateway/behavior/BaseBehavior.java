/*
 * Callback contract for one notification that gateway information has changed.
 */
package com.mirilin.lib.internal.gateway.behavior;

public interface BaseBehavior {
    void notifyGatewayInfoChanged();
}
