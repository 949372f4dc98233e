/*
 * Shows motion sensor events as a thumbnail list and keeps it current from live sensor callbacks.
 * The fragment registers itself as the sensor's data listener on syncHandler when the accessory
 * value arrives and again in onResume, and in onPause it removes both that listener and the list's
 * item click listener. A positive motion time is saved as a message directly, while any other
 * value resets the time range and syncs the chosen day again. A recorded video starts a recording
 * fetch through the MotionSyncAgent, which is built on first use, and tapping an item that has a
 * thumbnail opens EventDetailFragment.
 */
package com.quavofen.ecogenie.ui.notification.events;

import android.os.Bundle;
import android.view.View;

import com.quavofen.ecogenie.ui.notification.event.base.EventItem;
import com.quavofen.ecogenie.ui.notification.event.thumbnail.ThumbnailEventItem;
import com.quavofen.ecogenie.ui.notification.event.thumbnail.ThumbnailEventListController;
import com.quavofen.ecogenie.ui.notification.eventsync.MotionSyncAgent;
import com.quavofen.ecogenie.widget.listener.ItemListener;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.pixi.NDMotionPixi;
import com.mirilin.lib.accessory.device.pixi.listener.INDMotionPixiDataListener;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import app.model.AssociationManager;
import app.model.EventMessage;
import app.ui.activity.BaseFragmentActivity;
import app.log.AppLog;
public class MotionEventsFragment
        extends BaseEventListFragment<NDMotionPixi,ThumbnailEventListController>
        implements INDMotionPixiDataListener, ItemListener<EventItem> {


    private MotionSyncAgent loader;


    /**
     * accessoryId is stored under "accessory_id" and gatewayId under "gateway_id", the same keys the
     * other event fragments use.
     */
    public static MotionEventsFragment newInstance(String accessoryId, String gatewayId) {

        MotionEventsFragment f = new MotionEventsFragment();

        Bundle args = new Bundle();
        args.putString("accessory_id",accessoryId);
        args.putString("gateway_id",gatewayId);
        f.setArguments(args);

        return f;

    }


    @Override
    public String getServiceName() {
        return "MotionEvents";
    }


    @Override
    protected String getLogTag() {
        return "MotionEvents";
    }


    @Override
    protected synchronized MotionSyncAgent createSyncWorker() {
        if (loader==null) {
            loader = new MotionSyncAgent(getActivity(), this);
        }
        return loader;
    }

    @Override
    protected ThumbnailEventListController createPresenter() {
        return new ThumbnailEventListController(getContext(), accessoryId);
    }

    @Override
    public void onMotionDetected(NDMotionPixi accessory, long ms) {
        // Only a positive time is stored as a single event. For example, ms = 0 or -1 instead runs
        // initTimeRange and then syncSpecifyDay, reloading the day.
        if (ms>0) {
            EventMessage m = new EventMessage();
            // cubeId takes the accessory's ID and sender takes its host ID.
            m.cubeId = accessory.getID();
            m.messageId = "22";
            m.createdAt = ms;
            m.sender = accessory.getHostID();
            m.text = getString(R.string.str_notification_event_motion_detected);
            AssociationManager.initialize(getActivity()).saveMessage(m);
        } else {
            initTimeRange();
            syncSpecifyDay();
        }
    }


    /**
     * Battery, button and sensitivity callbacks are ignored. Only motion and recorded video affect
     * this list.
     */
    @Override
    public void onBatteryLevelChanged(NDMotionPixi accessory, int level) {

    }

    @Override
    public void onButtonClicked(NDMotionPixi accessory, long when) {

    }

    @Override
    public void onCameraVideoRecorded(NDGateway gateway, long when) {
        // Calling createSyncWorker rather than reading loader makes sure the agent exists. The
        // gateway must be a GenericNDGateway or the cast throws ClassCastException.
        createSyncWorker().fetchRecording((GenericNDGateway) gateway, when, syncHandler);
    }

    @Override
    public void onSensitivityUpdated(NDMotionPixi accessory, NDMotionPixi.Sensitivity level) {

    }


    @Override
    protected void onValue(NDMotionPixi pixi) {
        super.onValue(pixi);
        // The listener is registered only while the handler's looper thread is alive, because
        // sensor callbacks are delivered on it.
        if (syncHandler!=null && syncHandler.getLooper().getThread().isAlive()) {
            //register for remote event
            pixi.addSensorDataListener(this, syncHandler);
        }
    }

    @Override
    public void onPause() {
        // Item clicks are detached before super.onPause and restored after super.onResume, so taps
        // are handled only between the two.
        getPresenter().getAdapter().setItemClickListener(null);
        if (accessory!=null) {
            accessory.removeSensorDataListener(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (accessory!=null) {
            // Re-attached after super.onResume. Unlike onValue, this does not check
            // the handler thread.
            accessory.addSensorDataListener(this, syncHandler);
        }
        getPresenter().getAdapter().setItemClickListener(this);
    }


    @Override
    public void onItemAction(int eventId, EventItem item, View view) {
        // A fragment that is no longer added, or an item that is not a ThumbnailEventItem, is
        // ignored.
        if (isAdded() && item instanceof ThumbnailEventItem) {

            ThumbnailEventItem thumbEvent = (ThumbnailEventItem)item;
            // Without a thumbnail there is no description to pass to the detail page, so the tap
            // only logs a warning.
            if (thumbEvent.getThumbnail()==null) {
                AppLog.warn("MotionEventsFrgV2", "not able to launch detail page!");
                return;
            }

            EventDetailFragment frg =
                    EventDetailFragment.newInstance(gatewayId, accessoryId, thumbEvent.getThumbnail().description);
            // The detail page opens only inside a BaseFragmentActivity. In any other activity the
            // tap does nothing.
            if (getActivity()!=null && getActivity() instanceof BaseFragmentActivity) {
                ((BaseFragmentActivity)getActivity()).openFragment(frg);
            }
        }
    }
}
