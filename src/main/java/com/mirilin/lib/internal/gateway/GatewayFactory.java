/*
 * Picks the gateway implementation for this build in two steps: a switch maps a fixed customer
 * string to a type number, and a second switch maps that number to a class. With "mirilin" the
 * type is 0, so a GenericNDGateway is returned. isSupport reports false for every extra event.
 */
package com.mirilin.lib.internal.gateway;

import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;
import com.mirilin.lib.internal.gateway.impl.art.NDAlligateGatewayImpl;
import com.mirilin.lib.internal.gateway.impl.cubex.NDMeterGatewayImpl;
import com.mirilin.lib.internal.gateway.impl.iwatani.NDLoraGatewayImpl;
import com.mirilin.lib.internal.gateway.impl.mirilin.AllConfigGatewayImpl;

/**
 * Factory class for gateway implementations.
 */
public final class GatewayFactory {

    public enum ExtraEvent {ALLIGATE}

    public static NDGatewayImpl createGateway() {
        // Gateway implementation type for the customer code of this build
        int gatewayType;
        switch ("mirilin") {
            case "mirilin":
                gatewayType = 0;
                break;
            default:
                gatewayType = -1;
                break;
        }

        switch (gatewayType) {
            case 0:
            case 1:
                return new GenericNDGateway();
            case 4:
                return new NDAlligateGatewayImpl();
            case 5:
                return new NDLoraGatewayImpl();
            case 3:
                return new NDMeterGatewayImpl();
            case 2:
                // init is called here before the instance is returned, so this case builds and
                // casts instead of returning directly.
                NDGatewayImpl impl = new AllConfigGatewayImpl();
                ((AllConfigGatewayImpl)impl).init();
                return impl;
            // Any unmatched type, including -1, falls back to the base NDGatewayImpl.
            default:
                return new NDGatewayImpl();
        }
    }

    public static boolean isSupport(ExtraEvent event) {
        switch (event) {
            case ALLIGATE:
                return false;

            default:
                return false;
        }
    }
}
