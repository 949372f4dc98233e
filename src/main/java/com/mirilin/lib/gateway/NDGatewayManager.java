package com.mirilin.lib.gateway;

import java.util.List;

/**
 * Protocol for managing associated gateways and discovering new ones.
 */
public interface NDGatewayManager {

    /**
     * When a new gateway occurs from service discovery.
     */
    interface INewNDGatewayListener {
        /**
         * Called with gateways found by the discovery that startServiceDiscovery begins.
         */
        void onDiscovered(NDGateway gateway);
    }

    /**
     * When new gateway is adding, you receive a notification.
     */
    interface IAssociationChangeListener {
        /**
         * Reports gateways added to the associated list returned by getAssociatedNDGatewayList.
         */
        void onGatewayAssociated(NDGateway gateway);

        /**
         * Counterpart of onGatewayAssociated, for a gateway leaving the associated list.
         */
        void onGatewayRemoved(NDGateway gateway);
    }

    /**
     * Returns all associated gateway devices
     *
     * @return The {@link NDGateway} reference this manager created.
     */
    List<NDGateway> getAssociatedNDGatewayList();

    /**
     * Returns the gateway with the given id.
     *
     * @param gwId gateway id
     * @return {@link NDGateway} instance
     */
    NDGateway getNDGateway(String gwId);

    /**
     * Associates a gateway device by the given authentication key.
     *
     * @param gateway The brand new gateway device just activated.
     * @param password Default unique authentication Key that printed on each
     *                gateway sending in a box.
     * @param callback The association result.
     */
    void associate(NDGateway gateway, String appUUID, String password, NDGateway.INDGatewayResultCallback<Void> callback);

    /**
     * Use to discover new available gateway.
     */
    void startServiceDiscovery();

    /**
     * Stops the gateway discovering service.
     */
    void stopServiceDiscovery();

    /**
     * Reports whether discovery is running, as toggled by startServiceDiscovery and
     * stopServiceDiscovery.
     */
    boolean isServiceDiscoveryStarted();

    /**
     * Registers a discovery listener to listen gateway changing.
     *
     * @param listener The caller who want to known when new gateway is available.
     */
    void addNewNDGatewayListener(INewNDGatewayListener listener);

    /**
     * Unregisters a discovery listener
     *
     * @param listener The caller who is listening.
     */
    void removeNewNDGatewayListener(INewNDGatewayListener listener);

    /**
     * Add an association change listener.
     * This listener witch help caller to know when new gateway is coming.
     *
     * @param listener {@link IAssociationChangeListener}
     */
    void addAssociationChangeListener(IAssociationChangeListener listener);

    /**
     * Remove an association change listener.
     *
     * @param listener {@link IAssociationChangeListener}
     */
    void removeAssociationChangeListener(IAssociationChangeListener listener);

    /**
     * Remove a saved NDGateway from current device.
     *
     * @param gateway the gateway to remove
     */
    void removeNDGateway(NDGateway gateway);
}
