/*
 * Parses a cloud response holding a status, a message and, on status 200, a "data.list" array of
 * service areas. The envelope is read with org.json, then the list is serialised again and handed
 * to Gson, which fills ServiceArea fields by their SerializedName keys. A JSON failure sets status
 * to 0 and leaves data null; a Gson mapping error propagates as a JsonParseException.
 */
package com.quavofen.nextenergy.jsonparser;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mirilin.lib.parser.jsonparser.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ServAreasJsonParser extends JsonParser{
    /**
     * Fields are package-private and filled by Gson reflection; only name and id have accessors.
     */
    public static class ServiceArea {
        @SerializedName("area_name")
        String area_name;
        @SerializedName("gps")
        String gps;
        @SerializedName("area_address")
        String area_address;
        @SerializedName("service_area_id")
        long service_area_id;
        @SerializedName("area_picture")
        String area_picture;

        public String area_name() {
            return this.area_name;
        }

        public long service_area_id() {
            return this.service_area_id;
        }
    }

    /**
     * Inner, non-static class, so each instance needs an enclosing parser; parse creates it
     * through its own instance.
     */
    public class ServiceAreaList extends NDCloudResponse {
        List<ServiceArea> data = null;
        @Override
        public <T> T getData() {
            // Unchecked cast: the caller picks T, and anything other than a List of ServiceArea
            // fails at the caller's assignment.
            return (T)this.data;
        }
        /**
         * Copies the array into a new list, replacing any earlier data; a null array throws
         * NullPointerException in the for-each.
         */
        public void setData(ServiceArea[] serv_obj_arr) {
            data = new ArrayList<ServiceArea>();
            for (ServiceArea serv : serv_obj_arr) {
                data.add(serv);
            }
        }
    }

    @Override
    public Object parse(InputStream hs) throws IOException,JsonParseException{
        ServiceAreaList data = new ServiceAreaList();
        StringBuilder sb = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(hs));

        try {
            String nextLine = null;
            while ((nextLine = in.readLine()) != null) {
                sb.append(nextLine);
            }
            String response = sb.toString();

            org.json.JSONObject json = new org.json.JSONObject(response);
            data.status = json.optInt("status");
            data.message = json.optString("message");
            if (data.status == 200) {
                org.json.JSONObject data_obj = json.getJSONObject("data");
                org.json.JSONArray obj_arr = data_obj.getJSONArray("list");
                data.setData(new Gson().fromJson(obj_arr.toString(), ServiceArea[].class));
            }

        } catch (java.io.IOException e) {
            e.printStackTrace();
        } catch (org.json.JSONException e) {
            e.printStackTrace();
            // Resetting status keeps a 200 read from the envelope from being reported when data or
            // list was missing or malformed; message keeps what was read.
            data.status = 0;
        }

        return data;
    }
}
