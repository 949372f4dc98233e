/*
 * Lists the Wi-Fi networks the gateway finds in a scan inside a pull-to-refresh list, and shows
 * the SSID and IP of the network the gateway is on now. A scan runs on resume, on a pull and when
 * the gateway becomes ready. Each result refills the shared scanResults list, which the adapter
 * reads directly, and finishScan stops the spinner and redraws the list. Gateway availability
 * callbacks set scanDisabled, which greys out rows, ignores taps and keeps pull-to-refresh off. A
 * tap sends the chosen network to the host activity as "SetWifiPassword", or asks for
 * "SetAnotherNetwork" from the trailing null row.
 */
package com.quavofen.ecogenie.ui.devicesetting.gateway.password;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.devicesettings.DeviceSettingsListener;
import app.devicesettings.callback.SetupActionListener;
import app.log.AppLog;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.parser.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * 路由器WIFI选择界面
 */
public class SelectWifiFragment extends SettingsBaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, SetupActionListener {
    private TextView ssidText;
    private TextView ipText;

    private ListView wifiListView;
    private SwipeRefreshLayout refreshLayout;
    private WifiListAdapter wifiAdapter;
    /**
     * The adapter is built on this same list object, so changes made here appear after
     * notifyDataSetChanged without building a new adapter.
     */
    private List<Result.ScanResult> scanResults = new ArrayList<>();
    /**
     * While true, each successful scan adds one null entry at the end, and the adapter draws the
     * last position as the add-network row.
     */
    private boolean showAddNetworkItem = true;
    /**
     * Set while the gateway is unavailable: taps are ignored, rows are drawn grey and the scroll
     * listener keeps pull-to-refresh disabled.
     */
    private boolean scanDisabled = false;

    /**
     * Shows the refresh spinner before asking the gateway. With no gateway, the scan ends at once
     * as failed, which still hides the spinner and redraws the current list.
     */
    private void scanWifiNetworks() {
        refreshLayout.setRefreshing(true);
        NDGateway gateway = getGateway();
        if (gateway != null) {
            gateway.scanWiFi(new NDGateway.INDGatewayResultCallback<List<Result.ScanResult>>() {
                @Override
                public void onSuccess(NDGateway gateway, List<Result.ScanResult> result) {
                    // Clearing first stops repeated scans from piling up. For example, 3 results
                    // with the add row enabled give 4 entries: the 3 networks and a trailing null.
                    scanResults.clear();
                    if (result == null) {
                        AppLog.info(getServiceName(), "scan result null");
                    } else {
                        AppLog.info(getServiceName(), "scan result: " + result.size());
                        scanResults.addAll(result);
                    }
                    // a null entry stands for the "add network" row
                    if (showAddNetworkItem) {
                        scanResults.add(null);
                    }
                    finishScan(false);
                }

                @Override
                public void onFailure(NDGateway gateway, Throwable e) {
                    // On failure the list keeps its current entries. A pull has already emptied
                    // it, but a scan started from resume or ready leaves the old rows in place.
                    finishScan(true);
                }
            });
        } else {
            finishScan(true);
        }
    }

    /**
     * Fills the header texts from the gateway's current connection. A failure leaves them
     * unchanged, and without a gateway nothing is requested.
     */
    private void loadConnectedWifiInfo() {
        NDGateway gateway = getGateway();
        if (gateway != null) {
            gateway.getConnectedWiFiInfo(new NDGateway.INDGatewayResultCallback<Result.ConnectedWiFiInfo>() {
                @Override
                public void onSuccess(NDGateway gateway, Result.ConnectedWiFiInfo result) {
                    ssidText.setText(result.ssid);
                    ipText.setText(result.ip_address);
                }

                @Override
                public void onFailure(NDGateway gateway, Throwable e) {

                }
            });
        }
    }

    /**
     * Does nothing once the fragment is detached. It reuses the adapter when the list still shows
     * it and otherwise builds a new one over scanResults, so the first call after inflation
     * attaches the adapter.
     */
    private void refreshWifiAdapter() {
        if (isAdded()) {
            ListAdapter adapter = wifiListView.getAdapter();
            if (wifiAdapter != null && adapter == wifiAdapter) {
                wifiListView.setFastScrollEnabled(false);
                wifiAdapter.notifyDataSetChanged();
                wifiListView.setFastScrollEnabled(true);
            } else {
                wifiAdapter = new WifiListAdapter(getContext(), scanResults);
                wifiListView.setAdapter(wifiAdapter);
            }
        }
    }

    @Override
    public void onGatewayNotConnected() {
        onGatewayNotAvailable();
    }

    @Override
    public void onRefresh() {
        // Empties the list and redraws it, so old networks disappear while the new scan runs.
        scanResults.clear();
        refreshWifiAdapter();
        scanWifiNetworks();
    }

    @Override
    public void onGatewayNotAvailable() {
        // Pull-to-refresh is switched off and its spinner stopped, and rows are redrawn so the
        // adapter can grey them using the new flag.
        scanDisabled = true;
        refreshLayout.setEnabled(false);
        refreshLayout.setRefreshing(false);
        if (wifiAdapter != null) {
            wifiAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onGatewayReady() {
        // Enables pulling again and starts a fresh scan right away.
        scanDisabled = false;
        refreshLayout.setEnabled(true);
        scanWifiNetworks();
    }

    /**
     * Ends every scan path, whether it succeeded or failed: it stops the spinner, then redraws or
     * attaches the adapter.
     */
    void finishScan(boolean isFailed) {
        refreshLayout.setRefreshing(false);
        refreshWifiAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        scanWifiNetworks();
    }

    @Override
    protected void onViewInflated(View v) {
        // Wires up the views once the layout is inflated. After that, the request for the current
        // connection info is the only gateway call started from here.
        ssidText = v.findViewById(R.id.dashboard_current_wifi_textView);
        ipText = v.findViewById(R.id.dashboard_ip);
        refreshLayout = v.findViewById(R.id.swipe_wifi_result_container);
        refreshLayout.setOnRefreshListener(this);
        wifiListView = v.findViewById(R.id.scan_results);
        wifiListView.setDividerHeight(0);
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (scanDisabled) {
                    return;
                }

                // A null item is the add-network row, so the branch below depends on that null
                // sentinel, not on the position.
                Result.ScanResult sr = (Result.ScanResult) parent.getItemAtPosition(position);
                Bundle sBundle = new Bundle();
                if (sr != null) {
                    sBundle.putParcelable("scanResult", sr);
                    // If the host activity does not implement DeviceSettingsListener, the tap has
                    // no effect.
                    if (getActivity() instanceof DeviceSettingsListener) {
                        ((DeviceSettingsListener) getActivity()).onDataReceived("SetWifiPassword", sBundle);
                        AppLog.debugTagged(getServiceName(), "go to set wifi password");
                    }
                } else {
                    AppLog.debugTagged(getServiceName(), "add to another wifi");
                    if (getActivity() instanceof DeviceSettingsListener) {
                        ((DeviceSettingsListener) getActivity()).onDataReceived("SetAnotherNetwork", null);
                        AppLog.debugTagged(getServiceName(), "go to set wifi password");
                    }
                }
            }
        });
        wifiListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Stays 0 when the list has no children. Otherwise it is the top edge of the first
                // visible row.
                int oTop = 0;
                if (wifiListView != null && wifiListView.getChildCount() != 0) {
                    oTop = wifiListView.getChildAt(0).getTop();
                }
                // Pull-to-refresh is allowed only when the list is scrolled fully to the top. For
                // example, with item 0 visible but its top at -12 px, it stays off, so a downward
                // drag scrolls the list instead of refreshing.
                refreshLayout.setEnabled(!scanDisabled && firstVisibleItem == 0 && oTop >= 0);
            }
        });

        loadConnectedWifiInfo();
    }

    @Override
    public String getServiceName() {
        return "SelectWifiFragment";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_wifi_settings;
    }

    @Override
    public int getTitleResId() {
        return R.string.str_general_wifi;
    }

    /**
     * Draws scanResults with two row kinds, networks and the trailing add-network row. It reads
     * the fragment's showAddNetworkItem and scanDisabled flags on every bind.
     */
    private class WifiListAdapter extends BaseAdapter {

        private List<Result.ScanResult> items;
        private LayoutInflater inflater;

        WifiListAdapter(Context ctx, List<Result.ScanResult> results) {
            this.inflater = LayoutInflater.from(ctx);
            this.items = results;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // With the add row enabled, the last position is type 1. For example, 4 entries put
            // the add row at position 3. An empty list yields no rows at all.
            if (showAddNetworkItem && position >= items.size() - 1) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two types keep network rows and the add row in separate recycle pools, because the
            // add row changes the text size and network rows never reset it.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Both row types inflate the same layout, and the holder is stored as the view tag
                // so recycled rows skip the lookup.
                convertView = inflater.inflate(R.layout.simple_list_item_padding, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final int type = getItemViewType(position);
            switch (type) {
                case 0:
                    Result.ScanResult sr = items.get(position);
                    holder.getTextView().setText(sr.ssid);
                    if (scanDisabled) {
                        holder.getTextView().setTextColor(Color.parseColor("#9a9a9a"));
                    } else {
                        holder.getTextView().setTextColor(Color.BLACK);
                    }
                    break;
                case 1:
                    holder.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    holder.getTextView().setTextColor(Color.parseColor("#9a9a9a"));
                    holder.getTextView().setText(R.string.add_wifi_network);
                    break;
            }
            return convertView;
        }

        /**
         * Looks up the row's text view on first use and caches it for later binds.
         */
        private class ViewHolder {
            private View itemView;
            private TextView textView;

            private ViewHolder(View itemView) {
                this.itemView = itemView;
            }

            private TextView getTextView() {
                if (textView == null) {
                    textView = itemView.findViewById(android.R.id.text1);
                }
                return textView;
            }
        }

    }


}
