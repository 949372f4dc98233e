/*
 * Parses a user-profile cloud response into a MiriLinUserOutput: status and message are always
 * copied, and on status 200 the "data" object is read into a DeviceRegistration whose fields take
 * the profile keys as assigned below. JSON errors are swallowed when status is not 200, leaving
 * output with no data, but raised as JsonParseException when it is. A root that fails to parse
 * leaves status 0, so that error is swallowed too. IO errors are printed and rethrown.
 */
package com.quavofen.nextenergy.jsonparser;

import app.log.AppLog;
import com.google.gson.JsonParseException;
import com.mirilin.lib.parser.jsonparser.JsonParser;
import com.quavofen.ecogenie.cloudapi.data.DeviceRegistration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UserJsonParser extends JsonParser{

    private final String TAG = "UserJsonParser";
    /**
     * Inner class, so it is created through a parser instance; user stays null unless setData
     * runs.
     */
    public class MiriLinUserOutput extends NDCloudResponse{
        private DeviceRegistration user = null;
        @Override
        public <T> T getData() {
            // Unchecked cast; T must be DeviceRegistration or a supertype at the caller.
            return (T)this.user;
        }
        public void setData(DeviceRegistration devreg) {
            this.user = devreg;
        }
    }

    @Override
    public Object parse(InputStream hs) throws IOException,JsonParseException{
        MiriLinUserOutput nd_response = new MiriLinUserOutput();
        StringBuilder sb = new StringBuilder(2048);
        BufferedReader in = new BufferedReader(new InputStreamReader(hs));

        try {
            String nextLine = null;

            while ((nextLine = in.readLine()) != null) {
                sb.append(nextLine);
            }

            String devregex = sb.toString();
            // Transfer JSON output to cloud response
            org.json.JSONObject json = new org.json.JSONObject(devregex);
            nd_response.status = json.optInt("status");
            nd_response.message = json.optString("message");
            AppLog.debugTagged(TAG, "UserJsonParse: " + json.toString());

            if (nd_response.status == 200) {
                org.json.JSONObject data_obj = json.getJSONObject("data");
                // getJSONObject throws rather than returning null. A missing data object fails
                // the parse with a JsonParseException.
                if (data_obj != null) {
                    DeviceRegistration devreg = new DeviceRegistration();
                    // user info
                    devreg.uuid = data_obj.getString("user_id");
                    // Each key is stored in the field named on the left as written; getString
                    // makes every one of these keys required.
                    devreg.category = data_obj.getString("mode");
                    devreg.token = data_obj.getString("email");
                    devreg.region = data_obj.getString("username");
                    devreg.lastUpdated = data_obj.getString("picture");
                    // The value is discarded, but getString still makes "created_time" required.
                    data_obj.getString("created_time");
                    devreg.parentId =  data_obj.getString("modified_time");

                    String[] app_user_string = null;
                    // "app_uuid" is required and must be an array; for ["a1","b2"] appIds becomes
                    // a two-element array in the same order.
                    org.json.JSONArray app_arr_obj = data_obj.getJSONArray("app_uuid");
                    if(app_arr_obj != null){
                        // The JSON length fixes the array size, so an empty JSON array gives a
                        // zero-length array, not null.
                        app_user_string = new String[app_arr_obj.length()];
                        for(int i = 0; i < app_arr_obj.length(); i++){
                            app_user_string[i] = app_arr_obj.optString(i);
                        }
                        devreg.appIds = app_user_string;
                    }

                    nd_response.setData(devreg);
                }
            }
        } catch(java.io.IOException e) {
            e.printStackTrace();
            throw e;
        } catch(org.json.JSONException e) {
            e.printStackTrace();
            // Only a 200 status turns a JSON error into a JsonParseException; for any other status
            // the status and message already read are returned.
            if (nd_response.status == 200) {
                throw new JsonParseException(e);
            }
        }

        return nd_response;
    }
}
