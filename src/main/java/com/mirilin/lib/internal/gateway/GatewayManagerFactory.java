/*
 * Picks the gateway manager for this build in the same two steps: the fixed customer string maps
 * to a type number, and the number maps to a manager built with the given context. "mirilin" maps
 * to 3, which no case matches, so control reaches the final return of
 * GenericNDGatewayManager(context).
 */
package com.mirilin.lib.internal.gateway;

import com.mirilin.lib.gateway.NDGatewayManager;
import com.mirilin.lib.internal.content.NDContextImpl;
import com.mirilin.lib.internal.gateway.manager.CachedGatewayManagerImpl;
import com.mirilin.lib.internal.gateway.manager.CustomNDGatewayManagerImpl;

public final class GatewayManagerFactory {

    public static NDGatewayManager createManager(NDContextImpl context) {
        // Gateway manager type for the customer code of this build
        int managerType;
        switch ("mirilin") {
            case "mirilin":
                managerType = 3;
                break;
            default:
                managerType = -1;
                break;
        }

        switch (managerType) {
            case 1:
                return new CachedGatewayManagerImpl(context);
            case 2:
                // Type 2 passes false as the second constructor argument, while the fallback below
                // uses the one-argument constructor.
                return new GenericNDGatewayManager(context, false);
            case 0:
                return new CustomNDGatewayManagerImpl(context);
        }
        return new GenericNDGatewayManager(context);
    }
}
