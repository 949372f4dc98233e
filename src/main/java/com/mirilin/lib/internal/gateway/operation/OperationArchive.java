/*
 * Looks up the latest firmware archive for a device from a vendor web service and tells whether
 * the installed version differs from it. It builds a SecurityConnectionBuilder for a fixed HTTPS
 * address that holds the device ID and the installed software version. It wraps the caller's
 * callback so the reported version can be compared with the installed one. It starts the task
 * through executeWithId, so the task is keyed by the ID and needs no gateway object.
 */
package com.mirilin.lib.internal.gateway.operation;

import android.os.Handler;

import com.mirilin.lib.internal.conn.SecurityConnectionBuilder;
import com.mirilin.lib.internal.gateway.operation.execute.GatewayExecuteTask;
import com.mirilin.lib.internal.parser.ArchiveJsonParser;
import com.mirilin.lib.parser.Result;

public class OperationArchive extends OperationBase {

    /**
     * Sends no auth token; firmwareInfo.software fills the URL and is also used for the
     * comparison.
     */
    public static GatewayExecuteTask getArchiveInfo(String id,
                                                    final Result.FirmwareInfo firmwareInfo,
                                                    final IOperationCallback<Result.ArchiveResponse> callback,
                                                    Handler handlerImpl) {
        String url = String.format("https://api.gateway-vendor.example/setting-app-ota/device/%s" +
                "/getOTAInfo/%s", id, firmwareInfo.software);
        SecurityConnectionBuilder builder = new SecurityConnectionBuilder(url);
        IOperationCallback<ArchiveJsonParser.ArchiveJsonParserParserResult> operationCallback = new IOperationCallback<ArchiveJsonParser.ArchiveJsonParserParserResult>() {

            @Override
            public void onResult(ArchiveJsonParser.ArchiveJsonParserParserResult object) {
                if (object.getThrowable() == null) {
                    // null means the installed firmware is already the latest one
                    if (object.getData().version.equals(firmwareInfo.software)) {
                        callback.onResult(null);
                    } else {
                        // The comparison is exact string equality. Example: installed "1.2"
                        // against reported "1.2.0" counts as different, so the archive is
                        // delivered.
                        callback.onResult(object.getData());
                    }
                } else {
                    // A parser failure is reported as code -1, with its throwable wrapped in a new
                    // Exception. Errors that reach onError are passed on unchanged.
                    callback.onError(-1, new Exception(object.getThrowable()));
                }
            }

            @Override
            public void onError(int errorCode, Exception e) {
                callback.onError(errorCode, e);
            }
        };
        return executeWithId(id, builder, operationCallback, new ArchiveJsonParser(), handlerImpl);
    }
}
