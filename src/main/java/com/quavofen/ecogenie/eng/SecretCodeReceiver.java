/*
 * On each broadcast it receives, starts EcogenieEngActivity by explicit package and class name.
 * FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
 */
package com.quavofen.ecogenie.eng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SecretCodeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent engIntent = new Intent();
        engIntent.setClassName("com.quavofen.nextenergy", "com.quavofen.ecogenie.eng.EcogenieEngActivity");
        engIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(engIntent);
    }
}
