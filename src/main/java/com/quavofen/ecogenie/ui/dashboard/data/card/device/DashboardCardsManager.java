/*
 * Keeps one shared, ordered list of dashboard cards in line with gateway and accessory callbacks
 * and hands it to a ControlCardAdapter. There is a camera card per gateway with a connected camera
 * and streaming enabled, a sensor card per NDBeep accessory, and a placeholder when the list is
 * empty. Most callbacks change the list while holding lock and then call refreshView, which fixes
 * the placeholder and submits the list only while resumed. Construction seeds the list from
 * GatewayManager, and refresh drops the singleton so that the next getInstance builds it again.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.device;

import android.content.Context;
import android.os.Handler;

import app.gateway.manager.GatewayManager;
import app.gateway.manager.PermissionChecker;
import app.model.Accessory;

import com.quavofen.ecogenie.ui.dashboard.adapter.ControlCardAdapter;
import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.ui.dashboard.data.card.CardsManager;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.accessory.device.beep.NDBeep;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DashboardCardsManager extends CardsManager<ControlCardAdapter> {
    /**
     * Created lazily by getInstance; refresh sets it back to null.
     */
    private static DashboardCardsManager instance;
    /**
     * Returned directly by getCards, so the adapter and callers see this same list object.
     */
    private List<BaseCardData> cards = new ArrayList<>();
    private final Object lock = new Object();

    private DashboardCardsManager(Context context) {
        super(context);
        // Runs without lock and without refreshView, so no placeholder exists until the first
        // refresh.
        loadCardsFromGateways();
    }

    public static DashboardCardsManager getInstance(Context context) {
        if (instance == null) {
            instance = new DashboardCardsManager(context);
        }
        return instance;
    }

    @Override
    public void refresh() {
        // Only turns listening off on the current cards; the next getInstance call reloads
        // everything from GatewayManager.
        onStopped();
        instance = null;
    }

    @Override
    protected boolean isSupported(NDAccessory accessory) {
        // Camera cards come from gateway callbacks, not accessories, so NDBeep is the only
        // accessory type that gets a card.
        if (accessory instanceof NDBeep) {
            return true;
        } else {
            return false;
        }
    }

    public List<BaseCardData> getCards() {
        return cards;
    }

    @Override
    public void onGatewayInfoUpdated(NDGateway gateway) {
        // A gateway without a connected camera has its camera card removed.
        if (gateway.isCameraConnected()) {
            addGatewayCard(gateway);
        } else {
            removeGatewayCard(gateway);
        }
    }

    @Override
    public void onGatewayRemoved(NDGateway gateway) {
        // Camera cards are removed here, after the superclass has handled the removal.
        super.onGatewayRemoved(gateway);
        removeGatewayCard(gateway);
    }

    @Override
    public ControlCardAdapter createAdapter() {
        return new ControlCardAdapter();
    }

    @Override
    public void onAccessoriesLoaded(NDGateway gateway, List<NDAccessory> accessories) {
        synchronized (lock) {
            // A null list skips the matching step, but the view is still refreshed below.
            if (accessories != null && accessories.size() >= 0) {
                // For each accessory, either initialize a new card or bind the accessory to
                // the existing card
                for (NDAccessory accessory : accessories) {
                    if (isSupported(accessory)) {
                        boolean addNew = true;
                        // The loop does not stop at the first match, so every card with this
                        // accessory id is rebound.
                        for (BaseCardData card : getCards()) {
                            if (card.isAccessoryId(accessory.getID())) {
                                card.updateAccessory(gateway, accessory, getHandler());
                                addNew = false;
                            }
                        }

                        if (addNew) {
                            // createCards returns cards already bound to the gateway and
                            // accessory.
                            getCards().addAll(createCards(gateway, accessory));
                        }
                    }
                }

                // Remove any old cards with accessory-id that no longer belongs to gateway
                List<BaseCardData> removedCards = new ArrayList<>();
                for (BaseCardData card : getCards()) {
                    // Only accessory cards owned by this gateway are checked; camera cards and
                    // cards with a null host id are kept.
                    if ( card instanceof CameraCard || card.getHostId() == null || !card.getHostId().equals(gateway.getID()) ) {
                        continue;
                    }
                    boolean found = false;
                    for (NDAccessory accessory : accessories) {
                        if (isSupported(accessory) && card.getAccessoryId().equals(accessory.getID())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        removedCards.add(card);
                    }
                }
                // Matches are gathered first and removed afterwards, because removing from an
                // ArrayList during a for-each loop throws ConcurrentModificationException. Each
                // card is released before it is removed.
                for (BaseCardData c : removedCards) {
                    c.release();
                }
                getCards().removeAll(removedCards);
            }
            refreshView();
        }
    }

    public void removeGatewayCard(NDGateway gateway) {
        synchronized (lock) {
            for (BaseCardData card : getCards()) {
                if (card instanceof CameraCard &&
                    card.getHostId().equals(gateway.getID())) {
                    // Removing is safe here only because the loop breaks straight after it; only
                    // the first matching camera card is removed.
                    getCards().remove(card);
                    refreshView();
                    break;
                }
            }
        }
    }

    @Override
    public void onAccessoryAdded(NDGateway gateway, NDAccessory accessory) {
        synchronized (lock) {
            // The new cards are created and bound before the check, and they are kept only if no
            // existing card has one of their accessory ids. For example, when a card for accessory
            // "A" exists and "A" is added again, the list stays as it was.
            List<BaseCardData> cards = createCards(gateway, accessory);
            boolean addNewCards = true;
            for (BaseCardData card : getCards()) {
                // Cards without an accessory id, such as camera and placeholder cards, cannot
                // clash.
                if (card.getAccessoryId() == null) {
                    continue;
                }

                for (BaseCardData newCard : cards) {
                    if (card.getAccessoryId().equals(newCard.getAccessoryId())) {
                        addNewCards = false;
                        break;
                    }
                }

                if (!addNewCards) {
                    break;
                }
            }

            if (addNewCards) {
                getCards().addAll(cards);
            }
            refreshView();
        }
    }

    @Override
    public void onAccessoryGone(NDGateway gateway, NDAccessory accessory) {
        synchronized (lock) {
            // Remove all cards for a gateway.
            if (accessory == null) {
                // Do not remove the placeholder and camera cards.
                Iterator<BaseCardData> cardIter = getCards().iterator();
                while (cardIter.hasNext()) {
                    BaseCardData card = cardIter.next();
                    // View types -3 and 6 are the placeholder and camera cards, which this branch
                    // always keeps.
                    if ((card.getViewType() != -3) &&
                        card.getViewType() != 6) {
                        if ((gateway == null) || card.getHostId().equals(gateway.getID())) {
                            card.release();
                            cardIter.remove();
                        }
                    }
                }
            } else {
                Iterator<BaseCardData> cardIter = getCards().iterator();
                while (cardIter.hasNext()) {
                    BaseCardData card = cardIter.next();
                    // Matches only by accessory id, whatever the gateway argument is.
                    if ((card.getAccessoryId() != null) && card.getAccessoryId().equals(accessory.getID())) {
                        card.release();
                        cardIter.remove();
                    }
                }
            }
            refreshView();
        }
    }

    @Override
    public void onStopped() {
        synchronized (lock) {
            for (BaseCardData card : getCards()) {
                // Cards stay in the list and are not released; only listening stops.
                card.setListening(false);
            }
        }
    }

    @Override
    public void startWithHandler(Handler handler) {
        synchronized (lock) {
            for (BaseCardData card : getCards()) {
                // Every card gets the same handler before the list is submitted.
                card.setHandler(handler);
            }
            // The view refresh runs inside the lock.
            refreshView();
        }
    }

    public void addGatewayCard(NDGateway gateway) {
        synchronized (lock) {
            // An existing camera card for the gateway is rebound instead of duplicated; the early
            // return skips refreshView.
            for (BaseCardData card : getCards()) {
                if (card instanceof CameraCard &&
                        card.getHostId().equals(gateway.getID())) {
                    ((CameraCard) card).bindGateway(gateway);
                    return;
                }
            }

            // If camera streaming is disabled, createCards returns an empty list and only the view
            // is refreshed.
            getCards().addAll(createCards(gateway, null));
            refreshView();
        }
    }

    private ArrayList<BaseCardData> createCards(NDGateway gateway, NDAccessory device) {
        ArrayList<BaseCardData> cards = new ArrayList<>();
        // A null device asks for the gateway's camera card.
        if (device == null) {
            // Show the camera card only if camera streaming is enabled for the gateway.
            if (PermissionChecker.isFeatureEnabled(getContext(),
                    gateway.getID(), PermissionChecker.Feature2.CAMERA_STREAM)) {
                cards = createCameraCards((GenericNDGateway) gateway);
            }
        } else if (device instanceof NDBeep) {
            cards = createSensorCards((GenericNDGateway) gateway, device.getID());
        }

        for (BaseCardData card : cards) {
            // For camera cards, device is null here.
            card.updateAccessory(gateway, device, getHandler());
        }

        return cards;
    }

    private ArrayList<BaseCardData> createSensorCards(GenericNDGateway gateway, String accessoryId) {
        ArrayList<BaseCardData> cards = new ArrayList<>();
        cards.add(new BeepSensorCard(getContext(), gateway, accessoryId));
        return cards;
    }

    private void ensurePlaceholderCard() {
        // An empty list gets one placeholder. When the list has more than one card, every
        // placeholder is removed; for example, [placeholder, sensor] becomes [sensor]. A single
        // card, placeholder or not, is left alone.
        if (getCards().size() == 0) {
            getCards().add(new PlaceholderCard(getContext()));
        } else if (getCards().size() > 1) {
            Iterator<BaseCardData> cardIter = getCards().iterator();
            while (cardIter.hasNext()) {
                BaseCardData card = cardIter.next();
                if (card instanceof PlaceholderCard) {
                    cardIter.remove();
                }
            }
        }
    }

    private ArrayList<BaseCardData> createCameraCards(GenericNDGateway gateway) {
        ArrayList<BaseCardData> cards = new ArrayList<>();
        cards.add(new CameraCard(getContext(), gateway));
        return cards;
    }

    private void loadCardsFromGateways() {
        // Unlike createCards, cards built here are not passed to updateAccessory.
        for (NDGateway gateway : GatewayManager.getInstance(getContext()).getAssociatedNDGatewayList()) {
            if (gateway.isCameraConnected()) {
                // Check for camera stream feature.
                if (PermissionChecker.isFeatureEnabled(getContext(),
                        gateway.getID(), PermissionChecker.Feature2.CAMERA_STREAM)) {
                    getCards().addAll(createCameraCards((GenericNDGateway)gateway));
                }
            }

            List<Accessory> accessories = GatewayManager.getInstance(getContext()).getAccessories(gateway);
            if (accessories != null) {
                for (Accessory accessory : accessories) {
                    if (accessory.isBeepHt()) {
                        // One BeepSensorCard is added for each accessory with isBeepHt, and
                        // accessory.hostId is given as its accessory id.
                        getCards().addAll(createSensorCards((GenericNDGateway)gateway, accessory.hostId));
                    }
                }
            }
        }
    }

    private void refreshView() {
        ensurePlaceholderCard();
        // While not resumed, the list is still updated but the adapter keeps its old items until a
        // later refresh.
        if (isResumed()) {
            getAdapter().submitItems(getCards());
        }
    }
}
