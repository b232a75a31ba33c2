/*
 * A mutable data holder for an office and its drop-off point: the name, address, latitude,
 * longitude and place id, all kept as strings. It is parcelled the way the other model is.
 * writeToParcel writes the five strings in field order, and the Parcel constructor reads them back
 * in that same order through CREATOR. Coordinates are stored unparsed, so any caller needing
 * numbers must convert them and handle bad text itself.
 */
package com.elvevel.fleet.wolf.models;

import android.os.Parcel;
import android.os.Parcelable;

public class VibalOffice implements Parcelable {
    private String name;
    private String drop_off_address;
    private String drop_off_lat;
    private String drop_off_lng;
    private String drop_off_place_id;

    /**
     * An empty instance leaves every field null, and null values survive parcelling.
     */
    public VibalOffice() {
    }

    public VibalOffice(String name, String drop_off_address, String drop_off_lat, String drop_off_lng, String drop_off_place_id) {
        this.name = name;
        this.drop_off_address = drop_off_address;
        this.drop_off_lat = drop_off_lat;
        this.drop_off_lng = drop_off_lng;
        this.drop_off_place_id = drop_off_place_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDrop_off_address() {
        return drop_off_address;
    }

    public void setDrop_off_address(String drop_off_address) {
        this.drop_off_address = drop_off_address;
    }

    public String getDrop_off_lat() {
        return drop_off_lat;
    }

    public void setDrop_off_lat(String drop_off_lat) {
        this.drop_off_lat = drop_off_lat;
    }

    public String getDrop_off_lng() {
        return drop_off_lng;
    }

    public void setDrop_off_lng(String drop_off_lng) {
        this.drop_off_lng = drop_off_lng;
    }

    public String getDrop_off_place_id() {
        return drop_off_place_id;
    }

    public void setDrop_off_place_id(String drop_off_place_id) {
        this.drop_off_place_id = drop_off_place_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The read order must match writeToParcel exactly, because all five fields are strings. A
     * mismatch gives no error and silently swaps values, for example latitude into longitude.
     */
    protected VibalOffice(Parcel in) {
        name = in.readString();
        drop_off_address = in.readString();
        drop_off_lat = in.readString();
        drop_off_lng = in.readString();
        drop_off_place_id = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeString(drop_off_address);
        parcel.writeString(drop_off_lat);
        parcel.writeString(drop_off_lng);
        parcel.writeString(drop_off_place_id);
    }

    /**
     * The exact name CREATOR and public static final are required for Android to rebuild instances
     * from a Parcel.
     */
    public static final Creator<VibalOffice> CREATOR = new Creator<VibalOffice>() {
        @Override
        public VibalOffice createFromParcel(Parcel in) {
            return new VibalOffice(in);
        }

        @Override
        public VibalOffice[] newArray(int size) {
            return new VibalOffice[size];
        }
    };
}
