/*
 * Keeps the live state of one dashboard card bound to an accessory on a gateway. Listener
 * callbacks set gateway, accessory and camera connection flags, and each change goes to the list
 * listener as a numeric code. setListening(true) registers for callbacks and replays any saved
 * snapshot. setListening(false) unregisters and, for types accepted by isValidCardType while
 * service discovery is started, saves a snapshot. A snapshot with both gateway and accessory
 * connected delays the disconnected look: a 15-second check on the main looper is cancelled if the
 * accessory reports connected first. A separate 15-second timeout ends loading if nothing else
 * does.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.gateway.manager.GatewayManager;
import app.model.Accessory;
import app.log.AppLog;
import com.quavofen.ecogenie.widget.paging.ListItem;
import com.quavofen.ecogenie.widget.paging.ThreadSafeList;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;

import java.util.List;

/**
 * DATA is the concrete subclass compared in the diff methods; T is the accessory type handed to
 * onAccessoryAttached and onAccessoryDetached.
 */
public abstract class BaseCardData<DATA extends BaseCardData, T extends NDAccessory> extends ListItem<DATA> implements NDAccessory.IStatusChangeListener, NDGateway.INDGatewayStatusChangeListener {

  /**
   * Selects which flag setSourceConnected writes and which change code it sends.
   */
  private enum ConnectionSource {
    Gateway,
    Accessory,
    Camera
  }

  /**
   * Mutable connection flags, all false until a callback sets them; saveCardState stores a copy so
   * this live instance can keep changing.
   */
  public static class ConnectionState {
    private boolean gatewayConnected = false;
    private boolean cameraConnected = false;
    private boolean accessoryConnected = false;

    public boolean isAccessoryConnected() {
      return accessoryConnected;
    }

    public boolean isCameraConnected() {
      return cameraConnected;
    }

    public boolean isGatewayConnected() {
      return gatewayConnected;
    }

    public void setAccessoryConnected(boolean accessoryConnected) {
      this.accessoryConnected = accessoryConnected;
    }

    public void setCameraConnected(boolean cameraConnected) {
      this.cameraConnected = cameraConnected;
    }

    public void setGatewayConnected(boolean gatewayConnected) {
      this.gatewayConnected = gatewayConnected;
    }

    /** Both the gateway and the accessory are connected. */
    public boolean isConnected() {
      return gatewayConnected && accessoryConnected;
    }

    /**
     * isAvailable and isPaired both read only the accessory flag, while isReady reads only the
     * gateway flag.
     */
    public boolean isAvailable() {
      return accessoryConnected;
    }

    public boolean isPaired() {
      return accessoryConnected;
    }

    public boolean isReady() {
      return gatewayConnected;
    }

    public boolean isCameraReady() {
      return cameraConnected;
    }

    /** The camera of a connected gateway can be reached. */
    public boolean isOnline() {
      return gatewayConnected && cameraConnected;
    }
  }

  private Context context;
  private String accessoryId = null;

  protected T accessory;
  protected GenericNDGateway gateway;

  private Handler handler;

  private boolean started = false;

  /**
   * Live flags, written by setSourceConnected and directly by onAvailabilityChanged.
   */
  private ConnectionState connectionState = new ConnectionState();
  /**
   * Starts true, so a new card counts as loading until setLoading(false) or markInitialized runs;
   * only setLoading(true) posts the timeout, so this initial value has none.
   */
  private boolean loading = true;
  /**
   * Snapshot from the last saveCardState; null when none was taken, or after the connection check
   * or an accessory update cleared it.
   */
  private CardState savedState;
  private int cardType = -2;

  /**
   * Set once by markInitialized and never cleared; notifyLoading sends nothing before it is set,
   * and setLoading and restoreCardState branch on it.
   */
  private boolean initialized = false;

  /**
   * The accessory itself is bound later through updateAccessory; until then getAccessoryId falls
   * back to the id given here.
   */
  public BaseCardData(Context context, int cardType, GenericNDGateway gateway, String accessoryId) {
    this.context = context;
    this.cardType = cardType;
    this.gateway = gateway;
    setAccessoryId(accessoryId);
  }

  private void clearSavedState() {
    savedState = null;
  }

  private ConnectionState copyConnectionState() {
    ConnectionState copy = new ConnectionState();
    copy.setGatewayConnected(getConnectionState().isGatewayConnected());
    copy.setAccessoryConnected(getConnectionState().isAccessoryConnected());
    copy.setCameraConnected(getConnectionState().isCameraConnected());
    return copy;
  }

  public boolean isInitialized() {
    return initialized;
  }

  @Override
  public int getViewType() {
    return cardType;
  }

  @Override
  public boolean areItemsTheSame(DATA oldItem, DATA newItem) {
    return isSameCard(oldItem, newItem);
  }

  /**
   * Callback method for state saving
   */
  public void onStateSaved(CardState state) {

  }

  /**
   * Title shown on the card.
   */
  public String getTitle() {
    return "リビングのCube";
  }

  /**
   * Called when the card stops listening to the accessory
   */
  public abstract void onAccessoryDetached(T accessory);

  /**
   * Called when the card starts listening to the accessory
   */
  public abstract void onAccessoryAttached(T accessory, Handler handler);

  /**
   * Called when the accessory is removed or destroyed
   */
  @Override
  public void onAccessoryDestroy(NDAccessory accessory) {

  }

  /**
   * Save the connection state of this card and stop the pending checks
   */
  public void saveCardState() {
    if (isValidCardType()) {
      // A new snapshot is taken only while GatewayManager reports service discovery started;
      // otherwise any earlier savedState is left in place.
      if (GatewayManager.getInstance(getContext()).isServiceDiscoveryStarted()) {
        AppLog.debugTagged("BaseCardData", "ServiceDiscoveryStarted:\nCardType: " + getViewType() + ", card stop listen callback");
        // The snapshot holds a copy of the ConnectionState, so later connection changes do not
        // alter what it reports.
        savedState = new CardState(copyConnectionState(), getViewType());
        onStateSaved(savedState);
      } else {
        AppLog.debugTagged("BaseCardData", "ServiceDiscoveryStopped:\nCardType: " + getViewType() + ", card stop listen callback");
      }

      // Cancels a pending connection check, but passes false so the snapshot just taken survives
      // for restoreState.
      removeConnectionCheck(false);

      // Ends loading, which also cancels a pending loading timeout.
      setLoading(false);
    }
  }

  /**
   * Call this method when the data is ready to display
   */
  public void markInitialized() {
    if (!initialized) {
      initialized = true;
    }

    // Runs even when already initialized, so a repeat call still stops the spinner and its
    // timeout.
    setLoading(false);
  }

  /**
   * Whether this card type saves and restores its connection state
   */
  private boolean isValidCardType() {
    // Types -3, -2, -1, 5 and 6 never save or restore a snapshot and never report a pending
    // connection check.
    int cardType = getViewType();
    return cardType != -3 &&
        cardType != -2 &&
        cardType != -1 &&
        cardType != 5 &&
        cardType != 6;
  }

  /**
   * Remove connection check runnable
   */
  private void removeConnectionCheck(boolean removePendingSavedState) {
    AppLog.debugTagged("BaseCardData", this + "\n CardType: " + getViewType() + ",  removeConnectionCheckRunnable.");
    // Removing a runnable that was never posted does nothing, so this runs unconditionally.
    mainHandler.removeCallbacks(connectionCheckRunnable);
    connectionCheckPosted = false;

    if (removePendingSavedState) {
      clearSavedState();
    }
  }

  /**
   * Restore the card
   */
  public void restoreCardState(CardState savedState) {
    AppLog.debugTagged("BaseCardData", this + "\n CardType: " + getViewType() + ", onCardStateRestored()");

    // Only a snapshot with both gateway and accessory connected gets the delayed check. A missing
    // snapshot, or one lacking either flag (for example gateway true, accessory false), shows the
    // spinner on an uninitialized card and leaves an initialized one as it is.
    if (savedState == null ||
        !savedState.connectionState.isGatewayConnected() ||
        !savedState.connectionState.isAccessoryConnected()) {

      if (!isInitialized()) {
        // Show progress bar
        setLoading(true);
      }

    } else {

      // Start connection check
      postConnectionCheck();
    }
  }

  /**
   * Post the runnable that checks the connection to the accessory or gateway after a delay
   */
  private void postConnectionCheck() {
    // The flag keeps repeated restores or disconnect callbacks from stacking several runnables; it
    // is reset when the runnable runs or is removed.
    if (!connectionCheckPosted) {
      AppLog.debugTagged("BaseCardData", this + "\n CardType: " + getViewType() + ",  postConnectionCheckRunnable.");
      connectionCheckPosted = true;
      // If no accessory update cancels it within 15 seconds, the runnable clears the snapshot and
      // pushes the current flags to the view.
      mainHandler.postDelayed(connectionCheckRunnable, 15000);
    }
  }

  /**
   * Start or stop listening to the accessory and the gateway
   */
  public synchronized void setListening(boolean listen) {
    // Nothing else in the class is synchronized, so this only serializes concurrent setListening
    // calls, including the one made from updateAccessory.
    if (listen) {
      started = true;

      // Initialize data, always update listeners
      if (accessory != null) {
        accessory.addStatusChangeListener(this, handler);

        // Bind the accessory
        onAccessoryAttached(accessory, handler);
      }

      if (gateway != null) {
        gateway.addStatusChangeListener(this, handler);
      }

      // Restore of the data
      restoreState();

    } else {
      // Cleared before unregistering, so updateAccessory, which checks started, stops
      // re-registering this card.
      started = false;

      if (accessory != null) {
        accessory.removeStatusChangeListener(this);

        onAccessoryDetached(accessory);
      }

      if (gateway != null) {
        gateway.removeStatusChangeListener(this);
      }

      // Update the card state
      saveCardState();
    }
  }

  /**
   * For reset the tile state
   */
  public void notifyReset() {
    if (getListener() != null) {
      getListener().onPositionChanged(65535);
    }
  }

  /**
   * Adjust the loading state of the card view (usually indicated by a spinner of progress bar)
   */
  public void setLoading(boolean loading) {
    // Every call notifies the listener with 65531, even when the value does not change.
    this.loading = loading;

    // Set the loading indicator
    if (getListener() != null) {
      getListener().onPositionChanged(65531);
    }

    if (loading) {
      // Only one timeout is posted per loading period; a second setLoading(true) does not extend
      // it.
      if (!loadingTimeoutPosted) {
        AppLog.debugTagged("BaseCardData", this + "\n CardType: " + getViewType() + ",  postLoadingTimeoutRunnable.");
        loadingTimeoutPosted = true;
        mainHandler.postDelayed(loadingTimeoutRunnable, 15000);
      }

    } else {
      loadingTimeoutPosted = false;
      mainHandler.removeCallbacks(loadingTimeoutRunnable);

      // An uninitialized card that stops loading, whether by timeout or otherwise, also sends 301
      // through notifyAdapter.
      if (!isInitialized()) {
        notifyAdapter(301);
      }
    }
  }

  protected boolean isContentChanged(DATA oldOne, DATA newOne) {
    // A null accessory name on either side always counts as changed, whereas computeChanges adds
    // no code for it.
    return !oldOne.getGatewayDisplayName().equals(newOne.getGatewayDisplayName()) ||
        oldOne.getAccessoryName() == null || newOne.getAccessoryName() == null ||
        !oldOne.getAccessoryName().equals(newOne.getAccessoryName());
  }

  public void restoreState() {
    if (isValidCardType()) {
      restoreCardState(savedState);
    }
  }

  /**
   * Forwards a change code to the list listener, if one is set. Code 65532 from
   * setSourceConnected, the connection check or a lost gateway is dropped for every card type
   * except 6.
   */
  public void notifyChange(int messageId) {
    // The camera state change only goes to camera cards
    if (messageId == 65532 && getViewType() != 6) {
      return;
    }
    if (getListener() != null) {
      getListener().onPositionChanged(messageId);
    }
  }

  protected ThreadSafeList<Integer> computeChanges(DATA oldOne, DATA newOne) {
    ThreadSafeList<Integer> changes = new ThreadSafeList<>();
    // Both cards need a gateway, since getGatewayDisplayName dereferences it. Each differing field
    // adds one code: a renamed gateway and accessory give [65528, 65525], and no differences give
    // an empty list.
    if (!oldOne.getGatewayDisplayName().equals(newOne.getGatewayDisplayName())) {
      changes.add(65528);
    }

    if ((oldOne.getAccessoryName() != null && newOne.getAccessoryName() != null) && !oldOne.getAccessoryName().equals(newOne.getAccessoryName())) {
      changes.add(65525);
    }

    return changes;
  }

  public boolean isAccessoryId(String accessoryId) {
    // A card whose id is null returns false for any argument.
    return getAccessoryId() != null && this.accessoryId.equals(accessoryId);
  }

  /**
   * Update the accessory bound to the card data
   */
  public void updateAccessory(NDGateway gateway, T accessory, Handler handler) {
    // The handler is stored even when nothing is re-registered, so a later setListening(true) uses
    // it.
    this.handler = handler;
    // Old listeners are removed only when the object actually changes; passing the same accessory
    // or gateway keeps its registration.
    if (started && handler != null) {
      if (this.accessory != null && this.accessory != accessory) {
        this.accessory.removeStatusChangeListener(this);
      }
      if (this.gateway != null && this.gateway != gateway) {
        this.gateway.removeStatusChangeListener(this);
      }
    }
    // A null accessory keeps the previous accessoryId, so getAccessoryId still falls back to it.
    this.accessory = accessory;
    if (this.accessory != null) {
      setAccessoryId(this.accessory.getID());
    }
    // The gateway must be a GenericNDGateway or null, or this cast throws.
    this.gateway = (GenericNDGateway) gateway;
    // Only a started card with a handler re-registers here and replays restoreState; otherwise the
    // next setListening(true) does it.
    if (started && handler != null) {
      setListening(true);
    }
  }

  /**
   * Ends the loading state 15 seconds after setLoading(true) posted it.
   */
  private Runnable loadingTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      AppLog.debugTagged("BaseCardData", this + "\n CardType: " + getViewType() + ", run loadingTimeoutRunnable.");
      setLoading(false);
    }
  };

  private Runnable connectionCheckRunnable = new Runnable() {
    @Override
    public void run() {
      AppLog.debugTagged("BaseCardData", this + "\n CardType: " + getViewType() + ", run connectionCheckRunnable.");
      // Cleared first so a later restore or disconnect can post a fresh check.
      connectionCheckPosted = false;

      // With the snapshot gone, a following disconnect notifies at once instead of deferring
      // again.
      clearSavedState();
      setLoading(false);
      notifyLoading(false);

      // Sends the three connection codes so the view picks up the current flags; 65532 still
      // reaches only type 6 cards.
      notifyChange(65534);
      notifyChange(65533);
      notifyChange(65532);
    }
  };

  public String getAccessoryId() {
    // The bound accessory's id takes precedence over the stored one.
    if (accessory != null) {
      return accessory.getID();
    }
    return accessoryId;
  }

  public void setAccessoryId(String accessoryId) {
    this.accessoryId = accessoryId;
  }

  public T getAccessory() {
    return accessory;
  }

  public String getAccessoryName() {
    if (accessory != null) {
      return accessory.getName();
    } else {
      // Without a bound accessory, searches the accessories GatewayManager returns for
      // getHostId(). It returns the name of the first one whose hostId equals getAccessoryId(), or
      // null if none matches.
      List<Accessory> accessories = GatewayManager.getInstance(getContext()).getAccessoriesById(getHostId());
      if (accessories != null) {
        for (Accessory a : accessories) {
          if (a.hostId.equals(getAccessoryId())) {
            return a.getName();
          }
        }
      }
    }

    return null;
  }

  public Accessory getAccessoryInfo() {
    return GatewayManager.getInstance(getContext()).findAccessory(getAccessoryId());
  }

  public ConnectionState getConnectionState() {
    return connectionState;
  }

  public Context getContext() {
    return context;
  }

  public GenericNDGateway getGateway() {
    return gateway;
  }

  public String getGatewayDisplayName() {
    return gateway.getDisplayName();
  }

  public String getHostId() {
    if (accessory != null) {
      return accessory.getHostID();
    } else {
      // Without an accessory, the host id is the gateway's own id; it is null when neither is
      // bound.
      NDGatewayImpl impl = gateway;
      if (impl != null) {
        return impl.getID();
      }
    }
    return null;
  }

  public Handler getHandler() {
    return handler;
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }

  public boolean isLoaded() {
    return loading;
  }

  /** The field set by setLoading holds whether the card is loading. */
  public boolean isLoading() {
    return loading;
  }

  /** An initialized card shows no big loading panel. */
  public boolean isLoadingSuppressed() {
    return isInitialized();
  }

  /** A card listens to its accessory while its view is attached. */
  public void setAttached(boolean attached) {
    setListening(attached);
  }

  public boolean isConnectionCheckPending() {
    if (isValidCardType()) {
      return connectionCheckPosted;
    }
    return false;
  }

  public void notifyAdapter(int param) {
    if (getListener() != null) {
      getListener().onPositionChanged(param);
    }
  }

  public void notifyLoading(boolean loading) {
    // Sends nothing until markInitialized has run; after that it sends 65530 for true and 65529
    // for false.
    if (isInitialized()) {
      if (loading) {
        notifyAdapter(65530);
      } else {
        notifyAdapter(65529);
      }
    }
  }

  /**
   * Guard flags for the two delayed runnables, which are both posted on mainHandler.
   */
  private boolean loadingTimeoutPosted = false;
  private boolean connectionCheckPosted = false;
  /**
   * Bound to the main looper, so both delayed runnables run on the UI thread whichever thread
   * posted them. Instance initializers run before the constructor body, so it exists by the first
   * call.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  public void onAccessoryInfoUpdated(NDAccessory ndAccessory) {
    AppLog.debugTagged("BaseCardData", this + " onAccessoryInfoUpdated, accessory: " + ndAccessory.getName()
       + " isConnect: " + ndAccessory.isConnected());
    // Parsed as (no snapshot and not initialized) or accessory disconnected. For example, an
    // initialized card with no snapshot whose accessory reports connected takes the else branch.
    if (savedState == null && !isInitialized() || !ndAccessory.isConnected() ) {
      AppLog.debugTagged("BaseCardData", this + "\n CardType: " + getViewType() + ", no cached state or accessory not connected and data not initialized.");

    } else {
      // A connected report ends a pending loading timeout first. Only when none is pending does it
      // cancel the connection check and clear the snapshot.
      if (loadingTimeoutPosted) {
        AppLog.debugTagged("BaseCardData", this + "\n CardType: " + getViewType() + ", onAccessoryInfoUpdated, removeLoadingTimeout.");
        setLoading(false);
      } else if (connectionCheckPosted) {
        AppLog.debugTagged("BaseCardData", this + "\n CardType: " + getViewType() + ", onAccessoryInfoUpdated, removeConnectionCheck.");
        removeConnectionCheck(true);
      }
    }

    // Runs on every path, so the accessory flag and code 65533 always follow the report.
    setSourceConnected(ConnectionSource.Accessory, ndAccessory.isConnected());
  }

  /**
   * Update the the connection state of the gateway, accessory or camera, connected or not
   */
  public void setSourceConnected(ConnectionSource source, boolean connected) {
    // Each branch sets one flag and sends its code: gateway 65534, accessory 65533, camera 65532.
    switch (source) {
      case Gateway:
        getConnectionState().setGatewayConnected(connected);
        notifyChange(65534);
        break;
      case Accessory:
        getConnectionState().setAccessoryConnected(connected);
        notifyChange(65533);
        break;
      case Camera:
        getConnectionState().setCameraConnected(connected);
        notifyChange(65532);
        break;
    }
  }

  private void updateCameraState(GenericNDGateway gateway) {
    // A remote gateway's camera counts as connected unless cameraStreamingPort equals 554; a local
    // gateway's camera always counts as connected.
    if (gateway.isRemote()) {
      if (gateway.cameraStreamingPort != 554) {
        setSourceConnected(ConnectionSource.Camera, true);
      } else {
        setSourceConnected(ConnectionSource.Camera, false);
      }
    } else {
      setSourceConnected(ConnectionSource.Camera, true);
    }
  }

  @Override
  public void onAvailabilityChanged(NDGateway ndGateway, NDGateway.Availability availability) {
    // Availability values other than these three are ignored.
    switch (availability) {
      case READY_TO_USE:
        setSourceConnected(ConnectionSource.Gateway, true);
        updateCameraState((GenericNDGateway) ndGateway);
        break;
      case NOT_AVAILABLE:
      case NOT_CONNECTED:
        // The flags are cleared through the setters rather than setSourceConnected, so no codes go
        // out yet; the branch below decides when they do.
        getConnectionState().setGatewayConnected(false);
        getConnectionState().setAccessoryConnected(false);
        getConnectionState().setCameraConnected(false);

        // A snapshot showing gateway and accessory connected defers the codes by up to 15 seconds
        // through the connection check, so an accessory reconnect reported in time cancels them.
        if (savedState != null
            && savedState.connectionState.isGatewayConnected()
            && savedState.connectionState.isAccessoryConnected()) {
          AppLog.debugTagged("BaseCardData", this + "\n CardType: " + getViewType() + ", has savedState, onAvailabilityChanged: " + availability);
          postConnectionCheck();

        } else {
          AppLog.debugTagged("BaseCardData", this + "\n CardType: " + getViewType() + ", no savedState, onAvailabilityChanged: " + availability);
          notifyChange(65534);
          notifyChange(65533);
          notifyChange(65532);
        }
        break;
    }

  }

  @Override
  public void onGatewayInfoUpdated(NDGateway ndGateway) {
    if (getListener() != null) {
      // 65528 is the same code computeChanges uses for a changed gateway display name.
      getListener().onPositionChanged(65528);
    }
    updateCameraState((GenericNDGateway) ndGateway);
  }

  public void release() {
    // Stops listening, which may save a snapshot, before dropping the handler.
    setListening(false);
    handler = null;
  }

  /**
   * Compare to card and check if they are the same
   */
  public boolean isSameCard(DATA oldCard, DATA newCard) {
    // Cards match only with equal view types and equal non-null accessory and host ids; a card
    // with a null id matches no card, not even itself.
    return oldCard.getViewType() == newCard.getViewType() &&
        oldCard.getAccessoryId() != null && newCard.getAccessoryId() != null &&
        oldCard.getAccessoryId().equals(newCard.getAccessoryId()) &&
        oldCard.getHostId() != null && newCard.getHostId() != null &&
        oldCard.getHostId().equals(newCard.getHostId());
  }
}
