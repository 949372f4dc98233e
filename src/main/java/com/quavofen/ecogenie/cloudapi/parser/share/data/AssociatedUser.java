package com.quavofen.ecogenie.cloudapi.parser.share.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps only serviceAreaId. The constructor throws JSONException if any of the five keys is
 * missing or not convertible.
 */
public class AssociatedUser {
    public int serviceAreaId;

    public AssociatedUser(JSONObject obj) throws JSONException {
        // the other fields are only required to be present; a missing one throws JSONException
        obj.getString("associate_user_id");
        obj.getString("associate_username");
        obj.getString("associate_email");
        this.serviceAreaId = obj.getInt("service_area_id");
        obj.getInt("user_role_id");
    }
}
