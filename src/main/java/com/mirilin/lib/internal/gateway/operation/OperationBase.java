/*
 * Shared starting point for gateway operations. Subclasses build a connection and a parser. These
 * methods wrap them into an ExecuteManager task together with the callback, an optional upload
 * callback, a monitored file and a Handler, then choose how to run the task. Tasks without a
 * gateway, and tasks for local gateways on Honeycomb or later, go to the executor. Remote gateways
 * and older platforms run serially through ExecuteManager.execute, keyed by the gateway ID. If the
 * serial start throws, the task's callback gets code -1.
 */
package com.mirilin.lib.internal.gateway.operation;

import android.os.Handler;

import com.mirilin.lib.internal.conn.ConnectionBuilder;
import com.mirilin.lib.internal.gateway.impl.base.NDHttpGateway;
import com.mirilin.lib.internal.gateway.operation.execute.ExecuteManager;
import com.mirilin.lib.internal.gateway.operation.execute.GatewayExecuteTask;
import com.mirilin.lib.parser.Parser;
import com.mirilin.lib.utils.LogUtil;
import com.mirilin.lib.utils.VersionUtil;

import java.io.File;
import java.util.concurrent.RejectedExecutionException;

abstract class OperationBase {

    private static final String TAG = "operation";

    /**
     * Plain form with no upload tracking: passes null for the upload callback and the monitored
     * file.
     */
    public static GatewayExecuteTask execute(NDHttpGateway gateway,
                                             ConnectionBuilder ucb,
                                             IOperationCallback callback,
                                             Parser parser,
                                             Handler handler) {
        return execute(gateway, ucb, callback, null, null, parser, handler);
    }

    /**
     * For requests that have no NDHttpGateway. The task is keyed by gatewayID, and null is passed
     * as the gateway, so it always goes to the executor.
     */
    public static GatewayExecuteTask executeWithId(String gatewayID,
                                                   ConnectionBuilder ucb,
                                                   IOperationCallback callback,
                                                   Parser parser,
                                                   Handler handler) {
        GatewayExecuteTask executeTask = ExecuteManager.getInstance().createGatewayExecuteTask(gatewayID, ucb, callback, null, null, parser, handler);
        execute(null, executeTask);
        return executeTask;
    }

    /**
     * Upload form with no Handler.
     */
    public static GatewayExecuteTask execute(NDHttpGateway gateway,
                                             ConnectionBuilder ucb,
                                             IOperationCallback callback,
                                             ConnectionBuilder.UploadCallback uploadCallback,
                                             File monitoredFile,
                                             Parser parser) {
        return execute(gateway, ucb, callback, uploadCallback, monitoredFile, parser, null);
    }

    public static GatewayExecuteTask execute(NDHttpGateway gateway,
                                             ConnectionBuilder ucb,
                                             IOperationCallback callback,
                                             ConnectionBuilder.UploadCallback uploadCallback,
                                             File monitoredFile,
                                             Parser parser,
                                             Handler handler) {
        GatewayExecuteTask executeTask = ExecuteManager.getInstance().createGatewayExecuteTask(gateway.getID(), ucb, callback, uploadCallback, monitoredFile, parser, handler);
        execute(gateway, executeTask);
        return executeTask;
    }

    /**
     * Returns what ExecuteManager returns, or the same task when the serial start fails. The
     * Handler check only writes a log line.
     */
    public static GatewayExecuteTask execute(NDHttpGateway gateway, GatewayExecuteTask executeTask) {

        if (executeTask.getHandler() != null) {
            LogUtil.LOGD(TAG, "execute with handler");
        }
        if (gateway == null) {
            return ExecuteManager.getInstance().executeOnExecutor(executeTask);
        } else {
            // Local gateways run on the executor; remote ones, older platforms and rejected tasks run serially.
            if (VersionUtil.hasHoneycomb() && !gateway.isRemote()) {
                try {
                    return ExecuteManager.getInstance().executeOnExecutor(executeTask);
                } catch (RejectedExecutionException e) {
                    LogUtil.LOGE(TAG, "Task rejected, retry execute it serially");
                    try {
                        return ExecuteManager.getInstance().execute(gateway.getID(), executeTask);
                    } catch (Exception ex) {
                        // If the serial start also throws, the callback gets code -1 and the task
                        // is returned as it is. With no callback, nothing is reported.
                        if (executeTask.getCallback() != null) {
                            executeTask.getCallback().onError(-1, ex);
                        }
                        return executeTask;
                    }
                }
            } else {
                LogUtil.LOGD(TAG, "executed serially");
                try {
                    return ExecuteManager.getInstance().execute(gateway.getID(), executeTask);
                } catch (Exception ex) {
                    // Same error handling as the rejected path: code -1 goes to the callback if
                    // there is one.
                    if (executeTask.getCallback() != null) {
                        executeTask.getCallback().onError(-1, ex);
                    }
                    return executeTask;
                }
            }
        }
    }
}
