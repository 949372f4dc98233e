/*
 * Maps an accessory object to the notifier that handles its MQTT traffic. getNotifier tests the
 * device against each supported class in turn and returns a notifier created on first use and kept
 * in a static field, so one instance per kind is shared by every device of that kind; each
 * notifier call receives the device as an argument. A null device or a class outside the list
 * gives null.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.encored.NDEncoredTouchSensor;
import com.mirilin.lib.accessory.device.limited.aircon.NDAirCon;
import com.mirilin.lib.accessory.device.limited.pwdboard.NDPWDBoard;
import com.mirilin.lib.accessory.device.limited.smame.NDSmaMeM;
import com.mirilin.lib.accessory.device.limited.solarpanel.NDSolarPowerPanel;
import com.mirilin.lib.accessory.device.limited.stgbattery.NDStorageBattery;
import com.mirilin.lib.accessory.device.limited.waterheater.NDElecWaterHeater;
import com.mirilin.lib.accessory.device.omron.NDOmronEnvSensor;
import com.mirilin.lib.accessory.device.omron.NDOmronRbtSensor;
import com.mirilin.lib.accessory.device.pixi.NDMotionPixi;
import com.mirilin.lib.accessory.device.pixi.NDThermoPixi;
import com.mirilin.lib.accessory.device.ratoc.NDRatoc;
import com.mirilin.lib.accessory.device.smartlock.NDSmartLock;
import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;
import com.mirilin.lib.internal.accessory.device.NDUndefinedAccessory;

/**
 * 단말 클래스별 노티파이어 클래스 생성을 담당하는 공장 클래스
 */
public final class NotifierFactory {

    /**
     * Shared instances, one per device kind; each stays null until the first matching getNotifier
     * call and is then reused.
     */
    private static MotionPixiNotifier mMotionPixiNotifier;
    private static ThermoPixiNotifier mThermoPixiNotifier;
    private static OmronEnvNotifier mOmronEnvNotifier;
    private static OmronRbtNotifier mOmronRbtNotifier;
    private static ElecWaterHeaterNotifier mNDElecWaterNotifier;
    private static UndefinedAccessoryNotifier mUndefinedAccessoryNotifier;
    private static SmartMeterNotifier mSmartMeterNotifier;
    private static EncoredTouchNotifier mEncoredTouchNotifier;
    private static SolarPowerNotifier mSolarPowerNotifier;
    private static StorageBatteryNotifier mNDStorageBatteryNotifier;
    private static PWDBoardNotifier mPWDBoardNotifier;
    private static SmartLockNotifier mSmartLockNotifier;
    private static AirConNotifier mAirConNotifier;
    private static SmaMeMNotifier mSmaMeMNotifier;
    private static RatocNotifier mRatocNotifier;



    /**
     * Returns a raw BaseNotifier, so its generic methods are called without compile-time type
     * checks. When a device is an instance of more than one listed class, the first matching test
     * in this order wins.
     */
    public static BaseNotifier getNotifier(NDAccessory device) {
        if (device == null) {
            return null;
        }

        // Each branch follows the same pattern: create the notifier if its field is still null,
        // then return the stored instance, e.g. two NDMotionPixi devices receive the very same
        // MotionPixiNotifier.
        if (device instanceof NDMotionPixi) {
            if (mMotionPixiNotifier == null) {
                mMotionPixiNotifier = new MotionPixiNotifier();
            }
            return mMotionPixiNotifier;
        } else if (device instanceof  NDThermoPixi) {
            if (mThermoPixiNotifier == null) {
                mThermoPixiNotifier = new ThermoPixiNotifier();
            }
            return mThermoPixiNotifier;
        } else if (device instanceof NDSmartMeter) {
            if (mSmartMeterNotifier == null) {
                mSmartMeterNotifier = new SmartMeterNotifier();
            }
            return mSmartMeterNotifier;
        } else if (device instanceof NDOmronEnvSensor) {
            if (mOmronEnvNotifier == null) {
                mOmronEnvNotifier = new OmronEnvNotifier();
            }
            return mOmronEnvNotifier;
        } else if (device instanceof NDOmronRbtSensor) {
            if (mOmronRbtNotifier == null) {
                mOmronRbtNotifier = new OmronRbtNotifier();
            }
            return mOmronRbtNotifier;
        } else if (device instanceof NDEncoredTouchSensor) {
            if (mEncoredTouchNotifier == null){
                mEncoredTouchNotifier = new EncoredTouchNotifier();
            }
            return mEncoredTouchNotifier;
        } else if (device instanceof NDElecWaterHeater) {
            if (mNDElecWaterNotifier == null) {
                mNDElecWaterNotifier = new ElecWaterHeaterNotifier();
            }
            return mNDElecWaterNotifier;
        } else if (device instanceof NDSolarPowerPanel) {
            if (mSolarPowerNotifier == null) {
                mSolarPowerNotifier = new SolarPowerNotifier();
            }
            return mSolarPowerNotifier;
        } else if (device instanceof NDStorageBattery) {
            if (mNDStorageBatteryNotifier == null) {
                mNDStorageBatteryNotifier = new StorageBatteryNotifier();
            }
            return mNDStorageBatteryNotifier;
        } else if (device instanceof NDPWDBoard) {
            if (mPWDBoardNotifier == null) {
                mPWDBoardNotifier = new PWDBoardNotifier();
            }
            return mPWDBoardNotifier;
        } else if (device instanceof NDSmartLock) {
            if (mSmartLockNotifier == null) {
                mSmartLockNotifier = new SmartLockNotifier();
            }
            return mSmartLockNotifier;
        } else if (device instanceof NDAirCon) {
            if (mAirConNotifier == null) {
                mAirConNotifier = new AirConNotifier();
            }
            return mAirConNotifier;
        } else if (device instanceof NDRatoc) {
            if (mRatocNotifier == null) {
                mRatocNotifier = new RatocNotifier();
            }
            return mRatocNotifier;
        }  else if (device instanceof NDSmaMeM) {
            if (mSmaMeMNotifier == null) {
                mSmaMeMNotifier = new SmaMeMNotifier();
            }
            return mSmaMeMNotifier;
        } else if (device instanceof NDUndefinedAccessory) {
            if (mUndefinedAccessoryNotifier == null) {
                mUndefinedAccessoryNotifier = new UndefinedAccessoryNotifier();
            }
            return mUndefinedAccessoryNotifier;
        }
        // Any other NDAccessory subclass has no notifier and gets null, the same as a null device.
        return null;
    }
}
