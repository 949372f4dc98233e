/*
 * Base for the automation tabs that show the storage-battery accessories of one selected gateway.
 * Each onResume starts a background HandlerThread that receives gateway callbacks, plus a
 * main-thread Handler used to post list changes. Each onPause quits that thread. bindGateway
 * chooses the gateway to show: the one given, else the adapter's first chip, else the empty view.
 * It stores that gateway's ID as the list view's label and registers listeners on the worker
 * handler. The add, remove and replace helpers keep only storage batteries, turn them into
 * ScheduleEntry items of ID and name, and post the change to the list on the main thread.
 */
package com.quavofen.ecogenie.ui.dashboard.automation;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.gateway.manager.GatewayManager;
import app.model.Accessory;
import app.ui.base.BaseFragment;
import com.quavofen.ecogenie.ui.dashboard.automation.inuse.AccessoryListView;
import com.quavofen.ecogenie.ui.dashboard.schedule.model.ScheduleEntry;
import com.quavofen.ecogenie.ui.dashboard.schedule.status.ScheduleDeviceHelper;
import com.quavofen.ecogenie.ui.devicesetting.layout.ConnectionStatusBanner;
import com.quavofen.ecogenie.widget.paging.adapter.ChipSelectAdapter;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.nd.MiriLinGateway;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAutomationFragment extends BaseFragment implements ChipSelectAdapter.ChipSelectListener<GatewayListAdapter.GatewayViewHolder> {

  /**
   * Created together with the worker in startWorker, so it is null until the first onResume; every
   * post made through getMainHandler relies on that.
   */
  private Handler mainHandler;

  private Handler workerHandler;

  /**
   * Non-null only between onResume and onPause; startWorker uses it to avoid creating a second
   * thread.
   */
  private HandlerThread workerThread;

  private AutomationMainFragment.AutomationPagerAdapter pagerAdapter;

  /**
   * Last gateway passed to bindGateway, cast to the concrete class whose listener methods take a
   * Handler.
   */
  private GenericNDGateway gateway;

  /**
   * Stays null unless both getConnectionBannerId and getAltLayoutRes are positive, in which case
   * setDisconnected does nothing.
   */
  private ConnectionStatusBanner connectionBanner;

  /**
   * Resource IDs for the empty state: the ViewStub, the view it inflates to, and the button inside
   * it that gets clickListener.
   */
  class EmptyViewConfig {
    int stubId;
    int viewId;
    int buttonId;
    View.OnClickListener clickListener;

    EmptyViewConfig(final int stubId, final int viewId, final int buttonId, final View.OnClickListener clickListener) {
      this.stubId = stubId;
      this.viewId = viewId;
      this.buttonId = buttonId;
      this.clickListener = clickListener;
    }
  }

  /**
   * Ignores anything that is not a storage battery, builds an entry from the accessory's ID and
   * name, and posts its removal to the main thread.
   */
  protected void dispatchAccessoryRemoved(final NDGateway pGw, final NDAccessory accessory, final AccessoryListView listView) {
    if (!ScheduleDeviceHelper.isStorageBattery(accessory)) {
      return;
    }

    final ScheduleEntry remove = toAutomationItem(accessory);

    getMainHandler().post(new Runnable() {
      @Override
      public void run() {
        listView.removeItem(remove);
      }
    });
  }

  /**
   * Converts the app-side accessory records kept by GatewayManager; an empty input gives an empty
   * list.
   */
  protected List<ScheduleEntry> convertLibraryAccessories(List<Accessory> accessories) {
    List<ScheduleEntry> data = new ArrayList<>(0);

    for (Accessory acc : accessories) {
      if (!acc.isStgBattery()) {
        continue;
      }

      data.add(toAutomationItem(acc));
    }
    return data;
  }

  /**
   * Same filtering as convertLibraryAccessories, but for live library accessories, tested through
   * ScheduleDeviceHelper.
   */
  protected List<ScheduleEntry> convertAccessories(List<NDAccessory> accessories) {
    List<ScheduleEntry> data = new ArrayList<>(0);

    for (NDAccessory acc : accessories) {
      if (!ScheduleDeviceHelper.isStorageBattery(acc)) {
        continue;
      }

      data.add(toAutomationItem(acc));
    }
    return data;
  }

  protected void setDisconnected(boolean disconnect) {
    if (connectionBanner != null) {
      // Only the disconnected case supplies a title; reconnecting just switches the banner status
      // back to CONNECTED.
      if (disconnect) {
        this.connectionBanner.showStatus(R.string.str_settings_cube_status_app_disconnect_title, ConnectionStatusBanner.ConnectionStatus.DISCONNECT);
      } else {
        this.connectionBanner.setStatus(ConnectionStatusBanner.ConnectionStatus.CONNECTED);
      }
    }
  }

  private final View.OnClickListener faqClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      openUrl(getString(R.string.hyperlink_device_list_faq));
    }
  };

  /**
   * Requires getView() to be non-null. The stub is found only until it has been inflated; after
   * that, the inflated view is found by viewId. Showing inflates the stub if it is still there and
   * wires the button. Hiding does nothing if the stub was never inflated.
   */
  protected void setEmptyViewVisible(boolean show) {
    EmptyViewConfig config = getEmptyViewConfig();
    ViewStub emptyStub = getView().findViewById(config.stubId);
    View emptyView = getView().findViewById(config.viewId);

    if (show) {
      if (emptyStub != null) {
        emptyView = emptyStub.inflate();
      }
      TextView startButton = emptyView.findViewById(config.buttonId);
      emptyView.setVisibility(View.VISIBLE);
      startButton.setOnClickListener(config.clickListener);
    } else {
      if (emptyView != null) {
        emptyView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onPause() {
    // The worker is quit before the superclass pause, so no gateway callbacks are handled on it
    // after this point.
    stopWorker();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Handlers are created after the superclass resume, so subclasses that call super.onResume()
    // first can post to them.
    startWorker();
  }

  private void startWorker() {
    if (workerThread == null) {
      // The thread name carries the subclass's service name, which keeps the workers of the two
      // tabs apart.
      workerThread = new HandlerThread("automation_tag_" + getServiceName());
      workerThread.start();
      workerHandler = new Handler(workerThread.getLooper());
      mainHandler = new Handler(Looper.getMainLooper());
    }
  }

  public abstract GatewayListAdapter getGatewayAdapter();


  protected final Handler getMainHandler() {
    return mainHandler;
  }

  protected final Handler getWorkerHandler() {
    return workerHandler;
  }

  public void setPagerAdapter(AutomationMainFragment.AutomationPagerAdapter adapter) {
    this.pagerAdapter = adapter;
  }

  public AutomationMainFragment.AutomationPagerAdapter getPagerAdapter() {
    return pagerAdapter;
  }

  @Override
  protected void onViewInflated(View v) {
    if (getConnectionBannerId() > 0 && getAltLayoutRes() > 0) {
      connectionBanner = new ConnectionStatusBanner(v.findViewById(getConnectionBannerId()), getAltLayoutRes());
      connectionBanner.setClickListener(faqClickListener);
    }
  }

  /**
   * Three cases: a given gateway is bound; a null gateway falls back to the adapter's first item
   * by recursion; with no items, the label is cleared and the empty view is shown. Example: null
   * with two chips rebinds to chip 0, and null with zero chips shows the empty view.
   */
  protected void bindGateway(NDGateway gw, AccessoryListView listView, MiriLinGateway.INDExtendedGatewayStatusChangeListener statusChangeListener, NDGateway.IAccessoriesChangeListener accessoriesChangeListener) {
    if (gw != null) {
      setEmptyViewVisible(false);

      getGatewayAdapter().selectGateway(gw.getID());
      // The label holds the bound gateway ID, and every callback compares incoming gateway IDs
      // against it.
      listView.setLabel(gw.getID());
      gateway = (GenericNDGateway) gw;

      // Locally stored accessories are shown before the listeners are added, so live callbacks can
      // replace them afterwards.
      refreshAccessories(gateway, listView);

      // Passing the worker handler makes these listeners run on the background thread rather than
      // the main thread.
      gateway.addStatusChangeListener(statusChangeListener, getWorkerHandler());
      gateway.addAccessoriesChangeListener(accessoriesChangeListener, getWorkerHandler());
    } else if (getGatewayAdapter().getItems().size() > 0) {
      setEmptyViewVisible(false);

      bindGateway(getGatewayAdapter().getItems().get(0).getData(), listView, statusChangeListener, accessoriesChangeListener);
    } else {
      listView.setLabel(null);

      setEmptyViewVisible(true);
    }
  }

  protected void updateAccessories(final NDGateway gw, List<NDAccessory> accessories, final AccessoryListView listView) {
    // Updates for a gateway other than the shown one are dropped. An empty result posts nothing,
    // so the list keeps its previous items.
    if (gw.getID().equals(listView.getLabel())) {
      final List<ScheduleEntry> data = convertAccessories(accessories);

      if (data.size() > 0) {
        getMainHandler().post(new Runnable() {
          @Override
          public void run() {
            listView.setItems(data);
          }
        });
      }
    }
  }

  // Scrolls one item further in the direction the selection moved.
  protected void moveSelection(RecyclerView listView, int currentCategoryIndex, int oldCategoryIndex, int newCategoryIndex) {
    if (listView != null && listView.getLayoutManager() != null && listView.getAdapter() != null) {
      // Example: moving from chip 1 to chip 2 with current position 2 of 5 items scrolls to 3. At
      // the last index the position is left unchanged. Moving back from position 0 stays at 0.
      if (oldCategoryIndex < newCategoryIndex) {
        if (currentCategoryIndex + 1 < listView.getAdapter().getItemCount()) {
          currentCategoryIndex += 1;
        }
      } else {
        if (currentCategoryIndex - 1 >= 0) {
          currentCategoryIndex -= 1;
        }
      }

      listView.getLayoutManager().scrollToPosition(currentCategoryIndex);
    }
  }

  private void stopWorker() {
    if (workerThread != null) {
      // quitSafely lets messages that are already due finish. Clearing the reference lets the next
      // startWorker build a new thread and new handlers.
      workerThread.quitSafely();
      workerThread = null;
    }
  }

  public abstract EmptyViewConfig getEmptyViewConfig();

  // Shows the locally known accessories while the gateway is not ready to use.
  protected void refreshAccessories(NDGateway gateway, final AccessoryListView listView) {
    // Accessories that GatewayManager has stored for this gateway ID, which may be null.
    List<Accessory> libAccs = GatewayManager.getInstance(getContext()).getAccessoriesById(gateway.getID());

    // When the gateway is READY_TO_USE, the stored list is skipped and the live accessory
    // callbacks fill the list instead.
    if (gateway.getAvailability() == NDGateway.Availability.READY_TO_USE || libAccs == null) {
      return;
    }

    final List<ScheduleEntry> accessories = convertLibraryAccessories(libAccs);
    if (accessories.size() > 0) {
      getMainHandler().post(new Runnable() {
        @Override
        public void run() {
          listView.setItems(accessories);
        }
      });
    }
  }

  /**
   * The entry key is the accessory ID, which onAccessoryClick later passes on as accessory_id.
   */
  protected ScheduleEntry toAutomationItem(NDAccessory accessory) {
    return new ScheduleEntry(accessory.getID(), accessory.getName());
  }

  protected ScheduleEntry toAutomationItem(Accessory accessory) {
    return new ScheduleEntry(accessory.getId(), accessory.getName());
  }

  public abstract int getConnectionBannerId();

  public abstract int getAltLayoutRes();

  /**
   * Mirrors dispatchAccessoryRemoved: non-batteries are ignored, and the new entry is added on the
   * main thread.
   */
  protected void notifyAccessoryPaired(final NDGateway gw, final NDAccessory acc, final AccessoryListView listView) {
    if (!ScheduleDeviceHelper.isStorageBattery(acc)) {
      return;
    }

    final ScheduleEntry item = toAutomationItem(acc);

    getMainHandler().post(new Runnable() {
      @Override
      public void run() {
        listView.addItem(item);
      }
    });
  }
}
