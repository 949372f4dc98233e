package com.mirilin.lib.internal.discovery;

import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;

/**
 * Base for formats that build an NDGatewayImpl from fields already parsed into this instance.
 */
abstract class ServiceDiscoveryPacket implements IServiceDiscoveryPacketFinder<NDGatewayImpl> {

    /** Subclasses override this to fill more fields in the gateway.
     * @return the gateway built from the parsed fields
     */
    public abstract NDGatewayImpl createDevice();
}
