/*
 * Loads an accessory's events from the cloud API instead of by device event types, turns them into
 * EventMessage records and saves them for the accessory. createSyncWorker builds one
 * CloudEventLoader per fragment, whose syncEvents calls HemsApi.getEvents with the accessory's
 * host id, id and time range and hands the reply to a CloudLoadCallback. On success the callback
 * posts a DeliverEventsTask to the sync handler, which stores the events through storeEvents and
 * then reports success to the listener. On failure the listener is told at once, without the
 * handler. The fragment's activity is checked before the request, on success, and again when the
 * task runs.
 */
package com.quavofen.ecogenie.ui.notification.events;

import android.content.Context;
import android.os.Handler;

import com.quavofen.ecogenie.cloudapi.data.CloudEvent;
import com.quavofen.ecogenie.ui.notification.eventsync.EventSyncAgent;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import app.api.HemsApi;
import app.model.Accessory;
import app.model.AssociationManager;
import app.model.EventMessage;

import java.util.ArrayList;
import java.util.List;

abstract public class CloudEventsFragment<T extends NDAccessory> extends BaseEventsFragment<T> {

    private EventSyncAgent loader;

    @Override
    protected synchronized EventSyncAgent createSyncWorker() {
        if(loader==null) {
            loader = new CloudEventLoader(this, getActivity(), this);
        }
        return loader;
    }

    class CloudEventLoader extends EventSyncAgent {
        final CloudEventsFragment fragment;
        CloudEventLoader(CloudEventsFragment fragment, Context context, EventSyncAgent.SyncListener listener) {
            super(context, listener);
            this.fragment = fragment;
        }

        @Override
        protected String[] getEventTypes() {
            // Returns no event types. syncEvents is overridden here to call the cloud API, and it
            // reads neither this value nor the category code.
            return new String[0];
        }

        @Override
        protected String getCategoryCode() {
            return null;
        }


        @Override
        public void syncEvents(final GenericNDGateway gateway, final Accessory accessory,
                               long from, long to, final Handler syncHandler) {

            // Without an activity no request is sent and neither listener method is called, so
            // that sync is never reported.
            if (fragment.getActivity()!=null) {

                //Collect the event via API calls
                HemsApi.getEvents(fragment.getActivity(),
                        accessory.getHostId(),
                        accessory.getId(), from, to,
                        new CloudLoadCallback(this, syncHandler, accessory, gateway));
            }

        }


        class CloudLoadCallback implements HemsApi.ApiCallback<List<CloudEvent>> {

            final CloudEventLoader loader;
            final Handler handler;
            final Accessory accessory;
            final GenericNDGateway gateway;
            CloudLoadCallback(CloudEventLoader loader, Handler handler, Accessory accessory, GenericNDGateway gateway) {
                this.loader = loader;
                this.handler = handler;
                this.accessory = accessory;
                this.gateway = gateway;
            }

            @Override
            public void onSuccess(List<CloudEvent> events) {
                // If the activity is gone or there is no handler, the events are dropped and the
                // listener hears neither success nor failure.
                if (loader.fragment.getActivity()!=null && handler!=null) {
                    handler.post(new DeliverEventsTask(this, events));
                }
            }

            @Override
            public void onFailure(Throwable t, int code) {
                // Failure is passed on directly, with no activity check and not posted to the
                // handler. The code argument is not used.
                loader.listener.onSyncFailure(gateway, t);
            }


            class DeliverEventsTask implements Runnable {
                final CloudLoadCallback callback;
                final List<CloudEvent> events;
                DeliverEventsTask(CloudLoadCallback callback, List<CloudEvent> events) {
                    this.callback = callback;
                    this.events = events;
                }

                @Override
                public void run() {
                    CloudEventsFragment fragment = callback.loader.fragment;
                    // getActivity() is read again at run time and can be null if the fragment
                    // detached after the post; the results are then dropped as in onSuccess.
                    Context context = fragment.getActivity();
                    if (context == null) {
                        return;
                    }
                    // The events are saved before onSyncSuccess, so by the time the listener hears
                    // of success they are already stored.
                    fragment.storeEvents(context, callback.accessory.getId(), events);


                    callback.loader.listener.onSyncSuccess(callback.gateway);
                }
            }
        }
    }

    // Converts the cloud events into messages and saves them for the accessory
    private void storeEvents(Context context, String accessoryId, List<CloudEvent> events) {

        // Each cloud event becomes one EventMessage, kept in the order received. An empty list still
        // reaches saveMessages, as an empty list.
        List<EventMessage> messages = new ArrayList<>(events.size());
        for (CloudEvent e : events) {
            EventMessage m = new EventMessage();
            m.cubeId = e.getGatewayUuid();
            m.messageId = e.getType();
            m.createdAt = e.getModifiedTime();
            m.sender = e.getUuid();
            m.text = e.getMessage(context);
            messages.add(m);
        }
        // The accessory id comes from the callback's Accessory. The whole batch is saved in one
        // call.
        AssociationManager.initialize(context).saveMessages(accessoryId, messages);
    }

}
