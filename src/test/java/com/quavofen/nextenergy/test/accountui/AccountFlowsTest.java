package com.quavofen.nextenergy.test.accountui;

import static com.quavofen.nextenergy.test.accountui.AccountUiSupport.click;
import static com.quavofen.nextenergy.test.accountui.AccountUiSupport.ok;
import static com.quavofen.nextenergy.test.accountui.AccountUiSupport.waitDialog;
import static com.quavofen.nextenergy.test.accountui.AccountUiSupport.waitStarted;
import static com.quavofen.nextenergy.test.accountui.AccountUiSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.account.session.UserAccountManager;

import com.fenriren.ui.setup.activity.FenrirenLineSetupActivity;
import com.google.gson.JsonObject;
import com.quavofen.ecogenie.ui.cubesetup.CubeSetupFlowActivity;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.intro.FirstIntroActivity;
import com.quavofen.ecogenie.ui.singup.ForgetPasswordFlowActivity;
import com.quavofen.ecogenie.ui.singup.SignupFlowActivity;
import com.quavofen.ecogenie.ui.splash.SplashActivity;
import com.quavofen.ecogenie.ui.user.HeadPhotoActivity;
import com.quavofen.ecogenie.ui.user.IntroActivity;
import com.quavofen.ecogenie.ui.user.NewPasswordActivity;
import com.quavofen.ecogenie.ui.user.UserActivity;
import com.quavofen.ecogenie.ui.user.deleteaccount.DeleteAccountActivity;
import com.quavofen.ecogenie.ui.user.thirdpartyauth.ThirdPartyAuthActivity;
import com.quavofen.ecogenie.ui.wizard.activity.FirstSetupWizardActivity;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.quavofen.nextenergy.test.support.TestSupport;

import standin.StandIns;

/**
 * Splash, sign-in, sign-up, forgotten password, intro pages and wizard, the account
 * screen and third-party sign-in, from the launcher against the Cognito and cloud stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowsTest {

    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "Passw0rd1";

    private StandIns standIns;
    private Context context;

    @Before
    public void startStandIns() throws Exception {
        context = AccountUiSupport.startApp();
        standIns = StandIns.startAll();
    }

    @After
    public void stopStandIns() throws Exception {
        // Singletons are dropped after every test too, so none of them outlives this test's
        // application.
        standIns.stopAll();
        AccountUiSupport.dropSingletons();
    }

    /** Launcher → (no session) IntroActivity → first-run pages accepted → the sign-in form. */
    private IntroActivity openSignIn() {
        // With no session the splash screen starts IntroActivity, which starts FirstIntroActivity;
        // an OK result from that activity stands for accepted first-run pages.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent intro = waitStarted(IntroActivity.class);
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        shadowOf(activity).receiveResult(waitStarted(FirstIntroActivity.class), Activity.RESULT_OK, new Intent());
        return activity;
    }

    /**
     * Both overloads write through setInputString; a view with the id that is not a RegexEditText
     * fails the cast.
     */
    private static void type(Activity activity, int id, String text) {
        ((RegexEditText) activity.findViewById(id)).setInputString(text);
    }

    private static void type(View root, int id, String text) {
        ((RegexEditText) root.findViewById(id)).setInputString(text);
    }

    private void signIn(IntroActivity intro, String email, String password) {
        type(intro, R.id.edittext_email, email);
        type(intro, R.id.edittext_password, password);
        // click idles the main looper before and after, so the request is sent but its answer
        // still has to be waited for.
        click(intro, R.id.textview_signin);
    }

    /** Signs in a pool user with no cloud record: UserActivity (action 1) creates it. */
    private IntroActivity signInNewUser() {
        return signInNewUser(EMAIL);
    }

    private IntroActivity signInNewUser(String email) {
        standIns.cognito.addUser("uuid-ann", email, PASSWORD, true);
        IntroActivity intro = openSignIn();
        signIn(intro, email, PASSWORD);
        Intent userIntent = waitStarted(UserActivity.class);
        assertEquals(1, userIntent.getIntExtra("action", 0));
        UserActivity user = Robolectric.buildActivity(UserActivity.class, userIntent).setup().get();
        // The cloud record is created off the main thread; the activity finishes itself once it is
        // stored, and only then is its result code checked.
        waitUntil("the cloud record", user::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(user).getResultCode());
        // Robolectric does not deliver the result, so it is handed over by hand; the result code
        // alone moves sign-in on to the dashboard.
        shadowOf(intro).receiveResult(userIntent, Activity.RESULT_OK, null);
        waitStarted(DashboardActivity.class);
        return intro;
    }

    @Test
    public void splashOpensIntroWithoutSessionAndHandsSetupLinksOn() {
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        waitStarted(IntroActivity.class);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ecogenie://add_accessory"));
        Robolectric.buildActivity(SplashActivity.class, link).setup();
        Intent setup = waitStarted(FenrirenLineSetupActivity.class);
        assertEquals(link.getData(), setup.getData());
    }

    @Test
    public void splashOpensIntroForAnAppLinkWithoutHost() {
        // A link with the app's scheme but no host falls back to the intro screen, like a plain
        // start.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ecogenie:"))).setup();
        waitStarted(IntroActivity.class);
    }

    @Test
    public void wrongPasswordAndUnknownEmailShowTheirDialogs() {
        standIns.cognito.addUser("uuid-ann", EMAIL, PASSWORD, true);
        IntroActivity intro = openSignIn();

        signIn(intro, EMAIL, "Wrong0pass");
        // After the wrong password the dialog is dismissed and the password field must be empty,
        // so the next attempt starts from a blank field.
        ok(waitDialog(context.getString(R.string.str_general_password_incorrect)));
        assertEquals("", ((RegexEditText) intro.findViewById(R.id.edittext_password)).getInputString());

        signIn(intro, "nobody@example.com", PASSWORD);
        waitDialog(context.getString(R.string.str_signin_email_not_found));
        // The unknown-address dialog is left open; the sign-in button must stay enabled so another
        // attempt is possible.
        assertTrue(intro.findViewById(R.id.textview_signin).isEnabled());
    }

    @Test
    public void leavingTheAccountScreenAfterSignInOpensTheFormAgain() {
        standIns.cognito.addUser("uuid-ann", EMAIL, PASSWORD, true);
        IntroActivity intro = openSignIn();
        signIn(intro, EMAIL, PASSWORD);
        // Cancelling the account screen, rather than ending it with OK, must bring back the form
        // with both fields editable.
        shadowOf(intro).receiveResult(waitStarted(UserActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(intro.findViewById(R.id.edittext_email).isEnabled());
        assertTrue(intro.findViewById(R.id.edittext_password).isEnabled());
    }

    @Test
    public void signInWithoutCloudRecordCreatesItAndTheNextStartRestoresTheSession() {
        signInNewUser();
        // The cloud record is keyed by the identity id the account manager holds after sign-in,
        // and it carries the address that was typed.
        String identityId = UserAccountManager.getInstance(context).getUserId();
        JsonObject record = standIns.cloud.user(identityId);
        assertNotNull(record);
        assertEquals(EMAIL, record.get("email").getAsString());

        // The next start finds the cached session and waits for the login before the dashboard.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        waitStarted(DashboardActivity.class);
    }

    @Test
    public void signUpThroughWizardRefusesWrongCodeThenSignsIn() {
        IntroActivity intro = openSignIn();
        click(intro, R.id.textview_signup);
        Intent wizardIntent = waitStarted(FirstSetupWizardActivity.class);
        ActivityController<FirstSetupWizardActivity> wizard =
                Robolectric.buildActivity(FirstSetupWizardActivity.class, wizardIntent).setup();
        // The three steps show their titles.
        for (int title : new int[]{R.string.str_step_guide_01_step1_headline,
                R.string.str_step_guide_01_step2_headline, R.string.str_step_guide_01_step3_headline}) {
            assertTrue(context.getString(title), AccountUiSupport.shows(wizard.get().getWindow().getDecorView(), context.getString(title)));
        }
        click(wizard.get(), R.id.fragment_flow_wizard_container_btnNext);

        Intent signupIntent = waitStarted(SignupFlowActivity.class);
        SignupFlowActivity signup = Robolectric.buildActivity(SignupFlowActivity.class, signupIntent).setup().get();
        // The address is typed in mixed case, while the code lookup, the result extra and the
        // checks below use the lower-case form, so the flow is expected to lower-case it before
        // sign-up.
        type(signup, R.id.fragment_flow_signup_basic_infomation_email_et, "Bob@Example.com");
        type(signup, R.id.fragment_flow_signup_basic_infomation_password_et, PASSWORD);
        type(signup, R.id.fragment_flow_signup_basic_infomation_password_confirm_et, PASSWORD);
        ((CheckBox) signup.findViewById(R.id.fragment_flow_signup_basic_infomation_display_agree_privacy_cb)).setChecked(true);
        click(signup, R.id.fragment_flow_signup_basic_infomation_send_tv);

        waitUntil("the code step", () -> signup.findViewById(R.id.fragment_flow_signup_verify_email_vcode_et) != null);
        type(signup, R.id.fragment_flow_signup_verify_email_vcode_et, "000000");
        click(signup, R.id.fragment_flow_signup_verify_email_send_tv);
        ok(waitDialog(context.getString(R.string.str_signup_verify_error_mismatch)));

        type(signup, R.id.fragment_flow_signup_verify_email_vcode_et, standIns.cognito.confirmationCode("bob@example.com"));
        click(signup, R.id.fragment_flow_signup_verify_email_send_tv);
        ok(waitDialog(context.getString(R.string.str_signup_acc_confirm_success)));

        waitUntil("the user name step", () -> signup.findViewById(R.id.fragment_flow_signup_username_et) != null);
        type(signup, R.id.fragment_flow_signup_username_et, "Bob");
        click(signup, R.id.fragment_flow_signup_set_username_send_tv);
        ok(waitDialog(context.getString(R.string.str_general_setup_success)));
        waitUntil("the sign-up result", signup::isFinishing);
        // The finished flow returns the address and password as extras; the user name from the
        // last step must already be at the cloud under the signed-in identity.
        Intent credentials = shadowOf(signup).getResultIntent();
        assertEquals("bob@example.com", credentials.getStringExtra("email"));
        assertEquals(PASSWORD, credentials.getStringExtra("password"));
        assertEquals("Bob", standIns.cloud.user(UserAccountManager.getInstance(context).getUserId()).get("username").getAsString());

        // Signed in now: the wizard's next step is the cube setup.
        shadowOf(wizard.get()).receiveResult(signupIntent, Activity.RESULT_OK, credentials);
        // The wizard is paused and resumed, as happens on returning from the sign-up screen,
        // before Next is pressed again.
        wizard.pause().resume();
        click(wizard.get(), R.id.fragment_flow_wizard_container_btnNext);
        waitStarted(CubeSetupFlowActivity.class);

        // Leaving the wizard hands the credentials to IntroActivity, which signs in with them.
        click(wizard.get(), R.id.fragment_flow_wizard_container_btnSkip);
        assertTrue(wizard.get().isFinishing());
        shadowOf(intro).receiveResult(wizardIntent, Activity.RESULT_OK, shadowOf(wizard.get()).getResultIntent());
        waitStarted(DashboardActivity.class);
    }

    @Test
    public void forgottenPasswordIsResetAndTheNewOneSignsIn() {
        standIns.cognito.addUser("uuid-ann", EMAIL, PASSWORD, true);
        IntroActivity intro = openSignIn();
        type(intro, R.id.edittext_email, EMAIL);
        click(intro, R.id.textview_forgot_pw);
        Intent flowIntent = waitStarted(ForgetPasswordFlowActivity.class);
        assertEquals(EMAIL, flowIntent.getStringExtra("email"));

        ForgetPasswordFlowActivity flow = Robolectric.buildActivity(ForgetPasswordFlowActivity.class, flowIntent).setup().get();
        click(flow, R.id.fragment_flow_forget_pw_next_tv);
        waitUntil("the reset step", () -> flow.findViewById(R.id.fragment_flow_reset_user_pw_verify_code_rex_et) != null);
        type(flow, R.id.fragment_flow_reset_user_pw_verify_code_rex_et, standIns.cognito.resetCode(EMAIL));
        type(flow, R.id.fragment_flow_reset_user_pw_rex_et, "N3wPassword");
        type(flow, R.id.fragment_flow_reset_user_pw_confirm_rex_et, "N3wPassword");
        click(flow, R.id.fragment_flow_reset_user_pw_next_tv);
        ok(waitDialog(context.getString(R.string.str_signin_forgot_pw_reset_success)));
        waitUntil("the reset result", flow::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(flow).getResultCode());

        // IntroActivity gets the reset result before the new password is tried; reaching
        // UserActivity shows the new password was accepted.
        shadowOf(intro).receiveResult(flowIntent, Activity.RESULT_OK, shadowOf(flow).getResultIntent());
        signIn(intro, EMAIL, "N3wPassword");
        waitStarted(UserActivity.class);
    }

    @Test
    public void firstIntroPagesSkipNextAndFinish() {
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Robolectric.buildActivity(IntroActivity.class, waitStarted(IntroActivity.class)).setup();
        FirstIntroActivity pages = Robolectric.buildActivity(FirstIntroActivity.class, waitStarted(FirstIntroActivity.class)).setup().get();

        ViewPager pager = pages.findViewById(R.id.fragment_flow_app_first_intro_viewPager);
        View skip = pages.findViewById(R.id.fragment_flow_app_first_intro_tvSkip);
        assertEquals(0, pager.getCurrentItem());
        assertFalse(skip.getVisibility() == View.VISIBLE);
        click(pages, R.id.fragment_flow_app_first_intro_btnNext);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, skip.getVisibility());
        click(pages, R.id.fragment_flow_app_first_intro_tvSkip);
        assertTrue(pages.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pages).getResultCode());
    }

    @Test
    public void accountScreenChangesPasswordPhotoAndSignsOut() {
        signInNewUser();
        Intent account = new Intent(context, UserActivity.class).putExtra("action", 2);
        UserActivity user = Robolectric.buildActivity(UserActivity.class, account).setup().get();
        assertEquals(EMAIL, ((TextView) user.findViewById(R.id.textview_email)).getText().toString());

        click(user, R.id.textview_change_password);
        NewPasswordActivity change = Robolectric.buildActivity(NewPasswordActivity.class, waitStarted(NewPasswordActivity.class)).setup().get();
        // The first attempt uses a wrong current password, so the incorrect-password dialog comes
        // first; the retry with the real password succeeds and finishes the screen.
        type(change, R.id.edittext_password, "Wrong0pass");
        type(change, R.id.edittext_new_pw, "An0therPass");
        type(change, R.id.edittext_confirm_pw, "An0therPass");
        click(change, R.id.textview_done);
        ok(waitDialog(context.getString(R.string.str_general_password_incorrect)));
        type(change, R.id.edittext_password, PASSWORD);
        click(change, R.id.textview_done);
        ok(waitDialog(context.getString(R.string.str_settings_set_password_success)));
        assertTrue(change.isFinishing());

        TestSupport.tap(user.findViewById(R.id.imageView_photo));
        Intent choice = waitStarted(HeadPhotoActivity.class);
        assertEquals("app://avatar1.png", choice.getStringExtra("photo"));
        HeadPhotoActivity photos = Robolectric.buildActivity(HeadPhotoActivity.class, choice).setup().get();
        GridView grid = photos.findViewById(R.id.gridView_heads);
        // The grid adds its children after layout, so the test waits until a third child exists.
        // Choosing that third avatar, at position 2, must store avatar3.png at the cloud.
        waitUntil("the avatars", () -> grid.getChildCount() > 2);
        assertTrue(grid.getChildAt(2).isShown());
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        TestSupport.tap(photos.findViewById(R.id.textview_done));
        // The chooser's result code and intent are forwarded by hand; the update reaches the cloud
        // off the main thread, hence the wait below.
        shadowOf(user).receiveResult(choice, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
        String identityId = UserAccountManager.getInstance(context).getUserId();
        waitUntil("the new avatar at the cloud",
                () -> "app://avatar3.png".equals(standIns.cloud.user(identityId).get("picture").getAsString()));

        // Signing out must return to IntroActivity and clear the account manager's signed-in
        // state.
        click(user, R.id.textview_sign_out);
        waitStarted(IntroActivity.class);
        assertFalse(UserAccountManager.getInstance(context).isSignedIn());
    }

    @Test
    public void deleteAccountPageGetsTheSignedInAddressUnchanged() {
        // An address with a plus sign checks that the delete page's URL carries it so that the
        // email query parameter reads back exactly, unaltered by encoding.
        signInNewUser("ann+home@example.com");
        Intent account = new Intent(context, UserActivity.class).putExtra("action", 2);
        UserActivity user = Robolectric.buildActivity(UserActivity.class, account).setup().get();
        click(user, R.id.textview_delete_account);
        DeleteAccountActivity delete = Robolectric.buildActivity(DeleteAccountActivity.class,
                waitStarted(DeleteAccountActivity.class)).setup().get();
        // The WebView is taken as the first child of the activity's content view.
        WebView page = (WebView) ((ViewGroup) delete.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("ann+home@example.com", Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("email"));
    }

    @Test
    public void thirdPartySignInAnswersTheCustomChallenge() {
        IntroActivity intro = openSignIn();
        click(intro, R.id.textview_signin_fenriren);
        Intent auth = waitStarted(ThirdPartyAuthActivity.class);
        String token = standIns.cognito.issueThirdPartyToken("carol@example.com");
        Intent result = new Intent().putExtra("extra_auth_result",
                "{\"account\":\"carol@example.com\",\"token\":\"" + token + "\",\"error_code\":\"\"}");
        shadowOf(intro).receiveResult(auth, Activity.RESULT_OK, result);
        // Signed in: the cloud has no record for carol yet, so the account screen creates it.
        assertEquals(1, waitStarted(UserActivity.class).getIntExtra("action", 0));
    }

    @Test
    public void thirdPartyAuthLoadingDialogClosesWhenTheStartPageLoadsAgain() {
        // The page's WebViewClient is driven directly. Loading a resource of the start URL must
        // show the loading dialog, and finishing that page must hide it. This runs twice, so a
        // second load of the start page also closes its dialog.
        click(openSignIn(), R.id.textview_signin_fenriren);
        ThirdPartyAuthActivity auth = Robolectric.buildActivity(ThirdPartyAuthActivity.class,
                waitStarted(ThirdPartyAuthActivity.class)).setup().get();
        WebView page = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        String start = shadowOf(page).getLastLoadedUrl();
        WebViewClient client = shadowOf(page).getWebViewClient();
        for (int load = 0; load < 2; load++) {
            client.onLoadResource(page, start);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            client.onPageFinished(page, start);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
