package app.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrappers around the default SharedPreferences. Setters use commit, which writes synchronously
 * and returns whether the write succeeded.
 */
public class AppPrefs {
    private static String accNotConfirmedKey = "AccNotConfirmed";
    private static String manualLogoutKey = "manual_logout";
    private static String cognitoUserEmailKey = "cognito_user_email";
    private static String cubeSetupWifiPageInitKey = "cube_setup_wifi_page_init";
    private static String dashboardManageFirstTimeKey = "dashboard_manage_first_time";
    private static String dashboardOptionTipFirstTimeKey = "dashboard_option_tip_first_time";
    private static String canShowDemoCardSuffix = "_can_show_demo_card";
    private static String dashboardNotifyPointShowStateKey = "dashboard_notify_point_show_state";
    private static String dashboardAutomationGuideShowStateKey = "dashboard_automation_guide_show_state";
    private static String scheduleDetailConfirmAlertKey = "schedule_detail_confirm_alert";

    /**
     * The map is stored as one JSON object string. If it is absent or empty, a new empty map is
     * returned.
     */
    public static Map<String, String> getAccNotConfirmedMap(Context context) {
        Map<String, String> map = new HashMap<>();
        Gson gson = new Gson();
        String json = getPrefs(context).getString((accNotConfirmedKey), "");
        if (json != null && !json.isEmpty()) {
            Type type = new TypeToken<Map<String, String>>() {
            }.getType();
            map = gson.fromJson(json, type);
        }
        return map;
    }

    /**
     * The map key is valueVal and the stored value is keyVal. Both write paths lock the class, so
     * their read-modify-write cycles do not interleave.
     */
    public static synchronized void putMapValue(Context context, String keyVal, String valueVal) {
        Map<String, String> valMap = getAccNotConfirmedMap(context);
        if (valMap.containsKey(valueVal)) {
            valMap.remove(valueVal);
        }
        valMap.put(valueVal, keyVal);
        saveAccNotConfirmedMap(context, valMap);
    }
    public static synchronized void saveAccNotConfirmedMap(Context context, Map<String, String> map) {
        SharedPreferences pref = getPrefs(context);
        SharedPreferences.Editor editor = pref.edit();
        Gson gson = new Gson();
        String json = gson.toJson(map);
        // The result of commit is discarded here, so a failed write goes unreported.
        editor.putString(accNotConfirmedKey, json).commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean setManualLogout(Context context, boolean value) {
        return getPrefs(context).edit().putBoolean(manualLogoutKey, value).commit();
    }

    public static boolean isManualLogout(Context context) {
        // Defaults to true when never set.
        return getPrefs(context).getBoolean(manualLogoutKey, true);
    }

    public static boolean setCognitoUserEmail(Context context, String email) {
        return getPrefs(context).edit().putString(cognitoUserEmailKey, email).commit();
    }

    public static String getCognitoUserEmail(Context context) {
        return getPrefs(context).getString(cognitoUserEmailKey, null);
    }

    /**
     * Requires an exact, case-sensitive match. A null argument or no stored email gives false.
     */
    public static boolean isCognitoUserEmail(Context context, String email) {
        boolean isUser = false;
        if(null != email) {
            String prefsEmail = getCognitoUserEmail(context);
            if(null != prefsEmail && email.compareTo(prefsEmail) == 0) {
                isUser = true;
            }
        }
        return isUser;
    }

    /**
     * The last time stamp of getting smart meter event.
     * @return true if success, otherwise false
     */
    @Deprecated
    public static boolean setSmartMeterLastUpdateTime(Context context, String meterId, long time) {
        // One key per meter id.
        return getPrefs(context).edit().putLong("smart_meter_event_last_update_time_" + meterId, time).commit();
    }

    /**
     * The last time stamp of getting thermostat event.
     * @return true if success, otherwise false
     */
    @Deprecated
    public static boolean setThermoLastUpdateTime(Context context, String thermoId, long time) {
        return getPrefs(context).edit().putLong("thermo_event_last_update_time_" + thermoId, time).commit();
    }

    /**
     * Whether the first time to show dashboard management hot areas.
     * @return true if yes.
     */
    public static boolean isDashboardManageFirstTime(Context context) {
        // Defaults to true until the flag is saved.
        return getPrefs(context).getBoolean(dashboardManageFirstTimeKey, true);
    }

    /**
     * Set the state after the first time showing dashboard management hot areas guide. Basically the method should be called after the guide has been shown.
     * @return the state, true is the state has been saved successfully.
     */
    public static boolean setDashboardManageFirstTime(Context context, boolean flag) {
        return getPrefs(context).edit().putBoolean(dashboardManageFirstTimeKey, flag).commit();
    }

    /**
     * Whether the first time to show dashboard option tip.
     * @return true if yes.
     */
    public static boolean isDashboardOptionTipFirstTime(Context context) {
        return getPrefs(context).getBoolean(dashboardOptionTipFirstTimeKey, true);
    }

    /**
     * Set the state after the first time showing dashboard option tip. Basically the method should be called after the tip has been shown.
     * @return the state, true is the state has been saved successfully.
     */
    public static boolean setDashboardOptionTipFirstTime(Context context, boolean flag) {
        return getPrefs(context).edit().putBoolean(dashboardOptionTipFirstTimeKey, flag).commit();
    }

    /**
     * The first time when user navigates to Cube setup Wifi page.
     * @return true if yes.
     */
    public static boolean isCubeSetupWifiPageInit(Context context) {
        return getPrefs(context).getBoolean(cubeSetupWifiPageInitKey, true);
    }

    /**
     * Set the state after the first time user has navigate to Cube setup WiFi page.
     * @return the state, true is the state has been saved successfully.
     */
    public static boolean setCubeSetupWifiPageInit(Context context, boolean flag) {
        return getPrefs(context).edit().putBoolean(cubeSetupWifiPageInitKey, flag).commit();
    }

    public static boolean canShowDemoCard(Context context, String wsn) {
        // One key per wsn. Clearing it restores the default of true.
        return getPrefs(context).getBoolean(wsn + canShowDemoCardSuffix, true);
    }

    public static boolean setCanShowDemoCard(Context context, String wsn, boolean isShow) {
        return getPrefs(context).edit().putBoolean(wsn + canShowDemoCardSuffix, isShow).commit();
    }

    public static void clearCanShowDemoCard(Context context, String wsn) {
        getPrefs(context).edit().remove(wsn + canShowDemoCardSuffix).commit();
    }

    /**
     * Whether the dashboard notify point has been shown.
     * @return true if yes.
     */
    public static boolean isNotifyPointShown(Context context) {
        // Unlike the other shown-state flags, this defaults to false.
        return getPrefs(context).getBoolean(dashboardNotifyPointShowStateKey, false);
    }

    /**
     * Set the state after the first time showing dashboard notify point. Basically the method should be called after the notify point has been shown.
     * @return the state, true is the state has been saved successfully.
     */
    public static boolean setNotifyPointShown(Context context, boolean flag) {
        return getPrefs(context).edit().putBoolean(dashboardNotifyPointShowStateKey, flag).commit();
    }

    public static boolean isAutomationGuideShown(Context context) {
        // Defaults to true when never set.
        return getPrefs(context).getBoolean(dashboardAutomationGuideShowStateKey, true);
    }

    public static boolean setAutomationGuideShown(Context context, boolean flag) {
        return getPrefs(context).edit().putBoolean(dashboardAutomationGuideShowStateKey, flag).commit();
    }

    public enum SwitchDirection {
        AutoToManual,
        ManualToAuto
    }
    public static boolean setScheduleDetailConfirmAlert(Context context, SwitchDirection direction, boolean flag) {
        // The key includes the enum constant name, e.g.
        // "schedule_detail_confirm_alert_AutoToManual". Renaming a constant leaves stored values
        // under the old key.
        return getPrefs(context).edit().putBoolean(scheduleDetailConfirmAlertKey + "_" + direction.toString(), flag).commit();
    }

    public static boolean isScheduleDetailConfirmAlert(Context context, SwitchDirection direction) {
        return getPrefs(context).getBoolean(scheduleDetailConfirmAlertKey + "_" + direction.toString(), true);
    }

    private static String authMethodKey = "pref_auth_method";

    /**
     * Save auth method.
     * @param context Context
     * @param value the auth method
     * @return the state, true is the state has been saved successfully.
     */
    public static boolean setAuthMethod(Context context, String value) {
        return getPrefs(context).edit().putString(authMethodKey, value).commit();
    }

    /**
     * Get the auth method.
     * @param context Context
     * @return the saved auth method, "email" if none is saved.
     */
    public static String getAuthMethod(Context context) {
        // Returns "email" when nothing is saved.
        return getPrefs(context).getString(authMethodKey, "email");
    }
}
