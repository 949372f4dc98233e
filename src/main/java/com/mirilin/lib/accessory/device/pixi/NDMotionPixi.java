package com.mirilin.lib.accessory.device.pixi;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.pixi.listener.INDMotionPixiDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

/**
 * Accessory: NDMotionPixi
 *
 * @see NDPixi
 */
public class NDMotionPixi extends NDPixi<INDMotionPixiDataListener, AccessoryActionHandler> {

    /**
     * Command: notify when battery level changed<br>
     * SDK should call <b>{@link #notifyBatteryLevelChanged(int)}</b> to notify data.<br>
     * APP should call <b>{@link INDMotionPixiDataListener#onBatteryLevelChanged(NDMotionPixi, int)}</b> to receive data.
     */
    public static final String COMMAND_MOTION_BATTERY_LEVEL = "command_motion_battery_level";

    /**
     * Command: notify when button changed<br>
     * SDK should call <b>{@link #notifyButtonClick(long)}</b> to notify.<br>
     * APP should call <b>{@link INDMotionPixiDataListener#onButtonClicked(NDMotionPixi, long)}</b> to receive data.
     */
    public static final String COMMAND_BUTTON_CLICK = "command_button_click";

    /**
     * Command: notify when motion changed<br>
     * SDK should call <b>{@link #notifyMotionDetected(long)}</b> to notify data.<br>
     * APP should call <b>{@link INDMotionPixiDataListener#onMotionDetected(NDMotionPixi, long)}</b> to receive data.
     */
    public static final String COMMAND_MOTION_DETECTED = "command_motion_detected";

    /**
     * Command: notify when sensitivity changed<br>
     * SDK should call <b>{@link #notifySensitivityUpdated(int)}</b> to notify data.<br>
     * APP should call <b>{@link #setSensitivity(Sensitivity, NDAccessory.INDAccessoryResultCallback)}</b> to configs sensitivity.
     * APP should call <b>{@link INDMotionPixiDataListener#onSensitivityUpdated(NDMotionPixi, Sensitivity)}</b> to receive data.
     */
    public static final String COMMAND_MOTION_SENSITIVITY = "command_motion_sensitivity";

    // Motion detected time
    private long motionTime = -1;

    // Motion sensitivity
    private Sensitivity sensitivity = null;

    /**
     * Each level carries the int accepted by notifySensitivityUpdated. HIGH has the smallest code
     * (3) and LOW the largest (15).
     */
    public enum Sensitivity {
        LOW(15),
        MEDIUM(9),
        HIGH(3);

        private int code;

        Sensitivity(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Constructor
     *
     * @param uuid         uuid of accessory
     * @param hostId       id of the gateway that hosts the accessory
     * @param serialNumber serial number of accessory
     * @param manufacturer manufacturer of accessory
     * @param handler command class
     */
    public NDMotionPixi(String uuid, String hostId, String serialNumber, String manufacturer, AccessoryActionHandler handler) {
        super(uuid, hostId, serialNumber, manufacturer, "Pixi-G", handler);
    }

    /**
     * Convert int to sensitivity
     *
     * @param value integer value must be set one of three values: 15, 9, 3
     */
    private Sensitivity toSensitivity(int value) {
        // Only 15, 9 and 3 map to a level. Any other value throws IllegalArgumentException.
        if (value == Sensitivity.LOW.getCode()) {
            return Sensitivity.LOW;
        } else if (value == Sensitivity.HIGH.getCode()) {
            return Sensitivity.HIGH;
        } else if (value == Sensitivity.MEDIUM.getCode()) {
            return Sensitivity.MEDIUM;
        } else {
            throw new IllegalArgumentException("Could not recognize value");
        }
    }

    /**
     * Call this method when receive battery level
     *
     * @param value Battery level
     */
    @Override
    public void notifyBatteryLevelChanged(int value) {
        // Uses this class's own battery command string, not the one NDThermoPixi uses for the
        // shared batteryLevel field.
        noteCommandHasValue(COMMAND_MOTION_BATTERY_LEVEL);
        batteryLevel = value;
        notifyDataChanged(COMMAND_MOTION_BATTERY_LEVEL);
    }

    /**
     * Call this method when button clicked
     *
     * @param value Click time
     */
    @Override
    public void notifyButtonClick(long value) {
        noteCommandHasValue(COMMAND_BUTTON_CLICK);
        clickTime = value;
        notifyDataChanged(COMMAND_BUTTON_CLICK);
    }

    /**
     * Call this method when motion was detected
     *
     * @param value Motion time
     */
    public void notifyMotionDetected(long value) {
        noteCommandHasValue(COMMAND_MOTION_DETECTED);
        motionTime = value;
        notifyDataChanged(COMMAND_MOTION_DETECTED);
    }

    /**
     * Call this method when sensitivity updated
     *
     * @param value integer value must be set one of three values: 15, 9, 3
     */
    public void notifySensitivityUpdated(int value) {
        noteCommandHasValue(COMMAND_MOTION_SENSITIVITY);
        // An unknown code throws after noteCommandHasValue has run and before listeners are
        // notified. sensitivity then keeps its previous value, which is null before the first
        // accepted update.
        sensitivity = toSensitivity(value);
        notifyDataChanged(COMMAND_MOTION_SENSITIVITY);
    }

    /**
     * Only battery level and sensitivity are re-sent. Click and motion times go out only when
     * notified. A false retain sends nothing.
     */
    @Override
    protected void provideRetain(boolean retain) {
        if (retain) {
            notifyDataChanged(COMMAND_MOTION_BATTERY_LEVEL);
            notifyDataChanged(COMMAND_MOTION_SENSITIVITY);
        }
    }

    /**
     * Set the sensitivity for motion sensor
     *
     * @param value    sensitivity
     * @param callback result callback
     */
    public void setSensitivity(Sensitivity value, NDAccessory.INDAccessoryResultCallback callback) {
        // The enum itself, not its code, is passed as the payload. The outcome is reported through
        // the callback.
        handler.configAccessoryWithPayload(this, COMMAND_MOTION_SENSITIVITY, value, callback);
    }

    /**
     * When connected, only the new listener receives the current battery level and sensitivity.
     * Click and motion times are not replayed.
     */
    @Override
    public void addSensorDataListener(INDMotionPixiDataListener listener) {
        super.addSensorDataListener(listener);
        if (connected) {
            notifyDataChanged(COMMAND_MOTION_BATTERY_LEVEL, listener);
            notifyDataChanged(COMMAND_MOTION_SENSITIVITY, listener);
        }
    }

    @Override
    protected void onSensorDataReceived(String command, Object payload) {
        // do nothing
    }

    /**
     * sensitivity may be null here if no accepted update has arrived yet.
     */
    @Override
    protected void dispatchSensorData(String command, INDMotionPixiDataListener listener) {
        switch (command) {
            case COMMAND_BUTTON_CLICK:
                listener.onButtonClicked(this, clickTime);
                break;
            case COMMAND_MOTION_BATTERY_LEVEL:
                listener.onBatteryLevelChanged(this, batteryLevel);
                break;
            case COMMAND_MOTION_SENSITIVITY:
                listener.onSensitivityUpdated(this, sensitivity);
                break;
            case COMMAND_MOTION_DETECTED:
                listener.onMotionDetected(this, motionTime);
                break;
            default:
                break;
        }
    }
}
