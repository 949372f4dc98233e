package app.api.parser;

import com.google.gson.Gson;
import com.quavofen.ecogenie.cloudapi.data.FenrirenSchema;

import org.json.JSONException;
import org.json.JSONObject;

public class SchemaParser extends ApiResultParser<FenrirenSchema> {

    @Override
    public FenrirenSchema parseData(JSONObject json) throws JSONException {
        // Re-serializes the org.json object so Gson can map its fields onto FenrirenSchema.
        return new Gson().fromJson(json.toString(), FenrirenSchema.class);
    }
}
