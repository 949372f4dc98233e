/*
 * Sets up the app process at launch and keeps its gateways connected while the app is in the
 * foreground. onCreate fills the static AppConfig, wipes local data and relaunches when an email
 * is stored without a signed-in user, and returns early in the ":cloudclient" process. In the main
 * process it loads the app UUID and registers lifecycle callbacks that count started activities:
 * the first start launches discovery, background managers, a worker thread and a watchdog, and the
 * last stop tears them down. Gateway availability events, from the SDK and from the 60-second
 * watchdog, share a per-gateway retry map guarded by one lock to throttle reconnect attempts.
 */
package com.quavofen.ecogenie.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.config.AppConfig;
import app.database.AssociateDbHelper;
import app.log.AppPrefs;
import app.log.DiagnosticsReport;
import app.log.AppLog;
import app.analytics.AnalyticsTracker;
import app.core.client.account.sync.ServiceAreaManager;
import app.account.session.UserAccountManager;
import app.core.feature.crash.CrashHandler;
import app.electricity.plan.ElectricityPlanManager;
import app.gateway.manager.GatewayManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.squareup.picasso.Picasso;

import com.instabug.bug.BugReporting;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.invocation.OnInvokeCallback;
import com.instabug.library.model.Report;
import com.instabug.library.ui.onboarding.WelcomeMessage;
import com.quavofen.ecogenie.eng.EcogenieEngActivity;
import com.quavofen.ecogenie.ui.dashboard.devicelist.EnergyDataCache;
import com.quavofen.ecogenie.ui.dashboard.devicelist.ShareListManager;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.nextenergy.R;
import com.fenriren.ui.setup.data.SetupManager;
import com.mirilin.lib.NDContext;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.content.NDContextImpl;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

public class MiriLinApplication extends MultiDexApplication implements
        NDGateway.INDGatewayStatusChangeListener, GatewayManager.AccessoryAssociationListener, StateDialogBuilder.StateListener {

    /**
     * Passed to every gw.connect call. loadAppUuid sets it, so it stays null in the ":cloudclient"
     * process and before that call runs.
     */
    private String appUuid;

    /**
     * Read from the "pref_key_app_dbg" preference in onCreate and passed to the SDK context there.
     */
    public static boolean debugMode = false;
    private GatewayManager gatewayManager;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the application, so
     * watchdog runs happen on that thread, not on the worker thread.
     */
    private Handler watchdogHandler = new Handler();
    /**
     * Created lazily by ensureWorkerThread and cleared by stopWorkerThread. workerHandler is null
     * whenever no thread is running.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;
    private boolean ignoreOwner;
    /**
     * Goes up in onActivityStarted and down in onActivityStopped. A return to zero means no
     * activity is visible and triggers teardown.
     */
    private int startedActivityCount;
    /**
     * Maps a gateway ID to the number of NOT_CONNECTED notifications seen while a connect is
     * pending. Both the watchdog and SDK status callbacks touch it, so every access holds lock.
     */
    private HashMap<String, Integer> connectRetryCounts = new HashMap<>();
    private final Object lock = new Object();
    /**
     * Set when a bug report is invoked and read when the report is created. It is never reset, so
     * a later report reuses the last name until the next invoke.
     */
    private String logFileName;

    @Override
    public void onAvailabilityChanged(final NDGateway gw, NDGateway.Availability avail) {
        // Only NOT_CONNECTED acts; the other two cases just log. Trace for one gateway: the first
        // notification finds no entry, stores 1 and connects. The next three raise the count to 2,
        // 3 and 4 and break out of the switch without connecting. The fifth reaches 5, fails the
        // check, resets to 1 and connects again. Success or failure removes the entry, so the next
        // notification connects at once.
        switch (avail) {
            case NOT_CONNECTED: {
                synchronized (lock) {
                    if (connectRetryCounts.get(gw.getID()) != null) {
                        int retryTime = connectRetryCounts.get(gw.getID()) + 1;
                        AppLog.debug("MiriLinApplication", "NDGateway [" + gw.getName() + "] is connecting: " + retryTime);
                        connectRetryCounts.put(gw.getID(), retryTime);
                        if (retryTime < 5) {
                            AppLog.debug("MiriLinApplication", "connecting pass");
                            break;
                        }
                    }
                    connectRetryCounts.put(gw.getID(), 1);
                }
                // The cast assumes every gateway delivered here is a GenericNDGateway; only that
                // type exposes auth and the port fields used below.
                GenericNDGateway ndGateway = (GenericNDGateway) gw;

                // The entry was already set to 1 above, so a gateway without a token also goes
                // through the counting path on later notifications.
                if (ndGateway.auth.isEmpty()) {
                    AppLog.debug("MiriLinApplication", "NDGateway [" + gw.getName() + "] has no authToken skip connect.");
                    break;
                }

                AppLog.debug("MiriLinApplication", "NDGateway [" + gw.getName() + "] do connect");
                gw.connect(NDContext.getNDContext(this), this.appUuid, new NDGateway.INDGatewayResultCallback<Void>() {
                    @Override
                    public void onSuccess(NDGateway gateway, Void result) {
                        AppLog.debug("MiriLinApplication", "NDGateway [" + gateway.getName() + "] connect success.");
                        synchronized (lock) {
                            connectRetryCounts.remove(gateway.getID());
                        }
                    }

                    @Override
                    public void onFailure(NDGateway gateway, Throwable error) {
                        GenericNDGateway ndGateway = (GenericNDGateway) gateway;
                        // Logs the address and every port the gateway reported, to help trace why
                        // the connect failed.
                        AppLog.errorTagged("MiriLinApplication", "NDGateway [" + ndGateway.getName() + "] connect failure: " + error);
                        AppLog.errorTagged("MiriLinApplication", "Gateway ip:\t" + ndGateway.service_address_v4
                                + "\nport:\t" + ndGateway.secured_service_port
                                + "\nmqttPort:\t" + ndGateway.mqttPort
                                + "\ncameraPort:\t" + ndGateway.cameraStreamingPort);
                        synchronized (lock) {
                            connectRetryCounts.remove(gateway.getID());
                        }
                        // An unauthorized error removes the gateway through GatewayManager. Any
                        // other error calls timeout() on the gateway, with no further retry from
                        // here.
                        if (error instanceof NDGateway.UnauthorizedException) {
                            GatewayManager.getInstance(MiriLinApplication.this)
                                    .deleteGateway(gateway.getID(), false);
                        } else {
                            AppLog.errorTagged("MiriLinApplication", "invoke timeout to retry");
                            ndGateway.timeout();
                        }
                    }
                });
                break;
            }
            case NOT_AVAILABLE: {
                AppLog.debug("MiriLinApplication", "Gateway :" + gw.getName() + " not available");
                break;
            }
            case READY_TO_USE: {
                AppLog.debug("MiriLinApplication", "NDGateway [" + gw.getName() + "]: ready to use");
                break;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext so the secondary dex files load before any class in them
        // is touched.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set App Config
        AppConfig.apiGatewayUrl = getString(R.string.APIGATEWAY_SERVER);
        AppConfig.apiGatewayDraftUrl = getString(R.string.APIGATEWAY_SERVER_DRAFT);
        AppConfig.serverHost = getString(R.string.APIGATEWAY_SERVER);
        AppConfig.userPoolId = getString(R.string.COGNITO_USER_POOL_ID);
        AppConfig.clientId = getString(R.string.COGNITO_CLIENT_ID);
        AppConfig.identityPoolId = getString(R.string.COGNITO_IDENTITY_POOL_ID);
        AppConfig.cognitoLoginsKey = getString(R.string.COGNITO_LOGINGS);
        AppConfig.pubsubUrl = getString(R.string.PUBSUB_API);

        UserAccountManager accountManager = UserAccountManager.getInstance(this);
        // A stored email without a current user: clear app data and relaunch
        if (accountManager.getCurrentUser().getUserId() == null && AppPrefs.getCognitoUserEmail(this) != null) {
            clearAppData();
            final Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());

            if (launchIntent != null) {
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(launchIntent);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            // Stops onCreate so nothing below runs on the storage that was just deleted.
            return;
        }

        //Check debug flag
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        debugMode = prefs.getBoolean("pref_key_app_dbg", false);

        String processName = getCurrentProcessName(this);
        // The ":cloudclient" process keeps AppConfig and debugMode but skips everything below:
        // gateways, lifecycle callbacks, analytics, the image loader and bug reporting. appUuid
        // stays null there.
        if (processName != null && processName.equals("com.quavofen.nextenergy:cloudclient")) {
            AppLog.debug("MiriLinApplication", "process: " + processName + ", invoked");
            return;
        }
        // Creates these singletons early so they exist before the first activity starts.
        GatewayManager.getInstance(this);
        EnergyDataCache.getInstance(this);

        // load app uuid
        loadAppUuid();

        // load ignore owner flag
        ignoreOwner = prefs.getBoolean("pref_key_ignore_owner", false);

        // The field is always null on the first onCreate. The returned list is not used here.
        if (gatewayManager == null) {
            gatewayManager = GatewayManager.getInstance(this);
            gatewayManager.getAssociatedNDGatewayList();
        }

        // The first started activity starts the gateway services and the last stopped activity
        // stops them. isServiceDiscoveryStarted serves as the "running" flag.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                //Side-effect, define uncaught exception handler
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getFilesDir().getPath(), activity.getComponentName().getClassName()));
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The worker handler must exist before the managers and status listeners below
                // receive it. Its thread is created even when services are already running.
                ensureWorkerThread();
                if (!gatewayManager.isServiceDiscoveryStarted()) {
                    // The engineering activity still gets discovery, the watchdog and the status
                    // listeners, but not the account, plan, service-area, share and setup
                    // services.
                    if (!(activity instanceof EcogenieEngActivity)) {
                        UserAccountManager.getInstance(MiriLinApplication.this).scheduleSessionRefresh();
                        ElectricityPlanManager.getInstance(MiriLinApplication.this).start(workerHandler);
                        ServiceAreaManager.getInstance(MiriLinApplication.this).startMonitoring();
                        ShareListManager.getInstance(MiriLinApplication.this).registerListener();
                        SetupManager.getInstance(MiriLinApplication.this).start();
                    }

                    gatewayManager.startServiceDiscovery();
                    startWatchdog();
                    // The listeners deliver their callbacks on workerHandler, so
                    // onAvailabilityChanged runs on the worker thread.
                    for (NDGateway gw : gatewayManager.getAssociatedNDGatewayList()) {
                        gw.addStatusChangeListener(MiriLinApplication.this, workerHandler);
                    }
                    gatewayManager.addAssociationChangeListener(MiriLinApplication.this);
                }
                startedActivityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Session checks are skipped for the engineering activity. Any other resumed
                // activity refreshes the session if the user is not signed in.
                if (activity instanceof EcogenieEngActivity) {
                    return;
                }
                // check user session
                UserAccountManager accountManager = UserAccountManager.getInstance(MiriLinApplication.this);
                if (!accountManager.isSignedIn()) {
                    accountManager.refreshSession();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                // The discovery check keeps teardown from running twice. The worker thread is
                // stopped last, after every manager and listener that was given its handler.
                if (startedActivityCount == 0 && gatewayManager.isServiceDiscoveryStarted()) {
                    stopWatchdog();
                    for (NDGateway gw : gatewayManager.getAssociatedNDGatewayList()) {
                        gw.removeStatusChangeListener(MiriLinApplication.this);
                    }
                    ServiceAreaManager.getInstance(MiriLinApplication.this).stopMonitoring();
                    ShareListManager.getInstance(MiriLinApplication.this).release();
                    ElectricityPlanManager.getInstance(MiriLinApplication.this).stop();
                    SetupManager.getInstance(MiriLinApplication.this).stop();
                    gatewayManager.removeAssociationChangeListener(MiriLinApplication.this);
                    gatewayManager.stopServiceDiscovery();
                    UserAccountManager.getInstance(MiriLinApplication.this).cancelRefreshAlarm();
                    stopWorkerThread();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // initialize analytics
        AnalyticsTracker.getInstance(this).init();

        // set up properties
        AnalyticsTracker.Event event = AnalyticsTracker.getInstance(this).newEvent("st_user_time_zone_name");
        // Sends the device's default zone ID, for example "Europe/Berlin", as the timeZoneName
        // parameter.
        TimeZone timeZone = TimeZone.getDefault();
        event.putParam("timeZoneName", timeZone.getID());
        event.send();

        // Set up the shared image loader with a single-thread executor
        Picasso.Builder builder = new Picasso.Builder(this);
        // Picasso then loads images one at a time. setSingletonInstance has to run before the
        // first Picasso.get(), or it throws.
        builder.executor(Executors.newSingleThreadExecutor());
        Picasso.setSingletonInstance(builder.build());

        // SDK debug flag
        NDContextImpl ndContext = (NDContextImpl) NDContext.getNDContext(this);
        ndContext.setDebugEnabled(debugMode);

        // Instabug init
        new Instabug.Builder(this, "YOUR_INSTABUG_APP_TOKEN")
                .setInvocationEvents(InstabugInvocationEvent.SHAKE)
                .build();
        Instabug.setWelcomeMessageState(WelcomeMessage.State.DISABLED);
        BugReporting.setReportTypes(0, 1);
        // Each invocation builds a diagnostics report and names the log by epoch seconds. For
        // example, 1234567 ms becomes 1234 s, giving "FWLOG_ANDROID_1234.log".
        BugReporting.setOnInvokeCallback(new OnInvokeCallback() {
            @Override
            public void onInvoke() {
                DiagnosticsReport.buildDiagnosticsReport(getApplicationContext());
                long currentTime = System.currentTimeMillis() / 1000;
                logFileName = String.format("FWLOG_ANDROID_%d.log", currentTime);
                DiagnosticsReport.logDebug("FWLOG", logFileName);
            }
        });
        Instabug.onReportSubmitHandler(new Report.OnReportCreatedListener() {

            @Override
            public void onReportCreated(Report report) {
                // Archiving starts only after an invoke callback has set a name, and
                // ArchiveLogService receives that name as "file_name".
                if (!TextUtils.isEmpty(logFileName)) {
                    Intent archiveLogServiceIntent = new Intent(getApplicationContext(), ArchiveLogService.class);
                    archiveLogServiceIntent.putExtra("file_name", logFileName);
                    getApplicationContext().startService(archiveLogServiceIntent);
                }
            }
        });
    }

    @Override
    public void onGatewayAssociated(NDGateway newGW) {
        AppLog.debug("MiriLinApplication", "associated a new Gateway: " +
                newGW.getName());
        ServiceAreaManager.getInstance(this).onGatewayAssociated(newGW);
        newGW.addStatusChangeListener(this, workerHandler);

        // Installing a Gateway.
        AnalyticsTracker.getInstance(MiriLinApplication.this).logEvent("Has_CubeJ1");
    }

    @Override
    public void onGatewayRemoved(NDGateway removedGW) {
        AppLog.debug("MiriLinApplication", "remove a Gateway: " + removedGW.getName());
        removedGW.removeStatusChangeListener(this);
        ServiceAreaManager.getInstance(this).onGatewayRemoved(removedGW);
    }

    /**
     * Info updates, accessory pairing and removal, and dialog events need no app-level handling.
     * These empty bodies only satisfy the implemented interfaces.
     */
    @Override
    public void onGatewayInfoUpdated(NDGateway gw) {

    }

    @Override
    public void onAccessoryPaired(NDGateway gw, NDAccessory acc) {

    }

    @Override
    public void onAccessoryRemoved(NDGateway gw, NDAccessory acc) {

    }

    @Override
    public void onDialogTimeout(StateDialogBuilder dialogBuilder) {

    }

    @Override
    public void onButtonClick(DialogInterface dialog, StateDialogBuilder.ButtonType button, int state) {

    }

    @Override
    public void onGatewaysReloaded() {
        AppLog.debug("MiriLinApplication", "onUserSwitched()");
        ServiceAreaManager.getInstance(this).onGatewaysReloaded();
        SetupManager.getInstance(this).switchUser();

        if (gatewayManager.isServiceDiscoveryStarted()) {
            for (NDGateway gw : gatewayManager.getAssociatedNDGatewayList()) {
                gw.addStatusChangeListener(this, workerHandler);
            }
        }
    }

    @Override
    public void onTerminate() {
        gatewayManager.stopServiceDiscovery();
        stopWatchdog();
        UserAccountManager.getInstance(this).cancelRefreshAlarm();
        ServiceAreaManager.getInstance(this).stopMonitoring();
        ShareListManager.getInstance(this).release();
        super.onTerminate();
    }

    private void clearAppData() {
        File cacheDirectory = getCacheDir();
        // The parent of the cache directory is the app's data root. Every entry under it is
        // deleted, and each success, failure or exception is logged before moving on.
        File applicationDirectory = new File(cacheDirectory.getParent());
        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                try {
                    if (deleteRecursively(new File(applicationDirectory, fileName))) {
                        String logMsg = "File /data/data/APP_PACKAGE/" + fileName + " DELETED";
                        AppLog.info("MiriLinApplication", logMsg);
                        DiagnosticsReport.logDebug("MiriLinApplication", logMsg);
                    } else {
                        String logMsg = "File /data/data/APP_PACKAGE/" + fileName + " DELETE FAIL.";
                        AppLog.info("MiriLinApplication", logMsg);
                        DiagnosticsReport.logDebug("MiriLinApplication", logMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String logMsg = "clear application data completed.";
            AppLog.info("MiriLinApplication", logMsg);
            DiagnosticsReport.logDebug("MiriLinApplication", logMsg);
        }
    }

    /**
     * Deletes children depth-first, then the node itself. It returns false at the first failure or
     * unreadable directory and leaves the remaining entries in place. Example: a directory holding
     * x and y deletes x, then y, then the directory.
     */
    private boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            if (children == null) {
                return false;
            }
            for (String child : children) {
                boolean success = deleteRecursively(new File(file, child));
                if (success == false) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    private void startWatchdog() {
        // Clearing first keeps only one chain running. Each run reposts itself 60 seconds later
        // and sends every NOT_CONNECTED gateway through onAvailabilityChanged, where the retry
        // counting applies.
        stopWatchdog();
        Runnable watchdog = new Runnable() {
            @Override
            public void run() {
                for (NDGateway gw : GatewayManager.getInstance(MiriLinApplication.this)
                        .getAssociatedNDGatewayList()) {
                    if (gw.getAvailability() == NDGateway.Availability.NOT_CONNECTED) {
                        AppLog.debug("MiriLinApplication", "watchdog invoke");
                        onAvailabilityChanged(gw, NDGateway.Availability.NOT_CONNECTED);
                    } else {
                        AppLog.debug("MiriLinApplication", "watchdog pass: " + gw.getName());
                    }
                }

                watchdogHandler.postDelayed(this, 60 * 1000);
            }
        };
        watchdogHandler.postDelayed(watchdog, 60 * 1000);
    }

    private void stopWatchdog() {
        // A null token removes every pending callback and message on this handler, including the
        // self-reposting watchdog.
        watchdogHandler.removeCallbacksAndMessages(null);
    }

    public boolean isIgnoreOwner() {
        return ignoreOwner;
    }

    public void ensureWorkerThread() {
        // Calling this again while a thread exists does nothing, so every start reuses the same
        // thread until stopWorkerThread.
        if (workerThread == null) {
            workerThread = new HandlerThread("MiriLinApp_Worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
    }

    /**
     * Looks for the UUID in order: the app's default preferences, then the SDK's
     * "pref_cube_action" preferences, then the database row matching the stored email; otherwise
     * it generates a random one. A value found in preferences is copied to every database account
     * and then removed, so later launches take the database path.
     */
    public void loadAppUuid() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.contains("app_uuid")) {
            appUuid = prefs.getString("app_uuid", null);
            AppLog.debug("MiriLinApplication", "Read APP_UUID");

            // update uuid to local database instead of shared preference
            setUuidForAllAccounts(appUuid);

            // remove uuid in shared preference
            prefs.edit().remove("app_uuid").apply();

        } else {
            // If app_uuid is not found, check shared preference of SDK module
            SharedPreferences prefsSDK = getSharedPreferences(
                    "pref_cube_action", Context.MODE_PRIVATE);
            if (prefsSDK.contains("prefs_key_app_uuid")) {
                // Read and migrate UUID to app module
                AppLog.debug("MiriLinApplication", "sdk has it, update to db and remove it");
                this.appUuid = prefsSDK.getString("prefs_key_app_uuid", null);

                // update uuid to local database instead of shared preference
                setUuidForAllAccounts(appUuid);

                // remove sdk app uuid
                prefsSDK.edit().remove("prefs_key_app_uuid").apply();
            } else {
                // SDK doesn't have it: use the stored user's UUID or create a new one
                AppLog.debug("MiriLinApplication", "SDK don't have it");

                String email = AppPrefs.getCognitoUserEmail(this);
                if (email != null) {
                    AssociateDbHelper.AssociatedUser user = AssociateDbHelper.getInstance(this)
                            .findUserByEmail(email);
                    if (user != null) {
                        appUuid = user.appUuid;
                        // An account row without a UUID gets a new random one, which is saved back
                        // to that row so later launches find it.
                        if (appUuid == null) {
                            appUuid = UUID.randomUUID().toString();
                            user.appUuid = appUuid;
                            saveAccount(user);
                        }
                        return;
                    }
                }
                appUuid = UUID.randomUUID().toString();
            }
        }
    }

    public void stopWorkerThread() {
        if (workerThread != null) {
            // quitSafely lets messages already due finish. Clearing both fields lets the next
            // ensureWorkerThread build a new thread.
            workerThread.quitSafely();
            workerThread = null;
            workerHandler = null;
        }
    }

    /**
     * Matches this process's PID against the running app processes. It returns null when the list
     * is null or has no match, and onCreate allows for that.
     */
    public String getCurrentProcessName(Context context) {
        // Get current PID
        int mPid = android.os.Process.myPid();

        String processName = null;

        // Get running processes
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();

        // Check process Name
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.pid == mPid) {
                    processName = processInfo.processName;
                    break;
                }
            }
        }
        return processName;
    }

    /**
     * Set App UUID for all accounts
     */
    private void setUuidForAllAccounts(String appUuid) {
        AssociateDbHelper dbHelper = AssociateDbHelper.getInstance(this);
        List<AssociateDbHelper.AssociatedUser> users = dbHelper.getAllUsers();
        for (AssociateDbHelper.AssociatedUser user : users) {
            user.appUuid = appUuid;
            saveAccount(user);
        }
    }

    /**
     * Save user (account) to database
     */
    private void saveAccount(AssociateDbHelper.AssociatedUser user) {
        // Builds a complete row from the user object, so every column is written, including fields
        // that did not change.
        ContentValues cv = new ContentValues();
        cv.put("user_id", user.userId);
        cv.put("app_uuid", user.appUuid);
        cv.put("email", user.email);
        cv.put("username", user.username);
        cv.put("picture", user.picture);
        cv.put("mode", user.mode);
        cv.put("modified_time", Long.valueOf(user.modifiedTime));

        AssociateDbHelper.getInstance(this).saveUser(cv);
    }

    /**
     * Null until loadAppUuid has run.
     */
    public String getAppUuid() {
        return appUuid;
    }
}
