/*
 * Base for response parsers: parse reads the status/message/data envelope and hands the data
 * object to the subclass's parseData, which builds the typed payload.
 */
package app.api.parser;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.AppLog;
public abstract class ApiResultParser<T> {

    public ApiResult<T> parse(JSONObject json) throws IOException, JSONException {
        AppLog.debug("ApiResultParser::parse(): " + json.toString());

        // All three envelope keys are required; a missing one throws JSONException before
        // parseData runs.
        int status = json.getInt("status");
        String message = json.getString("message");
        JSONObject data = json.getJSONObject("data");

        ApiResult<T> result = new ApiResult<T>();
        result.setStatus(status);
        result.setMessage(message);
        result.setData(parseData(data));
        return result;
    }

    public abstract T parseData(JSONObject json) throws JSONException;
}
