/*
 * Defines the callbacks the touch sensor uses to deliver each reading; every method receives the
 * sensor itself, so one listener can tell several sensors apart.
 */
package com.mirilin.lib.accessory.device.encored.listener;

import com.mirilin.lib.accessory.device.encored.NDEncoredTouchSensor;

public interface INDEncoredTouchSensorDataListener
{
    void onTemperatureUpdated(NDEncoredTouchSensor touchSensor, double value);
    void onHumidityUpdated(NDEncoredTouchSensor touchSensor, double value);
    void onAccelerometerUpdated(NDEncoredTouchSensor touchSensor, int posX, int posY, int posZ);

    void onAmbientLightUpdated(NDEncoredTouchSensor touchSensor, int value);
    void onBatteryLevelChanged(NDEncoredTouchSensor touchSensor, int value);
}
