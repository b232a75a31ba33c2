/*
 * A mutable data holder for one account record: an id, an agent id, and five text fields for code,
 * name, province, municipality and region. Android can flatten it into a Parcel and rebuild it
 * from one. writeToParcel writes the two ints and then the five strings. The protected Parcel
 * constructor reads them back in exactly that order, and CREATOR hands that constructor to the
 * framework. No setter or constructor checks its input.
 */
package com.elvevel.fleet.wolf.models;

import android.os.Parcel;
import android.os.Parcelable;

public class VPNAccounts implements Parcelable {
    private int id;
    private int AgentID;
    private String AccountCode;
    private String AccountName;
    private String Province;
    private String Municipality;
    private String Region;

    /**
     * An empty instance has both ints at 0 and every string null; null strings still round-trip
     * through the Parcel.
     */
    public VPNAccounts() {
    }

    public VPNAccounts(int id, int agentID, String accountCode, String accountName, String province, String municipality, String region) {
        this.id = id;
        AgentID = agentID;
        AccountCode = accountCode;
        AccountName = accountName;
        Province = province;
        Municipality = municipality;
        Region = region;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAgentID() {
        return AgentID;
    }

    public void setAgentID(int agentID) {
        AgentID = agentID;
    }

    public String getAccountCode() {
        return AccountCode;
    }

    public void setAccountCode(String accountCode) {
        AccountCode = accountCode;
    }

    public String getAccountName() {
        return AccountName;
    }

    public void setAccountName(String accountName) {
        AccountName = accountName;
    }

    public String getProvince() {
        return Province;
    }

    public void setProvince(String province) {
        Province = province;
    }

    public String getMunicipality() {
        return Municipality;
    }

    public void setMunicipality(String municipality) {
        Municipality = municipality;
    }

    public String getRegion() {
        return Region;
    }

    public void setRegion(String region) {
        Region = region;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcelled contents hold no file descriptors.
        return 0;
    }

    /**
     * Reads must mirror writeToParcel field for field. Adding or moving a field on only one side
     * shifts every later value into the wrong member.
     */
    protected VPNAccounts(Parcel in) {
        id = in.readInt();
        AgentID = in.readInt();
        AccountCode = in.readString();
        AccountName = in.readString();
        Province = in.readString();
        Municipality = in.readString();
        Region = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(AgentID);
        parcel.writeString(AccountCode);
        parcel.writeString(AccountName);
        parcel.writeString(Province);
        parcel.writeString(Municipality);
        parcel.writeString(Region);
    }

    /**
     * The framework finds this field by its exact name, and it must be public static final.
     * newArray lets typed arrays of records be unparcelled.
     */
    public static final Creator<VPNAccounts> CREATOR = new Creator<VPNAccounts>() {
        @Override
        public VPNAccounts createFromParcel(Parcel in) {
            return new VPNAccounts(in);
        }

        @Override
        public VPNAccounts[] newArray(int size) {
            return new VPNAccounts[size];
        }
    };
}
