/*
 * Builds gateway requests for system commands: each public method gets a ConnectionBuilder from
 * ConnUtils, sets command_type=system, a sub_command_type and usually auth_token, then passes it
 * with a response parser to the inherited execute and returns its GatewayExecuteTask. The parser
 * chosen for each method fixes the result type the callback receives; every Boolean-result method
 * uses GenericXmlParser, and the reads use their own XML or JSON parsers. Property reads and
 * writes share getPropertyBuilder and carry a JSON body. The getConfig and setConfig pair sends a
 * caller-supplied JSON object through an upload builder. The file-based firmware update uses an
 * execute overload that also takes the file and an upload listener. The class has no fields, so
 * calls share no state.
 */
package com.mirilin.lib.internal.gateway.operation;

import android.os.Handler;

import com.mirilin.lib.internal.conn.ConnUtils;
import com.mirilin.lib.internal.conn.ConnectionBuilder;
import com.mirilin.lib.internal.gateway.impl.base.NDHttpGateway;
import com.mirilin.lib.internal.gateway.operation.execute.GatewayExecuteTask;
import com.mirilin.lib.internal.parser.GenericJsonObjectParser;
import com.mirilin.lib.parser.jsonparser.PropertyJsonParser;
import com.mirilin.lib.parser.xmlparser.CameraFrequencyXmlParser;
import com.mirilin.lib.parser.xmlparser.GenericXmlParser;
import com.mirilin.lib.parser.xmlparser.SimpleXmlParser;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * システム系コマンドを{@link NDHttpGateway}を通して送信し、その結果を処理するクラスです。
 */
public class OperationMiriLinSystem extends OperationBase {

    /**
     * ファームウェアファイルをアップロードしてファームウェアアップデートを行います。
     *
     * @param gateway      NextDriveシステムと通信するためのゲートウェイです。
     * @param token        今回リクエストに対して有効な認証トークンです。
     * @param targetId     password パラメータとして送信される値です。
     * @param callback     エラー、またはアップデートの結果が返された場合に呼び出されます。
     * @param uploadListener アップロードの進捗状況を取得するリスナーです。
     * @param file         アップデートに必要なファイル
     * @param handler      コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask firmwareUpdate(NDHttpGateway gateway, String token, String targetId, IOperationCallback<Boolean> callback, ConnectionBuilder.UploadCallback uploadListener, final File file, final Handler handler) {
        // Unlike the other system requests, no HTTP method is set here, so the request uses
        // whatever method the builder from getConnectionBuilder starts with.
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.addParam("command_type", "system");
        builder.addParam("sub_command_type", "firmware_update");
        // targetId is sent under the password parameter name, as in resetToDefault and the OTA
        // firmwareUpdate overload.
        builder.addParam("password", targetId);
        builder.addParam("auth_token", token);

        // This execute overload also receives the upload listener and the file, which no other
        // request in this class sends; the reply is read by GenericXmlParser into the Boolean
        // result.
        return execute(gateway, builder, callback, uploadListener, file, new GenericXmlParser(), handler);
    }

    /**
     * カメラの通信周波数をゲートウェイにリクエストします。
     *
     * @param gateway  NextDriveシステムと通信するためのゲートウェイです。
     * @param token    今回リクエストに対して有効な認証トークンです。
     * @param callback エラー、または通信周波数が返された場合に呼び出されます。
     * @param handler  コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask getCameraFrequency(NDHttpGateway gateway, String token, IOperationCallback<Integer> callback, final Handler handler) {
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        // The read and setCameraFrequency send the same sub_command_type cam_frequency; in the
        // request, the setter differs only by adding a value parameter.
        builder.setMethod("GET");
        builder.addParam("command_type", "system");
        builder.addParam("sub_command_type", "cam_frequency");
        builder.addParam("auth_token", token);

        // CameraFrequencyXmlParser turns the reply into the Integer the callback is typed for.
        return execute(gateway, builder, callback, new CameraFrequencyXmlParser(), handler);
    }

    /**
     * カメラで使用している通信周波数を設定します。
     *
     * @param gateway  NextDriveシステムと通信するためのゲートウェイです。
     * @param token    今回リクエストに対して有効な認証トークンです。
     * @param freq     設定する通信周波数です。
     * @param callback 通信周波数の設定結果が返された場合に呼び出されます。
     * @param handler  コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask setCameraFrequency(NDHttpGateway gateway, String token, int freq, IOperationCallback<Boolean> callback, final Handler handler) {
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.setMethod("GET");
        builder.addParam("command_type", "system");
        builder.addParam("sub_command_type", "cam_frequency");
        // The int is sent as its decimal text with no range check, so freq -1 becomes value=-1.
        builder.addParam("value", String.valueOf(freq));
        builder.addParam("auth_token", token);

        return execute(gateway, builder, callback, new GenericXmlParser(), handler);
    }

    /**
     * プロパティの現在の値を取得します。
     *
     * @param gateway  NextDriveシステムと通信するためのゲートウェイです。
     * @param token    今回リクエストに対して有効な認証トークンです。
     * @param name     プロパティの名称です。
     * @param callback プロパティの現在の値が返された場合に呼び出されます。
     * @param handler  コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask getProperty(NDHttpGateway gateway, String token, String name, IOperationCallback<List<PropertyJsonParser.Property>> callback, final Handler handler) {
        // Passing true selects POST with the getprop sub-command, so the property name is sent in
        // the JSON body rather than through addParam.
        ConnectionBuilder builder = getPropertyBuilder(gateway, token, true);
        JSONObject json = new JSONObject();
        try {
            // The body has the form {"properties":[{"name":...}]}; for name "x" the bytes sent are
            // {"properties":[{"name":"x"}]}.
            JSONArray array = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("name", name);
            array.put(obj);
            json.put("properties", array);
        } catch (JSONException e) {
            // On a JSONException the stack trace is printed and execution continues, so the body
            // sent is whatever json held when the exception occurred.
            e.printStackTrace();
        }
        // getBytes without a charset uses the platform default encoding, which on Android is
        // UTF-8.
        builder.setBody(json.toString().getBytes());
        // PropertyJsonParser reads the JSON reply into the list of Property entries the callback
        // receives.
        return execute(gateway, builder, callback, new PropertyJsonParser(), handler);
    }

    /**
     * プロパティの名称と値を設定します。
     *
     * @param gateway  NextDriveシステムと通信するためのゲートウェイです。
     * @param token    今回リクエストに対して有効な認証トークンです。
     * @param name     プロパティの名称です。
     * @param value    プロパティの値です。null の場合は空のプロパティ一覧を送信します。
     * @param callback プロパティの設定が完了した場合に呼び出されます。
     * @param handler  コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask setProperty(NDHttpGateway gateway, String token, String name, String value, IOperationCallback<Boolean> callback, final Handler handler) {
        // Passing false selects setprop; unlike getProperty, this reply is parsed as XML by
        // GenericXmlParser into a Boolean.
        ConnectionBuilder builder = getPropertyBuilder(gateway, token, false);
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            // With a null value no entry is added, so the body is {"properties":[]} and name is
            // not sent at all. With name "x" and value "1", the single entry holds both keys.
            if (value != null) {
                JSONObject obj = new JSONObject();
                obj.put("name", name);
                obj.put("value", value);
                array.put(obj);
            }
            json.put("properties", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        builder.setBody(json.toString().getBytes());
        return execute(gateway, builder, callback, new GenericXmlParser(), handler);
    }

    /**
     * デバッグモードの状態を取得します。
     *
     * @param gateway  NextDriveシステムと通信するためのゲートウェイです。
     * @param token    今回リクエストに対して有効な認証トークンです。
     * @param callback デバッグモードの状態が返された場合に呼び出されます。
     * @param handler  コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask getDebugEnabled(NDHttpGateway gateway, String token, IOperationCallback<String> callback, final Handler handler) {
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.setMethod("GET");
        builder.addParam("command_type", "system");
        builder.addParam("sub_command_type", "debug");
        builder.addParam("auth_token", token);

        // The parser is constructed with "debug" and yields the String result; this request
        // differs from setDebugEnabled's only by the missing value parameter.
        return execute(gateway, builder, callback, new SimpleXmlParser("debug"), handler);
    }

    /**
     * デバッグモードのON／OFFを設定します。
     *
     * @param gateway  NextDriveシステムと通信するためのゲートウェイです。
     * @param token    今回リクエストに対して有効な認証トークンです。
     * @param enabled  ON／OFF
     * @param callback デバッグモードの設定結果が返された場合に呼び出されます。
     * @param handler  コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask setDebugEnabled(NDHttpGateway gateway, String token, boolean enabled, IOperationCallback<Boolean> callback, final Handler handler) {
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.setMethod("GET");
        builder.addParam("command_type", "system");
        builder.addParam("sub_command_type", "debug");
        builder.addParam("auth_token", token);
        // true is sent as value=1 and false as value=0.
        builder.addParam("value", enabled ? "1" : "0");

        return execute(gateway, builder, callback, new GenericXmlParser(), handler);
    }

    /**
     * デバイス名を取得します。
     *
     * @param gateway  NextDriveシステムと通信するためのゲートウェイです。
     * @param token    今回リクエストに対して有効な認証トークンです。
     * @param callback デバイス名が返された場合に呼び出されます。
     * @param handler  コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask getDeviceName(NDHttpGateway gateway, String token, IOperationCallback<String> callback, final Handler handler) {
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.setMethod("GET");
        builder.addParam("command_type", "system");
        builder.addParam("sub_command_type", "device_name");
        builder.addParam("auth_token", token);

        // The parser gets the hyphenated "device-name" while the sub-command uses the underscored
        // device_name; these are separate strings, and changing one does not change the other.
        return execute(gateway, builder, callback, new SimpleXmlParser("device-name"), handler);
    }

    /**
     * デバイス名を設定します。
     *
     * @param gateway           NextDriveシステムと通信するためのゲートウェイです。
     * @param token             今回リクエストに対して有効な認証トークンです。
     * @param deviceName        設定するデバイス名です
     * @param callback          デバイス名の設定結果が返された場合に呼び出されます。
     * @param handler           コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask setDeviceName(NDHttpGateway gateway, String token, String deviceName, IOperationCallback<Boolean> callback, final Handler handler) {
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.setMethod("GET");
        builder.addParam("command_type", "system");
        builder.addParam("sub_command_type", "device_name");
        // deviceName goes to addParam unchanged, and no escaping is done in this method.
        builder.addParam("value", deviceName);
        builder.addParam("auth_token", token);

        return execute(gateway, builder, callback, new GenericXmlParser(), handler);
    }

    /**
     * 出荷時設定へのリセットを行います。
     *
     * @param gateway  NextDriveシステムと通信するためのゲートウェイです。
     * @param token    今回リクエストに対して有効な認証トークンです。
     * @param targetId password パラメータとして送信される値です。
     * @param callback リセットの結果が返された場合に呼び出されます。
     * @param handler  コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask resetToDefault(NDHttpGateway gateway, String token, String targetId, IOperationCallback<Boolean> callback, Handler handler) {
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.setMethod("GET");
        builder.addParam("command_type", "system");
        // Apart from this sub_command_type, the request matches the OTA firmwareUpdate overload:
        // GET, with the password and auth_token parameters.
        builder.addParam("sub_command_type", "reset_to_default");
        builder.addParam("password", targetId);
        builder.addParam("auth_token", token);
        return execute(gateway, builder, callback, new GenericXmlParser(), handler);
    }

    /**
     * OTAによるファームウェアアップデートを要求します。
     *
     * @param gateway  NextDriveシステムと通信するためのゲートウェイです。
     * @param token    今回リクエストに対して有効な認証トークンです。
     * @param targetId password パラメータとして送信される値です。
     * @param callback アップデート要求の結果が返された場合に呼び出されます。
     * @param handler  コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask firmwareUpdate(NDHttpGateway gateway, String token, String targetId, IOperationCallback<Boolean> callback, final Handler handler) {
        // This overload sends no file: it is a GET with sub_command_type ota_update, while the
        // upload overload uses firmware_update and leaves the method unset.
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.setMethod("GET");
        builder.addParam("command_type", "system");
        builder.addParam("sub_command_type", "ota_update");
        builder.addParam("password", targetId);
        builder.addParam("auth_token", token);
        return execute(gateway, builder, callback, new GenericXmlParser(), handler);
    }

    /**
     * Shared by getProperty and setProperty: it always sets POST, and the flag picks getprop when
     * true and setprop when false. The builder comes back with no body, so callers attach their
     * JSON with setBody before execute.
     */
    private static ConnectionBuilder getPropertyBuilder(NDHttpGateway gateway, String token, boolean get) {
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.setMethod("POST");
        builder.addParam("command_type", "system");
        if (get) {
            builder.addParam("sub_command_type", "getprop");
        } else {
            builder.addParam("sub_command_type", "setprop");
        }
        builder.addParam("auth_token", token);
        return builder;
    }

    /**
     * ゲートウェイに設定をリクエストします。
     *
     * @param gateway        NextDriveシステムと通信するためのゲートウェイです。
     * @param token          今回リクエストに対して有効な認証トークンです。
     * @param subCommandType サブコマンドのタイプを含む文字列です。null の場合は common_request を使用します。
     * @param jsonObj        JSONオブジェクトです。
     * @param callback       レスポンスが返された場合に呼び出されます。
     * @param handler        コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask getConfig(NDHttpGateway gateway, String token, String subCommandType, JSONObject jsonObj, IOperationCallback<GenericJsonObjectParser.JsonObjectResult> callback, final Handler handler) {
        // Unlike most methods here, this one starts from getUploadConnectionBuilder and sets no
        // HTTP method, leaving both choices to that builder.
        ConnectionBuilder builder = ConnUtils.getUploadConnectionBuilder(gateway);
        builder.addParam("command_type", "system");
        // A null subCommandType falls back to common_request; any other string, including an empty
        // one, is sent unchanged.
        builder.addParam("sub_command_type", subCommandType == null ? "common_request" : subCommandType);
        builder.addParam("auth_token", token);
        // jsonObj must not be null, because toString is called on it directly; its text becomes
        // the request body.
        builder.setBody(jsonObj.toString().getBytes());

        // GenericJsonObjectParser produces the JsonObjectResult; setConfig builds an identical
        // request and differs only in the parser it uses.
        return execute(gateway, builder, callback, new GenericJsonObjectParser(), handler);
    }

    /**
     * ゲートウェイに設定を送信します。
     *
     * @param gateway        NextDriveシステムと通信するためのゲートウェイです。
     * @param token          今回リクエストに対して有効な認証トークンです。
     * @param subCommandType サブコマンドのタイプを含む文字列です。null の場合は common_request を使用します。
     * @param jsonObj        JSONオブジェクトです。
     * @param callback       レスポンスが返された場合に呼び出されます。
     * @param handler        コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask setConfig(NDHttpGateway gateway, String token, String subCommandType, JSONObject jsonObj, IOperationCallback<Boolean> callback, final Handler handler) {
        ConnectionBuilder builder = ConnUtils.getUploadConnectionBuilder(gateway);
        builder.addParam("command_type", "system");
        builder.addParam("sub_command_type", subCommandType == null ? "common_request" : subCommandType);
        builder.addParam("auth_token", token);
        builder.setBody(jsonObj.toString().getBytes());

        // Here the reply is read as XML into a Boolean, even though the request body is JSON.
        return execute(gateway, builder, callback, new GenericXmlParser(), handler);
    }

}
