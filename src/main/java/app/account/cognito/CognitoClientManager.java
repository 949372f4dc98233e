package app.account.cognito;

import android.content.Context;

import app.config.AppConfig;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.regions.Region;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient;

import java.util.HashMap;
import java.util.Map;

/**
 * UserAccountManager's Cognito client: the user pool (AppConfig.userPoolId, clientId, awsRegion),
 * the current session, and the identity-pool credentials (AppConfig.identityPoolId) with the session's
 * id token in the logins map under AppConfig.cognitoLoginsKey. AppConfig.cognitoIdpEndpoint and
 * cognitoIdentityEndpoint, when set, point the two services at another endpoint.
 */
public class CognitoClientManager {

    private final Context context;
    private CognitoUserPool userPool;
    private CognitoCachingCredentialsProvider credentials;
    private CognitoUserSession session;
    /** The endpoints the pool and the credentials were made for; a changed setting remakes them. */
    private String poolEndpoint;
    private String identityEndpoint;

    public CognitoClientManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized CognitoUserPool getUserPool() {
        if (userPool == null || !equal(poolEndpoint, AppConfig.cognitoIdpEndpoint)
                || !equal(userPool.getUserPoolId(), AppConfig.userPoolId)) {
            poolEndpoint = AppConfig.cognitoIdpEndpoint;
            AmazonCognitoIdentityProviderClient client =
                    new AmazonCognitoIdentityProviderClient(new AnonymousAWSCredentials(), new ClientConfiguration());
            client.setRegion(Region.getRegion(AppConfig.awsRegion));
            if (AppConfig.cognitoIdpEndpoint != null) {
                client.setEndpoint(AppConfig.cognitoIdpEndpoint);
            }
            userPool = new CognitoUserPool(context, AppConfig.userPoolId, AppConfig.clientId, null, client);
        }
        return userPool;
    }

    /**
     * Gets the current user's session: from the cached tokens, refreshed, or through the
     * handler's getAuthenticationDetails.
     */
    public void authenticate(AuthenticationHandler handler) {
        getUserPool().getCurrentUser().getSessionInBackground(handler);
    }

    public CognitoUserSession getSession() {
        return session;
    }

    public void setSession(CognitoUserSession session) {
        this.session = session;
    }

    /**
     * Signs the current user out (drops the cached tokens) and clears the cached credentials.
     */
    public void clear() {
        CognitoUser user = getUserPool().getCurrentUser();
        if (user != null) {
            user.signOut();
        }
        getCredentials().clear();
        session = null;
    }

    public synchronized CognitoCredentialsProvider getCredentials() {
        if (credentials == null || !equal(identityEndpoint, AppConfig.cognitoIdentityEndpoint)) {
            identityEndpoint = AppConfig.cognitoIdentityEndpoint;
            AmazonCognitoIdentityClient client =
                    new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
            client.setRegion(Region.getRegion(AppConfig.awsRegion));
            credentials = new CognitoCachingCredentialsProvider(context, null, AppConfig.identityPoolId, null, null, client, null);
            // Set after the provider has read the client's region.
            if (AppConfig.cognitoIdentityEndpoint != null) {
                client.setEndpoint(AppConfig.cognitoIdentityEndpoint);
            }
        }
        if (session != null && session.getIdToken() != null) {
            String token = session.getIdToken().getJWTToken();
            Map<String, String> current = credentials.getLogins();
            if (current == null || !token.equals(current.get(AppConfig.cognitoLoginsKey))) {
                Map<String, String> logins = new HashMap<>();
                logins.put(AppConfig.cognitoLoginsKey, token);
                credentials.setLogins(logins);
            }
        }
        return credentials;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
