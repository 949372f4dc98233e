/*
 * Wraps a signed cloud REST API in static calls that each report back through an ApiCallback. Each
 * public method builds a resource path, an optional JSON body and optional query parameters, and
 * picks an ApiResultParser. It then hands these to execute, mostly through executeOfficial.
 * execute queues the request on the ExecuteManager pool. There, buildRequest sets the endpoint and
 * headers and signs the request with AWS Signature V4 using the Cognito credentials, and the reply
 * body is read and turned into a JSONObject. Parsing and the callback then run on the main looper.
 * A few methods reshape data on the way: updateElectricityPlan packs a RatePlan into accessory
 * attributes, getElectricityPlan rebuilds one from them, and getEvents filters events by gateway.
 */
package app.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.account.session.UserAccountManager;
import app.api.parser.AccessoryEventsParser;
import app.api.parser.AccessoryProfileParser;
import app.api.parser.ApiResult;
import app.api.parser.ApiResultParser;
import app.api.parser.BudgetParser;
import app.api.parser.EmptyParser;
import app.api.parser.FirmwareParser;
import app.api.parser.SchemaParser;
import app.api.parser.ThresholdParser;
import app.api.parser.UserParser;
import app.api.parser.WeatherParser;
import app.parser.member.AuthTokenParser.AuthToken;
import app.parser.member.AuthTokenParser;
import app.parser.member.DeviceListParser.DeviceList;
import app.parser.member.DeviceListParser;
import app.parser.member.InvitationIdParser.InvitationId;
import app.parser.member.InvitationIdParser;
import app.parser.member.MemberListParser.MemberList;
import app.parser.member.MemberListParser;
import app.parser.member.ServiceAreaListParser.ServiceAreaList;
import app.parser.member.ServiceAreaListParser;
import app.parser.servicearea.ServiceAreaIdParser.ServiceAreaId;
import app.parser.servicearea.ServiceAreaIdDefaultParser;
import app.parser.servicearea.ServiceAreaIdDefaultParser.ServiceAreaIdDefaultResult;
import app.parser.servicearea.ServiceAreaIdParser;
import app.config.AppConfig;
import app.electricity.plan.ElectricityPlanFactory;
import app.electricity.plan.MeterPlan;
import app.electricity.plan.RatePlan;
import app.log.AppLog;
import app.log.DeviceInfo;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.Request;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.http.ExecutionContext;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.http.HttpRequest;
import com.amazonaws.http.HttpRequestFactory;
import com.amazonaws.http.HttpResponse;
import com.amazonaws.http.UrlHttpClient;
import com.amazonaws.regions.Regions;
import com.amazonaws.util.StringUtils;
import com.google.gson.Gson;
import com.quavofen.ecogenie.cloudapi.data.AccessoryProfile;
import com.quavofen.ecogenie.cloudapi.data.CloudEvent;
import com.quavofen.ecogenie.cloudapi.data.DeviceRegistration;
import com.quavofen.ecogenie.cloudapi.data.GatewayFirmwareInfo;
import com.quavofen.ecogenie.cloudapi.data.FenrirenSchema;
import com.quavofen.ecogenie.cloudapi.data.ThresholdRule;
import com.quavofen.ecogenie.cloudapi.data.WeatherData;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.gateway.operation.execute.ExecuteManager;
import com.mirilin.lib.internal.gateway.operation.execute.TaskRunnableBasic;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.amazonaws.http.HttpMethodName.DELETE;
import static com.amazonaws.http.HttpMethodName.GET;
import static com.amazonaws.http.HttpMethodName.POST;
import static com.amazonaws.http.HttpMethodName.PUT;

/**
 * All members are static and the class keeps no fields. Calls share no state of their own, only
 * the UserAccountManager and ExecuteManager singletons that execute looks up for each request.
 */
@SuppressLint("DefaultLocale")
public class HemsApi {
    /**
     * The callback for every call in this class. T is whatever the request's ApiResultParser
     * returns as data; the raw types in execute do not check this, so a mismatch fails only at
     * run time.
     */
    public interface ApiCallback<T> {
        /**
         * For calls routed through execute, this runs on the main thread, and only when both the
         * HTTP status and the status inside the parsed body are 200.
         */
        void onSuccess(T data);

        /**
         * status is the HTTP code, the body's own status code, an ApiException code, or -1 for a
         * local error such as a build, network or JSON failure.
         */
        void onFailure(Throwable e, int status);
    }

    /**
     * Stores a RatePlan as two accessory attributes: electricity_plan holds the plan id as a
     * string, and electricity_plan_detail holds a JSON object encoded as a string.
     * getElectricityPlan reads the same two keys back, so key names and field names here must stay
     * in step with it. The callback is typed on EmptyParser, but EmptyParser's output is what
     * actually reaches onSuccess.
     */
    public static void updateElectricityPlan(final Context context, final String hostUuid, final String id, final String accessoryName, final RatePlan plan, final ApiCallback<EmptyParser> callback) {
        try {
            final JSONObject planId = new JSONObject();
            planId.put("name", "electricity_plan");
            planId.put("value", String.valueOf(plan.getPlanId()));

            final JSONObject planDetail = new JSONObject();
            // For the custom plan, only the current step's used fee and the first fee of the first
            // usage season are saved. getElectricityPlan rebuilds the plan from just these two
            // numbers.
            if (plan.getPlanId() == MeterPlan.MiriLin_Custom.getCode()) {
                planDetail.put("basic_fee", plan.getCurrentStep().getUsedFee());
                planDetail.put("level_fee", plan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee());
            } else {
                planDetail.put("electricity_plan_id", plan.getPlanId());
                if (plan.getSymbol().equals("A")) {
                    // The capacity and symbol are joined into one string; for example, a start
                    // capacity of 30 with symbol "A" gives "30A". getElectricityPlan removes the
                    // "A" to read 30 back.
                    planDetail.put("amp_level", plan.getStartCapacity() + plan.getSymbol());
                } else {
                    // The bare number is saved here. When reading, getElectricityPlan tries
                    // amp_size first and falls back to amp_level only when amp_size is missing or
                    // not above zero.
                    planDetail.put("amp_size", plan.getStartCapacity());
                }
            }
            // Every plan type saves billing_day. getElectricityPlan defaults it to 1 when it is
            // absent.
            planDetail.put("billing_day", plan.getBillingDay());


            final JSONObject planDetailJson = new JSONObject();
            planDetailJson.put("name", "electricity_plan_detail");
            // the detail object is sent as a string value, so its quotes are escaped
            planDetailJson.put("value", planDetail.toString().replace("\"", "\\\""));

            // Both attributes go in as varargs, in this order, and the accessory name is sent
            // again with them. updateAccessory is what wraps them into the request body.
            updateAccessory(context, hostUuid, id, accessoryName, callback, planId, planDetailJson);

        } catch (final Exception e) {
            // Errors while building the attributes are delivered on the main thread, matching the
            // threading of results from execute.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e, -1);
                }
            });
            return;
        }
    }

    /**
     * Builds the path without a leading slash and formats serviceAreaId with %s, so 12 becomes
     * ".../serviceArea/12/addDevice".
     */
    public static void addDeviceToServiceArea(final Context context, final int serviceAreaId, final String hostUuid, final ApiCallback<Void> callback) {
        final String allPath = String.format("service/hems/serviceArea/%s/addDevice", serviceAreaId);
        // A failure while building the body goes to onFailure on the calling thread with status
        // -1.
        try {
            final JSONObject body = new JSONObject();
            body.put("device_uuid", hostUuid);

            // Calls execute with OFFICIAL directly, which does the same as executeOfficial.
            execute(context, HttpMethodName.POST, ApiEnvironment.OFFICIAL, allPath, body.toString(), null, new EmptyParser(), callback);

        } catch (final Exception e) {
            callback.onFailure(e, -1);
        }
    }


    /**
     * The path takes the host ID and the accessory ID from the accessory object. The request is a
     * POST with no body.
     */
    public static void removeAccessory(final Context context, final NDAccessory accessory, final ApiCallback<Void> callback) {
        final String path = String.format("/service/hems/device/%s/removeAccessory/%s",
                accessory.getHostID(), accessory.getID());
        executeOfficial(context, POST, path, null, null, new EmptyParser(), callback);
    }

    /**
     * This changes the caller's map: user_id is added to it, or replaced if already present,
     * before Gson writes it out as a flat JSON object. For example, {"nickname":"x"} is sent as
     * {"nickname":"x","user_id":"<userID>"}.
     */
    public static void updateUser(final Context context, final String userID, Map<String, String> userInfoMap, final ApiCallback<DeviceRegistration> callback) {
        final String path = "/service/hems/updateUser/" + userID;
        userInfoMap.put("user_id", userID);
        Gson gson = new Gson();
        String settingJsonStr = gson.toJson(userInfoMap);
        executeOfficial(context, POST, path, settingJsonStr, null, new UserParser(), callback);
    }

    /**
     * The path uses the Cognito identity id. buildRequest sends that same value in the user_id
     * header.
     */
    public static void getUser(final Context context, final ApiCallback<DeviceRegistration> callback) {
        final String path = String.format("/service/hems/getUser/%s",
                UserAccountManager.getInstance(context).getCredentialsProvider().getIdentityId());
        executeOfficial(context, GET, path, null, null, new UserParser(), callback);
    }

    /**
     * Uses the same builtin_rules path as setBuiltinRules and deleteBuiltinRules. On GET and
     * DELETE the service and characteristic types go in the query string, while on PUT they go in
     * the body.
     */
    public static void getBuiltinRules(final Context context, final String hostID, final String accessoryID, final String serviceType, final String charaType,  final ApiCallback<ThresholdRule> callback)
    {
        try{
            final String path = String.format("/rules/v1/devices/%s/accessories/%s/builtin_rules",
                    hostID, accessoryID);
            final Map<String, String> queryParams = new HashMap<>();
            queryParams.put("service_type", serviceType);
            queryParams.put("charact_type", charaType);
            // ThresholdParser turns the body into a single ThresholdRule for onSuccess.
            executeOfficial(context, GET, path, null, queryParams, new ThresholdParser(), callback);
        }
        catch(final Exception e)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e, -1);
                }
            });
            return ;
        }
    }

    /**
     * The four rule fields are copied from the ThresholdRule as they stand, with the service and
     * characteristic types added, into one JSON body sent with PUT.
     */
    public static void setBuiltinRules(final Context context, final String hostID, final String accessoryID, final String serviceType, final String charaType, final ThresholdRule rule, final ApiCallback<Void> callback)
    {
        try{
            final String path = String.format("/rules/v1/devices/%s/accessories/%s/builtin_rules",
                    hostID, accessoryID);
            final JSONObject json = new JSONObject();
            json.put("service_type", serviceType);
            json.put("charact_type", charaType);
            json.put("data_category", rule.dataCategory);
            json.put("period_type", rule.periodType);
            json.put("period_length", rule.periodLength);
            json.put("threshold", rule.threshold);
            executeOfficial(context, PUT, path, json.toString(), null, new EmptyParser(), callback);
        }
        catch(final Exception e)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e, -1);
                }
            });
            return ;
        }
    }

    /**
     * Removes the rule chosen by service_type and charact_type on this accessory; the request has
     * no body.
     */
    public static void deleteBuiltinRules(final Context context, final String hostID, final String accessoryID, final String serviceType, final String charaType, final ApiCallback<Void> callback)
    {
        try{
            final String path = String.format("/rules/v1/devices/%s/accessories/%s/builtin_rules",
                    hostID, accessoryID);
            final Map<String, String> queryParams = new HashMap<>();
            queryParams.put("service_type", serviceType);
            queryParams.put("charact_type", charaType);
            executeOfficial(context, DELETE, path, null, queryParams, new EmptyParser(), callback);
        }
        catch(final Exception e)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e, -1);
                }
            });
            return ;
        }
    }

    /**
     * The monthly budget path is built from the energy device's host id and device id.
     * getMonthlyBudget and deleteBudget use the same path.
     */
    public static void setBudget(final Context context, final NDEnergyDevice device, final String type, final String cate, final long budget, final ApiCallback<Void> callback)
    {
        try{
            AppLog.debugTagged("HemsApi", "setBudget invoked: " + budget);
            final String path = String.format("/rules/v1/devices/%s/accessories/%s/power/budget/monthly",
                    device.getEnergyDeviceHostId(), device.getEnergyDeviceId());
            // The body is built with a format string rather than JSONObject. For example, budget
            // 3000, type "t" and cate "c" give {"budget": 3000, "service_type": "t",
            // "charact_type": "c"}; the two strings are placed between quotes exactly as given.
            final String jsonStr = String.format("{\"budget\": %d, \"service_type\": \"%s\", \"charact_type\": \"%s\"}", budget, type, cate);
            executeOfficial(context, PUT, path, jsonStr, null, new EmptyParser(), callback);
        }
        catch(final Exception e)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e, -1);
                }
            });
            return ;
        }
    }

    /**
     * Sends DELETE to the same monthly budget path that setBudget writes to; there is no body.
     */
    public static void deleteBudget(final Context context, final NDEnergyDevice device, final ApiCallback<Void> callback)
    {
        try{
            final String path = String.format("/rules/v1/devices/%s/accessories/%s/power/budget/monthly",
                    device.getEnergyDeviceHostId(), device.getEnergyDeviceId());
            executeOfficial(context, DELETE, path, null, null, new EmptyParser(), callback);
        }
        catch(final Exception e)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e, -1);
                }
            });
            return ;
        }
    }

    /**
     * BudgetParser supplies the Integer that onSuccess receives.
     */
    public static void getMonthlyBudget(final Context context, final NDEnergyDevice device, final ApiCallback<Integer> callback)
    {
        try{
            final String path = String.format("/rules/v1/devices/%s/accessories/%s/power/budget/monthly",
                    device.getEnergyDeviceHostId(), device.getEnergyDeviceId());
            executeOfficial(context, GET, path, null, null, new BudgetParser(), callback);
        }
        catch(final Exception e)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e, -1);
                }
            });
            return ;
        }
    }

    /**
     * The server is asked for every event of the host in the given time range. Events from other
     * gateways are then dropped on the client before the caller sees the list. Because the wrapper
     * callback runs inside execute's posted runnable, the filtering happens on the main thread.
     */
    public static void getEvents(final Context context, final String hostUuid, final String gatewayUuid, final long startTime, final long endTime, final ApiCallback<List<CloudEvent>> callback) {
        try {
            final String path = String.format("/rules/v1/devices/%s/events", hostUuid);
            final HashMap<String, String> queryParams = new HashMap<>();
            // The start and end times are sent as decimal strings of the longs passed in. Any unit
            // or time zone is left to the caller.
            queryParams.put("start_time", String.valueOf(startTime));
            queryParams.put("end_time", String.valueOf(endTime));
            executeOfficial(context, GET, path, null, queryParams, new AccessoryEventsParser(), new ApiCallback<List<CloudEvent>>() {
                @Override
                public void onSuccess(List<CloudEvent> data) {
                    // The parsed list is changed in place through Iterator.remove. Removing
                    // through the list inside a for-each loop would throw
                    // ConcurrentModificationException instead.
                    Iterator<CloudEvent> eventIter = data.iterator();
                    while (eventIter.hasNext()) {
                        final CloudEvent event = eventIter.next();
                        // Only events whose gateway UUID equals gatewayUuid are kept. For example,
                        // with events from G1, G2 and G1 and gatewayUuid G1, two events remain. If
                        // nothing matches, the caller gets an empty list rather than a failure.
                        if (event.getGatewayUuid().equals(gatewayUuid) == false) {
                            eventIter.remove();
                        }
                    }
                    callback.onSuccess(data);
                }

                @Override
                public void onFailure(Throwable e, int status) {
                    // Failures pass through unchanged, so the caller sees the same status that
                    // execute reported.
                    callback.onFailure(e, status);
                }
            });
        } catch (final Exception e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e, -1);
                }
            });
        }
    }

    /**
     * Rebuilds the RatePlan that updateElectricityPlan saved, by fetching the accessory profile
     * and reading its two plan attributes. Every failure, including one from getAccessory, reaches
     * the caller's onFailure.
     */
    public static void getElectricityPlan(final Context context, final String hostUuid, final String id, final ApiCallback<RatePlan> callback)
    {
        getAccessory(context, hostUuid, id, new ApiCallback<AccessoryProfile>() {
            @Override
            public void onSuccess(final AccessoryProfile data) {
                // Both attributes must exist before anything is parsed. If either is missing, the
                // caller gets onFailure with status -1 instead of a plan with default values.
                if (data == null || data.attributes == null || data.attributes.containsKey("electricity_plan") == false || data.attributes.containsKey("electricity_plan_detail") == false) {
                    callback.onFailure(new IllegalAccessException("accessory attributes content doesn't have electricity setting..."), -1);
                    return;
                }
                try {
                    // The detail attribute is a string that holds JSON, so it is parsed a second
                    // time here. Text that is not a JSON object throws JSONException, which is
                    // reported with -1.
                    final JSONObject planDetailJson = new JSONObject(String.valueOf(data.attributes.get("electricity_plan_detail")));
                    // A value that is not numeric throws NumberFormatException, which the
                    // JSONException catch below does not handle. It is caught instead by execute's
                    // handler around onSuccess, which calls this wrapper's onFailure with -1, and
                    // so it still reaches the caller.
                    final int planId = Integer.valueOf(String.valueOf(data.attributes.get("electricity_plan")));
                    int sizeOfAmp = -1;
                    double basicFee = -1;
                    double levelFee = -1;
                    if (planId == MeterPlan.MiriLin_Custom.getCode()) {
                        // The custom plan has no amp size, so 1 is passed. Both fees default to 1
                        // when their keys are missing.
                        sizeOfAmp = 1;
                        basicFee = planDetailJson.optDouble("basic_fee", 1);
                        levelFee = planDetailJson.optDouble("level_fee", 1);
                    } else {
                        // amp_size is tried first. If it is 0 or below, amp_level is stripped of
                        // "A" and parsed, so "40A" gives 40. When both are missing, the default
                        // "-1A" gives -1, and that value is still passed to the factory.
                        sizeOfAmp = planDetailJson.optInt("amp_size", -1);
                        if (sizeOfAmp <= 0)
                            sizeOfAmp = Integer.valueOf(planDetailJson.optString("amp_level", "-1A").replace("A", ""));
                    }
                    final int billingDay = planDetailJson.optInt("billing_day", 1);

                    // Only a positive plan id produces a plan; 0 or a negative id is reported
                    // through onFailure with -1.
                    if (planId > 0) {
                        final RatePlan plan;
                        if (planId == MeterPlan.MiriLin_Custom.getCode()) {
                            plan = ElectricityPlanFactory.createPlan(context, MeterPlan.MiriLin_Custom.getCode(), sizeOfAmp, billingDay, basicFee, levelFee);
                        } else {
                            plan = ElectricityPlanFactory.createPlan(context, planId, sizeOfAmp, billingDay);
                        }
                        callback.onSuccess(plan);
                        return;
                    } else {
                        callback.onFailure(new IllegalAccessException("accessory attributes can't get planID..."), -1);
                        return;
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(e, -1);
                    return;
                }
            }

            @Override
            public void onFailure(Throwable e, int status) {
                callback.onFailure(e, status);
            }
        });
    }

    /**
     * Sends the accessory name and an attributes array in one POST. Each attribute is a
     * JSONObject, such as the name/value pairs that updateElectricityPlan builds. A null varargs
     * array is treated like no attributes and sends an empty array.
     */
    public static void updateAccessory(final Context context, final String hostUuid, final String id, final String name, final ApiCallback<EmptyParser> callback, final JSONObject... attributes) {
        try {
            final String path = String.format("service/hems/device/%s/updateAccessory/%s", hostUuid, id);

            final JSONArray attArray = new JSONArray();
            if (attributes != null) {
                for (final JSONObject att : attributes) {
                    attArray.put(att);
                }
            }

            final JSONObject accessoryInfoJson = new JSONObject();
            accessoryInfoJson.put("accessory_name", name);
            accessoryInfoJson.put("attributes", attArray);

            executeOfficial(context, POST, path, accessoryInfoJson.toString(), null, new EmptyParser(), callback);
        } catch (final Exception e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e, -1);
                }
            });
            return;
        }
    }

    /**
     * Asks for firmware info by host UUID alone. The overload below also adds a firmware version
     * to the path.
     */
    public static void getOtaInfo(final Context context, final String hostUuid, final ApiCallback<GatewayFirmwareInfo> callback)
    {
        try{
            final String path = String.format("case/device/%s/getOTAInfo", hostUuid);
            executeOfficial(context, GET, path, null, null, new FirmwareParser(), callback);
        }
        catch(final Exception e)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e, -1);
                }
            });
            return ;
        }
    }

    public static void getOtaInfo(final Context context, final String gatewayUuid, final String fwVer, final ApiCallback<GatewayFirmwareInfo> callback)
    {
        try{
            // The version string is appended as the last path segment exactly as given, for
            // example ".../getOTAInfo/1.2.3".
            final String path = String.format("case/device/%s/getOTAInfo/%s", gatewayUuid, fwVer);
            executeOfficial(context, GET, path, null, null, new FirmwareParser(), callback);
        }
        catch(final Exception e)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e, -1);
                }
            });
            return ;
        }
    }

    /**
     * Sends the device's default Locale to the weather call as the lang query parameter. Two
     * formats are used, depending on DeviceInfo.usesScriptLocale.
     */
    public static void getWeather(final Context context, final String gatewayUuid, final ApiCallback<WeatherData> callback) {
        final String path = String.format("service/hems/device/%s/weather", gatewayUuid);
        Map<String, String> queryParams = new HashMap<>();
        final Locale locale = Locale.getDefault();
        String language;
        // In script mode the language is followed by the lowercased script when one exists, so zh
        // with script Hant gives "zh-hant", while a locale without a script gives just "zh".
        // Otherwise the lowercased country is always appended, so ja_JP gives "ja-jp" and a locale
        // with no country gives "en-".
        if (DeviceInfo.usesScriptLocale()) {
            language = locale.getLanguage();
            if (TextUtils.isEmpty(locale.getScript()) == false) {
                language += "-" + locale.getScript().toLowerCase();
            }
        } else {
            language = locale.getLanguage() + "-" + locale.getCountry().toLowerCase();
        }
        AppLog.debug("getGatewayLocationWeatherInfo(): " + language + " / " + gatewayUuid);
        queryParams.put("lang", language);
        executeOfficial(context, GET, path, null, queryParams, new WeatherParser(), callback);
    }

    /**
     * A failure while building the body goes to onFailure on the calling thread with -1, not
     * through the main-looper Handler.
     */
    public static void renameDevice(final Context context, final String hostUuid, final String deviceName, final ApiCallback<Void> callback) {
        final String path = String.format("/service/hems/device/%s", hostUuid);
        try {
            final JSONObject body = new JSONObject();
            body.put("name", deviceName);
            executeOfficial(context, POST, path, body.toString(), null, new EmptyParser(), callback);
        } catch (final Exception e) {
            e.printStackTrace();
            callback.onFailure(e, -1);
            return;
        }
    }

    /**
     * Sends a POST with no body; the host UUID in the path chooses the device.
     */
    public static void cleanDevice(final Context context, final String hostUuid, final ApiCallback<Void> callback) {
        final String path = String.format("service/hems/cleanDevice/%s", hostUuid);
        executeOfficial(context, POST, path, null, null, new EmptyParser(), callback);
    }

    /**
     * The three fields are collected in a map and turned into a JSONObject, so the body is one
     * flat object with string values.
     */
    public static void addAccessory(final Context context, final String hostUuid, final String accessoryId, final String accessoryName, final String accessoryType, final ApiCallback<Void> callback) {
        final String path = String.format("/service/hems/device/%s/addAccessory", hostUuid);
        final Map<String, String> body = new HashMap<>();
        body.put("accessory_uuid", accessoryId);
        body.put("accessory_name", accessoryName);
        body.put("profile_type", accessoryType);
        executeOfficial(context, POST, path, new JSONObject(body).toString(), null, new EmptyParser(), callback);
    }

    /**
     * The result feeds getElectricityPlan, which needs the attributes map on the AccessoryProfile.
     */
    public static void getAccessory(final Context context, final String hostUuid, final String id, final ApiCallback<AccessoryProfile> callback) {
        try {
            final String path = String.format("service/hems/device/%s/getAccessory/%s", hostUuid, id);
            executeOfficial(context, GET, path, null, null, new AccessoryProfileParser(), callback);
        } catch (final Exception e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(e, -1);
                }
            });
            return;
        }
    }

    /**
     * The member email goes into the path exactly as given.
     */
    public static void listServiceAreas(final Context context, final String memberEmail, final ApiCallback<ServiceAreaList> callback) {
        final String allPath = String.format("share/v1/user/%s/servicearea/list", memberEmail);
        executeOfficial(context, GET, allPath, null, null, new ServiceAreaListParser(), callback);
    }

    /**
     * Lists members of a service area; the int id is formatted with %d into the path.
     */
    public static void getServiceAreaMembers(final Context context, final int serviceAreaId, final ApiCallback<MemberList> callback) {
        final String allPath = String.format("share/v1/servicearea/%d/members", serviceAreaId);
        executeOfficial(context, GET, allPath, null, null, new MemberListParser(), callback);
    }

    /**
     * Removes one member from a service area using DELETE, with the area id and the member's email
     * in the path.
     */
    public static void removeServiceAreaMember(final Context context, final int serviceAreaId, final String memberEmail, final ApiCallback<Void> callback) {
        final String allPath = String.format("share/v1/servicearea/%d/member/%s", serviceAreaId, memberEmail);
        executeOfficial(context, DELETE, allPath, null, null, new EmptyParser(), callback);
    }

    public static void inviteMember(final Context context, final int serviceAreaId, final String targetEmail, final ApiCallback<InvitationId> callback) {
        final String allPath = "share/v1/invitation";
        try {
            final JSONObject body = new JSONObject();
            body.put("email", targetEmail);
            body.put("service_area_id", serviceAreaId);
            // Every invitation sent from here uses role_id 2.
            body.put("role_id", 2);

            executeOfficial(context, POST, allPath, body.toString(), null, new InvitationIdParser(), callback);

        } catch (final Exception e) {
            callback.onFailure(e, -1);
        }
    }

    /**
     * Deletes a pending invitation by its numeric id.
     */
    public static void deleteInvitation(final Context context, final int invitationId, final ApiCallback<Void> callback) {
        final String allPath = String.format("share/v1/invitation/%d", invitationId);
        executeOfficial(context, DELETE, allPath, null, null, new EmptyParser(), callback);
    }

    /**
     * accept maps to the status "accept" or "reject". A successful reply is parsed as a
     * DeviceList.
     */
    public static void replyInvitation(final Context context, final int invitationId, final boolean accept, final ApiCallback<DeviceList> callback) {
        final String allPath = String.format("share/v1/invitation/%d/reply", invitationId);
        try {
            final JSONObject body = new JSONObject();
            body.put("status", accept ? "accept" : "reject");
            executeOfficial(context, PUT, allPath, body.toString(), null, new DeviceListParser(), callback);

        } catch (final Exception e) {
            callback.onFailure(e, -1);
        }
    }

    /**
     * Sends the agent app id with PUT for the gateway in the path. The reply is parsed into an
     * AuthToken.
     */
    public static void associateAgent(final Context context, final String agentAppId, final String gatewayHostId, final ApiCallback<AuthToken> callback) {
        final String allPath = String.format("agent/v1/device/%s/associate", gatewayHostId);
        try {
            final JSONObject body = new JSONObject();
            body.put("app_uuid", agentAppId);
            executeOfficial(context, PUT, allPath, body.toString(), null, new AuthTokenParser(), callback);

        } catch (final Exception e) {
            callback.onFailure(e, -1);
        }
    }


    /**
     * The reply is parsed by ServiceAreaIdDefaultParser. A failure while building the body is
     * reported on the calling thread with -1.
     */
    public static void createServiceArea(final Context context, final String areaName, final ApiCallback<ServiceAreaIdDefaultResult> callback)
    {
        try {
            final JSONObject body = new JSONObject();
            body.put("area_name", areaName);

            executeOfficial(context, POST, "service/hems/createServiceArea", body.toString(), null, new ServiceAreaIdDefaultParser(), callback);

        } catch (final Exception e) {
            callback.onFailure(e, -1);
        }
    }

    /**
     * Deletion uses POST, not DELETE, and the area id is formatted with %s into the path.
     */
    public static void deleteServiceArea(final Context context, final int areaId, final ApiCallback<Void> callback)
    {
        final String allPath = String.format("service/hems/deleteServiceArea/%s", areaId);
        executeOfficial(context, POST, allPath, null, null, new EmptyParser(), callback);
    }

    /**
     * This is the only call that targets the DRAFT endpoint. The body uses UserAccountManager's
     * user id, while getUser's path and every user_id header use the Cognito identity id.
     */
    public static void addUser(final Context context, final String hostUuid, final ApiCallback<ServiceAreaId> callback)
    {
        try {
            final String userId = UserAccountManager.getInstance(context).getUserId();
            final JSONObject body = new JSONObject();
            body.put("user_id", userId);
            body.put("device_uuid", hostUuid);

            execute(context, POST, ApiEnvironment.DRAFT, "service/hems/addUserV2", body.toString(), null, new ServiceAreaIdParser(), callback);

        } catch (final Exception e) {
            callback.onFailure(e, -1);
        }
    }

    /**
     * GET and PUT share the schema path. updateSchema sends the whole schema that Gson serializes.
     */
    public static void getSchema(Context context, ApiCallback<FenrirenSchema> callback)
    {
        execute(context, GET, ApiEnvironment.OFFICIAL, "service/hems/schema", null, null, new SchemaParser(), callback);
    }


    /**
     * Gson writes the schema object as the PUT body; the reply carries no data.
     */
    public static void updateSchema(final Context context, final FenrirenSchema schema, final ApiCallback<Void> callback)
    {
        final Gson jsonSerializer = new Gson();
        execute(context, PUT, ApiEnvironment.OFFICIAL, "service/hems/schema", jsonSerializer.toJson(schema), null, new EmptyParser(), callback);
    }

    /**
     * Shorthand for execute against the OFFICIAL environment, which nearly every call uses.
     */
    private static void executeOfficial(final Context context, final HttpMethodName method, final String path, final String content, final Map<String, String> queryParams, final ApiResultParser parser, final ApiCallback callback) {
        execute(context, method, ApiEnvironment.OFFICIAL, path, content, queryParams, parser, callback);
    }

    /**
     * Runs the request on the ExecuteManager pool and sends every result back through a
     * main-looper Handler. Network I/O stays off the main thread, while onSuccess and onFailure
     * from this path always run on the main thread. The status passed to onFailure comes from one
     * of four places. It is the HTTP code for a non-200 reply, the code inside the body when the
     * body reports failure, or the ApiException code if the parser throws one. Any local error
     * gives -1.
     */
    private static void execute(final Context context, final HttpMethodName method, final ApiEnvironment environment, final String path, final String content, final Map<String, String> queryParams, final ApiResultParser parser, final ApiCallback callback) {

        // The Handler is bound to the main looper whatever thread calls execute, so every result
        // posted below runs on the main thread.
        Handler handle = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    AppLog.debugTagged("HemsAPI", "execute(): " + path);

                    // The credentials provider is fetched on the pool thread, so any blocking work
                    // it does stays off the main thread.
                    final UserAccountManager userAccountManager = UserAccountManager.getInstance(context);
                    final CognitoCredentialsProvider credentialProvider = userAccountManager.getCredentialsProvider();

                    AppLog.debugTagged("HemsAPI", "execute(): get credential success");

                    // Each request gets a new client with a default ClientConfiguration. Nothing
                    // is shared or reused between calls.
                    final UrlHttpClient client = new UrlHttpClient(new ClientConfiguration());
                    // extraHeader is always null from here. So the only headers are the ones
                    // buildRequest adds itself.
                    final HttpResponse response = client.execute(buildRequest(credentialProvider, method, environment, path, content, null, queryParams));
                    final int statusCode = response.getStatusCode();
                    AppLog.info("HemsApi", "response: " + statusCode);

                    // Only exactly 200 is read as a reply. Every other HTTP code, including other
                    // 2xx codes, goes straight to onFailure with that code.
                    if (statusCode == 200) {
                        // The lines are joined without their line breaks. JSON allows that, since
                        // a line break can only fall between tokens.
                        String line;
                        final StringBuilder result = new StringBuilder(2048);
                        final BufferedReader reader = new BufferedReader(new InputStreamReader(response.getContent()));
                        try {
                            while ((line = reader.readLine()) != null) {
                                result.append(line);
                            }
                        } finally {
                            // The reader is closed even when a read fails; that exception then
                            // reaches the outer catch and is reported with -1.
                            reader.close();
                        }

                        // The JSON is parsed on the pool thread. A body that is not a JSON object,
                        // such as a top-level array, throws here and is reported with -1.
                        final JSONObject apiResultJson = new JSONObject(result.toString());

                        handle.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The parser runs on the main thread. Parsers should therefore
                                    // avoid slow work.
                                    ApiResult getResult = parser.parse(apiResultJson);
                                    // An HTTP 200 is not enough for success: the parsed body
                                    // carries its own status. Only a body status of 200 reaches
                                    // onSuccess. Any other body status goes to onFailure with the
                                    // body's message and code.
                                    if (getResult.getStatus() == 200) {
                                        AppLog.info("HemsApi", "response status: " + getResult.getStatus());
                                        // onSuccess is called inside this try block, so an
                                        // exception thrown by the caller's onSuccess is caught
                                        // below and delivered to onFailure of the same callback.
                                        // getEvents and getElectricityPlan depend on this for
                                        // errors thrown in their wrappers.
                                        callback.onSuccess(getResult.getData());
                                    } else {
                                        callback.onFailure(new Exception(getResult.getMessage()), getResult.getStatus());
                                    }
                                } catch (Exception e) {
                                    AppLog.debugTagged("HemsApi", "HemsApi execute catch exception: " + e.getMessage());
                                    e.printStackTrace();
                                    // An ApiException thrown by a parser passes on its own code as
                                    // the status; any other exception gives -1.
                                    if (e instanceof ApiException) {
                                        callback.onFailure(e, ((ApiException) e).getCode());
                                    } else {
                                        callback.onFailure(e, -1);
                                    }
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        handle.post(new Runnable() {
                            @Override
                            public void run() {
                                // The status text is read from the captured response on the main
                                // thread and becomes the exception message; the HTTP code is the
                                // status.
                                callback.onFailure(new Exception(response.getStatusText()), statusCode);
                            }
                        });
                    }
                } catch (Exception e) {
                    AppLog.debugTagged("HemsApi", "HemsApi execute catch exception: " + e.getMessage());
                    e.printStackTrace();
                    handle.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e, -1);
                        }
                    });
                }
            }
        };


        // execute returns as soon as the task is queued. Every request runs with URGENT priority
        // through RunnableTask.
        ExecuteManager.getInstance().executeOnExecutor(new RunnableTask(runnable));
    }

    /**
     * Builds the HTTP request in the order SigV4 needs: first the endpoint, path, query, method,
     * body and headers, then signing, then conversion into an HttpRequest. A header added after
     * sign would not be part of the signature.
     */
    private static HttpRequest buildRequest(final CognitoCredentialsProvider credentialProvider, final HttpMethodName method, final ApiEnvironment environment, final String path, final String content, final Map<String, String> extraHeader, final Map<String, String> queryParams) {
        final Request<?> request = new DefaultRequest("Apigateway");
        // STAGING matches neither case, so no endpoint is set for it here.
        switch (environment) {
            case DRAFT:
                request.setEndpoint(URI.create(AppConfig.apiGatewayDraftUrl));
                break;
            case OFFICIAL:
                request.setEndpoint(URI.create(AppConfig.apiGatewayUrl));
                break;
        }
        // Some paths in this class start with a slash and some do not; each is passed on exactly
        // as given.
        request.setResourcePath(path);
        if (queryParams != null) {
            request.setParameters(queryParams);
        }
        request.setHttpMethod(method);
        if (content != null) {
            // Content-Length counts UTF-8 bytes, not characters. For example, "é" counts as 2, so
            // a body of "{\"n\":\"é\"}" gives 10.
            final byte[] contentBytes = content.getBytes(StringUtils.UTF8);
            final InputStream is = new ByteArrayInputStream(contentBytes);
            request.setContent(is);

            request.addHeader("Content-Length", String.valueOf(contentBytes.length));
        }
        // Content-Type and Accept are set even for requests without a body, such as GET and
        // DELETE.
        request.addHeader("Content-Type", "application/json");
        request.addHeader("Accept", "application/json");

        final AWS4Signer signer = createSigner();
        // The identity id is added as a header before signing, so the signer sees it along with
        // the other headers.
        request.addHeader("user_id", credentialProvider.getIdentityId());
        if (extraHeader != null) {
            for (final Map.Entry<String, String> entry : extraHeader.entrySet()) {
                request.addHeader(entry.getKey(), entry.getValue());
            }
        }

        final ExecutionContext executionContext = new ExecutionContext();
        // execute always passes null for extraHeader, and no header set above is User-Agent. So
        // this branch runs only when another caller supplies that header in extraHeader.
        if (request.getHeaders().containsKey("User-Agent")) {
            // Copies a User-Agent header into the execution context. The existing comment explains
            // when this runs.
            executionContext.setContextUserAgent(request.getHeaders().get("User-Agent"));
        }

        if (credentialProvider != null && signer != null) {
            // The request is signed with the provider's current credentials. This comes after
            // every header and the body are set, because SigV4 depends on them.
            signer.sign(request, credentialProvider.getCredentials());
        }

        // Another default ClientConfiguration is used when converting the signed request into the
        // HttpRequest that UrlHttpClient runs.
        return new HttpRequestFactory().createHttpRequest(request, new ClientConfiguration(), executionContext);
    }

    /**
     * The service name and region are fixed. They must match the API Gateway deployment behind
     * both endpoints, or the signature will not verify.
     */
    private static AWS4Signer createSigner() {
        final AWS4Signer signer = new AWS4Signer();
        signer.setServiceName("execute-api");
        signer.setRegionName(Regions.AP_NORTHEAST_1.getName());
        return signer;
    }

    /**
     * Lets a plain Runnable run on ExecuteManager by adapting it to TaskRunnableBasic.
     */
    private static class RunnableTask implements TaskRunnableBasic {

        final Runnable runnable;

        RunnableTask(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public TaskPriority getPriority() {
            // Every API request gets the same URGENT priority, so these calls are not ordered
            // against each other by priority.
            return TaskPriority.URGENT;
        }

        @Override
        public void run() {
            this.runnable.run();
        }
    }

    /**
     * Chooses the endpoint in buildRequest. OFFICIAL maps to apiGatewayUrl and DRAFT to
     * apiGatewayDraftUrl, while STAGING has no branch there.
     */
    public enum ApiEnvironment {
        OFFICIAL,
        DRAFT,
        STAGING,
    }
}
