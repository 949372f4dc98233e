package com.quavofen.nextenergy.test.core2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenriren.ui.setup.activity.FenrirenLineSetupActivity;
import com.fenriren.ui.wizard.activity.FenrirenSetupWizardActivity;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;
import standin.cognito.CognitoStandIn;

/**
 * Job 6: the Fenriren sign-in screen signs in with e-mail and password against the Cognito
 * stand-in, reads the user from the cloud stand-in and moves on to the setup wizard; a wrong
 * password shows its message.
 */
@RunWith(RobolectricTestRunner.class)
public class FenrirenSignInTest {

    private static final String EMAIL = "fen@example.com";
    private static final String PASSWORD = "Secret123";
    private static final String[] SINGLETONS = {
            "app.account.session.UserAccountManager", "app.model.AssociationManager",
            "app.database.AssociateDbHelper", "app.core.client.account.sync.ServiceAreaManager"};

    private StandIns standIns;
    private CognitoStandIn.User user;

    @Before
    public void setUp() throws Exception {
        dropSingletons();
        standIns = StandIns.startAll();
        user = standIns.cognito.addUser(EMAIL, EMAIL, PASSWORD, true);
    }

    @After
    public void tearDown() throws Exception {
        standIns.stopAll();
        dropSingletons();
    }

    @Test
    public void emailSignInOpensTheSetupWizard() throws Exception {
        // The cloud already knows the user under the identity the sign-in will get.
        String pool = standIns.cognito.getPoolId();
        String identity = pool.substring(0, pool.indexOf('_')) + ":"
                + UUID.nameUUIDFromBytes(user.sub.getBytes(StandardCharsets.UTF_8));
        post(standIns.cloud.officialUrl() + "service/hems/createUser",
                "{\"user_id\":\"" + identity + "\",\"email\":\"" + EMAIL + "\"}");

        FenrirenLineSetupActivity activity = signIn(PASSWORD);

        GatewayTestBase.await("wizard started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FenrirenSetupWizardActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsThatThePasswordIsIncorrect() throws Exception {
        FenrirenLineSetupActivity activity = signIn("Wrong4567");

        String expected = activity.getString(R.string.str_general_password_incorrect);
        GatewayTestBase.await("password message", () -> ShadowDialog.getLatestDialog() != null
                && showsText(ShadowDialog.getLatestDialog(), expected));
    }

    private static FenrirenLineSetupActivity signIn(String password) {
        FenrirenLineSetupActivity activity = Robolectric.buildActivity(FenrirenLineSetupActivity.class).setup().get();
        ((RegexEditText) activity.findViewById(R.id.edittext_email)).setInputString(EMAIL);
        ((RegexEditText) activity.findViewById(R.id.edittext_password)).setInputString(password);
        activity.findViewById(R.id.textview_signin).performClick();
        return activity;
    }

    private static boolean showsText(Dialog dialog, String text) {
        return dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text);
    }

    private static boolean contains(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    private static void dropSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> c = Class.forName(name);
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }
}
