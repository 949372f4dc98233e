/*
 * Parses the optional device_list array into a DeviceList holding one empty Device per entry, so
 * callers can only count the devices. An absent key yields an empty list.
 */
package app.parser.member;

import app.api.parser.ApiResultParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListParser extends ApiResultParser<DeviceListParser.DeviceList> {

    @Override
    public DeviceList parseData(JSONObject json) throws JSONException {
        DeviceList deviceList = new DeviceList();
        if (json.has("device_list")) {
            JSONArray jsonArray = json.getJSONArray("device_list");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                DeviceList.Device device = new DeviceList.Device();

                // values are read but not stored
                jsonObject.getString("device_uuid");
                // Both reads still throw JSONException when an entry lacks the key, so one
                // malformed entry fails the whole parse.
                jsonObject.getString("device_name");

                deviceList.devices.add(device);
            }
        }
        return deviceList;
    }

    public static class DeviceList {

        public List<Device> devices = new ArrayList<>(0);

        public static class Device {
        }
    }
}
