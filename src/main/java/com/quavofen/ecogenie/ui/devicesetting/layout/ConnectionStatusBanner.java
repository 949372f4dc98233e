/*
 * Drives a status banner placed in a ConstraintLayout, moving its parent between two arrangements:
 * the one the parent has when the banner is built, used for CONNECTED, and one loaded from a
 * layout resource, used for every other status. setStatus picks the title text and arrangement,
 * and applyLayout animates the change with a ChangeBounds transition, then tells every
 * StatusListener the new status. The banner also forwards each transition event to the listeners
 * and passes banner clicks to one click listener, with a short lock-out after each click.
 */
package com.quavofen.ecogenie.ui.devicesetting.layout;

import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.quavofen.nextenergy.R;

import java.util.ArrayList;
import java.util.List;

public class ConnectionStatusBanner implements View.OnClickListener, Transition.TransitionListener {
    public enum ConnectionStatus { DISCONNECT, REMOTE, CONNECTED, ACCESSORY_DISCONNECT }

    private View rootView;
    private ConstraintLayout container;
    private ConstraintSet disconnectedSet;
    private ConstraintSet connectedSet;
    private TextView titleView;
    private TextView moreView;
    private View actionView;

    private View.OnClickListener clickListener;
    private List<StatusListener> statusListeners;
    /**
     * Starts as CONNECTED to match connectedSet, so setStatus(CONNECTED) before any other status
     * does nothing.
     */
    private ConnectionStatus status = ConnectionStatus.CONNECTED;
    /**
     * Guards statusListeners for adds, removes and each loop that calls the listeners.
     */
    private Object lock = new Object();

    public interface StatusListener extends Transition.TransitionListener {
        void onStatusChanged(ConnectionStatus status);
    }

    public ConnectionStatusBanner(View root, int disconnectedLayoutRes) {
        rootView = root;
        statusListeners = new ArrayList<>(0);

        titleView = rootView.findViewById(R.id.view_component_disconnect_banner_title);
        moreView = rootView.findViewById(R.id.view_component_more_title);

        // The root's parent must be a ConstraintLayout, or this cast throws; its current
        // constraints are saved as the connected arrangement, so the banner must be built while
        // the parent is in that state.
        container = (ConstraintLayout)rootView.getParent();
        connectedSet = new ConstraintSet();
        connectedSet.clone(container);
        disconnectedSet = new ConstraintSet();
        // The resource's constraints become the arrangement shared by DISCONNECT, REMOTE and
        // ACCESSORY_DISCONNECT; only the title text differs between them.
        disconnectedSet.clone(rootView.getContext(), disconnectedLayoutRes);

        this.rootView.setOnClickListener(this);
    }

    public void addStatusListener(StatusListener listener) {
        synchronized (lock) {
            statusListeners.add(listener);
        }
    }

    public void removeStatusListener(StatusListener listener) {
        synchronized (lock) {
            statusListeners.remove(listener);
        }
    }

    @Override
    public void onClick(View view) {
        // Further clicks are ignored for 500 ms, since the root stays unclickable until the posted
        // runnable restores it.
        rootView.setClickable(false);

        if (clickListener != null) {
            clickListener.onClick(view);
        }

        rootView.postDelayed(new Runnable() {
            public void run() {
                rootView.setClickable(true);
            }
        }, 500);
    }

    @Override
    public void onTransitionCancel(Transition transition) {
        synchronized (lock) {
            for (StatusListener listener : statusListeners) {
                listener.onTransitionCancel(transition);
            }
        }
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        synchronized (lock) {
            for (StatusListener listener : statusListeners) {
                listener.onTransitionEnd(transition);
            }
        }
    }

    @Override
    public void onTransitionPause(Transition transition) {
        synchronized (lock) {
            for (StatusListener listener : statusListeners) {
                listener.onTransitionPause(transition);
            }
        }
    }

    @Override
    public void onTransitionResume(Transition transition) {
        synchronized (lock) {
            for (StatusListener listener : statusListeners) {
                listener.onTransitionResume(transition);
            }
        }
    }

    @Override
    public void onTransitionStart(Transition transition) {
        synchronized (lock) {
            for (StatusListener listener : statusListeners) {
                listener.onTransitionStart(transition);
            }
        }
    }

    public void setStatus(ConnectionStatus status) {
        // Repeating the current status does nothing: no transition runs and no listener is called.
        if (this.status == status) {
            return;
        }

        switch (status) {
            case CONNECTED:
                showConnected();
                break;
            case REMOTE:
                showStatus(R.string.str_general_remote_connection_through_wifi_partial_disable, ConnectionStatus.REMOTE);
                break;
            case DISCONNECT:
                showStatus(R.string.str_settings_cube_status_app_disconnect_title, ConnectionStatus.DISCONNECT);
                break;
            case ACCESSORY_DISCONNECT:
                showStatus(R.string.str_settings_accessory_status_not_connected_title, ConnectionStatus.ACCESSORY_DISCONNECT);
                break;
            default: break;
        }
    }

    public void setMoreVisible(boolean isVisible) {
        moreView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setActionView(View view) {
        actionView = view;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    /**
     * Public, and unlike setStatus it does not compare with the current status, so calling it
     * again reruns the transition and notifies the listeners again.
     */
    public void showStatus(int resId, ConnectionStatus status) {
        this.status = status;
        titleView.setText(resId);

        if (actionView != null) {
            actionView.setVisibility(View.VISIBLE);
        }

        applyLayout(disconnectedSet);
    }

    private void showConnected() {
        status = ConnectionStatus.CONNECTED;

        if (actionView != null) {
            actionView.setVisibility(View.GONE);
        }

        applyLayout(connectedSet);
    }

    /**
     * beginDelayedTransition must come before applyTo so that the constraint change is captured
     * and animated over 500 ms; listeners get onStatusChanged right after the constraints are
     * applied, while the animation is still pending.
     */
    private void applyLayout(ConstraintSet layout) {
        final Transition transition = new ChangeBounds();
        transition.setDuration(500);
        transition.addListener(this);

        TransitionManager.beginDelayedTransition(container, transition);
        layout.applyTo(container);

        synchronized (lock) {
            ConnectionStatus status = this.status;

            for (StatusListener listener : statusListeners) {
                listener.onStatusChanged(status);
            }
        }
    }
}
