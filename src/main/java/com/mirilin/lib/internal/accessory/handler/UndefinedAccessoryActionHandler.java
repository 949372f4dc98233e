/*
 * Action handler that can also publish and subscribe over Paho MQTT. Each call throws
 * MqttException if it cannot be started, and the outcome is reported asynchronously through the
 * given IMqttActionListener.
 */
package com.mirilin.lib.internal.accessory.handler;

import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttException;

public interface UndefinedAccessoryActionHandler extends AccessoryActionHandler {

    public void publish(String topic, String message, int qos, boolean retained, Object userContext, IMqttActionListener listener) throws MqttException;

    public void subscribe(String[] topicFilters, IMqttActionListener listener) throws MqttException;
}
