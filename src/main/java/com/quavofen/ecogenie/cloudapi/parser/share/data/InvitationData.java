/*
 * Carries one sharing invitation between cloud JSON, Android Parcels and the app's Invitation
 * model. fromJson fills fields from whichever keys are present. writeToParcel and the Parcel
 * constructor copy the same fields in the same order, and toInvitationInfo hands the values to an
 * Invitation with a caller-chosen status.
 */
package com.quavofen.ecogenie.cloudapi.parser.share.data;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.Invitation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitationData implements Parcelable {
    public int invitationId;
    public int serviceAreaId;
    public int userRoleId;

    public String ownerName;
    public List<String> deviceNames;
    /**
     * Neither JSON parsing nor the Parcel path sets status, so it stays null unless it is assigned
     * directly.
     */
    public InvitationData.InvitationStatus status;

    public InvitationData() {
        this.initDeviceNames();
    }

    private void initDeviceNames() {
        this.deviceNames = new ArrayList<>(0);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the Parcel constructor exactly; status is not written.
        out.writeInt(this.invitationId);
        out.writeInt(this.serviceAreaId);
        out.writeInt(this.userRoleId);
        out.writeString(this.ownerName);
        out.writeStringList(this.deviceNames);
    }

    /**
     * Each call clears deviceNames first, but a missing key leaves that field's earlier value in
     * place, so reusing one object can mix old and new data.
     */
    public void fromJson(JSONObject obj) throws JSONException {
        this.initDeviceNames();

        if (obj.has("invitation_id")) {
            this.invitationId = obj.getInt("invitation_id");
        }

        if (obj.has("service_area_id")) {
            this.serviceAreaId = obj.getInt("service_area_id");
        }

        if (obj.has("user_role_id")) {
            this.userRoleId = obj.getInt("user_role_id");
        }

        if (obj.has("owner_name")) {
            this.ownerName = obj.getString("owner_name");
        }

        if (obj.has("device_name")) {
            JSONArray deviceNameArray = obj.getJSONArray("device_name");
            for (int i = 0; i < deviceNameArray.length(); i++) {
                // Names keep the order of the JSON array.
                deviceNames.add(deviceNameArray.getString(i));
            }
        }
    }

    /**
     * initDeviceNames runs again inside fromJson, so this list is replaced once more before
     * parsing.
     */
    public InvitationData(JSONObject obj) throws JSONException {
        this.initDeviceNames();

        this.fromJson(obj);
    }

    protected InvitationData(Parcel in) {
        this.initDeviceNames();

        this.invitationId = in.readInt();
        this.serviceAreaId = in.readInt();
        this.userRoleId = in.readInt();
        this.ownerName = in.readString();
        // createStringArrayList replaces the list made by initDeviceNames with the one read back.
        this.deviceNames = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<InvitationData> CREATOR = new Creator<InvitationData>() {
        @Override
        public InvitationData createFromParcel(Parcel in) {
            return new InvitationData(in);
        }

        @Override
        public InvitationData[] newArray(int size) {
            return new InvitationData[size];
        }
    };


    /**
     * Maps onto Invitation's fields of the same names. deviceNames is this same list object.
     * status comes from the argument, not the field.
     */
    public Invitation toInvitationInfo(Invitation.InvitationStatus status) {
        Invitation res = new Invitation();
        res.invitationId = this.invitationId;
        res.serviceAreaId = this.serviceAreaId;
        res.userRoleId = this.userRoleId;
        res.ownerName = this.ownerName;
        res.deviceNames = deviceNames;
        res.status = status;

        return res;
    }


    public enum InvitationStatus {
        INVITING,
        REJECTED,
        EXPIRED,
        ACCEPT;
    }


}
