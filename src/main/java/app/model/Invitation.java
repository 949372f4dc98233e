/*
 * Describes an invitation record for a user and supplies Room converters for it. The status is
 * stored as an integer code, and the device name list is stored as JSON array text. toStatus and
 * toCode are inverses over the six codes 0 through 5. listToJson and jsonToList carry a list of
 * strings to and from that JSON text.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import androidx.room.TypeConverter;

import app.log.AppLog;

public class Invitation {

    public enum InvitationStatus {
        NEED_REPLY_NOT_READ(0),
        NEED_REPLY(1),
        INVITING(2),
        REJECT(3),
        EXPIRED(4),
        NONE(5);
        
        private int code;
        
        InvitationStatus(int code) { this.code = code; }
        
        public int getCode() {
            return code;
        }
    }

    public static class InvitationConverter {
        
        @TypeConverter
        public static InvitationStatus toStatus(int code) {
            // Each status is compared with its own code in turn; a stored code outside 0 to 5
            // throws IllegalArgumentException rather than yielding null.
            if (code == InvitationStatus.NEED_REPLY_NOT_READ.getCode()) {
                return InvitationStatus.NEED_REPLY_NOT_READ;
            }
            else if (code == InvitationStatus.NEED_REPLY.getCode()) {
                return InvitationStatus.NEED_REPLY;
            }
            else if (code == InvitationStatus.INVITING.getCode()) {
                return InvitationStatus.INVITING;
            }
            else if (code == InvitationStatus.REJECT.getCode()) {
                return InvitationStatus.REJECT;
            }
            else if (code == InvitationStatus.EXPIRED.getCode()) {
                return InvitationStatus.EXPIRED;
            }
            else if (code == InvitationStatus.NONE.getCode()) {
                return InvitationStatus.NONE;
            }
            else {
                throw new IllegalArgumentException("Could not recognize status");
            }
        }
    
        @TypeConverter
        public static int toCode(InvitationStatus status) {
            return status.getCode();
        }

        /**
         * Appends each value in list order, so a list of "a" then "b" becomes ["a","b"]; a null
         * list throws NullPointerException in the loop.
         */
        @TypeConverter
        public static String listToJson(List<String> values) {
            JSONArray array = new JSONArray();
            for (String value : values) {
                array.put(value);
            }
            return array.toString();
        }

        @TypeConverter
        public static List<String> jsonToList(String json) {
            // Created before parsing so that a failed parse still has a list to return.
            List<String> list = new ArrayList<>(0);
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
                return list;
            } catch (JSONException e) {
                e.printStackTrace();
                AppLog.warnWithThrowable("DB_Converter", "Exception parsing JSONArray", e);
            } finally {
                // Returning from finally makes every path return the list, so text that is not a
                // JSON array gives an empty list instead of an exception.
                return list;
            }
        }
    }
    
    public String userId;
    public String ownerName;
    /**
     * Starts as an empty list, so the field is non-null until it is replaced.
     */
    public List<String> deviceNames = new ArrayList<>();
    public InvitationStatus status;
    public int userRoleId;
    public int serviceAreaId;
    public int invitationId;
    
}
