/*
 * Reads and writes three configuration files and one property on the gateway by handing fixed
 * paths, keys and converters to inherited request helpers. Each operation has two overloads: the
 * one without a Handler forwards with a null handler, and the one with a Handler does the work.
 * Getters pair a path with a converter and pass both to getConfig. Setters serialize the caller's
 * object with the matching converter's fromConfig and pass the result to setCommonRequest. Results
 * and failures come back through the supplied INDGatewayResultCallback.
 */
package com.mirilin.lib.internal.gateway.impl.cubex;

import android.os.Handler;

import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDMeterGateway;
import com.mirilin.lib.internal.gateway.impl.mirilin.UndefinedAccessorySupportGatewayImpl;
import com.mirilin.lib.internal.parser.config.MeterConfigConverter;
import com.mirilin.lib.internal.parser.config.ModbusDevicesConverter;
import com.mirilin.lib.internal.parser.config.WisunFanConfigConverter;

import java.util.List;

/**
 * The class does not define checkAuth, getConfig, getProperty or setCommonRequest; it supplies
 * only the paths, keys and converters they use.
 */
public class NDMeterGatewayImpl extends UndefinedAccessorySupportGatewayImpl implements NDMeterGateway {
    @Override
    public void getMeterConfig(NDGateway.INDGatewayResultCallback<MeterConfig> callback) {
        // These short overloads only add a null Handler, so behaviour changes belong in the
        // Handler overloads below.
        getMeterConfig(callback, null);
    }

    @Override
    public void getModbusDevices(NDGateway.INDGatewayResultCallback<List<ModbusDevice>> callback) {
        getModbusDevices(callback, null);
    }

    @Override
    public void getWisunFanConfig(NDGateway.INDGatewayResultCallback<WisunFanConfig> callback) {
        getWisunFanConfig(callback, null);
    }

    @Override
    public void getWisunMacAddress(NDGateway.INDGatewayResultCallback<String> callback) {
        getWisunMacAddress(callback, null);
    }

    @Override
    public void setMeterConfig(MeterConfig config, NDGateway.INDGatewayResultCallback<Void> callback) {
        setMeterConfig(config, callback, null);
    }

    @Override
    public void setModbusDevices(List<ModbusDevice> config, NDGateway.INDGatewayResultCallback<Void> callback) {
        setModbusDevices(config, callback, null);
    }

    @Override
    public void setWisunFanConfig(WisunFanConfig config, NDGateway.INDGatewayResultCallback<Void> callback) {
        setWisunFanConfig(config, callback, null);
    }

    @Override
    public void getMeterConfig(NDGateway.INDGatewayResultCallback<MeterConfig> callback, Handler handler) {
        checkAuth();
        // setMeterConfig writes this same path with the same converter type, so reads and writes
        // stay paired on one file.
        String path = "/data/meter_list.json";
        MeterConfigConverter converter = new MeterConfigConverter();
        getConfig(path, converter, callback, handler);
    }

    @Override
    public void getModbusDevices(NDGateway.INDGatewayResultCallback<List<ModbusDevice>> callback, Handler handler) {
        checkAuth();
        String path = "/data/modbus_agent_devices.json";
        ModbusDevicesConverter converter = new ModbusDevicesConverter();
        getConfig(path, converter, callback, handler);
    }

    @Override
    public void getWisunFanConfig(NDGateway.INDGatewayResultCallback<WisunFanConfig> callback, Handler handler) {
        checkAuth();
        String path = "/data/wisun_fan.conf";
        WisunFanConfigConverter converter = new WisunFanConfigConverter();
        getConfig(path, converter, callback, handler);
    }

    @Override
    public void getWisunMacAddress(NDGateway.INDGatewayResultCallback<String> callback, Handler handler) {
        // Reads a property by key rather than a file, and unlike the config getters here it calls
        // no checkAuth first.
        String key = "ro.wisun.mac";
        getProperty(key, callback, handler);
    }

    @Override
    public void setMeterConfig(MeterConfig config, NDGateway.INDGatewayResultCallback<Void> callback, Handler handler) {
        // checkAuth runs before the try, so anything it throws reaches the caller directly rather
        // than the callback.
        checkAuth();
        String path = "/data/meter_list.json";
        try {
            // The null first and third arguments mean no command name and no extra parameters; the
            // request carries only the path and the serialized config.
            setCommonRequest(null, path, null, new MeterConfigConverter().fromConfig(config), callback, handler);
        } catch (Exception e) {
            e.printStackTrace();
            // Serialization or request errors caught here are reported on the calling thread, not
            // posted through handler.
            callback.onFailure(this, e);
        }
    }

    @Override
    public void setModbusDevices(List<ModbusDevice> config, NDGateway.INDGatewayResultCallback<Void> callback, Handler handler) {
        checkAuth();
        String path = "/data/modbus_agent_devices.json";
        try {
            // Same pattern as setMeterConfig, with the list serialized by ModbusDevicesConverter.
            setCommonRequest(null, path, null, new ModbusDevicesConverter().fromConfig(config), callback, handler);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(this, e);
        }
    }

    @Override
    public void setWisunFanConfig(WisunFanConfig config, NDGateway.INDGatewayResultCallback<Void> callback, Handler handler) {
        checkAuth();
        String path = "/data/wisun_fan.conf";
        try {
            // Same pattern, writing the serialized WisunFanConfig to the .conf path read by
            // getWisunFanConfig.
            setCommonRequest(null, path, null, new WisunFanConfigConverter().fromConfig(config), callback, handler);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure(this, e);
        }
    }
}
