package com.quavofen.ecogenie.ui.dashboard.fragment.notification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gateway.manager.GatewayManager;
import app.model.Accessory;
import app.ui.base.BaseFragment;

import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.adapter.NotificationItem;
import com.quavofen.ecogenie.ui.dashboard.fragment.notification.adapter.NotificationListAdapter;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class NotificationSettingsEntryFragment extends BaseFragment implements NotificationListAdapter.OnItemClickListener {
    private List<NotificationItem> items = new ArrayList<>();
    private NotificationListAdapter adapter;

    @Override
    public void onItemClick(RecyclerView.ViewHolder viewHolder, int position) {
        if (this.getActivity() != null && this.getActivity() instanceof DashboardActivity) {
            NotificationSettingsFragment fragment = new NotificationSettingsFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("notificationItem", items.get(position));
            fragment.setArguments(bundle);
            ((DashboardActivity) this.getActivity()).showFragment(fragment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new RecyclerView(container.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    protected void onViewInflated(View view) {
    }

    @Override
    public String getServiceName() {
        return "NotificationSettingsEntryFragment";
    }

    @Override
    public int getTitleResId() {
        return R.string.str_notification_settings;
    }

    @Override
    public int getLayoutResId() {
        return 0;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        items.clear();
        GatewayManager repository = GatewayManager.getInstance(this.getContext());
        for (NDGateway gateway : repository.getAssociatedNDGatewayList()) {
            List<Accessory> children = repository.getAccessories(gateway);
            if (children == null) {
                continue;
            }

            for (Accessory accessory : children) {
                if (!accessory.isSmartMeter() && !accessory.isPixiHt() && !accessory.isPixiG() && !accessory.isTwoJcieBl01() && !accessory.isBeepHt() && !accessory.isPwdBoard()) {
                    continue;
                }

                NotificationItem item = new NotificationItem();
                item.setAccessoryId(accessory.getId());
                item.setGatewayId(accessory.getHostId());
                item.setGatewayInfo(accessory.getName(), gateway.getDisplayName());
                item.setUnreadCount(-1);

                if (accessory.isSmartMeter()) {
                    item.setIconRes(R.drawable.ic_device_list_smart_meter);
                } else if (accessory.isPixiG()) {
                    item.setIconRes(R.drawable.ic_device_list_motion);
                } else if(accessory.isPixiHt()) {
                    item.setIconRes(R.drawable.ic_device_list_thermo);
                } else if(accessory.isTwoJcieBl01()) {
                    item.setIconRes(R.drawable.ic_device_list_omron_env);
                } else if(accessory.isBeepHt()) {
                    item.setIconRes(R.drawable.ic_device_list_beep);
                } else if(accessory.isPwdBoard()) {
                    item.setIconRes(R.drawable.ic_device_list_pwd_board);
                }

                items.add(item);
            }
        }

        this.adapter = new NotificationListAdapter(items, this);

        RecyclerView recyclerView = (RecyclerView)view;
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(this.adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));

        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                ((LinearLayoutManager)recyclerView.getLayoutManager()).getOrientation());

        recyclerView.addItemDecoration(itemDecoration);
    }
}
