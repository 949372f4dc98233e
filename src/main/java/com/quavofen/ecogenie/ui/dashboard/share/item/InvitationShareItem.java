package com.quavofen.ecogenie.ui.dashboard.share.item;

import android.content.Context;

import app.model.Invitation;

import com.quavofen.ecogenie.widget.paging.DiffListController;
import com.quavofen.nextenergy.R;

/**
 * Incoming-invitation row with the REPLY_INVITE action.
 */
public class InvitationShareItem extends ShareItem {
    private Invitation invitation;

    public InvitationShareItem(Context context) {
        super(context);
    }

    public void setInvitation(Invitation invitation) {
        this.invitation = invitation;
        setAction(ItemAction.REPLY_INVITE);
        // The invitation must carry at least one device name, since the first one becomes the name.
        setName(this.invitation.deviceNames.get(0));
        setSubtitle(String.format(context.getResources().getString(R.string.str_guest_cube_owner_name), this.invitation.ownerName));
        setIconRes(R.drawable.ic_device_list_cube);
        setStatus(this.invitation.status);
    }

    /**
     * The same row needs the same view type, name and formatted subtitle.
     */
    @Override
    public boolean isSameItem(DiffListController.DiffItem diffItem) {
        if (diffItem == null) {
            return false;
        }

        if (diffItem.getViewType() == getViewType()) {
            if (diffItem instanceof InvitationShareItem &&
                    ((InvitationShareItem) diffItem).getName().equals(getName()) &&
                    ((InvitationShareItem) diffItem).getSubtitle().equals(getSubtitle())) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Content is equal when invitation.invitationId matches, so two rows with the same invitation id are
     * not redrawn.
     */
    @Override
    public boolean isSameContent(DiffListController.DiffItem diffItem) {
        if (diffItem == null) {
            return false;
        }

        if (diffItem instanceof InvitationShareItem &&
                getInvitationId() == ((InvitationShareItem) diffItem).getInvitationId()) {
            return true;
        }

        return false;
    }

    public int getInvitationId() {
        return invitation.invitationId;
    }

    @Override
    public int getChangeFlags(DiffListController.DiffItem diffItem) {
        return 65535;
    }
}
