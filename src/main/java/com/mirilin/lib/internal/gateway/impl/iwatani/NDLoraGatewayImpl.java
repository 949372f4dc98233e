/*
 * Reads and writes LoRa gateway settings through inherited request helpers: B-route, gas meter and
 * water meter configuration, LoRa configuration and a network property. Handler-less overloads
 * forward with a null handler. Gas, water and B-route settings each map to a fixed JSON path, and
 * each setter adds a command_type extra parameter naming the setting. LoRa configuration depends
 * on firmware: getLoraConfig and setLoraConfig first fetch the cached firmware version, then use
 * either a dedicated command or the lora_config.json file depending on the patch number.
 */
package com.mirilin.lib.internal.gateway.impl.iwatani;

import android.os.Handler;

import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDLoraGateway;
import com.mirilin.lib.internal.gateway.impl.mirilin.UndefinedAccessorySupportGatewayImpl;
import com.mirilin.lib.internal.parser.config.BRouteConfigConverter;
import com.mirilin.lib.internal.parser.config.LoraConfigConverter;
import com.mirilin.lib.internal.parser.config.LoraGasSettingConfigConverter;
import com.mirilin.lib.internal.parser.config.LoraWaterSettingConfigConverter;
import com.mirilin.lib.parser.Result;

import java.util.HashMap;
import java.util.Map;

public class NDLoraGatewayImpl extends UndefinedAccessorySupportGatewayImpl implements NDLoraGateway {
    // lora設定の取得/書き込み方法を切り替えるfw patchのしきい値
    private final int FW_SUPPORT_COMMON_REQUEST = 46;

    @Override
    public void getBRouteConfig(NDGateway.INDGatewayResultCallback<LoraBRouteSettingConfig> callback) {
        // Handler-less overloads only add a null Handler; the real logic is in the Handler
        // overloads.
        getBRouteConfig(callback, null);
    }

    @Override
    public void getGasMeterConfig(NDGateway.INDGatewayResultCallback<LoraGasMeterSettingConfig> callback) {
        getGasMeterConfig(callback, null);
    }

    @Override
    public void getLoraConfig(NDGateway.INDGatewayResultCallback<LoraConfig> callback) {
        getLoraConfig(callback, null);
    }

    @Override
    public void getLoraNetwork(NDGateway.INDGatewayResultCallback<String> callback) {
        getLoraNetwork(callback, null);
    }

    @Override
    public void getWaterMeterConfig(NDGateway.INDGatewayResultCallback<LoraWaterMeterSettingConfig> callback) {
        getWaterMeterConfig(callback, null);
    }

    @Override
    public void setBRouteConfig(LoraBRouteSettingConfig config, NDGateway.INDGatewayResultCallback<Void> callback) {
        setBRouteConfig(config, callback, null);
    }

    @Override
    public void setGasMeterConfig(LoraGasMeterSettingConfig config, NDGateway.INDGatewayResultCallback<Void> callback) {
        setGasMeterConfig(config, callback, null);
    }

    @Override
    public void setLoraConfig(LoraConfig config, NDGateway.INDGatewayResultCallback<Void> callback) {
        setLoraConfig(config, callback, null);
    }

    @Override
    public void setWaterMeterConfig(LoraWaterMeterSettingConfig config, NDGateway.INDGatewayResultCallback<Void> callback) {
        setWaterMeterConfig(config, callback, null);
    }

    @Override
    public void getBRouteConfig(NDGateway.INDGatewayResultCallback<LoraBRouteSettingConfig> callback, Handler handler) {
        // Each file-backed getter calls checkAuth, then pairs a path with its converter;
        // setBRouteConfig writes this same path.
        checkAuth();
        String path = "/data/broute_config.json";
        BRouteConfigConverter converter = new BRouteConfigConverter();
        getConfig(path, converter, callback, handler);
    }

    @Override
    public void getGasMeterConfig(NDGateway.INDGatewayResultCallback<LoraGasMeterSettingConfig> callback, Handler handler) {
        checkAuth();
        String path = "/data/gas_config.json";
        LoraGasSettingConfigConverter converter = new LoraGasSettingConfigConverter();
        getConfig(path, converter, callback, handler);
    }

    @Override
    public void getLoraConfig(NDGateway.INDGatewayResultCallback<LoraConfig> callback, Handler handler) {
        checkAuth();

        // The read path is chosen only after the firmware version arrives, so the LoRa read starts
        // inside this callback. If the version lookup fails, the caller's callback receives that
        // error with this gateway as the source.
        getCachedFwVersion(new NDGateway.INDGatewayResultCallback<Result.FirmwareInfo>() {
            @Override
            public void onFailure(NDGateway gw, Throwable e) {
                callback.onFailure(NDLoraGatewayImpl.this, e);
            }

            @Override
            public void onSuccess(NDGateway gw, Result.FirmwareInfo result) {
                // Example: patch 45 passes both tests and uses the command; patch 46 fails the
                // upper bound and patch 0 fails the lower bound, so both read the file.
                if (result.patch > 0 && result.patch < FW_SUPPORT_COMMON_REQUEST) {
                    // get_lora_configコマンドでlora_configを取得する
                    getConfig("get_lora_config", null, new LoraConfigConverter(), callback, handler);
                } else {
                    // lora_config.jsonからlora_configを取得する
                    String path = "/data/lora_config.json";
                    LoraConfigConverter converter = new LoraConfigConverter();
                    getConfig(path, converter, callback, handler);
                }
            }
        }, handler);
    }

    @Override
    public void getLoraNetwork(NDGateway.INDGatewayResultCallback<String> callback, Handler handler) {
        checkAuth();

        // Returns the raw property string unparsed, after the same checkAuth as the file-backed
        // getters.
        String key = "lora.connected";
        getProperty(key, callback, handler);
    }

    @Override
    public void getWaterMeterConfig(NDGateway.INDGatewayResultCallback<LoraWaterMeterSettingConfig> callback, Handler handler) {
        checkAuth();
        String path = "/data/water_config.json";
        LoraWaterSettingConfigConverter converter = new LoraWaterSettingConfigConverter();
        getConfig(path, converter, callback, handler);
    }

    @Override
    public void setBRouteConfig(LoraBRouteSettingConfig config, NDGateway.INDGatewayResultCallback<Void> callback, Handler handler) {
        checkAuth();
        String path = "/data/broute_config.json";
        try {
            // コマンドごとに特殊なparameterをmapに入力
            Map<String, String> extraParams = new HashMap<>();
            // command_type differs per setter: electric_setting here, gas_setting and
            // water_setting for the meters, and lora_setting for LoRa.
            extraParams.put("command_type", "electric_setting");

            // No command name is given, so the write is addressed by path, with the extra
            // parameters and serialized config attached.
            setCommonRequest(null, path, extraParams, new BRouteConfigConverter().fromConfig(config), callback, handler);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(this, e);
        }
    }

    @Override
    public void setGasMeterConfig(LoraGasMeterSettingConfig config, NDGateway.INDGatewayResultCallback<Void> callback, Handler handler) {
        checkAuth();
        String path = "/data/gas_config.json";
        try {
            // コマンドごとに特殊なparameterをmapに入力
            Map<String, String> extraParams = new HashMap<>();
            // Same shape as setBRouteConfig, with a different path, converter and command_type.
            extraParams.put("command_type", "gas_setting");

            setCommonRequest(null, path, extraParams, new LoraGasSettingConfigConverter().fromConfig(config), callback, handler);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(this, e);
        }
    }

    @Override
    public void setLoraConfig(LoraConfig config, NDGateway.INDGatewayResultCallback<Void> callback, Handler handler) {
        checkAuth();

        // Serialization happens inside onSuccess, so the try/catch there covers fromConfig errors
        // raised after the version lookup. A version lookup failure is forwarded unchanged by
        // onFailure.
        getCachedFwVersion(new NDGateway.INDGatewayResultCallback<Result.FirmwareInfo>() {
            @Override
            public void onSuccess(NDGateway gw, Result.FirmwareInfo result) {
                try {
                    // コマンドごとに特殊なparameterをmapに入力
                    Map<String, String> extraParams = new HashMap<>();
                    // Both firmware branches send command_type lora_setting; only the command name
                    // and path differ.
                    extraParams.put("command_type", "lora_setting");

                    if (result.patch > 0 && result.patch < FW_SUPPORT_COMMON_REQUEST) {
                        // set_lora_configコマンドでlora_configを書き込む
                        setCommonRequest("set_lora_config", null, extraParams, new LoraConfigConverter().fromConfig(config), callback, handler);
                    } else {
                        // Newer patches, and patch 0, write the same file that getLoraConfig reads
                        // on those versions.
                        setCommonRequest(null, "/data/lora_config.json", extraParams, new LoraConfigConverter().fromConfig(config), callback, handler);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Errors from fromConfig or setCommonRequest inside this callback are reported
                    // here, with the outer gateway as the source.
                    callback.onFailure(NDLoraGatewayImpl.this, e);
                }
            }

            @Override
            public void onFailure(NDGateway gw, Throwable e) {
                callback.onFailure(NDLoraGatewayImpl.this, e);
            }
        }, handler);
    }

    @Override
    public void setWaterMeterConfig(LoraWaterMeterSettingConfig config, NDGateway.INDGatewayResultCallback<Void> callback, Handler handler) {
        checkAuth();
        String path = "/data/water_config.json";
        try {
            // コマンドごとに特殊なparameterをmapに入力
            Map<String, String> extraParams = new HashMap<>();
            // The water setter uses water_setting and /data/water_config.json, the path
            // getWaterMeterConfig reads.
            extraParams.put("command_type", "water_setting");

            setCommonRequest(null, path, extraParams, new LoraWaterSettingConfigConverter().fromConfig(config), callback, handler);
        } catch (Exception e) {
            e.printStackTrace();
            // As in the other setters, checkAuth is outside this try, so only serialization and
            // request errors reach the callback.
            callback.onFailure(this, e);
        }
    }
}
