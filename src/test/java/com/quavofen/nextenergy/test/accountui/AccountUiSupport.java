package com.quavofen.nextenergy.test.accountui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import app.account.session.UserAccountManager;
import app.log.AppPrefs;
import app.log.UserApiClient;

import com.quavofen.ecogenie.associate.db.AssociateDatabase;
import com.quavofen.ecogenie.cloudapi.data.DeviceRegistration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import com.quavofen.nextenergy.test.support.TestSupport;

import standin.StandIns;

/** Waiting and looking-up helpers for the account-ui tests (sign-in calls run on real threads). */
final class AccountUiSupport {

    /** The app's singletons: Robolectric makes a new Application per test while statics live on. */
    private static final String[] SINGLETONS = {
            "app.account.session.UserAccountManager", "app.model.AssociationManager",
            "app.database.AssociateDbHelper", "com.quavofen.ecogenie.associate.db.AssociateDatabase",
            "app.gateway.manager.GatewayManager", "com.quavofen.ecogenie.ndgateway.remote.RemoteConnectionManager",
            "app.core.client.account.sync.ServiceAreaManager", "app.core.client.account.sync.RemoteAssociateAgent",
            "com.quavofen.ecogenie.ui.dashboard.data.card.home.HomeCardsManager",
            "com.quavofen.nextenergy.notification.NotificationHelper"};

    private AccountUiSupport() {
    }

    /**
     * Prepares a test: drops the singletons left by the previous one.
     */
    static Application startApp() throws Exception {
        dropSingletons();
        Application app = RuntimeEnvironment.getApplication();
        // The app's start opens its database through Room before anything else touches the file.
        AssociateDatabase.getAssociateDatabase(app);
        return app;
    }

    /**
     * Signs a pool user in as the sign-in screen leaves the app: session, identity and the
     * signed-in state of the dashboard.
     */
    static void signIn(StandIns standIns, String email, String password) {
        standIns.cognito.addUser(email, email, password, true);
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(app, email, password);
        UserAccountManager accounts = UserAccountManager.getInstance(app);
        accounts.setUserId(accounts.getCredentialsProvider().getIdentityId());
        AppPrefs.setManualLogout(app, false);
        // The user's record at the cloud, loaded as the sign-in screen loads it.
        Map<String, String> record = new HashMap<>();
        record.put("email", email);
        record.put("username", email);
        record.put("picture", "app://avatar1.png");
        try {
            accounts.setUserData((DeviceRegistration) new UserApiClient(accounts.getCredentialsProvider()).createUser(record).getData());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Drops the singletons so that each test's start builds them on its own application. */
    static void dropSingletons() throws Exception {
        TestSupport.dropSingletons(SINGLETONS);
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    static void waitUntil(String what, BooleanSupplier condition) {
        TestSupport.await(what, 20000, condition::getAsBoolean);
    }

    static <T> T waitFor(String what, Supplier<T> supplier) {
        Object[] box = new Object[1];
        waitUntil(what, () -> (box[0] = supplier.get()) != null);
        @SuppressWarnings("unchecked") T t = (T) box[0];
        return t;
    }

    /** The next activity started anywhere in the app that is of the given class. */
    static Intent waitStarted(Class<? extends Activity> type) {
        return waitFor(type.getSimpleName() + " to start", () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    return next;
                }
            }
            return null;
        });
    }

    /** The messages of the dialogs on screen, for a failure's text. */
    private static String shownDialogs() {
        StringBuilder shown = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                shown.append(" [").append(shadowOf((AlertDialog) d).getMessage()).append(']');
            }
        }
        return shown.toString();
    }

    /** A shown alert dialog whose message is the given text. */
    static AlertDialog waitDialog(String message) {
        try {
            return waitFor("dialog \"" + message + "\"", () -> {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d instanceof AlertDialog && d.isShowing()) {
                        ShadowAlertDialog shadow = shadowOf((AlertDialog) d);
                        if (message.equals(String.valueOf(shadow.getMessage())) || message.equals(String.valueOf(shadow.getTitle()))) {
                            return (AlertDialog) d;
                        }
                    }
                }
                return null;
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; showing:" + shownDialogs());
        }
    }

    /** Presses the dialog's positive button. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The phone's media store for downloads, which the host lacks: its rows in memory. A test
     * hands each row's file over as a stream on the host's content resolver.
     */
    public static class MediaDownloads extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            row.put(MediaStore.Downloads._ID, rows.size() + 1L);
            rows.add(row);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (ContentValues row : rows) {
                if (args == null || args[0].equals(row.getAsString(MediaStore.Downloads.DISPLAY_NAME))) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Whether any TextView under the root shows the text. */
    static boolean shows(View root, String text) {
        return TestSupport.anyText(root, t -> text.equals(String.valueOf(t.getText())));
    }
}
