/*
 * Holds one ConnectivityManager network request at a time for joining a WPA2 Wi-Fi network by SSID
 * and passphrase. A new connection request first unregisters the previous callback, and the stored
 * callback is what unregisterDirectWifi later releases.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import app.log.AppLog;

public class WifiDirectHelper {

    private static final String TAG = "DirectLinkHelper";

    /**
     * Volatile so double-checked locking in getInstance publishes a fully constructed helper.
     */
    private static volatile WifiDirectHelper instance;

    private Context context;

    private ConnectivityManager connectivityManager;

    private ConnectivityManager.NetworkCallback callback;

    private WifiDirectHelper(Context context) {
        this.context = context;

        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static WifiDirectHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (WifiDirectHelper.class) {
                if (instance == null) {
                    instance = new WifiDirectHelper(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * Only on Android Q and later. On older releases nothing is requested, nothing is stored and
     * the callback is never called.
     */
    public void connectDirectWifi(String ssid, String pwd, ConnectivityManager.NetworkCallback callback) {
        if (this.callback != null) {
            unregisterDirectWifi();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppLog.debugTagged(TAG, "requestDirectWiFi");

            WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
            builder.setSsid(ssid);
            builder.setWpa2Passphrase(pwd);
            WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();

            NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
            networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            networkRequestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
            NetworkRequest networkRequest = networkRequestBuilder.build();

            // The caller's callback, not the field, is registered here and then stored so it can
            // be unregistered later.
            connectivityManager.requestNetwork(networkRequest, callback);
            this.callback = callback;
        }
    }

    /**
     * Does nothing when no callback is registered. It clears the field afterwards, so a later
     * connect does not unregister again.
     */
    public void unregisterDirectWifi() {
        if (callback == null) return;

        AppLog.debugTagged(TAG, "unregisterDLWiFi");

        connectivityManager.unregisterNetworkCallback(callback);

        try {
            // 再註銷一次，忽略已註銷時丟出的例外
            connectivityManager.unregisterNetworkCallback(callback);
        } catch (IllegalArgumentException e) {
        }

        callback = null;
    }

}
