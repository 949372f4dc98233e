/*
 * Shows the dashboard's control tab: a grid of device cards whose adapter comes from the shared
 * DashboardCardsManager. Each onResume wires the fragment in again. It becomes the adapter's click
 * listener, attaches a singleton grid layout manager, and observes a background-thread LiveData
 * whose handler goes to the card manager. onPause undoes the observers and clears the layout
 * manager singleton, so the next resume builds a new one. A tap on a card opens a device screen by
 * view type when the device is usable, and otherwise opens the FAQ link.
 */
package com.quavofen.ecogenie.ui.dashboard.fragment.control;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsTracker;
import app.threads.BackgroundThread;
import app.threads.BackgroundViewModel;
import app.ui.base.BaseFragment;

import com.quavofen.ecogenie.application.NDLifecycleObserver;
import com.quavofen.ecogenie.ui.beep.HTIRActivityV2;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.adapter.ControlCardAdapter;
import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.ui.dashboard.data.card.device.DashboardCardsManager;
import com.quavofen.ecogenie.ui.dashboard.data.card.device.PlaceholderCard;
import com.quavofen.ecogenie.ui.dashboard.spacing.GridSpacingDecoration;
import com.quavofen.ecogenie.widget.listener.ItemListener;
import com.quavofen.ecogenie.widget.recyclerview.layoutmanager.NDGridLayoutManager;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.camerastream.NextCamV2Activity;
import com.mirilin.lib.internal.accessory.device.beep.NDBeep;
import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;

public class DashboardControlMainFragment extends BaseFragment implements ItemListener<BaseCardData> {
    private RecyclerView recyclerView;
    /**
     * Assigned only in onResume, and onPause dereferences it, so onPause relies on a prior
     * onResume.
     */
    LiveData<BackgroundThread> backgroundLiveData;

    /**
     * Each BackgroundThread the LiveData emits has its handler passed to the card manager,
     * together with this fragment as the lifecycle to attach to.
     */
    Observer<BackgroundThread> threadObserver = new Observer<BackgroundThread>() {
        @Override
        public void onChanged(BackgroundThread backgroundThread) {
            DashboardCardsManager.getInstance(getContext()).attachLifecycle(DashboardControlMainFragment.this, backgroundThread.getHandler());
        }
    };

    private void openFaq() {
        openUrl(getString(R.string.hyperlink_card_faq));
    }

    /**
     * Calls super, then records the screen as "sv_tab_control_main" in analytics; because onResume
     * calls this last, every resume logs a screen view.
     */
    @Override
    protected void registerService() {
        super.registerService();
        AnalyticsTracker.getInstance(getContext()).setScreen("sv_" + getServiceName()).send();
    }

    @Override
    public String getServiceName() {
        return "tab_control_main";
    }

    @Override
    public void onPause() {
        // Removing observers stops threadObserver until the next onResume, and clearing the static
        // layout manager makes the next getInstance create a fresh one.
        super.onPause();
        backgroundLiveData.removeObservers(this);
        ControlCardLayoutManager.getInstance(getContext()).clearInstance();
    }

    /**
     * recyclerView must already be set by onViewInflated. The order matters: the click listener
     * and the adapter's span watcher are wired before the adapter is handed to the RecyclerView.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((ControlCardAdapter) DashboardCardsManager.getInstance(getContext()).getAdapter()).setItemClickListener(this);
        ControlCardLayoutManager.getInstance(getContext()).attachAdapter(this, DashboardCardsManager.getInstance(getContext()).getAdapter());
        ControlCardLayoutManager.getInstance(getContext()).onAttach(this, recyclerView);

        // The LiveData comes from a BackgroundViewModel scoped to this fragment and is observed
        // with the fragment as owner.
        backgroundLiveData = ViewModelProviders.of(this).get(BackgroundViewModel.class).connect("dashboard_control_fragment", true);
        backgroundLiveData.observe(this, threadObserver);
        recyclerView.setAdapter(DashboardCardsManager.getInstance(getContext()).getAdapter());

        // Runs on every resume, so the analytics screen is reported each time the tab comes back.
        registerService();
    }

    /**
     * Only caches the RecyclerView from the inflated layout; the adapter and layout manager are
     * attached later in onResume.
     */
    @Override
    @TargetApi(23)
    protected void onViewInflated(View view) {
        recyclerView = view.findViewById(R.id.fragment_dashboard_recycler_view);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_single_recyclerview;
    }

    @Override
    public int getTitleResId() {
        return R.string.control_tab;
    }

    /**
     * Only view types 5 and 6 react; any other card type is ignored. The host must be a
     * DashboardActivity, because the cast throws otherwise.
     */
    @Override
    public void onItemAction(int position, BaseCardData item, View view) {
        int cardType = item.getViewType();
        Activity activity = (DashboardActivity) getActivity();
        switch (cardType) {
            // Beep card
            case 5:
                NDBeep beep = (NDBeep) item.getAccessory();
                // The IR screen opens only when the accessory is present and the connection is
                // both paired and ready; any other state falls back to the FAQ page.
                if (beep != null && item.getConnectionState().isPaired() && item.getConnectionState().isReady()) {
                    Intent intent = new Intent(getActivity(), HTIRActivityV2.class);
                    // The target activity receives the gateway ID under "gateway_id" and the
                    // accessory ID under "uuid".
                    intent.putExtra("gateway_id", item.getGateway().getID());
                    intent.putExtra("uuid", beep.getID());
                    activity.startActivity(intent);
                } else {
                    openFaq();
                }
                break;
            // NextCam card
            case 6:
                NDGatewayImpl gateway = item.getGateway();
                // For this card only the online state is checked, and only the gateway ID is
                // passed on.
                if (item.getConnectionState().isOnline()) {
                    Intent intent = new Intent(getActivity(), NextCamV2Activity.class);
                    intent.putExtra("gateway_id", gateway.getID());
                    activity.startActivity(intent);
                } else {
                    openFaq();
                }
                break;
        }
    }

    /**
     * Process-wide singleton grid layout manager whose span count follows the adapter's contents
     * while the owner is resumed.
     */
    static class ControlCardLayoutManager extends NDGridLayoutManager {
        @SuppressLint("StaticFieldLeak")
        private static ControlCardLayoutManager instance;
        /**
         * Static, so it outlives clearInstance and a newly created instance hands back the
         * previous saved state.
         */
        private static Parcelable savedState;

        ControlCardAdapter adapter;
        ControlCardLayoutManager(Context context) {
            super(context);

        }

        /**
         * The context is used only when a new instance is created; later calls return the existing
         * one whatever context they pass.
         */
        public static ControlCardLayoutManager getInstance(Context context) {
            if (instance == null) {
                instance = new ControlCardLayoutManager(context);
            }
            return instance;
        }

        @Override
        public Parcelable getSavedState() {
            return savedState;
        }

        /**
         * Nulls only the static reference; savedState is kept for the next instance.
         */
        void clearInstance() {
            instance = null;
        }

        @Override
        public void setSavedState(Parcelable state) {
            savedState = state;
        }

        /**
         * The RecyclerView keeps its decorations across resumes, so the count check stops a new
         * spacing decoration from stacking on each attach. The decoration captures the span count
         * current at attach time.
         */
        @Override
        public void onAttach(LifecycleOwner lifecycleOwner, RecyclerView recyclerView) {
            super.onAttach(lifecycleOwner, recyclerView);
            if (recyclerView.getItemDecorationCount() == 0) {
                recyclerView.addItemDecoration(new GridSpacingDecoration(16, getSpanCount()));
            }
        }

        /**
         * Every kind of adapter change, including payload updates, reruns the span calculation.
         */
        RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                updateLayout();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateLayout();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateLayout();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                updateLayout();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                updateLayout();
            }

            @Override
            public void onChanged() {
                updateLayout();
            }

            // Two columns unless the list is empty or starts with a placeholder card
            void updateLayout() {
                if (adapter != null) {
                    if (adapter.getItemCount() > 0 && !(adapter.getItems().get(0) instanceof PlaceholderCard)) {
                        setSpanCount(2);
                    } else {
                        setSpanCount(1);
                    }
                }
            }
        };

        /**
         * Called on each fragment resume, each call adds a lifecycle observer that stays for one
         * resume/pause cycle and then removes itself.
         */
        void attachAdapter(LifecycleOwner owner, final ControlCardAdapter adapter) {
            owner.getLifecycle().addObserver(new NDLifecycleObserver() {
                @Override
                public void onResume() {
                    super.onResume();
                    ControlCardLayoutManager.this.adapter = adapter;
                    // Runs the span calculation once for the current contents before registering,
                    // since registration alone delivers no event.
                    adapterObserver.onChanged();
                    ControlCardLayoutManager.this.adapter.registerAdapterDataObserver(adapterObserver);
                }

                @Override
                public void onPause() {
                    super.onPause();
                    // Assumes the matching onResume already set the adapter; clearing it
                    // afterwards makes updateLayout a no-op until the next resume.
                    ControlCardLayoutManager.this.adapter.unregisterAdapterDataObserver(adapterObserver);
                    ControlCardLayoutManager.this.adapter = null;
                    owner.getLifecycle().removeObserver(this);
                }
            });
        }
    }
}
