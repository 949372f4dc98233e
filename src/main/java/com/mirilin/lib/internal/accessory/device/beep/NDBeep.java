/*
 * Keeps the last reported battery level, temperature and humidity of a beep accessory and pushes
 * them to data listeners through the base class notify and dispatch cycle. Each notify method
 * stores a value, then triggers notifyDataChanged, which ends in dispatchSensorData for a
 * listener. Raw MQTT messages go to a separate set of listeners, each posted on its own Android
 * Handler. Every access to the raw-listener map happens under the shared LOCK.
 */
package com.mirilin.lib.internal.accessory.device.beep;

import android.os.Handler;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;
import com.mirilin.lib.internal.accessory.device.beep.listener.INDBeepDataListener;

import java.util.HashMap;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class NDBeep extends NDAccessory<INDBeepDataListener, AccessoryActionHandler> {
	public static final String COMMAND_BEEP_CONTROL = "command_beep_control";
	public static final String COMMAND_BATTERY_LEVEL = "command_battery_level";
	public static final String COMMAND_TEMPERATURE = "command_temperature";
	public static final String COMMAND_HUMIDITY = "command_humidity";

	/**
	 * These three values are placeholders until the matching notify method first stores a reported
	 * value.
	 */
	private int batteryLevel = -1;
	private double temperature = -100.0;
	private double humidity = -1.0;

	/**
	 * Maps each raw listener to the Handler it is called on; a null Handler is swapped for the
	 * default callback handler when a message is posted.
	 */
	protected final HashMap<NDBeep.INDBeepRawMessageListener, Handler> rawMsgMap = new HashMap<>();

	public NDBeep(String uuid, String hostId, String serialNumber, String manufacturer, AccessoryActionHandler handler) {
		super(uuid, hostId, serialNumber, manufacturer, "Beep-HTIR", handler);
	}

	@Override
	protected void dispatchSensorData(String command, INDBeepDataListener listener) {
		// Control commands and unknown commands match no case, so nothing is delivered for them.
		switch (command) {
			case COMMAND_BATTERY_LEVEL:
				listener.onBatteryLevelChanged(this, batteryLevel);
				break;
			case COMMAND_TEMPERATURE:
				listener.onTemperatureUpdated(this, temperature);
				break;
			case COMMAND_HUMIDITY:
				listener.onHumidityUpdated(this, humidity);
				break;
		}
	}

	@Override
	protected void onSensorDataReceived(String command, Object data) {

	}

	/**
	 * Posts one Runnable per listener while holding LOCK. Each Runnable takes LOCK again and
	 * checks membership, so a listener removed after posting but before running is skipped.
	 */
	public void notifyRawMessageUpdate(final String topic, final MqttMessage message) {
		synchronized (LOCK) {
			for (final NDBeep.INDBeepRawMessageListener listener : rawMsgMap.keySet()) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						synchronized (LOCK) {
							if (rawMsgMap.keySet().contains(listener)) {
								listener.onRawMessageUpdated(NDBeep.this, topic, message);
							}
						}
					}
				};
				Handler handler = rawMsgMap.get(listener);
				handler = handler == null ? getSensorDataCallbackHandler(null) : handler;

				handler.post(r);
			}
		}
	}

	public void addRawMessageListener(NDBeep.INDBeepRawMessageListener listener) {
		this.addRawMessageListener(listener, null);
	}

	/**
	 * A second add of the same listener keeps its first Handler, but onSensorDataListenerAdded is
	 * still called every time.
	 */
	public void addRawMessageListener(INDBeepRawMessageListener listener, Handler callbackHandler) {
		synchronized (LOCK) {
			if (!rawMsgMap.keySet().contains(listener)) {
				rawMsgMap.put(listener, callbackHandler);
			}
			handler.onSensorDataListenerAdded(this);
		}
	}

	public void removeRawMessageListener(INDBeepRawMessageListener listener) {
		synchronized (LOCK) {
			rawMsgMap.remove(listener);
		}
	}

	/**
	 * When already connected, the new listener gets the three current values at once instead of
	 * waiting for the next report.
	 */
	@Override
	public void addSensorDataListener(INDBeepDataListener listener) {
		super.addSensorDataListener(listener);
		if (connected) {
			notifyDataChanged(COMMAND_BATTERY_LEVEL, listener);
			notifyDataChanged(COMMAND_TEMPERATURE, listener);
			notifyDataChanged(COMMAND_HUMIDITY, listener);
		}
	}

	/**
	 * Sends the payload under COMMAND_BEEP_CONTROL; the outcome comes back through the callback.
	 */
	public void controlBeep(String payload, INDAccessoryResultCallback callbackObserver) {
		handler.configAccessoryWithPayload(this, COMMAND_BEEP_CONTROL, payload, callbackObserver);
	}

	/**
	 * The command is marked as having a value before the field is set and listeners are notified.
	 */
	public void notifyBatteryLevelChanged(int batteryLevel) {
		noteCommandHasValue(COMMAND_BATTERY_LEVEL);
		this.batteryLevel = batteryLevel;
		notifyDataChanged(COMMAND_BATTERY_LEVEL);
	}

	public void notifyTemperatureUpdate(double temperature) {
		noteCommandHasValue(COMMAND_TEMPERATURE);
		this.temperature = temperature;
		notifyDataChanged(COMMAND_TEMPERATURE);
	}

	public void notifyHumidityUpdate(double humidity) {
		noteCommandHasValue(COMMAND_HUMIDITY);
		this.humidity = humidity;
		notifyDataChanged(COMMAND_HUMIDITY);
	}

	/**
	 * When retain is required, all three stored values are sent out again.
	 */
	@Override
	protected void provideRetain(boolean retainMustBeOn) {
		if (retainMustBeOn) {
			notifyDataChanged(COMMAND_BATTERY_LEVEL);
			notifyDataChanged(COMMAND_TEMPERATURE);
			notifyDataChanged(COMMAND_HUMIDITY);
		}
	}

	public interface INDBeepRawMessageListener {
		void onRawMessageUpdated(NDBeep beep, String topic, MqttMessage message);
	}
}
