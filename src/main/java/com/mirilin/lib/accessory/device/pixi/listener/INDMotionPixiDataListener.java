/*
 * Adds two callbacks for NDMotionPixi to the shared battery and button callbacks: sensitivity
 * changes and timestamped motion detection.
 */
package com.mirilin.lib.accessory.device.pixi.listener;

import com.mirilin.lib.accessory.device.pixi.NDMotionPixi;

public interface INDMotionPixiDataListener extends INDPixiDataListener<NDMotionPixi> {
    void onSensitivityUpdated(NDMotionPixi accessory, NDMotionPixi.Sensitivity sensitivity);
    void onMotionDetected(NDMotionPixi accessory, long timestamp);
}
