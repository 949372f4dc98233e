/*
 * Builds and sends gateway and accessory data to a remote service, and picks out gateways by
 * firmware state. syncGateways starts one OTA lookup per gateway from an ExecuteManager task and
 * waits on a latch until every lookup has reported. It then posts the patch-version subset to the
 * main thread. postAccessories turns the accessory list into a JSON document using the type-switch
 * helpers, and postJson sends it as a POST on a new thread. The response body or the failure is
 * posted back to the main looper. Callers get results only through GatewayCallback, on the main
 * thread.
 */
package app.fenriren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.api.HemsApi;
import app.log.AppLog;
import app.util.HashUtil;

import com.amazonaws.util.StringUtils;
import com.quavofen.ecogenie.cloudapi.data.GatewayFirmwareInfo;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.limited.pwdboard.NDPWDBoard;
import com.mirilin.lib.accessory.device.limited.solarpanel.NDSolarPowerPanel;
import com.mirilin.lib.accessory.device.limited.stgbattery.NDStorageBattery;
import com.mirilin.lib.accessory.device.limited.waterheater.NDElecWaterHeater;
import com.mirilin.lib.accessory.device.omron.NDOmronEnvSensor;
import com.mirilin.lib.accessory.device.omron.NDOmronRbtSensor;
import com.mirilin.lib.accessory.device.pixi.NDMotionPixi;
import com.mirilin.lib.accessory.device.pixi.NDThermoPixi;
import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.accessory.device.beep.NDBeep;
import com.mirilin.lib.internal.conn.SecurityConnectionBuilder;
import com.mirilin.lib.internal.gateway.operation.execute.ExecuteManager;
import com.mirilin.lib.internal.gateway.operation.execute.TaskRunnableBasic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenrirenApi {

    // Runs the wrapped task on the ExecuteManager with urgent priority.
    private static final class PriorityRunnable implements TaskRunnableBasic {

        final Runnable task;
        /**
         * Fixed at URGENT for every wrapped task; getPriority hands it to the ExecuteManager.
         */
        final TaskPriority priority = TaskPriority.URGENT;

        PriorityRunnable(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            // Runs on whichever executor thread ExecuteManager assigns, not on the caller's
            // thread.
            this.task.run();
        }

        @Override
        public TaskPriority getPriority() {
            return this.priority;
        }
    }

    // Result callback, invoked on the main thread.
    public interface GatewayCallback<T> {
        void onSuccess(T result);

        /**
         * From postJson, errorCode is the non-200 HTTP status, or -1 when an IOException ended the
         * request.
         */
        void onError(Throwable t, int errorCode);
    }

    /**
     * GetOtaInfo to get the firmware of the accessories in Cubes, then find out the Cubes where the firmware is Patch version.
     *
     * @param gateways          Gateways to check.
     * @param callback Receives the matching gateways.
     */
    public static void syncGateways(final Context context, final List<NDGateway> gateways, final GatewayCallback<List<NDGateway>> callback) {
        // The work runs on the executor because countDownLatch.await below blocks until every
        // lookup has answered.
        ExecuteManager.getInstance().executeOnExecutor(new PriorityRunnable(new Runnable() {
            @Override
            public void run() {
                // The count equals the number of gateways, and each lookup counts down exactly
                // once, on success or failure. With an empty list the count is 0, so await returns
                // at once and onSuccess receives an empty list.
                final CountDownLatch countDownLatch = new CountDownLatch(gateways.size());
                // Synchronized so that adds from lookup callbacks are guarded if they arrive on
                // several threads. Entries follow callback arrival order, not the input order.
                final List<NDGateway> result = Collections.synchronizedList(new ArrayList<NDGateway>());
                for (final NDGateway gateway : gateways) {
                    HemsApi.getOtaInfo(context, gateway.getID(), new HemsApi.ApiCallback<GatewayFirmwareInfo>() {
                        @Override
                        public void onSuccess(GatewayFirmwareInfo otaInfo) {
                            if (otaInfo.isPatchVersion()) {
                                result.add(gateway);
                            }
                            // The count drops only after the add, so by the time await returns
                            // this gateway is already in result.
                            countDownLatch.countDown();
                        }

                        @Override
                        public void onFailure(Throwable t, int errorCode) {
                            // A failed lookup still counts down, so it cannot stall the wait; that
                            // gateway is simply left out of result.
                            countDownLatch.countDown();
                            AppLog.errorTagged("FenrirenApi", "getFenrirenGateway(): " + gateway.getName() + ": error: " + errorCode);
                        }
                    });
                }

                try {
                    // No timeout: this thread waits until the last HemsApi callback has arrived.
                    countDownLatch.await();
                    // Binding the Handler to the main looper lets it be created here, on the
                    // executor thread, while the callback still runs on the UI thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only onSuccess is reached from this method; failures just make the
                            // list shorter.
                            callback.onSuccess(result);
                        }
                    });
                } catch (InterruptedException e) {
                    // When interrupted, callback is never called.
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * Fenriren postHttps operation, and sending messages from background threads to the main thread processing.
     *
     * @param accessories Accessories operating on Fenriren server.
     * @param callback    Return the operation result(Success or Failure) of the send request.
     */
    public static void postAccessories(String urlUser, String userid, String partnerCode,
                                       String fingerprint, String cubeSerial, String nameSpace, String actionType,
                                       List<NDAccessory> accessories, boolean isCameraConnected,
                                       final GatewayCallback callback) {

        final JSONObject jsonBody = new JSONObject();
        final JSONArray jsonArray = new JSONArray();
        try {
            jsonBody.put("TimeStamp", System.currentTimeMillis());
            jsonBody.put("UserId", userid);
            jsonBody.put("PartnerCode", partnerCode);
            jsonBody.put("CubeSerial", cubeSerial);
            // Only the HashUtil hash of fingerprint goes into the body, never the raw value.
            jsonBody.put("Hash", HashUtil.hash(fingerprint));
            jsonBody.put("Product", "CubeJ1");
            jsonBody.put("ActionType", actionType);
            jsonBody.put("NameSpace", nameSpace);
            // The array goes into the body before it is filled. JSONObject keeps a reference to
            // the same JSONArray, so the accessories appended below still appear in the sent body.
            jsonBody.put("Accessories", jsonArray);
            for (NDAccessory accessory : accessories) {
                jsonArray.put(buildAccessoryObject(accessory));
            }

            // The camera entry is added after all accessories, as one extra element.
            if(isCameraConnected){
                jsonArray.put(buildCameraObject());
            }

            // Returns immediately; the request and the callback happen later, on postJson's thread
            // and then the main looper.
            postJson(urlUser, jsonBody, callback);
        } catch (JSONException e) {
            // If building the JSON fails, nothing is sent and the callback receives neither
            // result.
            e.printStackTrace();
        }
    }

    /**
     * Each call starts a new raw Thread, opens one connection, and posts exactly one of onSuccess
     * or onError to the main looper.
     */
    public static void postJson(final String urlUser, final JSONObject jsonBody, final GatewayCallback callback) {
        final String url = urlUser;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                SecurityConnectionBuilder connBuilder = new SecurityConnectionBuilder(url);
                connBuilder.setContentType("application/json;charset=utf-8");
                connBuilder.setMethod("POST");
                String json = jsonBody.toString();
                // UTF-8 encoding matches the charset declared in the content type.
                byte[] body = json.getBytes(StringUtils.UTF8);
                connBuilder.setBody(body);
                AppLog.debugTagged("FenrirenApi", "execute(): body= " + json);

                HttpURLConnection urlConnection = null;
                try {
                    AppLog.debugTagged("FenrirenApi", "execute(): " + url);
                    urlConnection = connBuilder.build(null);
                    // Reading the response code performs the request. Any status other than
                    // exactly 200, for example 204 or 500, goes to onError.
                    final int status = urlConnection.getResponseCode();
                    AppLog.warn("FenrirenApi", "response status: " + status);
                    if (status == 200) {
                        final StringBuilder sb = new StringBuilder(2 * 1024);
                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String s = null;
                        try {
                            // readLine drops line terminators, so a multi-line response is joined
                            // without separators.
                            while ((s = br.readLine()) != null) {
                                sb.append(s);
                            }
                        } finally {
                            // The reader is closed even if reading fails. The IOException then
                            // reaches the outer catch and becomes onError with code -1.
                            br.close();
                        }
                        final String result = sb.toString();
                        AppLog.warn("FenrirenApi", "response value: " + result);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Through the raw GatewayCallback type, onSuccess receives the
                                // response body as a String.
                                callback.onSuccess(result);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(new Throwable("status not 200"), status);
                            }
                        });
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // -1 marks a transport or read failure, as opposed to an HTTP status
                            // code.
                            callback.onError(e, -1);
                        }
                    });
                } finally {
                    if (urlConnection != null) {
                        // Disconnecting here is harmless for the posted runnables, which hold only
                        // the already-read string, status or exception.
                        urlConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Each accessory becomes an object with DeviceName, Product, SensorModel and SensorSerial.
     * With org.json, a null value removes the key, so types without a model or serial simply omit
     * those keys.
     */
    private static JSONObject buildAccessoryObject(NDAccessory accessory) throws JSONException {
        AppLog.debugTagged("FenrirenApi", "buildAccessoryObject(): "+accessory.getName());
        JSONObject json = new JSONObject();
        json.put("DeviceName", accessory.getName());
        json.put("Product", productName(accessory));
        json.put("SensorModel", sensorModel(accessory));
        json.put("SensorSerial", sensorSerial(accessory));
        return json;
    }

    private static JSONObject buildCameraObject() throws JSONException {
        JSONObject json = new JSONObject();
        // With org.json, putting null removes the key, so the camera object ends up carrying only
        // Product.
        json.put("DeviceName", null);
        json.put("Product", "Cam");
        json.put("SensorModel", null);
        json.put("SensorSerial", null);
        return json;
    }

    /**
     * The first matching instanceof wins, and two pairs of types share a label. Any unlisted
     * accessory type is reported as "undefine".
     */
    private static String productName(NDAccessory accessory) {
        if (accessory instanceof NDSmartMeter) {
            return "SmartMeter";
        } else if (accessory instanceof NDOmronEnvSensor) {
            return "OMRON Env Sensor";
        } else if (accessory instanceof NDOmronRbtSensor) {
            return "OMRON Env Sensor";
        } else if (accessory instanceof NDThermoPixi) {
            return "Pixi";
        } else if (accessory instanceof NDMotionPixi) {
            return "Pixi";
        } else if (accessory instanceof NDBeep) {
            return  "Beep";
        } else if (accessory instanceof NDElecWaterHeater){
            return  "Electric Water Heater";
        } else if (accessory instanceof NDSolarPowerPanel ){
            return  "Household Solar Power";
        } else if (accessory instanceof NDStorageBattery ){
            return  "Storage Battery";
        } else if (accessory instanceof NDPWDBoard){
            return  "Power Distribution Board";
        } else {
            return "undefine";
        }
    }

    /**
     * Two types report their own model, three use fixed labels, and every other type gets null, so
     * its SensorModel key is omitted.
     */
    private static String sensorModel(NDAccessory accessory) {
        if (accessory instanceof NDOmronEnvSensor) {
            return accessory.getModel();
        } else if (accessory instanceof NDOmronRbtSensor) {
            return accessory.getModel();
        } else if (accessory instanceof NDThermoPixi) {
            return "Thermo Pixi";
        } else if (accessory instanceof NDMotionPixi) {
            return "Motion Pixi";
        } else if (accessory instanceof NDBeep) {
            return  "Beep";
        } else {
            return null;
        }
    }

    // Pixi and Beep report their ID; OMRON sensors report their serial unless it is the placeholder one.
    private static String sensorSerial(NDAccessory accessory) {
        if (accessory instanceof NDOmronEnvSensor || accessory instanceof NDOmronRbtSensor) {
            // The constant is the receiver, so a null serial does not throw; it falls through and
            // is returned as null.
            if ("OM12345678".equals(accessory.getSerialNumber())) {
                return null;
            } else {
                return accessory.getSerialNumber();
            }
        } else if (accessory instanceof NDMotionPixi || accessory instanceof NDThermoPixi || accessory instanceof NDBeep) {
            // For these types the accessory ID is sent as the serial.
            return accessory.getID();
        } else {
            return null;
        }
    }
}
