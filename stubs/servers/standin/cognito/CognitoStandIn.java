/*
 * STAND-IN for the AWS Cognito sign-in service (user pool "AWSCognitoIdentityProviderService.*" and
 * identity pool "AWSCognitoIdentityService.*"). Not the real service: a plain in-memory server on
 * 127.0.0.1 that answers the JSON 1.1 requests the real AWS Android SDK (2.16.13) sends, so the app's
 * own CognitoClientManager / UserAccountManager run unchanged against it. The SRP password check is
 * done for real (the server keeps only salt and verifier); tokens are JWT-shaped with an expiry.
 * No mail is sent: confirmation and reset codes are kept where a test can read them.
 */
package standin.cognito;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CognitoStandIn {

    /** Lifetime of id and access tokens, in seconds. */
    public static final int TOKEN_LIFETIME = 3600;

    // SRP-6a group (3072-bit, g = 2) and k = H(N, g), as the SDK computes them.
    private static final BigInteger N = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7"
            + "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200C"
            + "BBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16);
    private static final BigInteger G = BigInteger.valueOf(2);
    private static final BigInteger K = new BigInteger(1, sha256(N.toByteArray(), G.toByteArray()));

    private final SecureRandom random = new SecureRandom();
    /**
     * Tokens are signed with HS256 using this random in-memory key, so they check only against
     * this server. The real service signs with RS256 keys it publishes.
     */
    private final byte[] signingKey = new byte[32];
    private final String poolId;
    private final String region;
    private HttpServer server;

    /** A pool user; the password itself is never kept. */
    public static class User {
        public final String username;
        public final String sub = UUID.randomUUID().toString();
        public final Map<String, String> attributes = new ConcurrentHashMap<>();
        public volatile boolean confirmed;
        /** The last confirmation code sent for sign-up (no mail is sent). */
        public volatile String confirmationCode;
        /** The last code sent for a forgotten password. */
        public volatile String resetCode;
        BigInteger salt;
        BigInteger verifier;

        User(String username) {
            this.username = username;
        }
    }

    private static class SrpState {
        User user;
        BigInteger a;
        BigInteger b;
        BigInteger bigB;
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, SrpState> srpBySecretBlock = new ConcurrentHashMap<>();
    private final Map<String, User> customAuthSessions = new ConcurrentHashMap<>();
    private final Map<String, String> thirdPartyTokens = new ConcurrentHashMap<>();
    private final Map<String, User> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, User> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> identities = new ConcurrentHashMap<>();

    public CognitoStandIn(String poolId) {
        this.poolId = poolId;
        this.region = poolId.contains("_") ? poolId.substring(0, poolId.indexOf('_')) : "ap-northeast-1";
        random.nextBytes(signingKey);
    }

    public CognitoStandIn start() throws IOException {
        // The server listens on plain HTTP on a free loopback port. The real service is reached
        // over HTTPS at a regional host.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** http://127.0.0.1:port/ : the endpoint to give both SDK clients. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String getPoolId() {
        return poolId;
    }

    /** Adds a user as the sign-up and confirm steps would leave it. */
    public User addUser(String username, String email, String password, boolean confirmed) {
        User user = new User(username);
        if (email != null) {
            user.attributes.put("email", email);
        }
        user.attributes.put("sub", user.sub);
        setPassword(user, password);
        user.confirmed = confirmed;
        users.put(username, user);
        return user;
    }

    /** The user by user name or by e-mail (the pool's alias), or null. */
    public User findUser(String name) {
        if (name == null) {
            return null;
        }
        User user = users.get(name);
        if (user != null) {
            return user;
        }
        for (User u : users.values()) {
            if (u.confirmed && name.equalsIgnoreCase(u.attributes.get("email"))) {
                return u;
            }
        }
        return null;
    }

    /**
     * What the third-party sign-in page hands back: a one-time token for the account. The user is
     * created (confirmed, with a random password) when the pool does not hold it yet, as the
     * provider's sign-up trigger would.
     */
    public String issueThirdPartyToken(String account) {
        User user = findUser(account);
        if (user == null) {
            user = addUser(account, account.contains("@") ? account : null, UUID.randomUUID().toString(), true);
        }
        String token = UUID.randomUUID().toString();
        thirdPartyTokens.put(token, user.username);
        return token;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            JsonObject body = readJson(exchange.getRequestBody());
            if (target == null || !"POST".equals(exchange.getRequestMethod())) {
                throw new CognitoError(400, "UnknownOperationException", "No X-Amz-Target");
            }
            String op = target.substring(target.indexOf('.') + 1);
            JsonObject reply;
            switch (op) {
                case "InitiateAuth": reply = initiateAuth(body); break;
                case "RespondToAuthChallenge": reply = respondToAuthChallenge(body); break;
                case "SignUp": reply = signUp(body); break;
                case "ConfirmSignUp": reply = confirmSignUp(body); break;
                case "ResendConfirmationCode": reply = resendConfirmationCode(body); break;
                case "ForgotPassword": reply = forgotPassword(body); break;
                case "ConfirmForgotPassword": reply = confirmForgotPassword(body); break;
                case "ChangePassword": reply = changePassword(body); break;
                case "GlobalSignOut": reply = globalSignOut(body); break;
                case "GetId": reply = getId(body); break;
                case "GetCredentialsForIdentity": reply = getCredentialsForIdentity(body); break;
                default: throw new CognitoError(400, "UnknownOperationException", op);
            }
            send(exchange, 200, reply, null);
        } catch (CognitoError e) {
            JsonObject error = new JsonObject();
            error.addProperty("__type", e.type);
            error.addProperty("message", e.getMessage());
            send(exchange, e.status, error, e.type);
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("__type", "InvalidParameterException");
            error.addProperty("message", String.valueOf(e));
            send(exchange, 400, error, "InvalidParameterException");
        }
    }

    private static JsonObject readJson(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static void send(HttpExchange exchange, int status, JsonObject body, String errorType) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        if (errorType != null) {
            exchange.getResponseHeaders().set("x-amzn-ErrorType", errorType);
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static class CognitoError extends RuntimeException {
        final int status;
        final String type;

        CognitoError(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    private static CognitoError notAuthorized(String message) {
        return new CognitoError(400, "NotAuthorizedException", message);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private User requireUser(String name) {
        User user = findUser(name);
        if (user == null) {
            throw new CognitoError(400, "UserNotFoundException", "User does not exist.");
        }
        return user;
    }

    // ---------------------------------------------------------------- user pool

    private JsonObject initiateAuth(JsonObject body) {
        // ClientId and any SECRET_HASH are never checked here. ClientId only ends up in the token
        // claims. The real service rejects a client id its pool does not have.
        String flow = str(body, "AuthFlow");
        JsonObject params = body.getAsJsonObject("AuthParameters");
        if ("USER_SRP_AUTH".equals(flow)) {
            User user = requireUser(str(params, "USERNAME"));
            BigInteger bigA = new BigInteger(str(params, "SRP_A"), 16);
            if (bigA.mod(N).signum() == 0) {
                throw notAuthorized("Invalid SRP_A");
            }
            SrpState state = new SrpState();
            state.user = user;
            state.a = bigA;
            state.b = new BigInteger(1024, random).mod(N);
            state.bigB = K.multiply(user.verifier).add(G.modPow(state.b, N)).mod(N);
            byte[] block = new byte[64];
            random.nextBytes(block);
            String secretBlock = Base64.getEncoder().encodeToString(block);
            srpBySecretBlock.put(secretBlock, state);

            JsonObject challenge = new JsonObject();
            challenge.addProperty("SALT", user.salt.toString(16));
            challenge.addProperty("SECRET_BLOCK", secretBlock);
            challenge.addProperty("SRP_B", state.bigB.toString(16));
            challenge.addProperty("USERNAME", user.username);
            challenge.addProperty("USER_ID_FOR_SRP", user.username);
            JsonObject reply = new JsonObject();
            reply.addProperty("ChallengeName", "PASSWORD_VERIFIER");
            reply.add("ChallengeParameters", challenge);
            return reply;
        }
        if ("CUSTOM_AUTH".equals(flow)) {
            User user = requireUser(str(params, "USERNAME"));
            String session = UUID.randomUUID().toString();
            customAuthSessions.put(session, user);
            JsonObject challenge = new JsonObject();
            challenge.addProperty("USERNAME", user.username);
            JsonObject reply = new JsonObject();
            reply.addProperty("ChallengeName", "CUSTOM_CHALLENGE");
            reply.addProperty("Session", session);
            reply.add("ChallengeParameters", challenge);
            return reply;
        }
        if ("REFRESH_TOKEN_AUTH".equals(flow) || "REFRESH_TOKEN".equals(flow)) {
            User user = refreshTokens.get(String.valueOf(str(params, "REFRESH_TOKEN")));
            if (user == null) {
                throw notAuthorized("Invalid Refresh Token");
            }
            JsonObject reply = new JsonObject();
            reply.add("AuthenticationResult", tokens(user, false, str(body, "ClientId")));
            reply.add("ChallengeParameters", new JsonObject());
            return reply;
        }
        throw new CognitoError(400, "InvalidParameterException", "Unsupported AuthFlow " + flow);
    }

    private JsonObject respondToAuthChallenge(JsonObject body) {
        String name = str(body, "ChallengeName");
        JsonObject responses = body.getAsJsonObject("ChallengeResponses");
        User user;
        if ("PASSWORD_VERIFIER".equals(name)) {
            String secretBlock = str(responses, "PASSWORD_CLAIM_SECRET_BLOCK");
            SrpState state = secretBlock == null ? null : srpBySecretBlock.remove(secretBlock);
            if (state == null) {
                throw notAuthorized("Incorrect username or password.");
            }
            user = state.user;
            byte[] key = passwordKey(state, user);
            byte[] expected = hmac(key, poolName().getBytes(StandardCharsets.UTF_8),
                    user.username.getBytes(StandardCharsets.UTF_8),
                    Base64.getDecoder().decode(secretBlock),
                    String.valueOf(str(responses, "TIMESTAMP")).getBytes(StandardCharsets.UTF_8));
            byte[] claimed = Base64.getDecoder().decode(String.valueOf(str(responses, "PASSWORD_CLAIM_SIGNATURE")));
            if (!MessageDigest.isEqual(expected, claimed)) {
                throw notAuthorized("Incorrect username or password.");
            }
        } else if ("CUSTOM_CHALLENGE".equals(name)) {
            user = customAuthSessions.remove(String.valueOf(str(body, "Session")));
            String answer = str(responses, "ANSWER");
            String owner = answer == null ? null : thirdPartyTokens.get(answer);
            if (user == null || owner == null || !owner.equals(user.username)) {
                throw notAuthorized("Incorrect username or password.");
            }
            thirdPartyTokens.remove(answer);
        } else {
            throw new CognitoError(400, "InvalidParameterException", "Unsupported challenge " + name);
        }
        if (!user.confirmed) {
            throw new CognitoError(400, "UserNotConfirmedException", "User is not confirmed.");
        }
        JsonObject reply = new JsonObject();
        reply.add("AuthenticationResult", tokens(user, true, str(body, "ClientId")));
        reply.add("ChallengeParameters", new JsonObject());
        return reply;
    }

    private JsonObject signUp(JsonObject body) {
        String username = str(body, "Username");
        // A missing Username is reported as UsernameExistsException here. The real service rejects
        // it as an invalid parameter instead.
        if (username == null || users.containsKey(username)) {
            throw new CognitoError(400, "UsernameExistsException", "User already exists");
        }
        User user = new User(username);
        JsonArray attributes = body.getAsJsonArray("UserAttributes");
        if (attributes != null) {
            for (JsonElement e : attributes) {
                JsonObject a = e.getAsJsonObject();
                user.attributes.put(str(a, "Name"), str(a, "Value"));
            }
        }
        user.attributes.put("sub", user.sub);
        // No password policy is applied here, so any password is accepted. A null password is
        // hashed as the text "null". The real service refuses weak passwords with
        // InvalidPasswordException.
        setPassword(user, str(body, "Password"));
        // This code never expires in the stub. In the real service, confirmation codes expire and
        // a stale one gives ExpiredCodeException.
        user.confirmationCode = newCode();
        users.put(username, user);
        JsonObject reply = new JsonObject();
        reply.addProperty("UserConfirmed", false);
        reply.addProperty("UserSub", user.sub);
        reply.add("CodeDeliveryDetails", delivery(user));
        return reply;
    }

    private JsonObject confirmSignUp(JsonObject body) {
        User user = requireUser(str(body, "Username"));
        if (user.confirmationCode == null || !user.confirmationCode.equals(str(body, "ConfirmationCode"))) {
            throw new CognitoError(400, "CodeMismatchException", "Invalid verification code provided, please try again.");
        }
        String email = user.attributes.get("email");
        User holder = email == null ? null : findUser(email);
        boolean force = body.has("ForceAliasCreation") && body.get("ForceAliasCreation").getAsBoolean();
        if (holder != null && holder != user && !force) {
            throw new CognitoError(400, "AliasExistsException", "An account with the email already exists.");
        }
        if (holder != null && holder != user) {
            holder.attributes.remove("email");
        }
        user.confirmed = true;
        user.confirmationCode = null;
        return new JsonObject();
    }

    private JsonObject resendConfirmationCode(JsonObject body) {
        User user = requireUser(str(body, "Username"));
        user.confirmationCode = newCode();
        JsonObject reply = new JsonObject();
        reply.add("CodeDeliveryDetails", delivery(user));
        return reply;
    }

    private JsonObject forgotPassword(JsonObject body) {
        User user = requireUser(str(body, "Username"));
        // The reset code never expires in the stub either. The real service's forgotten-password
        // codes have a limited lifetime.
        user.resetCode = newCode();
        JsonObject reply = new JsonObject();
        reply.add("CodeDeliveryDetails", delivery(user));
        return reply;
    }

    private JsonObject confirmForgotPassword(JsonObject body) {
        User user = requireUser(str(body, "Username"));
        if (user.resetCode == null || !user.resetCode.equals(str(body, "ConfirmationCode"))) {
            throw new CognitoError(400, "CodeMismatchException", "Invalid verification code provided, please try again.");
        }
        setPassword(user, str(body, "Password"));
        user.resetCode = null;
        return new JsonObject();
    }

    private JsonObject changePassword(JsonObject body) {
        User user = userOfAccessToken(str(body, "AccessToken"));
        BigInteger x = passwordHash(user.salt, user.username, String.valueOf(str(body, "PreviousPassword")));
        if (!G.modPow(x, N).equals(user.verifier)) {
            throw notAuthorized("Incorrect username or password.");
        }
        setPassword(user, str(body, "ProposedPassword"));
        return new JsonObject();
    }

    private JsonObject globalSignOut(JsonObject body) {
        User user = userOfAccessToken(str(body, "AccessToken"));
        refreshTokens.values().removeIf(u -> u == user);
        accessTokens.values().removeIf(u -> u == user);
        return new JsonObject();
    }

    private User userOfAccessToken(String token) {
        User user = token == null ? null : accessTokens.get(token);
        if (user == null || expired(token)) {
            throw notAuthorized("Access Token has been revoked");
        }
        return user;
    }

    // ---------------------------------------------------------------- identity pool

    private JsonObject getId(JsonObject body) {
        JsonObject reply = new JsonObject();
        // IdentityPoolId in the request is ignored, so every pool id gets identities from the same
        // map. The real GetId requires a valid pool id.
        reply.addProperty("IdentityId", identityFor(body.getAsJsonObject("Logins")));
        return reply;
    }

    private JsonObject getCredentialsForIdentity(JsonObject body) {
        String identityId = str(body, "IdentityId");
        JsonObject logins = body.getAsJsonObject("Logins");
        if (logins != null && logins.size() > 0) {
            // The login's own identity: a guest identity that signs in is replaced by it.
            identityId = identityFor(logins);
        } else if (identityId == null || !identities.containsKey(identityId)) {
            throw new CognitoError(400, "ResourceNotFoundException", "Identity '" + identityId + "' not found.");
        }
        JsonObject credentials = new JsonObject();
        // These credentials are random hex made up locally. They are not issued by AWS STS, so no
        // real AWS service accepts them.
        credentials.addProperty("AccessKeyId", "ASIA" + hex(8).toUpperCase(Locale.US));
        credentials.addProperty("SecretKey", hex(20));
        credentials.addProperty("SessionToken", hex(64));
        credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + TOKEN_LIFETIME);
        JsonObject reply = new JsonObject();
        reply.addProperty("IdentityId", identityId);
        reply.add("Credentials", credentials);
        return reply;
    }

    /** One identity per signed-in user (by sub); a new one each time for a guest. */
    private String identityFor(JsonObject logins) {
        String id;
        if (logins != null && logins.size() > 0) {
            JsonObject claims = null;
            for (Map.Entry<String, JsonElement> login : logins.entrySet()) {
                claims = claims != null ? claims : verify(login.getValue().getAsString());
            }
            if (claims == null) {
                throw notAuthorized("Invalid login token.");
            }
            id = region + ":" + UUID.nameUUIDFromBytes(str(claims, "sub").getBytes(StandardCharsets.UTF_8));
        } else {
            id = region + ":" + UUID.randomUUID();
        }
        identities.put(id, id);
        return id;
    }

    // ---------------------------------------------------------------- tokens

    private JsonObject tokens(User user, boolean withRefresh, String clientId) {
        long now = System.currentTimeMillis() / 1000;
        // The issuer is this server's loopback endpoint plus the pool id. The real service uses
        // its regional cognito-idp host, so code that checks iss against that host fails here.
        String iss = endpoint() + poolId;

        JsonObject id = new JsonObject();
        id.addProperty("sub", user.sub);
        id.addProperty("aud", clientId);
        id.addProperty("email_verified", user.confirmed);
        id.addProperty("token_use", "id");
        id.addProperty("auth_time", now);
        id.addProperty("iss", iss);
        id.addProperty("cognito:username", user.username);
        if (user.attributes.containsKey("email")) {
            id.addProperty("email", user.attributes.get("email"));
        }
        id.addProperty("exp", now + TOKEN_LIFETIME);
        id.addProperty("iat", now);

        JsonObject access = new JsonObject();
        access.addProperty("sub", user.sub);
        access.addProperty("token_use", "access");
        access.addProperty("scope", "aws.cognito.signin.user.admin");
        access.addProperty("auth_time", now);
        access.addProperty("iss", iss);
        access.addProperty("exp", now + TOKEN_LIFETIME);
        access.addProperty("iat", now);
        access.addProperty("jti", UUID.randomUUID().toString());
        access.addProperty("username", user.username);
        access.addProperty("client_id", clientId);

        String accessToken = sign(access);
        accessTokens.put(accessToken, user);
        JsonObject result = new JsonObject();
        result.addProperty("AccessToken", accessToken);
        result.addProperty("ExpiresIn", TOKEN_LIFETIME);
        result.addProperty("IdToken", sign(id));
        result.addProperty("TokenType", "Bearer");
        if (withRefresh) {
            // The refresh token is random hex that never expires until GlobalSignOut. The real
            // service issues an encrypted token with a limited lifetime.
            String refresh = hex(48);
            refreshTokens.put(refresh, user);
            result.addProperty("RefreshToken", refresh);
        }
        return result;
    }

    private String sign(JsonObject claims) {
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String head = enc.encodeToString("{\"kid\":\"standin\",\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8));
        String body = enc.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        String input = head + "." + body;
        return input + "." + enc.encodeToString(hmac(signingKey, input.getBytes(StandardCharsets.UTF_8)));
    }

    /** The claims of a token this server signed and that has not expired, else null. */
    private JsonObject verify(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        byte[] sig = hmac(signingKey, (parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        if (!Base64.getUrlEncoder().withoutPadding().encodeToString(sig).equals(parts[2])) {
            return null;
        }
        JsonObject claims = JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        return claims.get("exp").getAsLong() < System.currentTimeMillis() / 1000 ? null : claims;
    }

    private boolean expired(String token) {
        return verify(token) == null;
    }

    // ---------------------------------------------------------------- SRP

    private String poolName() {
        return poolId.contains("_") ? poolId.split("_", 2)[1] : poolId;
    }

    private void setPassword(User user, String password) {
        user.salt = new BigInteger(128, random).setBit(127);
        user.verifier = G.modPow(passwordHash(user.salt, user.username, String.valueOf(password)), N);
    }

    /** x = H(salt | H(poolName | username | ":" | password)). */
    private BigInteger passwordHash(BigInteger salt, String username, String password) {
        byte[] inner = sha256((poolName() + username + ":" + password).getBytes(StandardCharsets.UTF_8));
        return new BigInteger(1, sha256(salt.toByteArray(), inner));
    }

    /** The 16-byte key both sides derive: HKDF(S, u) with S = (A * v^u)^b. */
    private byte[] passwordKey(SrpState state, User user) {
        BigInteger u = new BigInteger(1, sha256(state.a.toByteArray(), state.bigB.toByteArray()));
        BigInteger s = state.a.multiply(user.verifier.modPow(u, N)).modPow(state.b, N);
        byte[] prk = hmac(u.toByteArray(), s.toByteArray());
        byte[] okm = hmac(prk, "Caldera Derived Key".getBytes(StandardCharsets.UTF_8), new byte[]{1});
        byte[] key = new byte[16];
        System.arraycopy(okm, 0, key, 0, 16);
        return key;
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) {
                digest.update(p);
            }
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] p : parts) {
                mac.update(p);
            }
            return mac.doFinal();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String newCode() {
        return String.format(Locale.US, "%06d", random.nextInt(1000000));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static JsonObject delivery(User user) {
        String email = user.attributes.getOrDefault("email", "");
        JsonObject d = new JsonObject();
        d.addProperty("Destination", email.isEmpty() ? "" : email.charAt(0) + "***" + email.substring(email.indexOf('@') < 0 ? 0 : email.indexOf('@')));
        d.addProperty("DeliveryMedium", "EMAIL");
        d.addProperty("AttributeName", "email");
        return d;
    }

    /** Confirmation code of a user (by name or e-mail), as a mail would carry it. */
    public String confirmationCode(String name) {
        User user = users.get(name);
        if (user == null) {
            for (User u : users.values()) {
                if (name.equalsIgnoreCase(u.attributes.get("email"))) {
                    user = u;
                }
            }
        }
        return user == null ? null : user.confirmationCode;
    }

    /** Reset code of a user after ForgotPassword. */
    public String resetCode(String name) {
        User user = findUser(name);
        return user == null ? null : user.resetCode;
    }
}
