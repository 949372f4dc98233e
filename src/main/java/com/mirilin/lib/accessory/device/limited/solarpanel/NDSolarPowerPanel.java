/*
 * Caches the readings of a solar power accessory and sends configuration commands to it. Values
 * arrive as command/data pairs in onSensorDataReceived, are stored in typed fields, and are read
 * back by dispatchSensorData to call the matching listener method. Each setter or reset checks
 * isFeatureSupport for its command and validates the value. It then passes one int payload, with
 * the caller's callback, to the inherited handler's configAccessoryWithPayload. An unsupported
 * feature or an AccessoryNotReadyException goes to callback.onFailure, but an out-of-range value
 * throws IllegalArgumentException to the caller.
 */
package com.mirilin.lib.accessory.device.limited.solarpanel;

import android.os.Handler;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.limited.LimitedNDAccessory;
import com.mirilin.lib.accessory.device.limited.solarpanel.listener.INDSolarPowerPanelSensorDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

public class NDSolarPowerPanel extends LimitedNDAccessory<INDSolarPowerPanelSensorDataListener, AccessoryActionHandler> {

    public static final String COMMAND_OPERATION_STATUS = "command_solar_power_operation_status";
    public static final String COMMAND_CHAR_INTERCONNECTED_TYPE = "command_solar_power_char_interconnected_type";
    public static final String COMMAND_CHAR_INSTANT_ELECTRIC_ENERGY = "command_solar_power_char_instant_electric_energy";
    public static final String COMMAND_CHAR_CUMULATIVE_ELECTRIC_ENERGY = "command_solar_power_char_cumulative_electric_energy";
    public static final String COMMAND_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY = "command_solar_power_char_reset_cumulative_electric_energy";
    public static final String COMMAND_CHAR_CUMULATIVE_ELECTRIC_ENERGY_SOLD = "command_solar_power_char_cumulative_electric_energy_sold";
    public static final String COMMAND_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY_SOLD = "command_solar_power_char_reset_cumulative_electric_energy_sold";
    public static final String COMMAND_CHAR_OUTPUT_LIMIT_SETTING1 = "command_solar_power_char_output_limit_setting1";
    public static final String COMMAND_CHAR_OUTPUT_LIMIT_SETTING2 = "command_solar_power_char_output_limit_setting2";
    public static final String COMMAND_CHAR_LIMIT_ELECTRICITY_SOLD = "command_solar_power_char_limit_electricity_sold";
    public static final String COMMAND_CHAR_RATED_POWER_OUTPUT_SYSTEM_INTERCONNECTED = "command_solar_power_char_rated_power_output_system_interconnected";
    public static final String COMMAND_CHAR_RATED_POWER_OUTPUT_INDEPENDENT = "command_solar_power_char_rated_power_output_independent";


    /**
     * This holds the raw status code as received. dispatchSensorData reports the panel as on only
     * when the code is 0x30.
     */
    private int mOperationStatus;
    private int mInstantElectricEnergy;
    private float mCumulativeElectricEnergy;
    private float mCumulativeElectricEnergySold;

    private int mOutputLimitSetting1;
    private int mOutputLimitSetting2;
    private int mLimitElectricitySold;
    private int mRatedPowerOutputSystemInterconnected;
    private int mRatedPowerOutputIndependent;

    /**
     * This is null until an interconnected-type reading arrives. It becomes null again after any
     * code other than 0, 1 or 2.
     */
    private SystemInterconnectedType mSystemInterconnectedType;

    /**
     * The two reset commands are included, so they are notified as well, but dispatchSensorData
     * makes no callback for them.
     */
    private String[] allCommandSet = new String[]{
            COMMAND_OPERATION_STATUS,
            COMMAND_CHAR_INTERCONNECTED_TYPE,
            COMMAND_CHAR_INSTANT_ELECTRIC_ENERGY,
            COMMAND_CHAR_CUMULATIVE_ELECTRIC_ENERGY,
            COMMAND_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY,
            COMMAND_CHAR_CUMULATIVE_ELECTRIC_ENERGY_SOLD,
            COMMAND_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY_SOLD,
            COMMAND_CHAR_OUTPUT_LIMIT_SETTING1,
            COMMAND_CHAR_OUTPUT_LIMIT_SETTING2,
            COMMAND_CHAR_LIMIT_ELECTRICITY_SOLD,
            COMMAND_CHAR_RATED_POWER_OUTPUT_SYSTEM_INTERCONNECTED,
            COMMAND_CHAR_RATED_POWER_OUTPUT_INDEPENDENT
    };

    public NDSolarPowerPanel(String uuid, String hostId, String serialNumber, String manufacturer, AccessoryActionHandler handler) {
        super(uuid, hostId, serialNumber, manufacturer, "SolarPW", handler);

    }

    /**
     * Compares the code with each constant's getCode(). 0 gives REVERSE_POWER_FLOW_ACCEPTABLE, 1
     * gives INDEPENDENT and 2 gives REVERSE_POWER_FLOW_NOT_ACCEPTABLE. Any other code, such as 7,
     * returns null.
     */
    private SystemInterconnectedType toSystemInterconnectedType(int code) {
        SystemInterconnectedType result = null;
        if (code == SystemInterconnectedType.INDEPENDENT.getCode()) {
            result = SystemInterconnectedType.INDEPENDENT;
        } else if (code == SystemInterconnectedType.REVERSE_POWER_FLOW_ACCEPTABLE.getCode()) {
            result = SystemInterconnectedType.REVERSE_POWER_FLOW_ACCEPTABLE;
        } else if (code == SystemInterconnectedType.REVERSE_POWER_FLOW_NOT_ACCEPTABLE.getCode()) {
            result = SystemInterconnectedType.REVERSE_POWER_FLOW_NOT_ACCEPTABLE;
        }
        return result;
    }

    @Override
    protected void onSensorDataReceived(String command, Object data) {
        // Each cast unboxes data to the field's type. The payload must be an Integer for the int
        // fields and a Float for the two cumulative totals; a Double or a null throws. Commands
        // with no case are ignored.
        switch (command) {
            case COMMAND_OPERATION_STATUS:
                mOperationStatus = (int) data;
                break;
            case COMMAND_CHAR_INTERCONNECTED_TYPE:
                mSystemInterconnectedType = toSystemInterconnectedType((int) data);
                break;
            case COMMAND_CHAR_INSTANT_ELECTRIC_ENERGY:
                mInstantElectricEnergy = (int) data;
                break;
            case COMMAND_CHAR_CUMULATIVE_ELECTRIC_ENERGY:
                mCumulativeElectricEnergy = (float) data;
                break;
            case COMMAND_CHAR_CUMULATIVE_ELECTRIC_ENERGY_SOLD:
                mCumulativeElectricEnergySold = (float) data;
                break;
            case COMMAND_CHAR_OUTPUT_LIMIT_SETTING1:
                mOutputLimitSetting1 = (int) data;
                break;
            case COMMAND_CHAR_OUTPUT_LIMIT_SETTING2:
                mOutputLimitSetting2 = (int) data;
                break;
            case COMMAND_CHAR_LIMIT_ELECTRICITY_SOLD:
                mLimitElectricitySold = (int) data;
                break;
            case COMMAND_CHAR_RATED_POWER_OUTPUT_SYSTEM_INTERCONNECTED:
                mRatedPowerOutputSystemInterconnected = (int) data;
                break;
            case COMMAND_CHAR_RATED_POWER_OUTPUT_INDEPENDENT:
                mRatedPowerOutputIndependent = (int) data;
                break;
            // Reset commands have no value to cache, so received data for them is accepted and
            // dropped.
            case COMMAND_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY:
                break;
            case COMMAND_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY_SOLD:
                break;

        }
    }

    @Override
    protected void provideRetain(boolean forceNotify) {
        // With forceNotify false nothing is sent. With true, every command in allCommandSet is
        // notified in array order.
        if (forceNotify) {
            for (String sensor : allCommandSet) {
                notifyDataChanged(sensor);
            }
        }
    }

    /**
     * Sends payload 0 for the reset command. mCumulativeElectricEnergy is not cleared here; it
     * changes only when a COMMAND_CHAR_CUMULATIVE_ELECTRIC_ENERGY value is received.
     */
    public void resetCumulativeElectricEnergy(NDAccessory.INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(COMMAND_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY)) {
                handler.configAccessoryWithPayload(this, COMMAND_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY, 0, callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * This works the same way as resetCumulativeElectricEnergy but for the sold total.
     * mCumulativeElectricEnergySold is left unchanged until a new sold reading arrives.
     */
    public void resetSoldCumulativeElectricEnergy(NDAccessory.INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(COMMAND_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY_SOLD)) {
                handler.configAccessoryWithPayload(this, COMMAND_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY_SOLD, 0, callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * The cached mOperationStatus is not updated here. It changes only when a status reading comes
     * back through onSensorDataReceived.
     */
    public void setOperationStatus(boolean isOn, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(COMMAND_OPERATION_STATUS)) {
                // 0x30: on, 0x31: off
                int operationStatus = isOn ? 0x30 : 0x31;
                handler.configAccessoryWithPayload(this, COMMAND_OPERATION_STATUS, operationStatus, callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    public void setPowerGenerationOutputLimit1(int level, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(COMMAND_CHAR_OUTPUT_LIMIT_SETTING1)) {
                // The range check runs only after the feature check. With level 150, an
                // unsupported feature reports FeatureNotSupportException through the callback. A
                // supported one throws IllegalArgumentException, which the catch does not handle,
                // so it reaches the caller.
                if (level < 0 || level > 100) {
                    throw new IllegalArgumentException("percent can only been set between 0 to 100");
                }
                handler.configAccessoryWithPayload(this, COMMAND_CHAR_OUTPUT_LIMIT_SETTING1, level, callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    public void setPowerGenerationOutputLimit2(int limit, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(COMMAND_CHAR_OUTPUT_LIMIT_SETTING2)) {
                // Valid limits are 0 through 65533 inclusive. For example, 65534 throws before
                // anything is sent.
                if (limit < 0 || (limit > 65533)) {
                    throw new IllegalArgumentException("limit can only been set between 0 to 65533");
                }
                handler.configAccessoryWithPayload(this, COMMAND_CHAR_OUTPUT_LIMIT_SETTING2, limit, callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * type selects the command: INDEPENDENT uses the independent rated output, and both
     * reverse-power-flow types share the system-interconnected one. A null type throws
     * NullPointerException from the switch before the callback is used.
     */
    public void setRatedPowerGenerationOutput(SystemInterconnectedType type, int level, INDAccessoryResultCallback callback) {
        try {
            String forceCommand = "";
            switch (type) {
                case INDEPENDENT:
                    forceCommand = COMMAND_CHAR_RATED_POWER_OUTPUT_INDEPENDENT;
                    break;
                case REVERSE_POWER_FLOW_ACCEPTABLE:
                case REVERSE_POWER_FLOW_NOT_ACCEPTABLE:
                    forceCommand = COMMAND_CHAR_RATED_POWER_OUTPUT_SYSTEM_INTERCONNECTED;
                    break;
            }
            // Every enum constant sets forceCommand in the switch above, so this check always
            // tests one of the two rated-output commands.
            if (isFeatureSupport(forceCommand)) {
                if (level < 0 || (level > 65533)) {
                    throw new IllegalArgumentException("output can only been set between 0 to 65533");
                }
                handler.configAccessoryWithPayload(this, forceCommand, level, callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    /**
     * Same 0 to 65533 range and ordering as the other limits. The exception is thrown only when
     * the feature is supported.
     */
    public void setSoldElectricityLimit(int level, INDAccessoryResultCallback callback) {
        try {
            if (isFeatureSupport(COMMAND_CHAR_LIMIT_ELECTRICITY_SOLD)) {
                if (level < 0 || (level > 65533)) {
                    throw new IllegalArgumentException("limit can only been set between 0 to 65533");
                }
                handler.configAccessoryWithPayload(this, COMMAND_CHAR_LIMIT_ELECTRICITY_SOLD, level, callback);
            } else {
                callback.onFailure(this, new FeatureNotSupportException());
            }
        } catch (AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    @Override
    public void addSensorDataListener(INDSolarPowerPanelSensorDataListener listener, Handler handler) {
        super.addSensorDataListener(listener, handler);
        // When connected, each command is notified to just this new listener, so it receives the
        // cached values, including the two reset commands, which produce no callback.
        if (connected) {
            for (String sensor : allCommandSet) {
                notifyDataChanged(sensor, listener);
            }
        }
    }

    @Override
    protected void dispatchSensorData(String command, INDSolarPowerPanelSensorDataListener listener) {
        switch (command) {
            case COMMAND_OPERATION_STATUS:
                // Any status other than 0x30, including the 0 default before a reading, is
                // reported as off.
                listener.onOperationStatusUpdated(this, mOperationStatus == 0x30);
                break;
            case COMMAND_CHAR_INTERCONNECTED_TYPE:
                // This can pass null if no type has been received or the last code was
                // unrecognised.
                listener.onSystemInterconnectedTypeUpdated(this, mSystemInterconnectedType);
                break;
            case COMMAND_CHAR_INSTANT_ELECTRIC_ENERGY:
                listener.onInstantElectricEnergyUpdated(this, mInstantElectricEnergy);
                break;
            case COMMAND_CHAR_CUMULATIVE_ELECTRIC_ENERGY:
                // The boolean is false for the generated total and true for the sold total.
                listener.onCumulativeElectricEnergyUpdated(this, mCumulativeElectricEnergy, false);
                break;
            case COMMAND_CHAR_CUMULATIVE_ELECTRIC_ENERGY_SOLD:
                listener.onCumulativeElectricEnergyUpdated(this, mCumulativeElectricEnergySold, true);
                break;
            case COMMAND_CHAR_OUTPUT_LIMIT_SETTING1:
                listener.onPowerGenerationOutputLimit1Updated(this, mOutputLimitSetting1);
                break;
            case COMMAND_CHAR_OUTPUT_LIMIT_SETTING2:
                listener.onPowerGenerationOutputLimit2Updated(this, mOutputLimitSetting2);
                break;
            case COMMAND_CHAR_LIMIT_ELECTRICITY_SOLD:
                listener.onSoldElectricityLimitUpdated(this, mLimitElectricitySold);
                break;
            case COMMAND_CHAR_RATED_POWER_OUTPUT_SYSTEM_INTERCONNECTED:
                // true marks the system-interconnected rating and false the independent one,
                // matching the two commands that setRatedPowerGenerationOutput picks from.
                listener.onRatedPowerOutputSettingUpdated(this, mRatedPowerOutputSystemInterconnected, true);
                break;
            case COMMAND_CHAR_RATED_POWER_OUTPUT_INDEPENDENT:
                listener.onRatedPowerOutputSettingUpdated(this, mRatedPowerOutputIndependent, false);
                break;
            // Reset commands reach listeners only as a no-op, because there is no cached value to
            // report.
            case COMMAND_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY:
                break;
            case COMMAND_CHAR_RESET_CUMULATIVE_ELECTRIC_ENERGY_SOLD:
                break;
        }
    }


    /**
     * Each constant carries the numeric code that toSystemInterconnectedType compares incoming
     * data against.
     */
    public enum SystemInterconnectedType {
        REVERSE_POWER_FLOW_ACCEPTABLE(0),
        INDEPENDENT(1),
        REVERSE_POWER_FLOW_NOT_ACCEPTABLE(2),
        ;

        private final int code;

        SystemInterconnectedType(int code) {
            this.code = code;
        }

        public final int getCode() {
            return this.code;
        }
    }
}
