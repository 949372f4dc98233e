/*
 * Builds preset sensor rules and reads their bounds back. Each builder method creates a trigger
 * with an LT and a GT bound joined by "or" and the reason "outside". It then attaches
 * push-notification, publish-mqtt and db-insert actions that reuse the trigger's value list.
 * getThermoOutSideBounds does the reverse: it scans a list of rules for the first one shaped like
 * such a trigger and turns its LT and GT values into a ThermoThreshold.
 */
package com.mirilin.rulesengine;

import com.mirilin.rulesengine.action.SensorDataAction;

import java.util.List;
import java.util.Map;

public class RulesUtil {
    /**
     * Returns a humidity rule for the sensor; a call with 30 and 70 yields trigger values
     * [{LT:30},{GT:70}] with operator "or".
     */
    static public SingleRule humidityOutSide(String sensor_id, int lt_bounder, int gt_bounder) {
        SingleRule rule = new SingleRule();

        // if - then
        Trigger trigger = new Trigger(sensor_id, "ff01", "10");
        trigger.addValue(new TriggerValue("LT", lt_bounder));
        trigger.addValue(new TriggerValue("GT", gt_bounder));
        trigger.setOperator("or");
        trigger.setMode(RuleSchema.TRIGGER_MODES.IN_STATE);
        trigger.setReason("outside");
        // The trigger must be attached before the actions are built, because each action reads its
        // value list back through rule.getTrigger().
        rule.setTrigger(trigger);

        //
        // preset actions associated with this rule
        //
        SensorDataAction ndAction = new SensorDataAction("push-notification");
        ndAction.putParam("operator", "or");
        // The action gets the trigger's own list, not a copy, since getValue returns the field, so
        // values added to the trigger later also show up in these params.
        ndAction.putParam("value", rule.getTrigger().getValue());
        ndAction.setOverrideMode(RuleSchema.OVERRIDE_MODES.IN_STATE);
        ndAction.putParam("trigger_reason", "outside");
        rule.addAction(ndAction);

        ndAction = new SensorDataAction("publish-mqtt");
        ndAction.putParam("operator", "or");
        ndAction.putParam("value", rule.getTrigger().getValue());
        // Only the MQTT action uses the always override mode; the notification and database
        // actions use in-state.
        ndAction.setOverrideMode(RuleSchema.OVERRIDE_MODES.ALWAYE);
        ndAction.putParam("trigger_reason", "outside");
        rule.addAction(ndAction);

        ndAction = new SensorDataAction("db-insert");
        ndAction.putParam("operator", "or");
        ndAction.putParam("value", rule.getTrigger().getValue());
        ndAction.setOverrideMode(RuleSchema.OVERRIDE_MODES.IN_STATE);
        ndAction.putParam("trigger_reason", "outside");
        rule.addAction(ndAction);
        return rule;
    }

    /**
     * Same layout as humidityOutSide with a different characteristic type code; calling putParam
     * before setOverrideMode does not change the result.
     */
    static public SingleRule temperaturOutSide(String sensor_id, int lt_bounder, int gt_bounder) {
        SingleRule rule = new SingleRule();

        // if - then
        Trigger trigger = new Trigger(sensor_id, "ff01", "11");
        trigger.addValue(new TriggerValue("LT", lt_bounder));
        trigger.addValue(new TriggerValue("GT", gt_bounder));
        trigger.setOperator("or");
        trigger.setMode(RuleSchema.TRIGGER_MODES.IN_STATE);
        trigger.setReason("outside");
        rule.setTrigger(trigger);

        SensorDataAction action = new SensorDataAction("push-notification");
        action.putParam("operator", "or");
        action.putParam("value", rule.getTrigger().getValue());
        action.putParam("trigger_reason", "outside");
        action.setOverrideMode(RuleSchema.OVERRIDE_MODES.IN_STATE);
        rule.addAction(action);

        action = new SensorDataAction("publish-mqtt");
        action.putParam("operator", "or");
        action.putParam("value", rule.getTrigger().getValue());
        action.putParam("trigger_reason", "outside");
        action.setOverrideMode(RuleSchema.OVERRIDE_MODES.ALWAYE);
        rule.addAction(action);

        action = new SensorDataAction("db-insert");
        action.putParam("operator", "or");
        action.putParam("value", rule.getTrigger().getValue());
        action.putParam("trigger_reason", "outside");
        action.setOverrideMode(RuleSchema.OVERRIDE_MODES.IN_STATE);
        rule.addAction(action);

        return rule;
    }

    /**
     * Returns null when no rule matches, including for an empty list. A rule matches if its
     * trigger reason is "outside", or if it has exactly two values whose keys are LT and GT in
     * either order with operator "or"; the first match wins.
     */
    static public ThermoThreshold getThermoOutSideBounds(List<SingleRule> rules) {
        SingleRule nd_rule = null;
        for (SingleRule rule : rules) {
            String reason = rule.getTrigger().getReason();
            if ("outside".equals(reason)) {
                nd_rule = rule;
                break;
            } else {
                List<TriggerValue> values = rule.getTrigger().getValue();
                // an "outside" range is a pair of LT / GT values joined by "or"
                if (values.size() == 2) {
                    String operator = rule.getTrigger().getOperator();
                    if ("or".equals(operator)) {
                        String first_key = "";
                        String last_key = "";
                        // Each TriggerValue is a map normally holding one entry, so the key of its
                        // first entry names the comparison; an empty map leaves the key as "" and
                        // cannot match.
                        Map<String, Object> first_map = values.get(0);
                        Map<String, Object> last_map = values.get(1);

                        if (first_map.entrySet().iterator().hasNext()) {
                            // here what we trying to pick out is K in { K : V }
                            Map.Entry<String, Object> entry = first_map.entrySet().iterator().next();
                            first_key = entry.getKey();
                        }
                        if (last_map.entrySet().iterator().hasNext()) {
                            Map.Entry<String, Object> entry = last_map.entrySet().iterator().next();
                            last_key = entry.getKey();
                        }
                        if (("GT".equals(first_key) && "LT".equals(last_key))) {
                            nd_rule = rule;
                            break;
                        }
                        if (("LT".equals(first_key) && "GT".equals(last_key))) {
                            nd_rule = rule;
                            break;
                        }
                    }
                }
            }
        }

        ThermoThreshold threshold = null;
        if (nd_rule != null) {
            threshold = new ThermoThreshold("outside");
            if (nd_rule != null) {
                // valuesToMap merges all value entries into one map, so a later duplicate key
                // replaces an earlier one.
                Map<String, Object> values = nd_rule.getTrigger().valuesToMap();
                // A rule matched only by its "outside" reason may lack these keys; then bounds
                // stay empty and isEnabled reports false.
                if (values.containsKey("LT") && values.containsKey("GT")) {
                    // Values are parsed from their string form and cast to int, which truncates
                    // toward zero: an LT of 18.7 and a GT of 30 give bounds {18, 30}.
                    double lt = Double.parseDouble(values.get("LT").toString());
                    double gt = Double.parseDouble(values.get("GT").toString());
                    int llt = (int) lt;
                    int lgt = (int) gt;
                    threshold.setBounds(new int[] {
                        llt, lgt
                    });
                }
            }

        }
        return threshold;
    }

    /**
     * Result holder: limit names the kind of range and bounds holds up to two integers, with an
     * empty array meaning disabled.
     */
    static public class ThermoThreshold {
        public String limit = "outside";
        public int[] bounds = new int[] {};

        public ThermoThreshold(String limit) {
            this.limit = limit;
        }

        public int[] bounds() {
            return bounds;
        }

        public int[] getBounds() {
            return bounds;
        }

        public boolean isEnabled() {
            return bounds != null && bounds.length > 0;
        }

        public String limit() {
            return limit;
        }

        /**
         * Accepts one or two bounds; a null, empty or longer array throws and leaves the current
         * bounds in place.
         */
        public void setBounds(int[] bounds) throws IllegalArgumentException {
            if (bounds == null || bounds.length <= 0 || bounds.length > 2) {
                throw new IllegalArgumentException("Bad bounds value: " + bounds);
            }
            this.bounds = bounds;
        }

        /**
         * Only the five listed limit names are accepted; anything else throws, and a null limit
         * fails on the equals call.
         */
        public void setLimit(String limit) throws IllegalArgumentException {
            if (!(limit.equals("outside") || limit.equals("within") || limit.equals("samller") || limit.equals("greater") || limit.equals("equal"))) {
                throw new IllegalArgumentException("Bad limit value: " + limit);
            }
            this.limit = limit;
        }
    }
}
