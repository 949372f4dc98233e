/*
 * Action for infrared control of a target sensor. newAction maps an ActionType to the type string
 * "control-ir100" or "control-ir100-air-conditioner", and the add methods check that type before
 * use.
 */
package com.mirilin.rulesengine.action;

import org.json.JSONObject;

public class BeepIRAction
    extends NDAction {

    public static class UnsupportTypeException
        extends Exception {

        /**
         * Set only by the two-argument constructor; the no-argument one leaves it null.
         */
        String message;

        public UnsupportTypeException() {
            super();
        }

        public UnsupportTypeException(String message, Throwable cause) {
            super(message, cause);
            this.message = message;
        }
    }

    public static enum ActionType {
        IR_CONTROL, IR_CONTROL_AIR_CON,
    }
    private final String sensor_id;

    public BeepIRAction(String m_type, String sensor_id) {
        super(m_type);
        this.sensor_id = sensor_id;
    }

    /**
     * Throws unless the action type is exactly the air-conditioner type string.
     */
    public void addAirConParam(String key, Object value) {
        if (this.type == null) {
            throw new IllegalArgumentException();
        }
        if (!this.type
            .equals("control-ir100-air-conditioner")) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Throws unless the type is exactly "control-ir100"; otherwise stores the index under "index",
     * replacing any earlier one.
     */
    public void addIRIndex(int index) {
        if (this.type == null) {
            throw new IllegalArgumentException();
        }
        if (!this.type
            .equals("control-ir100")) {
            throw new IllegalArgumentException();
        }
        this.params.put("index", index);
    }

    /**
     * Any type other than the two listed, such as null, falls to the last branch and throws
     * UnsupportTypeException.
     */
    public static BeepIRAction newAction(ActionType type, String target_sensor)
        throws UnsupportTypeException {
        String action_string = null;
        if (type == ActionType.IR_CONTROL) {
            action_string = "control-ir100";
        }
        else if (type == ActionType.IR_CONTROL_AIR_CON) {
            action_string = "control-ir100-air-conditioner";
        }
        else {
            throw new UnsupportTypeException();
        }

        return new BeepIRAction(action_string, target_sensor);
    }

    @Override
    public JSONObject toJSONObject(){return  null;};

    @Override
    public String toJSONString(){
        return null;
    }
}
