/*
 * Exercises FenrirenLineSetupActivity's sign-in against the Cognito and cloud services that
 * StandIns starts. Each test builds the activity from a VIEW intent carrying the app's link, fills
 * in the e-mail and password fields, clicks sign-in, then waits on the main looper for a dialog
 * text or a fragment change. Singletons and the GatewayManager are reset before and after each
 * test, so one test's account and gateway state never reaches another. The success case first
 * creates the user's cloud record and a kept gateway association. It then expects that record's
 * identity as the user id and one gateway in the selection list.
 */
package com.quavofen.nextenergy.test.core;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import app.account.session.UserAccountManager;
import app.fenriren.signin.FenrirenSelectGatewayFragment;
import app.log.UserApiClient;

import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.fenriren.ui.setup.activity.FenrirenLineSetupActivity;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;

import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.quavofen.nextenergy.test.support.TestSupport;

import standin.StandIns;

/**
 * The Fenriren sign-in screen, started from the app's link, signs in with e-mail and
 * password against the Cognito stand-in, fetches the user's cloud record and goes on to the
 * gateway selection; it shows the incorrect-password state when Cognito refuses the password.
 */
@RunWith(RobolectricTestRunner.class)
public class FenrirenSignInTest {

    private static final String EMAIL = "fen@example.com";
    private static final String PASSWORD = "Secret123";
    /**
     * GatewayManager is not listed here; tearDown drops it separately, together with its
     * discovery.
     */
    private static final String[] SINGLETONS = {
            "app.account.session.UserAccountManager", "app.model.AssociationManager",
            "app.database.AssociateDbHelper", "app.core.client.account.sync.ServiceAreaManager"};

    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        TestSupport.dropSingletons(SINGLETONS);
        GatewayTestBase.bindRelayService(RuntimeEnvironment.getApplication());
        standIns = StandIns.startAll();
        // true registers a confirmed account; the unconfirmed case below adds its own user with
        // false.
        standIns.cognito.addUser(EMAIL, EMAIL, PASSWORD, true);
    }

    @After
    public void tearDown() throws Exception {
        standIns.stopAll();
        TestSupport.dropSingletons(SINGLETONS);
        GatewayTestBase.dropGatewayManager();
    }

    @Test
    public void wrongPasswordShowsThatThePasswordIsIncorrect() throws Exception {
        FenrirenLineSetupActivity activity = signIn("Wrong4567");

        String expected = activity.getString(R.string.str_general_password_incorrect);
        // Passes only once the latest dialog is showing and one of its visible text views reads
        // exactly the password-incorrect string.
        GatewayTestBase.await("password message", () -> ShadowDialog.getLatestDialog() != null
                && showsText(ShadowDialog.getLatestDialog(), expected));
    }

    @Test
    public void anUnconfirmedAccountEndsTheProgressAndShowsWhy() throws Exception {
        // Added unconfirmed, so the sign-in fails with the 'User is not confirmed.' message the
        // test waits for.
        standIns.cognito.addUser("new@example.com", "new@example.com", PASSWORD, false);
        // A link with the whole setup info, so the screen stays open.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("ecogenie://fenriren?user_id=line-1&partner_code=p-1&conf_uri1=c1&conf_uri2=c2&data_uricode=d1"));
        FenrirenLineSetupActivity activity = Robolectric.buildActivity(FenrirenLineSetupActivity.class, link).setup().get();
        ((RegexEditText) activity.findViewById(R.id.edittext_email)).setInputString("new@example.com");
        ((RegexEditText) activity.findViewById(R.id.edittext_password)).setInputString(PASSWORD);
        activity.findViewById(R.id.textview_signin).performClick();

        // The signing-in dialog is gone and only the reason is shown.
        GatewayTestBase.await("the reason alone", () -> ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count() == 1
                && TestSupport.anyText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                        t -> t.isShown() && t.getText().toString().startsWith("User is not confirmed.")));
    }

    @Test
    public void signInFetchesTheUserAndGoesOnToGatewaySelection() throws Exception {
        // Created first because the sign-in fetches the user's cloud record; its identity id is
        // what UserAccountManager must report afterwards.
        String identityId = createCloudUser();
        // One gateway of the account, on a patch firmware, kept as an association leaves it.
        TestSupport.keepAssociation(RuntimeEnvironment.getApplication(), identityId, "fe000000-0000-4000-8000-0000000000f2", "token-2");
        // Drops any GatewayManager made so far, so the one the sign-in uses is built after the
        // association is stored.
        GatewayTestBase.dropGatewayManager();
        TestSupport.offerFirmware(standIns, "fe000000-0000-4000-8000-0000000000f2", "Cube", "1.2.1005", "http://127.0.0.1/fw.bin");

        FenrirenLineSetupActivity activity = signIn(PASSWORD);

        GatewayTestBase.await("gateway selection", () -> activity.getCurrentFragment() instanceof FenrirenSelectGatewayFragment);
        assertEquals(identityId, UserAccountManager.getInstance(activity).getUserId());
        RecyclerView list = activity.findViewById(R.id.fragment_fenriren_select_gateway_recycleView);
        // One row: the single gateway kept for this account's identity.
        GatewayTestBase.await("gateway listed", () -> list.getAdapter().getItemCount() == 1);
    }

    /** The account's cloud record, made as the sign-up makes it; the sign-in screen starts signed out. */
    private static String createCloudUser() throws Exception {
        UserAccountManager accounts = UserAccountManager.getInstance(RuntimeEnvironment.getApplication());
        // Signs in through the user pool directly, not through a screen; the session is installed
        // so the credentials provider can sign the create call.
        Object session = TestSupport.authenticate(accounts.getUserPool(), EMAIL, PASSWORD);
        accounts.setSession((CognitoUserSession) session);
        new UserApiClient(accounts.getCredentialsProvider()).createUser(new HashMap<>(Collections.singletonMap("email", EMAIL)));
        String identityId = accounts.getCredentialsProvider().getIdentityId();
        // Signs out again so the activity starts with no user; the identity id is kept as the
        // expected value.
        accounts.clearAuthState();
        return identityId;
    }

    /**
     * Returns right after the click; callers wait for the outcome on the main looper.
     */
    private static FenrirenLineSetupActivity signIn(String password) {
        // Started as the app's fenriren link starts it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ecogenie://fenriren?user_id=line-1&partner_code=p-1"));
        FenrirenLineSetupActivity activity = Robolectric.buildActivity(FenrirenLineSetupActivity.class, link).setup().get();
        ((RegexEditText) activity.findViewById(R.id.edittext_email)).setInputString(EMAIL);
        ((RegexEditText) activity.findViewById(R.id.edittext_password)).setInputString(password);
        activity.findViewById(R.id.textview_signin).performClick();
        return activity;
    }

    private static boolean showsText(Dialog dialog, String text) {
        // contentEquals compares the view's CharSequence with the expected string by content,
        // whatever CharSequence type the view holds.
        return dialog.isShowing() && TestSupport.anyText(dialog.getWindow().getDecorView(), t -> t.isShown() && text.contentEquals(t.getText()));
    }
}
