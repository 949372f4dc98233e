package com.mirilin.lib.internal.discovery;

/**
 * One UDP discovery format: listening port, datagram size and parser.
 */
public interface IServiceDiscoveryPacketFinder<T> {

    /**
     *
     * @return the object depends on the different finder
     */
    T createDevice(byte[] packet);

    int getPacketSize();

    int getPort();
}
