package com.mirilin.lib.gateway;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Alligate gateway
 */
public interface NDAlligateGateway extends NDGateway {

    /**
     * Plain mutable holder: interval is 0 and the strings are null until assigned.
     */
    class AlligateConfig {
        public int interval;
        public String ownerId;
        public String userId;
        public String password;
    }

    class AlligateServerState {
        private int code;
        private String message;
        private ConnectStatus status;
        /**
         * Never null and starts empty; addGateId keeps duplicates, and getGateIds returns this
         * same list, so callers' edits change the state.
         */
        private List<String> gateIds = new ArrayList<>();

        public void addGateId(String id) {
            gateIds.add(id);
        }

        public int getCode() {
            return code;
        }

        public ConnectStatus getConnectStatus() {
            return status;
        }

        public List<String> getGateIds() {
            return gateIds;
        }

        public String getMessage() {
            return message;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setConnectStatus(ConnectStatus status) {
            this.status = status;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * status stays null until setConnectStatus is called; only these two values exist.
         */
        public enum ConnectStatus {
            CONNECTED, CONNECTING,
        }
    }

    /**
     * Interface for receiving the response from this hub.
     */
    interface IAlligateGatewayStatusListener extends INDGatewayStatusChangeListener {
        /**
         * Because this extends the status listener, implementers also receive availability and
         * gateway info callbacks.
         */
        void onServerStateUpdated(NDAlligateGateway gateway, AlligateServerState state);
    }

    /**
     * Get configuration from the Alligate hub
     *
     * @param cb {@link AlligateConfig}
     */
    void getAlligateConfig(INDGatewayResultCallback<AlligateConfig> cb);

    /**
     * Get configuration from the Alligate hub
     *
     * @param cb {@link AlligateConfig}
     */
    void getAlligateConfig(INDGatewayResultCallback<AlligateConfig> cb, Handler handler);

    /**
     * Set config via Alligate hub
     *
     * @param config {@link AlligateConfig}
     */
    void setAlligateConfig(AlligateConfig config, INDGatewayResultCallback<Void> cb);

    /**
     * Set config via Alligate hub
     *
     * @param config {@link AlligateConfig}
     */
    void setAlligateConfig(AlligateConfig config, INDGatewayResultCallback<Void> cb, Handler handler);
}
