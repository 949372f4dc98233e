/*
 * Click handler for the reject button of an invitation's bottom sheet, the counterpart of
 * AcceptInviteListener but sending false as the reply. Its fields are package-visible because
 * RejectInviteCallback reads the fragment and invitation through them.
 */
package com.quavofen.ecogenie.ui.dashboard.manage;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.api.HemsApi;
import app.log.AppLog;
import com.quavofen.ecogenie.ui.dashboard.share.item.InvitationShareItem;

class RejectInviteListener implements View.OnClickListener {
    final InvitationShareItem invitation;
    final ShareListFragment fragment;
    final BottomSheetDialog dialog;

    RejectInviteListener(ShareListFragment fragment, InvitationShareItem invitation,
                         BottomSheetDialog dialog) {
        this.fragment = fragment;
        this.invitation = invitation;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AppLog.debugTagged("ShareListFragment", "reject invite: " +
                invitation.getInvitationId());

        fragment.progressDialog.show();
        HemsApi.replyInvitation(fragment.getContext(), invitation.getInvitationId(),
                false, new RejectInviteCallback(this));

        // The sheet is dismissed as soon as the request is issued; the outcome shows only in the
        // fragment's progress dialog.
        dialog.dismiss();
    }
}
