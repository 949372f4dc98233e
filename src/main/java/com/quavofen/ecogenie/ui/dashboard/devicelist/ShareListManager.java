/*
 * Builds the single flat row list for the sharing screen. Pending invitations come first under
 * their own header. Cubes the user administers follow under an owner header, then cubes shared
 * with the user under a guest header. When there are no invitations and no cubes, the list holds
 * one empty-state row instead. getInstance creates one shared instance, whose constructor reads
 * the display strings and immediately calls refresh. refresh clears the controller's item list,
 * rebuilds it from AssociationManager and passes the old and new lists to updateItems. Once
 * registerListener has run, gateway reload, association and removal events each trigger refresh,
 * while accessory events are ignored. release unregisters the listener and drops the instance.
 */
package com.quavofen.ecogenie.ui.dashboard.devicelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.core.client.account.sync.ServiceAreaManager;
import app.gateway.manager.GatewayManager;
import app.model.AssociatedCube;
import app.model.AssociationManager;
import app.model.ServiceAreaInfo;
import app.model.Invitation;
import app.log.AppLog;
import com.quavofen.ecogenie.ui.dashboard.adapter.ShareMemberAdapter;
import com.quavofen.ecogenie.ui.dashboard.holder.BaseCardViewHolder;
import com.quavofen.ecogenie.ui.dashboard.share.item.BaseShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.EmptyShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.GatewayShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.HeaderShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.InvitationShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.ShareItem;
import com.quavofen.ecogenie.widget.paging.OrientedListController;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;

import java.util.ArrayList;
import java.util.List;

public class ShareListManager extends OrientedListController<ShareMemberAdapter,
        BaseShareItem, BaseCardViewHolder>
        implements GatewayManager.AccessoryAssociationListener {
    private String guestListTitle;
    private Context context;
    private String ownerSharedWithText;
    private String guestOwnerNameText;
    private String inviteListTitle;
    private String ownerListTitle;
    /**
     * Shared instance handed out by getInstance; release sets it back to null so the next call
     * builds a new one.
     */
    private static ShareListManager instance;

    private ShareListManager(Context context) {
        super(context, 1);

        this.context = context;
        // ownerSharedWithText and guestOwnerNameText are format patterns that addCubeItems fills
        // through String.format; the three titles are used as plain header text.
        ownerSharedWithText = context.getString(R.string.str_owner_cube_shared_with_who);
        guestOwnerNameText = context.getString(R.string.str_guest_cube_owner_name);
        inviteListTitle = context.getString(R.string.str_share_cube_invite_list);
        guestListTitle = context.getString(R.string.str_guest_cube_list);
        ownerListTitle = context.getString(R.string.str_owner_cube_list);
        // The list is filled before getInstance returns, so the first caller already sees rows.
        refresh();
    }

    /**
     * Used only when countItems is zero, so this row never shares the list with headers.
     */
    private void addEmptyItem(){
        EmptyShareItem emptyShareItem = new EmptyShareItem();
        emptyShareItem.setText(context.getString(R.string.str_cube_share_manage_empty));
        getItems().add(emptyShareItem);
    }
    private void addInviteItems(){
        AssociationManager am = AssociationManager.initialize(context);
        List<Invitation> invitations = am.getInvitations();

        // With no invitations the invitation header is skipped as well, so no empty section is
        // shown.
        if (invitations.size() <= 0) {
            return;
        }

        HeaderShareItem headerShareItem = new HeaderShareItem(context);
        headerShareItem.setTitle(inviteListTitle);
        getItems().add(headerShareItem);
        for (Invitation invitation : invitations) {
            InvitationShareItem invitationShareItem = new InvitationShareItem(context);
            invitationShareItem.setInvitation(invitation);
            getItems().add(invitationShareItem);
        }
    }
    /**
     * Sorts cubes into two groups by ServiceAreaManager.isAdmin, keeping the order of
     * getCubesForUser within each group.
     */
    private void addCubeItems() {
        // Show cube
        List<ShareItem> shareOwners = new ArrayList<>(0);
        List<ShareItem> shareGuests = new ArrayList<>(0);
        List<AssociatedCube> cubes = AssociationManager.initialize(context).getCubesForUser();
        for (AssociatedCube cube : cubes) {
            ServiceAreaInfo config = AssociationManager.initialize(context).getServiceArea(cube.uuid);
            // A cube without service-area info produces no row in either group.
            if (config == null) {
                continue;
            }
            if (ServiceAreaManager.getInstance(context).isAdmin(cube.uuid)) {
                // Admin cubes become GatewayShareItem rows with the NEXT action, and their
                // subtitle shows how many others share the cube.
                ShareItem item = new GatewayShareItem(context, cube.uuid);
                item.setAction(ShareItem.ItemAction.NEXT);
                item.setName(cube.getShortName());
                // The number shown is config.memberCount minus one, so 3 members format as "2".
                item.setSubtitle(String.format(ownerSharedWithText, Integer.toString(config.memberCount - 1)));
                item.setIconRes(R.drawable.ic_device_list_cube);
                item.setServiceAreaId(config.serviceAreaId);
                // The cube uuid becomes the diff key that ShareItem.isSameContent compares.
                item.setKey(cube.uuid);
                shareOwners.add(item);
            } else {
                ShareItem item = new ShareItem(context);
                item.setAction(ShareItem.ItemAction.LEAVE);
                item.setName(cube.getShortName());
                item.setSubtitle(String.format(guestOwnerNameText, config.ownerName));
                item.setIconRes(R.drawable.ic_device_list_cube);
                item.setServiceAreaId(config.serviceAreaId);
                item.setKey(cube.uuid);
                shareGuests.add(item);
            }
        }
        // Both headers are added whenever this method runs, even when their group is empty.
        HeaderShareItem ownerHeader = new HeaderShareItem(context);
        ownerHeader.setTitle(ownerListTitle);
        getItems().add(ownerHeader);
        getItems().addAll(shareOwners);
        HeaderShareItem guestHeader = new HeaderShareItem(context);
        guestHeader.setTitle(guestListTitle);
        getItems().add(guestHeader);
        getItems().addAll(shareGuests);
    }
    /**
     * Counts raw invitations plus cubes, before addCubeItems drops cubes without service-area
     * info. For example, 0 invitations and 2 cubes that both lack info give 2, so the list shows
     * only the two headers.
     */
    private int countItems(){
        return AssociationManager.initialize(context).getInvitations().size()+
                AssociationManager.initialize(context).getCubesForUser().size();
    }

    /**
     * Only marks replies as read; the list itself is built by refresh.
     */
    public void initAdapter() {
        AssociationManager am = AssociationManager.initialize(context);
        am.markRepliesRead();
    }

    public void refresh() {
        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        getItems().clear();
        if (countItems()>0){
            addInviteItems();
            addCubeItems();
        }else{
            addEmptyItem();
        }

        // Hands the adapter's current rows and the rebuilt list to updateItems, which matches rows
        // using the items' DiffItem methods.
        updateItems(getAdapter().getItems(), getItems());
    }

    /**
     * Pair with release so the GatewayManager listener is removed again.
     */
    public void registerListener() {
        GatewayManager.getInstance(context).addAssociationChangeListener(this);
    }

    // Stops listening and drops the shared instance
    public void release() {
        GatewayManager.getInstance(context).removeAssociationChangeListener(this);
        // Without this, getInstance would keep returning this instance and its stored context.
        instance = null;
    }

    @Override
    public void onAccessoryPaired(NDGateway ndGateway, NDAccessory ndAccessory) {
        // Do nothing
    }

    @Override
    public void onAccessoryRemoved(NDGateway ndGateway, NDAccessory ndAccessory) {
        // Do nothing
    }

    /**
     * Reload, association and removal events all rebuild the full list from AssociationManager.
     */
    @Override
    public void onGatewaysReloaded() {
        refresh();
    }

    @Override
    public void onGatewayAssociated(NDGateway ndGateway) {
        refresh();
    }

    @Override
    public void onGatewayRemoved(NDGateway ndGateway) {
        refresh();
    }

    /**
     * The context argument is used only when no instance exists; later calls get the existing
     * instance whatever context they pass.
     */
    public static ShareListManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShareListManager(context);
        }

        return instance;
    }

    /**
     * Inflates the shared bottom sheet, which has accept, reject and delete labels, then adjusts
     * it by action. NEXT and the default case leave the layout as inflated. REPLY_INVITE keeps
     * accept and reject. DELETE keeps only delete. LEAVE keeps only accept, relabelled with the
     * leave text.
     */
    public static View createBottomSheetView(Context context, ShareItem.ItemAction action) {
        View acceptView = LayoutInflater.from(context).inflate(R.layout.share_bottom_sheet_view, null);

        TextView textAccept = acceptView.findViewById(R.id.bottom_sheet_accept_textview);
        TextView textReject = acceptView.findViewById(R.id.bottom_sheet_reject_textview);
        TextView textDelete = acceptView.findViewById(R.id.bottom_sheet_delete_textview);
        switch (action) {
            case NEXT:
                break;
            case REPLY_INVITE:
                textDelete.setVisibility(View.GONE);
                textAccept.setText(R.string.str_general_accept);
                textReject.setText(R.string.str_general_declined);
                break;
            case DELETE:
                textDelete.setText(R.string.str_general_delete);
                textAccept.setVisibility(View.GONE);
                textReject.setVisibility(View.GONE);
                break;
            case LEAVE:
                textAccept.setText(R.string.str_guest_detach_shared_cube);
                textDelete.setVisibility(View.GONE);
                textReject.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        return acceptView;
    }

    /**
     * Looks up the cube by id and deletes the gateway record keyed by its serviceAreaId as text,
     * so 42 becomes "42".
     */
    public void cancelInvite(String cubeID){
        AssociatedCube inviteCube = AssociationManager.initialize(context).getCube(cubeID);
        GatewayManager.getInstance(context).deleteGatewayRecord(String.valueOf(inviteCube.serviceAreaId));
    }

    @Override
    public ShareMemberAdapter createAdapter(List<BaseShareItem> itemList) {
        // Logs the size of the list the adapter is created with.
        AppLog.debugTagged("ShareListManager", "DataList size: " + itemList.size());

        return new ShareMemberAdapter(itemList);
    }

    /**
     * Deletes the invitation with the given id from AssociationManager.
     */
    public void deleteInvitation(int invitationId) {
        AssociationManager.initialize(context).deleteInvitation(invitationId);
    }
}
