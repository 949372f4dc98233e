package com.mirilin.lib.gateway;

import android.os.Handler;

import com.mirilin.lib.parser.Result;

import java.io.File;

/**
 * A special manager that provide customized APIs.
 */
public interface CustomGatewayManager extends NDGatewayManager {

    /**
     * Uploads the firmware file to an existing gateway.
     *
     * @param gateway    The gateway uses to upgrade.
     * @param md5        md5 for this file content.
     * @param file       The firmware file.
     * @param callback   {@link NDGateway.INDGatewayFirmwareUpdateCallback} callback
     * @param cbhandler  The handler wraps callback runnable.
     * @return {@link NDGateway.CancelableTask} The result gets delivered to the {@link NDGateway.INDGatewayFirmwareUpdateCallback} callback.
     */
    NDGateway.CancelableTask uploadFirmwareToGateway(NDGateway gateway
            , String md5
            , File file
            , NDGateway.INDGatewayFirmwareUpdateCallback callback
            , Handler cbhandler);

    /**
     * Downloads the new firmware file manually
     *
     * @param type The firmware type
     * @param info Firmware info
     * @param cb   Callback result
     * @param cbhandler The handler wraps callback runnable.
     * @return {@link NDGateway.CancelableTask}
     */
    NDGateway.CancelableTask downloadFirmwareManually(
            String type
            , Result.FirmwareInfo info
            , NDGateway.INDGatewayFirmwareDownloadCallback cb
            , Handler cbhandler
    );

    /**
     * Retrieves file saved in local storage from
     * {@link #downloadFirmwareManually(String, Result.FirmwareInfo, NDGateway.INDGatewayFirmwareDownloadCallback, Handler)} or
     * {@link NDGateway#updateFirmwareManually(com.mirilin.lib.NDContext, String, NDGateway.INDGatewayFirmwareUpdateCallback)}
     *
     * @return The file cached in storage.
     */
    File getCachedFirmwareFile();
}
