package com.quavofen.nextenergy.test.standins;

import android.app.Application;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.cognitoidentity.model.GetCredentialsForIdentityRequest;
import com.amazonaws.services.cognitoidentity.model.GetCredentialsForIdentityResult;
import com.amazonaws.services.cognitoidentity.model.GetIdRequest;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The stand-ins on the wire, without the app's code: the AWS SDK's own CognitoUserPool sign-in (SRP)
 * and identity client against standin.cognito, and an HTTP round trip on standin.cloud.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInsWireTest {

    private StandIns standIns;
    private CognitoUserPool pool;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.startAll();
        AmazonCognitoIdentityProviderClient idp = new AmazonCognitoIdentityProviderClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        idp.setEndpoint(standIns.cognito.endpoint());
        pool = new CognitoUserPool(RuntimeEnvironment.getApplication(), standIns.cognito.getPoolId(), "client", null, idp);
        standIns.cognito.addUser("user-1", "ann@example.com", "Secret123", true);
    }

    @After
    public void tearDown() {
        standIns.stopAll();
    }

    @Test
    public void srpSignInChecksThePasswordAndGivesTokensTheIdentityPoolTakes() {
        CognitoUserSession session = (CognitoUserSession) signIn("ann@example.com", "Secret123");
        assertTrue(session.isValid());
        assertEquals("user-1", session.getUsername());
        String idToken = session.getIdToken().getJWTToken();

        AmazonCognitoIdentityClient identity = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        identity.setEndpoint(standIns.cognito.endpoint());
        Map<String, String> logins = Collections.singletonMap("cognito-idp.ap-northeast-1.amazonaws.com/" + standIns.cognito.getPoolId(), idToken);
        String id = identity.getId(new GetIdRequest().withIdentityPoolId("ap-northeast-1:pool").withLogins(logins)).getIdentityId();
        assertEquals(id, identity.getId(new GetIdRequest().withIdentityPoolId("ap-northeast-1:pool").withLogins(logins)).getIdentityId());
        GetCredentialsForIdentityResult creds = identity.getCredentialsForIdentity(new GetCredentialsForIdentityRequest().withIdentityId(id).withLogins(logins));
        assertTrue(creds.getCredentials().getExpiration().after(new Date()));

        pool.getUser("ann@example.com").signOut();
        assertTrue(signIn("ann@example.com", "Wrong123") instanceof NotAuthorizedException);
        assertTrue(signIn("nobody@example.com", "Secret123") instanceof UserNotFoundException);
    }

    /** The SDK's own sign-in: CognitoUser.getSession with the password, SRP done by the SDK. */
    private Object signIn(String user, final String password) {
        final Object[] outcome = new Object[1];
        pool.getUser(user).getSession(new AuthenticationHandler() {
            @Override
            public void onSuccess(CognitoUserSession session, CognitoDevice device) {
                outcome[0] = session;
            }

            @Override
            public void getAuthenticationDetails(AuthenticationContinuation continuation, String userId) {
                continuation.setAuthenticationDetails(new AuthenticationDetails(userId, password, null));
                continuation.continueTask();
            }

            @Override
            public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
                outcome[0] = "mfa";
            }

            @Override
            public void authenticationChallenge(ChallengeContinuation continuation) {
                outcome[0] = continuation.getChallengeName();
            }

            @Override
            public void onFailure(Exception exception) {
                outcome[0] = exception;
            }
        });
        return outcome[0];
    }

    private static JsonObject call(String method, String url, String body, boolean signed) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("user_id", "ap-northeast-1:owner");
        if (signed) {
            c.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=x/20260101/ap-northeast-1/execute-api/aws4_request, SignedHeaders=host, Signature=00");
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        JsonObject reply = JsonParser.parseReader(new InputStreamReader(
                c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        reply.addProperty("http", c.getResponseCode());
        return reply;
    }

    /** The plan detail arrives escaped once more than JSON needs; it must read back as JSON text. */
    @Test
    public void cloudStoresTheEscapedPlanDetailSoThatItReadsBackAsJson() throws Exception {
        String base = standIns.cloud.officialUrl();
        String detail = "{\"electricity_plan_id\":5,\"amp_level\":\"30A\",\"billing_day\":1}".replace("\"", "\\\"");
        JsonObject attribute = new JsonObject();
        attribute.addProperty("name", "electricity_plan_detail");
        attribute.addProperty("value", detail);
        String body = "{\"accessory_name\":\"meter\",\"attributes\":[" + attribute + "]}";
        assertEquals(200, call("POST", base + "service/hems/device/gw1/updateAccessory/acc1", body, true).get("status").getAsInt());

        JsonObject data = call("GET", base + "service/hems/device/gw1/getAccessory/acc1", null, true).getAsJsonObject("data");
        String value = data.getAsJsonArray("attributes").get(0).getAsJsonObject().get("value").getAsString();
        assertEquals(30, Integer.parseInt(JsonParser.parseString(value).getAsJsonObject().get("amp_level").getAsString().replace("A", "")));

        assertEquals(403, call("GET", base + "service/hems/device/gw1/getAccessory/acc1", null, false).get("http").getAsInt());
    }
}
