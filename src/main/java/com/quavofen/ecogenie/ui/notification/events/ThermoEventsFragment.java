/*
 * Event list for a thermo sensor. It uses a ThresholdList presenter in place of the plain event
 * list, and a sync agent that requests event types "11", "10", "68" and "25" under category code
 * "ff01".
 */
package com.quavofen.ecogenie.ui.notification.events;

import android.os.Bundle;

import com.quavofen.ecogenie.ui.notification.eventsync.EventSyncAgent;
import com.quavofen.ecogenie.ui.notification.threshold.ThresholdList;
import com.mirilin.lib.accessory.device.pixi.NDThermoPixi;

/**
 * It extends BaseEventListFragment directly, not BaseEventsFragment, because it supplies its own
 * ThresholdList presenter.
 */
public class ThermoEventsFragment extends BaseEventListFragment<NDThermoPixi,ThresholdList> {


    private EventSyncAgent loader;


    public static ThermoEventsFragment newInstance(String accessoryId, String gatewayId) {

        ThermoEventsFragment f = new ThermoEventsFragment();

        Bundle args = new Bundle();
        args.putString("accessory_id",accessoryId);
        args.putString("gateway_id",gatewayId);
        f.setArguments(args);

        return f;

    }


    @Override
    protected synchronized EventSyncAgent createSyncWorker() {
        if (loader==null) {
            loader = new EventSyncAgent(getActivity(), this) {
                @Override
                protected String[] getEventTypes() {
                    // All four types are requested under the same category code returned below.
                    return new String[] {
                            "11",
                            "10",
                            "68",
                            "25"
                    };
                }

                @Override
                protected String getCategoryCode() {
                    return "ff01";
                }
            };
        }
        return loader;
    }

    @Override
    protected ThresholdList createPresenter() {
        // The presenter is built from the context and the accessoryId, just as the plain
        // controller is in the other fragments.
        return new ThresholdList(getContext(), accessoryId);
    }

    @Override
    protected String getLogTag() {
        return "ThermoEvents";
    }

    @Override
    public String getServiceName() {
        return "ThermoEventsFragment";
    }


    @Override
    protected long getLoadingTimeout() {
        return 30000;   //timeout 30 seconds
    }
}
