/*
 * Gson-mapped pair of an index and a description, serialized under the keys "index" and
 * "description".
 */
package com.quavofen.ecogenie.ui.beep;

import com.google.gson.annotations.SerializedName;

public class BeepKey {

    @SerializedName("index")
    long index;

    @SerializedName("description")
    String description;

    /**
     * The int index widens into the long field.
     */
    public BeepKey(int index, String description) {
        this.index = index;
        this.description = description;
    }

    public final long getIndex() {
        return index;
    }

    public final String getDescription() {
        return description;
    }
}
