/*
 * Builds a plain-text diagnostics summary of the associated gateways and their accessories, hands
 * it to Instabug as user data, and forwards tagged log lines to Instabug's log. Only gateways of
 * the generic gateway type contribute lines. For each of them, describeConnection turns the
 * phone's connectivity and the gateway's service interface into a readable link label.
 */
package app.log;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.instabug.library.Instabug;
import com.instabug.library.logging.InstabugLog;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import app.config.AppConfig;
import app.gateway.manager.GatewayManager;
import app.model.Accessory;
import app.util.ApplicationHelper;

public class DiagnosticsReport {

    /**
     * Holds the fields of one gateway line before they are formatted into the report.
     */
    private static class GatewayInfo {
        @SerializedName("model")
        String model;

        @SerializedName("name")
        String name;

        @SerializedName("fw_ver")
        String fwVersion;

        @SerializedName("uuid")
        String uuid;
    }

    private static class AccessoryInfo {
        @SerializedName("model")
        String model;

        @SerializedName("name")
        String name;

        @SerializedName("uuid")
        String uuid;
    }

    /**
     * Returns an empty string, without setting Instabug user data, when no gateway is associated.
     * Otherwise the result starts with an App: line, followed by one line per generic gateway and
     * one '+ ' line per accessory, each ending in a newline. For example, gateway Home with
     * firmware 1.2 and id abc on a LAN link gives <model>:Home, 1.2, abc, LAN.
     */
    public static String buildDiagnosticsReport(Context context) {

        GatewayManager gatewayManager = GatewayManager.getInstance(context);

        StringBuilder report = new StringBuilder(4 * 1024);

        Gson gson = new Gson();
        report.append("App:" + ApplicationHelper.getAppName(context));
        report.append("\n");

        if (gatewayManager.getAssociatedNDGatewayList().isEmpty())
            return "";

        for (NDGateway gateway : gatewayManager.getAssociatedNDGatewayList()) {
            if (gateway instanceof GenericNDGateway) {
                GatewayInfo gatewayInfo = new GatewayInfo();
                gatewayInfo.model = "Cube J";
                AppConfig.deviceTypes.get(((GenericNDGateway) gateway).device_id);
                gatewayInfo.name = gateway.getName();
                // A gateway with no cached firmware version reports an empty field rather than
                // null.
                if (((GenericNDGateway) gateway).getCachedFwVersion() != null) {
                    gatewayInfo.fwVersion = ((GenericNDGateway) gateway).getCachedFwVersion().software;
                } else {
                    gatewayInfo.fwVersion = "";
                }
                gatewayInfo.uuid = gateway.getID();

                report.append(String.format("%1$s:%2$s, %3$s, %4$s, %5$s",
                        gatewayInfo.model, gatewayInfo.name, gatewayInfo.fwVersion, gatewayInfo.uuid,
                        describeConnection(context, gateway)));
                report.append("\n");

                for (Accessory d : gatewayManager.getAccessories(gateway)) {
                    AccessoryInfo accessoryInfo = new AccessoryInfo();
                    accessoryInfo.model = d.getModel();
                    accessoryInfo.name = d.getName();
                    accessoryInfo.uuid = d.getId();
                    report.append(String.format("+ %1$s: %2$s, %3$s",
                            accessoryInfo.model, accessoryInfo.name, accessoryInfo.uuid));
                    report.append("\n");
                }
            }
        }

        Instabug.setUserData(report.toString());
        return report.toString();
    }

    /**
     * The phone's own connectivity takes precedence: with neither Wi-Fi nor cellular active, the
     * result is the no-connection text whatever the interface. Otherwise ap, sta, p2p and unknown
     * map to Direct Link, LAN, Remote and Unknown, and any other value, null included, maps to
     * Unreachable. The cast requires a generic gateway, which buildDiagnosticsReport checks before
     * calling.
     */
    private static String describeConnection(Context context, NDGateway gateway) {
        if (ConnectivityUtil.isConnected(context)) {
            String service_interface = ((GenericNDGateway) gateway).service_interface;
            if ("ap".equals(service_interface)) {
                return "Direct Link";
            } else {
                if ("sta".equals(service_interface)) {
                    return "LAN";
                } else {
                    if ("p2p".equals(service_interface)) {
                        return "Remote";
                    } else {
                        if ("unknown".equals(service_interface)) {
                            return "Unknown";
                        } else {
                            return "Unreachable";
                        }
                    }
                }
            }
        } else {
            return "No network connection";
        }
    }

    /**
     * Each of these log helpers joins tag and message as tag::message, so tag Net with message
     * timeout is logged as Net::timeout.
     */
    public static void logError(String tag, String message) {
        InstabugLog.e(String.format("%1$s::%2$s", tag, message));
    }

    public static void logInfo(String tag, String message) {
        InstabugLog.i(String.format("%1$s::%2$s", tag, message));
    }

    public static void logDebug(String tag, String message) {
        InstabugLog.d(String.format("%1$s::%2$s", tag, message));
    }

}
