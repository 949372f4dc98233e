/*
 * Reads and changes the gateway's Wi-Fi access point mode, its AP SSID and its hidden SSID value.
 * Each request takes a builder from ConnUtils.getConnectionBuilder, uses GET, and adds
 * command_type "wifi", a sub_command_type and the auth token as params. None of them has a body.
 * The request is started through OperationBase.execute with a parser that fits the reply:
 * APModeXmlParser gives the AP status, SimpleXmlParser the hidden SSID string, and
 * GenericXmlParser the Boolean of each setter.
 */
package com.mirilin.lib.internal.gateway.operation;

import android.os.Handler;

import com.mirilin.lib.internal.conn.ConnUtils;
import com.mirilin.lib.internal.conn.ConnectionBuilder;
import com.mirilin.lib.internal.gateway.impl.base.NDHttpGateway;
import com.mirilin.lib.internal.gateway.operation.execute.GatewayExecuteTask;
import com.mirilin.lib.parser.xmlparser.APModeXmlParser;
import com.mirilin.lib.parser.xmlparser.GenericXmlParser;
import com.mirilin.lib.parser.xmlparser.SimpleXmlParser;

public class OperationApMode extends OperationBase {

    /**
     * Uses the same sub_command_type as setWifiApMode, but without a value param, and parses the
     * reply into an APModeStatus.
     */
    public static GatewayExecuteTask getWifiApMode(NDHttpGateway gateway,
                                                   String token,
                                                   IOperationCallback<APModeXmlParser.APModeStatus> callback,
                                                   Handler handlerImpl) {
        ConnectionBuilder connectionBuilder = ConnUtils.getConnectionBuilder(gateway);
        connectionBuilder.setMethod("GET");
        connectionBuilder.addParam("command_type", "wifi");
        connectionBuilder.addParam("sub_command_type", "disable_ap_mode");
        connectionBuilder.addParam("auth_token", token);
        return execute(gateway, connectionBuilder, callback, new APModeXmlParser(), handlerImpl);
    }

    /**
     * Delegates to the private ap_ssid_mode overload with apMode true, so the mode flag and the
     * SSID go out in one request.
     */
    public static GatewayExecuteTask setWifiApModeDisabled(NDHttpGateway gateway, String token,
                                                                 String ssid,
                                                                 IOperationCallback<Boolean> callback,
                                                                 Handler handlerImpl) {
        return setWifiApMode(gateway, token, true, ssid, callback, handlerImpl);
    }

    /**
     * Sends value "1" when disabled is true and "0" when it is false. This request sends no SSID.
     */
    public static GatewayExecuteTask setWifiApMode(NDHttpGateway gateway,
                                                         String token, boolean disabled,
                                                         IOperationCallback<Boolean> callback,
                                                         Handler handlerImpl) {
        ConnectionBuilder connectionBuilder = ConnUtils.getConnectionBuilder(gateway);
        connectionBuilder.setMethod("GET");
        connectionBuilder.addParam("command_type", "wifi");
        connectionBuilder.addParam("sub_command_type", "disable_ap_mode");
        connectionBuilder.addParam("value", disabled ? "1" : "0");
        connectionBuilder.addParam("auth_token", token);
        return execute(gateway, connectionBuilder, callback, new GenericXmlParser(), handlerImpl);
    }

    /**
     * Sets the mode and the SSID in one request. apMode true sends ap_mode "1", and false sends
     * "0".
     */
    private static GatewayExecuteTask setWifiApMode(NDHttpGateway gateway,
                                                          String token,
                                                          boolean apMode, String ssid,
                                                          IOperationCallback<Boolean> callback,
                                                          Handler handlerImpl) {
        // Uses sub_command_type "ap_ssid_mode" in place of "disable_ap_mode", with the param names
        // ap_mode and ap_ssid in place of value.
        ConnectionBuilder connectionBuilder = ConnUtils.getConnectionBuilder(gateway);
        connectionBuilder.setMethod("GET");
        connectionBuilder.addParam("command_type", "wifi");
        connectionBuilder.addParam("sub_command_type", "ap_ssid_mode");
        connectionBuilder.addParam("ap_mode", apMode ? "1" : "0");
        connectionBuilder.addParam("ap_ssid", ssid);
        connectionBuilder.addParam("auth_token", token);
        return execute(gateway, connectionBuilder, callback, new GenericXmlParser(), handlerImpl);
    }

    /**
     * The sub_command_type is "hidden_ssid" with an underscore, while SimpleXmlParser is given
     * "hidden-ssid" with a hyphen. The parsed String goes to onResult.
     */
    public static GatewayExecuteTask getHiddenSSID(NDHttpGateway gateway, String token,
                                                   IOperationCallback<String> callback,
                                                   Handler handlerImpl) {
        ConnectionBuilder connectionBuilder = ConnUtils.getConnectionBuilder(gateway);
        connectionBuilder.setMethod("GET");
        connectionBuilder.addParam("command_type", "wifi");
        connectionBuilder.addParam("sub_command_type", "hidden_ssid");
        connectionBuilder.addParam("auth_token", token);
        return execute(gateway, connectionBuilder, callback, new SimpleXmlParser("hidden-ssid"), handlerImpl);
    }

    /**
     * Writes the same hidden_ssid setting; the new value goes in the value param as given.
     */
    public static GatewayExecuteTask setHiddenSSID(NDHttpGateway gateway,
                                                         String token, String hiddenssid,
                                                         IOperationCallback<Boolean> callback,
                                                         Handler handlerImpl) {
        ConnectionBuilder connectionBuilder = ConnUtils.getConnectionBuilder(gateway);
        connectionBuilder.setMethod("GET");
        connectionBuilder.addParam("command_type", "wifi");
        connectionBuilder.addParam("sub_command_type", "hidden_ssid");
        connectionBuilder.addParam("value", hiddenssid);
        connectionBuilder.addParam("auth_token", token);
        return execute(gateway, connectionBuilder, callback, new GenericXmlParser(), handlerImpl);
    }
}
