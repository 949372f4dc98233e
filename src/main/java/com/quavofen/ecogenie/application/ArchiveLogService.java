/*
 * Background intent service that sends a named log file through each connected associated gateway.
 * onHandleIntent builds networkUtil, reads the "file_name" extra and fetches the associated
 * gateway list from GatewayManager. For each gateway that reports itself connected, it calls
 * saveLog with the gateway ID, its service_address_v4 and its secured service port. saveLog relies
 * on networkUtil having been set earlier in the same handler. It logs before and after the
 * FileCommands send.
 */
package com.quavofen.ecogenie.application;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import app.gateway.manager.GatewayManager;
import app.commands.FileCommands;
import app.log.AppLog;
import app.log.NetworkUtil;

import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayFWVersion;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ArchiveLogService extends IntentService {

    /**
     * Rebuilt at the start of every handled intent and read by saveLog.
     */
    private NetworkUtil networkUtil;
    private GatewayManager gatewayManager;

    @Override
    protected void onHandleIntent(Intent intent) {

        networkUtil = new NetworkUtil(getApplicationContext());

        NDGatewayFWVersion.stringToFirmwareVersion("3.2.16");

        gatewayManager = GatewayManager.getInstance(getApplicationContext());
        List<NDGateway> associatedNDGatewayList = gatewayManager.getAssociatedNDGatewayList();

        // A null intent, or a missing or empty file name, ends the handler without sending
        // anything.
        if (intent != null) {
            String fileName = intent.getExtras().getString("file_name");

            if (!TextUtils.isEmpty(fileName)) {
                for (NDGateway ndGateway: associatedNDGatewayList) {
                    if (ndGateway.isConnected()) {
                        // Each gateway's errors are caught and printed inside the loop, so one
                        // failing gateway does not stop the sends to the rest.
                        try {
                            // The cast to GenericNDGateway exposes the address and port fields;
                            // the port is converted to a string here.
                            saveLog(ndGateway.getID(), ((GenericNDGateway) ndGateway).service_address_v4, String.valueOf(((GenericNDGateway) ndGateway).secured_service_port), fileName);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (NetworkUtil.UnauthorizedException exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }

        }


    }

    private boolean saveLog(String mac, String address, String port, String filename) throws IOException, XmlPullParserException, NetworkUtil.UnauthorizedException {
        AppLog.info("ArchiveLogService", "saveLog(): " + mac + "/" + address + ":" + port);
        FileCommands cmd = new FileCommands();
        boolean result = cmd.sendLog(networkUtil, mac, address, String.valueOf(port), filename);
        AppLog.info("ArchiveLogService", "saveLog(): " + mac + "/" + filename + ":" + result);
        return result;
    }



    /**
     * IntentService uses this name for its worker thread.
     */
    public ArchiveLogService() {
        super("ArchiveLogService");
    }
}
