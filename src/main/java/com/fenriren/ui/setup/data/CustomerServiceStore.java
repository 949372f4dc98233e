/*
 * Persists the setup schema in one private SharedPreferences file and rebuilds it on demand. A
 * schema has three parts, each stored under its own key. Service configs are a JSON array of
 * objects, setup devices are a JSON array of "cube+partner" strings, and bound services are a JSON
 * object mapping each cube to its service list, stored under the current user's id. Callers load a
 * schema, change it in memory with updateServiceConfig, addServiceToUser or removeDeviceBinding,
 * then call saveSchema to write it back, since those mutators write nothing themselves. A separate
 * boolean flag records whether the schema still needs uploading.
 */
package com.fenriren.ui.setup.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.account.session.UserAccountManager;
import app.log.AppLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavofen.ecogenie.cloudapi.data.FenrirenSchema;
import com.mirilin.rulesengine.RuleWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerServiceStore {
    /**
     * Name of the private preferences file that holds every value this class reads or writes.
     */
    private static final String SHORED_PREF_CUSTOMER_SERVICE = "CustomerService";

    /**
     * Key for the JSON array of device keys built by buildDeviceKey.
     */
    private static final String SHORED_PREF_DEVICE_LIST = "line_fenriren_SetupDevices";

    /**
     * Key for the service-config JSON array; loadSchema reads it and saveSchema writes it.
     */
    private static final String SHORED_PREF_FENRIREN = "line_fenriren";

    /**
     * Key for the upload flag; when it has never been written, shouldUploadSchema reports true.
     */
    private static final String PREF_NEED_TO_UPLOAD_SCHEMA = "pref_need_to_upload_schema";

    /**
     * Rebuilds a schema from the three stored parts on every call, re-reading and re-parsing
     * preferences each time rather than caching.
     */
    public static FenrirenSchema loadSchema(Context ctx) {
        FenrirenSchema schema = new FenrirenSchema();

        String fenrirenSetting =
                ctx.getApplicationContext()
                        .getSharedPreferences(SHORED_PREF_CUSTOMER_SERVICE, Context.MODE_PRIVATE)
                        .getString(SHORED_PREF_FENRIREN, "");

        Gson gson = new Gson();
        Type listType = new TypeToken<List<FenrirenSchema.LineFenriren>>() {}.getType();
        // When nothing is stored, the empty default string makes Gson return null, so
        // serviceConfigs stays null rather than an empty list; isSchemaEmpty depends on that
        // distinction.
        schema.schema.serviceConfigs = gson.fromJson(fenrirenSetting, listType);

        for (String item : loadDeviceList(ctx)) {
            FenrirenSchema.SetupDevice setupDevice = new FenrirenSchema.SetupDevice();
            // Each stored entry must contain a '+', which splits it back into cube and partner
            // code, e.g. "c1+P7" gives cubeUuid "c1" and partnerCode "P7".
            setupDevice.cubeUuid = item.split("\\+")[0];
            setupDevice.partnerCode = item.split("\\+")[1];
            schema.schema.setupDevices.add(setupDevice);
        }

        // Bindings are read only for the signed-in user's id, so bindings saved under another user
        // id are not part of the result.
        Map<String, List<String>> userBindings =
                loadUserBindings(ctx, UserAccountManager.getInstance(ctx).getUserId());
        for (String cubeUuid : userBindings.keySet()) {
            FenrirenSchema.BoundService service = new FenrirenSchema.BoundService();
            service.cubeUuid = cubeUuid;
            service.services = userBindings.get(cubeUuid);
            schema.schema.boundServices.add(service);
        }

        return schema;
    }

    public static void saveSchema(Context ctx, FenrirenSchema schema) {

        FenrirenSchema.Schema data = schema.schema;
        Gson gson = new Gson();
        Type mapType = new TypeToken<List<Map<String, Object>>>() {}.getType();
        // Configs are round-tripped through Gson into plain maps so saveServiceConfigList can
        // convert each with RuleWrapper.mapToJSON. A null config list serialises to "null" and
        // parses back to null, so in that case the stored configs are left as they were.
        List<Map<String, Object>> list = gson.fromJson(gson.toJson(data.serviceConfigs), mapType);
        try {
            if (list != null) {
                saveServiceConfigList(ctx, SHORED_PREF_FENRIREN, list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The device list is always overwritten, even with an empty list, so devices removed from
        // the schema disappear from storage.
        List<String> setupDevices = new ArrayList<>();
        for (FenrirenSchema.SetupDevice item : data.setupDevices) {
            setupDevices.add(buildDeviceKey(item.cubeUuid, item.partnerCode));
        }
        saveDeviceList(ctx, setupDevices);

        // The map keeps one entry per cubeUuid, so if two bindings share a cube, the later one's
        // service list wins.
        Map<String, List<String>> userBindings = new HashMap<>();
        for (FenrirenSchema.BoundService item : data.boundServices) {
            userBindings.put(item.cubeUuid, item.services);
        }
        // This replaces the user's whole binding entry, so cubes absent from the schema are
        // dropped from storage.
        saveUserBindings(ctx, UserAccountManager.getInstance(ctx).getUserId(), userBindings);
    }

    public static boolean isSchemaEmpty(Context ctx) {
        FenrirenSchema schema = loadSchema(ctx);

        // True only when nothing is bound, no device is set up and no config was stored. A stored
        // "[]" parses to an empty list, not null, so it still counts as non-empty.
        return schema.schema.boundServices.isEmpty()
                && schema.schema.setupDevices.isEmpty()
                && schema.schema.serviceConfigs == null;
    }

    public static void setNeedToUploadSchema(Context context, boolean yes) {
        context
                .getApplicationContext()
                .getSharedPreferences(SHORED_PREF_CUSTOMER_SERVICE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PREF_NEED_TO_UPLOAD_SCHEMA, yes)
                .apply();
    }

    /**
     * The default of true means a never-set flag, as on first run, asks for an upload.
     */
    public static boolean shouldUploadSchema(Context context) {
        return context
                .getApplicationContext()
                .getSharedPreferences(SHORED_PREF_CUSTOMER_SERVICE, Context.MODE_PRIVATE)
                .getBoolean(PREF_NEED_TO_UPLOAD_SCHEMA, true);
    }

    /**
     * Acts only when settings has "partner_code"; otherwise nothing changes. It replaces the first
     * config with the same partner code, converts the map into a LineFenriren through a JSON round
     * trip, appends it, and registers the cube and partner pair as a setup device. Only the
     * in-memory schema changes; saveSchema must be called to persist it.
     */
    public static void updateServiceConfig(
            Context context, FenrirenSchema schema, String cubeUuid, Map<String, Object> settings) {
        if (settings.containsKey("partner_code")) {
            // The "partner_code" value must be a String, or this cast throws.
            String key = (String) settings.get("partner_code");
            if (schema.schema.serviceConfigs == null) {
                schema.schema.serviceConfigs = new ArrayList<>();
            }
            FenrirenSchema.LineFenriren old = findServiceConfig(schema.schema.serviceConfigs, key);
            if (old != null) {
                schema.schema.serviceConfigs.remove(old);
            }

            Gson gson = new Gson();
            String json = gson.toJson(settings);
            FenrirenSchema.LineFenriren lineFenriren = gson.fromJson(json, FenrirenSchema.LineFenriren.class);
            schema.schema.serviceConfigs.add(lineFenriren);
            addDeviceBinding(context, schema, cubeUuid, key);
        }
    }

    /**
     * Writes straight to preferences under the given key, bypassing the schema. It only replaces
     * an entry whose partner code matches; if none matches, nothing is written. The replacement is
     * appended, so it moves to the end of the list.
     */
    public static void saveServiceConfig(
            Context context, String key, Map<String, Object> service) {

        if (null == service) {
            return;
        }
        if (service.containsKey("partner_code")) {
            try {
                String partnerCode = (String) service.get("partner_code");
                List<Map<String, Object>> localService = loadServiceConfigList(context, key);

                Map<String, Object> old = findConfigByPartner(localService, partnerCode);
                if (old != null) {
                    localService.remove(old);
                    localService.add(service);
                    saveServiceConfigList(context, key, localService);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds serviceType to the cube's binding, creating the binding if none exists. A service already
     * listed is not added twice. The loop does not stop at the first match, so every binding for
     * the cube is updated.
     */
    public static void addServiceToUser(
            Context context, FenrirenSchema fenrirenSchema, String cubeUuid, String serviceType) {
        // The schema's own list is edited in place, so the change is visible to the caller's
        // schema object.
        List<FenrirenSchema.BoundService> userBindings = fenrirenSchema.schema.boundServices;
        FenrirenSchema.BoundService binding = null;
        for (FenrirenSchema.BoundService bindingItem : userBindings) {
            if (bindingItem.cubeUuid.equals(cubeUuid)) {
                binding = bindingItem;
                if (bindingItem.services.indexOf(serviceType) == -1) {
                    bindingItem.services.add(serviceType);
                }
            }
        }

        if (binding == null) {
            // Create binding for the device
            FenrirenSchema.BoundService service = new FenrirenSchema.BoundService();
            service.cubeUuid = cubeUuid;
            service.services.add(serviceType);
            userBindings.add(service);
        }
    }

    /**
     * Removes the first setup device matching both cube and partner code, then the first binding
     * for the cube. Both edits are in memory only.
     */
    public static void removeDeviceBinding(
            Context context, FenrirenSchema schema, String cubeUuid, String partnerCode) {
        for (FenrirenSchema.SetupDevice device : schema.schema.setupDevices) {
            if (device.cubeUuid.equals(cubeUuid) && device.partnerCode.equals(partnerCode)) {
                schema.schema.setupDevices.remove(device);
                // Leaving the loop right after remove is required; continuing a for-each over a
                // list it has just changed would throw ConcurrentModificationException.
                break;
            }
        }

        for (FenrirenSchema.BoundService service : schema.schema.boundServices) {
            if (service.cubeUuid.equals(cubeUuid)) {
                // The cube's whole binding is removed with all its services, whatever the
                // partnerCode.
                schema.schema.boundServices.remove(service);
                break;
            }
        }
    }

    /**
     * Linear scan that returns the first match. Configs with an empty partner code never match, so
     * an empty key finds nothing.
     */
    private static FenrirenSchema.LineFenriren findServiceConfig(
            List<FenrirenSchema.LineFenriren> serviceConfig, String key) {
        for (int i = 0; i < serviceConfig.size(); i++) {
            String tmpKey = serviceConfig.get(i).partnerCode;
            if (!TextUtils.isEmpty(tmpKey) && tmpKey.equals(key)) {
                return serviceConfig.get(i);
            }
        }

        return null;
    }


    private static Map<String, Object> findConfigByPartner(
            List<Map<String, Object>> serviceConfig, String key) {
        for (int i = 0; i < serviceConfig.size(); i++) {
            Map<String, Object> map = serviceConfig.get(i);
            // The stored value must be a String, or this cast throws.
            String storedKey = (String) map.get("partner_code");

            if (!TextUtils.isEmpty(storedKey) && storedKey.equals(key)) {
                return serviceConfig.get(i);
            }
        }

        return null;
    }

    /**
     * Compares built keys so the same cube and partner pair is never added twice; e.g. an existing
     * "c1+P7" makes a second call with ("c1","P7") return early.
     */
    private static void addDeviceBinding(
            Context context, FenrirenSchema schema, String cubeUuid, String partnerCode) {
        String deviceKey = buildDeviceKey(cubeUuid, partnerCode);

        for (FenrirenSchema.SetupDevice device : schema.schema.setupDevices) {
            if (buildDeviceKey(device.cubeUuid, device.partnerCode).equals(deviceKey)) {
                return;
            }
        }

        FenrirenSchema.SetupDevice setupDevice = new FenrirenSchema.SetupDevice();
        setupDevice.cubeUuid = cubeUuid;
        setupDevice.partnerCode = partnerCode;
        schema.schema.setupDevices.add(setupDevice);
    }

    private static void saveDeviceList(Context ctx, List<String> deviceList) {
        SharedPreferences.Editor editor =
                ctx.getApplicationContext()
                        .getSharedPreferences(SHORED_PREF_CUSTOMER_SERVICE, Context.MODE_PRIVATE)
                        .edit();
        // A null list writes nothing and leaves the stored list unchanged.
        if (null != deviceList) {
            JSONArray devices = new JSONArray(deviceList);
            editor.putString(SHORED_PREF_DEVICE_LIST, devices.toString()).apply();
        }
    }

    /**
     * Stores the user's bindings under the user id itself as key, in the same file as the other
     * parts, e.g. {"c1":["svcA","svcB"]}.
     */
    public static void saveUserBindings(
            Context context, String userId, Map<String, List<String>> bindings) {
        SharedPreferences.Editor editor =
                context
                        .getApplicationContext()
                        .getSharedPreferences(SHORED_PREF_CUSTOMER_SERVICE, Context.MODE_PRIVATE)
                        .edit();

        try {
            JSONObject jsResult = new JSONObject();
            for (Map.Entry<String, List<String>> binding : bindings.entrySet()) {
                String key = binding.getKey();
                List<String> value = binding.getValue();
                // Cubes with no services are not written, so an emptied binding disappears on the
                // next load.
                if (value.size() > 0) {
                    JSONArray jsValue = new JSONArray();
                    for (String item : value) {
                        jsValue.put(item);
                    }

                    jsResult.put(key, jsValue);
                }
            }
            AppLog.debugTagged("Fenriren", "saveUserBindService(): " + userId + ": " + jsResult);
            editor.putString(userId, jsResult.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing or empty entry gives an empty map. If parsing fails partway, the cubes read before
     * the error are still returned. Arrays with no elements are skipped, matching
     * saveUserBindings, which never writes them.
     */
    public static Map<String, List<String>> loadUserBindings(Context context, String userId) {
        Map<String, List<String>> result = new HashMap<>();
        SharedPreferences sp =
                context
                        .getApplicationContext()
                        .getSharedPreferences(SHORED_PREF_CUSTOMER_SERVICE, Context.MODE_PRIVATE);

        String settings = sp.getString(userId, null);
        AppLog.debugTagged("Fenriren", "getUserBindService(): " + "user:" + userId + ", settings: " + settings);
        if (!TextUtils.isEmpty(settings)) {
            try {
                JSONObject jsBinding = new JSONObject(settings);
                for (Iterator<String> it = jsBinding.keys(); it.hasNext(); ) {
                    String key = it.next();
                    JSONArray jsValue = jsBinding.getJSONArray(key);
                    if (jsValue.length() > 0) {
                        List<String> values = new ArrayList<>();
                        for (int i = 0; i < jsValue.length(); i++) {
                            // Each array element is expected to be a JSON string; the cast fails
                            // on any other type.
                            values.add((String) jsValue.get(i));
                        }
                        result.put(key, values);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns the raw "cube+partner" strings. A missing, empty or unparsable value gives an empty
     * list, or the entries read before a parse error.
     */
    public static List<String> loadDeviceList(Context ctx) {
        List<String> deviceList = new ArrayList<>();
        SharedPreferences sp =
                ctx.getApplicationContext()
                        .getSharedPreferences(SHORED_PREF_CUSTOMER_SERVICE, Context.MODE_PRIVATE);

        if (sp.contains(SHORED_PREF_DEVICE_LIST)) {
            String devices = sp.getString(SHORED_PREF_DEVICE_LIST, "");
            if (!TextUtils.isEmpty(devices)) {
                try {
                    JSONArray jsonArray = new JSONArray(devices);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        deviceList.add((String) jsonArray.get(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return deviceList;
    }

    /**
     * Joins the two parts with '+', e.g. ("c1","P7") gives "c1+P7"; loadSchema splits on the same
     * character to reverse it.
     */
    public static String buildDeviceKey(String deviceId, String partnerCode) {
        return String.format("%s+%s", deviceId, partnerCode);
    }

    /**
     * Overwrites the whole value under the key with a JSON array of objects, one per map, in list
     * order.
     */
    private static void saveServiceConfigList(
            Context context, String key, List<Map<String, Object>> serviceConfig)
            throws JSONException {
        SharedPreferences sp =
                context
                        .getApplicationContext()
                        .getSharedPreferences(SHORED_PREF_CUSTOMER_SERVICE, Context.MODE_PRIVATE);

        JSONArray jsService = new JSONArray();

        for (Map<String, Object> service : serviceConfig) {
            JSONObject jsServiceInfo = RuleWrapper.mapToJSON(service);
            jsService.put(jsServiceInfo);
        }

        sp.edit().putString(key, jsService.toString()).apply();
    }

    /**
     * Accepts either a single stored object, returned as a one-element list, or an array of
     * objects. Any other text, including the empty default, gives an empty list.
     */
    public static List<Map<String, Object>> loadServiceConfigList(Context context, String key) {
        List<Map<String, Object>> result = new ArrayList<>();

        SharedPreferences sp =
                context
                        .getApplicationContext()
                        .getSharedPreferences(SHORED_PREF_CUSTOMER_SERVICE, Context.MODE_PRIVATE);
        String data = sp.getString(key, "");
        AppLog.debugTagged("Fenriren", "getServiceConfigList(): " + data);
        try {
            Objects.requireNonNull(data);
            if (data.startsWith("{")) {
                JSONObject jsServiceInfo = new JSONObject(data);
                result.add(RuleWrapper.jsonToMap(jsServiceInfo));
            } else if (data.startsWith("[")) {
                JSONArray jsServiceInfo = new JSONArray(data);
                for (int i = 0; i < jsServiceInfo.length(); i++) {
                    result.add(RuleWrapper.jsonToMap(jsServiceInfo.getJSONObject(i)));
                }
            }
        } catch (NullPointerException | JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
