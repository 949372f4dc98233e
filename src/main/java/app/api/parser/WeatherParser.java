/*
 * Parses a weather data object into WeatherData: the update date, the sunrise and sunset times,
 * and a day and a night Condition. A missing section or an unparseable date raises ParseException.
 * parseData catches it, logs it and returns an empty WeatherData, while a JSONException still
 * propagates to the caller.
 */
package app.api.parser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.quavofen.ecogenie.cloudapi.data.WeatherData;
import com.quavofen.ecogenie.cloudapi.data.WeatherData.Condition;

import app.log.AppLog;
/**
 * This class will parse the weather data received from cloud.
 */
public class WeatherParser extends ApiResultParser<WeatherData> {

    /**
     * Shared by every parse call on this instance; SimpleDateFormat keeps state while parsing, so
     * one instance should not be used from several threads at once.
     */
    private SimpleDateFormat dateFormat;

    public WeatherParser() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.getDefault());
    }

    private long parseDate(JSONObject json, String key) throws ParseException {
        // Returns epoch milliseconds; a missing key yields the text "undefine", which fails the
        // pattern and throws ParseException.
        return dateFormat.parse(json.optString(key, "undefine")).getTime();
    }

    private Condition parseForecastPart(JSONObject json) throws ParseException {
        if (!json.has("Icon") || !json.has("IconPhrase")) {
            throw new ParseException("Missing \"Icon\"/\"IconPhrase\" object.", -1);
        }

        Condition condition = new Condition();
        condition.setCondition(json.optInt("Icon", -1), json.optString("IconPhrase", null));
        // optDouble gives NaN and optInt gives 0 for missing keys.
        condition.setScale((float) json.optDouble("HoursOfRain"));
        condition.setLevel(json.optInt("PrecipitationProbability"));
        condition.setMode(json.optInt("ThunderstormProbability"));
        condition.setOffset(json.optInt("RainProbability"));

        return condition;
    }

    @Override
    public WeatherData parseData(JSONObject json) throws JSONException {
        WeatherData weather = new WeatherData();
        try {
            weather.setLastUpdate(parseDate(json, "Date"));
            if (!json.has("Sun")) {
                throw new ParseException("Missing \"Sun\" object.", -1);
            }
            // has only checks that the key is present: if Sun is not an object, getJSONObject
            // throws JSONException, which the catch below does not handle.
            weather.setDaytimeRange(parseDate(json.getJSONObject("Sun"), "Rise"),
                    parseDate(json.getJSONObject("Sun"), "Set"));
            if (!json.has("Day") || !json.has("Night")) {
                throw new ParseException("Missing \"Day\"/\"Night\" object.", -1);
            }
            weather.setConditions(parseForecastPart(json.getJSONObject("Day")),
                    parseForecastPart(json.getJSONObject("Night")));
        } catch (ParseException e) {
            AppLog.debugTagged("WeatherParser", "weather api parse error: " + e);
            weather = new WeatherData();   // empty weather data
        }
        return weather;
    }

}
