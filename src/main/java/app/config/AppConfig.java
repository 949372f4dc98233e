/*
 * Process-wide configuration held in static fields. The mutable string settings start as null,
 * except pubsubUrl. The region, the storage path and the two lookup maps are fixed when the class
 * loads, and the maps are wrapped as unmodifiable, so attempts to change them throw.
 */
package app.config;

import android.os.Environment;

import com.amazonaws.regions.Regions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppConfig {

    public static String identityPoolId;
    public static String deviceTypeNames;
    public static String apiGatewayUrl;
    public static String apiGatewayDraftUrl;
    public static String clientId;
    public static String cognitoLoginsKey;
    public static String pubsubUrl = "https://pubsub.example";
    public static String userPoolId;
    /** Base URL of the account web pages (OAuth sign-in, account deletion). */
    public static String serverHost;
    /** Cognito user-pool and identity endpoints; null means the real region endpoints. */
    public static String cognitoIdpEndpoint;
    public static String cognitoIdentityEndpoint;

    public static final Regions awsRegion = Regions.AP_NORTHEAST_1;

    /**
     * Read once at class load, so later changes to external storage are not reflected.
     */
    public static final String storageDirectory = Environment.getExternalStorageDirectory().getPath();
    public static final Map<Integer, String> deviceTypes;

    static {
        Map<Integer, String> names = new HashMap<>();
        // Maps device type code 11 to its display name; get returns null for any code not listed.
        names.put(11, "Cube J");
        deviceTypes = Collections.unmodifiableMap(names);
    }

    public enum UserRole {
        ENGINEER, USER
    }

    public enum LoginType {
        userpool, facebook, google, twitter
    }

    public static final String defaultToken = null;

    public static final Map<String, String> brandNames;

    static {
        Map<String, String> deviceTypeMap = new HashMap<>();
        // "J*" is stored as a literal key, so a lookup with "J1" does not match it.
        deviceTypeMap.put("J*", "CubeJ");
        deviceTypeMap.put("IR", "Beep");
        brandNames = Collections.unmodifiableMap(deviceTypeMap);
    }
}
