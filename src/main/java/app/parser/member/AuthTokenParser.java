/*
 * Reads the auth token and role from an API result; both keys are required, and org.json's
 * getString throws JSONException if either is missing.
 */
package app.parser.member;

import app.api.parser.ApiResultParser;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthTokenParser extends ApiResultParser<AuthTokenParser.AuthToken> {

    @Override
    public AuthToken parseData(JSONObject json) throws JSONException {
        AuthToken authToken = new AuthToken();

        authToken.authToken = json.getString("auth_token");
        authToken.role = json.getString("role");

        return authToken;
    }

    public static class AuthToken {
        public String authToken;
        public String role;
    }

}
