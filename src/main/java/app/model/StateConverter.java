/*
 * Room converter pair for the accessory state enum: it stores each state as its integer code and
 * turns a stored code back into the matching state.
 */
package app.model;

import androidx.room.TypeConverter;

public class StateConverter {
    @TypeConverter
    public static Accessory.AccessoryState toState(int code) {
        // Only the three state codes are accepted; any other stored code throws
        // IllegalArgumentException instead of yielding null.
        if (code == Accessory.AccessoryState.STATE_NOT_SET.getCode()) {
            return Accessory.AccessoryState.STATE_NOT_SET;
        }
        else if (code == Accessory.AccessoryState.STATE_HIDE.getCode()) {
            return Accessory.AccessoryState.STATE_HIDE;
        }
        else if (code == Accessory.AccessoryState.STATE_SHOW.getCode()) {
            return Accessory.AccessoryState.STATE_SHOW;
        }
        else {
            throw new IllegalArgumentException("Could not recognize status");
        }
    }

    @TypeConverter
    public static int toCode(Accessory.AccessoryState state) {
        return state.getCode();
    }
}
