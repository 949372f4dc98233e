/*
 * Builds an AccessoryProfile from the data object of a profile response, copying the required
 * identity strings, the optional timestamps and a list of name/value attributes.
 */
package app.api.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quavofen.ecogenie.cloudapi.data.AccessoryProfile;

/**
 * This class parses the return accessory profile structure.
 */
public class AccessoryProfileParser extends ApiResultParser<AccessoryProfile> {

    @Override
    public AccessoryProfile parseData(JSONObject json) throws JSONException {
        AccessoryProfile profile = null;
        // An empty data object yields null instead of a profile.
        if (json.length() > 0) {
            profile = new AccessoryProfile();
            // getString makes these four keys required; a missing one throws JSONException and no
            // profile is returned.
            profile.deviceUuid = json.getString("device_uuid");
            profile.accessoryUuid = json.getString("accessory_uuid");
            profile.accessoryName = json.getString("accessory_name");
            profile.profileType = json.getString("profile_type");

            // Each timestamp is kept when present.
            if (json.has("created_time")) {
                profile.createdTime = json.optString("created_time");
            }
            if (json.has("modified_time")) {
                profile.modifiedTime = json.optString("modified_time");
            }

            // Put each attribute name-value pair into the profile
            JSONArray array = json.optJSONArray("attributes");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Each attribute entry must be an object with both name and value, or the
                    // whole parse fails.
                    JSONObject obj = array.getJSONObject(i);
                    profile.putAttribute(obj.getString("name"),
                            obj.getString("value"));
                }
            }
        }
        return profile;
    }
}
