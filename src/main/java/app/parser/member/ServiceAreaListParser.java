/*
 * Parses the service areas the user belongs to, each with its devices, plus any invitations. The
 * top-level service_area_list and invitation_list are optional. Inside an area every key read,
 * including device_list, is required, so one incomplete area throws JSONException for the whole
 * response.
 */
package app.parser.member;

import app.api.parser.ApiResultParser;

import app.log.AppLog;
import com.quavofen.ecogenie.cloudapi.parser.share.data.InvitationData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceAreaListParser extends ApiResultParser<ServiceAreaListParser.ServiceAreaList> {

    @Override
    public ServiceAreaList parseData(JSONObject json) throws JSONException {
        // Logs the entire response body before parsing.
        AppLog.debugTagged("ServiceAreaResultParser", json.toString());

        ServiceAreaList data = new ServiceAreaList();
        if (json.has("service_area_list")) {

            JSONArray jsonArray = json.getJSONArray("service_area_list");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                ServiceAreaList.ServiceArea serviceArea = new ServiceAreaList.ServiceArea();
                serviceArea.serviceAreaId = jsonObject.getInt("service_area_id");
                serviceArea.userRoleId = jsonObject.getInt("user_role_id");
                serviceArea.ownerName = jsonObject.getString("owner_name");
                serviceArea.memberCount = jsonObject.getInt("member_count");

                // getJSONArray throws when device_list is absent, so an area with no devices needs
                // an empty array.
                JSONArray deviceArray = jsonObject.getJSONArray("device_list");
                for (int j = 0; j < deviceArray.length(); j++) {
                    ServiceAreaList.ServiceAreaDevice serviceAreaDevice = new ServiceAreaList.ServiceAreaDevice();
                    serviceAreaDevice.uuid = deviceArray.getJSONObject(j).getString("device_uuid");
                    serviceAreaDevice.name = deviceArray.getJSONObject(j).getString("device_name");
                    serviceArea.devices.add(serviceAreaDevice);
                }

                data.serviceAreas.add(serviceArea);
            }
        }

        if (json.has("invitation_list")) {

            JSONArray jsonArray = json.getJSONArray("invitation_list");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // Invitations here are built by InvitationData's own JSONObject constructor rather
                // than field by field as in MemberListParser, so which keys are read depends on
                // that class.
                InvitationData invitationData = new InvitationData(jsonObject);
                data.invitations.add(invitationData);
            }
        }
        return data;
    }

    public static class ServiceAreaList {
        public List<ServiceArea> serviceAreas = new ArrayList<>(0);
        public List<InvitationData> invitations = new ArrayList<>(0);

        public static class ServiceArea {
            public int serviceAreaId;
            public int userRoleId;
            public String ownerName;
            public int memberCount;
            public List<ServiceAreaDevice> devices = new ArrayList<>(0);
        }

        public static class ServiceAreaDevice {
            public String uuid;
            public String name;
        }
    }
}
