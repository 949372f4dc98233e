/*
 * Asks HemsApi.getOtaInfo which firmware the gateway should get, given its current version, and
 * reports the answer to whatever callback is set at that moment: either a result carrying the
 * offered version or an error.
 */
package app.gateway.manager;

import android.content.Context;

import app.api.HemsApi;
import com.quavofen.ecogenie.cloudapi.data.GatewayFirmwareInfo;
import com.quavofen.nextenergy.jsonparser.ArchiveJsonParser_v2;

/**
 * Asks the cloud for the firmware archive version offered to a gateway that runs a given firmware
 * version, and hands the answer to its callback.
 */
public class ArchiveVersionChecker {

    public interface ArchiveVersionCallback {
        void onVersionResult(String currentFwVer, ArchiveJsonParser_v2.ArchiveResponse archiveResponse);

        void onVersionError();
    }

    private final Context context;
    /**
     * Read when the answer arrives, not when execute is called, so a callback set after execute
     * still receives it; if it is null then, the answer is dropped.
     */
    private ArchiveVersionCallback callback;

    public ArchiveVersionChecker(Context context) {
        this.context = context;
    }

    public void setCallback(ArchiveVersionCallback callback) {
        this.callback = callback;
    }

    public void execute(String gatewayId, final String currentFwVer) {
        HemsApi.getOtaInfo(context, gatewayId, currentFwVer, new HemsApi.ApiCallback<GatewayFirmwareInfo>() {
            @Override
            public void onSuccess(GatewayFirmwareInfo info) {
                if (callback == null) {
                    return;
                }
                // A reply without a firmware version counts as an error, the same as a failed
                // request.
                if (info == null || info.getFirmwareVersion() == null) {
                    callback.onVersionError();
                    return;
                }
                // Only the version field of this response is filled in here.
                ArchiveJsonParser_v2.ArchiveResponse response = new ArchiveJsonParser_v2.ArchiveResponse();
                response.version = info.getFirmwareVersion();
                // The caller's current version is passed back unchanged, next to the offered one.
                callback.onVersionResult(currentFwVer, response);
            }

            @Override
            public void onFailure(Throwable error, int errorCode) {
                if (callback != null) {
                    callback.onVersionError();
                }
            }
        });
    }
}
