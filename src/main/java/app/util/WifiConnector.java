/*
 * Switches the device to a saved Wi-Fi network by its network ID. On API 23 only, it calls
 * WifiManager's non-public connect(int, ActionListener) through reflection, passing a dynamic
 * proxy that logs the success or failure callback. On other versions, or if any reflective step
 * throws, it falls back to disconnecting, enabling the network and reconnecting.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.log.AppLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class WifiConnector {

    @SuppressLint("PrivateApi")
    public static void connectWifiNetwork(final int networkId, Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // usedHiddenConnect ends true only when the reflective connect call was made.
        boolean usedHiddenConnect = false;
        if (Build.VERSION.SDK_INT == 23) {
            try {
                // ActionListener is a hidden nested interface, so it is looked up by name and
                // implemented with Proxy rather than an anonymous class.
                Class<?> actionListenerClass = Class.forName("android.net.wifi.WifiManager$ActionListener");
                Method connectMethod = wifiManager.getClass().getMethod("connect", int.class, actionListenerClass);
                Object actionListenerProxy = Proxy.newProxyInstance(
                        actionListenerClass.getClassLoader(),
                        new Class[]{actionListenerClass},
                        new InvocationHandler() {
                            // Dispatches on method name and parameter types, and the failure
                            // reason arrives boxed in args[0]. Exceptions are swallowed, and null
                            // is returned for every call.
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                try {
                                    String methodName = method.getName();
                                    Class<?>[] parameterTypes = method.getParameterTypes();

                                    if (methodName.equals("onSuccess")) {
                                        if (parameterTypes.length == 0) {
                                            AppLog.info("WiFiUtils", "connect success");
                                        }
                                    } else if (methodName.equals("onFailure")) {
                                        if (parameterTypes.length == 1 && parameterTypes[0] == int.class) {
                                            int reason = ((Integer) args[0]).intValue();
                                            AppLog.errorTagged("WiFiUtils", "connect fail: " + reason);
                                        }
                                    }
                                } catch (Exception e) {
                                }
                                return null;
                            }
                        });

                connectMethod.invoke(wifiManager, networkId, actionListenerProxy);
                usedHiddenConnect = true;
            } catch (Exception e) {
            }
        }

        // 如果不是 Android 6 或是上面連接失敗的時候
        if (!usedHiddenConnect) {
            // enableNetwork with attemptConnect true disables the other configured networks, so
            // the reconnect targets this one.
            wifiManager.disconnect();
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
        }
    }

}
