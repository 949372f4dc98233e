/*
 * Holds one process-wide account state for the signed-in user and acts as the Cognito
 * authentication handler that reports login outcomes to registered listeners. refreshSession
 * checks that the pool's current user matches the cached email, then starts authentication with
 * this object as the handler. onSuccess stores the session; online, it syncs the user from the API
 * and ends in service-area sync, an app-id update, user-missing or failure, and offline it falls
 * back to the local user cache. The sessionSyncing flag is set when a refresh starts and cleared
 * by each notify method. Several cache lookups also overwrite the in-memory userId and userData.
 */
package app.account.session;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.account.cognito.CognitoClientManager;
import app.core.client.account.sync.UserSyncTask;
import app.core.client.account.sync.ServiceAreaManager;
import app.analytics.AnalyticsTracker;
import app.api.HemsApi;
import app.config.AppConfig;
import app.database.AssociateDbHelper;
import app.gateway.manager.GatewayManager;
import app.log.AppPrefs;
import app.log.ConnectivityUtil;
import app.log.AppLog;
import app.util.ApplicationHelper;
import api.gateway.ApiGatewayClient;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.quavofen.ecogenie.account.cognito.receiver.SessionRefreshAlarm;
import com.quavofen.ecogenie.cloudapi.data.DeviceRegistration;
import com.quavofen.ecogenie.ui.dashboard.data.card.device.DashboardCardsManager;
import com.quavofen.ecogenie.ui.dashboard.data.card.home.HomeCardsManager;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.jsonparser.UserJsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserAccountManager implements AuthenticationHandler {

    private static UserAccountManager instance;
    private Context appContext = null;
    private List<AccountListener> listeners;
    private AssociateDbHelper cacheStore;

    /**
     * Stays true from refreshSession until a notify method clears it. While it is set, isSignedIn
     * returns false and addListener holds back onLoginFailed.
     */
    private boolean sessionSyncing = false;
    /**
     * Guards only the listeners list; sessionSyncing and the other fields are written outside it.
     */
    private final Object lock = new Object();
    private DeviceRegistration userData = new DeviceRegistration();
    private CognitoClientManager cognitoManager;
    private boolean alarmScheduled = false;
    private AlarmManager alarmManager;
    private PendingIntent refreshIntent;
    private Map<String, String> cachedValues;
    /**
     * "demo_user" is a sentinel: getUserId treats it like null and reloads the id from the local
     * user cache.
     */
    private String userId = "demo_user";
    private AppConfig.UserRole userType = AppConfig.UserRole.USER;
    private AppConfig.LoginType authProvider = AppConfig.LoginType.userpool;
    private Map<AppConfig.UserRole, String> userTypeNames;
    private Map<AppConfig.LoginType, String> providerNames;

    public interface AccountListener {
        void onAuthCleared();

        void onLoginFailed();

        void onLoginSucceeded(String userId);
    }

    /**
     * Keeps the application context rather than the passed one, because this object lives as long
     * as the process.
     */
    private UserAccountManager(Context context) {
        appContext = context.getApplicationContext();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        new SessionRefreshAlarm();
        listeners = new ArrayList<>();
        cognitoManager = new CognitoClientManager(context);
        cacheStore = AssociateDbHelper.getInstance(appContext);
        userTypeNames = new HashMap<>();
        userTypeNames.put(AppConfig.UserRole.ENGINEER, "ENG");
        userTypeNames.put(AppConfig.UserRole.USER, "USER");
        providerNames = new HashMap<>();
        providerNames.put(AppConfig.LoginType.userpool, "userpool");
        providerNames.put(AppConfig.LoginType.facebook, "facebook");
        providerNames.put(AppConfig.LoginType.google, "google");
        providerNames.put(AppConfig.LoginType.twitter, "twitter");
        loadCachedValues();
    }

    /**
     * Reads the stored sign-in email from prefs and then the matching database row. Returns null
     * when either one is missing, without touching the userId field.
     */
    private String getCachedIdentityId() {
        String userEmail = AppPrefs.getCognitoUserEmail(appContext);
        if (userEmail != null) {
            AssociateDbHelper.AssociatedUser userData = cacheStore.findUserByEmail(userEmail);
            if (userData != null)
                return userData.userId;// return stored userId (userIdentity)
        }
        return null;
    }

    @Deprecated
    private void loadCachedValues() {
        cachedValues = AppPrefs.getAccNotConfirmedMap(appContext);
        for (String key : cachedValues.keySet()){
            AppLog.debugTagged("UserAccountManager", cachedValues.get(key));
        }
    }

    public void setCachedIdentity(String value) {
    }

    /**
     * Listeners run under the lock; the syncing flag is reset only after all of them have been
     * called.
     */
    private void notifyLoginFailed() {
        AppLog.debugTagged("UserAccountManager", "notifyLogingFail()");
        synchronized (lock) {
            for (AccountListener listener : listeners) {
                listener.onLoginFailed();
            }
        }
        sessionSyncing = false;
    }

    private void notifyUserMissing() {
        synchronized (lock) {
            for (AccountListener listener : listeners) {
                listener.onAuthCleared();
            }
        }
        sessionSyncing = false;
    }

    /**
     * Requests a forced service-area sync and then reports login success straight away, using
     * getUserId as it stands at that moment.
     */
    private void syncServiceArea() {
        AppLog.debugTagged("UserAccountManager", "syncServiceArea()");
        ServiceAreaManager areaManager = ServiceAreaManager.getInstance(appContext);
        areaManager.syncServiceAreas(true);
        notifyLoginSuccess(getUserId());
    }

    /**
     * Registers this app's name as "app_uuid" on the server user. On success it also records the
     * name locally and goes on to the service-area sync. On failure it still reports login success
     * with the raw userId field, but skips the area sync.
     */
    private void updateUserAppId() {
        AppLog.debugTagged("UserAccountManager", "updateUserAppID()");
        Map<String, String> m = new HashMap<>();
        m.put("app_uuid", ApplicationHelper.getAppName(appContext));
        HemsApi.updateUser(appContext, userId, m, new HemsApi.ApiCallback<DeviceRegistration>() {
            @Override
            public void onSuccess(DeviceRegistration result) {
                AppLog.debugTagged("UserAccountManager", "updateUserAppID(): success");
                userData.addAppId(ApplicationHelper.getAppName(appContext));
                syncServiceArea();
            }

            @Override
            public void onFailure(Throwable t, int errorCode) {
                AppLog.debugTagged("UserAccountManager", "updateUserAppID(): failed");
                notifyLoginSuccess(userId);
            }
        });
    }

    /**
     * Besides returning the cached user, this overwrites the userId field and rebuilds userData
     * from the database row. Returns null when no email is stored or no row matches it.
     */
    public DeviceRegistration getUserFromCache() {
        String userEmail = AppPrefs.getCognitoUserEmail(appContext);
        AppLog.debugTagged("UserAccountManager", "getUserFromCacheData(): " + userEmail);
        if (userEmail != null) {
            AssociateDbHelper.AssociatedUser u = cacheStore.findUserByEmail(userEmail);
            if (u != null) {
                userId = u.userId;
                setUserDataFromCache(u);
                return getUserData();
            }
        }
        return null;
    }

    /**
     * While the manual-logout flag is set, returns the sentinel without changing the field.
     * Otherwise a null or sentinel id is reloaded from the cache, so the result can still be null
     * when nothing is cached.
     */
    public String getUserId() {
        if (AppPrefs.isManualLogout(appContext))
            return "demo_user";
        if (userId == null || userId.equals("demo_user")) {
            userId = getCachedIdentityId();
        }
        return userId;
    }

    public String getUserTypeName() {
        return userTypeNames.get(userType);
    }

    public CognitoUserPool getUserPool() {
        return cognitoManager.getUserPool();
    }

    /**
     * Succeeds only when the pool's current user name equals the stored email and a database row
     * exists for it. Through hasCachedUser, a success also reloads userId and userData.
     */
    public boolean restoreCachedSession() {
        String userId = getCurrentUser().getUserId();
        if (userId != null && hasCachedUser(userId)) {
            setCachedIdentity(userId);
            return true;
        } else {
            return false;
        }

    }


    /**
     * Starts at most one authentication at a time; the check is on the sessionSyncing flag, not a
     * lock. The flag is set only after authenticate has been called.
     */
    public void refreshSession() {
        if (restoreCachedSession()) {
            if (!sessionSyncing) {
                AppLog.debugTagged("UserAccountManager", "refreshSession");
                cognitoManager.authenticate(this);
                sessionSyncing = true;
            } else {
                AppLog.debugTagged("UserAccountManager", "Session Syncing");
            }
        }
    }

    /**
     * Resets the in-memory identity and role, then builds a caching credentials provider for the
     * configured pool and region so that its clear() also removes the Cognito identity and
     * credentials cached on the device.
     */
    public void clearSession() {
        setSession(null); // clear CognitoUserSession
        setUserDetails(null); // clear CognitoUserDetails
        setCachedIdentity(null);
        setUserId(null); // clear userIdentity
        setUserType(AppConfig.UserRole.USER);
        clearUserData();
        CognitoCachingCredentialsProvider c = new CognitoCachingCredentialsProvider(appContext, AppConfig.identityPoolId, AppConfig.awsRegion);
        c.clear();
    }

    /**
     * A valid session is not reported while a refresh is running, so callers see false until a
     * notify method clears the flag.
     */
    public boolean isSignedIn() {
        if (!sessionSyncing
                && cognitoManager.getSession() != null
                && cognitoManager.getSession().isValid()) {
            return cognitoManager.getSession().isValid();
        }
        return false;
    }

    /**
     * 15 * 60 * 1000 = 900000 ms, so the first broadcast comes 15 minutes from now and then every
     * 15 minutes. RTC alarms do not wake the device. Calling this again with the same intent
     * reuses the PendingIntent, which replaces the earlier alarm instead of adding a second one.
     */
    public void scheduleSessionRefresh() {
        Intent intent = new Intent(appContext, SessionRefreshAlarm.class);
        intent.setAction("refresh_cognito_session");
        refreshIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
        long refreshTime = 15 * 60 * 1000;
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + refreshTime, refreshTime, refreshIntent);
        alarmScheduled = true;
    }

    /**
     * Cancels only an alarm this instance scheduled; without a prior schedule, refreshIntent may
     * be null, which the flag check avoids.
     */
    public void cancelRefreshAlarm() {
        if (alarmScheduled) {
            AppLog.debugTagged("UserAccountManager", "cancel RefreshSessionAlarm");
            alarmScheduled = false;
            alarmManager.cancel(refreshIntent);
        }
    }

    public void clearAuthState() {
        cognitoManager.clear();
    }

    public void clearUserData() {
        userData = null;
    }

    public CognitoCredentialsProvider getCredentialsProvider() {
        return cognitoManager.getCredentials();
    }

    public CognitoUserSession getSession() {
        return cognitoManager.getSession();
    }

    public CognitoUser getCurrentUser() {
        return getUserPool().getCurrentUser();
    }

    public String getProviderName() {
        return providerNames.get(authProvider);
    }

    public DeviceRegistration getUserData() {
        return userData;
    }


    /**
     * Synchronized lazy singleton: the context is used only on the first call, and later calls
     * ignore it.
     */
    public synchronized static UserAccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserAccountManager(context);
        }
        return instance;
    }

    /**
     * The manual-logout flag is cleared first because getUserId returns the sentinel while it is
     * set; the gateway would otherwise reconnect as "demo_user". Analytics and the gateway are
     * updated before the listeners, and the syncing flag is reset last.
     */
    private void notifyLoginSuccess(String currentUserId) {
        AppLog.debugTagged("UserAccountManager", "notifyLoginSuccess()");
        AppPrefs.setManualLogout(appContext, false);
        AnalyticsTracker.getInstance(appContext).trackUser(currentUserId);
        GatewayManager.getInstance(appContext).reconnectGateway(getUserId());
        synchronized (lock) {
            for (AccountListener l : listeners) {
                l.onLoginSucceeded(currentUserId);
            }
        }
        sessionSyncing = false;
    }

    /**
     * Signing in with an email other than the stored one first wipes the Cognito auth state, so
     * credentials of the previous account are not reused.
     */
    public void saveSignInUserCache(String userName) {
        AppLog.debugTagged("UserAccountManager", "saveSignInUserCache(): " + userName);
        if (!AppPrefs.isCognitoUserEmail(appContext, userName)) {
            clearAuthState();
        }
        AppPrefs.setCognitoUserEmail(appContext, userName);
    }

    public void setUserId(String userIdentity) {
        userId = userIdentity;
    }

    /**
     * For service errors, the result is the text before the first '(' of the message, or "Internal
     * Error" when there is no message. For any other exception, it is a localized
     * connection-failure string.
     */
    public String getErrorMessage(Exception e) {
        if (e instanceof AmazonServiceException) {
            ExceptionParser ep = new ExceptionParser();
            ep.parse(e);
            return ep.getErrorMessage();
        } else {
            return appContext.getString(R.string.str_general_server_connection_fail);
        }
    }

    public void setSession(CognitoUserSession session) {
        cognitoManager.setSession(session);
    }

    public void setUserDetails(CognitoUserDetails details) {
    }

    /**
     * Copies region, token, lastUpdated and appIds into a fresh object, saves the full record and
     * adopts its uuid. The uuid check right after setUserId can only differ while manual logout is
     * set, since getUserId then returns the sentinel; only then are the home and dashboard cards
     * refreshed, before the flag is cleared.
     */
    public void setUserData(DeviceRegistration n) {
        AppLog.debugTagged("UserAccountManager", "setUserData(): " + n.appIds);
        userData = new DeviceRegistration();
        userData.setRegion(n.getRegion());
        userData.setToken(n.getToken());
        userData.setLastUpdated(n.getLastUpdated());
        userData.appIds = n.appIds;
        saveUserInfo(n);
        setUserId(n.getUuid());// update the UserIdentity with value from API
        if (!n.getUuid().equals(getUserId())) {
            if (AppPrefs.isManualLogout(appContext)) {
                HomeCardsManager.getInstance(appContext).refresh();
                DashboardCardsManager.getInstance(appContext).refresh();
            }
        }
        AppPrefs.setManualLogout(appContext, false);
        GatewayManager.getInstance(appContext).reconnectGateway(n.getUuid());
    }

    /**
     * Column mapping: token goes to email, region to username, lastUpdated to picture, category to
     * mode and parentId to modified_time. setUserDataFromCache reads these columns back in
     * reverse, so both must change together.
     */
    private void saveUserInfo(DeviceRegistration info) {
        ContentValues values = new ContentValues();
        values.put("user_id", info.getUuid());
        values.put("email", info.getToken());
        values.put("username", info.getRegion());
        values.put("picture", info.getLastUpdated());
        values.put("mode", info.getCategory());
        values.put("modified_time", info.getParentId());
        AppLog.debugTagged("TAG", "updateUserInfo(): " + values.toString());
        cacheStore.saveUser(values);
    }

    public void removeListener(AccountListener listener) {
        synchronized (lock) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Restores only region, token and lastUpdated; appIds and the other fields stay at the
     * defaults of a new object.
     */
    public void setUserDataFromCache(AssociateDbHelper.AssociatedUser d) {
        userData = new DeviceRegistration();
        userData.setRegion(d.username);
        userData.setToken(d.email);
        userData.setLastUpdated(d.picture);
    }

    public void setUserType(AppConfig.UserRole type) {
        userType = type;
    }

    /**
     * Adding the same listener twice keeps one entry. The new listener is told the current state
     * at once: success if signed in, failure only when no refresh is running; during a refresh, it
     * waits for the pending notify.
     */
    public void addListener(AccountListener listener) {
        synchronized (lock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        if (isSignedIn()) {
            listener.onLoginSucceeded(getUserId());
        } else {
            if (!sessionSyncing) {
                listener.onLoginFailed();
            }

        }
    }

    /**
     * Starts authentication with the given handler straight away; unlike refreshSession, it leaves
     * sessionSyncing unchanged.
     */
    public void setAuthHandler(AuthenticationHandler authHandler) {
        cognitoManager.authenticate(authHandler);
    }

    /**
     * True only when the name equals the stored email and the database has a row for it; on
     * success, getUserFromCache also reloads userId and userData.
     */
    public boolean hasCachedUser(String userName) {
        boolean found = false;
        if (AppPrefs.isCognitoUserEmail(appContext, userName)) {
            if (getUserFromCache() != null)
                found = true;
        }
        AppLog.debugTagged("UserAccountManager", "findCachedUserData(): " + userName + ": " + found);
        return found;
    }

    /**
     * Returns null when no credentials provider is given.
     */
    public ApiGatewayClient createIdentityClient(CognitoCredentialsProvider credentialsProvider) {
        ApiGatewayClient client = null;
        if (credentialsProvider != null) {
            client = new ApiGatewayClient(
                    AppConfig.awsRegion.getName(),
                    credentialsProvider);
        }
        return client;
    }

    @Override
    public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice cognitoDevice) {
        AppLog.debugTagged("UserAccountManager", "Account auth onSuccess(): " + cognitoUserSession.getIdToken().getJWTToken());
        setSession(cognitoUserSession);
        if (ConnectivityUtil.isConnected(appContext)) {
            // online and has cached credentials, authenticate cached or refreshed credential
            UserSyncTask userSync = new UserSyncTask(appContext);
            userSync.setListener(new UserSyncTask.UserSyncListener() {
                @Override
                public void onUserSynced(UserJsonParser.MiriLinUserOutput result) {
                    if (result != null) {
                        // 200 means the server knows the user: if this app's name is already
                        // registered, only the service areas are synced, otherwise the app id is
                        // added first. 404 drops userData and reports the user missing. Any other
                        // status is a login failure.
                        switch (result.status()) {
                            case 200: {
                                DeviceRegistration d = (DeviceRegistration) result.getData();
                                if (d.hasAppId(ApplicationHelper.getAppName(appContext))) {
                                    syncServiceArea();
                                } else {
                                    updateUserAppId();
                                }
                                break;
                            }
                            case 404: {
                                clearUserData();
                                notifyUserMissing();
                                break;
                            }
                            default: {
                                notifyLoginFailed();
                            }
                        }
                    } else {
                        // no response from API server
                        // from cached userData
                        if (hasCachedUser(getCurrentUser().getUserId())) {
                            AppLog.debugTagged("UserAccountManager",
                                    "UserPool currentUserId: " + getCurrentUser().getUserId() + "\n" +
                                            "CachedUserIdentityId: " + getCachedIdentityId());
                            notifyLoginSuccess(getCachedIdentityId());
                        }
                    }
                }
            });
            userSync.execute();
        } else {
            // offline and has cached credentials, authenticate cached credential
            Handler h = new Handler(Looper.getMainLooper());
            if (hasCachedUser(getUserPool().getCurrentUser().getUserId())) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.debugTagged("UserAccountManager", "Not connectivity\nUserPool currentUserId: "
                                + getCurrentUser().getUserId() + "\n" +
                                "CachedUserIdentityId: " + getCachedIdentityId() + "\n" +
                                "getUserIdentity: " + getUserId());
                        notifyLoginSuccess(getUserId());
                    }
                });
            } else {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyLoginFailed();
                    }
                });
            }
        }
    }

    @Override
    public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {
        AppLog.debugTagged("UserAccountManager", "getAuthenticationDetails()");
        notifyLoginFailed();
    }


    @Override
    public void authenticationChallenge(ChallengeContinuation challengeContinuation) {

    }

    @Override
    public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {

    }

    @Override
    public void onFailure(Exception e) {
        AppLog.debugTagged("UserAccountManager", "UserAccountManager AuthHandler onFailure: " + e.getMessage());
        notifyLoginFailed();
    }
}
