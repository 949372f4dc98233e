/*
 * Lets the user invite a member by email to the service area behind a gateway. The gateway id
 * arrives through setArguments, and onResume turns it into the area id. The send button is enabled
 * only while the input passes its format check, and it calls HemsApi.inviteMember. A progress
 * dialog with five registered result states shows success or the matching failure. Success also
 * saves an INVITING invitation locally, and confirming success backs out of the screen.
 */
package com.quavofen.ecogenie.ui.invite.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.log.AppLog;
import app.api.HemsApi;
import app.parser.member.InvitationIdParser.InvitationId;
import app.account.session.UserAccountManager;
import app.model.AssociationManager;
import app.model.Invitation;
import app.model.Invitation.InvitationStatus;
import app.ui.base.BaseFlowFragment;
import app.util.DialogHelper;
import app.util.KeyboardUtils;

import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.StateDialogBuilder.ButtonType;
import com.quavofen.ecogenie.widget.StateDialogBuilder.DialogState;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;

public class SendInviteFragment extends BaseFlowFragment implements RegexEditText.OnFormatRuleCheckListener, RegexEditText.OnRegexEditorActionListener, StateDialogBuilder.StateListener {
    /**
     * Set through setArguments before the fragment is created, then used in onResume.
     */
    private String gatewayId;
    /**
     * Refreshed on every resume; it is sent with each invite and stored in the saved invitation.
     */
    private int cubeId;

    /**
     * These values are dialog state ids and must be unique. limitCode and existCode are also
     * compared against the server result code in onFailure.
     */
    private int networkErrorCode = 0;
    private int failCode = 1;
    private int limitCode = 907;
    private int existCode = 409;
    private int successCode = 3;

    private DialogState[] statusDialogs;
    private RegexEditText emailInput;
    private TextView sendButton;
    /**
     * Shared by every request: shown when sending, then switched to a result state by its id.
     */
    private StateDialogBuilder progressDialog;


    @SuppressLint("MissingSuperCall")
    @Override
    public void onClick(View v) {
        int id = v.getId();
        
        switch (id) {
            case R.id.fragment_send_invite_send_button:

                // Send stays unclickable while a request is open. The owner branch, onSuccess and
                // onFailure each make it clickable again.
                sendButton.setClickable(false);
                final String email = emailInput.getInputString();

                // The owner cannot invite their own account.
                if (email.equalsIgnoreCase(UserAccountManager.getInstance(getContext()).getUserData().getToken())) {
                    try {
                        // The email fills the format slot in the message; the progress dialog is
                        // never shown on this branch.
                        DialogHelper.createDialog(getContext(),
                                String.format(getString(R.string.str_sent_share_cube_invite_member_owner_email), email),
                                getString(R.string.str_general_ok), null)
                                .show();
                    } catch (DialogHelper.DialogException e) {
                        e.printStackTrace();
                    }
                    sendButton.setClickable(true);
                } else {
                    // The dialog was set up with a 30000 ms auto-dismiss limit in onCreateView.
                    progressDialog.show();

                    HemsApi.inviteMember(getContext(), cubeId, email, new HemsApi.ApiCallback<InvitationId>() {
                                @Override
                                public void onSuccess(InvitationId result) {
                                    AppLog.debugTagged("InviteFragment", "create invite for (" + email + ") success. inviteId(" + result.invitationId + ")");

                                    // Local record of the pending invite: role id 2, status
                                    // INVITING, the invited email kept in ownerName, and the area
                                    // id from onResume.
                                    Invitation invitation = new Invitation();
                                    invitation.userId = UserAccountManager.getInstance(getContext()).getUserId();
                                    invitation.invitationId = result.invitationId;
                                    invitation.serviceAreaId = cubeId;
                                    invitation.userRoleId = 2;
                                    invitation.ownerName = email;

                                    invitation.status = InvitationStatus.INVITING;
                                    AssociationManager.initialize(getContext()).saveInvitation(invitation);
                                    sendButton.setClickable(true);
                                    // Send is made clickable again before the dialog switches to
                                    // the success state, whose OK button leads to onButtonClick.
                                    progressDialog.showStateImmediately(successCode);
                                }

                                @Override
                                public void onFailure(Throwable throwable, int resultCode) {
                                    sendButton.setClickable(true);
                                    // Worked case: resultCode 907 shows the limit state and 409
                                    // the member-exist state, because those codes are also the
                                    // state ids; any other code shows the failCode state.
                                    if (resultCode == limitCode) {
                                        progressDialog.showStateImmediately(limitCode);
                                    } else if (resultCode == existCode) {
                                        progressDialog.showStateImmediately(existCode);
                                    } else {
                                        progressDialog.showStateImmediately(failCode);
                                    }
                                }
                            }
                    );
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_invite, container, false);
        emailInput = view.findViewById(R.id.fragment_send_invite_email_regex_edit_text);
        sendButton = view.findViewById(R.id.fragment_send_invite_send_button);
        // Stays disabled until onFormatRuleChecked reports valid input.
        sendButton.setEnabled(false);

        sendButton.setOnClickListener(this);
        emailInput.setOnFormatRuleCheckListener(this);
        emailInput.setOnRegexEditorActionListener(this);

        try {
            // This fragment is passed as the StateListener, so button clicks and timeouts come
            // back to onButtonClick and onDialogTimeout.
            progressDialog = DialogHelper.createOptionDialog(getContext(), this, R.string.str_general_processing);
            progressDialog.setAutoDismiss(30000L, false);
            // These flags and the 30000 ms limit keep the user from dismissing the progress state
            // by touch or by back.
            progressDialog.setTouchOutsideCancelable(false);
            progressDialog.setCancelable(false);

            // Each state pairs a registered id with a message and an OK button and cannot be
            // cancelled; its id must match what is passed to showStateImmediately.
            DialogState isNetworkError = new DialogState();
            isNetworkError.setId(networkErrorCode);
            isNetworkError.setPositiveRes(R.string.str_general_ok);
            isNetworkError.setCancelable(false);
            isNetworkError.setMessageRes(R.string.str_general_server_connection_fail);


            DialogState shareCubeInviteFail = new DialogState();
            shareCubeInviteFail.setId(failCode);
            shareCubeInviteFail.setCancelable(false);
            shareCubeInviteFail.setMessageRes(R.string.str_sent_share_cube_invite_fail);
            shareCubeInviteFail.setPositiveRes(R.string.str_general_ok);
            
            DialogState shareCubeInviteFailLimitNumber = new DialogState();
            shareCubeInviteFailLimitNumber.setId(limitCode);
            shareCubeInviteFailLimitNumber.setPositiveRes(R.string.str_general_ok);
            shareCubeInviteFailLimitNumber.setCancelable(false);
            shareCubeInviteFailLimitNumber.setMessageRes(R.string.str_sent_share_cube_invite_fail_limit_number);

            DialogState shareCubeInviteSuccess = new DialogState();
            shareCubeInviteSuccess.setId(successCode);
            shareCubeInviteSuccess.setMessageRes(R.string.str_sent_share_cube_invite_success);
            shareCubeInviteSuccess.setCancelable(false);
            shareCubeInviteSuccess.setPositiveRes(R.string.str_general_ok);

            DialogState shareCubeInviteMemberExist = new DialogState();
            shareCubeInviteMemberExist.setId(existCode);
            shareCubeInviteMemberExist.setMessageRes(R.string.str_sent_share_cube_invite_member_exist);
            shareCubeInviteMemberExist.setCancelable(false);
            shareCubeInviteMemberExist.setPositiveRes(R.string.str_general_ok);

            statusDialogs = new DialogState[]{
                    isNetworkError,
                    shareCubeInviteFail,
                    shareCubeInviteFailLimitNumber,
                    shareCubeInviteSuccess,
                    shareCubeInviteMemberExist
            };

            // Registration ties each id to its state. The catch only logs, and the view is
            // returned either way.
            progressDialog.registerStates(statusDialogs);
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // getServiceArea must find an area for gatewayId; because this runs on each resume, the id
        // follows the current association data.
        cubeId = AssociationManager.initialize(getContext()).getServiceArea(gatewayId).serviceAreaId;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // The id is read as the arguments are set, so it is ready before onCreate; args must be
        // non-null.
        gatewayId = args.getString("gateway_id");
    }

    @Override
    public void onFormatRuleChecked(RegexEditText view, boolean valid) {
        // Called by the input after each rule check. Enabled follows validity, while clickable is
        // toggled separately during a request.
        sendButton.setEnabled(valid);
    }

    @Override
    public boolean onEditorAction2(RegexEditText view, int actionId, KeyEvent event) {
        // The keyboard's next action closes the keyboard only when the input is valid, and the
        // action is consumed either way; other actions return false and fall through to default
        // handling.
        if (EditorInfo.IME_ACTION_NEXT == actionId) {
            if (view.isValid()) {
                emailInput.clearFocus();
                KeyboardUtils.hideKeyboard(getActivity());
            }
            return true;
        }
        return false;
    }

    @Override
    public void onButtonClick(DialogInterface dialog, ButtonType buttonType, int stateId) {
        // OK on the success state dismisses the dialog with a 100 ms delay and then runs the
        // activity's back handling; every other state just closes the dialog so the user can try
        // again.
        if (stateId == successCode) {
            progressDialog.dismissAfter(100, new Runnable() {

                @Override
                public void run() {
                    getActivity().onBackPressed();
                }
            });
        } else {
            dialog.dismiss();
        }
    }

    @Override
    public void onDialogTimeout(StateDialogBuilder stateDialogBuilder) {
        // A timeout is shown as the generic fail state.
        stateDialogBuilder.showStateImmediately(failCode);
    }
}
