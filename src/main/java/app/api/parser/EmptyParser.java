package app.api.parser;

import org.json.JSONObject;

/**
 * This class is the dummy parser that ignores the data part of the response.
 */
public class EmptyParser extends ApiResultParser<Void> {

    @Override
    public Void parseData(JSONObject json) {
        // Always null, so callers get only the status and message.
        return null;
    }

}
