/*
 * Lists shared gateways and pending invitations held by the ShareListManager singleton and runs
 * the leave, accept and reject actions on them. A tap opens a bottom sheet or, for NEXT items, a
 * member list fragment; sheet buttons call the server and report through one shared progress
 * dialog whose registered states show the generic or not-found error. Listeners added in onResume
 * are removed in onPause, and while resumed the fragment refreshes the list on association
 * changes, received invitations and finished service-area syncs. Accepting an invite completes
 * only when such a sync reports back.
 */
package com.quavofen.ecogenie.ui.dashboard.manage;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.core.client.account.sync.ServiceAreaManager;
import app.account.session.UserAccountManager;
import app.model.AssociationManager;
import app.model.Invitation;
import app.ui.base.BaseFragment;
import app.api.HemsApi;
import app.util.DialogHelper;
import app.log.AppLog;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.devicelist.ShareListManager;
import com.quavofen.ecogenie.ui.dashboard.share.item.GatewayShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.InvitationShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.ShareItem;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.listener.LegacyItemListener;
import com.quavofen.ecogenie.widget.paging.DiffListController;
import com.quavofen.nextenergy.R;

public class ShareListFragment extends BaseFragment implements
        LegacyItemListener<DiffListController.DiffItem>, StateDialogBuilder.StateListener,
        ServiceAreaManager.ServiceAreaListener, AssociationManager.AssociationListener {

    /**
     * Id of the generic error state registered on progressDialog;
     * showStateImmediately(genericErrorCode) switches the dialog to the connection-failure
     * message.
     */
    int genericErrorCode = 0;

    /**
     * Serves both as the id of the not-found state and as the failure code the invite callbacks
     * compare against, so a reply failing with code 404 shows the invite-not-exist message.
     */
    int notFoundErrorCode = 404;
    /**
     * Handler on the thread that runs onResume, created once and kept across pauses; onPause
     * clears everything queued on it.
     */
    private Handler handler;
    private RecyclerView recyclerView;
    private StateDialogBuilder.DialogState[] dialogButtons;

    /**
     * Package-visible so the accept and reject listeners and callbacks can show it and switch it
     * to an error state.
     */
    StateDialogBuilder progressDialog;

    @Override
    public String getServiceName()
    {
        return "Gateway Share List";
    }


    @Override
    public int getLayoutResId()
    {
        return R.layout.fragment_dashboard_manager_share_list;
    }

    @Override
    public int getTitleResId() {
        return R.string.str_cube_share_manage;
    }

    @Override
    protected void onViewInflated(View view) {
        try {
            progressDialog = DialogHelper.createOptionDialog(getContext(), this, R.string.str_general_processing);
            // Auto-dismiss is set to 30000 ms, that is 30 seconds; onDialogTimeout below switches
            // the dialog to the generic error state.
            progressDialog.setAutoDismiss(30000L, false);
            progressDialog.setCancelable(false);
            progressDialog.setTouchOutsideCancelable(false);
            // Each state is keyed by the id later passed to showStateImmediately; both offer only
            // an OK button, and onButtonClick closes the dialog on it.
            StateDialogBuilder.DialogState errorState = new StateDialogBuilder.DialogState();
            errorState.setId(genericErrorCode);
            errorState.setCancelable(false);
            errorState.setMessageRes(R.string.str_general_server_connection_fail);
            errorState.setPositiveRes(R.string.str_general_ok);
            StateDialogBuilder.DialogState notFoundState = new StateDialogBuilder.DialogState();
            notFoundState.setId(notFoundErrorCode);
            notFoundState.setCancelable(false);
            notFoundState.setMessageRes(R.string.str_share_cube_invite_not_exist);
            notFoundState.setPositiveRes(R.string.str_general_ok);
            dialogButtons = new StateDialogBuilder.DialogState[]{errorState, notFoundState};
            progressDialog.registerStates(dialogButtons);
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }
        recyclerView = view.findViewById(R.id.fragment_dashboard_manager_share_list_recycle_view);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing null removes every pending callback, including the delayed service-area sync
        // posted in onResume, so it cannot run after the fragment pauses.
        handler.removeCallbacksAndMessages(null);
        AssociationManager.initialize(getContext()).removeListener(this);
        ShareListManager.getInstance(getContext()).initAdapter();
        ServiceAreaManager.getInstance(getContext()).removeListener(this);
        ((DashboardActivity)getActivity()).updateSettingsBadge();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attached again on each resume, after onPause called initAdapter on the manager.
        ShareListManager.getInstance(getContext()).attachRecyclerView(recyclerView);
        if (handler == null) {
            handler = new Handler();
        }
        AssociationManager.initialize(getContext()).addListener(this);
        ServiceAreaManager.getInstance(getContext()).addListener(this);
        // The service-area sync starts 500 ms after resume; its result arrives in
        // onServiceAreaReady or onServiceAreaError, which need the listener added just above.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ServiceAreaManager.getInstance(getContext()).syncServiceAreas(true);
            }
        }, 500);
        ShareListManager.getInstance(getContext()).getAdapter().setItemClickListener((LegacyItemListener) this);

        ShareListManager.getInstance(getContext()).refresh();
    }

    @Override
    public void onCubesChanged() {
        ShareListManager.getInstance(getContext()).refresh();
    }


    @Override
    public void onItemAction(int position, DiffListController.DiffItem item, View actionView) {
        if (item instanceof ShareItem) {
            final ShareItem shareItem = (ShareItem) item;
            // LEAVE and REPLY_INVITE both open an action sheet whose buttons depend on the item's
            // class; NEXT opens the member list; other actions do nothing.
            switch (shareItem.getAction()) {
                case LEAVE:
                case REPLY_INVITE:
                    BottomSheetDialog dialog =
                            createActionSheet(shareItem);
                    dialog.show();
                    break;
                case NEXT:
                    // The cast assumes every NEXT item is a GatewayShareItem; the gateway name
                    // becomes the "title" argument and the item key the "gateway_id" argument.
                    final GatewayShareItem gatewayShareItem = (GatewayShareItem)shareItem;
                    SharedMemberListFragment fragment = new SharedMemberListFragment();
                    final Bundle bundle = new Bundle();
                    bundle.putString("title", gatewayShareItem.getGatewayName());
                    bundle.putString("gateway_id", gatewayShareItem.getKey());
                    fragment.setArguments(bundle);
                    ((DashboardActivity)getActivity()).showFragment(fragment);
                    break;
            }
        }
    }

    private BottomSheetDialog createActionSheet(ShareItem item) {
        final BottomSheetDialog dialog =
                new BottomSheetDialog(getContext());
        // The sheet layout is chosen by the item's action, and its TextViews must carry the ids
        // bound below.
        View bottomSheet = ShareListManager.createBottomSheetView(getContext(), item.getAction());
        // Invitations get accept, reject and cancel buttons; any other item falls into the second
        // branch with leave and cancel, since the parameter is already a ShareItem.
        if (item instanceof InvitationShareItem) {
            final InvitationShareItem inviteItem = (InvitationShareItem) item;
            bindThreeButtons(bottomSheet,
                    new AcceptInviteListener(this, inviteItem, dialog),
                    new RejectInviteListener(this, inviteItem, dialog),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
        } else if (item instanceof ShareItem) {
            final ShareItem shareItem = item;
            bindTwoButtons(bottomSheet, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Progress is shown before the request; success dismisses it and failure
                    // switches it to the generic error state.
                    progressDialog.show();
                    AppLog.info("ShareListFragment", "leave cube");
                    AppLog.info("ShareListFragment", "userID: "+UserAccountManager.getInstance(getContext()).getUserId()+" serviceAreaId: "+shareItem.getServiceAreaId());
                    // The item's state is sent as the service area id along with the signed-in
                    // user's e-mail. On success the item's key is removed and the list refreshed. On
                    // error the generic state is shown.
                    HemsApi.removeServiceAreaMember(getContext(),shareItem.getServiceAreaId(),UserAccountManager.getInstance(getContext()).getUserData().getToken(), new HemsApi.ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            AppLog.debugTagged("ShareListFragment", "Leave cube " + shareItem.getKey() + " success");
                            ShareListManager.getInstance(getContext()).cancelInvite(shareItem.getKey());
                            ShareListManager.getInstance(getContext()).refresh();
                            progressDialog.dismissNow();
                        }

                    @Override
                    public void onFailure(Throwable t, int code) {
                        // Any failure, including a 404, shows the generic state here, unlike the
                        // invite callbacks.
                        progressDialog.showStateImmediately(genericErrorCode);
                        }
                    });

                    // The sheet closes right away; the request keeps running and reports only
                    // through progressDialog.
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        dialog.setContentView(bottomSheet);
        return dialog;
    }

    private void bindTwoButtons(
            View view, View.OnClickListener leftListener,
            View.OnClickListener cancelListener) {
        TextView acceptText = view.findViewById(R.id.bottom_sheet_accept_textview);
        TextView cancelText = view.findViewById(R.id.bottom_sheet_cancel_textview);
        acceptText.setOnClickListener(leftListener);
        cancelText.setOnClickListener(cancelListener);
    }

    /**
     * The listeners map in parameter order to the accept, reject and cancel TextViews of the
     * invitation sheet.
     */
    private void bindThreeButtons(
            View view, View.OnClickListener leftListener,
            View.OnClickListener centerListener, View.OnClickListener cancelListener) {
        TextView acceptText = view.findViewById(R.id.bottom_sheet_accept_textview);
        TextView rejectText = view.findViewById(R.id.bottom_sheet_reject_textview);
        TextView cancelText = view.findViewById(R.id.bottom_sheet_cancel_textview);
        acceptText.setOnClickListener(leftListener);
        rejectText.setOnClickListener(centerListener);
        cancelText.setOnClickListener(cancelListener);
    }


    /**
     * Passes the invite id to deleteInvitation on the list manager. Accepting syncs service areas,
     * and onServiceAreaReady then refreshes the list and hides progress. Otherwise the list is
     * refreshed here.
     */
    final void replyInvite(int nInviteId, boolean bAccept) {
        ShareListManager.getInstance(getContext()).deleteInvitation(nInviteId);
        if (bAccept) {
            ServiceAreaManager.getInstance(getContext()).syncServiceAreas(true);
        } else {
            ShareListManager.getInstance(getContext()).refresh();
        }
    }

    @Override
    public void onButtonClick(DialogInterface dialogInterface, StateDialogBuilder.ButtonType buttonType, int i) {
        // Every button, whatever its type or index, just closes the dialog.
        dialogInterface.dismiss();
    }

    @Override
    public void onDialogTimeout(StateDialogBuilder dialog) {
        // A progress dialog timeout is treated as a server failure and shows the generic error
        // state.
        progressDialog.showStateImmediately(genericErrorCode);
    }

    @Override
    public void onServiceAreaReady(ServiceAreaManager result) {
        // Called for every finished sync, including the one posted in onResume and the one started
        // by accepting an invite; progress is dismissed only if it is still showing.
        ShareListManager.getInstance(getContext()).refresh();
        if (progressDialog.isDialogShowing()) {
            progressDialog.dismissNow();
        }
    }

    @Override
    public void onServiceAreaError(ServiceAreaManager result, Throwable t) {
        // A failed sync only hides progress; the list is not refreshed and no error state is
        // shown.
        if (progressDialog.isDialogShowing()) {
            progressDialog.dismissNow();
        }
    }

    @Override
    public void onInvitationReceived(Invitation invitation) {
        ShareListManager.getInstance(getContext()).refresh();
    }
}
