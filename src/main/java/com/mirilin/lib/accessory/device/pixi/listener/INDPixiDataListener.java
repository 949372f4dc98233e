/*
 * Generic callbacks, typed by the device T, for battery level changes and timestamped button
 * clicks.
 */
package com.mirilin.lib.accessory.device.pixi.listener;

public interface INDPixiDataListener<T> {
    void onBatteryLevelChanged(T obj, int batteryLevel);
    void onButtonClicked(T obj, long timestamp);
}
