/*
 * Receives the server reply to declining an invitation sent by RejectInviteListener. Success
 * removes the invitation from the shared list manager, refreshes the list and closes progress
 * directly, since no service-area sync follows a rejection. Failures coded 404 also drop the
 * invitation and show the not-found state; other failures show the generic error state.
 */
package com.quavofen.ecogenie.ui.dashboard.manage;

import app.api.HemsApi;
import app.parser.member.DeviceListParser;
import app.log.AppLog;
import com.quavofen.ecogenie.ui.dashboard.devicelist.ShareListManager;

class RejectInviteCallback implements HemsApi.ApiCallback<DeviceListParser.DeviceList> {
    final RejectInviteListener listener;

    RejectInviteCallback(RejectInviteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(DeviceListParser.DeviceList result) {
        ShareListManager.getInstance(listener.fragment.getContext())
                .deleteInvitation(listener.invitation.getInvitationId());
        // Refreshing after the delete makes the declined invitation disappear from the list.
        ShareListManager.getInstance(listener.fragment.getContext()).refresh();

        listener.fragment.progressDialog.dismissNow();
    }

    @Override
    public void onFailure(Throwable t, int code) {
        AppLog.errorTagged("ShareListFragment", "ReplyInvitation error: " + t);
        if (code == listener.fragment.notFoundErrorCode) {
            listener.fragment.replyInvite(listener.invitation.getInvitationId(), false);
            listener.fragment.progressDialog.showStateImmediately(listener.fragment.notFoundErrorCode);
        } else {
            listener.fragment.progressDialog.showStateImmediately(listener.fragment.genericErrorCode);
        }
    }
}
