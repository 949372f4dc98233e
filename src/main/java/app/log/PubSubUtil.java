/*
 * Registers the device for push notifications and sends subscription requests as JSON POSTs to
 * AppConfig.pubsubUrl. subscribe and unsubscribe check Google Play services, fetch the FCM token
 * asynchronously and hand it to RegistrationIntentService with a type extra. subscribeDevice,
 * unsubscribeDevice and sendSubscription each build a JSON object and send it through postJson.
 * postJson maps 401 and 403 replies to UnauthorizedException and returns the Boolean that
 * PubSubJsonParser yields.
 */
package app.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.config.AppConfig;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mirilin.lib.parser.jsonparser.JsonParser;
import com.quavofen.nextenergy.jsonparser.PubSubJsonParser;
import com.quavofen.nextenergy.notification.RegistrationIntentService;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PubSubUtil {

    /**
     * Fetches the FCM token and starts RegistrationIntentService to subscribe or unsubscribe.
     * @param context
     * @param isSubscribed
     */
    private static void startRegistration(final Context context, final boolean isSubscribed) {
        // Check for PlayService
        if (checkPlayServices(context)) {
            // The token request completes later on a callback, so the captured context must still
            // be usable when onComplete runs.
            FirebaseInstanceId.getInstance()
                    .getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            // A failed token request is only logged, and no registration is
                            // started.
                            if (!task.isSuccessful()) {
                                AppLog.errorTagged("PubSubUtil", "Get Firebase instance id fail.");
                            } else {
                                // Get new Instance ID token
                                String refreshedToken = task.getResult().getToken();

                                // Start IntentService to register this application with FCM
                                Intent intent = new Intent(context, RegistrationIntentService.class);
                                intent.putExtra("token", refreshedToken);

                                if(isSubscribed) {
                                    // The type extra carries the direction for
                                    // RegistrationIntentService: 0 when subscribing, 1 when
                                    // unsubscribing.
                                    intent.putExtra("type", 0);
                                } else {
                                    intent.putExtra("type", 1);
                                }
                                context.startService(intent);
                            }
                        }
                    });

        } else {
            AppLog.warn("PubSubUtil", "Your device does not support Play Service...");
        }
    }

    /**
     * subscribe pub/sub
     * @param context
     */
    public static void subscribe(Context context) {
        startRegistration(context, true);
    }

    /**
     * unsubscribe pub/sub
     * @param context
     */
    public static void unsubscribe(Context context) {
        startRegistration(context, false);
    }

    private static boolean checkPlayServices(Context context) {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS returns false. An error dialog appears only when the error
        // is user-resolvable and the context is an Activity.
        if (status != ConnectionResult.SUCCESS) {
            if(googleApiAvailability.isUserResolvableError(status)) {
                if(context instanceof Activity){
                    googleApiAvailability.getErrorDialog((Activity) context, status, 9000).show();
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Thrown by postJson for a 401 or 403 reply. It is separate from
     * NetworkUtil.UnauthorizedException.
     */
    public static class UnauthorizedException extends Exception {
    }

    /**
     * Unsubscribes the device from push notifications.
     *
     * @param uuid
     * @param token
     * @return
     * @throws JSONException
     * @throws UnauthorizedException
     * @throws IOException
     */
    public static boolean unsubscribeDevice(String uuid, String token) throws JSONException, UnauthorizedException, IOException {

        // The unsubscribe body carries only the action, device uuid, push service type and token.
        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("action", "unsubscribe");
        jsonMap.put("uuid", uuid);
        jsonMap.put("pns_type", "FCM");
        jsonMap.put("token", token);


        JSONObject jsonObject = new JSONObject(jsonMap);

        return postJson(jsonObject.toString(), new PubSubJsonParser());

    }

    public static boolean subscribeDevice(Context context, String uuid, String token) throws PackageManager.NameNotFoundException, IOException, UnauthorizedException, JSONException {
        PubSubJsonParser parser = new PubSubJsonParser();
        // Throws NameNotFoundException if the app's own package info cannot be read. Its package
        // name and version name go into the request.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        String versionName = info.versionName;
        
        
        Map<String, Object> jsonMap = new HashMap<String, Object>();
        jsonMap.put("action", "subscribe");
        jsonMap.put("uuid", uuid);
        jsonMap.put("pns_type", "FCM");
        jsonMap.put("token", token);
        jsonMap.put("app_name", info.packageName);
        jsonMap.put("app_version", versionName);
        jsonMap.put("device_type", "android");
        // Locale.toString gives forms such as "en_US".
        jsonMap.put("language", Locale.getDefault().toString());

        JSONObject jsonObject = new JSONObject(jsonMap);

        return postJson(jsonObject.toString(), parser);
    }

    /**
     * Builds one subscription request from the given action and receiver. The two optional parts
     * are each added only when their argument is non-null.
     */
    public static boolean sendSubscription(String action, String receiver_uuid, String thing_uuid, String thing_event_type_str, String[] thing_event_type) throws JSONException, IOException, UnauthorizedException{
    	PubSubJsonParser parser = new PubSubJsonParser();
    	StringBuilder sb = new StringBuilder(32);
    	JSONObject jsonObject = new JSONObject();
		jsonObject.put("action", action);
		jsonObject.put("receiver_uuid", receiver_uuid);
    	if(thing_event_type != null){
        	 JSONArray jsonArray = new JSONArray();
        	 for (String type : thing_event_type) {
				jsonArray.put(type);
				sb.append(type);
				sb.append("\t");
			}

     		// thing_uuid is sent only together with the thing_event_type array. Example: ["a","b"]
     		// yields "thing_event_type":["a","b"] next to thing_uuid.
     		jsonObject.put("thing_uuid", thing_uuid);
     		jsonObject.put("thing_event_type", jsonArray);
     		AppLog.debugTagged(PubSubUtil.class.getSimpleName(), "subcriptToServer():" + thing_uuid + ", thing_event_type:" + jsonArray.toString());
    	 }
    	 if(thing_event_type_str != null){
    		 // thing_event_type_str must be JSON array text, or a JSONException is thrown. It is
    		 // sent under the key "thing".
    		 JSONArray jsonArraythingID = new JSONArray(thing_event_type_str);
    		 jsonObject.put("thing", jsonArraythingID);
    		 AppLog.debugTagged(PubSubUtil.class.getSimpleName(), "subcriptToServer():" + thing_uuid + ", thing:" + jsonArraythingID.toString());
    	 }
    	 
    	 return postJson(jsonObject.toString(), parser);
    }

    
    /**
     * Sends one JSON body by POST and returns the parser's result cast to Boolean. The connection
     * is disconnected in the finally block once the status has been requested.
     */
    private static <T extends JsonParser> boolean postJson(String jsonStr, T parser) throws IOException, UnauthorizedException, JSONException {

        final URL url;

        try {
            // A malformed configured URL is rethrown as IllegalArgumentException, which is
            // unchecked.
            url = new URL(AppConfig.pubsubUrl);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + AppConfig.pubsubUrl);
        }
        AppLog.debugTagged(PubSubUtil.class.getSimpleName(), "" + url);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15 * 1000);
        connection.setReadTimeout(30 * 1000);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        byte[] body = jsonStr.getBytes("UTF-8");
        // The length is the UTF-8 byte count, not the character count. Example: "é" is one
        // character but two bytes.
        connection.setFixedLengthStreamingMode(body.length);
        if (DeviceInfo.needsConnectionClose()) {
            connection.setRequestProperty("Connection", "close");
        }
        connection.connect();
        
        // The whole body must be written and closed before getResponseCode, which completes the
        // request.
        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
        wr.write(body);
        wr.flush();
        wr.close();
        
        AppLog.debugTagged(PubSubUtil.class.getSimpleName(), "requestBody: " + jsonStr);        

        try {
            int responseCode = connection.getResponseCode();
        
            AppLog.debugTagged(PubSubUtil.class.getSimpleName(), "The response is: " + responseCode);
        
            // Retrieve and parse output from server if any
            if (responseCode == 401 || responseCode == 403) {
                throw new UnauthorizedException();
            }      

            // Statuses other than 401 and 403 reach the parser. Error statuses make getInputStream
            // throw IOException.
            Object retval = parser.parse(connection.getInputStream());

            return (Boolean) retval;
        } finally {
            connection.disconnect();
        }
    }

}
