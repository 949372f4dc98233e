/*
 * Holds one service binding (a user, a partner code, two configuration URIs and a data code) and
 * posts a gateway's accessory list to both URIs when the gateway is added, modified or removed.
 * Each request starts posts to confUri1 and confUri2, and the caller's callback fires once, after
 * both replies, with success or an error that joins the failure messages. The done flags, pending
 * flag and error text belong to the instance and are reset after each pair; an overlapping request
 * runs on a fresh copy. The six string fields travel through a Parcel, while the callback and
 * request state do not.
 */
package com.fenriren.ui.setup.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.account.session.UserAccountManager;
import app.api.ApiCallback;
import app.gateway.manager.GatewayManager;
import app.log.DiagnosticsReport;
import app.log.AppLog;
import app.fenriren.FenrirenApi;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FenrirenSetupInfo implements Parcelable, SetupService {

    public enum SetupEntry {
        Fenriren,
        Home,
        AddAccessory,
        AddSmartMeter;

        /**
         * Gives lowercase keys, e.g. AddSmartMeter gives "add_smartmeter". Any constant not listed
         * falls back to "fenriren".
         */
        @Override
        public String toString() {
            if (equals(AddAccessory)) {
                return "add_accessory";
            } else if (equals(AddSmartMeter)) {
                return "add_smartmeter";
            } else if (equals(Home)) {
                return "home";
            } else {
                return "fenriren";
            }
        }
    }

    @Override
    public String getServiceType() {
        return "line_fenriren";
    }

    public String deviceName = "none";
    public String userId = "none";
    public String partnerCode = "none";

    public String confUri1 = "none";
    public String confUri2 = "none";
    public String dataUriCode = "none";

    // Used for asynchronized posting uris. Not part of the parcelable.
    private ApiCallback callback;

    private boolean confUri1Done = false;
    private boolean confUri2Done = false;
    /**
     * True from the start of submit until both replies have arrived; while it is set, further
     * submits go to a copy.
     */
    private boolean pending = false;

    /**
     * Collects the failure lines; an empty string at completion means success.
     */
    private String errorMessage = "";

    /**
     * Every binding field except deviceName must be non-null and differ from the "none" default.
     */
    public boolean isComplete() {
        return userId != null && !userId.equals("none") &&
                partnerCode != null && !partnerCode.equals("none") &&
                confUri1 != null && !confUri1.equals("none") &&
                confUri2 != null && !confUri2.equals("none") &&
                dataUriCode != null && !dataUriCode.equals("none");
    }

    /**
     * deviceName is left out; SetupManager passes this map to
     * CustomerServiceStore.updateServiceConfig.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();

        map.put("user_id", userId);
        map.put("partner_code", partnerCode);
        map.put("conf_uri1", confUri1);
        map.put("conf_uri2", confUri2);
        map.put("data_uricode", dataUriCode);

        return map;
    }

    public FenrirenSetupInfo() {}

    /**
     * Each reply calls this. The first reply finds only one flag set and does nothing; the second
     * reports and resets. With no callback the state is still reset.
     */
    private void finishIfComplete() {
        if (confUri1Done && confUri2Done) {
            if (callback != null) {
                if (errorMessage.equals("")) {
                    callback.onSuccess(null);
                } else {
                    // The status passed on is -1 here, since errorMessage may combine two
                    // failures.
                    callback.onError(new Throwable(errorMessage), -1);
                }
            }

            // Reset so this instance can be used again
            errorMessage = "";
            confUri2Done = confUri1Done = pending = false;
        }
    }

    public void add(Context context, final String gatewayId, final String gatewayName, boolean isCameraConnected,
                    final ApiCallback cb) {
        submit(context, gatewayId, gatewayName, isCameraConnected, "add", cb);
    }

    @Override
    public void remove(Context context, final String gatewayId, final String gatewayName, boolean isCameraConnected,
                       final ApiCallback cb) {
        submit(context, gatewayId, gatewayName, isCameraConnected, "del", cb);
    }

    private void submit(Context context, final String gatewayId, final String gatewayName, boolean isCameraConnected,
                        final String requestType, final ApiCallback cb) {
        if (pending) {
            // A request pair is still running here, so this one runs on its own copy
            FenrirenSetupInfo copy = new FenrirenSetupInfo();
            // The copy gets userId, partnerCode and both URIs, which are the binding fields submit
            // reads; its dataUriCode and deviceName keep the "none" default.
            copy.userId = userId;
            copy.partnerCode = partnerCode;
            copy.confUri1 = confUri1;
            copy.confUri2 = confUri2;
            copy.submit(context, gatewayId, gatewayName, isCameraConnected, requestType, cb);
            return;
        }
        pending = true;
        AppLog.debugTagged("Fenriren", "bindService(): " + requestType + ", " + gatewayName);

        // liveUserId is the signed-in account, which is separate from the binding's userId; both
        // are sent.
        String liveUserId = UserAccountManager.getInstance(context).getUserId();
        List<NDAccessory> accList = Collections.emptyList();
        final NDGateway ndGateway = GatewayManager.getInstance(context).getNDGateway(gatewayId);
        // For "del" the accessory list stays empty, as it does when the gateway is unknown or
        // reports no accessories.
        if (!"del".equals(requestType)) {
            if (null != ndGateway) {
                if (null != ndGateway.getAccessories()) {
                    accList = ndGateway.getAccessories();
                }
            }
        }

        // Notified once both requests have finished
        this.callback = cb;

        // Both posts start back to back without waiting, so the replies may arrive in either
        // order; finishIfComplete acts on whichever arrives second.
        FenrirenApi.postAccessories(confUri1,
                userId,
                partnerCode,
                liveUserId,
                gatewayId,
                gatewayName,
                requestType,
                accList,
                isCameraConnected,
                new FenrirenApi.GatewayCallback() {
                    @Override
                    public void onError(Throwable e, int statusCode) {
                        confUri1Done = true;

                        // A 400 from confUri1 still marks it done but is neither logged nor
                        // counted as an error, so the pair can succeed. confUri2 has no such
                        // exemption: confUri1 400 with confUri2 200 gives onSuccess, but the
                        // reverse gives onError.
                        if (400 != statusCode) {
                            AppLog.debugTagged("Fenriren", "set ConfUri error [status-" + statusCode + "], [" + confUri1 + "] fail.");
                            DiagnosticsReport.logInfo("Fenriren", "set ConfUri error [status-" + statusCode + "], [" + confUri1 + "] fail.");
                            appendError("confUri1 fail: " + statusCode);
                        }
                        finishIfComplete();
                    }

                    @Override
                    public void onSuccess(Object o) {
                        confUri1Done = true;
                        finishIfComplete();
                    }
                });

        FenrirenApi.postAccessories(confUri2,
                userId,
                partnerCode,
                liveUserId,
                gatewayId,
                gatewayName,
                requestType,
                accList,
                isCameraConnected,
                new FenrirenApi.GatewayCallback() {
                    @Override
                    public void onError(Throwable e, int statusCode) {
                        AppLog.debugTagged("Fenriren", "set ConfUri error [status-" + statusCode + "], [" + confUri2 + "] fail.");
                        DiagnosticsReport.logInfo("Fenriren", "set ConfUri error [status-" + statusCode + "], [" + confUri2 + "] fail.");
                        confUri2Done = true;
                        appendError("confUri2 fail: " + statusCode);
                        finishIfComplete();
                    }

                    @Override
                    public void onSuccess(Object o) {
                        confUri2Done = true;
                        finishIfComplete();
                    }
                });
    }

    @Override
    public void modify(Context context, final String gatewayId, final String gatewayName, boolean isCameraConnected,
                       final ApiCallback cb) {

        submit(context, gatewayId, gatewayName, isCameraConnected, "mod", cb);
    }

    /**
     * Joins messages with newlines in reply order; both URIs failing with 500 yields "confUri1
     * fail: 500\nconfUri2 fail: 500" or the reverse.
     */
    private void appendError(String msg) {
        if (errorMessage.length() > 0) {
            errorMessage += "\n";
        }
        errorMessage += msg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly.
        dest.writeString(deviceName);
        dest.writeString(userId);
        dest.writeString(partnerCode);
        dest.writeString(confUri1);
        dest.writeString(confUri2);
        dest.writeString(dataUriCode);
    }

    public static final Parcelable.Creator<FenrirenSetupInfo> CREATOR
            = new Parcelable.Creator<FenrirenSetupInfo>() {
        @Override
        public FenrirenSetupInfo createFromParcel(Parcel in) {
            return new FenrirenSetupInfo(in);
        }

        @Override
        public FenrirenSetupInfo[] newArray(int size) {
            return new FenrirenSetupInfo[size];
        }
    };

    /**
     * An unparcelled instance starts with fresh request state: not pending, no callback and an
     * empty error.
     */
    private FenrirenSetupInfo(Parcel in) {
        deviceName = in.readString();
        userId = in.readString();
        partnerCode = in.readString();
        confUri1 = in.readString();
        confUri2 = in.readString();
        dataUriCode = in.readString();
    }
}
