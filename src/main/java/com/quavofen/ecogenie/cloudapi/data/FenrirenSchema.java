/*
 * Maps a nested JSON schema document with Gson. The root holds three lists: per-user service
 * configurations, setup devices keyed by cube uuid, and the services bound to each cube uuid.
 * Every list field starts as an empty ArrayList, so an object built with the default constructor
 * never holds a null list until a value overwrites it.
 */
package com.quavofen.ecogenie.cloudapi.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FenrirenSchema {
    /**
     * Starts as an empty Schema, so reading schema.serviceConfigs needs no null check when built
     * by default.
     */
    @SerializedName("schema")
    public Schema schema = new Schema();

    public static class Schema {
        @SerializedName("line_fenriren")
        public List<LineFenriren> serviceConfigs = new ArrayList<>();

        @SerializedName("line_fenriren_setup_device")
        public List<SetupDevice> setupDevices = new ArrayList<>();

        @SerializedName("bound_services")
        public List<BoundService> boundServices = new ArrayList<>();
    }

    /**
     * One configuration entry with two configuration URIs and a partner code.
     */
    public static class LineFenriren {
        @SerializedName("user_id")
        public String userId;

        @SerializedName("data_uricode")
        public String dataUriCode;

        @SerializedName("partner_code")
        public String partnerCode;

        @SerializedName("conf_uri1")
        public String confUri1;

        @SerializedName("conf_uri2")
        public String confUri2;
    }

    /**
     * Ties a cube uuid to a partner code.
     */
    public static class SetupDevice {
        @SerializedName("cube_uuid")
        public String cubeUuid;

        @SerializedName("partner_code")
        public String partnerCode;
    }

    /**
     * Lists the service names bound to a single cube uuid.
     */
    public static class BoundService {
        @SerializedName("cube_uuid")
        public String cubeUuid;

        @SerializedName("services")
        public List<String> services = new ArrayList<>();
    }
}
