/*
 * Exposes manual firmware handling by passing each call to one ManualFwUpdateHelper built from the
 * Android context held by the NDContextImpl. It covers downloading firmware for a uuid, returning
 * the latest cached file, and uploading a file to a gateway. Both transfer calls return the
 * helper's cancelable task and pass the callback and reply Handler straight through.
 */
package com.mirilin.lib.internal.gateway.manager;

import android.os.Handler;

import com.mirilin.lib.gateway.CustomGatewayManager;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.content.NDContextImpl;
import com.mirilin.lib.internal.gateway.GenericNDGatewayManager;
import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;
import com.mirilin.lib.internal.gateway.operation.ManualFwUpdateHelper;
import com.mirilin.lib.parser.Result;

import java.io.File;

public class CustomNDGatewayManagerImpl extends GenericNDGatewayManager implements CustomGatewayManager {

    private final ManualFwUpdateHelper helper;

    public CustomNDGatewayManagerImpl(NDContextImpl ctx) {
        super(ctx);
        helper = new ManualFwUpdateHelper(mNDContext.getContext());
    }

    @Override
    public NDGateway.CancelableTask downloadFirmwareManually(String uuid, Result.FirmwareInfo info, NDGateway.INDGatewayFirmwareDownloadCallback callback, Handler replyHandler) {
        return helper.download(uuid, info, callback, replyHandler);
    }

    @Override
    public File getCachedFirmwareFile() {
        return helper.getLatestCache();
    }

    @Override
    public NDGateway.CancelableTask uploadFirmwareToGateway(NDGateway gateway, String uuid, File fw, NDGateway.INDGatewayFirmwareUpdateCallback callback, Handler replyHandler) {
        // The gateway must be an NDGatewayImpl; any other NDGateway implementation makes this cast
        // throw ClassCastException.
        return helper.uploadToGateway((NDGatewayImpl) gateway, uuid, fw, callback, replyHandler);
    }
}
