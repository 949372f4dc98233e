/*
 * Reads the optional service_area_id as a long. When the key is absent the boxed field keeps -1,
 * so -1 marks a response without an id, and the field is never null after parsing.
 */
package app.parser.servicearea;

import app.api.parser.ApiResultParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceAreaIdDefaultParser extends ApiResultParser<ServiceAreaIdDefaultParser.ServiceAreaIdDefaultResult> {

    public static class ServiceAreaIdDefaultResult {
        public Long serviceAreaId = -1L;
    }

    @Override
    public ServiceAreaIdDefaultResult parseData(JSONObject json) throws JSONException {
        ServiceAreaIdDefaultResult data = new ServiceAreaIdDefaultResult();

        if (json.has("service_area_id")) {
            data.serviceAreaId = json.getLong("service_area_id");
        }

        return data;
    }
}
