/*
 * Converts a list of Modbus device descriptions to and from a JSON object holding a "devices"
 * array. Writing copies nine fields per device; reading builds each device from four constructor
 * values, then sets the rest with defaults for missing keys. Baud rate and server id travel as
 * strings in JSON and are parsed back to integers.
 */
package com.mirilin.lib.internal.parser.config;

import com.mirilin.lib.gateway.NDMeterGateway;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModbusDevicesConverter implements ConfigConverter<List<NDMeterGateway.ModbusDevice>> {

    @Override
    public JSONObject fromConfig(List<NDMeterGateway.ModbusDevice> list) throws Exception {

        JSONObject rootObj = new JSONObject();

        JSONArray array = new JSONArray();

        // Devices are written in list order; an empty list gives an empty array.
        for(int i =0; i< list.size();i++) {
            JSONObject obj = new JSONObject();
            obj.put("uuid", list.get(i).uuid);
            obj.put("model_name",list.get(i).modelName);
            obj.put("serial_number", list.get(i).serialNumber);
            obj.put("channel_index",list.get(i).channelIndex);
            obj.put("device_name", list.get(i).deviceName);
            obj.put("dev_id", list.get(i).deviceId);
            obj.put("serial_port",list.get(i).serialPort);
            // These two integers are written as decimal strings, which toConfig parses back with
            // Integer.parseInt.
            obj.put("baud_rate", String.valueOf(list.get(i).baudRate));
            obj.put("server_id", String.valueOf(list.get(i).serverId));
            array.put(obj);
        }

        rootObj.put("devices",array);

        return rootObj;
    }

    @Override
    public List<NDMeterGateway.ModbusDevice> toConfig(JSONObject root) throws Exception {

        List<NDMeterGateway.ModbusDevice> list = new ArrayList<>();

        // A missing "devices" array gives an empty list.
        JSONArray array = root.optJSONArray("devices");

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // An element that is not an object throws JSONException and ends the conversion.
                JSONObject obj = array.getJSONObject(i);

                NDMeterGateway.ModbusDevice device =
                        new NDMeterGateway.ModbusDevice(obj.optString("uuid"),
                                obj.optString("model_name"),
                                obj.optString("serial_number"),
                                obj.optInt("channel_index"));

                device.deviceName = obj.optString("device_name");
                // A missing or non-numeric dev_id reads as 0xFFFF, that is 65535.
                device.deviceId = obj.optInt("dev_id",0xFFFF);
                // A device without a serial port falls back to "/dev/ttyUSB0".
                device.serialPort = obj.optString("serial_port","/dev/ttyUSB0");
                // optString also turns a numeric JSON value into text, so both "9600" and 9600
                // parse to 9600, and a missing key gives -1; a non-numeric string throws
                // NumberFormatException, which is not caught here.
                device.baudRate = Integer.parseInt(obj.optString("baud_rate","-1"));
                device.serverId = Integer.parseInt(obj.optString("server_id","-1"));
                list.add(device);
            }
        }
        return list;

    }
}
