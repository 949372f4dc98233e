/*
 * Reads and writes the temperature unit as an int in the default shared preferences, with 0 as the
 * default.
 */
package app.log;

import android.content.Context;
import android.preference.PreferenceManager;

public class TemperaturePrefs {

	public static int getTemperatureUnit(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("temperature_unit", 0);
	}

	public static void setTemperatureUnit(Context context, int unit) throws IllegalArgumentException {
		// Only 0 and 1 are accepted. commit writes synchronously before returning.
		if (unit != 0 && unit != 1) {
			throw new IllegalArgumentException("Bad parameter:" + unit);
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("temperature_unit", unit).commit();
	}

}
