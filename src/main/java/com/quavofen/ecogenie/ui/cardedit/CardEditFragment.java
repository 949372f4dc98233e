/*
 * Builds the editable dashboard card list from each associated gateway's accessories plus extra
 * living-room cards. It then reorders the cards and applies their visibility from the user's saved
 * positions before handing the list to CardEditAdapter. onViewCreated runs loadCardItems, then
 * loadSavedCards, then creates the adapter, and the adapter shares the resulting list object. An
 * ItemTouchHelper drives dragging and swiping. The listener observer is registered only while the
 * fragment is resumed; it forwards range changes to the PositionLoader and calls syncToJson on
 * refresh. Visibility toggles update the loaded PositionItem entries directly.
 */
package com.quavofen.ecogenie.ui.cardedit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;

import app.account.session.UserAccountManager;
import app.gateway.manager.GatewayManager;
import app.model.Accessory;

import com.quavofen.ecogenie.ui.cardedit.CardEditAdapter.CardItem;
import com.quavofen.ecogenie.ui.cardedit.touch.CardActionListener;
import com.quavofen.ecogenie.ui.cardedit.touch.CardTouchCallback;
import com.quavofen.ecogenie.ui.dashboard.adapter.ItemRangeObserver;
import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.quavofen.ecogenie.ui.dashboard.data.card.home.HomeCardsManager;
import com.quavofen.ecogenie.ui.dashboard.data.card.energy.livingroom.LivingRoomCardA;
import com.quavofen.ecogenie.ui.dashboard.data.card.energy.livingroom.LivingRoomCardB;
import com.quavofen.ecogenie.ui.dashboard.devicelist.PositionLoader;
import com.quavofen.ecogenie.ui.dashboard.devicelist.PositionLoader.PositionItem;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CardEditFragment extends Fragment implements CardActionListener {

    private ItemTouchHelper itemTouchHelper;
    private CardEditAdapter adapter;
    private List<CardItem> cardItems;
    /**
     * Created on first use in loadSavedCards for the DASHBOARD screen; the listener observer also
     * uses it.
     */
    private PositionLoader cardManager;
    /**
     * Stays null when nothing was loaded, and onCardStateChanged then records nothing.
     */
    private List<PositionItem> savedCards;

    /**
     * Save failures are only printed, so the screen carries on with unsaved positions.
     */
    final ItemRangeObserver listener = new ItemRangeObserver() {
        @Override
        public void onRefresh() {
            try {
                cardManager.syncToJson();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRangeChanged(int positionStart, int itemCount) {
            // Forwards the adapter's two values to moveItem under the names positionStart and
            // itemCount.
            cardManager.moveItem(positionStart, itemCount);
        }
    };

    /**
     * Each create method returns visible cards for one accessory, tagged with the numeric type
     * that loadSavedCards compares with saved entries.
     */
    private ArrayList<CardItem> createOmrItems(String gateway, String deviceId) {
        ArrayList<CardItem> cardItems = new ArrayList<>();

        CardItem cardItem = new CardItem();
        cardItem.setVisible(true);
        cardItem.setDeviceId(deviceId);
        cardItem.setType(3);
        cardItem.setTitleAndGateway(getString(R.string.btn_omr),gateway);
        cardItems.add(cardItem);

        return cardItems;
    }

    private ArrayList<CardItem> createOmronRbtItems(String gateway, String deviceId) {
        ArrayList<CardItem> cardItems = new ArrayList<>();

        CardItem cardItem = new CardItem();
        cardItem.setVisible(true);
        cardItem.setDeviceId(deviceId);
        cardItem.setType(7);
        cardItem.setTitleAndGateway(getString(R.string.str_general_omron_rbt),gateway);
        cardItems.add(cardItem);

        return cardItems;
    }

    /**
     * Uses different type numbers from createEuiPeiBudgetItems, so saved entries for one accessory
     * kind never match cards of the other.
     */
    private ArrayList<CardItem> createEuiPeiBudgetItemsV2(String gateway, String deviceId) {
        ArrayList<CardItem> cardItems = new ArrayList<>();

        CardItem eui = new CardItem();
        eui.setVisible(true);
        eui.setDeviceId(deviceId);
        eui.setType(12);
        eui.setTitleAndGateway(getString(R.string.lab_tit_eui),gateway);
        cardItems.add(eui);

        CardItem pei = new CardItem();
        pei.setVisible(true);
        pei.setDeviceId(deviceId);
        pei.setType(14);
        pei.setTitleAndGateway(getString(R.string.lab_tit_pei), gateway);
        cardItems.add(pei);

        CardItem budget = new CardItem();
        budget.setVisible(true);
        budget.setDeviceId(deviceId);
        budget.setType(13);
        budget.setTitleAndGateway(getString(R.string.monthly_budget),gateway);
        cardItems.add(budget);

        return cardItems;

    }

    private ArrayList<CardItem> createEuiPeiBudgetItems(String gateway, String deviceId) {
        ArrayList<CardItem> cardItems = new ArrayList<>();

        CardItem eui = new CardItem();
        eui.setVisible(true);
        eui.setDeviceId(deviceId);
        eui.setType(1);
        eui.setTitleAndGateway(getString(R.string.lab_tit_eui),gateway);
        cardItems.add(eui);

        CardItem pei = new CardItem();
        pei.setVisible(true);
        pei.setDeviceId(deviceId);
        pei.setType(4);
        pei.setTitleAndGateway(getString(R.string.lab_tit_pei), gateway);
        cardItems.add(pei);

        CardItem budget = new CardItem();
        budget.setVisible(true);
        budget.setDeviceId(deviceId);
        budget.setType(0);
        budget.setTitleAndGateway(getString(R.string.monthly_budget),gateway);
        cardItems.add(budget);

        return cardItems;

    }

    private ArrayList<CardItem> createSolarPanelItems(String linked_gateway, String deviceId) {
        ArrayList<CardItem> cardItems = new ArrayList<>();

        CardItem solarPanel = new CardItem();
        solarPanel.setVisible(true);
        solarPanel.setDeviceId(deviceId);
        solarPanel.setType(11);
        solarPanel.setTitleAndGateway(getString(R.string.str_general_solar_panel),linked_gateway);
        cardItems.add(solarPanel);

        return cardItems;
    }

    private ArrayList<CardItem> createEcoCuteItems(String linked_gateway, String deviceId) {
        ArrayList<CardItem> cardItems = new ArrayList<>();

        CardItem ecocute = new CardItem();
        ecocute.setVisible(true);
        ecocute.setDeviceId(deviceId);
        ecocute.setType(9);
        ecocute.setTitleAndGateway(getString(R.string.str_general_ecocute),linked_gateway);
        cardItems.add(ecocute);

        return cardItems;
    }

    private ArrayList<CardItem> createThermoItems(String linked_gateway, String deviceId) {
        ArrayList<CardItem> cardItems = new ArrayList<>();

        CardItem thermo_pixi = new CardItem();
        thermo_pixi.setVisible(true);
        thermo_pixi.setDeviceId(deviceId);
        thermo_pixi.setType(8);
        thermo_pixi.setTitleAndGateway(getString(R.string.thermo_pixi),linked_gateway);
        cardItems.add(thermo_pixi);

        return cardItems;
    }

    private ArrayList<CardItem> createBatteryItems(String linked_gateway,String deviceId) {
        ArrayList<CardItem> cardItems = new ArrayList<>();

        CardItem battery = new CardItem();
        battery.setVisible(true);
        battery.setDeviceId(deviceId);
        battery.setType(10);
        battery.setTitleAndGateway(getString(R.string.str_general_battery),linked_gateway);
        cardItems.add(battery);

        return cardItems;
    }

    /**
     * Cards follow gateway order, then accessory order within a gateway, and the extra cards come
     * last. A null accessory list adds nothing.
     */
    private void loadCardItems() {
        cardItems = new ArrayList<>();

        List<NDGateway> gateways = GatewayManager.getInstance(getActivity()).getAssociatedNDGatewayList();
        for (NDGateway gateway: gateways) {
            final List<Accessory> accessories = GatewayManager.getInstance(getActivity()).getAccessories(gateway);
            if (accessories != null) {
                for (Accessory accessory : accessories) {

                    // The checks are exclusive, so the first true one decides the cards, and an
                    // accessory matching none adds no card.
                    if (accessory.isSmartMeter()) {
                        cardItems.addAll(createEuiPeiBudgetItems(gateway.getDisplayName(), accessory.getId()));

                    } else if (accessory.isTwoJcieBl01()) {
                        cardItems.addAll(createOmrItems(gateway.getDisplayName(), accessory.getId()));

                    } else if (accessory.isTwoJcieBu01()) {
                        cardItems.addAll(createOmronRbtItems(gateway.getDisplayName(), accessory.getId()));

                    } else if (accessory.isPixiHt()){
                        cardItems.addAll(createThermoItems(gateway.getDisplayName(), accessory.getId()));

                    } else if (accessory.isElecWaterHeater()) {
                        cardItems.addAll(createEcoCuteItems(gateway.getDisplayName(), accessory.getId()));

                    } else if (accessory.isStgBattery()) {
                        cardItems.addAll(createBatteryItems(gateway.getDisplayName(), accessory.getId()));

                    } else if (accessory.isSolarPw()) {
                        cardItems.addAll(createSolarPanelItems(gateway.getDisplayName(), accessory.getId()));

                    } else if (accessory.isPwdBoard()) {
                        cardItems.addAll(createEuiPeiBudgetItemsV2(gateway.getDisplayName(), accessory.getId()));

                    }
                }
            }
        }



        // Extra cards use the living-room label in place of a gateway name. LivingRoomCardB gets
        // type 100 and LivingRoomCardA type 101; any other class is skipped.
        List<BaseCardData> extraCards = HomeCardsManager.getInstance(getContext()).getExtraCards();
        String linkedGateway = getString(R.string.str_cube_setup_name_living_room);

        for (BaseCardData cardData : extraCards) {
            if (cardData instanceof LivingRoomCardB) {
                cardItems.add(createItem(cardData.getAccessoryId(), 100, getString(R.string.lab_tit_eui), linkedGateway));
            } else if (cardData instanceof LivingRoomCardA) {
                cardItems.add(createItem(cardData.getAccessoryId(), 101, getString(R.string.monthly_budget), linkedGateway));
            }
        }
    }

    private void loadSavedCards() {

        if (cardManager == null) {
            cardManager = new PositionLoader(getActivity(), PositionLoader.Screen.DASHBOARD);
        }

        try {

            savedCards = cardManager.loadForUser(UserAccountManager.getInstance(getActivity()).getUserId());

            // Saved order wins. Each saved entry adds the first card with the same type and id,
            // and entries without a live card are skipped. For example, saved [(1,X),(4,X)] with
            // cards [(0,X),(1,X),(4,X)] gives [(1,X),(4,X)].
            List<CardItem> orderedCards = new ArrayList<>(cardItems.size());
            if (savedCards != null) {
                for (PositionItem positionItem : savedCards) {
                    for (CardItem cardItem : cardItems) {
                        // A card with a null device id never matches.
                        if (cardItem.getType() >= 0 && cardItem.getDeviceId() != null
                                && positionItem.getType() == cardItem.getType()
                                && positionItem.getId().equals(cardItem.getDeviceId())) {
                            cardItem.setVisible(positionItem.isShow());
                            orderedCards.add(cardItem);
                            break;
                        }
                    }
                }

                // add items to PositionLoader which not exist in previous state
                for (CardItem cardItem : cardItems) {
                    if (cardItem.getType() >= 0 && cardItem.getDeviceId() != null) {
                        boolean found = false;
                        for (PositionItem positionItem : savedCards) {
                            if (positionItem.getType() == cardItem.getType() && positionItem.getId().equals(cardItem.getDeviceId())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            cardManager.addItem(cardItem.getType(), cardItem.getDeviceId());
                        }
                    }
                }

                // Replaced only when saved data loaded. With null data or an exception first, the
                // original order stays and every card remains visible.
                cardItems = orderedCards;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole view is a bare RecyclerView, which onViewCreated casts back.
        return new RecyclerView(container.getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering through the adapter removes the observer from both its registries, so
        // moves made while paused reach neither.
        adapter.unregisterAdapterDataObserver(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.registerAdapterDataObserver(listener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadCardItems();
        loadSavedCards();
        // Created after both loads so it receives the final ordered list; this is the same object
        // that cardItems refers to.
        adapter = new CardEditAdapter(cardItems, this);

        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // Touches are not split between child rows, so a second finger cannot start a gesture on
        // another row.
        recyclerView.setMotionEventSplittingEnabled(false);

        LinearLayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()));
        // The callback is built from the adapter, whose CardMoveListener methods apply the moves
        // and swipes.
        CardTouchCallback cardTouchCallback = new CardTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(cardTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onCardSelected(RecyclerView.ViewHolder viewHolder) {
        // Called from the drag handle's down touch and starts dragging the held row.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onCardStateChanged(int position, boolean visible) {
        // Visibility is recorded only when saved positions were loaded. position is the card's
        // adapter position, and its saved entry is found by type and device id.
        if (savedCards != null) {
            // The adapter shares cardItems, so the adapter position indexes the current order;
            // only the first saved entry with the same type and id is updated.
            CardItem cardItem = cardItems.get(position);
            for (PositionItem positionItem : savedCards) {
                if (positionItem.getType() == cardItem.getType() && positionItem.getId().equals(cardItem.getDeviceId())) {
                    positionItem.setShow(visible);
                    break;
                }
            }
        }
    }

    /**
     * Builds one visible card in the same way as the create methods, for callers that need a
     * single item.
     */
    private CardItem createItem(String deviceId, int type, String title, String gateway) {
        CardItem cardItem = new CardItem();
        cardItem.setVisible(true);
        cardItem.setDeviceId(deviceId);
        cardItem.setType(type);
        cardItem.setTitleAndGateway(title, gateway);
        return cardItem;
    }
}
