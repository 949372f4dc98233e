/*
 * Holds the string keys and values of the rules JSON, plus enums for trigger modes, override modes
 * and operators. RulesManager matches the trigger mode type against IN_STATE, ONCE and ALWAYS and
 * maps it to TRIGGER_MODES. It reads actions through OVERRIDE_MODE, PARAMS, OPERATOR and VALUE.
 */
package com.mirilin.rulesengine;

public class RuleSchema {
    // keys of json object
    static public final String TRIGGER = "trigger";
    static public final String OPERATOR = "operator";

    static public final String OR = "or";
    static public final String AND = "and";

    /**
     * These strings are matched exactly, with case, against the trigger's "mode" "type" value;
     * ALWAYS maps to the enum constant ALWAYE.
     */
    static public final String IN_STATE = "in-state";
    static public final String ONCE = "once";
    static public final String ALWAYS = "always";
    static public final String STEP = "step";

    static public final String MODE = "mode";
    static public final String TRIGGER_REASON = "trigger_reason";
    static public final String RESET_TIME = "reset_time";
    static public final String OVERRIDE_MODE = "override_mode";

    static public final String OPERATOR_ANY = "any";
    static public final String OPERATOR_OUTSIDE = "outside";
    static public final String OPERATOR_LT = "LT";
    static public final String OPERATOR_GT = "GT";
    static public final String OPERATOR_EQ = "EQ";
    static public final String OPERATOR_LE = "LE";
    static public final String OPERATOR_GE = "GE";


    static public final String VALUE = "value";

    static public final String DISABLE_DEFAULT = "disable_default";

    /**
     * Action type strings, as found in an action's "type" field.
     */
    static public final String ACTION_VIDEO_RECORDING = "video-recording";
    static public final String ACTION_DB_INSERT = "db-insert";
    static public final String ACTION_PUSH_MQTT="publish-mqtt";
    static public final String ACTION_PUSH_NOTIFICATION = "push-notification";

    static public final String PARAMS = "params";
    static public final String Type = "type";

    /**
     * The parser sets one of these on a Trigger when the mode type string matches; otherwise it
     * leaves the mode unset.
     */
    static public enum TRIGGER_MODES {
        ONCE,
        ALWAYE,
        IN_STATE
    }

    static public enum OVERRIDE_MODES {
        ONCE,
        ALWAYE,
        IN_STATE
    }

    static public enum OPERATOR {
        OR,
        AND,
        STEP
    }
}
