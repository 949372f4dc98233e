package com.mirilin.lib.gateway;

import android.os.Handler;

import com.mirilin.lib.NDContext;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.NDNewAccessory;
import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;
import com.mirilin.lib.parser.Result;

import java.util.List;

import org.json.JSONObject;

/**
 * Protocol for generic gateway
 */
public interface NDGateway {

    /**
     * Type that represents state of gateway
     */
    enum Availability {
        /**
         * Gateway is not supported for some reason.
         */
        NOT_AVAILABLE,

        /**
         * Gateway is not connected
         */
        NOT_CONNECTED,

        /**
         * Gateway is ready for use.
         */
        READY_TO_USE,
    }

    /**
     * Interface to receive updates for state change.
     */
    interface INDGatewayStatusChangeListener {

        /**
         * Called when latest available state for gateway is fetched (or updated).
         */
        void onAvailabilityChanged(NDGateway gateway, Availability availability);

        /**
         * Called when latest gateway info is fetched (or updated).
         */
        void onGatewayInfoUpdated(NDGateway gateway);
    }

    /**
     * onInitAccessoryList carries a whole list, while the pair and remove callbacks carry one
     * accessory each.
     */
    interface IAccessoriesChangeListener {
        void onInitAccessoryList(NDGateway gateway, List<NDAccessory> list);

        void onAccessoryPaired(NDGateway gateway, NDAccessory nda);

        void onAccessoryRemoved(NDGateway gateway, NDAccessory nda);
    }

    /**
     * Type that represents progress of update process
     */
    interface INDGatewayFirmwareProgressCallback {

        /**
         * Gateway firmware process state type.
         */
        enum State {

            /**
             * The initial state, show nothing then.
             */
            VERIFYING_ROLE,

            /**
             * Verify current firmware version from the server. Show a loading view.
             */
            CHECKING_FW_VERSION,

            /**
             * The firmware version of gateway is up to date, so finish this process
             * .
             */
            LATEST_VERSION,

            /**
             * It is downloading new firmware file, show a downloading progress.
             */
            DOWNLOADING,

            /**
             * It is uploading file to a gateway, show a uploading progress.
             */
            UPLOADING,

            /**
             * Some reasons to cancel the firmware update.
             */
            CANCELED,

            /**
             * Firmware update is done.
             */
            FINISHED,

        }

        /**
         * Per the State docs, DOWNLOADING and UPLOADING are the states that go with
         * onProgressUpdated percentages.
         */
        void onStateUpdated(State state);

        /**
         * Returns the percentage of progress.
         *
         * @param progress In range of 0 ~ 100.
         */
        void onProgressUpdated(int progress);

    }

    /**
     * Failure here includes the gateway, unlike the download callback, whose failure carries only
     * the error.
     */
    interface INDGatewayFirmwareUpdateCallback extends INDGatewayFirmwareProgressCallback {

        /**
         * Called when firmware update process failed for some reason.
         *
         * @param error Broken reason.
         */
        void onUpdateFailed(NDGateway gateway, Throwable error);
    }

    /**
     * No gateway argument, since a manual download can run without one.
     */
    interface INDGatewayFirmwareDownloadCallback extends INDGatewayFirmwareProgressCallback {

        /**
         * Called when firmware download process failed for some reason.
         *
         * @param error Broken reason.
         */
        void onDownloadFailed(Throwable error);
    }

    /**
     * Callback interface to receive a result from gateway.
     */
    interface INDGatewayResultCallback<T> extends Result.INDResultCallback<NDGateway, T> {
    }

    /**
     * Without an argument the message is "This action is not authorized"; the other constructor
     * takes a custom reason.
     */
    class UnauthorizedException extends Exception {

        public UnauthorizedException() {
            super("This action is not authorized");
        }

        public UnauthorizedException(String reason) {
            super(reason);
        }
    }

    /**
     * Only the fixed message is available; there is no constructor taking a reason.
     */
    class ServiceUnavailableException extends Exception {
        public ServiceUnavailableException() {
            super("This service is unavailable");
        }
    }

    /**
     * Returned by the firmware update, upload and download calls so the caller can stop them.
     */
    interface CancelableTask {
        void cancel();
    }

    /**
     * Methods taking a Handler use it to deliver callbacks; the overloads without one leave
     * delivery to the implementation.
     */
    void addStatusChangeListener(INDGatewayStatusChangeListener listener);

    void addStatusChangeListener(INDGatewayStatusChangeListener listener, Handler handler);

    void removeStatusChangeListener(INDGatewayStatusChangeListener listener);

    /**
     * The result of connecting is reported only through cb.
     */
    void connect(NDContext context, String uid, INDGatewayResultCallback<Void> cb);

    void disconnect(NDContext context, INDGatewayResultCallback<Void> cb);

    /**
     * Retrieves the connection status of external camera.
     * <p>
     * Uses this to check if camera is connected to gateway isn't a good idea.
     * It is suggested do AP mode check to has better result.
     *
     * @return boolean return true if external camera is connected.
     */
    boolean isCameraConnected();

    /**
     * Checks if device connect to gateway physically via Wi-Fi network.
     *
     * @return true - gateway is directly linked by this device. false - it is
     * not.
     */
    boolean isDirectLinked();

    /**
     * Get {@link Availability}
     *
     * @return get note state {@link Availability}
     */

    Availability getAvailability();

    /**
     * Kept separate from getAvailability; this interface does not tie the two together.
     */
    boolean isConnected();

    /**
     * Retrieves controller configuration
     *
     * @param config a JSON object
     * @param cb     receives configured data from gateway wrapped in a JSON object.
     */
    void getConfig(JSONObject config, INDGatewayResultCallback<JSONObject> cb);

    /**
     * Retrieves controller configuration
     *
     * @param config a JSON object
     * @param cb     receives configured data from gateway wrapped in a JSON object.
     */
    void getConfig(JSONObject config, INDGatewayResultCallback<JSONObject> cb, Handler handler);

    /**
     * Set configuration to controller.
     *
     * @param config A JSONObject.
     */
    void setConfig(JSONObject config, INDGatewayResultCallback<Void> cb);


    /**
     * Set configuration to controller.
     *
     * @param config A JSONObject.
     */
    void setConfig(JSONObject config, INDGatewayResultCallback<Void> cb, Handler handler);


    /**
     * Update firmware remotely
     *
     * @param target the firmware
     */
    void updateFirmware(String target, INDGatewayResultCallback<Void> cb);

    /**
     * Update firmware remotely
     *
     * @param target the firmware
     */
    void updateFirmware(String target, INDGatewayResultCallback<Void> cb, Handler handler);

    /**
     * Updates firmware to a gateway manually. Download custom version of
     * firmware online then update to gateway manually.
     *
     * @param type     The firmware type.
     * @param callback {@link INDGatewayFirmwareUpdateCallback}
     * @return {@link CancelableTask}
     */
    CancelableTask updateFirmwareManually(NDContext context
            , String type
            , INDGatewayFirmwareUpdateCallback callback
    );

    /**
     * Updates firmware to a gateway manually. Download custom version of
     * firmware online then update to gateway manually.
     *
     * @param type     The firmware type.
     * @param callback {@link INDGatewayFirmwareUpdateCallback}
     * @return {@link CancelableTask}
     */
    CancelableTask updateFirmwareManually(NDContext context
            , String type
            , INDGatewayFirmwareUpdateCallback callback
            , Handler cbhandler);

    /**
     * Get the existing firmware version at gateway storage.
     *
     * @param cb callback with {@link Result.FirmwareInfo} of the firmware.
     */
    void getFirmwareVersion(INDGatewayResultCallback<Result.FirmwareInfo> cb);

    /**
     * Get the existing firmware version at gateway storage.
     *
     * @param cb callback with {@link Result.FirmwareInfo} of the firmware.
     */
    void getFirmwareVersion(INDGatewayResultCallback<Result.FirmwareInfo> cb, Handler handler);

    /**
     * Factory reset
     *
     * @param password The root password
     * @param cb       The action callback method
     */
    void resetToDefault(String password, INDGatewayResultCallback<Void> cb);

    /**
     * Factory reset
     *
     * @param password The root password
     * @param cb       The action callback method
     */
    void resetToDefault(String password, INDGatewayResultCallback<Void> cb, Handler cbhandler);

    /**
     * Get PID.
     *
     * @param cb callback result
     */
    void getPID(final INDGatewayResultCallback<String> cb);

    /**
     * The gateway id, the same kind of key that NDGatewayManager.getNDGateway takes.
     */
    String getID();

    String getName();

    void setName(String name, INDGatewayResultCallback<Void> cb);

    void setName(String name, INDGatewayResultCallback<Void> cb, Handler cbhandler);

    /**
     * Separate from getName; this interface does not say how the two relate.
     */
    String getDisplayName();

    /**
     * Takes two distinct passwords, one for AP mode and one for Wi-Fi.
     */
    void setWiFiAPModePassword(String apModePassword, String wifiPassword, INDGatewayResultCallback<Void> cb);

    void setWiFiAPModePassword(String apModePassword, String wifiPassword, INDGatewayResultCallback<Void> cb, Handler handler);

    void getConnectedWiFiInfo(INDGatewayResultCallback<Result.ConnectedWiFiInfo> cb);

    void getConnectedWiFiInfo(INDGatewayResultCallback<Result.ConnectedWiFiInfo> cb, Handler handler);

    /**
     * The current password must be given alongside the new one.
     */
    void setAdminPassword(String oldPassword, String newPassword, INDGatewayResultCallback<Void> cb);

    void setAdminPassword(String oldPassword, String newPassword, INDGatewayResultCallback<Void> cb, Handler handler);

    void scanWiFi(INDGatewayResultCallback<List<Result.ScanResult>> cb);

    void scanWiFi(INDGatewayResultCallback<List<Result.ScanResult>> cb, Handler handler);

    /**
     * Takes a ScanResult of the kind scanWiFi returns, plus the password for that network.
     */
    void connectWiFi(Result.ScanResult scanResult, String password, INDGatewayResultCallback<Void> cb);

    void connectWiFi(Result.ScanResult scanResult, String password, INDGatewayResultCallback<Void> cb, Handler handler);

    void getWiFiNetworkConfig(INDGatewayResultCallback<Result.WiFiNetworkConfig> cb);

    void getWiFiNetworkConfig(INDGatewayResultCallback<Result.WiFiNetworkConfig> cb, Handler handler);

    void setWiFiNetworkConfig(Result.WiFiNetworkConfig config, INDGatewayResultCallback<Void> cb);

    void setWiFiNetworkConfig(Result.WiFiNetworkConfig config, INDGatewayResultCallback<Void> cb, Handler handler);

    /**
     * Returned directly, with no callback, unlike most Wi-Fi calls here.
     */
    String getWiFiMacAddress();

    /**
     * Pair an accessory
     */
    void pairAccessory(NDNewAccessory accessory, INDGatewayResultCallback<Void> cb);

    /**
     * Unpair an accessory
     */
    void unpairAccessory(NDAccessory accessory, INDGatewayResultCallback<Void> cb);

    /**
     * Pair a smart meter
     */
    void pairSmartMeter(String meterId, String meterAuthKey, INDGatewayResultCallback<Void> cb);

    /**
     * Unpair a smart meter
     */
    void unpairSmartMeter(NDSmartMeter accessory, INDGatewayResultCallback<Void> cb);

    /**
     * Returned directly, without a callback; changes are announced through
     * IAccessoriesChangeListener.
     */
    List<NDAccessory> getAccessories();

    /**
     * Looks up by accessory id; this interface does not define the result for an unknown id.
     */
    NDAccessory getAccessory(String id);

    /**
     * Scan for new accessories
     */
    void scanAccessories(NDContext context, INDGatewayResultCallback<NDNewAccessory> onAccessoryFound);

    /**
     * Scan for new accessories
     */
    void scanAccessories(NDContext context, INDGatewayResultCallback<NDNewAccessory> onAccessoryFound, Handler cbhandler);

    /**
     * Unlike scanAccessories, this takes no context and has no Handler overload.
     */
    void stopScanAccessories(INDGatewayResultCallback<Void> cb);

    void addAccessoriesChangeListener(IAccessoriesChangeListener listener);

    void addAccessoriesChangeListener(IAccessoriesChangeListener listener, Handler handler);

    void removeAccessoriesChangeListener(IAccessoriesChangeListener listener);

    /**
     * Only a Handler overload exists for this call.
     */
    @Deprecated
    void addRatocSimulateDeviceConfig(String pid, String uid, JSONObject config, INDGatewayResultCallback<Void> cb, Handler handler);
}
