/*
 * Shows the members and pending invitations of one gateway's shared service area, and lets the
 * user invite someone or remove an entry. setArguments supplies the title and gateway id.
 * onViewInflated builds one loading dialog with three registered result states and connects the
 * list adapter for that gateway's service area. onResume schedules a reload 500 ms later, and that
 * reload sets `loaded`, which gates the add menu and item taps. onPause clears the flag and
 * cancels any pending reload. Every request reports through the shared loading dialog, where
 * errorCode -1 selects the server-connection-failure state.
 */
package com.quavofen.ecogenie.ui.dashboard.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.quavofen.ecogenie.ui.dashboard.share.item.BaseShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.MemberShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.PendingMemberShareItem;
import com.quavofen.ecogenie.ui.dashboard.share.item.ShareItem;
import com.quavofen.ecogenie.ui.dashboard.devicelist.ShareMemberList;
import com.quavofen.ecogenie.ui.invite.CreateInviteActivity;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.paging.DiffListController;
import com.quavofen.ecogenie.widget.listener.LegacyItemListener;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayFWVersion;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.parser.Result;

import app.log.AppLog;
import app.log.ConnectivityUtil;
import app.api.HemsApi;
import app.gateway.manager.GatewayManager;
import app.model.AssociationManager;
import app.ui.base.BaseFragment;
import app.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class SharedMemberListFragment extends BaseFragment implements LegacyItemListener<DiffListController.DiffItem>, StateDialogBuilder.StateListener {

    /**
     * Stays empty until setArguments supplies it, and getTitle returns it unchanged.
     */
    private String title = "";
    /**
     * Read from the "gateway_id" argument and used for the service-area lookup, the gateway lookup
     * and the invite screen, so setArguments must run before onViewInflated.
     */
    private String gatewayId;
    /**
     * Created in setArguments and created again in onViewInflated, so the adapter is built around
     * the second list.
     */
    private List<BaseShareItem> members;
    private RecyclerView recyclerView;
    private ShareMemberList adapter;
    /**
     * True from the moment the delayed reload starts until onPause, and the add menu and item taps
     * do nothing while it is false.
     */
    private boolean loaded = false;
    /**
     * One dialog serves every operation here: it is shown while a request runs, then either
     * dismissed or switched to one of the registered result states.
     */
    private StateDialogBuilder loadingDialog;
    /**
     * Created on the first onResume and reused after that, so onPause can cancel a reload that is
     * scheduled but has not yet run.
     */
    private Handler handler;

    /**
     * Each state id must match an id registered in onViewInflated and passed to
     * showStateImmediately, and ids 0, 1 and 2 equal their indexes in dialogButtons.
     */
    private int stateError = 0;

    private int stateUnsupported = 1;

    private int stateServerFail = 2;

    private StateDialogBuilder.DialogState[] dialogButtons;

    @Override
    public String getTitle(Context context) {
        return title;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_manager_share_list;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public int[] getMenuItemIds() {
        return new int[]{R.id.dashboard_menu_add};
    }

    @Override
    protected void onViewInflated(View rootView) {
        try {
            // The user cannot cancel or touch away this dialog, so the 30000 ms (30 s)
            // auto-dismiss is the limit on how long it stays up if no callback closes it.
            loadingDialog = DialogHelper.createOptionDialog(getContext(), this, R.string.str_general_loading);
            loadingDialog.setAutoDismiss(30000L, false);
            loadingDialog.setTouchOutsideCancelable(false);
            loadingDialog.setCancelable(false);

            StateDialogBuilder.DialogState[] states = new StateDialogBuilder.DialogState[3];

            StateDialogBuilder.DialogState state = new StateDialogBuilder.DialogState();
            state.setId(stateError);
            state.setCancelable(false);
            state.setMessageRes(R.string.str_general_error);
            state.setPositiveRes(R.string.str_general_ok);
            states[0] = state;

            state = new StateDialogBuilder.DialogState();
            state.setId(stateUnsupported);
            state.setCancelable(false);
            state.setMessageRes(R.string.str_fw_version_not_support);
            state.setPositiveRes(R.string.str_general_ok);
            states[1] = state;

            state = new StateDialogBuilder.DialogState();
            state.setId(stateServerFail);
            state.setCancelable(false);
            state.setMessageRes(R.string.str_general_server_connection_fail);
            state.setPositiveRes(R.string.str_general_ok);
            states[2] = state;

            dialogButtons = states;
            loadingDialog.registerStates(dialogButtons);
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }

        members = new ArrayList<>();

        recyclerView = rootView.findViewById(R.id.fragment_dashboard_manager_share_list_recycle_view);
        // The service-area id comes from gatewayId, so the arguments must already be set.
        int serviceArea = AssociationManager.initialize(getContext()).getServiceArea(gatewayId).serviceAreaId;
        adapter = new ShareMemberList(getContext(), serviceArea, members);
        adapter.attachRecyclerView(recyclerView);
        // Routes list taps to onItemAction.
        adapter.getAdapter().setItemClickListener((LegacyItemListener) this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.dashboard_menu_add: {
                // Before the first reload starts, the tap is consumed with no action, because both
                // branches return true.
                if (loaded) {
                    NDGateway gateway = GatewayManager.getInstance(getActivity()).getNDGateway(gatewayId);
                    // If the manager has no gateway for this id, nothing happens.
                    if (gateway != null) {
                        if (ConnectivityUtil.isConnected(getActivity())) {
                            // When offline, a no-network dialog is shown instead of starting the
                            // invite flow.
                            startInvite(gateway);
                        } else {
                            try {
                                DialogHelper.createDialogFromResIds(getActivity(), R.string.str_general_no_network_connection, -1, null).show();
                            } catch (DialogHelper.DialogException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return true;
                } else {
                    return true;
                }
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onPause() {
        // Clearing the flag blocks menu and item actions until the next reload starts.
        loaded = false;
        if (loadingDialog.isDialogShowing()) {
            loadingDialog.dismissNow();
        }
        // Drops a reload that is still inside its 500 ms delay, so it cannot run after the pause.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (handler == null) {
            handler = new Handler();
        }
        // The reload starts 500 ms after resume, and a pause within that window cancels it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    loadingDialog.show();

                    // The flag is set before the list arrives, but the loading dialog cannot be
                    // cancelled, so it covers the screen until a callback dismisses it.
                    loaded = true;
                    adapter.loadShareList(new ShareMemberList.LoadCallback() {
                        @Override
                        public void onLoadSuccess() {
                            loadingDialog.dismissNow();
                        }

                        @Override
                        public void onLoadFailure(Throwable t, int errorCode) {
                            // Code -1 shows the server-failure state with an OK button. Any other
                            // code closes the dialog, logs the code and leaves the current list
                            // unchanged.
                            if (-1 == errorCode) {
                                loadingDialog.showStateImmediately(stateServerFail);
                            } else {
                                loadingDialog.dismissNow();

                                AppLog.errorTagged("SharedMemberList", "Reload shared member: " + errorCode);
                            }
                        }
                    });
                }
            }
        }, 500);
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        members = new ArrayList<>();
        // Bundle.getString returns null for a missing key, so title and gatewayId can end up null.
        title = bundle.getString("title");
        gatewayId = bundle.getString("gateway_id");
    }

    @Override
    public void onItemAction(int position, DiffListController.DiffItem diffItem, View view) {
        // The cast assumes every list item is a ShareItem.
        if (loaded) {
            createActionSheet((ShareItem) diffItem).show();
        }
    }

    @Override
    public void onDialogTimeout(StateDialogBuilder builder) {
        // A dialog timeout switches to the generic error state.
        builder.showStateImmediately(stateError);
    }

    @Override
    public void onButtonClick(DialogInterface dialog, StateDialogBuilder.ButtonType buttonType, int which) {
        // In every state, any button only closes the dialog.
        dialog.dismiss();
    }

    /**
     * Checks the gateway firmware before opening the invite screen with request code 1000. The
     * cast to GenericNDGateway gives access to the cached version, which avoids a round trip to
     * the gateway.
     */
    private void startInvite(NDGateway gateway) {
        GenericNDGateway genericGateway = (GenericNDGateway) gateway;
        Result.FirmwareInfo firmwareInfo = genericGateway.getCachedFwVersion();
        // With no cached version, the gateway is queried while the loading dialog shows. A
        // supported version closes the dialog and opens the invite screen, an unsupported one
        // shows the unsupported state, and a failure shows the error state.
        if (firmwareInfo == null) {
            loadingDialog.show();
            gateway.getFirmwareVersion(new NDGateway.INDGatewayResultCallback<Result.FirmwareInfo>() {
                @Override
                public void onSuccess(NDGateway gateway, Result.FirmwareInfo codeVersion) {
                    if (isFirmwareSupported(codeVersion)) {
                        loadingDialog.dismissNow();
                        CreateInviteActivity.startForResult(getContext(), gatewayId, 1000);
                    } else {
                        loadingDialog.showStateImmediately(stateUnsupported);
                    }
                }

                @Override
                public void onFailure(NDGateway gateway, Throwable throwable) {
                    loadingDialog.showStateImmediately(stateError);
                }
            });
        } else {
            // The cached path shows no loading dialog, so an unsupported version gets its own
            // standalone dialog instead of a loading-dialog state.
            if (isFirmwareSupported(firmwareInfo)) {
                CreateInviteActivity.startForResult(getContext(), gatewayId, 1000);
            } else {
                try {
                    DialogHelper.createDialogFromResIds(getActivity(), R.string.str_fw_version_not_support, R.string.str_general_ok, null).show();
                } catch (DialogHelper.DialogException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null version is treated as unsupported. Otherwise the parsed software string must be
     * higher than or equal to "3.2.43", so 3.2.43 itself passes.
     */
    private boolean isFirmwareSupported(Result.FirmwareInfo codeVersion) {
        if (codeVersion == null) {
            return false;
        }
        return NDGatewayFWVersion.isVersionHigherOrEqual(NDGatewayFWVersion.stringToFirmwareVersion(codeVersion.software), "3.2.43");
    }

    /**
     * Always inflates the sheet in its DELETE form. Member items remove the membership, pending
     * items delete the invitation, and any other ShareItem type gets a sheet with no listeners
     * bound.
     */
    private BottomSheetDialog createActionSheet(final ShareItem item) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getContext());
        View bottomSheetView = inflateSheetView(ShareItem.ItemAction.DELETE);
        if (item instanceof MemberShareItem) {
            final MemberShareItem shareItem = (MemberShareItem) item;
            bindSheetButtons(bottomSheetView, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadingDialog.show();
                            AppLog.debugTagged("SharedMemberList", "delete member");
                            // Passes the item's service-area id and its subtitle as the arguments
                            // for the member removal.
                            HemsApi.removeServiceAreaMember(getContext(), shareItem.getServiceAreaId(), shareItem.getSubtitle(), new HemsApi.ApiCallback<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // After removing a member, the list is refreshed through
                                    // initAdapter, whereas the invitation path below calls
                                    // loadShareList.
                                    adapter.initAdapter();
                                    loadingDialog.dismissNow();
                                }

                                @Override
                                public void onFailure(Throwable throwable, int errorCode) {
                                    if (-1 == errorCode) {
                                        loadingDialog.showStateImmediately(stateServerFail);
                                    } else {
                                        loadingDialog.showStateImmediately(stateError);
                                    }

                                    AppLog.errorTagged("SharedMemberList", "delete member: " + errorCode);
                                }
                            });
                            // The sheet closes as soon as the request is sent, and the loading
                            // dialog stays up to show the result.
                            bottomSheetDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bottomSheetDialog.dismiss();
                        }
                    }
            );
        } else if (item instanceof PendingMemberShareItem) {
            final PendingMemberShareItem shareItem = (PendingMemberShareItem) item;
            bindSheetButtons(bottomSheetView, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadingDialog.show();
                            AppLog.debugTagged("SharedMemberList", "delete pending invite: " + shareItem.getInvitationId());

                            HemsApi.deleteInvitation(getContext(), shareItem.getInvitationId(), new HemsApi.ApiCallback<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // After the invitation is deleted, the list reloads, and both
                                    // outcomes just close the dialog, so a failed reload shows no
                                    // error state.
                                    adapter.loadShareList(new ShareMemberList.LoadCallback() {
                                        @Override
                                        public void onLoadSuccess() {
                                            loadingDialog.dismissNow();
                                        }

                                        @Override
                                        public void onLoadFailure(Throwable t, int errorCode) {
                                            loadingDialog.dismissNow();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(Throwable throwable, int errorCode) {
                                    if (-1 == errorCode) {
                                        loadingDialog.showStateImmediately(stateServerFail);
                                    } else {
                                        loadingDialog.showStateImmediately(stateError);
                                    }

                                    AppLog.errorTagged("SharedMemberList", "delete pending invite: " + errorCode);
                                }
                            });
                            bottomSheetDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bottomSheetDialog.dismiss();
                        }
                    }
            );
        }
        bottomSheetDialog.setContentView(bottomSheetView);
        return bottomSheetDialog;
    }

    /**
     * The layout must contain both the delete and cancel text views, or findViewById returns null
     * and setting the listener fails.
     */
    private void bindSheetButtons(View view, View.OnClickListener deleteListener, View.OnClickListener cancelListener) {
        TextView deleteView = view.findViewById(R.id.bottom_sheet_delete_textview);
        TextView cancelView = view.findViewById(R.id.bottom_sheet_cancel_textview);
        deleteView.setOnClickListener(deleteListener);
        cancelView.setOnClickListener(cancelListener);
    }

    private View inflateSheetView(ShareItem.ItemAction actionType) {
        // Inflating with a null parent means the view gets no layout params from a parent before
        // the dialog takes it as content.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.share_bottom_sheet_view, null);
        TextView acceptView = view.findViewById(R.id.bottom_sheet_accept_textview);
        TextView rejectView = view.findViewById(R.id.bottom_sheet_reject_textview);
        TextView deleteView = view.findViewById(R.id.bottom_sheet_delete_textview);
        // The cancel row is never hidden. DELETE leaves only the delete and cancel rows visible.
        switch (actionType) {
            case REPLY_INVITE:
                deleteView.setVisibility(View.GONE);
                break;
            case DELETE:
                acceptView.setVisibility(View.GONE);
                rejectView.setVisibility(View.GONE);
                break;
            case LEAVE:
                // LEAVE reuses the accept row with a new label.
                acceptView.setText("Leave");
                deleteView.setVisibility(View.GONE);
                rejectView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        return view;
    }

    @Override
    public String getServiceName() {
        return "Shared Member List";
    }
}
