package com.mirilin.lib.utils;

import android.util.Log;

import com.mirilin.lib.internal.NDConfig;

/**
 * A class facilitates any logging process. It is a wrapper pattern of
 * android.util.Log class.
 * </p>
 *
 */
public final class LogUtil {
    /**
     * LOGE, LOGI and LOGD add this prefix to the caller's tag. LOGW uses the caller's tag
     * unchanged.
     */
    private static final String LOG_TAG = "[NDSDK]";

    /**
     * The constructor is private because the class only holds static methods.
     */
    private LogUtil() {
    }

    /**
     * Send a DEBUG log message.
     *
     * @param msg
     *            The message you would like logged.
     */
    public static void LOGD(final String msg) {
        // When NDConfig.DBG is false, debug output is dropped before the platform log level is
        // checked.
        if (!NDConfig.DBG) {
            return;
        }
        // The log level check uses the bare prefix tag.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, msg);
        }
    }

    /**
     * Send a ERROR log message.
     *
     * @param tag
     *            Used to identify the source of a log message.
     * @param msg
     *            The message you would like logged.
     */
    public static void LOGE(final String tag, final String msg) {
        // Error and info messages are always written, whatever NDConfig.DBG says.
        Log.e(LOG_TAG + tag, msg);
    }

    /**
     * Send a INFO log message.
     *
     * @param tag
     *            Used to identify the source of a log message.
     * @param msg
     *            The message you would like logged.
     */
    public static void LOGI(final String tag, final String msg) {
        Log.i(LOG_TAG + tag, msg);
    }

    /**
     * Send a WARN log message.
     *
     * @param tag
     *            Used to identify the source of a log message.
     * @param msg
     *            The message you would like logged.
     */
    public static void LOGW(final String tag, final String msg) {
        Log.w(tag, msg);
    }

    /**
     * Send a ERROR log message.
     *
     * @param tag
     *            Used to identify the source of a log message.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     */
    public static void LOGE(final String tag, final String msg, final Throwable tr) {
        Log.e(LOG_TAG + tag, msg, tr);
    }

    /**
     * Send a INFO log message.
     *
     * @param tag
     *            Used to identify the source of a log message.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     */
    public static void LOGI(final String tag, final String msg, final Throwable tr) {
        Log.i(LOG_TAG + tag, msg, tr);
    }

    /**
     * Send a WARN log message.
     *
     * @param tag
     *            Used to identify the source of a log message.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     */
    public static void LOGW(final String tag, final String msg, final Throwable tr) {
        Log.w(tag, msg, tr);
    }

    /**
     * VERBOSE logging is disabled; this method does nothing.
     */
    public static void LOGV(final String tag, final String msg) {
    }

    /**
     * Send a DEBUG log message.
     *
     * @param tag
     *            Used to identify the source of a log message.
     * @param msg
     *            The message you would like logged.
     */
    public static void LOGD(final String tag, final String msg) {
        if (!NDConfig.DBG) {
            return;
        }
        // The level check uses the caller's tag without the prefix, but the message is written
        // under the prefixed tag. Debug output is therefore turned on per caller tag.
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(LOG_TAG + tag, msg);
        }
    }

    /**
     * Send a DEBUG log message.
     *
     * @param tag
     *            Used to identify the source of a log message.
     * @param msg
     *            The message you would like logged.
     * @param tr
     *            An exception to log
     */
    public static void LOGD(final String tag, final String msg, final Throwable tr) {
        if (!NDConfig.DBG) {
            return;
        }
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(LOG_TAG + tag, msg, tr);
        }
    }

    /**
     * VERBOSE logging is disabled; this method does nothing.
     */
    public static void LOGV(final String tag, final String msg, final Throwable tr) {
    }
}
