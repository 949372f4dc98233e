/*
 * Builds a ThresholdRule from the data object, giving each missing field a default.
 */
package app.api.parser;

import org.json.JSONException;
import org.json.JSONObject;

import com.quavofen.ecogenie.cloudapi.data.ThresholdRule;

/**
 * This class is the parser for threshold query.
 */
public class ThresholdParser extends ApiResultParser<ThresholdRule> {

    private String parseDataCategory(JSONObject json) {
        if (json.has("period_length")) {
            // The category is read only when period_length exists, and falls back to DAYS_AVG; for
            // example, {"threshold":5} yields category "", period type "", length 0 and threshold
            // 5.
            return json.optString("data_category", ThresholdRule.PeriodType.DAYS_AVG.toString());
        }
        return "";
    }

    @Override
    public ThresholdRule parseData(JSONObject json) throws JSONException {
        return new ThresholdRule(parseDataCategory(json),
                json.optString("period_type", ""),
                json.optInt("period_length", 0),
                json.optInt("threshold", 0));
    }
}
