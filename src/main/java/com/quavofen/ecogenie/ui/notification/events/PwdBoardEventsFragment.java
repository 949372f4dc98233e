/*
 * Event list for a password board. All loading comes from CloudEventsFragment, so events arrive
 * through the cloud API; this class adds only the factory, the service name and the log tag.
 */
package com.quavofen.ecogenie.ui.notification.events;

import android.os.Bundle;

import com.mirilin.lib.accessory.device.limited.pwdboard.NDPWDBoard;

public class PwdBoardEventsFragment extends CloudEventsFragment<NDPWDBoard> {


    public static PwdBoardEventsFragment newInstance(String accessoryId, String gatewayId) {

        PwdBoardEventsFragment f = new PwdBoardEventsFragment();

        Bundle args = new Bundle();
        args.putString("accessory_id",accessoryId);
        args.putString("gateway_id",gatewayId);
        f.setArguments(args);

        return f;

    }

    @Override
    public String getServiceName() {
        return "PWDBoardEventsFragment";
    }

    @Override
    protected String getLogTag() {
        return "PWDEvents";
    }

}
