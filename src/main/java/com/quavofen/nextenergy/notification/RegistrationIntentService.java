/*
 * Registers or unregisters a push token with the pub/sub backend and records the outcome in the
 * default shared preferences under "sentTokenToServer". The token and a type flag arrive as intent
 * extras. An exception stores false.
 */
package com.quavofen.nextenergy.notification;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.log.AppLog;
import app.log.PubSubUtil;
import app.util.ApplicationHelper;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    @Override
    @SuppressLint("ApplySharedPref")
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The stored value is the starting point, so an intent without a "token" extra, or with an
        // unknown type, writes the previous result back unchanged.
        boolean success = sharedPreferences.getBoolean("sentTokenToServer", false);

        try {
            if (intent.getExtras() != null && intent.getExtras().containsKey("token")) {
                String token = intent.getStringExtra("token");
                AppLog.info("RegIntentService", "Register Pubsub: token received");

                // A missing type defaults to 0, which registers.
                int type = intent.getIntExtra("type", 0);

                // 0 registers the token, 1 unregisters it
                switch (type) {
                    case 0:
                        success = PubSubUtil.subscribeDevice(this, ApplicationHelper.getAppName(this), token);
                        break;
                    case 1:
                        success = PubSubUtil.unsubscribeDevice(ApplicationHelper.getAppName(this), token);
                        break;
                    default:

                        break;
                }
            }

            AppLog.info("RegIntentService", "Register Pubsub: " + success);
            // Whatever either PubSubUtil call returned is stored, so a failed unregister also
            // records false.
            sharedPreferences.edit().putBoolean("sentTokenToServer", success).apply();
        } catch (Exception e) {
            AppLog.debugTaggedWithThrowable("RegIntentService", "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }
}
