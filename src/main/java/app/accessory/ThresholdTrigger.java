/*
 * Holds a threshold reading and the rule that fired it, and turns them into display text.
 * parseJson fills value, triggered and trigger from a JSON object. trigger becomes a list whose
 * first element is a map holding "value" (the trigger values) and optionally "trigger_reason" and
 * "operator". getTriggerReason reads that first map, and isOutside checks its answer for
 * "outside". formatValue (temperature) and describe (percentage) print the value and, for an
 * outside rule with both bounds, add a localized range built from the GT and LT entries.
 */
package app.accessory;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.quavofen.nextenergy.R;
import com.mirilin.rulesengine.RuleWrapper;
import com.mirilin.rulesengine.TriggerValue;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThresholdTrigger {

    @SerializedName("value")
    double value;


    @SerializedName("triggered")
    boolean triggered = false;

    @SerializedName("trigger")
    List<Object> trigger;

    /**
     * Keys missing from the JSON leave fields unchanged, so value stays 0.0, triggered false and
     * trigger null unless they are present. A trigger object is wrapped as a one-element list. A
     * trigger array replaces the list only when it is non-empty, so an empty array leaves trigger
     * as it was.
     */
    public void parseJson(String jsonString) throws JSONException {
        JSONObject jsonObj = new JSONObject(jsonString);
        JSONArray jsonArr;

        Iterator keys = jsonObj.keys();
        while (keys.hasNext()) {
            String fieldName = (String) keys.next();

            if (fieldName.equals("value")) {
                value = jsonObj.getDouble(fieldName);
            } else if (fieldName.equals("triggered")) {
                triggered = jsonObj.getBoolean(fieldName);
            } else if (fieldName.equals("trigger")) {
                if (jsonObj.get(fieldName) instanceof JSONObject) {
                    JSONObject obj = jsonObj.getJSONObject("trigger");
                    trigger = new ArrayList<>();
                    Map<String, Object> map = RuleWrapper.toMap(obj);
                    trigger.add(map);
                } else if (jsonObj.get(fieldName) instanceof JSONArray) {
                    jsonArr = jsonObj.getJSONArray("trigger");
                    if (jsonArr.length() > 0) {
                        trigger = RuleWrapper.toList(jsonArr);
                    }
                }
            }
        }
    }

    public List<TriggerValue> getTriggerValues() {
        // Assumes trigger is non-null and non-empty; only the first element's "value" entry is
        // read.
        Map<String, Object> map = (Map<String, Object>)trigger.get(0);
        return (List<TriggerValue>)map.get("value");
    }

    public Double getValue() {
        return value;
    }

    public boolean isOutside() {
        final String outsideString = "outside";
        String triggerReason = getTriggerReason();
        return outsideString.equals(triggerReason);
    }

    /**
     * An explicit "trigger_reason" wins. Otherwise a single trigger value gives its first item as
     * the reason, and two values with operator "or" mean "outside". Any other shape, or a null
     * trigger, yields null.
     */
    public String getTriggerReason() {
        if (null != trigger) {
            Map<String, Object> map = (Map<String, Object>)trigger.get(0);
            List<TriggerValue> triggerValues = (List<TriggerValue>)map.get("value");
            String reason = (String)map.get("trigger_reason");
            if (null != reason) {
                return reason;
            } else {
                if (triggerValues.size() == 1) {
                    return (String)triggerValues.get(0).get(0);
                } else if (triggerValues.size() == 2 && "or".equals(((Map<String, Object>)trigger.get(0)).get("operator"))) {
                    return "outside";
                }
            }
        }
        return null;
    }

    public String formatValue(Context context, boolean isNSW) {
        StringBuilder sbValue = new StringBuilder();
        if (isNSW) {
            String unit = Character.toString('\u00B0') + "F";
            // Celsius to Fahrenheit, for example 25.0 gives 25*9/5+32 = 77.0, printed "77.0°F".
            // DecimalFormat uses the default locale, so the decimal separator can differ.
            double tempInF = getValue() * 9 / 5 + 32;
            DecimalFormat df = new DecimalFormat("0.0");
            sbValue.append(df.format(tempInF) + unit);
        } else {
            String unit = Character.toString('\u00B0') + "C";
            DecimalFormat df = new DecimalFormat("0.0");
            sbValue.append(df.format(getValue()) + unit);
        }

        if (isOutside()) {
            String keyLT;
            Integer tempLT = null;
            Integer tempGT = null;
            List<TriggerValue> triggerValues = getTriggerValues();
            // Only the first entry of each map is read. Key "GT" fills tempGT and "LT" fills
            // tempLT; a later entry with the same key overwrites the earlier one, and the cast
            // expects Integer values.
            for (HashMap map : triggerValues) {
                Map.Entry entry = (Map.Entry) map.entrySet().iterator().next();
                keyLT = (String) entry.getKey();
                if (keyLT.equals("GT")) {
                    tempGT = (Integer) entry.getValue();
                } else if (keyLT.equals("LT")) {
                    tempLT = (Integer) entry.getValue();
                }
            }
            String unitC = Character.toString('\u00B0') + "C";
            String unitF = Character.toString('\u00B0') + "F";
            // The range text is added only when both bounds were found; otherwise the output is
            // just the formatted value.
            if (tempLT != null && tempGT != null) {
                String unit;
                if (isNSW) {
                    // Converted in floating point and rounded here. For example, 21 gives 69.8,
                    // which rounds to 70.
                    tempLT = (int) Math.round(tempLT * 9 / 5.0 + 32);
                    tempGT = (int) Math.round(tempGT * 9 / 5.0 + 32);
                    unit = unitF;
                } else {
                    unit = unitC;
                }
                // The bounds go in LT first, then GT, into the outside-condition string. That text
                // is wrapped by the general trigger-condition string and appended in parentheses
                // after two tabs.
                String outsideValue = String.format(context.getString(R.string.str_notification_trigger_condition_outside),
                        String.valueOf(Math.round(tempLT)) + unit,
                        String.valueOf(Math.round(tempGT)) + unit);
                sbValue.append("\t\t(" + String.format(context.getString(R.string.str_notification_trigger_condition), outsideValue) + ")");
            }
        }


        return sbValue.toString();
    }

    /**
     * Same layout as formatValue, but for a percentage with no unit conversion: for example 45.26
     * prints as "45.3%", and the bounds print as whole percents. String.format uses the default
     * locale here too.
     */
    public String describe(Context context) {
        StringBuilder sbValue = new StringBuilder();
        sbValue.append(String.format("%.1f%s", getValue(), "%")); // getValue() returns a percent number
        if (isOutside()) {
            String keyLT;
            Integer tempLT = null;
            Integer tempGT = null;
            List<TriggerValue> triggerValues = getTriggerValues();
            for (HashMap map : triggerValues) {
                Map.Entry entry = (Map.Entry) map.entrySet().iterator().next();
                keyLT = (String) entry.getKey();
                if (keyLT.equals("GT")) {
                    tempGT = (Integer) entry.getValue();
                } else if (keyLT.equals("LT")) {
                    tempLT = (Integer) entry.getValue();
                }
            }
            if (tempLT != null && tempGT != null) {
                String unit = "%";
                String outsideValue = String.format(context.getString(R.string.str_notification_trigger_condition_outside),
                        String.valueOf(Math.round(tempLT)) + unit,
                        String.valueOf(Math.round(tempGT)) + unit);
                sbValue.append("\t\t(" + String.format(context.getString(R.string.str_notification_trigger_condition), outsideValue) + ")");
            }
        }
        return sbValue.toString();
    }
}
