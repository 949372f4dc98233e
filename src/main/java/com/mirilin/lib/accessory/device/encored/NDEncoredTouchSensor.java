/*
 * Holds the latest readings of a touch sensor accessory (temperature, humidity, battery level,
 * ambient light and three accelerometer axes) and forwards them to registered listeners. Each
 * notify method calls noteCommandHasValue, stores its value in a field, and then passes the
 * matching action key to notifyDataChanged. dispatchSensorData turns that key into the listener
 * callback that carries the stored field. provideRetain and addSensorDataListener replay all five
 * keys, so listeners can get the current values without waiting for a new reading.
 */
package com.mirilin.lib.accessory.device.encored;

import android.util.Log;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.encored.listener.INDEncoredTouchSensorDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

public class NDEncoredTouchSensor extends NDAccessory<INDEncoredTouchSensorDataListener, AccessoryActionHandler>
{
    // Sentinel values marking readings that have not been received yet
    private double temperature = -100.0;
    private double humidity = -1.0;
    private int batteryLevel = -1;
    private int luminance = -1;
    private int acceleroX = Integer.MAX_VALUE;
    private int acceleroY = Integer.MAX_VALUE;
    private int acceleroZ = Integer.MAX_VALUE;

    /**
     * These keys are both the actions passed to notifyDataChanged and the case labels in
     * dispatchSensorData, so changing one string affects both sides at once.
     */
    public static final String TEMPERATURE = "temperature";
    public static final String HUMIDITY = "humidity";
    public static final String BATTERY_LEVEL = "battery_level";
    public static final String LUMINANCE = "luminance";
    public static final String ACCELERO = "accelero";

    public NDEncoredTouchSensor(String uuid, String hostId, String serialNumber, 
                                String manufacturer, AccessoryActionHandler actionHandler)
    {
        // The model string is fixed here, so callers supply only the identity fields and the
        // handler.
        super(uuid, hostId, serialNumber, manufacturer, "EDM4S", actionHandler);
    }

    /**
     * All three axes are stored before notifyDataChanged, so the callback for this update carries
     * the three new values together.
     */
    public void notifyAccelerometerUpdate(int posX, int posY, int posZ)
    {
        this.noteCommandHasValue(ACCELERO);
        this.acceleroX = posX;
        this.acceleroY = posY;
        this.acceleroZ = posZ;
        this.notifyDataChanged(ACCELERO);
    }

    public void notifyAmbientLightUpdate(int value)
    {
        this.noteCommandHasValue(LUMINANCE);
        this.luminance = value;
        this.notifyDataChanged(LUMINANCE);
    }

    public void notifyBatteryLevelChanged(int value)
    {
        this.noteCommandHasValue(BATTERY_LEVEL);
        this.batteryLevel = value;
        this.notifyDataChanged(BATTERY_LEVEL);
    }

    public void notifyHumidityUpdate(double value)
    {
        this.noteCommandHasValue(HUMIDITY);
        this.humidity = value;
        this.notifyDataChanged(HUMIDITY);
    }

    public void notifyTemperatureUpdate(double value)
    {
        this.noteCommandHasValue(TEMPERATURE);
        this.temperature = value;
        this.notifyDataChanged(TEMPERATURE);
    }

    @Override
    protected void onSensorDataReceived(String action, Object obj) {}

    /**
     * An action key that matches no case sends nothing, and a null key would throw
     * NullPointerException from the string switch. A field still holding its sentinel, such as
     * temperature at -100.0 before any reading, is passed to the listener unchanged.
     */
    @Override
    protected void dispatchSensorData(String action, INDEncoredTouchSensorDataListener listener)
    {
        switch (action)
        {
            case TEMPERATURE:
                listener.onTemperatureUpdated(this, this.temperature);
                break;
            case HUMIDITY:
                listener.onHumidityUpdated(this, this.humidity);
                break;
            case BATTERY_LEVEL:
                listener.onBatteryLevelChanged(this, this.batteryLevel);
                break;
            case LUMINANCE:
                listener.onAmbientLightUpdated(this, this.luminance);
                break;
            case ACCELERO:
                listener.onAccelerometerUpdated(this, this.acceleroX, this.acceleroY, this.acceleroZ);
        }
    }
    
    /**
     * When isRetain is true, all five keys are sent again through notifyDataChanged; when it is
     * false, the method only logs.
     */
    @Override
    protected void provideRetain(boolean isRetain)
    {
        Log.i("touchSensor", "provide retain: " + isRetain);
        if (isRetain)
        {
            this.notifyDataChanged(TEMPERATURE);
            this.notifyDataChanged(HUMIDITY);
            this.notifyDataChanged(LUMINANCE);
            this.notifyDataChanged(BATTERY_LEVEL);
            this.notifyDataChanged(ACCELERO);
        }
    }

    /**
     * The listener is registered first, so it is in place before the replay. When connected, each
     * of the five current values is sent through the notifyDataChanged overload that takes this
     * listener.
     */
    @Override
    public void addSensorDataListener(INDEncoredTouchSensorDataListener listener)
    {
        super.addSensorDataListener(listener);
        if (this.connected)
        {
            this.notifyDataChanged(TEMPERATURE, listener);
            this.notifyDataChanged(HUMIDITY, listener);
            this.notifyDataChanged(LUMINANCE, listener);
            this.notifyDataChanged(BATTERY_LEVEL, listener);
            this.notifyDataChanged(ACCELERO, listener);
        }
    }
}
