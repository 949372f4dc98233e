/*
 * Static wrappers over android.util.Log. Debug output is gated on each call by Log.isLoggable for
 * the tag or by the application-wide debugMode flag, while info, warn and error always go straight
 * to Log. The untagged overloads use one fixed app tag.
 */
package app.log;

import android.util.Log;

import com.quavofen.ecogenie.application.MiriLinApplication;

public class AppLog {

    /**
     * Discards both arguments, so turning a debug call into silent mutes that line while keeping
     * the call in place.
     */
    public static void silent(String tagName, String message) {
        //Do nothing;
    }

    public static void debug(String message) {
        // Debug lines appear when the tag is enabled through Log.isLoggable or the app-wide
        // debugMode flag is set.
        if (Log.isLoggable("SampleApp", Log.DEBUG) || MiriLinApplication.debugMode) {
            Log.d("SampleApp", message);
        }
    }

    /**
     * Delegates to debugTagged, so the two-argument debug is gated on the caller's tag rather than
     * the fixed app tag.
     */
    public static void debug(String tagName, String message) {
        debugTagged(tagName, message);
    }

    public static void error(String message) {
        Log.e("SampleApp", message);
    }

    public static void errorTagged(String tagName, String message) {
        Log.e(tagName, message);
    }

    public static void debugTagged(String tagName, String message) {
        if (Log.isLoggable(tagName, Log.DEBUG) || MiriLinApplication.debugMode) {
            Log.d(tagName, message);
        }
    }

    public static void debugTaggedWithThrowable(String tagName, String message, Throwable t) {
        if (Log.isLoggable(tagName, Log.DEBUG) || MiriLinApplication.debugMode) {
            Log.d(tagName, message, t);
        }
    }

    public static void warn(String tagName, String message) {
        Log.w(tagName, message);
    }

    public static void info(String tagName, String message) {
        Log.i(tagName, message);
    }

    public static void warnWithThrowable(String tagName, String message, Throwable t) {
        Log.w(tagName, message, t);
    }

}
