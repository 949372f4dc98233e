/*
 * Runs RegistrationIntentService synchronously with a fixed token. Type 0 subscribes the token and
 * type 1 unsubscribes it. The test then checks the subscription map kept by the cloud helper, and
 * the "sentTokenToServer" flag in the default shared preferences.
 */
package com.quavofen.nextenergy.test.core;

import android.content.Intent;
import android.preference.PreferenceManager;

import app.config.AppConfig;
import app.util.ApplicationHelper;

import com.quavofen.nextenergy.notification.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job: the push token is subscribed and unsubscribed at PUBSUB_API (PubSubUtil, started through
 * RegistrationIntentService as the app does once it has the token).
 */
@RunWith(RobolectricTestRunner.class)
public class PubSubTest extends CoreTestBase {

    private void register(int type) {
        Intent intent = new Intent(app, RegistrationIntentService.class);
        intent.putExtra("token", "fcm-token-1");
        intent.putExtra("type", type);
        // handleIntent runs the service's work on the test thread, so the assertions need no
        // waiting.
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
    }

    private boolean sent() {
        // False when the service never wrote the flag.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false);
    }

    @Test
    public void theTokenIsSubscribedAndUnsubscribed() {
        // Subscriptions are keyed by the app name returned by ApplicationHelper.
        String uuid = ApplicationHelper.getAppName(app);
        register(0);
        assertTrue(sent());
        assertEquals("fcm-token-1", standIns.cloud.pushSubscriptions.get(uuid).get("token").getAsString());
        assertEquals("FCM", standIns.cloud.pushSubscriptions.get(uuid).get("pns_type").getAsString());

        register(1);
        assertFalse(standIns.cloud.pushSubscriptions.containsKey(uuid));
        // The flag stays true after a successful unsubscribe.
        assertTrue(sent());
    }

    @Test
    public void anUnreachablePushServiceIsRecordedAsNotSent() {
        // Port 1 on the loopback address refuses the connection, so the request fails.
        AppConfig.pubsubUrl = "http://127.0.0.1:1/pubsub";
        register(0);
        assertFalse(sent());
    }
}
