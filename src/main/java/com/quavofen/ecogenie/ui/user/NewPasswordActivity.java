/*
 * Lets a signed-in user change their password by entering the old password, a new one and, while
 * passwords are masked, a confirmation that must match the new one. The show-password checkbox
 * decides whether the confirmation field is shown, validated and reached by keyboard navigation.
 * Submitting validates the fields and starts a background Cognito password change, showing a
 * progress dialog that the shared handler dismisses. On success the screen closes once the user
 * acknowledges the message; on failure an error dialog is shown and the screen stays open.
 */
package com.quavofen.ecogenie.ui.user;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.account.session.UserAccountManager;
import app.ui.activity.base.AppCompatBaseActivity;
import app.util.KeyboardUtils;
import app.log.DialogUtil;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.nextenergy.R;

public class NewPasswordActivity extends AppCompatBaseActivity implements View.OnClickListener, RegexEditText.OnRegexEditorActionListener {

    private Toolbar toolbar;
    private RegexEditText passwordField;
    private RegexEditText newPasswordField;
    private RegexEditText confirmPasswordField;
    private TextView doneButton;
    private CheckBox showPasswordCheckBox;

    private UserAccountManager userManager;
    /**
     * Null whenever no dialog is showing; dismissProgress resets it, so it never keeps a dismissed
     * dialog.
     */
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);

        // Used on submit both to read the current user's id and to reach the user pool that
        // performs the change.
        userManager = UserAccountManager.getInstance(this);

        initViews();
    }

    private void initViews() {

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationIcon(R.drawable.btn_arrow_back_black);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        passwordField = findViewById(R.id.edittext_password);
        newPasswordField = findViewById(R.id.edittext_new_pw);
        confirmPasswordField = findViewById(R.id.edittext_confirm_pw);

        doneButton = findViewById(R.id.textview_done);
        doneButton.setOnClickListener(this);

        showPasswordCheckBox = findViewById(R.id.checkbox_show_pw);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checked means visible, so password masking is the inverse of the checkbox state.
                passwordField.setPasswordMode(!isChecked);
                newPasswordField.setPasswordMode(!isChecked);

                // With visible passwords the confirmation field is not needed
                if (isChecked) {
                    newPasswordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    // INVISIBLE rather than GONE keeps the field's layout space, so the views
                    // around it do not shift when it is toggled.
                    confirmPasswordField.setVisibility(View.INVISIBLE);
                } else {
                    newPasswordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    confirmPasswordField.setVisibility(View.VISIBLE);
                    // Re-runs the confirmation rules on reappearing, because the new password may
                    // have been edited while the confirmation was hidden.
                    confirmPasswordField.isValid();
                }

                newPasswordField.clearFocus();

            }
        });

        // The rules reject an empty confirmation and a confirmation that differs from the new
        // password; for example "abc1" against "abc2" passes the first rule and fails the second.
        confirmPasswordField.setFormatRules(new FormatRule() {
            @Override
            public boolean validate(CharSequence s) {
                if (s.length() > 0) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public String getErrorMessage() {
                return getString(R.string.str_general_msg_cannot_be_empty);
            }
        }, new FormatRule() {
            @Override
            public boolean validate(CharSequence s) {
                // Reads both fields' current text instead of the argument, so editing either field
                // is compared against the other's latest value.
                String confPw = confirmPasswordField.getInputString();
                String newPw = newPasswordField.getInputString();
                return confPw.equals(newPw);
            }

            @Override
            public String getErrorMessage() {
                return getString(R.string.str_general_password_mismatch);
            }
        });


        passwordField.setOnRegexEditorActionListener(this);
        newPasswordField.setOnRegexEditorActionListener(this);
        confirmPasswordField.setOnRegexEditorActionListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.textview_done:
                submitNewPassword();

                break;
        }
    }

    @Override
    public boolean onEditorAction2(RegexEditText editText, int id, KeyEvent event) {
        switch (editText.getId()) {

            case R.id.edittext_password:
                newPasswordField.requestInputFocus(this, false);
                return true;

            case R.id.edittext_new_pw:
                // The confirmation step is skipped when passwords are visible, because that field
                // is hidden then.
                if (!showPasswordCheckBox.isChecked()) {
                    confirmPasswordField.requestInputFocus(this, false);
                    return true;
                } else {
                    newPasswordField.clearFocus();
                    KeyboardUtils.hideKeyboard(this);
                    return false;
                }

            case R.id.edittext_confirm_pw:
                // Has no return, so it falls out of the switch into the shared keyboard hiding
                // below.
                confirmPasswordField.clearFocus();

        }

        KeyboardUtils.hideKeyboard(this);
        return false;
    }

    /**
     * Validates the fields and submits the password change to Cognito
     */
    private void submitNewPassword() {

        CognitoUser currentUser = userManager.getCurrentUser();

        boolean isValid;
        // Because && short-circuits, validation stops at the first invalid field, so later fields'
        // rules are not run on that attempt.
        if (showPasswordCheckBox.isChecked()) {
            isValid = passwordField.isValid() && newPasswordField.isValid();
        } else {
            isValid = passwordField.isValid() && newPasswordField.isValid() && confirmPasswordField.isValid();
        }

        if (isValid) {
            showProgress("", getString(R.string.str_general_processing_wait));
            // The change runs in the background and its result arrives in resetHandler, which
            // dismisses the progress dialog shown just above.
            userManager.getUserPool().getUser(currentUser.getUserId()).changePasswordInBackground(passwordField.getInputString(), newPasswordField.getInputString(), resetHandler);
        }
    }

    /**
     * One handler instance serves every submission, so each attempt ends in the same
     * dismiss-then-dialog path.
     */
    GenericHandler resetHandler = new GenericHandler() {
        @Override
        public void onSuccess() {
            dismissProgress();

            DialogUtil.showMessageDialog(NewPasswordActivity.this, "", getString(R.string.str_settings_set_password_success), new DialogUtil.OkListener() {
                @Override
                public void onOk() {
                    finish();
                }
            });
        }

        @Override
        public void onFailure(Exception e) {
            dismissProgress();
            String errorMessage;
            // Cognito reports a wrong old password as NotAuthorizedException, so that case gets
            // the incorrect-password text; any other error is turned into text by userManager.
            if (e instanceof NotAuthorizedException)
                errorMessage = getString(R.string.str_general_password_incorrect);
            else
                errorMessage = userManager.getErrorMessage(e);

            // A null listener means dismissing this dialog only closes it and leaves the user on
            // the form to retry.
            DialogUtil.showMessageDialog(NewPasswordActivity.this, getString(R.string.str_general_error), errorMessage, null);
        }
    };

    /**
     * Show progress dialog
     */
    private void showProgress(String title, String message) {
        // A fresh dialog is built on each call and replaces whatever reference the field held.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Dismiss progress dialog
     */
    private void dismissProgress() {
        // The null check makes a second call, or a call with no dialog shown, do nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
