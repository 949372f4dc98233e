/*
 * Click handler for the accept button of an invitation's bottom sheet. Its fields stay
 * package-visible because the AcceptInviteCallback built from this listener reads them to reach
 * the fragment and the invitation id.
 */
package com.quavofen.ecogenie.ui.dashboard.manage;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.api.HemsApi;
import app.log.AppLog;
import com.quavofen.ecogenie.ui.dashboard.share.item.InvitationShareItem;

class AcceptInviteListener implements View.OnClickListener {
    final InvitationShareItem invitation;
    final ShareListFragment fragment;
    final BottomSheetDialog dialog;

    AcceptInviteListener(ShareListFragment fragment, InvitationShareItem invitation,
                         BottomSheetDialog dialog) {
        this.fragment = fragment;
        this.invitation = invitation;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AppLog.debugTagged("ShareListFragment", "accept invite: " +
                invitation.getInvitationId());
        fragment.progressDialog.show();
        HemsApi.replyInvitation(fragment.getContext(), invitation.getInvitationId(),
                true, new AcceptInviteCallback(this));

        // The sheet closes right after the request is sent, without waiting for the reply;
        // progress and errors appear only in the fragment's progress dialog.
        dialog.dismiss();
    }
}
