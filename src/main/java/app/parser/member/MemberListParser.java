/*
 * Parses a member listing response into members and pending invitations. Each list is filled only
 * when its key is present, so a response with neither yields two empty lists. Every member and
 * invitation field read is required, and one missing key throws JSONException and discards the
 * whole result.
 */
package app.parser.member;

import app.api.parser.ApiResultParser;

import com.quavofen.ecogenie.cloudapi.parser.share.data.InvitationData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberListParser extends ApiResultParser<MemberListParser.MemberList> {

    public static class MemberList {

        public List<Member> members = new ArrayList<>(0);
        public List<InvitationData> invitations = new ArrayList<>(0);

        public static class Member {
            public int serviceAreaId;
            public String userId;
            public String email;
            public String username;
            public String picture;
        }
    }

    @Override
    public MemberList parseData(JSONObject json) throws JSONException {
        MemberList memberList = new MemberList();

        if (json.has("member_list")) {
            JSONArray jsonArray = json.getJSONArray("member_list");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                MemberList.Member member = new MemberList.Member();
                member.serviceAreaId = jsonObject.getInt("service_area_id");
                member.userId = jsonObject.getString("user_id");
                member.email = jsonObject.getString("email");
                member.username = jsonObject.getString("username");
                member.picture = jsonObject.getString("picture");
                // user_role_id is read without being kept, so it must still be present and numeric
                // for the entry to parse.
                jsonObject.getInt("user_role_id");
                memberList.members.add(member);
            }
        }

        if (json.has("invitation_list")) {
            JSONArray jsonArray = json.getJSONArray("invitation_list");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                InvitationData invitation = new InvitationData();
                invitation.invitationId = jsonObject.getInt("invitation_id");
                // The invitation's ownerName is filled from the entry's email field.
                invitation.ownerName = jsonObject.getString("email");
                String status = jsonObject.getString("status");

                // The match is exact and case-sensitive, so any status other than inviting or
                // rejected, including an unknown one, becomes EXPIRED.
                if(status.equals("inviting")) {
                    invitation.status = InvitationData.InvitationStatus.INVITING;
                } else if(status.equals("rejected")) {
                    invitation.status = InvitationData.InvitationStatus.REJECTED;
                } else {
                    invitation.status = InvitationData.InvitationStatus.EXPIRED;
                }

                memberList.invitations.add(invitation);
            }
        }

        return memberList;
    }
}
