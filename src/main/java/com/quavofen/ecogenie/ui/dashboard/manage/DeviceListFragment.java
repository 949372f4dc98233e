/*
 * Shows the dashboard's device list and opens the settings screen for a tapped gateway or
 * accessory. A DeviceListManager created once per fragment owns the adapter and list data. Each
 * resume starts a new background HandlerThread, starts the manager on its looper, attaches the
 * RecyclerView and triggers a service-area sync. Each pause calls initAdapter, saves the scroll
 * state in the manager and quits that thread. onPause relies on onResume having run, since it uses
 * the thread and manager set up there.
 */
package com.quavofen.ecogenie.ui.dashboard.manage;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.core.client.account.sync.ServiceAreaManager;
import app.ui.base.BaseFragment;
import app.log.AppLog;
import com.quavofen.ecogenie.ui.dashboard.item.CubeItem;
import com.quavofen.ecogenie.ui.dashboard.item.accessory.AccessoryItem;
import com.quavofen.ecogenie.ui.dashboard.devicelist.DeviceListManager;
import com.quavofen.ecogenie.ui.devicesetting.accessory.NDAccessorySettingsActivity;
import com.quavofen.ecogenie.ui.devicesetting.gateway.NDGatewaySettingsActivity;
import com.quavofen.ecogenie.widget.listener.LegacyItemListener;
import com.quavofen.ecogenie.widget.paging.DiffListController;
import com.quavofen.nextenergy.R;

public class DeviceListFragment extends BaseFragment implements LegacyItemListener
{
    /**
     * Recreated on every resume because a HandlerThread that has quit cannot be started again.
     */
    private HandlerThread eventThread;
    private RecyclerView recyclerView;
    private DeviceListManager deviceManager;

    @Override
    protected void onViewInflated(View rootView)
    {
        AppLog.warn("DeviceListFragmentV2", "DeviceListFragmentV2 onCreateRootView");
        recyclerView = rootView.findViewById(R.id.dashboard_manage_device_list_recycleview);
        // The manager is kept when the view is inflated again, so the scroll state stored in it by
        // onPause is not lost.
        if (deviceManager == null)
        {
            deviceManager = new DeviceListManager(getContext());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        deviceManager.initAdapter();
        // Saved in the manager, which outlives this view.
        deviceManager.setSavedState(recyclerView.getLayoutManager().onSaveInstanceState());
        eventThread.quit();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        eventThread = new HandlerThread("sdk_event_thread");
        eventThread.start();
        deviceManager.getAdapter().setItemClickListener(this);
        deviceManager.attachRecyclerView(recyclerView);
        deviceManager.start(new Handler(eventThread.getLooper()));
        ServiceAreaManager.getInstance(getContext()).syncServiceAreas(true);
    }

    @Override
    public void onItemAction(int position, DiffListController.DiffItem item, View actionView)
    {
        // A CubeItem opens gateway settings with its gateway id under "uuid"; an AccessoryItem
        // also passes its accessory id, and any other item type is ignored.
        if (item instanceof CubeItem)
        {
            final CubeItem deviceItem = (CubeItem) item;
            openGatewaySettings(deviceItem.getGatewayId());
        }
        else if (item instanceof AccessoryItem)
        {
            final AccessoryItem deviceItem = (AccessoryItem) item;
            openAccessorySettings(deviceItem.getGatewayId(), deviceItem.getAccessoryId());
        }
    }

    private void openGatewaySettings(String gatewayId)
    {
        Intent intent = new Intent(getContext(), NDGatewaySettingsActivity.class);
        intent.putExtra("uuid", gatewayId);
        startActivity(intent);
    }

    private void openAccessorySettings(String gatewayId, String accessoryId)
    {
        Intent intent = new Intent(getContext(), NDAccessorySettingsActivity.class);
        intent.putExtra("uuid", gatewayId);
        intent.putExtra("accessoryId", accessoryId);
        startActivity(intent);
    }

    @Override
    public String getServiceName()
    {
        return "DeviceListFragmentV2";
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.fragment_dashboard_manager_device_list_fragment_v2;
    }

    @Override
    public int getTitleResId()
    {
        return R.string.str_settings_device_list;
    }
}
