/*
 * Models a lock generic over its listener type. Control requests are sent as a command string plus
 * payload through handler.configAccessoryWithPayload, and the result comes back on the callback.
 * Battery, lock state and extra readings arrive in onSensorDataReceived and are cached.
 * dispatchSensorData pushes each cached value to one listener callback. The full command set is
 * replayed on retain and to listeners added while connected.
 */
package com.mirilin.lib.accessory.device.smartlock;

import android.os.Handler;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.smartlock.listener.INDSmartLockDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

public class NDSmartLock<T extends INDSmartLockDataListener> extends NDAccessory<T, AccessoryActionHandler> {

    public static final String COMMAND_CONTROL_LOCK = "command_control_lock";
    public static final String COMMAND_RAW_CONTROL_LOCK = "command_raw_control_lock";
    public static final String COMMAND_LOCK_BATTERY_LEVEL = "command_lock_battery_level";
    public static final String COMMAND_LOCK_STATE = "command_lock_state";
    public static final String COMMAND_LOCK_EXTRA = "command_lock_extra";

    /**
     * Maps wire codes to states. DEFAULT (-1) covers both "nothing received yet" and any
     * unrecognised code.
     */
    public enum LockState {
        STATE_LOCK_DEFAULT(-1),
        STATE_LOCK_UNLOCKED(0),
        STATE_LOCK_LOCKED(1);

        private final int code;

        LockState(int i) {
            code = i;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Commands replayed on retain and to new listeners. Only those handled in dispatchSensorData
     * reach a callback.
     */
    private String[] allCommandSet = new String[]{COMMAND_CONTROL_LOCK, COMMAND_RAW_CONTROL_LOCK, COMMAND_LOCK_BATTERY_LEVEL,
            COMMAND_LOCK_STATE, COMMAND_LOCK_EXTRA};

    /**
     * -1 marks "no report yet" for battery level and extra value.
     */
    private int mBatteryLevel = -1;
    private LockState mLockState = LockState.STATE_LOCK_DEFAULT;
    private int mExtraValue = -1;

    public NDSmartLock(String uuid, String hostId, String serialNumber, String manufacturer, String model,
                       AccessoryActionHandler actionHandler) {
        super(uuid, hostId, serialNumber, manufacturer, model, actionHandler);
    }

    /**
     * Forwards value unchanged under COMMAND_CONTROL_LOCK. setLockState uses the same command with
     * an enum code instead.
     */
    public void controlSmartLock(Object value, INDAccessoryResultCallback callback) {
        handler.configAccessoryWithPayload(this, COMMAND_CONTROL_LOCK, value, callback);
    }

    /**
     * Same as controlSmartLock but under the raw-control command, which NDUMELock also uses for
     * PIN codes.
     */
    public void rawControlSmartLock(Object value, INDAccessoryResultCallback callback) {
        handler.configAccessoryWithPayload(this, COMMAND_RAW_CONTROL_LOCK, value, callback);
    }

    /**
     * All three values must be Integers. A lock state code of 1 becomes LOCKED and 0 becomes
     * UNLOCKED. Anything else, for example 2 or -5, becomes DEFAULT.
     */
    @Override
    protected void onSensorDataReceived(String command, Object value) {
        switch (command) {
            case COMMAND_LOCK_BATTERY_LEVEL:
                mBatteryLevel = (int) value;
                break;
            case COMMAND_LOCK_STATE:
                int newLockState = (int) value;
                if (newLockState == LockState.STATE_LOCK_LOCKED.getCode()) {
                    mLockState = LockState.STATE_LOCK_LOCKED;
                } else if (newLockState == LockState.STATE_LOCK_UNLOCKED.getCode()) {
                    mLockState = LockState.STATE_LOCK_UNLOCKED;
                } else {
                    mLockState = LockState.STATE_LOCK_DEFAULT;
                }
                break;
            case COMMAND_LOCK_EXTRA:
                mExtraValue = (int) value;
                break;
        }
    }

    @Override
    protected void provideRetain(boolean checkRetain) {
        if (checkRetain) {
            for (String command : allCommandSet) {
                notifyDataChanged(command);
            }
        }
    }

    /**
     * Registers the listener with the given Android Handler, then replays cached values to that
     * listener only, while connected.
     */
    @Override
    public void addSensorDataListener(T listener, Handler handler) {
        super.addSensorDataListener(listener, handler);
        if (connected) {
            for (String commandName : allCommandSet) {
                notifyDataChanged(commandName, listener);
            }
        }
    }

    /**
     * Every battery report goes to onBatteryLevelLow whatever its value, since no threshold is
     * checked here.
     */
    @Override
    protected void dispatchSensorData(String command, INDSmartLockDataListener listener) {
        switch (command) {
            case COMMAND_LOCK_BATTERY_LEVEL:
                listener.onBatteryLevelLow(NDSmartLock.this, mBatteryLevel);
                break;
            case COMMAND_LOCK_STATE:
                listener.onLockStateUpdated(NDSmartLock.this, mLockState);
                break;
            case COMMAND_LOCK_EXTRA:
                listener.onExtraUpdated(NDSmartLock.this, mExtraValue);
                break;
        }
    }

    /**
     * Sends the enum's code, for example 1 for STATE_LOCK_LOCKED or -1 for STATE_LOCK_DEFAULT. A
     * null lockState throws NullPointerException.
     */
    public void setLockState(LockState lockState, INDAccessoryResultCallback callback) {
        handler.configAccessoryWithPayload(this, COMMAND_CONTROL_LOCK, lockState.code, callback);
    }

}
