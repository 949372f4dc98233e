package com.quavofen.ecogenie.ui.dashboard.schedule.status;

import android.content.Context;

import app.model.Accessory;

import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.limited.stgbattery.NDStorageBattery;
import com.mirilin.lib.internal.event.zeh.ZEHCommand;
import com.mirilin.lib.internal.event.zeh.ZEHScheduleItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps schedule model names to device kinds, and battery states to their "0xDA" codes and texts.
 */
public class ScheduleDeviceHelper {

  /**
   * Is storage battery boolean.
   *
   * @param accessory the accessory
   * @return the boolean
   */
  public static boolean isStorageBattery(NDAccessory accessory) {
    return accessory instanceof NDStorageBattery;
  }

  /**
   * Convert modelName of schedule to implied constant representing.
   *
   * @param deviceModel the schedule device model
   * @return the device type
   */
  public static DeviceType toDeviceType(String deviceModel) {
    // A String switch on null throws NullPointerException, so deviceModel must be non-null.
    switch (deviceModel) {
      case "StgBattery":
        return DeviceType.Battery;
      case "ElecWaterHeater":
        return DeviceType.WaterHeater;
      default:
        return DeviceType.UNKNOWN;
    }
  }

  /**
   * Is accessory on boolean.
   *
   * @param accessory the accessory
   * @return the boolean
   */
  public static boolean isAccessoryOn(Accessory accessory) {
    return accessory.enabled;
  }

  /**
   * Get standby code int.
   *
   * @param deviceModel the schedule device model
   * @return the int
   */
  public static int getStandbyCode(String deviceModel) {
    switch (toDeviceType(deviceModel)) {
      case Battery:
        return BatteryState.STANDBY.getCode();
    }
    // Water heaters and unknown models get 0.
    return 0;
  }

  /**
   * Covert integer to HEx string in 0x format.
   *
   * @param value the value
   * @return the string
   */
  public static String formatHexCode(int value) {
    // No zero padding, lowercase digits. 0x44 gives "0x44", 5 gives "0x5", and UNKNOWN (-1) gives
    // "0xffffffff".
    return "0x"+Integer.toHexString(value);
  }

  /**
   * Gets status text.
   *
   * @param context    the context
   * @param modelName  the model name
   * @param statusHint the status hint
   * @return the status text
   */
  public static String getStatusText(Context context, String modelName, int statusHint) {
    switch (toDeviceType(modelName)) {
      case Battery:
        if(statusHint == BatteryState.CHARGING.getCode()) {
          return context.getString(R.string.str_general_battery_charging);
        }else if(statusHint == BatteryState.DISCHARGING.getCode()){
          return context.getString(R.string.str_general_battery_discharging);
        }else if (statusHint == BatteryState.STANDBY.getCode()) {
          return context.getString(R.string.str_general_battery_wait_neither);
        }
        break;
    }

    // Non-battery models and unmatched codes give an empty string.
    return "";
  }

  /**
   * Is standby schedule boolean.
   *
   * @param scheduleItem the schedule item
   * @return the boolean
   */
  public static boolean isStandbySchedule(ZEHScheduleItem scheduleItem) {
    try {
      if (scheduleItem.getCommands().size() == 1) {
        switch (toDeviceType(scheduleItem.getModel())) {
          case Battery:
            // Only single-command battery items qualify. The first setData entry's "0xDA" value
            // has its "0x" prefix dropped and is parsed as base 16, so "0x44" becomes 68, which is
            // STANDBY.
            String rawValue = ((ZEHCommand) scheduleItem.getCommands().get(0)).getSetDataDetail().getJSONObject(0).optString("0xDA");
            if (rawValue.isEmpty()) {
              return false;
            }
            int rawCode = Integer.parseInt(rawValue.substring(2), 16);
            return rawCode == BatteryState.STANDBY.getCode();
        }
      }
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
    // Multi-command items, empty command lists and non-battery models are never standby.
    return false;
  }

  /**
   * The enum Device type.
   */
  public enum DeviceType {
    /**
     * Battery device type.
     */
    Battery,
    /**
     * Water heater device type.
     */
    WaterHeater,
    UNKNOWN
  }

  /**
   * The enum Schedule mode.
   */
  public enum ScheduleMode {
    /**
     * Auto schedule mode.
     */
    AUTO("auto"),
    /**
     * Manual schedule mode.
     */
    MANUAL("manual"),
    IIJ("iij");

    ScheduleMode(String strVal) {
      this.mode = strVal;
    }

    /**
     * Holds the lowercase name, e.g. "auto" for AUTO.
     */
    String mode;

    public String getMode() {
      return mode;
    }
  }

  /**
   * The enum Battery state.
   */
  public enum BatteryState {
    /**
     * Standby battery state.
     */
    STANDBY(0x44),
    /**
     * Charging battery state.
     */
    CHARGING(0x42),
    /**
     * Discharging battery state.
     */
    DISCHARGING(0x43),
    /**
     * Unknown battery state.
     */
    UNKNOWN(0xFFFFFFFF);


    /**
     * The Code.
     */
    int code = 0;

    BatteryState(int code) {
      this.code = code;
    }

    /**
     * Gets selectable states.
     *
     * @return the selectable states
     */
    public static BatteryState[] getSelectableStates() {
      // UNKNOWN is left out. This order is the action spinner order, so STANDBY at index 0 is the
      // fallback selection.
      return new BatteryState[]{STANDBY, CHARGING, DISCHARGING};
    }

    /**
     * Gets code.
     *
     * @return the code
     */
    public int getCode() {
      return code;
    }

    /**
     * To json json object.
     *
     * @return the json object
     * @throws JSONException the json exception
     */
    public JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      // Produces {"0xDA":"0x44"} for STANDBY, the same form parseFromJson and isStandbySchedule
      // read back.
      json.put("0xDA", formatHexCode(code));

      return json;
    }

    /**
     * From code battery state.
     *
     * @param code the code
     * @return the battery state
     */
    public static BatteryState fromCode(int code) {
      if (code == STANDBY.getCode()) {
        return STANDBY;
      } else if (code == CHARGING.getCode()) {
        return CHARGING;
      } else if (code == DISCHARGING.getCode()) {
        return DISCHARGING;
      }

      // Any code not listed, including UNKNOWN's own -1, maps to UNKNOWN.
      return UNKNOWN;
    }

    /**
     * Gets status text.
     *
     * @param context the context
     * @param state   the state
     * @return the status text
     */
    public static String getStatusText(Context context, BatteryState state){
      // Battery texts come from the model-based lookup, so both paths share one set of strings.
      return ScheduleDeviceHelper.getStatusText(context, "StgBattery", state.getCode());
    }

    /**
     * Parse from json battery state.
     *
     * @param json the json
     * @return the battery state
     */
    public static BatteryState parseFromJson(JSONArray json) {
      for (int i = 0; i < json.length(); i++) {
        // Entries without "0xDA" are skipped. The first entry with a recognised code wins.
        String rawCode = json.optJSONObject(i).optString("0xDA", "unknown");
        if (!rawCode.equals("unknown")) {
          // "0x42" parses to 66, which is CHARGING. A value that is not "0x"-prefixed hex throws
          // here.
          int itemCode = Integer.parseInt(rawCode.substring(2), 16);
          if (itemCode == STANDBY.getCode()) {
            return BatteryState.STANDBY;
          } else if (itemCode == CHARGING.getCode()) {
            return BatteryState.CHARGING;
          } else if (itemCode == DISCHARGING.getCode()) {
            return BatteryState.DISCHARGING;
          }
        }
      }

      return BatteryState.UNKNOWN;
    }
  }
}
