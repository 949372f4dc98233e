/*
 * Keeps the latest readings of an accessory, which arrive under string ids, and passes them on to
 * registered listeners. onSensorDataReceived casts each incoming value to the type its id expects.
 * It stores the value in a field, or, for the 32 measurement-channel ids, in a SparseArray keyed
 * by the reading's own id. dispatchSensorData later reads that stored state and calls the listener
 * method that matches the id. provideRetain replays every id in allCommandSet on a new open, and
 * addSensorDataListener replays them for a newly added listener while connected. The public
 * setters check feature support first and report failures through the caller's callback.
 */
package com.mirilin.lib.accessory.device.limited.pwdboard;

import android.os.Handler;
import android.util.SparseArray;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.limited.LimitedNDAccessory;
import com.mirilin.lib.accessory.device.limited.pwdboard.listener.INDPWDBoardDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

/**
 * Binds the superclass to INDPWDBoardDataListener as the listener type and AccessoryActionHandler
 * as the handler type. The handler field used by the setters is not declared in this class, so it
 * comes from the superclass.
 */
public class NDPWDBoard extends LimitedNDAccessory<INDPWDBoardDataListener, AccessoryActionHandler> {

    /**
     * Each string below is an id that the switches in this class compare against. A reading must
     * arrive under exactly one of these values to be stored or dispatched.
     */
    public static final String COMMAND_OPERATION_STATUS = "command_operation_status";
    public static final String COMMAND_INSTANT_ELECTRIC_ENERGY = "command_instant_electric_energy";
    public static final String COMMAND_CUMULATIVE_ELECTRIC_ENERGY_NORMAL = "command_cumulative_electric_energy_normal";
    public static final String COMMAND_CUMULATIVE_ELECTRIC_ENERGY_REVERSE = "command_cumulative_electric_energy_reverse";
    public static final String COMMAND_CUMULATIVE_ELECTRIC_ENERGY_NORMAL_HISTORY = "command_cumulative_electric_energy_normal_history";
    public static final String COMMAND_CUMULATIVE_ELECTRIC_ENERGY_REVERSE_HISTORY = "command_cumulative_electric_energy_reverse_history";
    public static final String COMMAND_DAY_OF_CUMULATIVE_ELECTRIC_ENERGY_HISTORY = "command_day_of_cumulative_electric_energy_history";
    public static final String COMMAND_INSTANT_CURRENT_PHRASE = "command_instant_current_phrase";
    public static final String COMMAND_INSTANT_VOLTAGE_PHRASE = "command_instant_voltage_phrase";
    public static final String COMMAND_UNIT_OF_CUMULATIVE_ELECTRIC_ENERGY = "command_unit_of_cumulative_electric_energy";
    public static final String COMMAND_MASTER_RATED_CAPACITY = "command_master_rated_capacity";
    public static final String COMMAND_SIMPLEX_MEASURED_CHANNELS_NUMBER = "command_simplex_measured_channels_number";
    public static final String COMMAND_CUM_EE_SIMPLEX_CHANNELS_RANGE = "command_cum_ee_simplex_channels_range";
    public static final String COMMAND_CUM_EE_SIMPLEX_CONSUMPTION_LIST = "command_cum_ee_simplex_consumption_list";
    public static final String COMMAND_INSTANT_EC_SIMPLEX_CHANNELS_RANGE = "command_instant_ec_simplex_channels_range";
    public static final String COMMAND_INSTANT_EC_SIMPLEX_CONSUMPTION_LIST = "command_instant_ec_simplex_consumption_list";
    public static final String COMMAND_INSTANT_EE_SIMPLEX_CHANNELS_RANGE = "command_instant_ee_simplex_channels_range";
    public static final String COMMAND_INSTANT_EC_SIMPLEX_CURRENT_LIST = "command_instant_ec_simplex_current_list";

    /**
     * Duplex counterparts of the simplex ids above. They are stored the same way, and in dispatch
     * they are marked with the boolean false where simplex ids pass true.
     */
    public static final String COMMAND_DUPLEX_MEASURED_CHANNELS_NUMBER = "command_duplex_measured_channels_number";
    public static final String COMMAND_CUM_EE_DUPLEX_CHANNELS_RANGE = "command_cum_ee_duplex_channels_range";
    public static final String COMMAND_CUM_EE_DUPLEX_CONSUMPTION_LIST = "command_cum_ee_duplex_consumption_list";
    public static final String COMMAND_INSTANT_EE_DUPLEX_CHANNELS_RANGE = "command_instant_ee_duplex_channels_range";
    public static final String COMMAND_INSTANT_EE_DUPLEX_CONSUMPTION_LIST = "command_instant_ee_duplex_consumption_list";
    public static final String COMMAND_INSTANT_EC_DUPLEX_CHANNELS_RANGE = "command_instant_ec_duplex_channels_range";
    public static final String COMMAND_INSTANT_EC_DUPLEX_CONSUMPTION_LIST = "command_instant_ec_duplex_consumption_list";



    /**
     * Unlike the ids above, channel ids carry no "command_" prefix. A reading sent under any of
     * them is stored by the ChannelInfo it carries, not by the number in its id.
     */
    public static final String COMMAND_MEASUREMENT_CHANNEL_1 = "measurement_channel_1";
    public static final String COMMAND_MEASUREMENT_CHANNEL_2 = "measurement_channel_2";
    public static final String COMMAND_MEASUREMENT_CHANNEL_3 = "measurement_channel_3";
    public static final String COMMAND_MEASUREMENT_CHANNEL_4 = "measurement_channel_4";
    public static final String COMMAND_MEASUREMENT_CHANNEL_5 = "measurement_channel_5";
    public static final String COMMAND_MEASUREMENT_CHANNEL_6 = "measurement_channel_6";
    public static final String COMMAND_MEASUREMENT_CHANNEL_7 = "measurement_channel_7";
    public static final String COMMAND_MEASUREMENT_CHANNEL_8 = "measurement_channel_8";
    public static final String COMMAND_MEASUREMENT_CHANNEL_9 = "measurement_channel_9";
    public static final String COMMAND_MEASUREMENT_CHANNEL_10 = "measurement_channel_10";
    public static final String COMMAND_MEASUREMENT_CHANNEL_11 = "measurement_channel_11";
    public static final String COMMAND_MEASUREMENT_CHANNEL_12 = "measurement_channel_12";
    public static final String COMMAND_MEASUREMENT_CHANNEL_13 = "measurement_channel_13";
    public static final String COMMAND_MEASUREMENT_CHANNEL_14 = "measurement_channel_14";
    public static final String COMMAND_MEASUREMENT_CHANNEL_15 = "measurement_channel_15";
    public static final String COMMAND_MEASUREMENT_CHANNEL_16 = "measurement_channel_16";

    public static final String COMMAND_MEASUREMENT_CHANNEL_17 = "measurement_channel_17";
    public static final String COMMAND_MEASUREMENT_CHANNEL_18 = "measurement_channel_18";
    public static final String COMMAND_MEASUREMENT_CHANNEL_19 = "measurement_channel_19";
    public static final String COMMAND_MEASUREMENT_CHANNEL_20 = "measurement_channel_20";
    public static final String COMMAND_MEASUREMENT_CHANNEL_21 = "measurement_channel_21";
    public static final String COMMAND_MEASUREMENT_CHANNEL_22 = "measurement_channel_22";
    public static final String COMMAND_MEASUREMENT_CHANNEL_23 = "measurement_channel_23";
    public static final String COMMAND_MEASUREMENT_CHANNEL_24 = "measurement_channel_24";
    public static final String COMMAND_MEASUREMENT_CHANNEL_25 = "measurement_channel_25";
    public static final String COMMAND_MEASUREMENT_CHANNEL_26 = "measurement_channel_26";
    public static final String COMMAND_MEASUREMENT_CHANNEL_27 = "measurement_channel_27";
    public static final String COMMAND_MEASUREMENT_CHANNEL_28 = "measurement_channel_28";
    public static final String COMMAND_MEASUREMENT_CHANNEL_29 = "measurement_channel_29";
    public static final String COMMAND_MEASUREMENT_CHANNEL_30 = "measurement_channel_30";
    public static final String COMMAND_MEASUREMENT_CHANNEL_31 = "measurement_channel_31";
    public static final String COMMAND_MEASUREMENT_CHANNEL_32 = "measurement_channel_32";

    /**
     * Lists the 32 channel ids in order, so measurement_channel_N sits at index N - 1.
     * dispatchSensorData turns a channel id into that index by a linear search of this array.
     */
    private String[] channelArray = {NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_1,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_2,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_3,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_4
            ,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_5,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_6,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_7,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_8
            ,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_9,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_10,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_11,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_12
            ,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_13,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_14,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_15,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_16
            ,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_17,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_18,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_19,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_20
            ,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_21,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_22,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_23,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_24
            ,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_25,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_26,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_27,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_28
            ,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_29,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_30,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_31,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_32};



    /**
     * Every id declared in this class: the 25 command ids followed by the 32 channel ids, 57 in
     * all. Both replay loops walk it in this order, so operation status is replayed first and
     * channel 32 last. An id declared above but left out of this array is not replayed by those
     * loops.
     */
    private String[] allCommandSet = {NDPWDBoard.COMMAND_OPERATION_STATUS
            , NDPWDBoard.COMMAND_CUMULATIVE_ELECTRIC_ENERGY_NORMAL
            ,NDPWDBoard.COMMAND_CUMULATIVE_ELECTRIC_ENERGY_REVERSE
            ,NDPWDBoard.COMMAND_UNIT_OF_CUMULATIVE_ELECTRIC_ENERGY
            ,NDPWDBoard.COMMAND_CUMULATIVE_ELECTRIC_ENERGY_NORMAL_HISTORY
            ,NDPWDBoard.COMMAND_CUMULATIVE_ELECTRIC_ENERGY_REVERSE_HISTORY
            ,NDPWDBoard.COMMAND_DAY_OF_CUMULATIVE_ELECTRIC_ENERGY_HISTORY
            ,NDPWDBoard.COMMAND_INSTANT_ELECTRIC_ENERGY
            ,NDPWDBoard.COMMAND_INSTANT_CURRENT_PHRASE
            ,NDPWDBoard.COMMAND_INSTANT_VOLTAGE_PHRASE
            ,NDPWDBoard.COMMAND_MASTER_RATED_CAPACITY
            ,NDPWDBoard.COMMAND_SIMPLEX_MEASURED_CHANNELS_NUMBER
            ,NDPWDBoard.COMMAND_CUM_EE_SIMPLEX_CHANNELS_RANGE
            ,NDPWDBoard.COMMAND_CUM_EE_SIMPLEX_CONSUMPTION_LIST
            ,NDPWDBoard.COMMAND_INSTANT_EC_SIMPLEX_CHANNELS_RANGE
            ,NDPWDBoard.COMMAND_INSTANT_EC_SIMPLEX_CURRENT_LIST
            ,NDPWDBoard.COMMAND_INSTANT_EE_SIMPLEX_CHANNELS_RANGE
            ,NDPWDBoard.COMMAND_INSTANT_EC_SIMPLEX_CONSUMPTION_LIST
            ,NDPWDBoard.COMMAND_DUPLEX_MEASURED_CHANNELS_NUMBER
            ,NDPWDBoard.COMMAND_CUM_EE_DUPLEX_CHANNELS_RANGE
            ,NDPWDBoard.COMMAND_CUM_EE_DUPLEX_CONSUMPTION_LIST
            ,NDPWDBoard.COMMAND_INSTANT_EC_DUPLEX_CHANNELS_RANGE
            ,NDPWDBoard.COMMAND_INSTANT_EC_DUPLEX_CONSUMPTION_LIST
            ,NDPWDBoard.COMMAND_INSTANT_EE_DUPLEX_CHANNELS_RANGE
            ,NDPWDBoard.COMMAND_INSTANT_EE_DUPLEX_CONSUMPTION_LIST
            ,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_1,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_2,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_3,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_4
            ,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_5,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_6,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_7,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_8
            ,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_9,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_10,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_11,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_12
            ,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_13,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_14,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_15,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_16
            ,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_17,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_18,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_19,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_20
            ,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_21,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_22,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_23,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_24
            ,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_25,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_26,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_27,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_28
            ,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_29,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_30,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_31,NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_32
    };


    /**
     * Latest raw values written by onSensorDataReceived. Each field stays at its Java default (0,
     * 0f or null) until a reading for its id arrives, and dispatchSensorData reports whatever it
     * holds, default or not.
     */
    private int mOperationStatus;
    private int mInstantElecEnergy;
    private int mCumulativeElectricEnergyNormal;
    private int mCumulativeElectricEnergyReverse;
    /**
     * The only float-valued reading among these fields, so its incoming data must be a Float. The
     * (float) cast of an Object holding an Integer throws ClassCastException.
     */
    private float mCumulativeElectricEnergyUnit;
    /**
     * Both fields keep the very Phrase object passed in with the reading, because assignment
     * copies only the reference. Later changes made to that object through another reference show
     * up in the next dispatch.
     */
    private Phrase mInstantCurrentPhrase;
    private Phrase mInstantVoltagePhrase;
    private int mMasterRatedCapacity;
    private int mSimplexChannelNumber;
    private int mCumEeSimplexChannelsRange;
    private int mInstantEcSimplexChannelsRange;
    private int mInstantEeSimplexChannelsRange;
    private int mDuplexChannelNumber;
    private int mCumEeDuplexChannelsRange;
    private int mInstantEcDuplexChannelsRange;
    private int mInstantEeDuplexChannelsRange;

    /**
     * Channel readings keyed by ChannelInfo.getId(). A second reading with the same id replaces
     * the first. Keys are whatever ids the readings carry and are not limited to 1 to 32.
     */
    private SparseArray<ChannelInfo> channelInfoSparseArray = new SparseArray<>();

    public NDPWDBoard(String uuid, String hostId, String serialNumber,
                      String manufacturer, AccessoryActionHandler handler) {
        // Every instance passes the same fixed "PWDBoard" model string to the superclass, whatever
        // serial number or manufacturer is given.
        super(uuid, hostId, serialNumber, manufacturer, "PWDBoard", handler);
    }

    /**
     * 操作开关
     *
     * @return true：开机中   false：待机中
     */
    private boolean getEnabledWithCode(String command, int code) {
        // For the operation-status id, 0x30 gives true. Any other code, including the 0x31 that
        // setOperationStatus writes for disabled, gives false.
        switch (command) {
            case COMMAND_OPERATION_STATUS:
                return code == 0x30;
            default:
                // Any other id is compared with the ENABLED code of
                // LimitedNDAccessory.GeneralStatus.
                return code == LimitedNDAccessory.GeneralStatus.ENABLED.getCode();
        }
    }


    /**
     * Shared path for the six public range setters. It checks support for the given id, then
     * checks startChannel against 1 to 252 and range against 1 to 60.
     */
    private void setChannelsRangeByCommand(String commandId, int startChannel, int range, NDAccessory.INDAccessoryResultCallback callback) {
        try {
            // An unsupported id is reported through the callback before any bounds check, so bad
            // arguments for an unsupported feature do not throw.
            if (!isFeatureSupport(commandId)) {
                callback.onFailure(this, new LimitedNDAccessory.FeatureNotSupportException());
            } else {
                // Bounds are inclusive: startChannel 252 with range 60 passes, while startChannel
                // 0 or 253, or range 0 or 61, throws. The IllegalArgumentException is not caught
                // below, so it reaches the caller instead of the callback.
                if (startChannel < 1 || startChannel > 252 || range < 1 || range > 60) {
                    throw new IllegalArgumentException(
                            "channels range startChannel can only been set between 1 to 252, range can only been set between 1 to 60");
                }
                callback.onFailure(this, new LimitedNDAccessory.FeatureNotSupportException());
            }
        } catch (LimitedNDAccessory.AccessoryNotReadyException e) {
            // Only AccessoryNotReadyException is turned into a callback failure here; any other
            // exception from the try block propagates to the caller.
            callback.onFailure(this, e);
        }
    }

    @Override
    protected void onSensorDataReceived(String dataID, Object data) {
        // Casts data to the type each id expects. An unboxing cast of null throws
        // NullPointerException, and a wrong boxed type throws ClassCastException. Ids with no case
        // here, such as the history and consumption-list ids, store nothing.
        switch (dataID) {
            case COMMAND_OPERATION_STATUS:
                mOperationStatus = (int) data;
                break;
            case COMMAND_INSTANT_ELECTRIC_ENERGY:
                mInstantElecEnergy = (int) data;
                break;
            case COMMAND_CUMULATIVE_ELECTRIC_ENERGY_NORMAL:
                mCumulativeElectricEnergyNormal = (int) data;
                break;
            case COMMAND_CUMULATIVE_ELECTRIC_ENERGY_REVERSE:
                mCumulativeElectricEnergyReverse = (int) data;
                break;
            case COMMAND_UNIT_OF_CUMULATIVE_ELECTRIC_ENERGY:
                mCumulativeElectricEnergyUnit = (float) data;
                break;
            case COMMAND_INSTANT_CURRENT_PHRASE:
                mInstantCurrentPhrase = (Phrase) data;
                break;
            case COMMAND_INSTANT_VOLTAGE_PHRASE:
                mInstantVoltagePhrase = (Phrase) data;
                break;
            case COMMAND_MASTER_RATED_CAPACITY:
                mMasterRatedCapacity = (int) data;
                break;
            case COMMAND_SIMPLEX_MEASURED_CHANNELS_NUMBER:
                mSimplexChannelNumber = (int) data;
                break;
            case COMMAND_CUM_EE_SIMPLEX_CHANNELS_RANGE:
                mCumEeSimplexChannelsRange = (int) data;
                break;
            case COMMAND_INSTANT_EC_SIMPLEX_CHANNELS_RANGE:
                mInstantEcSimplexChannelsRange = (int) data;
                break;
            case COMMAND_INSTANT_EE_SIMPLEX_CHANNELS_RANGE:
                mInstantEeSimplexChannelsRange = (int) data;
                break;
            case COMMAND_DUPLEX_MEASURED_CHANNELS_NUMBER:
                mDuplexChannelNumber = (int) data;
                break;
            case COMMAND_CUM_EE_DUPLEX_CHANNELS_RANGE:
                mCumEeDuplexChannelsRange = (int) data;
                break;
            case COMMAND_INSTANT_EC_DUPLEX_CHANNELS_RANGE:
                mInstantEcDuplexChannelsRange = (int) data;
                break;
            case COMMAND_INSTANT_EE_DUPLEX_CHANNELS_RANGE:
                mInstantEeDuplexChannelsRange = (int) data;
                break;
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_1:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_2:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_3:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_4:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_5:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_6:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_7:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_8:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_9:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_10:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_11:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_12:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_13:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_14:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_15:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_16:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_17:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_18:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_19:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_20:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_21:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_22:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_23:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_24:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_25:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_26:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_27:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_28:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_29:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_30:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_31:
            case NDPWDBoard.COMMAND_MEASUREMENT_CHANNEL_32:
                // All 32 channel ids take this one path. The key comes from the ChannelInfo's own
                // id, not from the number in dataID: a reading sent under measurement_channel_3
                // whose getId() is 7 is stored under key 7.
                ChannelInfo channelInfo = (ChannelInfo) data;
                channelInfoSparseArray.put(channelInfo.getId(), channelInfo);
                break;
        }
    }

    @Override
    protected void provideRetain(boolean isNewOpen) {
        // Replays only when isNewOpen is true; otherwise nothing is notified and the stored values
        // are left as they are.
        if (isNewOpen) {
            // Requests a change notification for each of the 57 ids, in allCommandSet order. This
            // includes ids that dispatchSensorData handles only through its default branch.
            for (String dataID : allCommandSet) {
                notifyDataChanged(dataID);
            }
        }
    }

    /**
     * Validates day and forwards it unchanged as the payload for the history-day id. The caller's
     * callback travels with the request so the handler can report the result.
     */
    public void setCommandDayOfCumulativeElectricEnergyHistory(int day, NDAccessory.INDAccessoryResultCallback callback) {
        try {
            if (!isFeatureSupport(COMMAND_DAY_OF_CUMULATIVE_ELECTRIC_ENERGY_HISTORY)) {
                callback.onFailure(this, new LimitedNDAccessory.FeatureNotSupportException());
            } else {
                // Accepts 0 to 99 inclusive: day 99 is sent, while day 100 or -1 throws
                // IllegalArgumentException to the caller, since the catch below handles only
                // AccessoryNotReadyException.
                if (day < 0 || day > 99) {
                    throw new IllegalArgumentException("command day of cumulative electric energy history day can only been set between 0 to 99");
                }
                // The handler receives this accessory, the id, the day and the callback. The
                // outcome is reported through that callback, not returned from this method.
                handler.configAccessoryWithPayload(this, COMMAND_DAY_OF_CUMULATIVE_ELECTRIC_ENERGY_HISTORY, day, callback);
            }
        } catch (LimitedNDAccessory.AccessoryNotReadyException e) {
            // Readiness failures from the try block reach the callback instead of being thrown.
            callback.onFailure(this, e);
        }
    }

    /**
     * Each of these six setters only chooses a range id and delegates to
     * setChannelsRangeByCommand, so they share bounds and error handling. Cumulative energy,
     * instantaneous current and instantaneous energy each have a simplex and a duplex variant.
     */
    public void setCumulativeElectricEnergyDuplexChannelsRange(int startChannel, int range, NDAccessory.INDAccessoryResultCallback callback) {
        setChannelsRangeByCommand(COMMAND_CUM_EE_DUPLEX_CHANNELS_RANGE, startChannel, range, callback);
    }

    public void setCumulativeElectricEnergySimplexChannelsRange(int startChannel, int range, NDAccessory.INDAccessoryResultCallback callback) {
        setChannelsRangeByCommand(COMMAND_CUM_EE_SIMPLEX_CHANNELS_RANGE, startChannel, range, callback);
    }

    public void setInstantElectricCurrentDuplexChannelsRange(int startChannel, int range, NDAccessory.INDAccessoryResultCallback callback) {
        setChannelsRangeByCommand(COMMAND_INSTANT_EC_DUPLEX_CHANNELS_RANGE, startChannel, range, callback);
    }

    public void setInstantElectricCurrentSimplexChannelsRange(int startChannel, int range, NDAccessory.INDAccessoryResultCallback callback) {
        setChannelsRangeByCommand(COMMAND_INSTANT_EC_SIMPLEX_CHANNELS_RANGE, startChannel, range, callback);
    }

    public void setInstantElectricEnergyDuplexChannelsRange(int startChannel, int range, NDAccessory.INDAccessoryResultCallback callback) {
        setChannelsRangeByCommand(COMMAND_INSTANT_EE_DUPLEX_CHANNELS_RANGE, startChannel, range, callback);
    }

    public void setInstantElectricEnergySimplexChannelsRange(int startChannel, int range, NDAccessory.INDAccessoryResultCallback callback) {
        setChannelsRangeByCommand(COMMAND_INSTANT_EE_SIMPLEX_CHANNELS_RANGE, startChannel, range, callback);
    }

    /**
     * Follows the same support-check and readiness-failure pattern as the history-day setter.
     * There is no range to validate, because the boolean maps to exactly two codes.
     */
    public void setOperationStatus(boolean enabled, NDAccessory.INDAccessoryResultCallback callback) {
        try {
            if (!isFeatureSupport(COMMAND_OPERATION_STATUS)) {
                callback.onFailure(this, new LimitedNDAccessory.FeatureNotSupportException());
            } else {
                // Enabled is sent as 0x30 and disabled as 0x31, the same codes that
                // getEnabledWithCode reads back when the status is reported.
                int code = enabled ? 0x30 : 0x31;
                handler.configAccessoryWithPayload(this, COMMAND_OPERATION_STATUS, code, callback);
            }
        } catch (LimitedNDAccessory.AccessoryNotReadyException e) {
            callback.onFailure(this, e);
        }
    }

    @Override
    public void addSensorDataListener(INDPWDBoardDataListener sensorDataListener, Handler notifyHandler) {
        super.addSensorDataListener(sensorDataListener, notifyHandler);
        // Replay happens only while the inherited connected flag is set. A listener added while
        // disconnected receives nothing here and waits for later notifications.
        if (connected) {
            // Passes the new listener to notifyDataChanged, so only it receives this replay of all
            // 57 ids, not the listeners already registered.
            for (String dataID : allCommandSet) {
                notifyDataChanged(dataID, sensorDataListener);
            }
        }
    }

    @Override
    protected void dispatchSensorData(String dataID, INDPWDBoardDataListener sensorDataListener) {
        // Reads the stored value for dataID and calls the matching listener method. Ids without a
        // case, such as the history and consumption-list ids from allCommandSet, fall to default
        // and produce no call.
        switch (dataID) {
            case COMMAND_OPERATION_STATUS:
                // The raw device code stays in mOperationStatus and is converted to a boolean only
                // at dispatch; a stored 0x30 is reported as true.
                sensorDataListener.onOperationStatusUpdated(this, getEnabledWithCode(dataID, mOperationStatus));
                break;
            // Normal and reverse totals share one callback and are told apart by the boolean: true
            // for normal, false for reverse.
            case COMMAND_CUMULATIVE_ELECTRIC_ENERGY_NORMAL:
                sensorDataListener.onCumulativeElectricEnergyUpdated(this, mCumulativeElectricEnergyNormal, true);
                break;
            case COMMAND_CUMULATIVE_ELECTRIC_ENERGY_REVERSE:
                sensorDataListener.onCumulativeElectricEnergyUpdated(this, mCumulativeElectricEnergyReverse, false);
                break;
            case COMMAND_UNIT_OF_CUMULATIVE_ELECTRIC_ENERGY:
                sensorDataListener.onCumulativeElectricEnergyUnitUpdated(this, mCumulativeElectricEnergyUnit);
                break;
            case COMMAND_INSTANT_ELECTRIC_ENERGY:
                sensorDataListener.onInstantElectricEnergyUpdated(this, mInstantElecEnergy);
                break;
            case COMMAND_INSTANT_CURRENT_PHRASE:
                sensorDataListener.onInstantCurrentPhraseUpdated(this, mInstantCurrentPhrase);
                break;
            case COMMAND_INSTANT_VOLTAGE_PHRASE:
                sensorDataListener.onInstantVoltagePhraseUpdated(this, mInstantVoltagePhrase);
                break;
            case COMMAND_MASTER_RATED_CAPACITY:
                sensorDataListener.onMasterRatedCapacityUpdated(this, mMasterRatedCapacity);
                break;
            // The same boolean convention marks simplex as true and duplex as false for the
            // channel-number callback and the three range callbacks.
            case COMMAND_SIMPLEX_MEASURED_CHANNELS_NUMBER:
                sensorDataListener.onRatedChannelsNumberUpdated(this, mSimplexChannelNumber, true);
                break;
            case COMMAND_CUM_EE_SIMPLEX_CHANNELS_RANGE:
                sensorDataListener.onCumulativeConsumptionChannelsRangeUpdated(this, mCumEeSimplexChannelsRange, true);
                break;
            case COMMAND_INSTANT_EC_SIMPLEX_CHANNELS_RANGE:
                sensorDataListener.onInstantCurrentChannelsRangeUpdated(this, mInstantEcSimplexChannelsRange, true);
                break;
            case COMMAND_INSTANT_EE_SIMPLEX_CHANNELS_RANGE:
                sensorDataListener.onInstantConsumptionChannelsRangeUpdated(this, mInstantEeSimplexChannelsRange, true);
                break;
            case COMMAND_DUPLEX_MEASURED_CHANNELS_NUMBER:
                sensorDataListener.onRatedChannelsNumberUpdated(this, mDuplexChannelNumber, false);
                break;
            case COMMAND_CUM_EE_DUPLEX_CHANNELS_RANGE:
                sensorDataListener.onCumulativeConsumptionChannelsRangeUpdated(this, mCumEeDuplexChannelsRange, false);
                break;
            case COMMAND_INSTANT_EC_DUPLEX_CHANNELS_RANGE:
                sensorDataListener.onInstantCurrentChannelsRangeUpdated(this, mInstantEcDuplexChannelsRange, false);
                break;
            case COMMAND_INSTANT_EE_DUPLEX_CHANNELS_RANGE:
                sensorDataListener.onInstantConsumptionChannelsRangeUpdated(this, mInstantEeDuplexChannelsRange, false);
                break;
            case COMMAND_MEASUREMENT_CHANNEL_1:
            case COMMAND_MEASUREMENT_CHANNEL_2:
            case COMMAND_MEASUREMENT_CHANNEL_3:
            case COMMAND_MEASUREMENT_CHANNEL_4:
            case COMMAND_MEASUREMENT_CHANNEL_5:
            case COMMAND_MEASUREMENT_CHANNEL_6:
            case COMMAND_MEASUREMENT_CHANNEL_7:
            case COMMAND_MEASUREMENT_CHANNEL_8:
            case COMMAND_MEASUREMENT_CHANNEL_9:
            case COMMAND_MEASUREMENT_CHANNEL_10:
            case COMMAND_MEASUREMENT_CHANNEL_11:
            case COMMAND_MEASUREMENT_CHANNEL_12:
            case COMMAND_MEASUREMENT_CHANNEL_13:
            case COMMAND_MEASUREMENT_CHANNEL_14:
            case COMMAND_MEASUREMENT_CHANNEL_15:
            case COMMAND_MEASUREMENT_CHANNEL_16:
            case COMMAND_MEASUREMENT_CHANNEL_17:
            case COMMAND_MEASUREMENT_CHANNEL_18:
            case COMMAND_MEASUREMENT_CHANNEL_19:
            case COMMAND_MEASUREMENT_CHANNEL_20:
            case COMMAND_MEASUREMENT_CHANNEL_21:
            case COMMAND_MEASUREMENT_CHANNEL_22:
            case COMMAND_MEASUREMENT_CHANNEL_23:
            case COMMAND_MEASUREMENT_CHANNEL_24:
            case COMMAND_MEASUREMENT_CHANNEL_25:
            case COMMAND_MEASUREMENT_CHANNEL_26:
            case COMMAND_MEASUREMENT_CHANNEL_27:
            case COMMAND_MEASUREMENT_CHANNEL_28:
            case COMMAND_MEASUREMENT_CHANNEL_29:
            case COMMAND_MEASUREMENT_CHANNEL_30:
            case COMMAND_MEASUREMENT_CHANNEL_31:
            case COMMAND_MEASUREMENT_CHANNEL_32:
                // Finds the zero-based position of dataID in channelArray and reads the sparse
                // array at that position. So measurement_channel_1 reads key 0 and
                // measurement_channel_32 reads key 31.
                for (int i = 0; i < channelArray.length; i++) {
                    if (channelArray[i].equals(dataID)) {
                        // SparseArray.get returns null when no entry is stored under the key, and
                        // that null is passed to the listener as is.
                        sensorDataListener.onChannelInfoUpdated(this, channelInfoSparseArray.get(i));
                        break;
                    }
                }
                break;
            // Unknown ids are ignored without throwing or calling the listener.
            default:
                break;
        }
    }

    /**
     * Mutable pair of float values named R and T, used for both the current and the voltage
     * reading. Both start at 0f and change only through the setters.
     */
    public static class Phrase {
        private float phraseR;
        private float phraseT;

        public float getPhraseR() {
            return phraseR;
        }

        public float getPhraseT() {
            return phraseT;
        }

        public void setPhraseR(float phraseR) {
            this.phraseR = phraseR;
        }

        public void setPhraseT(float phraseT) {
            this.phraseT = phraseT;
        }

    }

    /**
     * One channel's reading: its id, an integer cumulative energy and two float currents named R
     * and T. The id is the key under which onSensorDataReceived stores it, so an object whose id
     * was never set is stored under key 0.
     */
    public static class ChannelInfo {
        private int id;
        private int cumulativeEnergy;
        private float instantCurrentR;
        private float instantCurrentT;

        public int getCumulativeEnergy() {
            return cumulativeEnergy;
        }

        /**
         * Read once by onSensorDataReceived as the storage key. Changing the id after the object
         * is stored does not move its entry in the sparse array.
         */
        public int getId() {
            return id;
        }

        public float getInstantCurrentR() {
            return instantCurrentR;
        }

        public float getInstantCurrentT() {
            return instantCurrentT;
        }

        public void setCumulativeEnergy(int cumulativeEnergy) {
            this.cumulativeEnergy = cumulativeEnergy;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setInstantCurrentR(float instantCurrentR) {
            this.instantCurrentR = instantCurrentR;
        }

        public void setInstantCurrentT(float instantCurrentT) {
            this.instantCurrentT = instantCurrentT;
        }
    }
}
