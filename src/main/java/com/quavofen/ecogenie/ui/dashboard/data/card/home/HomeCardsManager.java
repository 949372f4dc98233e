/*
 * Keeps one shared set of dashboard card data, builds it from gateway accessories, and chooses
 * which cards the dashboard adapter shows. Cards are created per accessory type, first from
 * GatewayManager's stored accessories at construction, then from accessory callbacks that add,
 * update, release or remove cards under cardsLock. After each change, reloadShowList merges the
 * cards with the per-user positions saved by PositionLoader into showList, appends a sized
 * HomeCard, and submits the result to the adapter while resumed. Living-room demo cards are added
 * only while no EnergyBaseCard exists and the demo preference allows it. Creating smart-meter or
 * PWD-board cards turns that preference off and drops cards of view type 100 or 101.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.home;

import android.content.Context;
import android.os.Handler;

import app.log.AppLog;
import app.log.AppPrefs;
import app.account.session.UserAccountManager;
import app.gateway.manager.GatewayManager;
import app.model.Accessory;

import com.quavofen.ecogenie.ui.dashboard.adapter.CardListAdapter;
import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.ui.dashboard.data.card.CardsManager;
import com.quavofen.ecogenie.ui.dashboard.data.card.home.storagebattery.StorageBatteryCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.EnergyBaseCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.pwdboard.PWDBoardCardA;
import com.quavofen.ecogenie.ui.dashboard.data.card.pwdboard.PWDBoardCardB;
import com.quavofen.ecogenie.ui.dashboard.data.card.pwdboard.PWDBoardCardC;
import com.quavofen.ecogenie.ui.dashboard.data.card.smartmeter.SmartMeterCardA;
import com.quavofen.ecogenie.ui.dashboard.data.card.smartmeter.SmartMeterCardB;
import com.quavofen.ecogenie.ui.dashboard.data.card.smartmeter.SmartMeterCardC;
import com.quavofen.ecogenie.ui.dashboard.data.card.environment.OmronEnvCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.environment.OmronRbtCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.energy.livingroom.LivingRoomCardA;
import com.quavofen.ecogenie.ui.dashboard.data.card.energy.livingroom.LivingRoomCardB;
import com.quavofen.ecogenie.ui.dashboard.data.card.home.thermopixi.ThermoPixiCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.solar.SolarPowerCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.waterheater.WaterHeaterCardData;
import com.quavofen.ecogenie.ui.dashboard.devicelist.PositionLoader;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.limited.pwdboard.NDPWDBoard;
import com.mirilin.lib.accessory.device.limited.solarpanel.NDSolarPowerPanel;
import com.mirilin.lib.accessory.device.limited.stgbattery.NDStorageBattery;
import com.mirilin.lib.accessory.device.limited.waterheater.NDElecWaterHeater;
import com.mirilin.lib.accessory.device.omron.NDOmronEnvSensor;
import com.mirilin.lib.accessory.device.omron.NDOmronRbtSensor;
import com.mirilin.lib.accessory.device.pixi.NDThermoPixi;
import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class HomeCardsManager extends CardsManager<CardListAdapter> {

    private static final String DEBUG_TAG = "HomeCardsManager";
    /**
     * Built lazily by getInstance and set back to null by refresh, so the next getInstance builds
     * a new manager from scratch.
     */
    private static HomeCardsManager instance;

    /**
     * Where both locks are held, cardsLock is always taken before showListLock (reloadShowList is called
     * with cardsLock held).
     */
    private final Object cardsLock = new Object();
    /**
     * Guards the contents of showList: loadShowList rebuilds it and startWithHandler walks it
     * while holding this lock.
     */
    private final Object showListLock = new Object();
    /**
     * The ordered cards handed to the adapter: stored-visible cards, then newly seen cards, then
     * the HomeCard when one is added.
     */
    private List<BaseCardData> showList = new ArrayList<>();
    /**
     * Every card this manager owns, including hidden ones and the living-room cards; showList is
     * always drawn from it.
     */
    private List<BaseCardData> cards = new ArrayList<>();
    /**
     * Replaced by a fresh list on every addManagementCards call, so it holds only the living-room
     * cards that call added and is empty when the call returns early.
     */
    private List<BaseCardData> extraCards;

    /**
     * Created on the first loadShowList and reused after that.
     */
    private PositionLoader storage;

    private HomeCardsManager(Context context) {
        super(context);
        // loadCards must run first, because addManagementCards decides whether to add living-room
        // cards by scanning the loaded cards for an EnergyBaseCard.
        loadCards();
        addManagementCards();
    }

    public static HomeCardsManager getInstance(Context context) {
        // Only the first caller's context is used; later calls ignore their argument until refresh
        // clears the instance.
        if (instance == null) {
            instance = new HomeCardsManager(context);
        }
        return instance;
    }

    private ArrayList<BaseCardData> createCardsForAccessory(NDGateway gateway, NDAccessory accessory) {
        ArrayList<BaseCardData> newCards = new ArrayList<>();

        // Chooses the card set by accessory class; an unsupported accessory falls through every
        // branch and yields an empty list.
        if (accessory instanceof NDSmartMeter) {
            newCards = createSmartMeterCards(gateway, accessory.getID());
        } else if (accessory instanceof NDOmronEnvSensor) {
            newCards = createOmronEnvSensorCards(gateway, accessory.getID());
        } else if (accessory instanceof NDOmronRbtSensor) {
            newCards = createOmronRbtSensorCards(gateway, accessory.getID());
        } else if (accessory instanceof NDThermoPixi) {
            newCards = createThermoPixiCards(gateway, accessory.getID());
        } else if (accessory instanceof NDElecWaterHeater) {
            newCards = createElecWaterHeaterCards(gateway, accessory.getID());
        } else if (accessory instanceof NDStorageBattery) {
            newCards = createStorageBatteryCards(gateway, accessory.getID());
        } else if (accessory instanceof NDSolarPowerPanel) {
            newCards = createSolarPanelCards(gateway, accessory.getID());
        } else if (accessory instanceof NDPWDBoard) {
            newCards = createPwdBoardCards(gateway, accessory.getID());
        }

        for (BaseCardData card:newCards
             ) {
            // New cards are bound to the live accessory and to the current handler before they
            // join the card list.
            card.updateAccessory(gateway, accessory, getHandler());
        }

        return newCards;
    }

    private ArrayList<BaseCardData> createSolarPanelCards(NDGateway gateway, String id) {
        ArrayList<BaseCardData> solarCards = new ArrayList<BaseCardData>();
        solarCards.add(new SolarPowerCard(getContext(), (GenericNDGateway)gateway, id));
        return solarCards;
    }

    /**
     * Runs only from the constructor, without cardsLock. Unlike the callback path, it picks card
     * types from model checks on stored Accessory records, keys cards by hostId, and gives them no
     * updateAccessory call.
     */
    private void loadCards() {
        for (NDGateway gateway:GatewayManager.getInstance(getContext()).getAssociatedNDGatewayList()) {
            List<Accessory> accessories = GatewayManager.getInstance(getContext()).getAccessories(gateway);

            AppLog.debug("generateCardDataList(): " + gateway.getName() + ", accessory size:" + (accessories == null ? 0 : accessories.size()));

            if (accessories != null) {
                for (Accessory accessory : accessories) {
                    {
                        AppLog.debug(accessory.getName() + ": " + accessory.getModel());
                    }

                    if (accessory.isSmartMeter()) {
                        getCards().addAll(createSmartMeterCards(gateway, accessory.hostId));
                    } else if (accessory.isTwoJcieBl01()) {
                        getCards().addAll(createOmronEnvSensorCards(gateway,accessory.hostId));
                    } else if (accessory.isTwoJcieBu01()) {
                        getCards().addAll(createOmronRbtSensorCards(gateway, accessory.hostId));
                    } else if (accessory.isPixiHt()) {
                        getCards().addAll(createThermoPixiCards(gateway,accessory.hostId));
                    } else if (accessory.isElecWaterHeater()) {
                        getCards().addAll(createElecWaterHeaterCards(gateway,accessory.hostId));
                    } else if (accessory.isSolarPw()) {
                        getCards().addAll(createSolarPanelCards(gateway, accessory.hostId));
                    } else if (accessory.isStgBattery()) {
                        getCards().addAll(createStorageBatteryCards(gateway, accessory.hostId));
                    } else if (accessory.isPwdBoard()) {
                        getCards().addAll(createPwdBoardCards(gateway, accessory.hostId));
                    }
                }
            }
        }
    }

    private void addManagementCards() {
        extraCards = new ArrayList<>();

        // After a manual logout the demo preference is not checked at all; otherwise the current
        // user's canShowDemoCard flag must be set, or nothing is added.
        if (!AppPrefs.isManualLogout(getContext())) {
            String userId = UserAccountManager.getInstance(getContext()).getUserId();
            if (!AppPrefs.canShowDemoCard(getContext(), userId)) {
                return;
            }
        }

        // the living room cards are only added while no energy card exists
        boolean noEnergyCard = true;
        for (BaseCardData card : getCards()
                ) {
            if (card instanceof EnergyBaseCard) {
                noEnergyCard = false;
                break;
            }
        }
        // Any EnergyBaseCard in the list suppresses both living-room cards.
        if (!noEnergyCard) {
            return;
        }

            // B is added before A, so B comes first in cards and in any newly appended show order.
            LivingRoomCardB livingRoomCardB = new LivingRoomCardB(getContext());
            getCards().add(livingRoomCardB);
            extraCards.add(livingRoomCardB);

            LivingRoomCardA livingRoomCardA = new LivingRoomCardA(getContext());
            getCards().add(livingRoomCardA);
            extraCards.add(livingRoomCardA);

    }

    /**
     * Reconciles stored positions with the cards. Example: stored items (5,"a",shown),
     * (5,"b",hidden), (7,"z"); cards (5,"a"), (5,"b"), (9,"c"). Then "a" is shown, "b" is matched
     * but hidden, "z" has no card and is removed from storage, and "c" is new, so it is saved and
     * appended. The result is [a, c] plus a Small HomeCard.
     */
    private void loadShowList() {
        if (storage == null) {
            storage = new PositionLoader(getContext(), PositionLoader.Screen.DASHBOARD);
        }
        List<PositionLoader.PositionItem> list = null;
        try {
            String userId = UserAccountManager.getInstance(getContext()).getUserId();
            AppLog.debugTagged(DEBUG_TAG, "load userIdentityId: " + userId);
            // If this throws, the lock block below is skipped and showList keeps its earlier
            // contents.
            list = storage.loadForUser(userId);

            synchronized (showListLock) {
                if (showList == null) {
                    showList = new ArrayList<>();
                } else {
                    showList.clear();
                }

                if (list != null) {
                    List<PositionLoader.PositionItem> removeList = new ArrayList<>();
                    for (PositionLoader.PositionItem item : list) {
                        boolean found = false;

                        for (BaseCardData card : getCards()
                                ) {
                            // Cards with a negative view type or no accessory id never match a
                            // stored item, so this pass never shows them.
                            if (card.getViewType() >= 0 && card.getAccessoryId() != null) {
                                if ((item.getType() == card.getViewType()) && (item.getId().equals(card.getAccessoryId()))) {
                                    found = true;
                                    if (item.isShow()) {
                                        showList.add(card);
                                    }
                                    break;
                                }
                            }
                        }

                        if (!found) {
                            removeList.add(item);
                        }
                    }

                    // Stored items with no matching card are deleted so they are not matched again
                    // on later loads.
                    if (removeList.size() > 0) {
                        for (PositionLoader.PositionItem item : removeList
                                ) {
                            storage.removeItem(item);
                        }
                    }

                    for (BaseCardData card : getCards()
                            ) {
                        // A card missing from the stored list is saved to storage and shown by
                        // default, after the stored-order cards.
                        if (card.getViewType() >= 0 && card.getAccessoryId() != null) {
                            boolean found = false;

                            for (PositionLoader.PositionItem item : list
                                    ) {
                                if (item.getType() == card.getViewType() && item.getId().equals(card.getAccessoryId())) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                storage.addCardData(card);
                                showList.add(card);
                            }
                        }
                    }

                    // The HomeCard is added only when not manually logged out, and only on this
                    // non-null path. Size: Small if any card is shown, FullScreenWithEdit if cards
                    // exist but all are hidden, FullScreen if there are none.
                    if (!AppPrefs.isManualLogout(getContext())) {
                        HomeCard homeCard = new HomeCard(getContext());
                        if (showList.size() >= 1) {
                            homeCard.setSize(HomeCard.CardSize.Small);
                        } else if (getCards().size() > 0) {
                            homeCard.setSize(HomeCard.CardSize.FullScreenWithEdit);
                        } else {
                            homeCard.setSize(HomeCard.CardSize.FullScreen);
                        }
                        showList.add(homeCard);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Callers hold cardsLock here, and loadShowList then takes showListLock, which keeps the lock
     * order stated above. Nothing is rebuilt or submitted while the manager is not resumed.
     */
    private void reloadShowList() {
        if (isResumed()) {
            loadShowList();

            getAdapter().submitItems(showList);
        }
    }

        @Override
    public void onAccessoryGone(NDGateway gateway, NDAccessory accessory) {
        synchronized (cardsLock) {
            // A null accessory means the whole gateway, or every gateway when gateway is also
            // null, has gone.
            if (accessory == null) {
                Iterator<BaseCardData> iter = getCards().iterator();
                while (iter.hasNext()) {
                    BaseCardData card = iter.next();

                    // Cards of view type -1 are never removed by this method.
                    if (card.getViewType() == -1) continue;

                    // Cards of view type 100 or 101 are removed whatever the gateway; other cards
                    // are removed when gateway is null or when their host id matches the gateway's
                    // id.
                    if (gateway == null ||
                            card.getViewType() == 101 ||
                            card.getViewType() == 100 ||
                            gateway.getID().equals(card.getHostId())) {
                        card.release();
                        iter.remove();
                    }
                }
                // Runs after the removals, so the living-room cards can come back once no
                // EnergyBaseCard is left.
                addManagementCards();
            } else {
                Iterator<BaseCardData> iter = getCards().iterator();
                while (iter.hasNext()) {
                    BaseCardData card = iter.next();

                    if (card.getViewType() == -1) continue;

                    // Removes every card bound to this accessory id, such as all three cards of a
                    // smart meter.
                    if (accessory.getID().equals(card.getAccessoryId())) {
                        card.release();
                        iter.remove();
                    }
                }
                addManagementCards();
            }

            reloadShowList();
        }
    }

    @Override
    public void onStopped() {
        // Each card saves its state before it stops listening.
        synchronized (cardsLock) {
            for (BaseCardData card : getCards()) {
                card.saveCardState();
                card.setListening(false);
            }
        }
    }

    @Override
    public void refresh() {
        // Stops every card, then drops the singleton; this object keeps its cards but is no longer
        // returned by getInstance.
        onStopped();

        instance = null;
    }

    public List<BaseCardData> getCards() {
        return cards;
    }

    public List<BaseCardData> getExtraCards() {
        return extraCards;
    }

    /**
     * The demo flag is cleared before the lock is taken, even when no card is removed. Returns
     * true if at least one card of view type 100 or 101 was removed. Java locks are reentrant, so
     * calls made while cardsLock is already held do not block.
     */
    public boolean clearUserCards() {
        boolean isRemoved = false;
        String userId = UserAccountManager.getInstance(getContext()).getUserId();
        AppPrefs.setCanShowDemoCard(getContext(), userId, false);
        synchronized (cardsLock) {
            Iterator<BaseCardData> iter = getCards().iterator();
            while (iter.hasNext()) {
            BaseCardData card = iter.next();
            if (card.getViewType() == 100
                    || card.getViewType() == 101) {
                iter.remove();
                isRemoved = true;
            }
        }
    }
        return isRemoved;
    }

    private ArrayList<BaseCardData> createElecWaterHeaterCards(NDGateway gateway, String id) {
        ArrayList<BaseCardData> cards = new ArrayList<BaseCardData>();
        cards.add(new WaterHeaterCardData(getContext(), (GenericNDGateway)gateway, id));
        return cards;
    }

    @Override
    public CardListAdapter createAdapter() {
        return new CardListAdapter();
    }

    private ArrayList<BaseCardData> createSmartMeterCards(NDGateway gateway, String id) {
        // Adding a smart meter turns off demo cards for the current user and removes cards of view
        // type 100 or 101.
        clearUserCards();

        ArrayList<BaseCardData> cards = new ArrayList<BaseCardData>();

        // The B, C, A order is kept in cards and in any newly appended show order.
        cards.add(new SmartMeterCardB(getContext(), (GenericNDGateway)gateway, id));
        cards.add(new SmartMeterCardC(getContext(), (GenericNDGateway)gateway, id));
        cards.add(new SmartMeterCardA(getContext(), (GenericNDGateway)gateway, id));

        return cards;
    }

    private ArrayList<BaseCardData> createThermoPixiCards(NDGateway gateway, String id) {
        ArrayList<BaseCardData> cards = new ArrayList<BaseCardData>();

        cards.add(new ThermoPixiCard(getContext(), (GenericNDGateway)gateway, id));

        return cards;
    }

    @Override
    public void onAccessoriesLoaded(NDGateway gateway, List<NDAccessory> accessories) {
        synchronized (cardsLock) {
            // Unsupported accessories neither create cards nor protect cards from the removal pass
            // below.
            for (NDAccessory accessory:accessories) {
                if (!isSupported(accessory)) {
                    continue;
                }

                boolean needCreate = true;
                // Every card with this accessory id is updated, so one accessory with several
                // cards refreshes all of them; new cards are made only when none match.
                for (BaseCardData card:getCards()) {
                    if (card.isAccessoryId(accessory.getID())) {
                        card.updateAccessory(gateway, accessory, getHandler());
                        needCreate = false;
                    }
                }

                if (needCreate) {
                    ArrayList<BaseCardData> newCards = createCardsForAccessory(gateway, accessory);
                    getCards().addAll(newCards);
                    reloadShowList();
                }
            }

            // Second pass: drops this gateway's cards whose accessory is no longer among the
            // supported accessories in the loaded list.
            List<BaseCardData> removeCardList = new ArrayList<>();
            for (BaseCardData card:getCards()
                 ) {

                // Cards with no host id, or bound to another gateway, are kept and only logged.
                if (card.getHostId() == null) {
                    AppLog.warn(DEBUG_TAG, "getHostId is null "+ card);
                    continue;
                }

                if (!card.getHostId().equals(gateway.getID())) {
                    AppLog.warn(DEBUG_TAG, "getHostId is not target gatewayId: " + card);
                    continue;
                }

                boolean inGateway = false;
                for (NDAccessory accessory:accessories
                     ) {

                    if (!isSupported(accessory)) {
                        continue;
                    }

                    if (card.getAccessoryId().equals(accessory.getID())) {
                        inGateway = true;
                        break;
                    }
                }

                if (!inGateway) {
                    AppLog.warn(DEBUG_TAG,"need RemoveCard: " + card);
                    removeCardList.add(card);
                } else {
                    AppLog.warn(DEBUG_TAG,card+ "is exist");
                }

            }

            // Removed cards are released before they leave the list.
            if (removeCardList.size() > 0) {
                for (BaseCardData card:removeCardList
                     ) {
                    card.release();
                }
                getCards().removeAll(removeCardList);

                reloadShowList();
            }
            // Runs even when nothing was added or removed, so updated cards are shown again.
            reloadShowList();
        }
    }

    private ArrayList<BaseCardData> createStorageBatteryCards(NDGateway gateway, String id) {
        ArrayList<BaseCardData> cards = new ArrayList<BaseCardData>();
        cards.add(new StorageBatteryCard(getContext(), (GenericNDGateway)gateway, id));
        return cards;
    }

    private ArrayList<BaseCardData> createOmronRbtSensorCards(NDGateway gateway, String id) {
        ArrayList<BaseCardData> cards = new ArrayList<BaseCardData>();

        cards.add(new OmronRbtCard(getContext(), (GenericNDGateway)gateway, id));

        return cards;
    }

    private ArrayList<BaseCardData> createPwdBoardCards(NDGateway gateway, String id) {
        clearUserCards();

        ArrayList<BaseCardData> cards = new ArrayList<BaseCardData>();

        cards.add(new PWDBoardCardB(getContext(), (GenericNDGateway)gateway, id));
        cards.add(new PWDBoardCardC(getContext(), (GenericNDGateway) gateway, id));
        cards.add(new PWDBoardCardA(getContext(), (GenericNDGateway)gateway, id));
        return cards;
    }

    @Override
    public void startWithHandler(Handler handler) {
        synchronized (cardsLock) {
            // The show list is rebuilt first, so the handler goes to the cards that are shown now.
            reloadShowList();
        }

        synchronized (showListLock) {
            AppLog.debugTagged(DEBUG_TAG, "onActivated(), showList size: " + showList.size());
            for (BaseCardData card:showList
                 ) {
                // Only shown cards get the handler and restore their state; hidden cards are left
                // as they were.
                card.setHandler(handler);
                card.restoreState();
            }
        }
    }


    @Override
    public void onAccessoryAdded(NDGateway gateway, NDAccessory accessory) {
        synchronized (cardsLock) {
            // Unlike onAccessoriesLoaded, this does not check whether cards for this accessory id
            // already exist.
            ArrayList<BaseCardData> newCards = createCardsForAccessory(gateway, accessory);
            getCards().addAll(newCards);
            reloadShowList();
        }
    }

    private ArrayList<BaseCardData> createOmronEnvSensorCards(NDGateway gateway, String id) {
        ArrayList<BaseCardData> cards = new ArrayList<BaseCardData>();
        cards.add(new OmronEnvCard(getContext(), (GenericNDGateway)gateway, id));
        return cards;
    }

    /**
     * Returns the first card matching both view type and accessory id, or null when none matches.
     */
    public BaseCardData findCard(int cardType, String accessoryId) {
        synchronized (cardsLock) {
            for (BaseCardData card : getCards()) {
                if (card.getViewType() == cardType
                        && card.getAccessoryId().equals(accessoryId)) {
                    return card;
                }
            }
            return null;
        }
    }

    @Override
    protected boolean isSupported(NDAccessory accessory) {
        // Accepts the same eight accessory classes that createCardsForAccessory handles, so a
        // supported accessory always yields at least one card.
        return (accessory instanceof NDSmartMeter
                || accessory instanceof NDThermoPixi
                || accessory instanceof NDOmronEnvSensor
                || accessory instanceof NDOmronRbtSensor
                || accessory instanceof NDElecWaterHeater
                || accessory instanceof NDStorageBattery
                || accessory instanceof NDSolarPowerPanel
                || accessory instanceof NDPWDBoard);
    }
}
