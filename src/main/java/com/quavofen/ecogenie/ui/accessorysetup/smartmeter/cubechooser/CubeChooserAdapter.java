/*
 * Lists gateways in a RecyclerView and enables only the rows whose gateway is usable for smart
 * meter pairing. Each GatewayItem listens to its gateway's status. On READY_TO_USE it posts a
 * firmware check, plus a Wi-Fi check for remote gateways, to its Handler, and calls its
 * RefreshListener when they finish. The bound CubeViewHolder is that listener, so a refresh calls
 * notifyItemChanged, which rebinds the row and re-evaluates refreshEnabled against availability,
 * the adapter's connected BSSID and firmware compatibility. Items without a gateway render as
 * empty placeholder rows, and clicks reach the ItemClickListener only for enabled rows.
 */
package com.quavofen.ecogenie.ui.accessorysetup.smartmeter.cubechooser;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.log.AppLog;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayFWVersion;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.parser.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CubeChooserAdapter extends RecyclerView.Adapter<CubeChooserAdapter.CubeViewHolder> {
    private List<GatewayItem> items;
    /**
     * Empty until updateConnection is called; a remote gateway's row is enabled only when its
     * item's BSSID equals this value.
     */
    private String connectedBssid = "";
    private ItemClickListener clickListener;
    private Handler handler;
    /**
     * When false, every bound gateway row is shown enabled and refreshEnabled is skipped.
     */
    private boolean checkStatus = true;

    public CubeChooserAdapter(List<GatewayItem> items) {
        this.items = items;
    }

    public CubeChooserAdapter(List<GatewayItem> items, boolean checkStatus) {
        this.items = items;
        this.checkStatus = checkStatus;
    }

    @Override
    public void onBindViewHolder(CubeViewHolder holder, int position) {
        // Placeholder rows have no gateway, so they are left as inflated and never bound.
        GatewayItem item = items.get(position);

        if(item.getGateway() == null)
            return;

        holder.bind(item);

        if(checkStatus)
            holder.refreshEnabled();
        else
            holder.setItemEnabled(true);
    }

    @Override
    public CubeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        CubeViewHolder holder;
        // View types come from getItemViewType: 0 for a placeholder and 1 for a gateway row; any
        // other value yields no holder.
        switch (viewType) {
            case 0: {
                view = inflater.inflate(R.layout.fragment_flow_set_choose_cube_recyclerview_item_empty, parent, false);
                holder = new EmptyViewHolder(view, this);
                break;
            }
            case 1: {
                view = inflater.inflate(R.layout.fragment_flow_set_smartmeter_choose_cube_recyclerview_item, parent, false);
                holder = new CubeViewHolder(view, this);
                break;
            }
            default: {
                holder = null;
                break;
            }
        }

        return holder;
    }
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getGateway() != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public String getConnectedBssid(){
        return this.connectedBssid;
    }

    public void setHandler(Handler handler){
        this.handler = handler;
    }

    public Handler getHandler(){
        return this.handler;
    }
    public void setClickListener(ItemClickListener cl) {
        this.clickListener = cl;
    }

    public void updateConnection(String ssid, String bssid) {
        connectedBssid = bssid;
        // Rebinds all rows so that remote gateways are compared against the new BSSID.
        notifyDataSetChanged();
    }



    /**
     * Row holder that also serves as the bound item's RefreshListener. When the inflated layout
     * lacks the title view, nameText is null, so the row gets no click listener and setItemEnabled
     * does nothing.
     */
    public class CubeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, GatewayItem.RefreshListener {
        public TextView nameText;
        public CubeChooserAdapter adapter;
        private GatewayItem item;

        public CubeViewHolder(View itemView, CubeChooserAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            this.nameText = (TextView) itemView.findViewById(R.id.fragment_flow_set_smartmeter_choose_cube_recyclerview_item_tvTitle);
            if (this.nameText != null) {
                itemView.setOnClickListener(this);
            }
        }

        /**
         * A row is enabled only when its gateway is READY_TO_USE, is either local or reports the
         * same BSSID as the adapter, and passes isFirmwareCompatible. For example, a remote
         * gateway whose Wi-Fi check failed holds "unknow", which differs from the adapter's
         * initial empty BSSID, so the row stays disabled.
         */
        public void refreshEnabled() {

            if(this.item.getGateway().getAvailability() == NDGateway.Availability.READY_TO_USE &&
                    (!(((GenericNDGateway)this.item.getGateway()).isRemote()) ||
                            this.item.getConnectedBssid().equals(this.adapter.getConnectedBssid())) &&
                    this.item.isFirmwareCompatible())
                setItemEnabled(true);
            else
                setItemEnabled(false);
        }

        /**
         * Registers this holder as the item's refresh listener, so later status changes rebind
         * whichever holder bound the item last.
         */
        public void bind(GatewayItem item) {
            this.item = item;
            this.item.setRefreshListener(this);
            nameText.setText(this.item.getGateway().getName());
        }

        /**
         * Disabling also blocks clicks, because onClick checks itemView.isEnabled().
         */
        public void setItemEnabled(boolean isEnabled) {
            if (this.nameText == null)
                return;

            itemView.setEnabled(isEnabled);
            if(isEnabled)
                this.nameText.setTextColor(Color.BLACK);
            else
                this.nameText.setTextColor(0xFFBDBDBD);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null && itemView.isEnabled()) {
                clickListener.onItemClick(item, getAdapterPosition());
            }
        }

        /**
         * Rebinding this position reruns onBindViewHolder, and so refreshEnabled, with the item's
         * updated state.
         */
        @Override
        public void onRefresh() {
            this.adapter.notifyItemChanged(getAdapterPosition());
        }
    }

    public class EmptyViewHolder extends CubeViewHolder {

        public EmptyViewHolder(View itemView, CubeChooserAdapter adapter) {
            super(itemView, adapter);
        }

        @Override
        public void bind(GatewayItem item) {
            // do nothing
        }
    }

    public interface ItemClickListener {
        void onItemClick(GatewayItem item, int position);
    }

    /**
     * Pairs a gateway with the firmware and Wi-Fi facts that decide whether its row is enabled.
     * The constructor registers the item as a status listener, and detach removes it.
     * connectedBssid starts as "unknow" and is reset to it whenever the gateway drops.
     */
    public static class GatewayItem implements NDGateway.INDGatewayStatusChangeListener {
        private NDGateway gateway;
        private NDGatewayFWVersion requiredVersion;
        private NDGatewayFWVersion firmwareVersion;
        private String connectedSsid;
        private String connectedBssid = "unknow";
        private RefreshListener refreshListener;
        private Handler handler = null;

        public interface RefreshListener {
            void onRefresh();
        }

        /**
         * One asynchronous check. finish is called from each outcome: with a latch it only counts
         * down, so TaskRunner issues a single refresh; without a latch it posts the refresh to the
         * main looper itself.
         */
        abstract class CheckTask implements Runnable {
            GatewayItem item;
            CountDownLatch latch;

            CheckTask(GatewayItem item) {
                this.item = item;
            }

            void setLatch(final CountDownLatch latch) {
                this.latch = latch;
            }

            void finish() {
                if(latch != null)
                    latch.countDown();
                else {
                    // 繳交順序是 Firmware, WiFi
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (item.refreshListener != null)
                                item.refreshListener.onRefresh();
                        }
                    });
                }
            }
        }

        class FirmwareCheckTask extends CheckTask {
            FirmwareCheckTask(GatewayItem item, NDGatewayFWVersion version) {
                super(item);
                // Stores the same required version that triggered the check.
                this.item.requiredVersion = version;
            }

            @Override
            public void run() {
                AppLog.debugTagged("PairingChooseCube", "EnabledTask start run firmware step[" + item.getGateway().getName() + "]");

                // get firmware version
                if (item.getGateway().getAvailability() == NDGateway.Availability.READY_TO_USE) {
                    // On failure, firmwareVersion keeps its previous value. That value is null
                    // until a first success, so isFirmwareCompatible returns false while a version
                    // is required.
                    item.getGateway().getFirmwareVersion(new NDGateway.INDGatewayResultCallback<Result.FirmwareInfo>() {
                        @Override
                        public void onSuccess(NDGateway target, Result.FirmwareInfo result) {
                            item.firmwareVersion = NDGatewayFWVersion.stringToFirmwareVersion(result.software);

                            AppLog.debugTagged("PairingChooseCube", "[" + target.getDisplayName() + "] firmware info check success");
                            finish();
                        }

                        @Override
                        public void onFailure(NDGateway target, Throwable error) {
                            AppLog.debugTagged("PairingChooseCube", "[" + target.getDisplayName() + "] firmware info check fail " + error);
                            finish();
                        }
                    });
                } else {
                    AppLog.debugTagged("PairingChooseCube", "[" + item.getGateway().getDisplayName() + "] is not ready to use can't get firmware info.");
                    finish();
                }
            }
        }

        class WifiCheckTask extends CheckTask {
            WifiCheckTask(GatewayItem item) {
                super(item);
            }

            @Override
            public void run() {
                AppLog.debugTagged("PairingChooseCube", "EnabledTask start run wifi step[" + item.getGateway().getName() + "]");

                if (item.getGateway().getAvailability() == NDGateway.Availability.READY_TO_USE) {
                    item.getGateway().getConnectedWiFiInfo(new NDGateway.INDGatewayResultCallback<Result.ConnectedWiFiInfo>() {
                        @Override
                        public void onSuccess(NDGateway target, Result.ConnectedWiFiInfo result) {
                            // The SSID is updated only together with a changed BSSID.
                            if (!item.connectedBssid.equals(result.bssid)) {
                                item.connectedSsid = result.ssid;
                                item.connectedBssid = result.bssid;
                            }
                            AppLog.debugTagged("PairingChooseCube", "[" + item.getGateway().getDisplayName() + "] wifi info check success");
                            finish();
                        }

                        @Override
                        public void onFailure(NDGateway target, Throwable error) {
                            // A failed query marks both as "unknow", which keeps a remote row
                            // disabled unless the adapter's BSSID is that same string.
                            item.connectedSsid = "unknow";
                            item.connectedBssid = "unknow";
                            AppLog.debugTagged("PairingChooseCube", "[" + item.getGateway().getDisplayName() + "] wifi info check fail " + error);
                            finish();
                        }
                    });
                } else {
                    AppLog.debugTagged("PairingChooseCube", "[" + item.getGateway().getDisplayName() + "] is not ready to use can't get wifi info.");
                    finish();
                }

            }
        }

        // Runs the checks; with more than one, refreshes once all finished or the wait timed out
        static class TaskRunner implements Runnable {
            List<Runnable> tasks;
            CountDownLatch latch = null;
            GatewayItem item;

            TaskRunner(GatewayItem item) {
                this.item = item;
            }

            /**
             * A latch is made only for two or more tasks and is sized to their count; a single
             * task gets none and refreshes from its own finish. Example: a remote gateway with a
             * required version yields two tasks and a latch of 2.
             */
            void prepare(final List<CheckTask> tasks) {
                this.tasks = new ArrayList<>(tasks.size());
                if (tasks.size() > 1)
                    latch = new CountDownLatch(tasks.size());

                for (CheckTask task : tasks) {
                    if (latch != null)
                        task.setLatch(latch);

                    this.tasks.add(task);
                }
            }

            @Override
            public void run() {
                // Runs each task in turn on the handler's thread. Each run only starts its gateway
                // request, so the actual waiting happens afterward on the latch.
                if (tasks.size() > 0) {
                    for (Runnable task : tasks) {
                        task.run();
                    }

                    if (latch != null) {
                        try {
                            // Blocks this thread for up to 10000 ms. The refresh is posted whether
                            // every task counted down or the wait expired, but not when the wait
                            // is interrupted.
                            latch.await(10000, TimeUnit.MILLISECONDS);
                            if (item.refreshListener != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        item.refreshListener.onRefresh();
                                    }
                                });
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        public String getConnectedBssid(){ return this.connectedBssid; }

        public GatewayItem(NDGateway gateway, NDGatewayFWVersion requireVersion, Handler handler) {
            this.handler = handler;
            this.gateway = gateway;

            if (requireVersion != null)
                this.requiredVersion = requireVersion;

            if (this.gateway != null)
                this.gateway.addStatusChangeListener(this);
        }

        public void detach() {
            if (this.gateway != null)
                this.gateway.removeStatusChangeListener(this);
        }

        /**
         * With no requirement the gateway counts as compatible; with a requirement, an unknown
         * firmware version counts as incompatible until a check succeeds.
         */
        public boolean isFirmwareCompatible() {
            boolean ret;
            if (this.requiredVersion == null) {
                ret = true;
            } else if (this.firmwareVersion != null) {
                ret = NDGatewayFWVersion.isVersionHigherOrEqual(firmwareVersion, requiredVersion);
            } else {
                ret = false;
            }
            return ret;
        }

        @Override
        public void onAvailabilityChanged(NDGateway gateway, NDGateway.Availability availability) {
            // A drop resets the BSSID and refreshes at once on the calling thread; READY_TO_USE
            // runs the checks before refreshing.
            switch (availability) {
                case NOT_AVAILABLE:
                case NOT_CONNECTED:
                    this.connectedBssid = "unknow";
                    if(this.refreshListener != null)
                        this.refreshListener.onRefresh();
                    break;
                case READY_TO_USE:

                    List<CheckTask> tasks = new ArrayList<>(0);

                    // The firmware check runs only when a version is required, and the Wi-Fi check
                    // only for remote gateways, whose rows depend on BSSID matching.
                    if (requiredVersion != null)
                        tasks.add(new FirmwareCheckTask(this, requiredVersion));

                    if (((GenericNDGateway)this.getGateway()).isRemote())
                        tasks.add(new WifiCheckTask(this));

                    // With checks but no handler, nothing runs and no refresh is issued; with no
                    // checks, the row refreshes immediately.
                    if (tasks.size() > 0) {
                        if (handler != null) {
                            TaskRunner executer = new TaskRunner(this);
                            executer.prepare(tasks);
                            handler.post(executer);
                        }
                    } else {
                        if (refreshListener != null)
                            refreshListener.onRefresh();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onGatewayInfoUpdated(NDGateway gateway) {
        }

        public NDGateway getGateway() {
            return this.gateway;
        }

        public void setRefreshListener(RefreshListener refreshListener) {
            this.refreshListener = refreshListener;
        }
    }
}
