/*
 * Sends WiFi station-mode commands to the gateway: each method builds a request with
 * command_type=wifi, a sub_command_type and auth_token, then passes it with a parser to the
 * inherited execute and returns its task. Scanning takes two calls: doScan only starts a scan and
 * reports a Boolean, and getScanResult later reads the list of ScanResult entries. setConfig sends
 * access point settings as GET parameters. setNetworkConfig posts a JSON body built from a
 * WiFiNetworkConfig and reads a JSON reply. getStatus and getNetworkConfig read the current state.
 */
package com.mirilin.lib.internal.gateway.operation;

import android.os.Handler;

import com.mirilin.lib.internal.conn.ConnUtils;
import com.mirilin.lib.internal.conn.ConnectionBuilder;
import com.mirilin.lib.internal.gateway.impl.base.NDHttpGateway;
import com.mirilin.lib.internal.gateway.operation.execute.GatewayExecuteTask;
import com.mirilin.lib.internal.parser.SimpleJsonParser;
import com.mirilin.lib.internal.parser.SimpleResultJsonParser;
import com.mirilin.lib.internal.parser.WiFiNetworkConfigParser;
import com.mirilin.lib.parser.Result;
import com.mirilin.lib.parser.xmlparser.GenericXmlParser;
import com.mirilin.lib.parser.xmlparser.StaModeGetScanResultXmlParser;
import com.mirilin.lib.parser.xmlparser.StaModeGetStatusXmlParser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WiFi（STAモード）系コマンドを{@link NDHttpGateway}を通して送信し、その結果を処理するクラスです。
 */
public class OperationStaMode extends OperationBase {

    /**
     * 周辺アクセスポイントのスキャンの開始を行います。
     *
     * @param gateway  NextDriveシステムと通信するためのゲートウェイです。
     * @param token    今回リクエストに対して有効な認証トークンです。
     * @param callback スキャン開始要求の結果が返された場合に呼び出されます。スキャン結果は get_scan_result にて取得します。
     * @param handler  コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask doScan(NDHttpGateway gateway, String token, IOperationCallback<Boolean> callback, final Handler handler) {
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.setMethod("GET");
        builder.addParam("command_type", "wifi");
        builder.addParam("sub_command_type", "do_scan");
        builder.addParam("auth_token", token);

        // GenericXmlParser reports only whether the start request succeeded; the reply carries no
        // access points.
        return execute(gateway, builder, callback, new GenericXmlParser(), handler);
    }

    /**
     * 接続先アクセスポイントの設定を行います。
     * @param gateway NextDriveシステムと通信するためのゲートウェイです。
     * @param ssid 接続先のSSIDを指定します。
     * @param security 接続先の暗号化セキュリティ種別を指定します。none の場合は passphrase を送信しません。
     * @param passphrase 接続に使用されるパスワード文字列です。null の場合は送信しません。
     * @param bssid 接続先アクセスポイントのMACアドレス文字列です。null の場合は scan_ssid=1 を送信します。
     * @param token          今回リクエストに対して有効な認証トークンです。
     * @param callback       設定結果が返された場合に呼び出されます。
     * @param handler        コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask setConfig(NDHttpGateway gateway, String ssid, String security, String passphrase, String bssid, String token, IOperationCallback<Boolean> callback, final Handler handler) {
        // In this method token comes after bssid, not right after gateway as in the other methods,
        // so callers must keep that argument order.
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.setMethod("GET");
        builder.addParam("command_type", "wifi");
        builder.addParam("sub_command_type", "set_config");
        // target is fixed to sta; this method cannot address any other target.
        builder.addParam("target", "sta");

        builder.addParam("ssid", ssid);
        builder.addParam("security", security);
        // security must not be null, because equals is called on it. For security "none" the
        // passphrase is dropped even when one is given; for any other value, it is sent only if
        // non-null.
        if (!security.equals("none")) {
            if (passphrase != null) {
                builder.addParam("passphrase", passphrase);
            }
        }
        // Exactly one of scan_ssid and bssid is sent: a null bssid adds scan_ssid=1, and otherwise
        // the given bssid is sent instead.
        if (bssid == null) {
            builder.addParam("scan_ssid", "1");
        } else {
            builder.addParam("bssid", bssid);
        }
        builder.addParam("auth_token", token);

        return execute(gateway, builder, callback, new GenericXmlParser(), handler);
    }

    /**
     * 接続されたアクセスポイントのネットワーク設定を取得します。
     * @param gateway NextDriveシステムと通信するためのゲートウェイです。
     * @param token          今回リクエストに対して有効な認証トークンです。
     * @param callback       現在のネットワーク設定が返された場合に呼び出されます。
     * @param handler        コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask getNetworkConfig(NDHttpGateway gateway, String token, IOperationCallback<WiFiNetworkConfigParser.WiFiNetworkConfigResult> callback, final Handler handler) {
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.setMethod("GET");
        builder.addParam("command_type", "wifi");
        builder.addParam("sub_command_type", "get_network_config");
        builder.addParam("auth_token", token);

        // WiFiNetworkConfigParser produces the WiFiNetworkConfigResult the callback is typed for.
        return execute(gateway, builder, callback, new WiFiNetworkConfigParser(), handler);
    }

    /**
     * ネットワーク設定を適用します。
     * @param gateway NextDriveシステムと通信するためのゲートウェイです。
     * @param token          今回リクエストに対して有効な認証トークンです。
     * @param config         ネットワーク設定値
     * @param callback       設定結果が返された場合に呼び出されます。
     * @param handler        コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask setNetworkConfig(NDHttpGateway gateway, String token, Result.WiFiNetworkConfig config, IOperationCallback<SimpleJsonParser.SimpleJsonResult> callback, final Handler handler) {
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        // The settings go in the JSON body set below rather than through addParam; only the
        // command fields and auth_token are parameters.
        builder.setMethod("POST");
        builder.addParam("command_type", "wifi");
        builder.addParam("sub_command_type", "set_network_config");
        builder.addParam("auth_token", token);

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("ssid", config.ssid);
            jsonObj.put("security", config.security);

            // The same passphrase rule as in setConfig applies: it is skipped for security "none"
            // or a null passphrase, and config.security must be non-null.
            if (!config.security.equals("none")) {
                if (config.passphrase != null) {
                    jsonObj.put("passphrase", config.passphrase);
                }
            }
            jsonObj.put("network", config.network);
            // config.network must be non-null. Only for "static" are the address fields added; for
            // any other value, the body holds just ssid, security, network and possibly
            // passphrase.
            if (config.network.equals("static")) {
                jsonObj.put("ip", config.ip);
                jsonObj.put("subnet", config.subnet);
                jsonObj.put("broadcast", config.broadcast);
                jsonObj.put("router", config.router);
                // Only the first DNS entry is sent: a list of two servers yields one dns key
                // holding the first, and an empty list adds no dns key. dns must be non-null when
                // network is "static".
                if (config.dns.size() > 0) {
                    jsonObj.put("dns", config.dns.get(0));
                }
            }
            // setBody sits inside the try, so it runs only if every put above succeeded.
            builder.setBody(jsonObj.toString().getBytes());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // SimpleResultJsonParser yields the SimpleJsonResult, so this reply is read as JSON,
        // unlike the XML reply of setConfig.
        return execute(gateway, builder, callback, new SimpleResultJsonParser(), handler);
    }

    /**
     * 現在接続しているアクセスポイントの状態を取得します。
     * @param gateway NextDriveシステムと通信するためのゲートウェイです。
     * @param token          今回リクエストに対して有効な認証トークンです。
     * @param callback       接続状態が返された場合に呼び出されます。
     * @param handler        コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask getStatus(NDHttpGateway gateway, String token, IOperationCallback<Result.ConnectedWiFiInfo> callback, final Handler handler) {
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.setMethod("GET");
        builder.addParam("command_type", "wifi");
        builder.addParam("sub_command_type", "get_status");
        builder.addParam("auth_token", token);

        // StaModeGetStatusXmlParser maps the reply into the ConnectedWiFiInfo result.
        return execute(gateway, builder, callback, new StaModeGetStatusXmlParser(), handler);
    }

    /**
     * 周辺アクセスポイントのスキャン結果を取得します。
     * @param gateway NextDriveシステムと通信するためのゲートウェイです。
     * @param token          今回リクエストに対して有効な認証トークンです。
     * @param callback       スキャン結果が返された場合に呼び出されます。
     * @param handler        コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask getScanResult(NDHttpGateway gateway, String token, IOperationCallback<List<Result.ScanResult>> callback, final Handler handler) {
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.setMethod("GET");
        builder.addParam("command_type", "wifi");
        builder.addParam("sub_command_type", "get_scan_result");
        builder.addParam("auth_token", token);

        // Call this after doScan has started a scan; StaModeGetScanResultXmlParser turns the reply
        // into the list of ScanResult entries.
        return execute(gateway, builder, callback, new StaModeGetScanResultXmlParser(), handler);
    }

}
