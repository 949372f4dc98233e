/*
 * Turns a gateway's accessory-list JSON into accessory objects. parseAccessories walks the
 * "accessories" array, skips the first entry, and collects manufacturer, model, serial and name
 * from each device-information service. It passes them to getAccessoryImpl, which picks a concrete
 * class by exact model string and, for unknown models, returns a generic accessory only when the
 * gateway supports undefined accessories, otherwise null. Each accessory created is marked not
 * ready and given its entry's connected flag. The reflection helpers set a named field on any
 * object, searching up through superclasses, and on failure they only print a stack trace.
 */
package com.mirilin.lib.internal.accessory;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.encored.NDEncoredTouchSensor;
import com.mirilin.lib.accessory.device.limited.aircon.NDAirCon;
import com.mirilin.lib.accessory.device.limited.stgbattery.NDStorageBattery;
import com.mirilin.lib.accessory.device.limited.waterheater.NDElecWaterHeater;
import com.mirilin.lib.accessory.device.omron.NDOmronEnvSensor;
import com.mirilin.lib.accessory.device.omron.NDOmronRbtSensor;
import com.mirilin.lib.accessory.device.pixi.NDMotionPixi;
import com.mirilin.lib.accessory.device.smartlock.NDSmartLock;
import com.mirilin.lib.accessory.device.smartlock.NDUMELock;
import com.mirilin.lib.internal.accessory.device.NDUndefinedAccessory;
import com.mirilin.lib.internal.accessory.device.beep.NDBeep;
import com.mirilin.lib.internal.accessory.device.beep.NDRatocStyledBeep;
import com.mirilin.lib.internal.accessory.device.limited.pwdboard.NDExtendedPWDBoard;
import com.mirilin.lib.internal.accessory.device.limited.smame.NDExtendedSmaMeM;
import com.mirilin.lib.internal.accessory.device.limited.solarpanel.NDExtendedSolarPowerPanel;
import com.mirilin.lib.internal.accessory.device.pixi.NDExtendedThermoPixi;
import com.mirilin.lib.internal.accessory.device.smartmeter.NDExtendedSmartMeter;
import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;
import com.mirilin.lib.internal.gateway.impl.mirilin.UndefinedAccessorySupportGatewayImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessoryParser {

    private static final String TAG = "AccessoryParser";

    public static String TOPIC = "events";
    public static final String TOPIC_EVENT_TYPE = "type";
    public static final String TOPIC_EVENT_TYPE_NEW_DEVICE = "new-device";
    public static final String TOPIC_EVENT_TYPE_CONNECT_FAIL = "connect-fail";
    public static final String TOPIC_EVENT_TYPE_VIDEO_RECORDING = "video-recording";
    public static final String TOPIC_EVENT_TYPE_VIDEO_RECORDING_DONE = "done";

    private static NDAccessory getAccessoryImpl(String uuid, String gatewayId, String serialNum,
                                                String manufacturer, String model,
                                                NDGatewayImpl gatewayImpl) {
        // A String switch matches exactly and is case-sensitive. parseAccessories always passes a
        // non-null model, an empty string when no model characteristic was found, and that falls
        // through to default.
        switch (model) {
        case CharacteristicConst.MODEL_PIXI_HT: // handle extended Pixi.
            return new NDExtendedThermoPixi(uuid, gatewayId, serialNum, manufacturer, gatewayImpl);
        case CharacteristicConst.MODEL_PIXI_G:
            return new NDMotionPixi(uuid, gatewayId, serialNum, manufacturer, gatewayImpl);

        // This branch casts without checking, so it requires the gateway to be an
        // UndefinedAccessorySupportGatewayImpl; any other gateway type throws ClassCastException
        // here.
        case CharacteristicConst.MODEL_BEEP_HTIR:
            return new NDBeep(uuid, gatewayId, serialNum, manufacturer,
                              (UndefinedAccessorySupportGatewayImpl) gatewayImpl);
        case CharacteristicConst.MODEL_RATOC:
            return new NDRatocStyledBeep(uuid, gatewayId, serialNum, manufacturer, gatewayImpl);

        case CharacteristicConst.MODEL_ENCORED_TOUCH:
            return new NDEncoredTouchSensor(uuid, gatewayId, serialNum, manufacturer, gatewayImpl);
        case CharacteristicConst.MODEL_OMRON_ENV:
            return new NDOmronEnvSensor(uuid, gatewayId, serialNum, manufacturer, gatewayImpl);
        case CharacteristicConst.MODEL_OMRON_RBT:
            return new NDOmronRbtSensor(uuid, gatewayId, serialNum, manufacturer, gatewayImpl);
        // MODEL_AIR_CONDITION and MODEL_AIRCON hold the same value, so a model reported under
        // either constant lands in this case.
        case CharacteristicConst.MODEL_AIR_CONDITION:
            return new NDAirCon(uuid, gatewayId, serialNum, manufacturer, gatewayImpl);
        case CharacteristicConst.MODEL_WISUN_METER:
            return new NDExtendedSmartMeter(uuid, gatewayId, serialNum, manufacturer, gatewayImpl);
        case CharacteristicConst.MODEL_STORAGE_BATTERY:
            return new NDStorageBattery(uuid, gatewayId, serialNum, manufacturer, gatewayImpl);
        case CharacteristicConst.MODEL_SOLAR_POWER:
            return new NDExtendedSolarPowerPanel(uuid, gatewayId, serialNum, manufacturer,
                                                 gatewayImpl);
        case CharacteristicConst.MODEL_ELEC_WATER_HEATER:
            return new NDElecWaterHeater(uuid, gatewayId, serialNum, manufacturer, gatewayImpl);
        case CharacteristicConst.MODEL_POWER_DISTRIBUTION_BOARD:
            return new NDExtendedPWDBoard(uuid, gatewayId, serialNum, manufacturer, gatewayImpl);
        case CharacteristicConst.MODEL_UME_SMART_LOCK_LINKEYV1:
            return new NDUMELock(uuid, gatewayId, serialNum, manufacturer, gatewayImpl);
        // Both lock models share one generic class, and the model string is passed on so the
        // instance keeps track of which one it is.
        case CharacteristicConst.MODEL_ALLIGATE_SMART_LOCK:
        case CharacteristicConst.MODEL_YALE_SMART_LOCK_3315:
            return new NDSmartLock<>(uuid, gatewayId, serialNum, manufacturer, model, gatewayImpl);
        case CharacteristicConst.MODEL_SMAME_TYPEM:
            return new NDExtendedSmaMeM(uuid, gatewayId, serialNum, manufacturer, gatewayImpl);
        default:
            // A model with no case becomes a generic accessory only for gateways of this subtype.
            // For all other gateways it returns null, and parseAccessories then drops the entry.
            if (gatewayImpl instanceof UndefinedAccessorySupportGatewayImpl) {
                return new NDUndefinedAccessory(uuid, gatewayId, serialNum, manufacturer, model,
                                                (UndefinedAccessorySupportGatewayImpl) gatewayImpl);
            }
            return null;
        }
    }

    /**
     * Throws JSONException when the text is not a JSON object, when it has no "accessories" array,
     * or when an element or service is not an object. On success it returns a list that may be
     * empty and holds only recognised accessories.
     */
    public static ArrayList<NDAccessory> parseAccessories(NDGatewayImpl gatewayImpl, String json)
    throws JSONException {
        ArrayList<NDAccessory> accessories = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(json);
        JSONArray jsonArray = jsonObject.getJSONArray(CharacteristicConst.TAG_ACCESSORIES);
        for (int i = 0; i < jsonArray.length(); i++) {
            jsonObject = jsonArray.getJSONObject(i);
            String uuid = jsonObject.optString(CharacteristicConst.UUID);
            boolean connected = jsonObject.optBoolean(CharacteristicConst.CONNECTED);
            // first one is for gateway
            if (i == 0) {
                continue;
            }
            JSONArray serviceArray = jsonObject.optJSONArray(CharacteristicConst.TAG_SERVICES);
            // Entries without a services array are skipped silently instead of raising an error.
            if (serviceArray == null) {
                continue;
            }
            // These are declared inside the accessory loop, so values never carry over from one
            // accessory to the next. Within one accessory, however, they persist across its
            // services.
            String characteristicType = "", manufacturer = "",
            modelName = "", serialNum = "", name = "";
            JSONObject characteristicObject = null;
            for (int j = 0; j < serviceArray.length(); j++) {
                JSONObject serviceObject = serviceArray.getJSONObject(j);
                String serviceType = serviceObject.optString(CharacteristicConst.TAG_TYPE);
                // we need only device information to parse an accessory.
                if (!CharacteristicConst.SERVICE_DEVICE_INFO.equalsIgnoreCase(serviceType)) {
                    continue;
                }
                // getJSONArray throws JSONException when the key is absent, which aborts the whole
                // parse instead of skipping just this accessory.
                JSONArray characteristics =
                serviceObject.getJSONArray(CharacteristicConst.TAG_CHARACTERISTICS);
                // stop looking at this accessory's services when device information is empty
                if (characteristics == null || characteristics.length() == 0) {
                    // This break ends the service scan for this accessory, so an empty
                    // device-information service means no accessory is created for it.
                    break;
                }
                for (int k = 0; k < characteristics.length(); k++) {
                    characteristicObject = characteristics.optJSONObject(k);
                    characteristicType =
                    characteristicObject.optString(CharacteristicConst.TAG_TYPE);
                    // When a characteristic type appears more than once, the last value wins;
                    // types not listed here are ignored.
                    if (CharacteristicConst.CHARACTERISTIC_TYPE_IDENTITY.equalsIgnoreCase(
                    characteristicType)) {
                        characteristicObject.optBoolean(CharacteristicConst.TAG_VALUE);
                    } else if (CharacteristicConst.CHARACTERISTIC_TYPE_MANUFACTURER
                    .equalsIgnoreCase(characteristicType)) {
                        manufacturer = characteristicObject
                                               .optString(CharacteristicConst.TAG_VALUE);
                    } else if (CharacteristicConst.CHARACTERISTIC_TYPE_MODEL
                    .equalsIgnoreCase(characteristicType)) {
                        modelName = characteristicObject.optString(CharacteristicConst.TAG_VALUE);
                    } else if (CharacteristicConst.CHARACTERISTIC_TYPE_SERIAL_NUM
                    .equalsIgnoreCase(characteristicType)) {
                        serialNum = characteristicObject
                                            .optString(CharacteristicConst.TAG_VALUE);
                    } else if (CharacteristicConst.CHARACTERISTIC_TYPE_NAME
                    .equalsIgnoreCase(characteristicType)) {
                        name = characteristicObject.optString(CharacteristicConst.TAG_VALUE);
                    }
                }
                // The accessory is built inside the service loop, so an entry with two
                // device-information services yields two accessories sharing one uuid. A missing
                // characteristic arrives as an empty string.
                NDAccessory accessory =
                getAccessoryImpl(uuid, gatewayImpl.getID(), serialNum, manufacturer, modelName,
                                 gatewayImpl);
                if (accessory != null) {
                    // name will be reset when read the original name.
                    accessory.updateName(name);
                    // Each new accessory starts not ready, and its connected flag comes from the
                    // entry's optBoolean, which gives false when the key is missing.
                    accessory.setReady(false);
                    accessory.setConnected(connected);
                    accessories.add(accessory);
                }
            }
        }
        return accessories;
    }

    /**
     * Looks in the class and then each superclass in turn until one declares the field. If none
     * does, clazz ends as null and field stays null; setAccessible then throws
     * NullPointerException, which is caught and printed, and the method returns null.
     */
    private static Field reflectField(Class clazz, String fieldName) {
        try {
            Field field = null;
            // walk up the class hierarchy until the field is found
            while (field == null && clazz != null) {
                try {
                    field = clazz.getDeclaredField(fieldName);
                } catch (NoSuchFieldException e) {
                    clazz = clazz.getSuperclass();
                }
            }
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Uses the object's runtime class, so a private field declared in a superclass can still be
     * set. When the field is not found, field.set throws on null; that exception and a type
     * mismatch are both caught and only printed, so the caller cannot detect the failure.
     */
    public static void reflectSetValue(Object obj, String fieldName, Object value) {
        try {
            Class clazz = obj.getClass();
            Field field = reflectField(clazz, fieldName);
            field.set(obj, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
