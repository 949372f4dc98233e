/*
 * Reads the data object of a user query into a DeviceRegistration, requiring each scalar field and
 * the app_uuid array; an empty object gives null.
 */
package app.api.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quavofen.ecogenie.cloudapi.data.DeviceRegistration;

/**
 * This class parses the return user data structure.
 */
public class UserParser extends ApiResultParser<DeviceRegistration> {

    @Override
    public DeviceRegistration parseData(JSONObject json) throws JSONException {
        DeviceRegistration user = null;
        if (json.length() > 0) {
            user = new DeviceRegistration();
            // Each getString here throws JSONException when its key is missing, which aborts the
            // parse.
            user.uuid = json.getString("user_id");
            user.category = json.getString("mode");
            user.token = json.getString("email");
            user.region = json.getString("username");
            user.lastUpdated = json.getString("picture");
            // Required field; its value is not kept
            json.getString("created_time");
            user.parentId = json.getString("modified_time");

            JSONArray apps = json.getJSONArray("app_uuid");
            if (apps != null) {
                String[] appIds = new String[apps.length()];
                for (int i = 0; i < apps.length(); i++) {
                    // optString turns non-string entries into text, so 42 becomes "42", and the
                    // array order is kept.
                    appIds[i] = apps.optString(i);
                }
                user.appIds = appIds;
            }
        }
        return user;
    }
}
