/*
 * A one-entry map pairing a comparison key such as LT with its value.
 */
package com.mirilin.rulesengine;

import java.util.HashMap;

public class TriggerValue
        extends HashMap<String, Object> {

    public TriggerValue(String k, Object v) {
        super();
        this.put(k, v);
    }
}
