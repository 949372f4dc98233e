/*
 * Fetches the gateway's firmware information with one GET request, started through
 * OperationBase.execute.
 */
package com.mirilin.lib.internal.gateway.operation;

import android.os.Handler;

import com.mirilin.lib.internal.conn.ConnUtils;
import com.mirilin.lib.internal.conn.ConnectionBuilder;
import com.mirilin.lib.internal.gateway.impl.base.NDHttpGateway;
import com.mirilin.lib.internal.gateway.operation.execute.GatewayExecuteTask;
import com.mirilin.lib.parser.Result;
import com.mirilin.lib.parser.xmlparser.FirmwareInfoXmlParser;

public class OperationMiriLinInfo extends OperationBase {

    /**
     * Sends a GET with command_type "info" and sub_command_type "mirilin". The parsed XML gives
     * the Result.FirmwareInfo whose software field getArchiveInfo compares with the latest
     * version.
     */
    public static GatewayExecuteTask getFirmwareInfo(NDHttpGateway gateway,
                                                     String token,
                                                     IOperationCallback<Result.FirmwareInfo> callback,
                                                     Handler handlerImpl) {
        // Uses the plain connection builder and GET params, like the Wi-Fi operations, not the
        // upload builder with a JSON body that the accessory queries use.
        ConnectionBuilder connectionBuilder = ConnUtils.getConnectionBuilder(gateway);
        connectionBuilder.setMethod("GET");
        connectionBuilder.addParam("command_type", "info");
        connectionBuilder.addParam("sub_command_type", "mirilin");
        connectionBuilder.addParam("auth_token", token);
        // OperationBase.execute picks the executor or the serial path from the gateway's
        // isRemote().
        return execute(gateway, connectionBuilder, callback, new FirmwareInfoXmlParser(), handlerImpl);
    }

}
