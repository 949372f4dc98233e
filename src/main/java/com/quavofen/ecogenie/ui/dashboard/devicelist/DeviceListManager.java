/*
 * Keeps a dashboard list of associated gateways ("cubes") and their accessories in sync with
 * gateway events, and pushes each change to a DeviceListAdapter. rebuildList lays out the items as
 * an owner header, the registered cubes each followed by their accessories, then a guest header
 * and the member cubes with their accessories. When there are no associations, the list holds a
 * single EmptyItem instead. After every change, rebuildIndex recomputes an id-to-position map and
 * posts a view refresh to the main handler. Listener callbacks read and change the items and that
 * map only while holding one lock. start must be called to build the list and attach the
 * listeners, and initAdapter detaches them.
 */
package com.quavofen.ecogenie.ui.dashboard.devicelist;

import android.content.Context;
import android.os.Handler;

import app.gateway.manager.GatewayManager;
import app.log.AppLog;
import app.model.Accessory;
import app.model.AssociatedCube;
import app.model.AssociationManager;

import com.quavofen.ecogenie.ui.dashboard.adapter.DeviceListAdapter;
import com.quavofen.ecogenie.ui.dashboard.device.DeviceItemHolder;
import com.quavofen.ecogenie.ui.dashboard.item.CubeItem;
import com.quavofen.ecogenie.ui.dashboard.item.DashboardItem;
import com.quavofen.ecogenie.ui.dashboard.item.EmptyItem;
import com.quavofen.ecogenie.ui.dashboard.item.GatewayItem;
import com.quavofen.ecogenie.ui.dashboard.item.accessory.AccessoryItem;
import com.quavofen.ecogenie.ui.dashboard.item.accessory.BatteryItem;
import com.quavofen.ecogenie.ui.dashboard.item.accessory.BeepItem;
import com.quavofen.ecogenie.ui.dashboard.item.accessory.DistributionBoardItem;
import com.quavofen.ecogenie.ui.dashboard.item.accessory.EcocuteItem;
import com.quavofen.ecogenie.ui.dashboard.item.accessory.GeneralDeviceItem;
import com.quavofen.ecogenie.ui.dashboard.item.accessory.MotionPixiItem;
import com.quavofen.ecogenie.ui.dashboard.item.accessory.OmronEnvItem;
import com.quavofen.ecogenie.ui.dashboard.item.accessory.OmronRbtItem;
import com.quavofen.ecogenie.ui.dashboard.item.accessory.SmartMeterItem;
import com.quavofen.ecogenie.ui.dashboard.item.accessory.SolarPanelItem;
import com.quavofen.ecogenie.ui.dashboard.item.accessory.ThermoPixiItem;
import com.quavofen.ecogenie.widget.paging.OrientedListController;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceListManager extends OrientedListController<DeviceListAdapter, DashboardItem, DeviceItemHolder>
        implements GatewayManager.AccessoryAssociationListener,
        NDGateway.IAccessoriesChangeListener,
        NDAccessory.IStatusChangeListener,
        NDGateway.INDGatewayStatusChangeListener {

    private String logTag = "DeviceListManager";

    /**
     * Guards getItems() and positionById together, because callbacks can arrive on the start
     * handler while refreshView runs on the main handler.
     */
    private final Object lock = new Object();

    /**
     * Handler passed to start; every gateway listener registration uses it, so it stays null until
     * start runs.
     */
    private Handler handler;

    /**
     * Maps each header title, cube gateway id and accessory id to its current index in getItems();
     * EmptyItem is not indexed, so the map is empty while the placeholder is shown.
     */
    private HashMap<String, Integer> positionById = new HashMap<>(0);

    /**
     * Both titles double as the header items' ids and as their keys in positionById, which is how
     * cube insertion finds the guest section.
     */
    private String guestListTitle = getContext().getString(R.string.str_guest_cube_list);
    private String ownerListTitle = getContext().getString(R.string.str_owner_cube_list);

    /**
     * View updates go through this handler because listener callbacks can arrive on the handler
     * passed to start.
     */
    private Handler mainHandler = new Handler();

    public DeviceListManager(Context context) {
        super(context, 1);
    }

    private void addEmptyPlaceholder() {
        getItems().add(new EmptyItem(getContext()));
    }

    /**
     * Replaces the whole item list from AssociationManager, then reindexes; the other callbacks
     * rely on the section layout built here.
     */
    private void rebuildList() {
        synchronized (lock) {
            getItems().clear();

            // Tentative lists for registered & member cubes
            List<DashboardItem> registeredItems = new ArrayList<>(0);
            List<DashboardItem> memberItems = new ArrayList<>(0);

            // getAssociationCount queries AssociationManager a second time, separately from the
            // cube list fetched below.
            if (getAssociationCount() > 0) {
                // Rebuild lists from cube associations

                AssociationManager associationManager = AssociationManager.initialize(getContext());
                List<AssociatedCube> cubes = associationManager.getCubesForUser();

                for (AssociatedCube cube : cubes) {
                    AppLog.info(logTag, "association cube[" + cube.uuid + "]  name: " + cube.name);
                    addCubeToLists(cube, registeredItems, memberItems);
                }

                // The owner header is added even when registeredItems is empty; the guest header
                // is likewise always added.
                GatewayItem ownerHeaderItem = new GatewayItem(getContext());
                ownerHeaderItem.setGatewayId(ownerListTitle);
                getItems().add(ownerHeaderItem);
                getItems().addAll(registeredItems);

                GatewayItem guestHeaderItem = new GatewayItem(getContext());
                guestHeaderItem.setGatewayId(guestListTitle);
                getItems().add(guestHeaderItem);
                getItems().addAll(memberItems);

            } else {
                // Add placeholder item when no cubes
                addEmptyPlaceholder();
            }

            rebuildIndex();
        }
    }

    private int getAssociationCount() {
        AssociationManager associationManager = AssociationManager.initialize(getContext());
        List<AssociatedCube> cubes = associationManager.getCubesForUser();
        return cubes.size();
    }

    /**
     * Positions come from a full scan, so any insert or remove on getItems() must be followed by a
     * call here before positionById is read again.
     */
    private void rebuildIndex() {
        positionById.clear();

        for (int i = 0; i < getItems().size(); ++i) {
            if (getItems().get(i) instanceof GatewayItem) {
                GatewayItem item = (GatewayItem) getItems().get(i);
                positionById.put(item.getGatewayId(), i);
            } else if (getItems().get(i) instanceof CubeItem) {
                CubeItem item = (CubeItem) getItems().get(i);
                positionById.put(item.getGatewayId(), i);
            } else if (getItems().get(i) instanceof AccessoryItem) {
                AccessoryItem item = (AccessoryItem) getItems().get(i);
                positionById.put(item.getAccessoryId(), i);
            }
        }

        // The refresh is posted rather than run here because callers may be on the listener
        // handler thread; refreshView takes the lock again when it runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        });

    }

    private void refreshView() {
        synchronized (lock) {
            // Hands the adapter's current list and this controller's list to the inherited
            // updateItems, which applies the new contents.
            updateItems(((DeviceListAdapter) getAdapter()).getItems(), getItems());
        }
    }

    /**
     * Despite the name, this only detaches every gateway, accessory and association listener that
     * setListening(true) attached.
     */
    public void initAdapter() {
        setListening(false);
    }

    /**
     * OrientedListController methods
     */

    @Override
    public DeviceListAdapter createAdapter(List<DashboardItem> items) {
        return new DeviceListAdapter(items);
    }

    /**
     * GatewayManager.AccessoryAssociationListener methods
     */

    @Override
    public void onGatewayAssociated(NDGateway gateway) {

        AppLog.debugTagged(logTag, "onGatewayAssociated: " + gateway.getID());

        // The finally block attaches this manager's accessory and status listeners to the gateway
        // on every path, including the early update branch and a thrown exception.
        try {
            synchronized (lock) {
                // A known gateway id means its CubeItem is already listed, so only its info is
                // refreshed.
                if (positionById.containsKey(gateway.getID())) {
//                    Update existing Cube

                    CubeItem item = (CubeItem) getItems().get(positionById.get(gateway.getID()));
                    item.onGatewayInfoUpdated(gateway);

                } else {
//                    Check if we have no cube items...
                    if (positionById.size() == 0) {

//                        rebuild list if empty
                        rebuildList();

                    } else {
//                       create new Cube and add it to the correct section

                        AssociationManager associationManager = AssociationManager.initialize(getContext());
                        AssociatedCube cube = associationManager.findCubeById(gateway.getID());

                        CubeItem addItem = createCubeItem(cube);
                        int position = 0;
                        // Worked example: with items [ownerHdr 0, cubeA 1, acc 2, guestHdr 3,
                        // cubeB 4], a registered cube goes in at 3 and pushes the guest header to
                        // 4, so it ends the owner section; a member cube goes in at 4, right after
                        // the guest header.
                        if (addItem.isRegistered()) {
                            AppLog.debugTagged(logTag, "[" + gateway.getID() + "] isOwner");
                            position = positionById.get(guestListTitle);
                        } else {
                            AppLog.debugTagged(logTag, "[" + gateway.getID() + "] isMember");
                            position = positionById.get(guestListTitle) + 1;
                        }
                        getItems().add(position, addItem);

                        rebuildIndex();
                    }
                }
            }
        } finally {
            gateway.addAccessoriesChangeListener(this, handler);
            gateway.addStatusChangeListener(this, handler);
        }
    }

    /**
     * Re-runs start with the stored handler, which rebuilds the list from scratch and registers
     * listeners again.
     */
    @Override
    public void onGatewaysReloaded() {
        start(handler);
    }

    @Override
    public void onGatewayInfoUpdated(NDGateway gateway) {

        // Ignores gateways without a listed cube, e.g. ones that arrive before start or after
        // removal.
        synchronized (lock) {
            if (!positionById.containsKey(gateway.getID())) {
                return;
            }

            CubeItem item = (CubeItem) getItems().get(positionById.get(gateway.getID()));
            item.onGatewayInfoUpdated(gateway);

        }

    }

    @Override
    public void onGatewayRemoved(NDGateway gateway) {

        synchronized (lock) {

            AppLog.debugTagged(logTag, "onGatewayRemoved: " + gateway.getID());

            if (!positionById.containsKey(gateway.getID())) {
                return;
            }

            // Assumes every removed gateway is a GenericNDGateway; when its auth field equals the
            // empty string the cube and its listeners are left as they are.
            GenericNDGateway genericNDGateway = (GenericNDGateway) gateway;

            if (genericNDGateway.auth.equals("")) {
                return;
            }

            gateway.removeStatusChangeListener(this);
            gateway.removeAccessoriesChangeListener(this);

            // Find Cube and its Accessory-Items
            int position = positionById.get(gateway.getID());

            List<AccessoryItem> removeItems = new ArrayList<>(0);
            // A cube's accessories are the items that directly follow it up to the next cube or
            // header, so the scan stops there.
            for (int i = position + 1; i < getItems().size(); ++i) {
                DashboardItem dashboardItem = getItems().get(i);
                if (dashboardItem instanceof CubeItem || dashboardItem instanceof GatewayItem) {
                    break;
                }

                removeItems.add((AccessoryItem) dashboardItem);
            }

            // Remove Cube
            getItems().remove(position);

            // Remove Accessories
            if (removeItems.size() > 0) {
                getItems().removeAll(removeItems);
            }

            // When the last association is gone, rebuildList puts the placeholder back; otherwise
            // only the indices need recomputing.
            if (getAssociationCount() == 0) {
                // Rebuilding list will add the placeholder item
                rebuildList();
            } else {
                rebuildIndex();
            }

        }

    }

    /**
     * NDGateway.IAccessoriesChangeListener methods
     */

    @Override
    public void onInitAccessoryList(NDGateway gateway, List<NDAccessory> accessories) {
        synchronized (lock) {
            if (!positionById.containsKey(gateway.getID())) {
                return;
            }

            final int position = positionById.get(gateway.getID());
            int added = 0;

            // New accessories are each inserted directly after the cube, which shifts later items
            // down by one per insert.
            for (NDAccessory accessory : accessories) {

                if (!positionById.containsKey(accessory.getID())) {
                    // Add new Accessory
                    AccessoryItem addItem = createAccessoryItem(Accessory.fromNDAccessory(accessory), accessory.getID(), accessory.getHostID());
                    getItems().add(position + 1, addItem);
                    ++added;
                } else {
                    // Update Accessory
                    int index = positionById.get(accessory.getID());
                    // Indices from positionById predate these inserts, so entries after the cube
                    // are offset by added; e.g. with the cube at 3 and a known accessory at 5,
                    // after two inserts it sits at 7.
                    if (index > position) {
                        index += added;
                    }
                    AccessoryItem accessoryItem = (AccessoryItem) getItems().get(index);
                    accessoryItem.updateFromAccessory(accessory);
                }
            }

            // Remove unused Accessories
            List<AccessoryItem> removeItems = new ArrayList<>(0);
            // Drops every accessory in this cube's section whose id is not in the new accessory
            // list, including ones just updated above if their id is missing.
            for (int i = position + 1; i < getItems().size(); ++i) {
                DashboardItem dashboardItem = getItems().get(i);
                if (dashboardItem instanceof CubeItem || dashboardItem instanceof GatewayItem) {
                    break;
                }

                AccessoryItem item = (AccessoryItem) dashboardItem;
                boolean exists = false;

                for (NDAccessory accessory : accessories) {
                    if (accessory.getID().equals(item.getAccessoryId())) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    removeItems.add(item);
                }
            }

            getItems().removeAll(removeItems);

            rebuildIndex();
        }

        // Status listeners are attached outside the lock and without a handler, unlike the gateway
        // listeners.
        for (NDAccessory accessory : accessories) {
            accessory.addStatusChangeListener(this);
        }
    }

    @Override
    public void onAccessoryPaired(NDGateway gateway, NDAccessory accessory) {
        synchronized (lock) {

            if (!positionById.containsKey(gateway.getID())) {
                return;
            }

            final int position = positionById.get(gateway.getID());

            // Add Accessory if it doesn't exist
            if (!positionById.containsKey(accessory.getID())) {
                AccessoryItem addItem = createAccessoryItem(Accessory.fromNDAccessory(accessory), accessory.getID(), accessory.getHostID());
                getItems().add(position + 1, addItem);
            } else {
                AccessoryItem accessoryItem = (AccessoryItem) getItems().get(positionById.get(accessory.getID()));
                accessoryItem.updateFromAccessory(accessory);
            }
            rebuildIndex();

        }

        accessory.addStatusChangeListener(this);
    }

    @Override
    public void onAccessoryRemoved(NDGateway gateway, NDAccessory accessory) {

        synchronized (lock) {

            // The listener is detached before the id check, so this happens even for accessories
            // that were never listed.
            accessory.removeStatusChangeListener(this);

            if (!positionById.containsKey(accessory.getID())) {
                return;
            }

            final int position = positionById.get(accessory.getID());

            getItems().remove(position);
            rebuildIndex();
        }
    }

    @Override
    public void onAccessoryDestroy(NDAccessory accessory) {

    }


    @Override
    public void onAccessoryInfoUpdated(NDAccessory accessory) {

        synchronized (lock) {

            if (!positionById.containsKey(accessory.getID())) {
                return;
            }

            final AccessoryItem accessoryItem = (AccessoryItem) getItems().get(positionById.get(accessory.getID()));
            accessoryItem.updateFromAccessory(accessory);

        }
    }

    @Override
    public void onAvailabilityChanged(NDGateway gateway, NDGateway.Availability availability) {
        synchronized (lock) {

            if (!positionById.containsKey(gateway.getID())) {
                return;
            }

            // The cube and then each accessory in its section receive the new availability; the
            // walk stops at the next cube or header.
            CubeItem cubeItem = (CubeItem) getItems().get(positionById.get(gateway.getID()));
            cubeItem.onAvailabilityChanged(gateway, availability);

            int position = positionById.get(gateway.getID()) + 1;
            while (position < getItems().size()) {
                DashboardItem dashboardItem = getItems().get(position);
                if (dashboardItem instanceof CubeItem || dashboardItem instanceof GatewayItem) {
                    break;
                }

                AccessoryItem item = (AccessoryItem) getItems().get(position);
                item.onAvailabilityChanged(gateway, availability);

                ++position;
            }
        }
    }

    /**
     * Helper methods
     */

    private CubeItem createCubeItem(AssociatedCube cube) {
        return new CubeItem(getContext(), cube);
    }

    /**
     * Each cube and its accessories go to the owner or guest section based on
     * CubeItem.isRegistered, keeping an accessory next to the cube it belongs to.
     */
    private void addCubeToLists(AssociatedCube cube, List<DashboardItem> registeredItems, List<DashboardItem> memberItems) {
        CubeItem item = createCubeItem(cube);
        if (item.isRegistered()) {
            registeredItems.add(item);
            // Add Cube's Accessories
            addAccessoriesOfGateway(cube.uuid, registeredItems);
        } else {
            memberItems.add(item);
            // Add Cube's Accessories
            addAccessoriesOfGateway(cube.uuid, memberItems);
        }
    }

    /**
     * Checks the type predicates in order and uses the first that matches; an accessory of any
     * other type becomes a GeneralDeviceItem.
     */
    private AccessoryItem createAccessoryItem(Accessory accessory, String accessoryId, String gatewayId) {
        AccessoryItem item;
        if (accessory.isPixiHt()) {
            item = new ThermoPixiItem(getContext(), accessoryId, gatewayId);
        } else if (accessory.isPixiG()) {
            item = new MotionPixiItem(getContext(), accessoryId, gatewayId);
        } else if (accessory.isSmartMeter()) {
            item = new SmartMeterItem(getContext(), accessoryId, gatewayId);
        } else if (accessory.isBeepHt()) {
            item = new BeepItem(getContext(), accessoryId, gatewayId);
        } else if (accessory.isTwoJcieBl01()) {
            item = new OmronEnvItem(getContext(), accessoryId, gatewayId);
        } else if (accessory.isTwoJcieBu01()) {
            item = new OmronRbtItem(getContext(), accessoryId, gatewayId);
        } else if (accessory.isStgBattery()) {
            item = new BatteryItem(getContext(), accessoryId, gatewayId);
        } else if (accessory.isElecWaterHeater()) {
            item = new EcocuteItem(getContext(), accessoryId, gatewayId);
        } else if (accessory.isSolarPw()) {
            item = new SolarPanelItem(getContext(), accessoryId, gatewayId);
        } else if (accessory.isPwdBoard()) {
            item = new DistributionBoardItem(getContext(), accessoryId, gatewayId);
        } else {
            item = new GeneralDeviceItem(getContext(), accessoryId, gatewayId);
        }
        return item;
    }

    private void addAccessoriesOfGateway(String gatewayId, List<DashboardItem> list) {
        // A null accessory list from GatewayManager adds nothing, so the cube appears with no
        // accessories.
        final List<Accessory> accessories = GatewayManager.getInstance(getContext()).getAccessoriesById(gatewayId);
        if (accessories != null) {
            for (Accessory accessory : accessories) {
                list.add(createAccessoryItem(accessory, accessory.getId(), accessory.getHostId()));
            }
        }
    }

    public void start(Handler h) {
        handler = h;

        // Rebuilding first matters, because setListening finds the gateways to attach to by
        // walking the CubeItems in the new list.
        rebuildList();

        setListening(true);
    }

    /**
     * Only cubes whose gateway GatewayManager can still resolve are attached or detached; when
     * stopping, the status listeners of each of that gateway's accessories are removed too.
     */
    private void setListening(boolean listen) {
        synchronized (lock) {
            for (DashboardItem dashboardItem : getItems()) {

                if (dashboardItem instanceof CubeItem) {
                    String gatewayId = ((CubeItem) dashboardItem).getGatewayId();
                    NDGateway gateway = GatewayManager.getInstance(getContext()).getNDGateway(gatewayId);
                    if (gateway != null) {
                        if (listen) {
                            gateway.addStatusChangeListener(this, handler);
                            gateway.addAccessoriesChangeListener(this, handler);
                        } else {
                            gateway.removeStatusChangeListener(this);
                            gateway.removeAccessoriesChangeListener(this);

                            List<NDAccessory> accessories = gateway.getAccessories();
                            if (accessories != null) {
                                for (NDAccessory accessory : accessories) {
                                    accessory.removeStatusChangeListener(this);
                                }
                            }
                        }
                    }
                }

            }

            if (listen) {
                GatewayManager.getInstance(getContext()).addAssociationChangeListener(this);
            } else {
                GatewayManager.getInstance(getContext()).removeAssociationChangeListener(this);
            }
        }
    }

}
