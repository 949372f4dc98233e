/*
 * Event list for a beep accessory. newInstance packs the accessory and gateway ids under
 * "accessory_id" and "gateway_id", and createSyncWorker supplies an EventSyncAgent that requests
 * event type "68" in category code "7501", with this fragment as its listener.
 */
package com.quavofen.ecogenie.ui.notification.events;

import android.os.Bundle;

import com.quavofen.ecogenie.ui.notification.eventsync.EventSyncAgent;
import com.mirilin.lib.internal.accessory.device.beep.NDBeep;

public class BeepEventListFragment extends BaseEventsFragment<NDBeep>  {
    private EventSyncAgent syncWorker;

    public static BeepEventListFragment newInstance(String accessoryId, String gatewayId){
        BeepEventListFragment fragment = new BeepEventListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("accessory_id", accessoryId);
        bundle.putString("gateway_id", gatewayId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected EventSyncAgent createSyncWorker() {
        // The agent is created on the first call and the same one is returned afterwards, so
        // repeated queries share it.
        if (syncWorker == null) {
            syncWorker = new EventSyncAgent(getActivity(), this) {
                @Override
                protected String[] getEventTypes() {
                    return new String[]{"68"};
                }

                @Override
                protected String getCategoryCode() {
                    return "7501";
                }
            };
        }
        return syncWorker;
    }

    @Override
    public String getServiceName() {
        return "BeepEventsFragmentV2";
    }

    @Override
    protected String getLogTag() {
        return "BeepEvents";
    }

}
