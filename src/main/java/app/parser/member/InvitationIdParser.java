/*
 * Extracts the optional invitation_id. When the key is absent, invitationId stays at int's default
 * of 0, and a non-numeric value makes getInt throw JSONException.
 */
package app.parser.member;

import app.api.parser.ApiResultParser;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationIdParser extends ApiResultParser<InvitationIdParser.InvitationId> {

    @Override
    public InvitationId parseData(JSONObject json) throws JSONException {
        InvitationId invitationId = new InvitationId();
        if (json.has("invitation_id")) {
            invitationId.invitationId = json.getInt("invitation_id");
        }
        return invitationId;
    }

    public static class InvitationId {
        public int invitationId;
    }
}
