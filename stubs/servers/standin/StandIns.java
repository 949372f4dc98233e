/*
 * Starts the cloud API and Cognito stand-ins (standin.cloud, standin.cognito) on free ports of
 * 127.0.0.1 and points the app's settings at them: AppConfig's cloud base URLs (apiGatewayUrl = the
 * APIGATEWAY_SERVER base, apiGatewayDraftUrl = the DRAFT base, pubsubUrl) and the Cognito endpoints
 * (cognitoIdpEndpoint, cognitoIdentityEndpoint). The settings are set by name through reflection, so
 * this helper compiles without the app; call pointApp() again if the app's start reset them. It also
 * installs the AndroidKeyStore stand-in the AWS SDK needs to cache a session on this host.
 */
package standin;

import java.io.IOException;
import java.lang.reflect.Field;

import standin.cloud.CloudStandIn;
import standin.cognito.CognitoStandIn;

public final class StandIns {

    /** The pool id used when the app has none set yet (region_name, as the SDK expects). */
    public static final String DEFAULT_POOL_ID = "ap-northeast-1_StandIn";

    public final CloudStandIn cloud;
    public final CognitoStandIn cognito;

    private StandIns(CloudStandIn cloud, CognitoStandIn cognito) {
        this.cloud = cloud;
        this.cognito = cognito;
    }

    /**
     * Starts both stand-ins. The Cognito stand-in takes the user pool id the app uses
     * (AppConfig.userPoolId) so that both sides derive the same SRP values; with none set it uses
     * DEFAULT_POOL_ID and writes it there.
     */
    public static StandIns startAll() throws IOException {
        AndroidKeyStoreStandIn.install();
        Object poolId = get("userPoolId");
        String pool = poolId instanceof String && ((String) poolId).contains("_") ? (String) poolId : DEFAULT_POOL_ID;
        StandIns s = new StandIns(new CloudStandIn().start(), new CognitoStandIn(pool).start());
        s.pointApp();
        return s;
    }

    /** Writes the stand-ins' addresses into the app's settings. */
    public void pointApp() {
        set("apiGatewayUrl", cloud.officialUrl());
        set("apiGatewayDraftUrl", cloud.draftUrl());
        set("pubsubUrl", cloud.pubsubUrl());
        set("cognitoIdpEndpoint", cognito.endpoint());
        set("cognitoIdentityEndpoint", cognito.endpoint());
        set("userPoolId", cognito.getPoolId());
    }

    public void stopAll() {
        cloud.stop();
        cognito.stop();
    }

    private static Field field(String name) {
        try {
            return Class.forName("app.config.AppConfig").getField(name);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    private static Object get(String name) {
        Field f = field(name);
        try {
            return f == null ? null : f.get(null);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    private static void set(String name, String value) {
        Field f = field(name);
        if (f != null && f.getType() == String.class) {
            try {
                f.set(null, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("AppConfig." + name + " is not writable", e);
            }
        }
    }

    /**
     * Starts both stand-ins and keeps them running, printing where they are. Each argument
     * email:password adds a confirmed user to the Cognito stand-in.
     */
    public static void main(String[] args) throws Exception {
        StandIns s = startAll();
        for (String arg : args) {
            int colon = arg.indexOf(':');
            s.cognito.addUser(java.util.UUID.randomUUID().toString(), arg.substring(0, colon), arg.substring(colon + 1), true);
            System.out.println("user       " + arg.substring(0, colon));
        }
        System.out.println("cloud API  " + s.cloud.officialUrl() + " (draft " + s.cloud.draftUrl() + ", push " + s.cloud.pubsubUrl() + ")");
        System.out.println("Cognito    " + s.cognito.endpoint() + " pool " + s.cognito.getPoolId());
        Thread.currentThread().join();
    }
}
