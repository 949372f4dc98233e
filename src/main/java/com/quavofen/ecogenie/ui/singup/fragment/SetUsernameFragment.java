/*
 * Collects a username as a passive view for UsernamePresenter. The presenter arrives through
 * onValue and starts in onActivityCreated. The fragment passes the email and typed username to
 * presenter.submit and reacts to the presenter's callbacks. The "action" argument decides which
 * arguments are read and whether onSignedIn asks the presenter to create the user. The presenter
 * drives loading, errors, subtitle text and completion; completion shows a success message whose
 * OK opens the next flow step.
 */
package com.quavofen.ecogenie.ui.singup.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavofen.ecogenie.ui.singup.presenter.UsernamePresenter;
import com.quavofen.ecogenie.ui.singup.presenter.UsernameView;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;

import app.log.AppLog;
import app.log.ConnectivityUtil;
import app.log.DialogUtil;
import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;
import app.util.DialogHelper;

public class SetUsernameFragment extends BaseFlowFragment implements UsernameView {

    private BaseFlowActivity activity;
    private UsernamePresenter presenter;

    private TextView subtitleText;
    private RegexEditText usernameInput;
    private StateDialogBuilder loadingDialog;

    /**
     * Bundle.getInt returns 0 for a missing key, so absent arguments or a missing "action" behave
     * like action 0.
     */
    private int action = 0;
    private String email;

    /**
     * Runs in onCreate. Email is read for actions 0 and 1, and any other action leaves it null.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            action = args.getInt("action");
            if (action == 0) {
                args.getString("user_id");
                email = args.getString("email");
                args.getString("password");
            } else if (action == 1) {
                email = args.getString("email");
            }
        }
    }

    /**
     * A username that fails the field's rules refocuses the field instead of submitting. An
     * offline tap shows the no-network alert and sends nothing.
     */
    private void submitUsername() {
        String username = usernameInput.getInputString();
        if (!usernameInput.isValid()) {
            usernameInput.requestInputFocus(getActivity(), true);
            return;
        }

        if (ConnectivityUtil.isConnected(getContext())) {
            presenter.submit(email, username);
        } else {
            showNoNetworkAlert(null);
        }
    }

    @Override
    public void onSignedIn() {
        // Only action 0 creates the user, passing the email as both arguments.
        if (action == 0) {
            presenter.createUser(this.email, this.email);
        }
    }

    @Override
    public void onProfileUpdated() {
        // The next step opens only from the dialog's OK, with no bundle.
        DialogUtil.showMessageDialog(getActivity(), "", getResources().getString(R.string.str_general_setup_success),
                new DialogUtil.OkListener() {
                    @Override
                    public void onOk() {
                        activity.openNext(SetUsernameFragment.this, null);
                    }
                });
    }

    /**
     * Each true call builds a fresh dialog whose listener ignores button clicks and timeouts, and
     * shows it only while the fragment is added. A false call dismisses whichever dialog was built
     * last.
     */
    @Override
    public void setLoading(boolean loading) {
        AppLog.debugTagged("SignUp", "showProgress():" + loading);
        if (loading) {
            try {
                loadingDialog = DialogHelper.createOptionDialog(activity, new StateDialogBuilder.StateListener() {
                    @Override
                    public void onButtonClick(DialogInterface dialog, StateDialogBuilder.ButtonType bt, int which) {
                    }

                    @Override
                    public void onDialogTimeout(StateDialogBuilder dialog) {
                    }
                }, R.string.str_general_processing);
            } catch (DialogHelper.DialogException e) {
                e.printStackTrace();
            }
            if (isAdded() && loadingDialog != null) {
                loadingDialog.show();
            }
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismissNow();
            }
        }
    }

    @Override
    public void showError(String errorMessage) {
        // Skipped while detached, since the dialog is built on the hosting activity.
        if (isAdded()) {
            DialogUtil.showMessageDialog(getActivity(), "", errorMessage, null);
        }
    }

    @Override
    public void setSubtitle(String subtitle) {
        // Called by the presenter, so it relies on onCreateView having already set subtitleText.
        subtitleText.setText(subtitle);
    }

    @Override
    public boolean isLocationRequired() {
        activity.finish();
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppLog.debugTagged("SignUp", "SetNicknameFragment::onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        // onValue must already have been called, or this throws a NullPointerException.
        this.presenter.start();
    }

    @Override
    public void onClick(View view) {
        // The send button submits and the secondary button closes the activity. Both listeners are
        // registered in onCreateView.
        switch (view.getId()) {
            case R.id.fragment_flow_signup_set_username_send_tv:
                submitUsername();
                break;
            case R.id.fragment_flow_signup_set_username_sub_next_btn:
                activity.finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails unless the host is a BaseFlowActivity. The rethrown exception adds the
        // host's description to the message.
        try {
            this.activity = (BaseFlowActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must extends BaseFlowActivity");
        }

        readArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        View view = inflator.inflate(R.layout.fragment_flow_signup_set_user_name, container, false);

        setupHeader(view);

        TextView titleText = view.findViewById(R.id.fragment_flow_signup_set_username_title_tv);
        this.subtitleText = view.findViewById(R.id.fragment_flow_signup_set_username_subtitle_tv);
        this.usernameInput = view.findViewById(R.id.fragment_flow_signup_username_et);
        // The only format rule is the not-empty set, so any non-empty text passes submitUsername's
        // check.
        usernameInput.setFormatRules(
                RegexEditText.getNotEmptyRules(getContext())
        );
        this.nextText = view.findViewById(R.id.fragment_flow_signup_set_username_send_tv);
        this.subNextButton = view.findViewById(R.id.fragment_flow_signup_set_username_sub_next_btn);

        this.nextText.setOnClickListener(this);
        this.subNextButton.setOnClickListener(this);

        if (titleResId > 0) {
            titleText.setText(titleResId);
        } else {
            titleText.setVisibility(View.GONE);
        }

        if (subtitleResId > 0) {
            subtitleText.setText(subtitleResId);
        } else {
            subtitleText.setVisibility(View.GONE);
        }

        if (nextResId > 0) {
            nextText.setText(nextResId);
        } else {
            nextText.setVisibility(View.GONE);
        }

        // The secondary button appears only with a positive resource id, which then supplies its
        // text.
        if (subNextResId > 0) {
            subNextButton.setText(subNextResId);
            subNextButton.setVisibility(View.VISIBLE);
            subNextButton.setOnClickListener(this);
        } else {
            subNextButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onValue(UsernamePresenter presenter) {
        this.presenter = presenter;
    }
}
