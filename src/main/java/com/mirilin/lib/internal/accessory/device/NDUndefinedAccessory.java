/*
 * Wraps an accessory of unknown kind and passes raw MQTT publish and subscribe calls straight
 * through to its action handler. Message handlers are registered with the handler, which is cast
 * to UndefinedAccessorySupportGatewayImpl. The base class sensor-data dispatch is a no-op here, so
 * data reaches callers only through those gateway handlers.
 */
package com.mirilin.lib.internal.accessory.device;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.internal.accessory.handler.UndefinedAccessoryActionHandler;
import com.mirilin.lib.internal.gateway.impl.mirilin.UndefinedAccessorySupportGatewayImpl;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttException;

public class NDUndefinedAccessory extends NDAccessory<UndefinedAccessorySupportGatewayImpl.IRawMessageHandler,
                                              UndefinedAccessoryActionHandler> {
    public NDUndefinedAccessory(String uuid, String hostId, String serialNumber, String manufacturer, String typeName,
            UndefinedAccessoryActionHandler handler) {
        // The type name is prefixed before reaching the base class, so "lamp" becomes
        // "undefined_lamp".
        super(uuid, hostId, serialNumber, manufacturer, "undefined_" + typeName, handler);
    }

    /**
     * There are no stored values to replay, so a retain request does nothing.
     */
    @Override
    protected void provideRetain(boolean retainMustBeOn) {

    }

    /**
     * Delegates unchanged to the handler; any MqttException it raises reaches the caller.
     */
    public void publish(String topic, String message, int qos, boolean retained, Object userContext, IMqttActionListener
            listener) throws MqttException {
        super.handler.publish(topic, message, qos, retained, userContext,
                                                                  listener);
    }

    public void subscribe(String[] topicFilters, IMqttActionListener listener) throws MqttException {
        super.handler.subscribe(topicFilters, listener);

    }

    /**
     * Registers with the base class and then with the gateway using a null topic filter; the cast
     * throws ClassCastException if the handler is not an UndefinedAccessorySupportGatewayImpl.
     */
    @Override
    public void addSensorDataListener(UndefinedAccessorySupportGatewayImpl.IRawMessageHandler listener) {
        super.addSensorDataListener(listener);
        ((UndefinedAccessorySupportGatewayImpl) super.handler).addRawMessageHandler(listener, null);
    }

    /**
     * Unlike the one-argument overload, this registers only with the gateway and never calls
     * super.addSensorDataListener.
     */
    public void addSensorDataListener(UndefinedAccessorySupportGatewayImpl.IRawMessageHandler listener, UndefinedAccessorySupportGatewayImpl
            .RawMessageTopicFilter topicFilter) {
        ((UndefinedAccessorySupportGatewayImpl) super.handler).addRawMessageHandler(listener, topicFilter);
    }

    /**
     * Deliberately empty: raw messages are delivered by the gateway's handlers, not through the
     * base dispatch path.
     */
    @Override
    protected void dispatchSensorData(String commandID, UndefinedAccessorySupportGatewayImpl.IRawMessageHandler
            listener) {
        return;
    }

    @Override
    protected void onSensorDataReceived(String command, Object data) {
        return;
    }
}
