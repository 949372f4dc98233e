/*
 * Defines default MQTT connection settings (keep-alive, timeout, port, QoS, retained flag,
 * last-will message and SSL flag) and the standard broker ports for plain TCP and for TLS.
 */
package com.mirilin.lib.internal.mqtt;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttConst {
    public static final int    defaultKeepAlive       = 60;
    public static final int    defaultTimeOut         = 30;
    public static final int    defaultPort            = 1883;
    /**
     * QoS 2 is the MQTT exactly-once delivery level.
     */
    public static final int    defaultQos             = 2;
    public static final boolean defaultRetained       = false;
    public static final MqttMessage defaultLastWill   = null;
    public static final boolean defaultSsl            = false;

    public static final int BROKER_TCP_PORT = 1883;
    public static final int BROKER_SSL_PORT = 8883;
}
