/*
 * Each check compares the running SDK_INT with one named API level and is true on that level and
 * on every later one.
 */
package com.mirilin.lib.utils;

import android.os.Build;

/**
 * Checks of the platform version the SDK runs on.
 */
public class VersionUtil {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * For example, Lollipop is API 21, so a device on API 23 passes.
     */
    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
