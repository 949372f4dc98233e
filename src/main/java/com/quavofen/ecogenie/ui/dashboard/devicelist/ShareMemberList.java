/*
 * Loads the members of one service area through HemsApi.getServiceAreaMembers and turns the
 * response into rows. Members other than the signed-in user come first under a header, then
 * pending invitations under a second header. Invitations from the response are converted to
 * Invitation objects and passed to AssociationManager. The pending rows are then read back from
 * AssociationManager.listInvitations, not taken straight from the response. initAdapter starts a
 * load with no callback, and loadShareList can be called again to reload with an optional
 * LoadCallback. On failure the rows already shown are kept, and the empty-state row is added only
 * if nothing is shown.
 */
package com.quavofen.ecogenie.ui.dashboard.devicelist;

import android.content.Context;

import app.account.session.UserAccountManager;
import app.api.HemsApi;
import app.parser.member.MemberListParser;
import app.model.AssociationManager;
import app.model.Invitation;

import com.quavofen.ecogenie.cloudapi.parser.share.data.InvitationData;
import com.quavofen.ecogenie.ui.dashboard.adapter.ShareMemberAdapter;
import com.quavofen.ecogenie.ui.dashboard.holder.BaseCardViewHolder;
import com.quavofen.ecogenie.ui.dashboard.share.item.BaseShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.EmptyShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.HeaderShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.MemberShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.PendingMemberShareItem;
import com.quavofen.ecogenie.widget.paging.OrientedListController;
import com.quavofen.nextenergy.R;

import java.util.ArrayList;
import java.util.List;

public class ShareMemberList extends OrientedListController<ShareMemberAdapter, BaseShareItem,
        BaseCardViewHolder> {
    Context context;

    /**
     * Starts at -1 but is always overwritten by the constructor.
     */
    int serviceAreaId = -1;

    /**
     * On success it is called after the list has been updated; on failure it is called after the
     * empty row, if needed, has been added.
     */
    public interface LoadCallback {
        void onLoadSuccess();
        void onLoadFailure(Throwable throwable, int statusCode);
    }

    public ShareMemberList(Context context, int serviceAreaId, List<BaseShareItem> itemList) {
        // itemList is the initial row list handed to the superclass.
        super(context, 1, itemList);

        this.context = context;
        this.serviceAreaId = serviceAreaId;
    }

    public void initAdapter() {
        loadShareList(null);
    }

    @Override
    public ShareMemberAdapter createAdapter(List<BaseShareItem> itemList) {
        return new ShareMemberAdapter(itemList);
    }

    public void loadShareList(final LoadCallback callback) {
        HemsApi.getServiceAreaMembers(context, serviceAreaId, new HemsApi.ApiCallback<MemberListParser.MemberList>() {
            @Override
            public void onSuccess(MemberListParser.MemberList response) {
                // The clear happens only inside the success callback, so the old rows stay visible
                // until a response arrives.
                getItems().clear();
                List<BaseShareItem> ownerItems = new ArrayList<>(0);
                List<BaseShareItem> inviteItems = new ArrayList<>(0);
                // A single member yields neither header nor rows. Three members, one of them the
                // signed-in user, give the header plus two rows.
                if (response.members.size() > 1) {
                    HeaderShareItem headerShareItem = new HeaderShareItem(context);
                    headerShareItem.setTitle(context.getString(R.string.str_owner_cube_shared_member_list));
                    ownerItems.add(headerShareItem);
                    for (MemberListParser.MemberList.Member member : response.members) {
                        // Skips the signed-in user by comparing userId with String.equals, so
                        // member.userId must not be null.
                        if (member.userId.equals(UserAccountManager.getInstance(context).getUserId())) {
                            continue;
                        }
                        MemberShareItem memberShareItem = new MemberShareItem(context);
                        memberShareItem.setMember(member);
                        ownerItems.add(memberShareItem);
                    }
                }

                // Each server invitation is stamped with the signed-in user's id and this
                // serviceAreaId.
                if (response.invitations.size() > 0) {
                    List<Invitation> invitationList = new ArrayList<>(response.invitations.size());
                    for (InvitationData invitationData : response.invitations) {
                        Invitation invitation = new Invitation();
                        invitation.userId = UserAccountManager.getInstance(context).getUserId();
                        invitation.serviceAreaId = serviceAreaId;
                        invitation.invitationId = invitationData.invitationId;
                        invitation.ownerName = invitationData.ownerName;
                        // Maps the server status to the model status, with REJECTED becoming
                        // REJECT. Any other status leaves the Invitation's default status
                        // unchanged.
                        switch (invitationData.status) {
                            case INVITING:
                                invitation.status = Invitation.InvitationStatus.INVITING;
                                break;
                            case REJECTED:
                                invitation.status = Invitation.InvitationStatus.REJECT;
                                break;
                            case EXPIRED:
                                invitation.status = Invitation.InvitationStatus.EXPIRED;
                                break;
                            default:
                                break;
                        }
                        invitationList.add(invitation);
                    }
                    // A non-empty server list goes to completeInvitations. An empty one calls
                    // updateInvitationStatus for this service area instead.
                    AssociationManager.initialize(context).completeInvitations(invitationList);
                } else {
                    AssociationManager.initialize(context).updateInvitationStatus(serviceAreaId);
                }

                // Pending rows are read back after that sync, limited to this service area.
                List<Invitation> invitations = AssociationManager.initialize(context).listInvitations(serviceAreaId);
                if (invitations.size() > 0) {
                    HeaderShareItem headerShareItem;
                    headerShareItem = new HeaderShareItem(context);
                    headerShareItem.setTitle(context.getString(R.string.str_owner_cube_shared_member_list_pending));
                    inviteItems.add(headerShareItem);
                    for (Invitation invitation : invitations) {
                        PendingMemberShareItem memberShareItem = new PendingMemberShareItem(context);
                        memberShareItem.setInvitation(invitation);
                        inviteItems.add(memberShareItem);
                    }
                }
                // Member rows always come before pending rows.
                getItems().addAll(ownerItems);
                getItems().addAll(inviteItems);
                // The empty-state row appears only when both groups are empty.
                if (getItems().size() == 0) {
                    EmptyShareItem emptyShareItem = new EmptyShareItem();
                    emptyShareItem.setText(context.getString(R.string.str_share_cube_list_empty_state));
                    getItems().add(emptyShareItem);
                }
                updateItems(getAdapter().getItems(), getItems());
                if (callback != null) {
                    callback.onLoadSuccess();
                }
            }

            @Override
            public void onFailure(Throwable throwable, int statusCode) {
                // On failure, rows from an earlier load stay in place, and updateItems runs only
                // when the empty row is added.
                if (getItems().size() == 0) {
                    EmptyShareItem emptyShareItem = new EmptyShareItem();
                    emptyShareItem.setText(context.getString(R.string.str_share_cube_list_empty_state));
                    getItems().add(emptyShareItem);
                    updateItems(getAdapter().getItems(), getItems());
                }
                if (callback != null) {
                    callback.onLoadFailure(throwable, statusCode);
                }
            }
        });
    }
}
