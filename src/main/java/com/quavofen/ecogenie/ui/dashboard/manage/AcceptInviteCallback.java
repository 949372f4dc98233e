/*
 * Receives the server reply to accepting a share invitation, reaching the invitation and the
 * fragment through the AcceptInviteListener that sent the request. Failures coded 404 drop the
 * invitation locally and show the not-found state; other failures show the generic error state.
 */
package com.quavofen.ecogenie.ui.dashboard.manage;

import app.api.HemsApi;
import app.parser.member.DeviceListParser;
import app.log.AppLog;
class AcceptInviteCallback implements HemsApi.ApiCallback<DeviceListParser.DeviceList> {
    final AcceptInviteListener listener;

    AcceptInviteCallback(AcceptInviteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(DeviceListParser.DeviceList result) {
        // Progress stays visible here; the service-area sync started by replyInvite ends it in the
        // fragment's onServiceAreaReady or onServiceAreaError.
        listener.fragment.replyInvite(listener.invitation.getInvitationId(), true);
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
