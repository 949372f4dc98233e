/*
 * Caches five sensor readings and pushes them to listeners, and separately keeps a lock-guarded
 * list of simulated devices keyed by path. Readings arrive in onSensorDataReceived as a command
 * string plus a boxed value and are stored in a matching field. dispatchSensorData then maps the
 * same command to one listener callback with the cached value. provideRetain and
 * addSensorDataListener replay every command in allCommandSet, so listeners get the last known
 * values. SimulateDeviceConfig converts between a JSON string with two fixed keys and a ratoc id
 * plus file name and config object.
 */
package com.mirilin.lib.accessory.device.ratoc;

import com.mirilin.lib.accessory.device.limited.LimitedNDAccessory;
import com.mirilin.lib.accessory.device.ratoc.listener.INDRatocDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NDRatoc extends LimitedNDAccessory<INDRatocDataListener, AccessoryActionHandler> {


    public static final String LATEST_SENSING_DATA = "latest_sensing_data";
    public static final String IRDA_DATA = "irda_data";
    public static final String RELATIVE_HUMIDITY = "relative_humidity";
    public static final String TEMPERATURE = "temperature";
    public static final String AMBIENT_LIGHT = "ambient_light";


    /**
     * Guards simulateDeviceList; both list methods synchronize on it, while the sensor fields are
     * read and written without it.
     */
    private Object lock = new Object();
    private List<SimulateDevice> simulateDeviceList;

    /**
     * Every command replayed on retain or to a new listener; a command missing here is still
     * cached and dispatched, but never replayed.
     */
    private String[] allCommandSet = new String[]{RELATIVE_HUMIDITY, TEMPERATURE, AMBIENT_LIGHT, LATEST_SENSING_DATA, IRDA_DATA};

    /**
     * Hold Java defaults (null, 0.0f, 0) until the first reading for each command arrives, and
     * those defaults are what a replay sends before then.
     */
    private String mLatestSensingData;
    private String mIrdaData;
    private float mRelativeHumidity;
    private float mTemperature;
    private int mAmbientLight;

    public NDRatoc(String uuid, String hostId, String serialNumber, String manufacturer, String model, AccessoryActionHandler actionHandler) {
        super(uuid, hostId, serialNumber, manufacturer, model, actionHandler);
        // Starts empty, so getSimulateDeviceList returns an empty list before any
        // setSimulateDevices call.
        simulateDeviceList = new ArrayList<>(0);
    }

    public List<SimulateDevice> getSimulateDeviceList() {
        synchronized (lock) {
            // Returns a copy wrapped as unmodifiable, so callers can iterate without the lock and
            // later updates do not show through.
            return Collections.unmodifiableList(new ArrayList<>(simulateDeviceList));
        }
    }

    /**
     * The value must be boxed to match the field: a Float for humidity and temperature, an Integer
     * for ambient light. A Double or a null value fails on the cast or unboxing. Unknown commands
     * are ignored.
     */
    @Override
    protected void onSensorDataReceived(String command, Object value) {
        switch (command) {
            case RELATIVE_HUMIDITY:
                mRelativeHumidity = (float) value;
                break;
            case TEMPERATURE:
                mTemperature = (float) value;
                break;
            case AMBIENT_LIGHT:
                mAmbientLight = (int) value;
                break;
            case LATEST_SENSING_DATA:
                mLatestSensingData = (String) value;
                break;
            case IRDA_DATA:
                mIrdaData = (String) value;
                break;

        }

    }

    /**
     * Reconciles the list by path. Entries already present keep their old object, and paths that
     * are not in devices are dropped. Example: current [A, B] with new [B', C] gives [A, B, C]
     * after step 1 and [B, C] after step 2, so B stays and B' is never stored. Among duplicate
     * paths in devices, only the first is added.
     */
    public void setSimulateDevices(List<SimulateDevice> devices) {
        synchronized (lock) {
            //1. add devices whose path is not yet in simulateDeviceList
            for (SimulateDevice dev : devices) {
                boolean isExist = false;
                for (int i = 0; i < simulateDeviceList.size(); i++) {
                    if (dev.getPath().equals(simulateDeviceList.get(i).getPath())) {
                        isExist = true;
                        break;
                    }
                }
                if (!isExist) {
                    simulateDeviceList.add(dev);
                }
            }

            //2. remove device which not exist in devices
            Iterator<SimulateDevice> iterator = simulateDeviceList.iterator();
            while (iterator.hasNext()) {
                SimulateDevice curDev = iterator.next();
                boolean isRemove = true;
                for (SimulateDevice device : devices) {
                    if (curDev.getPath().equals(device.getPath())) {
                        isRemove = false;
                        break;
                    }
                }
                if (isRemove) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * When checkRetain is true, re-notifies all five commands with the cached values; when false,
     * does nothing.
     */
    @Override
    protected void provideRetain(boolean checkRetain) {
        if (checkRetain) {
            for (String command : allCommandSet) {
                notifyDataChanged(command);
            }
        }
    }

    /**
     * Replays the cached values only to the newly added listener, and only while connected.
     */
    @Override
    public void addSensorDataListener(INDRatocDataListener listener) {
        super.addSensorDataListener(listener);
        if (connected) {
            for (String commandName : allCommandSet) {
                notifyDataChanged(commandName, listener);
            }
        }
    }

    /**
     * Each command maps to exactly one callback; a command with no case here is silently skipped.
     */
    @Override
    protected void dispatchSensorData(String command, INDRatocDataListener listener) {
        switch (command) {
            case RELATIVE_HUMIDITY:
                listener.onRelativeHumidityUpdated(this, mRelativeHumidity);
                break;
            case TEMPERATURE:
                listener.onTemperatureUpdated(this, mTemperature);
                break;
            case AMBIENT_LIGHT:
                listener.onAmbientLightUpdated(this, mAmbientLight);
                break;
            case LATEST_SENSING_DATA:
                listener.onLatestSensingDataUpdated(this, mLatestSensingData);
                break;
            case IRDA_DATA:
                listener.onIRDAUpdated(this, mIrdaData);
                break;
        }
    }

    /**
     * Reports every feature as supported and never throws.
     */
    @Override
    public boolean isFeatureSupport(String feature) throws AccessoryNotReadyException {
        return true;
    }

    /**
     * Simulated device, identified by its path.
     */
    public static class SimulateDevice {
        /**
         * Empty-string defaults keep getPath().equals in setSimulateDevices from hitting null
         * unless setPath(null) is called. Devices that never had a path set all share the key ""
         * and collapse to one entry.
         */
        private String path = "";
        private String category = "";
        private String maker = "";
        private String model = "";

        public String getCategory() {
            return category;
        }

        public String getMaker() {
            return maker;
        }

        public String getModel() {
            return model;
        }

        public String getPath() {
            return path;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setMaker(String maker) {
            this.maker = maker;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * ratocId is not written to JSON. Only the file name and config object round-trip through
     * toString and convertFrom.
     */
    public static class SimulateDeviceConfig {
        private static final String TAG_CONFIG_RAW = "config_raw";
        private static final String TAG_FILE_NAME = "config_file_name";

        public String ratocId = null;
        public String fileName = null;
        public JSONObject configObj = null;

        SimulateDeviceConfig(String ratocId) {
            this.ratocId = ratocId;
        }

        SimulateDeviceConfig(String ratocId, String fileName, JSONObject configObj) {
            this.ratocId = ratocId;
            this.fileName = fileName;
            this.configObj = configObj;
        }

        /**
         * Returns null when either key is missing. A malformed string, or a config_raw that is not
         * a JSON object, throws JSONException.
         */
        public static SimulateDeviceConfig convertFrom(String ratocId, String jsonString) throws JSONException {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (!jsonObject.has(TAG_FILE_NAME) || !jsonObject.has(TAG_CONFIG_RAW)) {
                return null;
            }

            SimulateDeviceConfig simulateDeviceConfig = new SimulateDeviceConfig(ratocId);
            simulateDeviceConfig.fileName = jsonObject.getString(TAG_FILE_NAME);
            simulateDeviceConfig.configObj = jsonObject.getJSONObject(TAG_CONFIG_RAW);
            return simulateDeviceConfig;
        }

        /**
         * Returns "" when either field is null or when building the JSON fails. Otherwise it
         * returns a string that convertFrom accepts.
         */
        @Override
        public String toString() {

            if(fileName == null || configObj == null){
                return "";
            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(TAG_FILE_NAME, fileName);
                jsonObject.put(TAG_CONFIG_RAW, configObj);
                return jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

    }
}
