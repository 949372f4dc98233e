/*
 * Lists the WiFi networks the setup gateway can see and passes the chosen one to the next flow
 * step. The gateway is taken from CubeSetupFlowActivity when the view is created and listens for
 * status changes between onResume and onPause. A READY_TO_USE state starts a scan, and any other
 * state shows the error text. Scan results refill one list that the adapter reads directly, and a
 * trailing null entry stands for the add-network row.
 */
package com.quavofen.ecogenie.ui.cubesetup.fragment;

import android.content.Context;
import android.content.DialogInterface;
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

import app.log.AppLog;
import app.log.AppPrefs;
import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;

import com.quavofen.ecogenie.ui.cubesetup.CubeSetupFlowActivity;
import com.quavofen.ecogenie.widget.InfoDialog;
import com.quavofen.ecogenie.widget.TintableImageView;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.parser.Result;

import java.util.ArrayList;
import java.util.List;

public class CubeWifiFragment extends BaseFlowFragment
        implements SwipeRefreshLayout.OnRefreshListener, NDGateway.INDGatewayStatusChangeListener {
    /**
     * The adapter holds this same list instance, so clearing and refilling it followed by
     * notifyDataSetChanged updates the rows. A trailing null is the add-network row.
     */
    private List<Result.ScanResult> scanResults;
    private WifiListAdapter listAdapter;
    private NDGateway gateway;

    private SwipeRefreshLayout refreshLayout;
    private ListView wifiListView;
    private TextView errorView;

    /**
     * Set true in the constructor and not changed in this class.
     */
    private boolean showAddNetworkRow;

    public CubeWifiFragment() {
        scanResults = new ArrayList<>();
        showAddNetworkRow = true;
    }

    /**
     * Starts the refresh spinner. With no gateway it reports an error at once. A successful scan
     * replaces the list and appends the add row. A failed scan leaves the list as it was, which is
     * empty after onRefresh.
     */
    private void scanWifi() {
        AppLog.debug("doWifiScan()");
        refreshLayout.setRefreshing(true);
        if (gateway != null) {
            gateway.scanWiFi(new NDGateway.INDGatewayResultCallback<List<Result.ScanResult>>() {
                @Override
                public void onSuccess(NDGateway gateway, List<Result.ScanResult> result) {
                    scanResults.clear();
                    if (result != null) {
                        AppLog.info("WiFiSetting", "scan result: " + result.size());
                        scanResults.addAll(result);
                    } else {
                        AppLog.info("WiFiSetting", "scan result null");
                    }
                    if (showAddNetworkRow)
                        scanResults.add(null); // For add wifi row.
                    onScanFinished(false);
                }

                @Override
                public void onFailure(NDGateway gateway, Throwable error) {
                    onScanFinished(true);
                }
            });
        } else {
            onScanFinished(true);
        }
    }

    private void refreshAdapter() {
        if (isAdded()) {
            ListAdapter lastAdapter = wifiListView.getAdapter();
            // A new adapter is built when none exists or the ListView no longer holds this one,
            // for example after the view was recreated. Otherwise the existing one is notified.
            if (listAdapter == null || lastAdapter != listAdapter) {
                listAdapter = new WifiListAdapter(getActivity(), scanResults);
                wifiListView.setAdapter(listAdapter);
            } else {
                wifiListView.setFastScrollEnabled(false);
                listAdapter.notifyDataSetChanged();
                wifiListView.setFastScrollEnabled(true);
            }
        }
    }

    @Override
    public void onRefresh() {
        synchronized (this) {
            // The list is emptied and redrawn before scanning, so stale networks vanish during a
            // swipe refresh.
            scanResults.clear();
            refreshAdapter();
            scanWifi();
        }
    }

    void onScanFinished(boolean error) {
        // The spinner stops and rows redraw on success and failure alike. Only failure shows the
        // alert.
        refreshLayout.setRefreshing(false);
        refreshAdapter();
        if (error) {
            showAlert(R.string.str_cube_get_wifi_error, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
    }

    @Override
    public void onAvailabilityChanged(NDGateway gateway, NDGateway.Availability availability) {
        // A gateway becoming ready triggers a rescan and hides the error. Any other availability
        // shows the error text.
        if (availability == NDGateway.Availability.READY_TO_USE) {
            synchronized (this) {
                scanWifi();
                errorView.setVisibility(View.GONE);
            }
        } else {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onGatewayInfoUpdated(NDGateway gateway) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_flow_wifi_setting, container, false);
        TextView titleView = (TextView) rootView
                .findViewById(R.id.fragment_flow_wifi_setting_title_tv);
        errorView = rootView.findViewById(R.id.fragment_flow_err_tv);
        errorView.setOnClickListener(this);
        if (getActivity() instanceof CubeSetupFlowActivity) {
            gateway = ((CubeSetupFlowActivity) getActivity()).getGateway();
        }
        setupHeader(rootView);
        if (titleResId > 0) {
            titleView.setText(titleResId);
        } else {
            titleView.setVisibility(View.GONE);
        }
        refreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_wifi_result_container);
        refreshLayout.setOnRefreshListener(this);
        wifiListView = rootView.findViewById(R.id.scan_results);

        wifiListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe-to-refresh is enabled only when the first row is visible and its top is
                // not scrolled above the list edge. This keeps an upward scroll in mid-list from
                // starting a refresh.
                int topRowVerticalPosition =
                        (wifiListView == null || wifiListView.getChildCount() == 0) ? 0 : wifiListView.getChildAt(0).getTop();
                refreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while a known gateway is not ready. With no gateway, taps still
                // go through.
                if (gateway != null && gateway.getAvailability() != NDGateway.Availability.READY_TO_USE) {
                    return;
                }
                Result.ScanResult scanResult = (Result.ScanResult) parent
                        .getItemAtPosition(position);
                Bundle b = new Bundle();
                // The null add-network row opens the next step without a scanResult.
                if (scanResult != null)
                    b.putParcelable("scanResult", scanResult);
                if (getActivity() instanceof BaseFlowActivity) {
                    ((BaseFlowActivity) getActivity()).openNext(CubeWifiFragment.this, b);
                }
            }
        });

        helpIcon = (TintableImageView) rootView.findViewById(R.id.fragment_flow_base_help_iv);
        helpIcon.setOnClickListener(this);
        if (helpVisible) {
            helpIcon.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    /**
     * Shows networks as text rows and uses a second view type for the add row, so ListView
     * recycles the grey, smaller add-row views separately from network rows.
     */
    private class WifiListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<Result.ScanResult> networks;

        private class ViewHolder {
            private View rootView;
            private TextView nameView;

            private ViewHolder(View rootView) {
                this.rootView = rootView;
            }

            private TextView getNameView() {
                if (nameView == null) {
                    // The text view is looked up once per recycled row and cached.
                    nameView = rootView.findViewById(android.R.id.text1);
                }
                return nameView;
            }
        }

        public WifiListAdapter(Context context, List<Result.ScanResult> networks) {
            inflater = LayoutInflater.from(context);
            this.networks = networks;
        }

        @Override
        public int getCount() {
            return networks.size();
        }

        @Override
        public Object getItem(int position) {
            return networks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // With the add row on, the last position is type 1. For example, three networks plus
            // the null give size 4, so position 3 is the add row.
            return (showAddNetworkRow && position >= networks.size() - 1) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int itemType = getItemViewType(position);
            ViewHolder vh;

            if (convertView == null) {
                // Rows are inflated without a parent. Recycled views keep their holder in the tag.
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            TextView nameView = vh.getNameView();
            switch (itemType) {
                case 0:
                    nameView.setText(networks.get(position).ssid);
                    break;
                case 1:
                    nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    nameView.setTextColor(Color.parseColor("#9a9a9a"));
                    nameView.setText(R.string.add_wifi_network);
                    break;
            }
            return convertView;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listening stops while paused, so availability changes do not touch views in the
        // background.
        if (gateway != null)
            gateway.removeStatusChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (gateway != null)
            gateway.addStatusChangeListener(this);

        // On the first visit, with help visible, the help dialog opens automatically. Confirming
        // it clears the preference so it does not open again.
        if(AppPrefs.isCubeSetupWifiPageInit(getActivity()) && helpIcon.getVisibility() == View.VISIBLE) {
            if (getActivity() instanceof CubeSetupFlowActivity) {
                ((CubeSetupFlowActivity) getActivity()).onHelpClicked(this, new InfoDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(InfoDialog dialog) {
                        AppPrefs.setCubeSetupWifiPageInit(getActivity(), false);
                        dialog.dismiss();
                    }
                });
            }
        }
    }
}
