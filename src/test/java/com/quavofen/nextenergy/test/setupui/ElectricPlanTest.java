package com.quavofen.nextenergy.test.setupui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.account.session.UserAccountManager;
import app.api.HemsApi;
import app.electricity.plan.Company;
import app.electricity.plan.RatePlan;
import app.log.AppPrefs;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.quavofen.ecogenie.ui.devicesetting.accessory.NDAccessorySettingsActivity;
import com.quavofen.ecogenie.ui.electricplan.setting.ElectricPlanSettingFragment;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandIns;

/** Issue 11, job 3: a custom electricity plan set from the smart meter's energy program. */
@RunWith(RobolectricTestRunner.class)
public class ElectricPlanTest extends SetupUiTestBase {

    private static final String METER = "meter-su-01";
    private static final String EMAIL = "plan@example.com";
    private static final String PASSWORD = "Secret123";

    /** Signs in at the Cognito stand-in the way the SDK does, so the cloud calls carry a session and the user id. */
    static void signIn(StandIns cloud, android.app.Application app) {
        cloud.cognito.addUser(EMAIL, EMAIL, PASSWORD, true);
        UserAccountManager accounts = UserAccountManager.getInstance(app);
        accounts.saveSignInUserCache2(EMAIL);
        AtomicReference<Object> outcome = new AtomicReference<>();
        accounts.getUserPool().getUser(EMAIL).getSession(new AuthenticationHandler() {
            @Override
            public void onSuccess(CognitoUserSession session, CognitoDevice device) {
                outcome.set(session);
            }

            @Override
            public void getAuthenticationDetails(AuthenticationContinuation continuation, String userId) {
                continuation.setAuthenticationDetails(new AuthenticationDetails(userId, PASSWORD, null));
                continuation.continueTask();
            }

            @Override
            public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
            }

            @Override
            public void authenticationChallenge(ChallengeContinuation continuation) {
            }

            @Override
            public void onFailure(Exception exception) {
                outcome.set(exception);
            }
        });
        assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof CognitoUserSession);
        accounts.setSession((CognitoUserSession) outcome.get());
        accounts.setUserId(accounts.getCredentialsProvider().getIdentityId());
        AppPrefs.setManualLogout(app, false);
    }

    /** Reads the meter's plan from the cloud stand-in (null until it answers with one). */
    private RatePlan cloudPlan(AtomicReference<RatePlan> into) throws Exception {
        into.set(null);
        HemsApi.getElectricityPlan(app, GW_ID, METER, new HemsApi.ApiCallback<RatePlan>() {
            @Override
            public void onSuccess(RatePlan plan) {
                into.set(plan);
            }

            @Override
            public void onFailure2(Throwable e, int status) {
            }
        });
        settle(300);
        return into.get();
    }

    @Test
    public void customPlanIsSavedWithItsTwoFees() throws Exception {
        startGateway("admin-pw-6");
        standIn.addAccessory(METER, "SmartMeter", "Meter");
        signIn(cloud, app);
        connect();
        await("meter listed", () -> manager.getNDGateway(GW_ID).getAccessory(METER) != null);

        AtomicReference<RatePlan> stored = new AtomicReference<>();
        Intent intent = new Intent(app, NDAccessorySettingsActivity.class).putExtra("uuid", GW_ID).putExtra("accessoryId", METER);
        NDAccessorySettingsActivity settings = Robolectric.buildActivity(NDAccessorySettingsActivity.class, intent).setup().get();
        settings.onDataReceived("AccessoryEnergyProgram", null);
        ShadowLooper.idleMainLooper();
        Fragment screen = settings.getSupportFragmentManager().findFragmentById(settings.getContainerId());
        assertTrue(screen instanceof ElectricPlanSettingFragment);

        // The provider list offers the custom plan as its own company.
        TextView company = screen.getView().findViewById(R.id.electric_plan_setting_spinner_company);
        await("current plan shown", () -> company.getText().length() > 0);
        screen.getView().findViewById(R.id.electric_plan_setting_spinner_company).performClick();
        AlertDialog providers = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(providers);
        int custom = java.util.Arrays.asList(Company.supportedCompanies()).indexOf(Company.MiriLin);
        shadowOf(providers).clickOnItem(custom);
        providers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ((RegexEditText) screen.getView().findViewById(R.id.electric_plan_setting_edittext_basic_fee)).setInputString("1,200");
        ((RegexEditText) screen.getView().findViewById(R.id.electric_plan_setting_edittext_charge)).setInputString("25.5");
        screen.getView().findViewById(R.id.electric_plan_setting_send_tv).performClick();

        await("custom plan at the cloud", () -> {
            RatePlan plan = cloudPlan(stored);
            return plan != null && plan.getCurrentStep().getUsedFee() == 1200.0;
        });
        assertEquals(1200.0, stored.get().getCurrentStep().getUsedFee(), 0.001);
        assertEquals(25.5, stored.get().getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee(), 0.001);
    }
}
