/*
 * Generic share-list row holding display fields, an ItemAction, a service-area id, an invitation
 * status and a diff key; subclasses fill these through the setters. Rows are matched for diffing
 * by view type, name and subtitle, and their content is compared by key alone.
 */
package com.quavofen.ecogenie.ui.dashboard.share.item;

import android.content.Context;

import app.model.Invitation;

import com.quavofen.ecogenie.widget.paging.DiffListController;
import com.quavofen.nextenergy.R;

public class ShareItem extends BaseShareItem {
    public enum ItemAction {
        NEXT,
        LEAVE,
        REPLY_INVITE,
        DELETE;

        /**
         * NEXT maps to the arrow icon and the other three actions map to the options icon. -1 is
         * reached only by a constant outside these four, and the enum has none.
         */
        public int getIconRes() {
            if (this.equals(NEXT)) {
                return R.drawable.ic_device_list_next_arrow;
            } else if (this.equals(LEAVE) || this.equals(REPLY_INVITE) || this.equals(DELETE)) {
                return R.drawable.ic_general_list_option;
            }

            return -1;
        }
    }

    /**
     * The one-argument constructor keeps 1; PendingMemberShareItem passes 2 through the
     * two-argument one.
     */
    private int viewType = 1;

    /**
     * Picture and key start as "" rather than null, so getPicture() and the key comparison never see
     * null.
     */
    private String picture = "";
    private String name;
    private String subtitle;
    private int iconRes;

    private String key = "";

    protected Context context;
    /**
     * Rows start with the NEXT action and NONE status until the setters change them.
     */
    private ItemAction action = ItemAction.NEXT;
    private int serviceAreaId = 0;
    private Invitation.InvitationStatus status = Invitation.InvitationStatus.NONE;

    public ShareItem(Context context) {
        this.context = context;
    }

    public ShareItem(Context context, int viewType) {
        this.context = context;
        this.viewType = viewType;
    }

    public void setStatus(Invitation.InvitationStatus status) {
        this.status = status;
    }

    public void setServiceAreaId(int serviceAreaId) {
        this.serviceAreaId = serviceAreaId;
    }

    public Context getContext() {
        return context;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Invitation.InvitationStatus getStatus() {
        return status;
    }

    public String getPicture() {
        return picture;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * getName and getSubtitle return "" for null, so the equals calls in isSameItem never run on
     * null.
     */
    public String getName() {
        return name != null ? name : "";
    }

    public ItemAction getAction() {
        return action;
    }

    public int getServiceAreaId() {
        return serviceAreaId;
    }

    public String getSubtitle() {
        return subtitle != null ? subtitle : "";
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    @Override
    public boolean isSameContent(DiffListController.DiffItem diffItem) {
        // Only the key decides content. Rows built without setKey all keep "", so two
        // MemberShareItem rows always compare as same content.
        return diffItem instanceof ShareItem &&
                key.equals(((ShareItem) diffItem).key);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public int getChangeFlags(DiffListController.DiffItem diffItem) {
        return 65535;
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    public void setAction(ItemAction action) {
        this.action = action;
    }

    /**
     * The same row needs the same view type, name and subtitle.
     */
    @Override
    public boolean isSameItem(DiffListController.DiffItem diffItem) {
        if (diffItem == null) {
            return false;
        }

        // The view type must match first. For example, a pending row with view type 2 never
        // matches a view type 1 row, even with the same name and subtitle.
        if (diffItem.getViewType() == getViewType()) {
            if (diffItem instanceof ShareItem &&
                    ((ShareItem) diffItem).getName().equals(getName()) &&
                    ((ShareItem) diffItem).getSubtitle().equals(getSubtitle())) {
                return true;
            }

            return false;
        }

        return false;
    }

    public void setName(String name) {
        this.name = name;
    }
}
