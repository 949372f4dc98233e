/*
 * Push payloads passed to MyFCMListenerService.onMessageReceived are checked to become
 * notifications whose taps open the screen they name, and the About screen is checked for its
 * version label and link intents. Each test starts the app and StandIns first, and afterwards
 * stops them and drops the singletons, so the next test's new Application finds no static state
 * left over. The push tests read posted notifications from the shadow NotificationManager. Two
 * helpers then check the saved intent stack behind each notification's content intent and build a
 * DashboardActivity from its first intent to see which fragment it shows.
 */
package com.quavofen.nextenergy.test.accountui;

import static com.quavofen.nextenergy.test.accountui.AccountUiSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import app.account.session.UserAccountManager;
import app.log.AppPrefs;
import app.log.AppUtil;

import com.google.firebase.messaging.RemoteMessage;
import com.quavofen.ecogenie.ui.about.AboutActivity;
import com.quavofen.ecogenie.ui.splash.SplashActivity;
import com.quavofen.ecogenie.ndgateway.remote.RemoteClientService;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.NotificationListFragment;
import com.quavofen.ecogenie.ui.dashboard.manage.ShareListFragment;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.notification.MyFCMListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StandIns;

/**
 * Push messages become notifications that open the screen they name, and About shows the
 * version and its links (the push token's subscription: core's PubSubTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndAboutTest {

    private StandIns standIns;
    private Context context;

    @Before
    public void startStandIns() throws Exception {
        context = AccountUiSupport.startApp();
        standIns = StandIns.startAll();
    }

    @After
    public void stopStandIns() throws Exception {
        standIns.stopAll();
        // The singletons are dropped after the StandIns stop, so nothing rebuilt during shutdown
        // outlives the test.
        AccountUiSupport.dropSingletons();
    }

    /**
     * The JSON payload travels as one string under the "message" key beside the "from" sender, so
     * each test only writes the JSON.
     */
    private static RemoteMessage message(String json) {
        Bundle data = new Bundle();
        data.putString("from", "42");
        data.putString("message", json);
        return new RemoteMessage(data);
    }

    /**
     * The total is asserted before indexing, so a message that posted nothing or an extra
     * notification fails here; with count 2 the entry at index 1 is returned.
     */
    private Notification latestNotification(int count) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(count, all.size());
        return all.get(count - 1);
    }

    /**
     * The tap opens the dashboard under the splash: the splash checks the session and finishes, and
     * the dashboard opens the screen named by launchDirectingInfo.
     */
    private static void assertOpens(Notification notification, String launchDirectingInfo) {
        // The dashboard comes first and the splash last, and both carry the same
        // launchDirectingInfo extra so the dashboard still gets it after the splash finishes.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(DashboardActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(launchDirectingInfo, stack[0].getStringExtra("launchDirectingInfo"));
        assertEquals(SplashActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
        assertEquals(launchDirectingInfo, stack[stack.length - 1].getStringExtra("launchDirectingInfo"));
    }

    /** The dashboard that the tap opens shows the page of the given class on top. */
    private void assertDashboardShows(Notification notification, Class<?> page) {
        // Only the first saved intent is used, so the dashboard is built directly without going
        // through the splash.
        Intent dashboard = shadowOf(notification.contentIntent).getSavedIntents()[0];
        DashboardActivity shown = Robolectric.buildActivity(DashboardActivity.class, dashboard).setup().get();
        // Pending transactions are run so the fragment added during setup is in the container
        // before it is looked up.
        shown.getSupportFragmentManager().executePendingTransactions();
        assertEquals(page, shown.getSupportFragmentManager().findFragmentById(R.id.activity_dashboard_fragment_container).getClass());
    }

    @Test
    public void pushMessagesBecomeNotificationsThatOpenTheirScreens() {
        // As after a sign-in: messages are dropped for the demo user of a signed-out app.
        AppPrefs.setManualLogout(context, false);
        // With manual logout off and a user id set, the service treats the app as signed in rather
        // than as the demo user.
        UserAccountManager.getInstance(context).setUserId("identity-ann");
        MyFCMListenerService service = Robolectric.buildService(MyFCMListenerService.class).create().get();

        // The alert text becomes the notification text, and category "7501" is expected to route
        // to the notification list.
        service.onMessageReceived(message("{\"ts\":\"1600000000\",\"aps\":{\"alert\":\"Door opened\",\"category\":\"7501\"}}"));
        Notification event = latestNotification(1);
        assertEquals("Door opened", String.valueOf(event.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertOpens(event, "to_notification_list");
        // Binding RemoteClientService fails from here on, so building the dashboard does not reach
        // the relay service.
        shadowOf((Application) context).declareComponentUnbindable(new ComponentName(context, RemoteClientService.class));
        assertDashboardShows(event, NotificationListFragment.class);

        // A payload with category "CD01|0001" and an invitation object is expected to route to the
        // share list instead.
        service.onMessageReceived(message("{\"ts\":\"1600000001\",\"aps\":{\"alert\":\"Ann invites you\",\"category\":\"CD01|0001\"},"
                + "\"invitation\":{\"invitation_id\":7,\"service_area_id\":3,\"user_role_id\":2,\"owner_name\":\"Ann\",\"device_name\":[\"Cube\"]}}"));
        // A count of 2 shows that the first notification stays posted and this one is added after
        // it.
        assertOpens(latestNotification(2), "to_share_list");
        assertDashboardShows(latestNotification(2), ShareListFragment.class);
    }

    @Test
    public void aDataMessageWithoutTextFromTheDefaultSenderPostsNothing() {
        AppPrefs.setManualLogout(context, false);
        UserAccountManager.getInstance(context).setUserId("identity-ann");
        Bundle data = new Bundle();
        // This message comes from the app's default sender and has a "type" but no "message" text,
        // so no notification should be built.
        data.putString("from", context.getString(R.string.old_gcm_defaultSenderId));
        data.putString("type", "sync");
        Robolectric.buildService(MyFCMListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void aboutShowsVersionAndOpensTermsAndPrivacy() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The label must match AppUtil.getVersionName for the same context.
        assertEquals(AppUtil.getVersionName(context), ((TextView) about.findViewById(R.id.app_version)).getText().toString());

        click(about, R.id.app_terms_of_service);
        // getNextStartedActivity takes the intent off the queue, so the later call sees only the
        // privacy link.
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(Uri.parse(context.getString(R.string.hyperlink_app_terms_of_service)), terms.getData());

        click(about, R.id.app_privacy_policy);
        assertEquals(Uri.parse(context.getString(R.string.hyperlink_app_privacy_policy)), shadowOf(about).getNextStartedActivity().getData());
    }
}
