package com.mirilin.lib.accessory.device.smartlock.listener;

import com.mirilin.lib.accessory.device.smartlock.NDSmartLock;

/**
 * A listener who receive response from {@link NDSmartLock}.
 */
public interface INDSmartLockDataListener {

    /**
     * When the lock state is updated
     *
     * @param lock  {@link NDSmartLock}
     * @param state {@link NDSmartLock.LockState}
     */
    void onLockStateUpdated(NDSmartLock lock, NDSmartLock.LockState state);

    /**
     * When the extra info is updated
     *
     * @param lock  {@link NDSmartLock}
     * @param extra extra info
     */
    void onExtraUpdated(NDSmartLock lock, int extra);

    /**
     * When the battery level is low, normally user can check it to update
     * batteries.
     *
     * @param lock  {@link NDSmartLock}
     * @param value battery value
     */
    void onBatteryLevelLow(NDSmartLock lock, int value);
}
