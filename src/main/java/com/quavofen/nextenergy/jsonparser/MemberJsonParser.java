/*
 * Collects the whole body into one string, reads status and message with org.json, and only for
 * status 200 lets Gson bind each element of data.member_list to a Member. Gson binds into a
 * fixed-size array, which is then copied into an ArrayList so callers can add to or remove from
 * the list. A JSONException, including a 200 body that lacks data or member_list, ends as status 0
 * with no list. A Gson binding error is thrown to the caller. The stream is closed once the try
 * block is reached, whatever the outcome.
 */
package com.quavofen.nextenergy.jsonparser;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.mirilin.lib.parser.jsonparser.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a service area's member list {status, message, data:{member_list:[member]}} into a MemberList.
 * The list is set only for status 200.
 */
public class MemberJsonParser extends JsonParser {

    /**
     * Gson fills these fields by the serialized names; a key missing from an element leaves null
     * for the strings, false for allow and 0 for service_area_id.
     */
    public static class Member {
        @SerializedName("user_id")
        String user_id;
        @SerializedName("username")
        String username;
        @SerializedName("email")
        String email;
        @SerializedName("allow")
        boolean allow;
        @SerializedName("service_area_id")
        long service_area_id;

        public String userID() {
            return user_id;
        }

        public String userName() {
            return username;
        }

        public String email() {
            return email;
        }

        public boolean allow() {
            return allow;
        }

        /**
         * Changes only this object's flag; nothing here reports it elsewhere.
         */
        public void updateAllow(boolean allow) {
            this.allow = allow;
        }

        public long servAreaID() {
            return service_area_id;
        }
    }

    public static class MemberList extends NDCloudResponse {
        List<Member> data = null;

        @Override
        public <T> T getData() {
            // Unchecked cast: the caller's target type decides T, so assigning the list to any
            // other type fails at the caller with a ClassCastException; null comes back unless the
            // status was 200.
            return (T) data;
        }
    }

    @Override
    public MemberList parse(InputStream hs) throws IOException, JsonParseException {
        MemberList list = new MemberList();
        StringBuilder sb = new StringBuilder();
        BufferedReader in = new BufferedReader(new InputStreamReader(hs));
        String line;
        while ((line = in.readLine()) != null) {
            sb.append(line);
        }
        try {
            org.json.JSONObject json = new org.json.JSONObject(sb.toString());
            list.status = json.optInt("status");
            list.message = json.optString("message");
            if (list.status == 200) {
                // Either missing key throws JSONException, which the catch below turns into status
                // 0 even though the body said 200.
                org.json.JSONArray arr = json.getJSONObject("data").getJSONArray("member_list");
                list.data = new ArrayList<>(Arrays.asList(new Gson().fromJson(arr.toString(), Member[].class)));
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
            list.status = 0;
        } finally {
            hs.close();
        }
        return list;
    }
}
