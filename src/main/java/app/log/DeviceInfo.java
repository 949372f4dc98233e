package app.log;

import android.os.Build;

/**
 * Platform checks over the running SDK level.
 */
public class DeviceInfo {

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Before Froyo, reused HTTP connections could hand back a stale stream. */
    public static boolean needsConnectionClose() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
    }

    /** HttpURLConnection.setFixedLengthStreamingMode(long) exists from KitKat. */
    public static boolean supportsLongStreamingMode() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** A process can be bound to one network from Lollipop. */
    public static boolean supportsNetworkBinding() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Locales carry scripts (e.g. zh-Hant) from Nougat. */
    public static boolean usesScriptLocale() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** Wi-Fi networks can be requested directly (WifiNetworkSpecifier) from Android 10. */
    public static boolean supportsDirectWifiRequest() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
