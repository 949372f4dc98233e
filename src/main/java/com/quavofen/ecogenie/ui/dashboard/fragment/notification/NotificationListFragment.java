package com.quavofen.ecogenie.ui.dashboard.fragment.notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.AnalyticsTracker;
import app.gateway.manager.GatewayManager;
import app.model.Accessory;
import app.model.AssociationManager;
import app.model.EventMessage;
import app.ui.base.BaseFragment;

import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.adapter.NotificationItem;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.adapter.NotificationListAdapter;
import com.quavofen.ecogenie.ui.notification.NotificationEventListActivity;
import com.quavofen.ecogenie.ui.notification.event.base.EventViewModel;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Deprecated
public class NotificationListFragment extends BaseFragment implements NotificationListAdapter.OnItemClickListener, Observer<Integer> {
    private List<NotificationItem> items = new ArrayList<>();
    private NotificationListAdapter adapter;
    private RecyclerView recyclerView;
    private GatewayManager repository;
    private LiveData<Integer> unreadCount;
    private EventViewModel viewModel;
    private DividerItemDecoration itemDecoration;

    private void reloadItems(boolean refresh) {
        items.clear();
        for (NDGateway gateway : repository.getAssociatedNDGatewayList()) {
            List<Accessory> children = repository.getAccessories(gateway);
            if (children == null) {
                continue;
            }

            for (Accessory accessory : children) {
                NotificationItem item = new NotificationItem();
                item.setGatewayInfo(accessory.getName(), gateway.getDisplayName());
                item.setGatewayId(gateway.getID());
                item.setAccessoryId(accessory.getId());

                if (accessory.isPixiHt()) {
                    item.setIconRes(R.drawable.ic_device_list_thermo);
                } else if (accessory.isPixiG()) {
                    item.setIconRes(R.drawable.ic_device_list_motion);
                } else if (accessory.isSmartMeter()) {
                    item.setIconRes(R.drawable.ic_device_list_smart_meter);
                } else if (accessory.isTwoJcieBl01()) {
                    item.setIconRes(R.drawable.ic_device_list_omron_env);
                } else if(accessory.isBeepHt()) {
                    item.setIconRes(R.drawable.ic_device_list_beep);
                } else if (accessory.isPwdBoard()) {
                    item.setIconRes(R.drawable.ic_device_list_pwd_board);
                } else {
                    continue;
                }

                EventMessage message = AssociationManager.initialize(this.getContext()).getMessage(accessory.getId());

                if (message != null) {
                    item.setUnreadCount(AssociationManager.initialize(this.getContext()).countMessages(accessory.getId()));
                    item.setTimestamp(message.createdAt);
                    item.setDetail(message.getSummary());
                } else {
                    item.setUnreadCount(-1);
                }

                items.add(item);
            }
        }

        Collections.sort(items);

        // A single null entry makes the adapter show the empty view.
        if (items.size() == 0) {
            items.add(null);
            recyclerView.removeItemDecoration(itemDecoration);
        } else {
            recyclerView.removeItemDecoration(itemDecoration);
            recyclerView.addItemDecoration(itemDecoration);
        }

        if (refresh) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void registerService() {
        super.registerService();
        AnalyticsTracker.getInstance(getContext())
                .createEvent("sv_" + getServiceName()).send();
    }

    @Override
    protected void onViewInflated(View view) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new RecyclerView(container.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (R.id.dashboard_menu_settings == item.getItemId()) {
            if (items.size() == 1 && items.get(0) == null) {
                return true;
            }

            if (this.getActivity() != null && this.getActivity() instanceof DashboardActivity) {
                NotificationSettingsEntryFragment fragment = new NotificationSettingsEntryFragment();
                ((DashboardActivity) this.getActivity()).showFragment(fragment);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getServiceName() {
        return "tab_notification_main";
    }

    @Override
    public int getTitleResId() {
        return R.string.notification_center;
    }

    @Override
    public int getLayoutResId() {
        return 0;
    }

    @Override
    public int[] getMenuItemIds() {
        return new int[]{R.id.dashboard_menu_settings};
    }

    @Override
    public void onPause() {
        super.onPause();

        if (unreadCount != null) {
            unreadCount.removeObservers(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        this.viewModel = ViewModelProviders.of(this).get(EventViewModel.class);
        this.unreadCount = viewModel.getUnreadCount();
        unreadCount.observe(this, this);

        registerService();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        repository = GatewayManager.getInstance(this.getActivity());
        if (adapter == null) {
            adapter = new NotificationListAdapter(items, this);
        }

        recyclerView = (RecyclerView) view;
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));

        itemDecoration = new DividerItemDecoration(
                this.recyclerView.getContext(),
                ((LinearLayoutManager)this.recyclerView.getLayoutManager()).getOrientation());
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder viewHolder, int position) {
        NotificationItem item = items.get(position);

        final Intent intent = new Intent(getActivity(), NotificationEventListActivity.class);
        intent.putExtra("gateway_Id", item.getGatewayId());
        intent.putExtra("accessory_Id", item.getAccessoryId());

        if (this.getActivity() != null) {
            this.getActivity().startActivity(intent);
            this.getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        }
    }

    @Override
    public void onChanged(Integer integer) {
        reloadItems(true);
    }
}
