/*
 * Runs the automation tab's all-device card. It lists, as horizontal chips, the associated
 * gateways the user administers that have a storage battery, and binds the selected gateway to an
 * AllDeviceCard. startWorker, called from onResume, builds a fresh adapter, fills it and registers
 * for association changes; onPause unregisters from every listed gateway and from the manager.
 * Gateway and accessory callbacks post their UI changes to the main handler and compare the
 * event's gateway ID with the card's label, which holds the ID of the shown gateway. Turn-on
 * requests run through a per-gateway watchdog that stays in watchDogs until it reports success or
 * failure.
 */
package com.quavofen.ecogenie.ui.dashboard.automation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gateway.manager.GatewayManager;
import app.log.AppLog;
import app.model.Accessory;
import app.core.client.account.sync.ServiceAreaManager;
import app.util.DialogHelper;

import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.automation.inuse.AllDeviceCard;
import com.quavofen.ecogenie.ui.dashboard.fragment.automation.sync.ZEHScheduleTurnOnWatchDog;
import com.quavofen.ecogenie.ui.dashboard.schedule.status.ScheduleDeviceHelper;
import com.quavofen.ecogenie.ui.dashboard.spacing.GridSpacingDecoration;
import com.quavofen.ecogenie.widget.InfoDialog;
import com.quavofen.ecogenie.widget.TintableImageView;
import com.quavofen.ecogenie.widget.paging.adapter.ChipSelectAdapter;
import com.quavofen.ecogenie.widget.recyclerview.layoutmanager.NoPredictiveAnimLinearLayoutManager;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.limited.stgbattery.NDStorageBattery;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.event.zeh.ZEHSchedule;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;
import com.mirilin.lib.internal.gateway.nd.MiriLinGateway;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class AutomationAllDeviceFragment extends AbstractAutomationFragment
        implements
        View.OnClickListener,
        GatewayManager.AccessoryAssociationListener,
        ChipSelectAdapter.ChipSelectListener<GatewayListAdapter.GatewayViewHolder>,
        NDGateway.IAccessoriesChangeListener,
        MiriLinGateway.INDExtendedGatewayStatusChangeListener
{
    /**
     * Card wrapper whose label is the ID of the currently bound gateway. The label is saved and
     * restored across state changes and used to filter every gateway event.
     */
    private AllDeviceCard automationViewModel;
    private RecyclerView gatewayRecyclerView;

    /**
     * Turn-on watchdogs keyed by gateway ID. An entry exists from the turn-on click until the
     * watchdog's success or failure callback removes it, and while it exists a second click for
     * the same gateway is ignored.
     */
    private HashMap<String, ZEHScheduleTurnOnWatchDog> watchDogs = new HashMap<>(0);

    /**
     * Looks the ID up through GatewayManager and opens that gateway's page in the pager.
     */
    private void loadGateway(String gwId)
    {
        NDGateway gw = GatewayManager.getInstance(getContext()).getNDGateway(gwId);
        getPagerAdapter().showGatewayPage(gw);
    }

    /**
     * Only storage battery pairings matter here. Adding to the list and the first binding happen
     * on the main thread. The label check below runs at once on the calling thread, so it compares
     * against whatever gateway is bound at that moment.
     */
    @Override
    public void onAccessoryPaired(NDGateway gateway, NDAccessory accessory)
    {
        if (ScheduleDeviceHelper.isStorageBattery(accessory))
        {
            final NDGateway ndGateway = gateway;
            getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The count is taken before adding. When the list was empty (0 items), the new
                    // gateway becomes the bound one and gets a status listener on the worker
                    // handler.
                    boolean shouldAdd = (getGatewayAdapter().getItems().size() == 0);
                    getGatewayAdapter().addGateway(ndGateway);
                    if (shouldAdd)
                    {
                        bindGateway(ndGateway, automationViewModel, AutomationAllDeviceFragment.this, AutomationAllDeviceFragment.this);
                        ndGateway.addStatusChangeListener(AutomationAllDeviceFragment.this, getWorkerHandler());
                    }
                }
            });

            if (ndGateway.getID().equals(automationViewModel.getLabel()))
            {
                notifyAccessoryPaired(gateway, accessory, automationViewModel);
            }
        }
    }

    /**
     * The gateway stays listed while any storage battery remains among its accessories. Only when
     * none is left is it dropped from the list and, if it was the bound one, the card is unbound
     * by binding null.
     */
    @Override
    public void onAccessoryRemoved(NDGateway gateway, NDAccessory accessory)
    {
        boolean found = false;
        if (gateway.getAccessories() != null && gateway.getAccessories().size() > 0) {
            for (NDAccessory acc: gateway.getAccessories()) {
                if (ScheduleDeviceHelper.isStorageBattery(acc)) {
                    //should find 1st storage battery
                    found = true;
                    break;
                }
            }
        }

        if (found == false) {
            final NDGateway ndGateway = gateway;
            getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    getGatewayAdapter().removeGateway(ndGateway);
                    if (ndGateway.getID().equals(automationViewModel.getLabel()))
                    {
                        bindGateway(null, automationViewModel, AutomationAllDeviceFragment.this, AutomationAllDeviceFragment.this);
                    }
                }
            });
        }

    }

    /**
     * NOT_AVAILABLE or NOT_CONNECTED shows the disconnected state, hides the card mask and stops
     * this gateway's turn-on watchdog. Any other availability clears the disconnected state and
     * shows the mask again.
     */
    @Override
    public void onAvailabilityChanged(NDGateway gateway, final NDGateway.Availability availability)
    {
        final String gatewayId = gateway.getID();
        getMainHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (availability.equals(NDGateway.Availability.NOT_AVAILABLE) || availability.equals(NDGateway.Availability.NOT_CONNECTED))
                {
                    setDisconnected(true);
                    automationViewModel.setMaskVisible(false);
                    ZEHScheduleTurnOnWatchDog watchDog = watchDogs.get(gatewayId);
                    if (watchDog != null)
                    {
                        watchDog.stop();
                    }
                }
                else
                {
                    setDisconnected(false);
                    automationViewModel.setMaskVisible(true);
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // The cases below need a context, and one casts the activity, so a detached fragment
        // ignores clicks.
        if (getActivity() == null)
        {
            return;
        }

        switch (v.getId())
        {
            case R.id.fragment_dashboard_automation_tab_all_device_help_iv: // more_info icon
                String title = getContext().getString(R.string.str_automation_hems_catagory_more_info_title);
                String content = getContext().getString(R.string.str_automation_hems_catagory_more_info_copy);
                Dialog infoDialog = new InfoDialog(getContext(), title, content);
                infoDialog.setCanceledOnTouchOutside(false);
                infoDialog.show();
                break;

            case R.id.fragment_dashboard_automation_tab_all_device_card_more_tv:
                DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
                dashboardActivity.showFragment(new AutomationHelpFragment());
                break;

            // Learn-more link in the empty view; this fragment is set as its listener through
            // getEmptyViewConfig.
            case R.id.automation_empty_learn_more_tv:
                openUrl(getString(R.string.hyperlink_zeh_learn_more_faq));

                break;
            case R.id.fragment_dashboard_automation_tab_all_device_smart_energy_cardview: // smart energy card view
                loadGateway(automationViewModel.getLabel());
                break;

            // Turn-on button: does nothing while a watchdog for the bound gateway is already
            // recorded.
            case R.id.fragment_dashboard_automation_tab_all_device_card_turn_on_tv: // turn on button
                if (watchDogs.containsKey(automationViewModel.getLabel()))
                {
                    break;
                }
                // The watchdog is tied to the gateway bound at click time, and the card shows
                // loading until one of the callbacks clears it.
                ZEHScheduleTurnOnWatchDog watchDog = new ZEHScheduleTurnOnWatchDog(getContext(), automationViewModel.getLabel());
                automationViewModel.setLoading(true);
                watchDog.start(new ZEHScheduleTurnOnWatchDog.WatchDogCallback()
                {
                    @Override
                    public void onScheduleUpdated(final String gatewayId, ZEHSchedule schedule)
                    {
                        // The entry is removed before the label check, so a later click can start
                        // a new request even if the user has switched to another gateway
                        // meanwhile.
                        watchDogs.remove(gatewayId);
                        // If a different gateway (or none) is now bound, the card is left as it
                        // is.
                        if (automationViewModel.getLabel() == null || !automationViewModel.getLabel().equals(gatewayId))
                        {
                            return;
                        }

                        automationViewModel.setLoading(false);

                        // Waits 1000 ms before opening the gateway page. The isAdded check skips
                        // it if the fragment was detached during the delay.
                        getMainHandler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (! isAdded())
                                {
                                    return;
                                }
                                loadGateway(gatewayId);
                            }
                        }, 1000);
                    }

                    @Override
                    public void onFailure(String gatewayId, Throwable tr)
                    {
                        watchDogs.remove(gatewayId);

                        if (automationViewModel.getLabel() == null || !automationViewModel.getLabel().equals(gatewayId))
                        {
                            return;
                        }

                        // Only a timeout shows the retry dialog; other failures just clear the
                        // loading state. If the dialog cannot be built, the exception is printed
                        // and loading is still cleared.
                        if (tr instanceof TimeoutException)
                        {
                            AppLog.debugTagged("AutomationAllDevice", gatewayId + " turn on schedule fail: " + tr);
                            try
                            {
                                DialogHelper.createDialogFromResIds(getContext(), R.string.str_fail_to_set_schedule_plz_retry, R.string.str_general_ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                    }
                                }).show();
                            }
                            catch (DialogHelper.DialogException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        automationViewModel.setLoading(false);
                    }
                }, this);
                // Recorded under the label as it is at click time, the same key the callbacks
                // receive.
                watchDogs.put(automationViewModel.getLabel(), watchDog);
                break;

            default:
                break;
        }
    }

    /**
     * Gateways the user does not administer are ignored. An associated gateway is listed without
     * checking for a battery; if the list was empty it is also bound. Status and accessory
     * listeners are registered even when no adapter exists yet.
     */
    @Override
    public void onGatewayAssociated(NDGateway gateway)
    {
        if (!ServiceAreaManager.getInstance(getContext()).isAdmin(gateway.getID()))
        {
            return;
        }

        if (getGatewayAdapter() != null)
        {
            boolean shouldAdd = (getGatewayAdapter().getItems().size() == 0);
            getGatewayAdapter().addGateway(gateway);
            if (shouldAdd)
            {
                bindGateway(gateway, automationViewModel, this, this);
            }
        }
        gateway.addStatusChangeListener(this, getWorkerHandler());
        gateway.addAccessoriesChangeListener(this, getWorkerHandler());
    }

    /**
     * For the bound gateway only, an enabled ZEH schedule shows AUTO mode and a disabled one shows
     * IIJ. The gateway is cast to GenericNDGateway to read the flag.
     */
    @Override
    public void onGatewayInfoUpdated(NDGateway gateway)
    {
        GenericNDGateway genericNDGateway = (GenericNDGateway) gateway;
        final boolean scheduleEnabled = genericNDGateway.isZEHScheduleEnabled();
        final String gatewayId = genericNDGateway.getID();
        getMainHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if(gatewayId.equals( automationViewModel.getLabel()))
                {
                    if (scheduleEnabled)
                    {
                        automationViewModel.setModeView(ScheduleDeviceHelper.ScheduleMode.AUTO);
                    }
                    else
                    {
                        automationViewModel.setModeView(ScheduleDeviceHelper.ScheduleMode.IIJ);
                    }
                }
            }
        });
    }

    /**
     * Removes the gateway from the list and unbinds the card if it was showing that gateway.
     * Listener removal happens even when there is no adapter.
     */
    @Override
    public void onGatewayRemoved(NDGateway gateway)
    {
        if (getGatewayAdapter() != null)
        {
            getGatewayAdapter().removeGateway(gateway);
            if (gateway.getID().equals(automationViewModel.getLabel()))
            {
                bindGateway(null, automationViewModel, this, this);
            }
        }
        gateway.removeStatusChangeListener(this);
        gateway.removeAccessoriesChangeListener(this);
    }

    /**
     * Accessories are passed to the card for every gateway. Listing happens only for admin
     * gateways, and only once, on the first NDStorageBattery found.
     */
    @Override
    public void onInitAccessoryList(NDGateway gateway, List<NDAccessory> accessories)
    {
        updateAccessories(gateway, accessories, automationViewModel);

        if (!ServiceAreaManager.getInstance(getContext()).isAdmin(gateway.getID()))
        {
            return;
        }

        for (NDAccessory accessory : accessories)
        {
            if (accessory instanceof NDStorageBattery)
            {
                getGatewayAdapter().addGateway(gateway);
                break;
            }
        }
    }

    /**
     * Unregisters this fragment from each gateway currently in the list, then from association
     * changes, so no callbacks arrive while paused.
     */
    @Override
    public void onPause()
    {
        for (int i = 0; i < getGatewayAdapter().getItems().size(); ++i)
        {
            NDGateway gw = getGatewayAdapter().getItems().get(i).getData();
            gw.removeStatusChangeListener(this);
            gw.removeAccessoriesChangeListener(this);
        }

        GatewayManager.getInstance(getContext()).removeAssociationChangeListener(this);

        super.onPause();
    }

    /**
     * Each resume rebuilds the gateway list from scratch through startWorker.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        startWorker();
    }

    /**
     * Stores the bound gateway ID under "target_gateway_id" so that onViewStateRestored can put it
     * back on the card.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (automationViewModel.getLabel() != null)
        {
            outState.putString("target_gateway_id", automationViewModel.getLabel());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Yields null when nothing was saved, which leaves the card with no label.
            automationViewModel.setLabel(savedInstanceState.getString("target_gateway_id"));
        }
    }

    @Override
    public void onGatewaysReloaded()
    {
    }

    @Override
    public void onCameraVideoRecorded(NDGateway gateway, long time)
    {
    }

    /**
     * Values are read on the calling thread and applied on the main thread for the bound gateway
     * only. A running watchdog forces loading and a disabled button. Otherwise the state is
     * STARTED when the schedule is enabled in AUTO mode with at least one item, or when the
     * schedule is disabled (IIJ). It is ENABLE in the other cases; for example, enabled, AUTO and
     * 0 items gives ENABLE.
     */
    @Override
    public void onZEHScheduleUpdated(NDGateway genericNDGateway, ZEHSchedule schedule)
    {
        final String gatewayId = genericNDGateway.getID();
        final String mode = schedule.getMode();
        final int itemCount = schedule.getSchedulerItems().size();
        final boolean scheduleEnabled = ((GenericNDGateway) genericNDGateway).isZEHScheduleEnabled();
        getMainHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                // Updates for any gateway other than the one on the card are dropped.
                if (!gatewayId.equals(automationViewModel.getLabel()))
                {
                    return;
                }
                ZEHScheduleTurnOnWatchDog watchDog = watchDogs.get(gatewayId);
                // A turn-on request for this gateway is still in progress
                if (watchDog != null && watchDog.isRunning())
                {
                    automationViewModel.setLoading(true);
                    automationViewModel.setTurnOnState(AllDeviceCard.TurnOnState.DISABLE);
                    return;
                }

                automationViewModel.setLoading(false);
                if (scheduleEnabled)
                {
                    if (mode.equals(ScheduleDeviceHelper.ScheduleMode.AUTO.getMode()) && itemCount > 0)
                    {
                        AppLog.debugTagged("AutomationAllDevice", genericNDGateway.getName() + " in auto mode");
                        automationViewModel.setTurnOnState(AllDeviceCard.TurnOnState.STARTED);
                    }
                    else
                    {
                        AppLog.debugTagged("AutomationAllDevice", genericNDGateway.getName() + " not in auto mode");
                        automationViewModel.setTurnOnState(AllDeviceCard.TurnOnState.ENABLE);
                    }
                }
                else
                {
                    AppLog.debugTagged("AutomationAllDevice", genericNDGateway.getName() + " in iij mode");
                    automationViewModel.setTurnOnState(AllDeviceCard.TurnOnState.STARTED);
                }
            }
        });
    }

    /**
     * Ties the empty stub, its inflated view and the learn-more button to this fragment's click
     * handler.
     */
    @Override
    public EmptyViewConfig getEmptyViewConfig()
    {
        return new EmptyViewConfig(
                R.id.fragment_dashboard_automation_tab_all_device_empty_stub,
                R.id.fragment_dashboard_automation_tab_all_device_empty_view,
                R.id.automation_empty_learn_more_tv,
                this);
    }

    /**
     * Returns whatever the recycler holds, which is null until startWorker sets an adapter.
     */
    @Override
    public GatewayListAdapter getGatewayAdapter()
    {
        return (GatewayListAdapter) gatewayRecyclerView.getAdapter();
    }

    /**
     * A new adapter replaces any previous one, so the list never keeps stale entries. Each
     * associated admin gateway whose cached accessories include a storage battery is listed, and
     * the first one found is bound to the card. If none qualifies, the empty view is shown.
     * Association listening starts last.
     */
    public void startWorker()
    {
        gatewayRecyclerView.setAdapter(new GatewayListAdapter(getContext()));
        if (getGatewayAdapter() != null)
        {
            getGatewayAdapter().setSelectListener(AutomationAllDeviceFragment.this);
        }

        boolean selectedFirstGateway = false;
        for (NDGateway gateway : GatewayManager.getInstance(getContext()).getAssociatedNDGatewayList())
        {
            if (!ServiceAreaManager.getInstance(getContext()).isAdmin(gateway.getID()))
            {
                continue;
            }
            // If has storage battery
            List<Accessory> accessorys = GatewayManager.getInstance(getContext()).getAccessoriesById(gateway.getID());
            if (accessorys != null)
            {
                for (Accessory accessory : accessorys)
                {
                    if (accessory.isStgBattery())
                    {
                        getGatewayAdapter().addGateway(gateway);
                        if (!selectedFirstGateway)
                        {
                            bindGateway(gateway, automationViewModel, this, this);
                            selectedFirstGateway = true;
                        }
                        // Stops at the first battery, so a gateway with several batteries is added
                        // only once.
                        break;
                    }
                }
            }
        }
        if (!selectedFirstGateway)
        {
            setEmptyViewVisible(true);
        }
        GatewayManager.getInstance(getContext()).addAssociationChangeListener(this);
    }

    /**
     * Wraps the smart energy card in an AllDeviceCard and sets the gateway chips to a horizontal
     * layout with spacing 5.
     */
    @Override
    protected void onViewInflated(View v)
    {
        super.onViewInflated(v);

        automationViewModel = new AllDeviceCard(getContext(), v.findViewById(R.id.fragment_dashboard_automation_tab_all_device_smart_energy_cardview));
        ImageView helpIcon = (TintableImageView) v.findViewById(R.id.fragment_dashboard_automation_tab_all_device_help_iv);
        NestedScrollView scrollView = v.findViewById(R.id.fragment_dashboard_automation_tab_all_device_scroll_view);
        gatewayRecyclerView = v.findViewById(R.id.fragment_dashboard_automation_tab_all_device_gateway_rv);
        gatewayRecyclerView.setLayoutManager(new NoPredictiveAnimLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        gatewayRecyclerView.addItemDecoration(new GridSpacingDecoration(5, GridSpacingDecoration.Orientation.HORIZONTAL));

        automationViewModel.setClickListener(AutomationAllDeviceFragment.this);

        helpIcon.setOnClickListener(AutomationAllDeviceFragment.this);
    }

    @Override
    public String getServiceName()
    {
        return "AutomationAllDevice";
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.fragment_dashboard_automation_tab_all_device;
    }

    @Override
    public int getAltLayoutRes()
    {
        return R.layout.fragment_dashboard_automation_tab_all_device_alt;
    }

    @Override
    public int getConnectionBannerId()
    {
        return R.id.fragment_dashboard_automation_tab_all_device_connection_banner;
    }

    /**
     * Moves the chip highlight and binds the gateway at newSelectedPosIndex. It then sets the
     * turn-on state from that gateway's watchdog: a running one shows the button disabled and
     * loading, otherwise loading is cleared.
     */
    @Override
    public void onChipSelectionChanged(GatewayListAdapter.GatewayViewHolder selectedViewHolder, String itemId, int newSelectedPos, int newSelectedPosIndex)
    {
        moveSelection(gatewayRecyclerView, selectedViewHolder.getAdapterPosition(), newSelectedPos, newSelectedPosIndex);

        if (getGatewayAdapter() != null)
        {
            NDGatewayImpl gateway = (GenericNDGateway) getGatewayAdapter().getItems().get(newSelectedPosIndex).getData();
            bindGateway(gateway, automationViewModel, this, this);
            // Check the watch dog is timeout or not when set turn on button status
            ZEHScheduleTurnOnWatchDog watchDog = watchDogs.get(gateway.getID());
            if (watchDog != null && watchDog.isRunning())
            {
                automationViewModel.setTurnOnState(AllDeviceCard.TurnOnState.DISABLE);
                automationViewModel.setLoading(true);
            }
            else
            {
                automationViewModel.setLoading(false);
            }
        }
        else
        {
            AppLog.debugTagged("AutomationAllDevice", "gateway tags adapter is null.");
        }
    }
}
