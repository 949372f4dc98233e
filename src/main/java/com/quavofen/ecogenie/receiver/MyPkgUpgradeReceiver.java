/*
 * Receives a broadcast and only logs its intent action under a fixed tag, starting no other work.
 */
package com.quavofen.ecogenie.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.AppLog;
public class MyPkgUpgradeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		AppLog.info("MyPkgUpgradeReceiver", "ACTION: " + intent.getAction());
	}

}
