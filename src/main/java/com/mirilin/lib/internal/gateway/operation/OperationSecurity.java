/*
 * Sends security commands to the gateway: each method builds a GET request with
 * command_type=security and a sub_command_type, adds its identifying parameters, and passes it
 * with a parser to the inherited execute, returning the task. The methods differ in how they
 * authenticate. checkAuthenticateRole and removeSelf always send auth_token, setPassword sends it
 * only when a non-empty token is given, and associate sends none, carrying only the password and
 * uuid.
 */
package com.mirilin.lib.internal.gateway.operation;

import android.os.Handler;

import com.mirilin.lib.internal.conn.ConnUtils;
import com.mirilin.lib.internal.conn.ConnectionBuilder;
import com.mirilin.lib.internal.gateway.impl.base.NDHttpGateway;
import com.mirilin.lib.internal.gateway.operation.execute.GatewayExecuteTask;
import com.mirilin.lib.parser.xmlparser.AssociationXmlParser;
import com.mirilin.lib.parser.xmlparser.ClientRoleXmlParser;
import com.mirilin.lib.parser.xmlparser.GenericXmlParser;

/**
 * セキュリティ系コマンドを{@link NDHttpGateway}を通して送信し、その結果を処理するクラスです。
 */
public class OperationSecurity extends OperationBase {

    /**
     * 認証ロール情報をリクエストします。
     *
     * @param gateway  NextDriveシステムと通信するためのゲートウェイです。
     * @param token    今回リクエストに対して有効な認証トークンです。
     * @param targetId password パラメータとして送信される値です。
     * @param callback 認証ロール情報を取得した場合に呼び出されます。
     * @param handler  コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask checkAuthenticateRole(NDHttpGateway gateway, String token, String targetId, IOperationCallback<String> callback, final Handler handler) {
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.setMethod("GET");
        builder.addParam("command_type", "security");
        builder.addParam("sub_command_type", "authenticate");
        builder.addParam("password", targetId);
        builder.addParam("auth_token", token);

        // targetId goes out under the password name, and ClientRoleXmlParser turns the reply into
        // the String role the callback receives.
        return execute(gateway, builder, callback, new ClientRoleXmlParser(), handler);
    }

    /**
     * 接続対象から自身のクライアントの関連付けを解除します。
     *
     * @param gateway  NextDriveシステムと通信するためのゲートウェイです。
     * @param token    今回リクエストに対して有効な認証トークンです。
     * @param uuid     アプリ側で生成されるクライアントを識別するためのIDです。
     * @param callback 関連付けの解除を終了した場合に呼び出されます。
     * @param handler  コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask removeSelf(NDHttpGateway gateway, String token, String uuid, IOperationCallback<Boolean> callback, final Handler handler) {
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.setMethod("GET");
        builder.addParam("command_type", "security");
        builder.addParam("sub_command_type", "self_remove");
        // This uses the same uuid parameter name that associate sends when it creates the
        // association.
        builder.addParam("uuid", uuid);
        builder.addParam("auth_token", token);

        return execute(gateway, builder, callback, new GenericXmlParser(), handler);
    }

    /**
     * パスワードの登録を行います。
     *
     * @param gateway  NextDriveシステムと通信するためのゲートウェイです。
     * @param token    認証トークンです。null または空文字の場合は送信しません。
     * @param targetId password パラメータとして送信される値です。
     * @param password 新しいパスワードです。
     * @param target   設定先の名前です。
     * @param callback パスワードの登録を終了した場合に呼び出されます。
     * @param handler  コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask setPassword(NDHttpGateway gateway, String token, String targetId, String password, String target, IOperationCallback<Boolean> callback, final Handler handler) {
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.setMethod("GET");
        builder.addParam("command_type", "security");
        builder.addParam("sub_command_type", "set_password");
        builder.addParam("target", target);
        // new_password carries the new value while password carries targetId, so swapping the two
        // arguments changes which value is sent as which.
        builder.addParam("new_password", password);
        builder.addParam("password", targetId);
        // A null or empty token leaves out auth_token entirely; for example, token "" sends only
        // target, new_password and password besides the command fields.
        if (token != null && token.length() > 0) {
            builder.addParam("auth_token", token);
        }

        return execute(gateway, builder, callback, new GenericXmlParser(), handler);
    }

    /**
     * 接続対象に対してクライアントの関連付けを行います。
     *
     * @param gateway  NextDriveシステムと通信するためのゲートウェイです。
     * @param password 接続対象のパスワードです。
     * @param uuid     アプリ側で生成されるクライアントを識別するためのIDです。
     * @param callback 関連付けを終了した場合に呼び出されます。
     * @param handler  コールバックやリスナークラスで使用する Handler。
     */
    public static GatewayExecuteTask associate(NDHttpGateway gateway, String password, String uuid, IOperationCallback<AssociationXmlParser.Association> callback, final Handler handler) {
        ConnectionBuilder builder = ConnUtils.getConnectionBuilder(gateway);
        builder.setMethod("GET");
        builder.addParam("command_type", "security");
        builder.addParam("sub_command_type", "associate");
        builder.addParam("uuid", uuid);
        // No auth_token is added, and AssociationXmlParser turns the reply into the Association
        // result.
        builder.addParam("password", password);

        return execute(gateway, builder, callback, new AssociationXmlParser(), handler);
    }

}
