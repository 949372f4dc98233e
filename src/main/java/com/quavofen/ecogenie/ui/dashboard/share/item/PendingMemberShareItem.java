/*
 * Row for one pending invitation on the member screen. Every such row uses the same fixed avatar
 * picture. setInvitation must run before the item is diffed, because getInvitationId reads the
 * invitation without a null check. Identity needs the same view type and name, while content
 * compares only invitation ids. For example, a new id under an existing name is matched to the old
 * row but counts as changed content.
 */
package com.quavofen.ecogenie.ui.dashboard.share.item;

import android.content.Context;

import app.model.Invitation;

import com.quavofen.ecogenie.widget.paging.DiffListController;

public class PendingMemberShareItem extends ShareItem {
    private Invitation invitation;

    public PendingMemberShareItem(Context context) {
        // View type 2 separates these rows from plain ShareItem rows, which use 1, in the
        // view-type check of isSameItem.
        super(context, 2);
    }

    public void setInvitation(Invitation invitation) {
        this.invitation = invitation;
        setAction(ItemAction.DELETE);
        setName(this.invitation.ownerName);
        setStatus(this.invitation.status);
        setPicture("app://avatar0.png");
    }

    /**
     * Identity is the name, which is invitation.ownerName, the owner name set in ShareMemberList.
     */
    @Override
    public boolean isSameItem(DiffListController.DiffItem diffItem) {
        if (diffItem == null) {
            return false;
        }

        // A row with a different view type never matches, even when the name is the same.
        if (diffItem.getViewType() == getViewType()) {
            if (diffItem instanceof PendingMemberShareItem &&
                    ((PendingMemberShareItem) diffItem).getName().equals(getName())) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Content matches when invitation.invitationId matches; ShareMemberList fills invitationId with the
     * server invitation id.
     */
    @Override
    public boolean isSameContent(DiffListController.DiffItem diffItem) {
        if (diffItem == null) {
            return false;
        }

        if (diffItem instanceof PendingMemberShareItem &&
                getInvitationId() == ((PendingMemberShareItem) diffItem).getInvitationId()) {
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
