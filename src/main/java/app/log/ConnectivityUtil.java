/*
 * Connectivity helpers built on ConnectivityManager and WifiManager. One query reports whether the
 * active network uses cellular or Wi-Fi transport, and a pair of operations binds the whole
 * process to a Wi-Fi network and later releases it. requestWifiNetwork registers or requests a
 * BindNetworkCallback whose onAvailable binds the process, and unbindNetwork unregisters that
 * callback and clears the binding, so both should be given the same instance. The API level
 * decides which platform calls each path uses.
 */
package app.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.quavofen.nextenergy.R;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ConnectivityUtil {

    /**
     * Same as isNetworkTypeConnected with BOTH: true when the active network is cellular or Wi-Fi.
     */
    public static boolean isConnected(Context context) {
        return isNetworkTypeConnected(context, NetworkType.BOTH);
    }

    /**
     * Transport filter for isNetworkTypeConnected; BOTH accepts either cellular or Wi-Fi.
     */
    public enum NetworkType {
        MOBILE,
        WIFI,
        BOTH
    }

    /**
     * From Marshmallow on, the answer comes only from the active network's transports, with no
     * separate connected check; earlier releases also require NetworkInfo.isConnected and a
     * matching type. A missing service, no active network or no capabilities all give false. For
     * example, with Wi-Fi active, MOBILE gives false while WIFI and BOTH give true.
     */
    public static boolean isNetworkTypeConnected(Context context, final NetworkType networkType) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null)
            return false;

        if (DeviceInfo.isMarshmallowOrLater()) {
            final Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities == null)
                    return false;
                switch (networkType) {
                    case MOBILE:
                        return (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
                    case WIFI:
                        return (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                    case BOTH:
                        return (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                }
            }
        } else {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            if (activeNetwork != null) {
                switch (networkType) {
                    case MOBILE:
                        return (activeNetwork.isConnected() &&
                                activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
                    case WIFI:
                        return (activeNetwork.isConnected() &&
                                activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
                    case BOTH:
                        return (activeNetwork.isConnected() &&
                                (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ||
                                        activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE));
                }
            }
        }
        return false;
    }

    /**
     * Failures while unregistering are caught and logged, so the process binding is still cleared
     * afterwards. Passing null to the bind call removes any network the process was pinned to. A
     * null callback skips only the unregister step.
     */
    public static void unbindNetwork(Context context, BindNetworkCallback callback) {
        AppLog.info("ConnectivityUtil", "unbind network");

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            try {
                if (callback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    connectivityManager.unregisterNetworkCallback(callback);
            } catch (Exception e) {
                AppLog.warnWithThrowable("ConnectivityUtil", "unregister error", e);
            }

            AppLog.info("ConnectivityUtil", "invoke unbind network");
            if (DeviceInfo.isMarshmallowOrLater()) {
                connectivityManager.bindProcessToNetwork(null);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }
    }

    /**
     * When a Wi-Fi network becomes available, pins this whole process's traffic to it. The manager
     * field is looked up again on each onAvailable call.
     */
    public static class BindNetworkCallback extends ConnectivityManager.NetworkCallback {

        ConnectivityManager connectivityManager;
        Context context;

        public BindNetworkCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onAvailable(Network network) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            AppLog.info("ConnectivityUtil", "bind process to Wi-Fi network.");

            // On Marshmallow and later, the binding happens only when canWriteSettings allows it;
            // otherwise nothing is bound and traffic keeps its default route.
            if (DeviceInfo.isMarshmallowOrLater()) {
                if (canWriteSettings(context)) {
                    connectivityManager.bindProcessToNetwork(network);
                }
            } else {
                ConnectivityManager.setProcessDefaultNetwork(network);
            }
        }
    }


    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    /**
     * Replaces a null SSID, or the placeholder the platform reports when it cannot read the name,
     * with a localized unknown label; any other SSID is returned as the platform gives it.
     */
    public static String getWifiSsid(Context context) {
        WifiInfo wifiInfo = getWifiInfo(context);
        String ssid = wifiInfo.getSSID();
        if (ssid == null || ssid.equals("<unknown ssid>")) {
            ssid = context.getString(R.string.str_general_unknow);
        }
        return ssid;
    }

    /**
     * With a callback, registers it to hear about every Wi-Fi network without asking the system to
     * bring one up. Without a callback, from Oreo on it requests a Wi-Fi network with a fresh
     * BindNetworkCallback and a 60000 ms timeout; on older releases nothing is requested. Below
     * Lollipop the method does nothing at all.
     */
    public static void requestWifiNetwork(Context context, BindNetworkCallback callback) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();

            if (callback != null) {
                AppLog.debugTagged("ConnectivityUtil","registerNetworkCallback");
                connectivityManager.registerNetworkCallback(request, callback);
            } else {
                AppLog.debugTagged("ConnectivityUtil","requestNetwork");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    connectivityManager.requestNetwork(request, new BindNetworkCallback(context), 60000);
                }
            }
        }
    }


    /**
     * Only API 23 exactly checks the write-settings permission; every other level returns true,
     * which onAvailable treats as leave to bind.
     */
    public static boolean canWriteSettings(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
            return Settings.System.canWrite(context);
        return true;
    }

    /**
     * Resolves the cloud API's host name.
     *
     * @return
     * @throws UnknownHostException
     */
    public static boolean isInternetReachable() throws UnknownHostException {
        // Resolves the host part of the configured API gateway URL; a failed lookup surfaces as
        // UnknownHostException from getByName rather than as a false return.
        InetAddress ipAddr = InetAddress.getByName(java.net.URI.create(app.config.AppConfig.apiGatewayUrl).getHost());
        return !ipAddr.equals("");
    }


}
