/*
 * An abstract gateway that exposes a device's settings, Wi-Fi, access-point, security, property
 * and firmware operations as asynchronous calls that report back through NDGateway result
 * callbacks. Most operations first call checkAuth, then hand this gateway and the auth string to a
 * static Operation* helper, and translate that helper's onError/onResult into the caller's
 * onFailure/onSuccess, always naming this gateway as the source. Most operations come in pairs,
 * and the shorter form passes a null Handler to the longer one. The shared state is auth, which
 * must be non-null before those operations are used, plus cachedVersion (written by
 * getFirmwareVersion, read by getCachedFwVersion) and the inherited device_name (rewritten by
 * setName). The getConfig and setConfig families layer JSON request building and result conversion
 * on top of a single low-level call each.
 */
package com.mirilin.lib.internal.gateway.impl.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AndroidRuntimeException;

import com.mirilin.lib.NDContext;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.content.NDContextImpl;
import com.mirilin.lib.internal.gateway.behavior.BaseBehavior;
import com.mirilin.lib.internal.gateway.operation.IOperationCallback;
import com.mirilin.lib.internal.gateway.operation.ManualFwUpdateHelper;
import com.mirilin.lib.internal.gateway.operation.OperationApMode;
import com.mirilin.lib.internal.gateway.operation.OperationMiriLinInfo;
import com.mirilin.lib.internal.gateway.operation.OperationMiriLinSystem;
import com.mirilin.lib.internal.gateway.operation.OperationSecurity;
import com.mirilin.lib.internal.gateway.operation.OperationStaMode;
import com.mirilin.lib.internal.parser.GenericJsonObjectParser;
import com.mirilin.lib.internal.parser.SimpleJsonParser;
import com.mirilin.lib.internal.parser.WiFiNetworkConfigParser;
import com.mirilin.lib.internal.parser.config.ConfigConverter;
import com.mirilin.lib.parser.Result;
import com.mirilin.lib.parser.jsonparser.PropertyJsonParser;
import com.mirilin.lib.parser.xmlparser.APModeXmlParser;
import com.mirilin.lib.utils.MiscUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * device_name, device_uid, getID and notifyGatewayInfoChanged are inherited rather than declared
 * here. Subclasses must supply whatever BaseBehavior and NDBaseGateway still leave abstract.
 */
public abstract class NDHttpGateway extends NDBaseGateway implements BaseBehavior {

    /**
     * This token is passed to every Operation* call. It is not assigned anywhere in this class,
     * and null means the gateway counts as not associated.
     */
    public String auth;
    /**
     * Written on every onResult of getFirmwareVersion, even when the value delivered is null.
     * getCachedFwVersion treats null as "not cached yet".
     */
    public Result.FirmwareInfo cachedVersion = null;

    /**
     * Throws synchronously on the calling thread before any request is sent, so neither callback
     * method runs in that case. AndroidRuntimeException is unchecked, so callers are not forced to
     * catch it.
     */
    protected void checkAuth() {
        if (auth == null) {
            throw new AndroidRuntimeException(device_name + " is not associated");
        }
    }

    /**
     * The password goes to OperationSecurity together with auth, and the String result is
     * forwarded to onSuccess unchanged.
     */
    public void checkAuthenticateRole(String password, final NDGateway.INDGatewayResultCallback<String> callback, Handler handler) {
        checkAuth();
        OperationSecurity.checkAuthenticateRole(this, auth, password, new IOperationCallback<String>() {
            @Override
            public void onError(int status, Exception e) {
                callback.onFailure(NDHttpGateway.this, e);
            }

            @Override
            public void onResult(String value) {
                callback.onSuccess(NDHttpGateway.this, value);
            }
        }, handler);
    }

    public String getName() {
        return device_name;
    }

    /**
     * Maps a scan flag string to the security keyword sent with a station config. The "wpa2" test
     * must come before "wpa" because "wpa2" also contains "wpa". For example,
     * "[WPA-PSK][WPA2-PSK]" gives "wpa2psk", "[WPA-PSK]" gives "wpapsk", "[WEP]" gives "wep", and
     * null or "[ESS]" gives "none".
     */
    private String getSecurityType(String flag) {
        if (flag == null) {
            return "none";
        }
        // Lower-casing makes the substring checks case-insensitive, so "WPA2" and "wpa2" match
        // alike.
        flag = flag.toLowerCase();
        if (flag.contains("wpa2")) {
            return "wpa2psk";
        } else if (flag.contains("wpa")) {
            return "wpapsk";
        } else if (flag.contains("wep")) {
            return "wep";
        } else {
            return "none";
        }
    }

    public void connectWiFi(Result.ScanResult scanResult, String password, NDGateway.INDGatewayResultCallback<Void> callback) {
        // Null handler: the helper chooses where the callback runs.
        connectWiFi(scanResult, password, callback, null);
    }


    /**
     * Sends the scan entry's ssid and bssid, the security type derived from its flag, and the
     * password. The Boolean passed to onResult is not inspected, so any onResult becomes onSuccess
     * with a null payload.
     */
    public void connectWiFi(Result.ScanResult scanResult, String password, final NDGateway.INDGatewayResultCallback<Void> callback, Handler handler) {
        checkAuth();
        OperationStaMode.setConfig(this, scanResult.ssid,
                getSecurityType(scanResult.flag),
                password, scanResult.bssid, auth, new IOperationCallback<Boolean>() {
                    @Override
                    public void onError(int status, Exception e) {
                        callback.onFailure(NDHttpGateway.this, e);
                    }

                    @Override
                    public void onResult(Boolean success) {
                        callback.onSuccess(NDHttpGateway.this, null);
                    }
                }, handler);
    }

    /**
     * Wraps configJson as the "command" of a request whose params carry cube_id from getID() and
     * ratoc_id from model. The file path is built as "/data/ratoc/" + fileName, so "a.json"
     * becomes "/data/ratoc/a.json". There is no direct checkAuth here, but setConfig performs it
     * later, on the same thread.
     */
    @Deprecated
    public void addRatocSimulateDeviceConfig(String model, String fileName, JSONObject configJson, INDGatewayResultCallback<Void> callback, Handler handler) {
        Map<String, String> params = new HashMap<>();
        params.put("cube_id", getID());
        params.put("ratoc_id", model);
        setCommonRequest(null, "/data/ratoc/" + fileName,
                params, configJson, callback, handler);
    }


    public void disableWifiAPMode(String oldPassword, final NDGateway.INDGatewayResultCallback<Void> gatewayCallback) {
        disableWifiAPMode(oldPassword, gatewayCallback, null);
    }

    /**
     * Sends the old password with auth; success is reported with a null payload whatever Boolean
     * comes back.
     */
    public void disableWifiAPMode(String oldPassword, final NDGateway.INDGatewayResultCallback<Void> gatewayCallback, Handler handler) {
        checkAuth();
        OperationApMode.setWifiApModeDisabled(this, auth, oldPassword, new IOperationCallback<Boolean>() {
            @Override
            public void onError(int status, Exception e) {
                gatewayCallback.onFailure(NDHttpGateway.this, e);
            }

            @Override
            public void onResult(Boolean value) {
                gatewayCallback.onSuccess(NDHttpGateway.this, null);
            }
        }, handler);
    }

    public void getConfig(JSONObject arg, NDGateway.INDGatewayResultCallback<JSONObject> callback) {
        getConfig(arg, callback, null);
    }

    /**
     * A null url selects the default endpoint of the low-level getConfig, and the raw JSONObject
     * is returned without conversion.
     */
    public void getConfig(JSONObject arg, final NDGateway.INDGatewayResultCallback<JSONObject> callback, Handler handler) {
        getConfig(null, arg, callback, handler);
    }

    /**
     * Builds the request {"file": filePath}. With org.json, putting a null value removes the key,
     * so a null filePath sends an empty object.
     */
    protected <T> void getConfig(String filePath, ConfigConverter<T> converter, NDGateway.INDGatewayResultCallback<T> callback, Handler handler) {
        JSONObject arg = new JSONObject();
        try {
            arg.put("file", filePath);
            getConfig(null, arg, converter, callback, handler);
        } catch (JSONException e) {
            e.printStackTrace();
            // JSONException is reported through the callback instead of being thrown, so this
            // method never throws it to its caller.
            callback.onFailure(this, e);
        }
    }


    /**
     * Adapts the raw JSON result to type T via converter.toConfig. Failures from the request are
     * passed through unchanged.
     */
    protected <T> void getConfig(String url, JSONObject reqJSON, final ConfigConverter<T> converter, final NDGateway.INDGatewayResultCallback<T> callback, Handler handler) {
        getConfig(url, reqJSON, new NDGateway.INDGatewayResultCallback<JSONObject>() {
            @Override
            public void onFailure(NDGateway data, Throwable e) {
                callback.onFailure(NDHttpGateway.this, e);
            }

            @Override
            public void onSuccess(NDGateway data, JSONObject response) {
                // callback.onSuccess sits inside this try. An exception from toConfig, or from the
                // caller's own onSuccess, is therefore caught here and delivered to onFailure.
                try {
                    callback.onSuccess(NDHttpGateway.this, converter.toConfig(response));
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(NDHttpGateway.this, e);
                }
            }
        }, handler);
    }

    /**
     * Three outcomes are possible. A null result fails with "null result", a result carrying a
     * throwable fails with that throwable, and any other result succeeds with its data.
     */
    protected void getConfig(String url, JSONObject reqJSON, final NDGateway.INDGatewayResultCallback<JSONObject> callback, Handler handler) {
        checkAuth();
        OperationMiriLinSystem.getConfig(this, auth, url, reqJSON, new IOperationCallback<GenericJsonObjectParser.JsonObjectResult>() {
            @Override
            public void onError(int status, Exception e) {
                callback.onFailure(NDHttpGateway.this, e);
            }

            @Override
            public void onResult(GenericJsonObjectParser.JsonObjectResult value) {
                if (value != null) {
                    if (value.getThrowable() == null) {
                        callback.onSuccess(NDHttpGateway.this, value.getData());
                    } else {
                        callback.onFailure(NDHttpGateway.this, value.getThrowable());
                    }
                } else {
                    callback.onFailure(NDHttpGateway.this,
                            new Exception("null result"));
                }
            }
        }, handler);
    }

    public void getConnectedWiFiInfo(NDGateway.INDGatewayResultCallback<Result.ConnectedWiFiInfo> callback) {
        getConnectedWiFiInfo(callback, null);
    }

    /**
     * The ConnectedWiFiInfo from OperationStaMode.getStatus is forwarded as is, including null.
     */
    public void getConnectedWiFiInfo(final NDGateway.INDGatewayResultCallback<Result.ConnectedWiFiInfo> callback, Handler handler) {
        checkAuth();
        OperationStaMode.getStatus(this, auth, new IOperationCallback<Result.ConnectedWiFiInfo>() {
            @Override
            public void onError(int status, Exception e) {
                callback.onFailure(NDHttpGateway.this, e);
            }

            @Override
            public void onResult(Result.ConnectedWiFiInfo value) {
                callback.onSuccess(NDHttpGateway.this, value);
            }
        }, handler);
    }

    /**
     * Strips the device's default suffix from device_name to get a friendlier label. Example: a
     * MAC of "001122334455" gives the suffix "CubeJ-334455", and the name "CubeJ-334455-Den"
     * becomes "-Den" before it is passed to MiscUtil.trimHead with '-'.
     */
    @Override
    public String getDisplayName() {
        // getWiFiMacAddress returns 12 characters, so substring(6) keeps the last six of them.
        String suffix = "CubeJ-" + getWiFiMacAddress().substring(6);
        String displayName = MiscUtil.trimHead(device_name.replace(suffix, ""), '-');
        // When nothing is left after stripping, the full device_name is returned so the label is
        // never blank.
        if (displayName.length() == 0) {
            return device_name;
        }
        return displayName;
    }

    public void getFirmwareVersion(NDGateway.INDGatewayResultCallback<Result.FirmwareInfo> callback) {
        getFirmwareVersion(callback, null);
    }


    /**
     * The result is cached before onSuccess runs, so the callback, and any later
     * getCachedFwVersion call, already sees the new value.
     */
    public void getFirmwareVersion(final NDGateway.INDGatewayResultCallback<Result.FirmwareInfo> callback, Handler handler) {
        checkAuth();
        OperationMiriLinInfo.getFirmwareInfo(this, auth, new IOperationCallback<Result.FirmwareInfo>() {
            @Override
            public void onError(int status, Exception e) {
                callback.onFailure(NDHttpGateway.this, e);
            }

            @Override
            public void onResult(Result.FirmwareInfo value) {
                cachedVersion = value;
                callback.onSuccess(NDHttpGateway.this, value);
            }
        }, handler);

    }


    /**
     * Serves cachedVersion without a request when it is present. Otherwise it falls through to
     * getFirmwareVersion, which also fills the cache. The cached path skips checkAuth.
     */
    protected void getCachedFwVersion(final NDGateway.INDGatewayResultCallback<Result.FirmwareInfo> callback, Handler handler) {
        Runnable communicator = new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(NDHttpGateway.this, cachedVersion);
            }
        };

        // A cached answer is always posted, never delivered inline. With no handler it goes to the
        // main looper, so the callback still arrives after this method returns.
        if (cachedVersion != null) {
            if (handler != null) {
                handler.post(communicator);
            } else {
                new Handler(Looper.getMainLooper()).post(communicator);
            }
        } else {
            getFirmwareVersion(callback, handler);
        }

    }

    public void getProperty(String name, NDGateway.INDGatewayResultCallback<String> callback) {
        getProperty(name, callback, null);
    }

    /**
     * The helper may return several properties. The first one whose name equals the requested name
     * exactly (case-sensitive) wins.
     */
    public void getProperty(final String name, final NDGateway.INDGatewayResultCallback<String> callback, Handler handler) {
        checkAuth();
        OperationMiriLinSystem.getProperty(this, auth, name, new IOperationCallback<List<PropertyJsonParser.Property>>() {
            @Override
            public void onResult(List<PropertyJsonParser.Property> properties) {
                if (properties != null) {
                    for (PropertyJsonParser.Property property : properties) {
                        if (property.name.equals(name)) {
                            callback.onSuccess(NDHttpGateway.this, property.value);
                            return;
                        }
                    }
                }
                // Reached when the list is null, is empty or has no matching name. This covers
                // both an unset property and an empty reply.
                callback.onFailure(NDHttpGateway.this, new Exception("no value is set"));
            }

            @Override
            public void onError(int status, Exception exception) {
                callback.onFailure(NDHttpGateway.this, exception);
            }
        }, handler);
    }

    public void getWiFiAPMode(NDGateway.INDGatewayResultCallback<Boolean> callback) {
        getWiFiAPMode(callback, null);
    }

    /**
     * The parsed AP-mode status is turned into a Boolean for the caller.
     */
    public void getWiFiAPMode(final NDGateway.INDGatewayResultCallback<Boolean> callback, Handler handler) {
        checkAuth();
        IOperationCallback<APModeXmlParser.APModeStatus> operationCallback = new IOperationCallback<APModeXmlParser.APModeStatus>() {
            @Override
            public void onError(int status, Exception e) {
                callback.onFailure(NDHttpGateway.this, e);
            }

            @Override
            public void onResult(APModeXmlParser.APModeStatus value) {
                if (value != null) {
                    // the reported status value is inverted before it is returned
                    callback.onSuccess(NDHttpGateway.this, !value.value);
                } else {
                    // A null status becomes a generic failure rather than a null success.
                    callback.onFailure(NDHttpGateway.this, new Exception("unknown error"));
                }
            }
        };
        OperationApMode.getWifiApMode(this, auth, operationCallback, handler);
    }

    /**
     * Removes the dashes from device_uid and keeps the first 12 characters. For example,
     * "00-11-22-33-44-55-xx" gives "001122334455". device_uid must hold at least 12 characters
     * besides dashes, or substring throws StringIndexOutOfBoundsException.
     */
    @Override
    public String getWiFiMacAddress() {
        return device_uid.replace("-", "").substring(0, 12);
    }

    public void getWiFiNetworkConfig(NDGateway.INDGatewayResultCallback<Result.WiFiNetworkConfig> callback) {
        getWiFiNetworkConfig(callback, null);
    }

    /**
     * The parser result's throwable is checked first, and its data is only delivered when no
     * throwable is set.
     */
    public void getWiFiNetworkConfig(final NDGateway.INDGatewayResultCallback<Result.WiFiNetworkConfig> callback, Handler handler) {
        checkAuth();
        OperationStaMode.getNetworkConfig(this, auth,
                new IOperationCallback<WiFiNetworkConfigParser.WiFiNetworkConfigResult>() {
                    @Override
                    public void onError(int status, Exception e) {
                        callback.onFailure(NDHttpGateway.this, e);
                    }

                    @Override
                    public void onResult(WiFiNetworkConfigParser.WiFiNetworkConfigResult value) {
                        if (value.getThrowable() != null) {
                            callback.onFailure(NDHttpGateway.this, value.getThrowable());
                        } else {
                            callback.onSuccess(NDHttpGateway.this, value.getData());
                        }
                    }
                }, handler);
    }

    public void resetToDefault(String password, NDGateway.INDGatewayResultCallback<Void> gatewayCallback) {
        resetToDefault(password, gatewayCallback, null);
    }

    /**
     * The password and auth go to OperationMiriLinSystem.resetToDefault; any onResult is reported
     * as success with a null payload.
     */
    public void resetToDefault(String password, final NDGateway.INDGatewayResultCallback<Void> gatewayCallback, Handler handler) {
        checkAuth();
        OperationMiriLinSystem.resetToDefault(this, auth, password, new IOperationCallback<Boolean>() {
            @Override
            public void onError(int status, Exception e) {
                gatewayCallback.onFailure(NDHttpGateway.this, e);
            }

            @Override
            public void onResult(Boolean value) {
                gatewayCallback.onSuccess(NDHttpGateway.this, null);
            }
        }, handler);
    }

    public void scanWiFi(NDGateway.INDGatewayResultCallback<List<Result.ScanResult>> callback) {
        scanWiFi(callback, null);
    }

    /**
     * The public scan waits a fixed 3000 ms between starting the scan and reading its results.
     */
    public void scanWiFi(final NDGateway.INDGatewayResultCallback<List<Result.ScanResult>> callback, Handler handler) {
        checkAuth();
        scanWiFi(3000, callback, handler);
    }

    /**
     * The scan is a two-step exchange: doScan starts it, and after waitTime ms getScanResult
     * fetches the list. An error from either step goes to onFailure, and the Boolean from doScan
     * is not inspected.
     */
    private void scanWiFi(final long waitTime, final NDGateway.INDGatewayResultCallback<List<Result.ScanResult>> callback, Handler handler) {
        checkAuth();
        // new Handler() binds to the calling thread's Looper, so this method must be called on a
        // thread that has one (Android throws otherwise). The delayed fetch then runs on that
        // thread.
        final Handler threadHandler = new Handler();
        OperationStaMode.doScan(this, auth, new IOperationCallback<Boolean>() {
            @Override
            public void onError(int status, Exception e) {
                callback.onFailure(NDHttpGateway.this, e);
            }

            @Override
            public void onResult(Boolean value) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        OperationStaMode.getScanResult(NDHttpGateway.this,
                                auth,
                                new IOperationCallback<List<Result.ScanResult>>() {
                                    @Override
                                    public void onError(int status, Exception e) {
                                        callback.onFailure(NDHttpGateway.this, e);
                                    }

                                    @Override
                                    public void onResult(List<Result.ScanResult> value) {
                                        callback.onSuccess(NDHttpGateway.this, value);
                                    }
                                }, handler);
                    }
                };

                // The delay gives the scan time to run before its results are read. The fetch's
                // own callback still uses the caller's handler.
                threadHandler.postDelayed(task, waitTime);
            }
        }, handler);
    }

    public void setAdminPassword(String oldPassword, String newPassword, NDGateway.INDGatewayResultCallback<Void> gatewayCallback) {
        setAdminPassword(oldPassword, newPassword, gatewayCallback, null);
    }

    /**
     * The same OperationSecurity.setPassword call as setWiFiAPModePassword, but with the role
     * "admin".
     */
    public void setAdminPassword(String oldPassword, String newPassword, final NDGateway.INDGatewayResultCallback<Void> callback, Handler handler) {
        checkAuth();
        OperationSecurity.setPassword(this, auth, oldPassword, newPassword, "admin", new IOperationCallback<Boolean>() {
            @Override
            public void onError(int status, Exception e) {
                callback.onFailure(NDHttpGateway.this, e);
            }

            @Override
            public void onResult(Boolean value) {
                callback.onSuccess(NDHttpGateway.this, null);
            }
        }, handler);
    }

    /**
     * Builds the body from params, adds "file" when filePath is non-null, and sets "command" to
     * arg. For example, params {cube_id: X}, filePath "/p" and arg {a:1} give {"cube_id": X,
     * "file": "/p", "command": {"a":1}}. Keys named "file" or "command" in params are overwritten,
     * and a null arg leaves no "command" key.
     */
    public void setCommonRequest(String url, String filePath, Map params, JSONObject arg, INDGatewayResultCallback<Void> callback, Handler handler) {

        try {
            JSONObject sendJSON;
            if (params == null) {
                sendJSON = new JSONObject();
            } else {
                sendJSON = new JSONObject(params);
            }
            if (filePath != null) {
                sendJSON.put("file", filePath);
            }
            sendJSON.put("command", arg);

            setConfig(url, sendJSON, callback, handler);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onFailure(this, e);
        }
    }

    /**
     * A null url selects the helper's default endpoint. Success is reported with a null payload
     * whatever Boolean comes back.
     */
    protected void setConfig(String url, JSONObject arg, final NDGateway.INDGatewayResultCallback<Void> callback, Handler handler) {
        checkAuth();
        OperationMiriLinSystem.setConfig(this, auth, url, arg, new IOperationCallback<Boolean>() {
            @Override
            public void onError(int status, Exception e) {
                callback.onFailure(NDHttpGateway.this, e);
            }

            @Override
            public void onResult(Boolean value) {
                callback.onSuccess(NDHttpGateway.this, null);
            }
        }, handler);
    }


    public void setConfig(JSONObject arg, NDGateway.INDGatewayResultCallback<Void> callback) {
        setConfig(arg, callback, null);
    }

    /**
     * The public entry point always uses the default endpoint, with the JSON sent as given.
     */
    public void setConfig(JSONObject arg, NDGateway.INDGatewayResultCallback<Void> callback, Handler handler) {
        setConfig(null, arg, callback, handler);
    }

    public void setName(String name, NDGateway.INDGatewayResultCallback<Void> callback) {
        setName(name, callback, null);
    }

    /**
     * The local name only changes after the device accepts it. An error leaves device_name as it
     * was.
     */
    public void setName(final String name, final NDGateway.INDGatewayResultCallback<Void> callback, Handler handler) {
        checkAuth();
        OperationMiriLinSystem.setDeviceName(this, auth, name, new IOperationCallback<Boolean>() {
            @Override
            public void onResult(Boolean value) {
                // device_name is updated and listeners are notified before the caller's onSuccess,
                // so all of them already see the new name.
                NDHttpGateway.this.device_name = name;
                notifyGatewayInfoChanged();
                callback.onSuccess(NDHttpGateway.this, null);
            }

            @Override
            public void onError(int status, Exception exception) {
                callback.onFailure(NDHttpGateway.this, exception);
            }
        }, handler);
    }

    public void setProperty(String name, String value, NDGateway.INDGatewayResultCallback<Void> callback) {
        setProperty(name, value, callback, null);
    }

    /**
     * The name and value go to OperationMiriLinSystem.setProperty, and the returned Boolean is not
     * inspected.
     */
    public void setProperty(String name, String value, final NDGateway.INDGatewayResultCallback<Void> callback, Handler handler) {
        checkAuth();
        OperationMiriLinSystem.setProperty(this, auth, name, value, new IOperationCallback<Boolean>() {
            @Override
            public void onError(int status, Exception e) {
                callback.onFailure(NDHttpGateway.this, e);
            }

            @Override
            public void onResult(Boolean isSuccess) {
                callback.onSuccess(NDHttpGateway.this, null);
            }
        }, handler);
    }

    public void setWiFiAPMode(boolean enableApMode, NDGateway.INDGatewayResultCallback<Void> callback) {
        setWiFiAPMode(enableApMode, callback, null);
    }

    /**
     * The flag is sent unchanged, whereas getWiFiAPMode inverts the status it reads back.
     */
    public void setWiFiAPMode(boolean enableAPMode, final NDGateway.INDGatewayResultCallback<Void> gatewayCallback, Handler handler) {
        checkAuth();
        OperationApMode.setWifiApMode(this, auth, enableAPMode, new IOperationCallback<Boolean>() {
            @Override
            public void onError(int status, Exception e) {
                gatewayCallback.onFailure(NDHttpGateway.this, e);
            }

            @Override
            public void onResult(Boolean value) {
                gatewayCallback.onSuccess(NDHttpGateway.this, null);
            }
        }, handler);
    }

    public void setWiFiAPModePassword(String oldPassword, String newPassword, NDGateway.INDGatewayResultCallback<Void> callback) {
        setWiFiAPModePassword(oldPassword, newPassword, callback, null);
    }

    /**
     * Uses the same password call as setAdminPassword, with the role "guest".
     */
    public void setWiFiAPModePassword(String oldPassword, String newPassword, final NDGateway.INDGatewayResultCallback<Void> callback, Handler handler) {
        checkAuth();

        OperationSecurity.setPassword(this, auth, oldPassword, newPassword, "guest", new IOperationCallback<Boolean>() {
            @Override
            public void onError(int status, Exception e) {
                callback.onFailure(NDHttpGateway.this, e);
            }

            @Override
            public void onResult(Boolean value) {
                callback.onSuccess(NDHttpGateway.this, null);
            }
        }, handler);
    }

    public void setWiFiNetworkConfig(Result.WiFiNetworkConfig config, NDGateway.INDGatewayResultCallback<Void> callback) {
        setWiFiNetworkConfig(config, callback, null);
    }

    /**
     * Like getWiFiNetworkConfig, this checks the parser result's throwable before reporting
     * success with a null payload.
     */
    public void setWiFiNetworkConfig(Result.WiFiNetworkConfig config, final NDGateway.INDGatewayResultCallback<Void> callback, Handler handler) {
        checkAuth();
        OperationStaMode.setNetworkConfig(this, auth, config,
                new IOperationCallback<SimpleJsonParser.SimpleJsonResult>() {
                    @Override
                    public void onError(int status, Exception e) {
                        callback.onFailure(NDHttpGateway.this, e);
                    }

                    @Override
                    public void onResult(SimpleJsonParser.SimpleJsonResult value) {
                        if (value.getThrowable() != null) {
                            callback.onFailure(NDHttpGateway.this, value.getThrowable());
                        } else {
                            callback.onSuccess(NDHttpGateway.this, null);
                        }
                    }
                }, handler);
    }

    public void updateFirmware(String path, NDGateway.INDGatewayResultCallback<Void> gatewayCallback) {
        updateFirmware(path, gatewayCallback, null);
    }

    /**
     * The path and auth go to OperationMiriLinSystem.firmwareUpdate, and any onResult counts as
     * success.
     */
    public void updateFirmware(String path, final NDGateway.INDGatewayResultCallback<Void> gatewayCallback, Handler handler) {
        checkAuth();
        OperationMiriLinSystem.firmwareUpdate(this, auth, path, new IOperationCallback<Boolean>() {
            @Override
            public void onError(int status, Exception e) {
                gatewayCallback.onFailure(NDHttpGateway.this, e);
            }

            @Override
            public void onResult(Boolean value) {
                gatewayCallback.onSuccess(NDHttpGateway.this, null);
            }
        }, handler);
    }

    public CancelableTask updateFirmwareManually(NDContext context, String firmwarePathOnServer, INDGatewayFirmwareUpdateCallback callback) {
        return updateFirmwareManually(context, firmwarePathOnServer, callback, null);
    }

    /**
     * The NDContext must be an NDContextImpl, or the cast throws ClassCastException after
     * checkAuth has passed. A new ManualFwUpdateHelper is made for each call, and its returned
     * task is handed back so the caller can cancel that update.
     */
    public CancelableTask updateFirmwareManually(NDContext context, String firmwarePathOnServer, INDGatewayFirmwareUpdateCallback callback, Handler handler) {
        checkAuth();
        Context android_context = ((NDContextImpl) context).getContext();
        ManualFwUpdateHelper fwUpdateHelper = new ManualFwUpdateHelper(android_context);
        return fwUpdateHelper.update(this, auth, firmwarePathOnServer, callback, handler);
    }
}
