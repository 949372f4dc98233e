/*
 * The IR remote ("beep") accessory of the gateway stand-in (see GatewayStandIn): a plain stand-in
 * for the device, not its firmware. It holds a small IR code library (brands, each with models and
 * remotes; each model or remote is one code set of an air conditioner) and its own state: the code
 * set it is bound to and the air conditioner's settings it last sent. GatewayBroker hands it the
 * JSON commands the app publishes on <beep>/controllers; it answers on the beep's communication
 * channel as the device reports (bridle-device-id with its key map, query-brand, query-by-brand,
 * learn-by-identify states and candidates, the air conditioner's acks).
 */
package standin.gateway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayBeep {

    /** The bridle device id of an air conditioner (the one device type this beep controls). */
    public static final int AIR_CON = 65534;

    /** One code set of the library: an air conditioner model or remote of a brand. */
    public static class CodeSet {
        public final int id;
        public final String brand, model, remote;
        /** The capability mask the key map reports (modes, fan, swing, timer, temperature). */
        public final int capabilities;

        CodeSet(int id, String brand, String model, String remote, int capabilities) {
            this.id = id;
            this.brand = brand;
            this.model = model;
            this.remote = remote;
            this.capabilities = capabilities;
        }
    }

    /** The library the beep ships with. */
    public static final List<CodeSet> LIBRARY = Arrays.asList(
            new CodeSet(101, "Aoyama", "AY-22C", "RC-A1", 0xFFFA),
            new CodeSet(102, "Aoyama", "AY-28H", "RC-A2", 0xFFFA),
            new CodeSet(201, "Kitaura", "KT-100", "KR-5", 0xFFFA),
            new CodeSet(301, "Minegishi", "MG-S3", "MR-1", 0xFFFA));

    private static final String DATABASE_VERSION = "IRDB-1.0";
    // ac_config ids of the key map (see the app's BeepAirConConfig)
    private static final int POWER = 0x1300025, TEMPERATURE = 0x130000D, MODE = 0x13000B0, FAN = 0x13000A0;

    final String uuid;
    private int deviceId = AIR_CON;
    private CodeSet bound;
    private String learningBrand;
    private int power, temperature = 26, mode = 1, fan;

    GatewayBeep(String uuid) {
        this.uuid = uuid;
    }

    /** The code set the beep is bound to, or null. */
    public synchronized CodeSet getBound() {
        return bound;
    }

    /** Binds a code set as a set-up beep has it (the library's id). */
    public synchronized void bind(int codeSetId) {
        bound = find(codeSetId);
    }

    public synchronized boolean isPowerOn() {
        return power == 1;
    }

    /** The air conditioner's mode as the app numbers it (0 auto, 1 cooling, ... 4 wind). */
    public synchronized int getMode() {
        return mode;
    }

    /** Carries out one command and returns the messages the beep reports, in order. */
    synchronized List<JSONObject> command(JSONObject json) throws JSONException {
        String action = json.getString("action");
        List<JSONObject> out = new ArrayList<>();
        switch (action) {
            case "bridle-device-id":
                if (json.has("value")) {
                    int id = json.getInt("value");
                    if (json.optInt("reset") == 1 || id != deviceId) {
                        bound = null;
                        power = 0;
                    }
                    deviceId = id;
                }
                out.add(keyMap());
                break;
            case "query-brand": {
                TreeSet<String> brands = new TreeSet<>();
                for (CodeSet c : LIBRARY) {
                    brands.add(c.brand);
                }
                out.add(reply(action, 3).put("brand_list", new JSONArray(brands)));
                break;
            }
            case "query-by-brand": {
                String brand = json.optString("brand_name");
                JSONArray models = new JSONArray(), remotes = new JSONArray(), candidates = new JSONArray();
                for (CodeSet c : LIBRARY) {
                    if (c.brand.equalsIgnoreCase(brand)) {
                        models.put(c.model);
                        remotes.put(c.remote);
                        candidates.put(c.id);
                    }
                }
                out.add(reply(action, 3).put("brand_name", brand).put("model_list", models)
                        .put("remote_list", remotes).put("candidate_list", candidates));
                break;
            }
            case "learn-by-identify":
                if (json.has("brand_name")) {
                    // Waiting for the remote's signal (1), signal taken (2), the code sets of the
                    // brand ("Others": of every brand) that can send it (3).
                    learningBrand = json.getString("brand_name");
                    out.add(reply(action, 1));
                    out.add(reply(action, 2));
                    JSONArray candidates = new JSONArray();
                    for (CodeSet c : LIBRARY) {
                        if ("Others".equals(learningBrand) || c.brand.equalsIgnoreCase(learningBrand)) {
                            candidates.put(c.id);
                        }
                    }
                    out.add(reply(action, 3).put("candidate_list", candidates));
                } else if (json.optInt("value") == 65535) {
                    // interrupted: back to the start
                    learningBrand = null;
                    out.add(reply(action, 4));
                }
                break;
            case "confirm-by-identify":
            case "confirm-by-brand":
                bound = find(json.getInt("value"));
                out.add(keyMap());
                break;
            case "confirm-by-brand-model":
            case "confirm-by-brand-remote":
                for (CodeSet c : LIBRARY) {
                    if (c.brand.equalsIgnoreCase(json.optString("brand_name"))
                            && (c.model.equals(json.optString("model_name")) || c.remote.equals(json.optString("remote_name")))) {
                        bound = c;
                    }
                }
                out.add(keyMap());
                break;
            case "air-conditioner-power":
            case "air-conditioner-temperature":
            case "air-conditioner-mode":
            case "air-conditioner-volume":
                // Without a code set there is nothing to send: the beep reports an error (3).
                if (bound == null) {
                    out.add(reply(action, 3));
                    break;
                }
                int value = json.getInt("value");
                if (action.endsWith("power")) {
                    power = value;
                } else if (action.endsWith("temperature")) {
                    temperature = value;
                } else if (action.endsWith("mode")) {
                    mode = value;
                } else {
                    fan = value;
                }
                out.add(reply(action, 1));
                out.add(keyMap());
                break;
            default:
                out.add(reply(action, json.optInt("value", 3)));
                break;
        }
        return out;
    }

    private static CodeSet find(int id) {
        for (CodeSet c : LIBRARY) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    private static JSONObject reply(String action, int value) throws JSONException {
        return new JSONObject().put("action", action).put("value", value);
    }

    /** The bridle state: device id, model, library version and one key entry per bound code set. */
    private JSONObject keyMap() throws JSONException {
        JSONArray keys = new JSONArray();
        if (bound != null) {
            JSONArray config = new JSONArray()
                    .put(new JSONObject().put("id", POWER).put("value", power))
                    .put(new JSONObject().put("id", TEMPERATURE).put("value", temperature))
                    .put(new JSONObject().put("id", MODE).put("value", mode))
                    .put(new JSONObject().put("id", FAN).put("value", fan));
            keys.put(new JSONObject().put("index", bound.capabilities).put("description", bound.brand + " " + bound.model)
                    .put("ac_config", config));
        }
        return new JSONObject().put("action", "bridle-device-id").put("bridle_device_id", deviceId)
                .put("model_name", bound != null ? bound.model : "Air Con").put("database_version", DATABASE_VERSION)
                .put("value", keys);
    }
}
