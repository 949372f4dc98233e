/*
 * Runs the account screen in one of two modes chosen by the intent's action extra, with 2 as the
 * default. In create mode it builds a presenter with the e-mail, hides the account actions and
 * asks the presenter to create the user. The presenter reports back through the UsernameView
 * methods, and onProfileUpdated ends the screen with RESULT_OK. In show mode it reads the stored
 * user record, and its click handlers open change password, the avatar picker or account deletion,
 * or sign out. Avatar and deletion results come back through onActivityResult, which either
 * updates the cloud record or signs out.
 */
package com.quavofen.ecogenie.ui.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.account.session.UserAccountManager;
import app.api.HemsApi;
import app.log.AppPrefs;
import app.log.DialogUtil;
import app.ui.activity.base.AppCompatBaseActivity;
import app.util.ApplicationHelper;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.quavofen.ecogenie.cloudapi.data.DeviceRegistration;
import com.quavofen.ecogenie.ui.singup.presenter.UsernamePresenter;
import com.quavofen.ecogenie.ui.singup.presenter.UsernamePresenterImpl;
import com.quavofen.ecogenie.ui.singup.presenter.UsernameView;
import com.quavofen.ecogenie.ui.user.deleteaccount.DeleteAccountActivity;
import com.quavofen.nextenergy.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The account screen. With action 1 (IntroActivity, the cloud has no record for the signed-in
 * user) it creates the user record and returns RESULT_OK. With action 2 (the Manage tab) it shows
 * the user and opens change password, the avatar choice and account deletion, and signs out.
 */
public class UserActivity extends AppCompatBaseActivity implements View.OnClickListener, UsernameView {

    /**
     * Request codes that tell the two returning activities apart in onActivityResult.
     */
    private static final int REQUEST_HEAD_PHOTO = 1;
    private static final int REQUEST_DELETE_ACCOUNT = 2;

    private UserAccountManager accountManager;
    private UsernamePresenter presenter;
    private ImageView photoView;
    private TextView usernameView;
    private TextView emailView;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        accountManager = UserAccountManager.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        photoView = findViewById(R.id.imageView_photo);
        usernameView = findViewById(R.id.textview_user);
        emailView = findViewById(R.id.textview_email);
        statusView = findViewById(R.id.textview_status);
        findViewById(R.id.textview_change_password).setOnClickListener(this);
        findViewById(R.id.imageView_photo).setOnClickListener(this);
        findViewById(R.id.textview_delete_account).setOnClickListener(this);
        findViewById(R.id.textview_sign_out).setOnClickListener(this);

        // Any action value other than 1 shows the stored user.
        if (getIntent().getIntExtra("action", 2) == 1) {
            // The record is created under the e-mail, which is also the first user name.
            String email = getIntent().getStringExtra("email");
            Map<String, String> data = new HashMap<>();
            data.put("email", email);
            presenter = new UsernamePresenterImpl(this, this, 0, data);
            emailView.setText(email);
            findViewById(R.id.viewgroup_account_actions).setVisibility(View.GONE);
            presenter.createUser(email, email);
        } else {
            showUser();
        }
    }

    private void showUser() {
        DeviceRegistration user = accountManager.getUserData();
        // Without a stored record, the fields keep their layout defaults.
        if (user == null) {
            return;
        }
        // The user parser keeps the e-mail in token, the user name in region and the picture in
        // lastUpdated.
        usernameView.setText(user.getRegion());
        emailView.setText(user.getToken());
        photoView.setImageDrawable(loadAvatar(user.getLastUpdated()));
    }

    private Drawable loadAvatar(String uri) {
        if (uri == null || !uri.startsWith("app://")) {
            return null;
        }
        // try-with-resources closes the stream whether decoding succeeds or throws.
        try (InputStream is = getAssets().open(uri.substring(6))) {
            return Drawable.createFromStream(is, null);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.textview_change_password) {
            startActivity(new Intent(this, NewPasswordActivity.class));
        } else if (id == R.id.imageView_photo) {
            Intent intent = new Intent(this, HeadPhotoActivity.class);
            if (accountManager.getUserData() != null) {
                // Passes the current picture value only when a stored record exists.
                intent.putExtra("photo", accountManager.getUserData().getLastUpdated());
            }
            startActivityForResult(intent, REQUEST_HEAD_PHOTO);
        } else if (id == R.id.textview_delete_account) {
            startActivityForResult(new Intent(this, DeleteAccountActivity.class), REQUEST_DELETE_ACCOUNT);
        } else if (id == R.id.textview_sign_out) {
            signOut(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results from either request are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // An avatar result that carries no data is ignored.
        if (requestCode == REQUEST_HEAD_PHOTO && data != null) {
            updatePhoto(data.getStringExtra("photo"));
        } else if (requestCode == REQUEST_DELETE_ACCOUNT) {
            // The deletion page has removed the account; IntroActivity tells the user so.
            signOut(1);
        }
    }

    private void updatePhoto(String photo) {
        final DeviceRegistration user = accountManager.getUserData();
        if (user == null || photo == null) {
            return;
        }
        // The update carries the whole profile, with the e-mail and user name read back from the
        // stored record; only the picture changes.
        Map<String, String> map = new HashMap<>();
        map.put("app_uuid", ApplicationHelper.getAppName(this));
        map.put("email", user.getToken());
        map.put("username", user.getRegion());
        map.put("picture", photo);
        // Shows the processing text in the status line until the call answers.
        setLoading(true);
        HemsApi.updateUser(this, accountManager.getUserId(), map, new HemsApi.ApiCallback<DeviceRegistration>() {
            @Override
            public void onSuccess(DeviceRegistration data) {
                setLoading(false);
                // The record returned by the cloud replaces the stored one before the screen
                // redraws from it.
                accountManager.setUserData(data);
                showUser();
            }

            @Override
            public void onFailure(Throwable throwable, int errorCode) {
                setLoading(false);
                showError(getString(R.string.str_settings_update_personal_info_fail));
            }
        });
    }

    /**
     * Ends the Cognito session if one is open, clears the stored session and marks the sign-out as
     * manual, then returns to IntroActivity. The flag passed on is 0 from the sign-out row and 1
     * after account deletion.
     */
    private void signOut(int dialogFlag) {
        CognitoUser user = accountManager.getCurrentUser();
        if (user != null) {
            user.signOut();
        }
        accountManager.clearSession();
        AppPrefs.setManualLogout(this, true);
        Intent intent = new Intent(this, IntroActivity.class);
        intent.putExtra("dialog_flag", dialogFlag);
        // Clearing the task leaves IntroActivity as the only activity, so Back cannot return to a
        // signed-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onValue(UsernamePresenter presenter) {
        // Keeps the presenter handed back through the view interface, replacing the one built in
        // onCreate.
        this.presenter = presenter;
    }

    @Override
    public void setSubtitle(String text) {
        statusView.setText(text);
    }

    @Override
    public void setLoading(boolean loading) {
        // Shares the status line with setSubtitle, so ending a load also clears any subtitle shown
        // there.
        statusView.setText(loading ? getString(R.string.str_general_processing) : "");
    }

    @Override
    public void showError(String msg) {
        DialogUtil.showMessageDialog(this, getString(R.string.str_general_error), msg, null);
    }

    @Override
    public void onProfileUpdated() {
        // Ends the screen with RESULT_OK for its caller whenever the presenter reports an updated
        // profile.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onSignedIn() {
    }
}
