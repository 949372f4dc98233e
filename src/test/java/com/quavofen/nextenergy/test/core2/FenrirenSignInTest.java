package com.quavofen.nextenergy.test.core2;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenriren.ui.setup.activity.FenrirenLineSetupActivity;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.nextenergy.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/**
 * Job 6: the Fenriren sign-in screen, started from the app's link, signs in with e-mail and
 * password against the Cognito stand-in and shows the incorrect-password state when Cognito
 * refuses the password.
 */
@RunWith(RobolectricTestRunner.class)
public class FenrirenSignInTest {

    private static final String EMAIL = "fen@example.com";
    private static final String PASSWORD = "Secret123";
    private static final String[] SINGLETONS = {
            "app.account.session.UserAccountManager", "app.model.AssociationManager",
            "app.database.AssociateDbHelper", "app.core.client.account.sync.ServiceAreaManager"};

    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        dropSingletons();
        GatewayTestBase.bindRelayService(RuntimeEnvironment.getApplication());
        standIns = StandIns.startAll();
        standIns.cognito.addUser(EMAIL, EMAIL, PASSWORD, true);
    }

    @After
    public void tearDown() throws Exception {
        standIns.stopAll();
        dropSingletons();
        GatewayTestBase.dropGatewayManager();
    }

    @Test
    public void wrongPasswordShowsThatThePasswordIsIncorrect() throws Exception {
        FenrirenLineSetupActivity activity = signIn("Wrong4567");

        String expected = activity.getString(R.string.str_general_password_incorrect);
        GatewayTestBase.await("password message", () -> ShadowDialog.getLatestDialog() != null
                && showsText(ShadowDialog.getLatestDialog(), expected));
    }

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
