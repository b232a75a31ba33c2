/*
 * Holds one destination file record behind plain getters and setters and can travel between
 * Android components as a Parcelable. Its twelve fields go into and out of the Parcel in one fixed
 * sequence, and that shared sequence is the only thing tying writeToParcel to the Parcel
 * constructor. CREATOR is the field the framework uses to rebuild instances from a Parcel.
 */
package com.elvevel.fleet.wolf.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file uploaded for a destination (photos), as the server lists it under the destination.
 */
public class DestinationFileUploads implements Parcelable {
    /**
     * Field names match the columns of the files table in DBHelper one for one.
     */
    private int id;
    private String uuid;
    private String name;
    private String originalname;
    private String filename;
    /**
     * size is held as text, as in the files table, not as a number.
     */
    private String size;
    private String url;
    private String thumbnail_url;
    private String mimetype;
    private String type;
    private int destination_id;
    private int job_id;

    /**
     * Leaves strings null and ints 0, for filling through the setters.
     */
    public DestinationFileUploads() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalname() {
        return originalname;
    }

    public void setOriginalname(String originalname) {
        this.originalname = originalname;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public String getMimetype() {
        return mimetype;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getDestination_id() {
        return destination_id;
    }

    public void setDestination_id(int destination_id) {
        this.destination_id = destination_id;
    }

    public int getJob_id() {
        return job_id;
    }

    public void setJob_id(int job_id) {
        this.job_id = job_id;
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        // writeString accepts null, and readString gives it back as null.
        dest.writeString(this.uuid);
        dest.writeString(this.name);
        dest.writeString(this.originalname);
        dest.writeString(this.filename);
        dest.writeString(this.size);
        dest.writeString(this.url);
        dest.writeString(this.thumbnail_url);
        dest.writeString(this.mimetype);
        dest.writeString(this.type);
        dest.writeInt(this.destination_id);
        dest.writeInt(this.job_id);
    }

    /**
     * Reads in exactly the order writeToParcel wrote, so a new field must be added at the same
     * position in both.
     */
    protected DestinationFileUploads(Parcel in) {
        this.id = in.readInt();
        this.uuid = in.readString();
        this.name = in.readString();
        this.originalname = in.readString();
        this.filename = in.readString();
        this.size = in.readString();
        this.url = in.readString();
        this.thumbnail_url = in.readString();
        this.mimetype = in.readString();
        this.type = in.readString();
        this.destination_id = in.readInt();
        this.job_id = in.readInt();
    }

    /**
     * The framework looks up this public static field by the name CREATOR to unparcel instances.
     */
    public static final Creator<DestinationFileUploads> CREATOR = new Creator<DestinationFileUploads>() {
        @Override
        public DestinationFileUploads createFromParcel(Parcel source) {
            return new DestinationFileUploads(source);
        }

        @Override
        public DestinationFileUploads[] newArray(int size) {
            // Returns an array of nulls for the framework to fill.
            return new DestinationFileUploads[size];
        }
    };
}
