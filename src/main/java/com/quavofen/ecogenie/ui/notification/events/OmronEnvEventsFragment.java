/*
 * Event list for an Omron environment sensor, using the plain list from BaseEventsFragment and a
 * sync agent that asks for the single event type "68" under category code "ef01".
 */
package com.quavofen.ecogenie.ui.notification.events;

import android.os.Bundle;

import com.quavofen.ecogenie.ui.notification.eventsync.EventSyncAgent;
import com.mirilin.lib.accessory.device.omron.NDOmronEnvSensor;

public class OmronEnvEventsFragment extends BaseEventsFragment<NDOmronEnvSensor> {

    private EventSyncAgent loader;


    public static OmronEnvEventsFragment newInstance(String accessoryId, String gatewayId) {

        OmronEnvEventsFragment f = new OmronEnvEventsFragment();

        Bundle args = new Bundle();
        args.putString("accessory_id",accessoryId);
        args.putString("gateway_id",gatewayId);
        f.setArguments(args);

        return f;

    }

    @Override
    public String getServiceName() {
        return "OmronEnvEventsFragmentV2";
    }



    @Override
    protected EventSyncAgent createSyncWorker() {
        if (loader==null) {
            loader = new EventSyncAgent(getActivity(), this) {
                @Override
                protected String[] getEventTypes() {
                    return new String[] {"68"};
                }

                @Override
                protected String getCategoryCode() {
                    return "ef01";
                }

            };

        }
        return loader;
    }



    @Override
    protected String getLogTag() {
        return "OmronEnvEvents";
    }
}
