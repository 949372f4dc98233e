/*
 * Extends the gateway contract with LoRa settings: the gateway's own LoraConfig, its LoRa network
 * as a string, and interval-based settings for a B-route connection, water meters and gas meters.
 * Each setting has a getter and a setter that report through INDGatewayResultCallback, and each
 * has an overload that also takes a Handler. The nested classes are plain public-field holders
 * whose strings start empty and whose numbers start at zero instead of null.
 */
package com.mirilin.lib.gateway;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public interface NDLoraGateway extends NDGateway {

    class LoraConfig {
        public String gatewayPID = "";
        public String loraId = "";
        public String loraPanId = "";
        public String loraChannel = "";
        public String loraRole = "";
        public String masterId = "";
        /**
         * uploadTime starts as an empty list rather than null, so callers can add to it directly.
         */
        public List<String> uploadTime = new ArrayList<>();
        public int slaveDataUploadInterval = 0;
        public String iisDomain = "";
    }

    /**
     * This is the base of every meter-related setting, and intervalTime is the one field that the
     * B-route, water and gas configs share.
     */
    class LoraMeterSettingConfig {
        public int intervalTime = 0;
    }

    class LoraBRouteSettingConfig extends LoraMeterSettingConfig {
        public String bRouteId = "";
        public String bRoutePassword = "";
    }

    /**
     * Adds a list of per-meter entries whose type is fixed by the subclass: LoraGasMeterSetting
     * for gas and LoraWaterMeterSetting for water.
     */
    class LoraMetersSettingConfig<T> extends LoraMeterSettingConfig {
        public List<T> meters = new ArrayList<>();
    }

    class LoraGasMeterSettingConfig extends LoraMetersSettingConfig<LoraGasMeterSetting> {
    }

    class LoraWaterMeterSettingConfig extends LoraMetersSettingConfig<LoraWaterMeterSetting> {
    }

    /**
     * These are the shared fields of each entry in a meters list: a sequence number and an Id.
     */
    class LoraMeterSetting {
        public int seq = 0;
        public String Id = "";
    }

    class LoraGasMeterSetting extends LoraMeterSetting {
        public String panId = "";
        public String channel = "";
        public String daddr = "";
    }

    /**
     * Water meter entries carry only seq and Id, while gas entries add panId, channel and daddr.
     */
    class LoraWaterMeterSetting extends LoraMeterSetting {
    }

    /**
     * Get the gateway configuration
     *
     * @param cb result callback
     */
    void getLoraConfig(INDGatewayResultCallback<LoraConfig> cb);

    /**
     * Get the gateway configuration
     *
     * @param cb result callback
     */
    void getLoraConfig(INDGatewayResultCallback<LoraConfig> cb, Handler handler);

    /**
     * Set the gateway configuration
     *
     * @param cfg {@link LoraConfig}
     * @param cb  result callback
     */
    void setLoraConfig(LoraConfig cfg, INDGatewayResultCallback<Void> cb);

    /**
     * Set the gateway configuration
     *
     * @param cfg {@link LoraConfig}
     * @param cb  result callback
     */
    void setLoraConfig(LoraConfig cfg, INDGatewayResultCallback<Void> cb, Handler handler);


    /**
     * Get the current lora network
     *
     * @param cb result callback
     */
    void getLoraNetwork(INDGatewayResultCallback<String> cb);

    /**
     * Get the current lora network
     *
     * @param cb result callback
     */
    void getLoraNetwork(INDGatewayResultCallback<String> cb, Handler handler);

    /**
     * Reads the B-route settings, the interval plus bRouteId and bRoutePassword, as a
     * LoraBRouteSettingConfig.
     */
    void getBRouteConfig(INDGatewayResultCallback<LoraBRouteSettingConfig> cb);

    void getBRouteConfig(INDGatewayResultCallback<LoraBRouteSettingConfig> cb, Handler handler);

    void setBRouteConfig(LoraBRouteSettingConfig cfg, INDGatewayResultCallback<Void> cb);

    void setBRouteConfig(LoraBRouteSettingConfig cfg, INDGatewayResultCallback<Void> cb, Handler handler);

    /**
     * The water and gas getters and setters below follow the same pattern, each typed to its own
     * LoraMetersSettingConfig subclass.
     */
    void getWaterMeterConfig(INDGatewayResultCallback<LoraWaterMeterSettingConfig> cb);

    void getWaterMeterConfig(INDGatewayResultCallback<LoraWaterMeterSettingConfig> cb, Handler handler);

    void setWaterMeterConfig(LoraWaterMeterSettingConfig cfg, INDGatewayResultCallback<Void> cb);

    void setWaterMeterConfig(LoraWaterMeterSettingConfig cfg, INDGatewayResultCallback<Void> cb, Handler handler);

    void getGasMeterConfig(INDGatewayResultCallback<LoraGasMeterSettingConfig> cb);

    void getGasMeterConfig(INDGatewayResultCallback<LoraGasMeterSettingConfig> cb, Handler handler);

    void setGasMeterConfig(LoraGasMeterSettingConfig cfg, INDGatewayResultCallback<Void> cb);

    void setGasMeterConfig(LoraGasMeterSettingConfig cfg, INDGatewayResultCallback<Void> cb, Handler handler);

}
