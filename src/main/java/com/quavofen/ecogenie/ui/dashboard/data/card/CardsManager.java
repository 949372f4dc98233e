/*
 * Base for a dashboard list manager that turns gateway and accessory events into calls on its
 * subclass and adapter. attachLifecycle stores the callback handler and observes the owner. On
 * resume the subclass is started and this object registers as status and accessory-list listener
 * on every gateway GatewayManager lists as associated. On pause it is stopped and unregistered.
 * Pairing and removal are filtered through isSupported, and initial lists go to
 * onAccessoriesLoaded, or to onAccessoryGone with a null accessory when empty.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card;

import android.content.Context;
import android.os.Handler;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import app.gateway.manager.GatewayManager;
import app.log.AppLog;
import com.quavofen.ecogenie.application.NDLifecycleObserver;
import com.quavofen.ecogenie.widget.paging.adapter.BaseRecyclerAdapter;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;

import java.util.List;

public abstract class CardsManager<ADAPTER extends BaseRecyclerAdapter> implements NDGateway.INDGatewayStatusChangeListener, NDGateway.IAccessoriesChangeListener, GatewayManager.AccessoryAssociationListener {
  private Handler handler;
  private Context context;
  private boolean resumed = false;
  private ADAPTER adapter;

  public CardsManager(Context context) {
    // Keeps the application context, so the manager does not hold on to an activity.
    this.context = context.getApplicationContext();
    // createAdapter runs during construction, before subclass field initializers, so an
    // implementation must not rely on subclass fields.
    adapter = createAdapter();

    // Association changes are observed from construction on, independent of the lifecycle.
    GatewayManager.getInstance(context).addAssociationChangeListener(this);
  }

  public abstract void startWithHandler(Handler handler);

  protected abstract boolean isSupported(NDAccessory accessory);

  public abstract void onAccessoryAdded(NDGateway gateway, NDAccessory accessory);

  public abstract void onAccessoryGone(NDGateway gateway, NDAccessory accessory);

  public abstract void onAccessoriesLoaded(NDGateway gateway, List<NDAccessory> accessories);

  public abstract ADAPTER createAdapter();

  public abstract void onStopped();

  public abstract void refresh();

  public Context getContext() {
    return context;
  }

  public Handler getHandler() {
    return handler;
  }

  public boolean isResumed() {
    return resumed;
  }

  @Override
  public void onGatewaysReloaded() {
    refresh();
  }

  @Override
  public void onAccessoryPaired(NDGateway gateway, NDAccessory accessory) {
    if (isSupported(accessory)) {
      onAccessoryAdded(gateway, accessory);
    } else {
      AppLog.debugTagged("CardsManager", accessory + " is not support on " + this);
    }
  }

  @Override
  public void onAccessoryRemoved(NDGateway gateway, NDAccessory accessory) {
    if (isSupported(accessory)) {
      onAccessoryGone(gateway, accessory);
    } else {
      AppLog.debugTagged("CardsManager", accessory + " is not support on " + this);
    }
  }

  @Override
  public void onGatewayAssociated(NDGateway gateway) {
    // A gateway associated while paused is not registered here; updateListeners picks it up on the
    // next resume.
    if (isResumed()) {
      gateway.addStatusChangeListener(this, handler);
      gateway.addAccessoriesChangeListener(this, handler);
    }
  }

  @Override
  public void onGatewayRemoved(NDGateway gateway) {
    gateway.removeStatusChangeListener(this);
    gateway.removeAccessoriesChangeListener(this);
    // A null accessory is passed here, as onInitAccessoryList does for an empty list.
    onAccessoryGone(gateway, null);
  }

  @Override
  public void onAvailabilityChanged(NDGateway gateway, NDGateway.Availability availability) {

  }


  @Override
  public void onGatewayInfoUpdated(NDGateway gateway) {

  }

  @Override
  public void onInitAccessoryList(NDGateway gateway, List<NDAccessory> accessoryList) {
    AppLog.debugTagged("CardsManager", "Gateway: " + gateway.getName() + "[" + gateway.getID() + "]");
    for (NDAccessory accessory : accessoryList) {
      AppLog.debugTagged("CardsManager", "\taccessory: " + accessory.getName() + "[" + accessory.getID() + "]");
    }

    // An empty list goes to onAccessoryGone with a null accessory instead of onAccessoriesLoaded.
    if (accessoryList.size() > 0) {
      onAccessoriesLoaded(gateway, accessoryList);
    } else {
      onAccessoryGone(gateway, null);
    }
  }

  private void setResumed(boolean resumed) {
    this.resumed = resumed;
    // The subclass is started or stopped before gateway listeners are added or removed.
    if (resumed) {
      startWithHandler(handler);
    } else {
      onStopped();
    }
    updateListeners(resumed);
  }

  public ADAPTER getAdapter() {
    return adapter;
  }

  public void attachLifecycle(LifecycleOwner owner, Handler handler) {
    this.handler = handler;
    owner.getLifecycle().addObserver(new NDLifecycleObserver() {

      @Override
      public void onPause() {
        super.onPause();
        // The observer removes itself on the first pause, so later resumes arrive only after
        // attachLifecycle is called again.
        owner.getLifecycle().removeObserver(this);
        setResumed(false);
      }

      @Override
      public void onResume() {
        super.onResume();
        setResumed(true);
      }
    });
  }

  protected void updateListeners(boolean add) {
    // Only gateways currently associated are touched; a removed one already unregistered in
    // onGatewayRemoved.
    for (NDGateway gateway : GatewayManager.getInstance(context).getAssociatedNDGatewayList()) {
      if (add) {
        gateway.addStatusChangeListener(this, handler);
        gateway.addAccessoriesChangeListener(this, handler);
      } else {
        gateway.removeStatusChangeListener(this);
        gateway.removeAccessoriesChangeListener(this);
      }
    }
  }

  public void addScrollListener(RecyclerView recyclerView) {
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Each scroll state change is passed to the adapter.
        adapter.updateSelection(newState);
      }
    });
  }
}
