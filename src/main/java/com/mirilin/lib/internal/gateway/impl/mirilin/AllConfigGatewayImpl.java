/*
 * Combines three device-specific gateway implementations into one object that answers the LoRa,
 * alligate and meter configuration interfaces together. It also keeps the undefined-accessory and
 * raw-message support it inherits. Each config getter and setter forwards to exactly one delegate.
 * LoRa, B-route, gas and water settings go to the LoRa delegate; alligate settings and
 * server-state notices go to the alligate delegate; meter, Modbus and WisunFan settings go to the
 * meter delegate. init() must run before any of these calls, because it creates the delegates and
 * copies this gateway's identity and auth into them. Later changes reach the delegates only
 * through update().
 */
package com.mirilin.lib.internal.gateway.impl.mirilin;

import android.os.Handler;

import com.mirilin.lib.gateway.NDAlligateGateway;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDLoraGateway;
import com.mirilin.lib.gateway.NDMeterGateway;
import com.mirilin.lib.internal.gateway.behavior.AlligateBehavior;
import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;
import com.mirilin.lib.internal.gateway.impl.art.NDAlligateGatewayImpl;
import com.mirilin.lib.internal.gateway.impl.cubex.NDMeterGatewayImpl;
import com.mirilin.lib.internal.gateway.impl.iwatani.NDLoraGatewayImpl;

import java.util.List;

/**
 * アリゲイトすべてのNDGatewayの内部実装
 *
 */
public class AllConfigGatewayImpl extends UndefinedAccessorySupportGatewayImpl implements NDLoraGateway, NDAlligateGateway, NDMeterGateway,  AlligateBehavior {

    /**
     * The delegates are null until init() runs, and each is a separate gateway object created with
     * new that carries copied identity fields.
     */
    private NDAlligateGatewayImpl ndAlligateGateway;
    private NDLoraGatewayImpl ndLoraGateway;
    private NDMeterGatewayImpl ndMeterGateway;

    /**
     * Assigns the uid, name, type, capability flags and auth from this gateway to a delegate, so
     * the delegate holds the values as they were at that moment. Values this gateway receives
     * afterwards reach the delegates through update(). No other field of the delegate is touched
     * here.
     */
    private void setup(NDGatewayImpl gatewayImpl) {
        gatewayImpl.device_uid = this.device_uid;
        gatewayImpl.device_name = device_name;
        gatewayImpl.device_type = this.device_type;
        gatewayImpl.capability_flag = this.capability_flag;
        gatewayImpl.auth = this.auth;
    }

    /**
     * Alligate config is served only by the alligate delegate, which receives the caller's
     * callback unchanged.
     */
    @Override
    public void getAlligateConfig(INDGatewayResultCallback<AlligateConfig> callback) {
        ndAlligateGateway.getAlligateConfig(callback);
    }

    /**
     * B-route, gas meter, water meter, LoRa config and LoRa network requests all go to the LoRa
     * delegate.
     */
    @Override
    public void getBRouteConfig(INDGatewayResultCallback<LoraBRouteSettingConfig> iResultCallback) {
        ndLoraGateway.getBRouteConfig(iResultCallback);
    }

    @Override
    public void getGasMeterConfig(INDGatewayResultCallback<LoraGasMeterSettingConfig> iResultCallback) {
        ndLoraGateway.getGasMeterConfig(iResultCallback);
    }

    @Override
    public void getLoraConfig(INDGatewayResultCallback<LoraConfig> callback) {
        ndLoraGateway.getLoraConfig(callback);
    }

    @Override
    public void getLoraNetwork(INDGatewayResultCallback<String> iResultCallback) {
        ndLoraGateway.getLoraNetwork(iResultCallback);
    }

    /**
     * Meter, Modbus device, WisunFan config and Wisun MAC address requests go to the meter
     * delegate, not the LoRa one.
     */
    @Override
    public void getMeterConfig(INDGatewayResultCallback<MeterConfig> callback) {
        ndMeterGateway.getMeterConfig(callback);
    }

    @Override
    public void getModbusDevices(INDGatewayResultCallback<List<ModbusDevice>> callback) {
        ndMeterGateway.getModbusDevices(callback);
    }

    @Override
    public void getWaterMeterConfig(INDGatewayResultCallback<LoraWaterMeterSettingConfig> iResultCallback) {
        ndLoraGateway.getWaterMeterConfig(iResultCallback);
    }

    @Override
    public void getWisunFanConfig(INDGatewayResultCallback<WisunFanConfig> callback) {
        ndMeterGateway.getWisunFanConfig(callback);
    }

    @Override
    public void getWisunMacAddress(INDGatewayResultCallback<String> iResultCallback) {
        ndMeterGateway.getWisunMacAddress(iResultCallback);
    }

    /**
     * Must be called before any other method here, since every delegating method dereferences
     * these fields. Calling it again replaces all three delegates with fresh objects.
     */
    public void init() {
        ndLoraGateway = new NDLoraGatewayImpl();
        ndAlligateGateway = new NDAlligateGatewayImpl();
        ndMeterGateway = new NDMeterGatewayImpl();

        // setup reads this gateway's fields at this point, so identity values must already be set
        // on this object before init() for the delegates to get them.
        setup(ndLoraGateway);
        setup(ndAlligateGateway);
        setup(ndMeterGateway);
    }

    /**
     * Server state goes only to the alligate delegate; the LoRa and meter delegates are not told.
     */
    @Override
    public void notifyServerState(NDGateway g, AlligateServerState state) {
        ndAlligateGateway.notifyServerState(g, state);
    }

    /**
     * Every delegate is handed the same gateway and listener in the fixed order alligate, meter,
     * then LoRa, so any side effects of the three calls happen in that order.
     */
    @Override
    public void onExtendedListenerInvoked(NDGateway me, INDGatewayStatusChangeListener listener) {
        ndAlligateGateway.onExtendedListenerInvoked(me, listener);
        ndMeterGateway.onExtendedListenerInvoked(me, listener);
        ndLoraGateway.onExtendedListenerInvoked(me, listener);
    }

    @Override
    public void setAlligateConfig(AlligateConfig config, INDGatewayResultCallback<Void> callback) {
        ndAlligateGateway.setAlligateConfig(config, callback);
    }

    @Override
    public void setBRouteConfig(LoraBRouteSettingConfig config, INDGatewayResultCallback<Void> iResultCallback) {
        ndLoraGateway.setBRouteConfig(config, iResultCallback);
    }

    @Override
    public void setGasMeterConfig(LoraGasMeterSettingConfig config, INDGatewayResultCallback<Void> iResultCallback) {
        ndLoraGateway.setGasMeterConfig(config, iResultCallback);
    }

    @Override
    public void setLoraConfig(LoraConfig config, INDGatewayResultCallback<Void> callback) {
        ndLoraGateway.setLoraConfig(config, callback);
    }

    @Override
    public void setMeterConfig(MeterConfig config, INDGatewayResultCallback<Void> callback) {
        ndMeterGateway.setMeterConfig(config, callback);
    }

    @Override
    public void setModbusDevices(List<ModbusDevice> devices, INDGatewayResultCallback<Void> callback) {
        ndMeterGateway.setModbusDevices(devices, callback);
    }

    @Override
    public void setWaterMeterConfig(LoraWaterMeterSettingConfig config, INDGatewayResultCallback<Void> iResultCallback) {
        ndLoraGateway.setWaterMeterConfig(config, iResultCallback);
    }

    @Override
    public void setWisunFanConfig(WisunFanConfig config, INDGatewayResultCallback<Void> callback) {
        ndMeterGateway.setWisunFanConfig(config, callback);
    }

    @Override
    public boolean update(NDGatewayImpl params) {
        // The caller sees only the superclass result, because the delegates' return values are
        // discarded, so a delegate reporting a change does not make this return true. Each
        // delegate receives the same params object after this gateway has applied it.
        boolean ret = super.update(params);
        ndLoraGateway.update(params);
        ndAlligateGateway.update(params);
        ndMeterGateway.update(params);
        return ret;
    }

    /**
     * The Handler overloads pass executeHandler through untouched, so the delegate alone decides
     * how it is used to run the callback.
     */
    @Override
    public void getAlligateConfig(INDGatewayResultCallback<AlligateConfig> callback, Handler executeHandler) {
        ndAlligateGateway.getAlligateConfig(callback, executeHandler);
    }

    @Override
    public void getBRouteConfig(INDGatewayResultCallback<LoraBRouteSettingConfig> iResultCallback, Handler executeHandler) {
        ndLoraGateway.getBRouteConfig(iResultCallback, executeHandler);
    }

    @Override
    public void getGasMeterConfig(INDGatewayResultCallback<LoraGasMeterSettingConfig> iResultCallback, Handler executeHandler) {
        ndLoraGateway.getGasMeterConfig(iResultCallback, executeHandler);
    }

    @Override
    public void getLoraConfig(INDGatewayResultCallback<LoraConfig> callback, Handler executeHandler) {
        ndLoraGateway.getLoraConfig(callback, executeHandler);
    }

    @Override
    public void getLoraNetwork(INDGatewayResultCallback<String> iResultCallback, Handler executeHandler) {
        ndLoraGateway.getLoraNetwork(iResultCallback, executeHandler);
    }

    @Override
    public void getMeterConfig(INDGatewayResultCallback<MeterConfig> callback, Handler executeHandler) {
        ndMeterGateway.getMeterConfig(callback, executeHandler);
    }

    @Override
    public void getModbusDevices(INDGatewayResultCallback<List<ModbusDevice>> callback, Handler executeHandler) {
        ndMeterGateway.getModbusDevices(callback, executeHandler);
    }

    @Override
    public void getWaterMeterConfig(INDGatewayResultCallback<LoraWaterMeterSettingConfig> iResultCallback, Handler executeHandler) {
        ndLoraGateway.getWaterMeterConfig(iResultCallback, executeHandler);
    }

    @Override
    public void getWisunFanConfig(INDGatewayResultCallback<WisunFanConfig> callback, Handler executeHandler) {
        ndMeterGateway.getWisunFanConfig(callback, executeHandler);
    }

    @Override
    public void getWisunMacAddress(INDGatewayResultCallback<String> iResultCallback, Handler executeHandler) {
        ndMeterGateway.getWisunMacAddress(iResultCallback, executeHandler);
    }

    /**
     * Setter overloads with a Handler route to the same delegate as their two-argument forms and
     * pass the config object as given.
     */
    @Override
    public void setAlligateConfig(AlligateConfig config, INDGatewayResultCallback<Void> callback, Handler executeHandler) {
        ndAlligateGateway.setAlligateConfig(config, callback, executeHandler);
    }

    @Override
    public void setBRouteConfig(LoraBRouteSettingConfig config, INDGatewayResultCallback<Void> iResultCallback, Handler executeHandler) {
        ndLoraGateway.setBRouteConfig(config, iResultCallback, executeHandler);
    }

    @Override
    public void setGasMeterConfig(LoraGasMeterSettingConfig config, INDGatewayResultCallback<Void> iResultCallback, Handler executeHandler) {
        ndLoraGateway.setGasMeterConfig(config, iResultCallback, executeHandler);
    }

    @Override
    public void setLoraConfig(LoraConfig config, INDGatewayResultCallback<Void> callback, Handler executeHandler) {
        ndLoraGateway.setLoraConfig(config, callback, executeHandler);
    }

    @Override
    public void setMeterConfig(MeterConfig config, INDGatewayResultCallback<Void> callback, Handler executeHandler) {
        ndMeterGateway.setMeterConfig(config, callback, executeHandler);
    }

    @Override
    public void setModbusDevices(List<ModbusDevice> devices, INDGatewayResultCallback<Void> callback, Handler executeHandler) {
        ndMeterGateway.setModbusDevices(devices, callback, executeHandler);
    }

    @Override
    public void setWaterMeterConfig(LoraWaterMeterSettingConfig config, INDGatewayResultCallback<Void> iResultCallback, Handler executeHandler) {
        ndLoraGateway.setWaterMeterConfig(config, iResultCallback, executeHandler);
    }

    @Override
    public void setWisunFanConfig(WisunFanConfig config, INDGatewayResultCallback<Void> callback, Handler executeHandler) {
        ndMeterGateway.setWisunFanConfig(config, callback, executeHandler);
    }
}
