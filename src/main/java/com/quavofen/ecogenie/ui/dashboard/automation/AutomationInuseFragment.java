/*
 * "In use" tab. Gateways with a non-empty ZEH schedule appear as chips, and the selected gateway's
 * storage batteries are shown in a ScheduleInUseCard. onResume clears ZEHScheduleManager, shows
 * the empty view, builds a fresh chip adapter, adds status listeners to every associated gateway
 * and subscribes to association changes; onPause undoes these and clears the card's label. A chip
 * is added only when onZEHScheduleUpdated reports a non-empty schedule. It is removed when the
 * schedule becomes empty or the gateway is removed. Most callbacks compare the gateway ID with the
 * card's label before acting, and they post UI work to the main handler.
 */
package com.quavofen.ecogenie.ui.dashboard.automation;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gateway.manager.GatewayManager;
import app.log.AppLog;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.fragment.automation.sync.ZEHScheduleManager;
import com.quavofen.ecogenie.ui.dashboard.automation.inuse.ScheduleInUseCard;
import com.quavofen.ecogenie.ui.dashboard.schedule.model.ScheduleEntry;
import com.quavofen.ecogenie.ui.dashboard.schedule.status.ScheduleDeviceHelper;
import com.quavofen.ecogenie.ui.dashboard.spacing.GridSpacingDecoration;
import com.quavofen.ecogenie.widget.paging.adapter.ChipSelectAdapter;
import com.quavofen.ecogenie.widget.recyclerview.layoutmanager.NoPredictiveAnimLinearLayoutManager;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.event.zeh.ZEHSchedule;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.nd.MiriLinGateway;

import java.util.List;

import org.json.JSONException;

public class AutomationInuseFragment extends AbstractAutomationFragment
    implements GatewayManager.AccessoryAssociationListener, ChipSelectAdapter.ChipSelectListener<GatewayListAdapter.GatewayViewHolder>, NDGateway.IAccessoriesChangeListener, MiriLinGateway.INDExtendedGatewayStatusChangeListener, ScheduleInUseCard.OnAccessoryClickListener, View.OnClickListener {
  private ScheduleInUseCard presenter;
  private RecyclerView gatewayList;

  @Override
  public void onAccessoryPaired(final NDGateway gw, final NDAccessory acc) {
    // Only pairings on the gateway currently shown in the card are reflected.
    if (gw.getID().equals(presenter.getLabel())) {
      notifyAccessoryPaired(gw, acc, presenter);
    }
  }

  @Override
  public void onAccessoryRemoved(final NDGateway pGw, NDAccessory pAccessory) {
    if (pGw.getID().equals(presenter.getLabel())) {
      dispatchAccessoryRemoved(pGw, pAccessory, presenter);
    }
  }

  @Override
  public void onAvailabilityChanged(NDGateway gateway, final NDGateway.Availability state) {
    // The label is checked before posting, so availability changes for other gateways never touch
    // the banner.
    if (gateway.getID().equals(presenter.getLabel())) {
      getMainHandler().post(new Runnable() {
        @Override
        public void run() {
          // NOT_AVAILABLE and NOT_CONNECTED count as disconnected; every other state counts as
          // connected.
          if (state == NDGateway.Availability.NOT_AVAILABLE || state == NDGateway.Availability.NOT_CONNECTED) {
            setDisconnected(true);
            presenter.setConnected(false);
          } else {
            setDisconnected(false);
            presenter.setConnected(true);
          }
        }
      });
    }
  }

  @Override
  public void onCameraVideoRecorded(NDGateway pGw, long pCameraId) {

  }

  @Override
  public void onClick(View v) {
    // The empty view's start button sends the user back to the recommend page.
    if (v.getId() == R.id.automation_inuse_empty_start_tv) {
      showRecommendPage();
    }
  }

  @Override
  public void onGatewayAssociated(NDGateway gateway) {
    // Listeners are attached only once the chip adapter exists. The accessories listener is
    // attached here as well as the status listener.
    if (getGatewayAdapter() != null) {
      gateway.addStatusChangeListener(this, getWorkerHandler());
      gateway.addAccessoriesChangeListener(this, getWorkerHandler());
    }
  }

  @Override
  public void onGatewayInfoUpdated(NDGateway gateway) {
    // The flag is read before posting, and only the result is carried to the main thread.
    final boolean zehScheduleEnabled = ((GenericNDGateway) gateway).isZEHScheduleEnabled();

    if (gateway.getID().equals(presenter.getLabel())) {
      getMainHandler().post(new Runnable() {
        @Override
        public void run() {
          // With ZEH scheduling disabled, the card is forced to IIJ mode; when it is enabled, the
          // current mode is left as is.
          if (!zehScheduleEnabled) {
            presenter.applyMode(ScheduleDeviceHelper.ScheduleMode.IIJ);
          }
        }
      });
    }
  }

  @Override
  public void onGatewayRemoved(NDGateway gateway) {
    if (getGatewayAdapter() != null) {
      getGatewayAdapter().removeGateway(gateway);

      // If the removed gateway was on screen, bindGateway(null, …) falls back to the first
      // remaining chip or to the empty view.
      if (gateway.getID().equals(presenter.getLabel())) {
        bindGateway(null, presenter, this, this);
      }
    }

    // Listeners are detached even when the adapter is null.
    gateway.removeStatusChangeListener(this);
    gateway.removeAccessoriesChangeListener(this);
  }

  @Override
  public void onGatewaysReloaded() {

  }

  @Override
  public void onInitAccessoryList(NDGateway gateway, List<NDAccessory> accessories) {
    if (gateway.getID().equals(presenter.getLabel())) {
      updateAccessories(gateway, accessories, presenter);
    }
  }

  @Override
  public void onPause() {
    // Unsubscribing first stops association callbacks from re-adding listeners during teardown.
    GatewayManager.getInstance(getContext()).removeAssociationChangeListener(this);

    registerListeners(false);

    // Clearing the label means the next non-empty schedule after resuming is bound automatically.
    presenter.setLabel(null);

    super.onPause();
  }

  /**
   * Registering adds only the status listener, while unregistering removes both. The accessories
   * listener is added later by bindGateway or onGatewayAssociated.
   */
  private void registerListeners(boolean register) {
    List<NDGateway> gateways = GatewayManager.getInstance(getContext()).getAssociatedNDGatewayList();
    for (NDGateway gateway : gateways) {
      if (register) {
        gateway.addStatusChangeListener(this, getWorkerHandler());
      } else {
        gateway.removeAccessoriesChangeListener(this);
        gateway.removeStatusChangeListener(this);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // The schedule manager is reset so that it is set up again for a specific gateway in
    // onAccessoryClick.
    ZEHScheduleManager.destroyInstance();
    // The empty view stays visible until a non-empty schedule arrives and bindGateway hides it.
    setEmptyViewVisible(true);

    setupGatewayList();

    presenter.setListener(this);

    GatewayManager.getInstance(getContext()).addAssociationChangeListener(this);
  }

  @Override
  public void onZEHScheduleUpdated(final NDGateway gateway, final ZEHSchedule schedule) {
    // The log line is built from the schedule's JSON; a JSON error is only printed and does not
    // stop the update.
    try {
      AppLog.debugTagged("AutomationInuse", gateway.getName() + " onZEHScheduleUpdated()\n" + schedule.toJSON().toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    getMainHandler().post(new Runnable() {
      @Override
      public void run() {
        // A non-empty schedule adds the gateway's chip, binds it if nothing is selected, and
        // passes the schedule to the card. An empty schedule removes the chip and rebinds if that
        // gateway was shown.
        if (!schedule.isEmpty()) {
          getGatewayAdapter().addGateway(gateway);

          if (presenter.getLabel() == null) {
            // select this gateway if nothing is selected
            bindGateway(gateway, presenter, AutomationInuseFragment.this, AutomationInuseFragment.this);
          }

          // update presenter current status
          presenter.updateSchedule(gateway.getID(), schedule);
        } else {
          getGatewayAdapter().removeGateway(gateway);

          if (gateway.getID().equals(presenter.getLabel())) {
            bindGateway(null, presenter, AutomationInuseFragment.this, AutomationInuseFragment.this);
          }
        }
      }
    });
  }

  @Override
  public GatewayListAdapter getGatewayAdapter() {
    // Null until setupGatewayList has run, because the RecyclerView has no adapter before that.
    return (GatewayListAdapter) gatewayList.getAdapter();
  }

  /**
   * gatewayId must be non-null. If no chip matches, gateway stays null and bindGateway falls back
   * to the first chip or to the empty view.
   */
  public void selectGatewayById(String gatewayId) {
    NDGateway gateway = null;

    for (GatewayListAdapter.GatewayItem gw : getGatewayAdapter().getItems()) {
      if (gatewayId.equals(gw.getData().getID())) {
        gateway = gw.getData();
        break;
      }
    }

    bindGateway(gateway, presenter, this, this);
  }

  private void showRecommendPage() {
    getPagerAdapter().resetToFirstPage();
  }

  public void setupGatewayList() {
    // A new adapter is built on each call, so chips from before the last pause are dropped and
    // refilled by schedule updates.
    gatewayList.setAdapter(new GatewayListAdapter(getContext()));

    if (gatewayList.getAdapter() != null) {
      getGatewayAdapter().setSelectListener(this);
    }

    registerListeners(true);
  }

  @Override
  protected void onViewInflated(View v) {
    super.onViewInflated(v);

    presenter = new ScheduleInUseCard(getContext(), v.findViewById(R.id.fragment_dashboard_automation_tab_inuse_cardview));
    gatewayList = v.findViewById(R.id.fragment_dashboard_automation_tab_inuse_gateway_rv);
    // Horizontal chip row with 5 as the spacing passed to the decoration.
    gatewayList.setLayoutManager(new NoPredictiveAnimLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    gatewayList.addItemDecoration(new GridSpacingDecoration(5, GridSpacingDecoration.Orientation.HORIZONTAL));
  }

  @Override
  public void onChipSelectionChanged(GatewayListAdapter.GatewayViewHolder currentChipsViewHolder, String tag, int oldChipPosition, int newChipPosition) {
    // Scroll one chip past the newly selected one, then bind the selected chip's gateway.
    moveSelection(gatewayList, currentChipsViewHolder.getAdapterPosition(), oldChipPosition, newChipPosition);
    bindGateway((GenericNDGateway) currentChipsViewHolder.getData().getData(), presenter, this, this);
  }

  @Override
  public void onAccessoryClick(ScheduleEntry item) {
    if (getActivity() != null) {
      DashboardActivity fa = (DashboardActivity) getActivity();
      // The manager is initialised with the shown gateway's ID before the detail page opens. The
      // same ID and the entry key go into the arguments.
      ZEHScheduleManager.initInstance(presenter.getLabel());

      Bundle bundle = new Bundle();
      bundle.putString("gateway_id", presenter.getLabel());
      bundle.putString("accessory_id", item.key);

      ZehScheduleDetailFragment fr = new ZehScheduleDetailFragment();
      fr.setArguments(bundle);

      fa.openFragment(fr);
    }
  }

  @Override
  public EmptyViewConfig getEmptyViewConfig() {
    // This fragment is the click listener, so the start button is handled in onClick.
    return new EmptyViewConfig(R.id.fragment_dashboard_automation_tab_inuse_empty_stub,
        R.id.fragment_dashboard_automation_tab_inuse_empty_view, R.id.automation_inuse_empty_start_tv, this);
  }

  @Override
  public String getServiceName() {
    return "AutomationInuse";
  }

  @Override
  public int getLayoutResId() {
    return R.layout.fragment_dashboard_automation_tab_inuse;
  }

  @Override
  public int getAltLayoutRes() {
    return R.layout.fragment_dashboard_automation_tab_inuse_alt;
  }

  @Override
  public int getConnectionBannerId() {
    return R.id.fragment_dashboard_automation_tab_inuse_connection_banner;
  }
}
