/*
 * Same parse as ServiceAreaIdDefaultParser: service_area_id is optional and read as a long, with
 * the boxed field left at -1 when the key is missing.
 */
package app.parser.servicearea;

import app.api.parser.ApiResultParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceAreaIdParser extends ApiResultParser<ServiceAreaIdParser.ServiceAreaId> {

    @Override
    public ServiceAreaId parseData(JSONObject json) throws JSONException {
        ServiceAreaId serviceAreaId = new ServiceAreaId();
        if (json.has("service_area_id")) {
            serviceAreaId.serviceAreaId = json.getLong("service_area_id");
        }
        return serviceAreaId;
    }

    public static class ServiceAreaId {
        public Long serviceAreaId = -1L;
    }
}
