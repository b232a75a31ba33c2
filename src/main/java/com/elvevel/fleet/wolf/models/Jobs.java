/*
 * Jobs is an Android Parcelable model for one job record: identifiers, status, timestamps kept as
 * plain strings, odometer readings, the vehicle and people involved, and three optional lists
 * (destinations, start files, end files). It is filled either through the long constructor and
 * setters or from a Parcel by the protected constructor, and it is flattened back by
 * writeToParcel. The Parcel constructor and writeToParcel must read and write every field in
 * exactly the same order and with the same types, because a Parcel has no field names. The nested
 * StartJobFiles and EndJobFiles classes have the same shape as each other and travel inside the
 * Jobs parcel as list elements.
 */
package com.elvevel.fleet.wolf.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Apart from getStatus_name, each accessor only stores or returns a field, so callers can leave
 * any reference field null; nothing here checks values or ranges.
 */
public class Jobs implements Parcelable {
    private int id;
    /**
     * Timestamps and the created/updated actors are held as strings exactly as supplied; no method
     * here parses or formats them.
     */
    private String name,description,created_at,updated_at,created_by,updated_by;
    private boolean is_deleted;
    private String deleted_at;
    /**
     * Unlike created_by and updated_by, which are strings, deleted_by is an int and is written to
     * the parcel with writeInt.
     */
    private int deleted_by;
    private int type_id,no_of_copies;
    private double weight;
    private String start_at,end_at;
    /**
     * status is the only input getStatus_name uses, so changing it also changes the displayed
     * status name.
     */
    private int r_vehicle_model_id,vehicle_model_id,r_vehicle_id,vehicle_id,driver_id,operator_id,status;
    /**
     * May be null; the parcel format keeps null and an empty list apart, so a null list comes back
     * null and an empty one comes back empty.
     */
    private ArrayList<Destinations> destinations;
    /**
     * No method here derives distance_traveled from start_odometer and end_odometer; each of the
     * three values is stored exactly as given.
     */
    private double start_odometer,end_odometer;
    private String code;
    private double current_odometer;
    private boolean is_synched;
    private String started_by,end_by,started_by_url,end_by_url,plate_no,area;
    private boolean is_commute;
    private String type_name,status_name,travel_type;
    private ArrayList<StartJobFiles> startJobFiles;
    private ArrayList<EndJobFiles> endJobFiles;
    /**
     * The local path and mime type fields are not taken by the long constructor, so they are set
     * only through their setters or when a Jobs is rebuilt from a Parcel.
     */
    private String started_by_localpath,end_by_localpath;
    private String  started_by_mimetype,end_by_mimetype,branch;
    private double distance_traveled;
    private boolean is_gps_controlled;
    private String driver_name,helpers,supervisorname;

    /**
     * Leaves every field at its Java default: 0 or 0.0 for numbers, false for flags and null for
     * strings and all three lists.
     */
    public Jobs() {
    }

    /**
     * Stores each argument as given; the three list arguments are kept by reference, so later
     * changes to the caller's lists show up in this Jobs. The two local path and two mime type
     * fields stay null. Its parameter order does not match the parcel order, so reordering one
     * does not require reordering the other.
     */
    public Jobs(int id, String name, String description, String created_at, String updated_at, String created_by, String updated_by, boolean is_deleted, String deleted_at, int deleted_by, int type_id, int no_of_copies, double weight, String start_at, String end_at, int r_vehicle_model_id, int vehicle_model_id, int r_vehicle_id, int vehicle_id, int driver_id, int operator_id, int status, ArrayList<Destinations> destinations, double start_odometer, double end_odometer, String code, double current_odometer, boolean is_synched, String started_by, String end_by, String started_by_url, String end_by_url, String plate_no, String area, boolean is_commute, String type_name, String status_name, String travel_type, String branch, double distance_traveled, ArrayList<StartJobFiles> startJobFiles, ArrayList<EndJobFiles> endJobFiles, boolean is_gps_controlled, String driver_name, String helpers, String supervisorname) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.created_by = created_by;
        this.updated_by = updated_by;
        this.is_deleted = is_deleted;
        this.deleted_at = deleted_at;
        this.deleted_by = deleted_by;
        this.type_id = type_id;
        this.no_of_copies = no_of_copies;
        this.weight = weight;
        this.start_at = start_at;
        this.end_at = end_at;
        this.r_vehicle_model_id = r_vehicle_model_id;
        this.vehicle_model_id = vehicle_model_id;
        this.r_vehicle_id = r_vehicle_id;
        this.vehicle_id = vehicle_id;
        this.driver_id = driver_id;
        this.operator_id = operator_id;
        this.status = status;
        this.destinations = destinations;
        this.start_odometer = start_odometer;
        this.end_odometer = end_odometer;
        this.code = code;
        this.current_odometer = current_odometer;
        this.is_synched = is_synched;
        this.started_by = started_by;
        this.end_by = end_by;
        this.started_by_url = started_by_url;
        this.end_by_url = end_by_url;
        this.plate_no = plate_no;
        this.area = area;
        this.is_commute = is_commute;
        this.type_name = type_name;
        this.status_name = status_name;
        this.travel_type = travel_type;
        this.branch = branch;
        this.distance_traveled = distance_traveled;
        this.startJobFiles = startJobFiles;
        this.endJobFiles = endJobFiles;
        this.is_gps_controlled = is_gps_controlled;
        this.driver_name = driver_name;
        this.helpers = helpers;
        this.supervisorname = supervisorname;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getCreated_by() {
        return created_by;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    public String getUpdated_by() {
        return updated_by;
    }

    public void setUpdated_by(String updated_by) {
        this.updated_by = updated_by;
    }

    public boolean is_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(boolean is_deleted) {
        this.is_deleted = is_deleted;
    }

    public String getDeleted_at() {
        return deleted_at;
    }

    public void setDeleted_at(String deleted_at) {
        this.deleted_at = deleted_at;
    }

    public int getDeleted_by() {
        return deleted_by;
    }

    public void setDeleted_by(int deleted_by) {
        this.deleted_by = deleted_by;
    }

    public int getType_id() {
        return type_id;
    }

    public void setType_id(int type_id) {
        this.type_id = type_id;
    }

    public int getNo_of_copies() {
        return no_of_copies;
    }

    public void setNo_of_copies(int no_of_copies) {
        this.no_of_copies = no_of_copies;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }


    public String getStart_at() {
        return start_at;
    }

    public void setStart_at(String start_at) {
        this.start_at = start_at;
    }

    public String getEnd_at() {
        return end_at;
    }

    public void setEnd_at(String end_at) {
        this.end_at = end_at;
    }

    public int getR_vehicle_model_id() {
        return r_vehicle_model_id;
    }

    public void setR_vehicle_model_id(int r_vehicle_model_id) {
        this.r_vehicle_model_id = r_vehicle_model_id;
    }

    public int getVehicle_model_id() {
        return vehicle_model_id;
    }

    public void setVehicle_model_id(int vehicle_model_id) {
        this.vehicle_model_id = vehicle_model_id;
    }

    public int getR_vehicle_id() {
        return r_vehicle_id;
    }

    public void setR_vehicle_id(int r_vehicle_id) {
        this.r_vehicle_id = r_vehicle_id;
    }

    public int getVehicle_id() {
        return vehicle_id;
    }

    public void setVehicle_id(int vehicle_id) {
        this.vehicle_id = vehicle_id;
    }

    public int getDriver_id() {
        return driver_id;
    }

    public void setDriver_id(int driver_id) {
        this.driver_id = driver_id;
    }

    public int getOperator_id() {
        return operator_id;
    }

    public void setOperator_id(int operator_id) {
        this.operator_id = operator_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns the stored list itself, so adding or removing elements through it changes this Jobs;
     * the result is null when no list was set.
     */
    public ArrayList<Destinations> getDestinations() {
        return destinations;
    }

    public void setDestinations(ArrayList<Destinations> destinations) {
        this.destinations = destinations;
    }

    public double getStart_odometer() {
        return start_odometer;
    }

    public void setStart_odometer(double start_odometer) {
        this.start_odometer = start_odometer;
    }

    public double getEnd_odometer() {
        return end_odometer;
    }

    public void setEnd_odometer(double end_odometer) {
        this.end_odometer = end_odometer;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public double getCurrent_odometer() {
        return current_odometer;
    }

    public void setCurrent_odometer(double current_odometer) {
        this.current_odometer = current_odometer;
    }

    public boolean is_synched() {
        return is_synched;
    }

    public void setIs_synched(boolean is_synched) {
        this.is_synched = is_synched;
    }

    public String getStarted_by() {
        return started_by;
    }

    public void setStarted_by(String started_by) {
        this.started_by = started_by;
    }

    public String getEnd_by() {
        return end_by;
    }

    public void setEnd_by(String end_by) {
        this.end_by = end_by;
    }

    public String getStarted_by_url() {
        return started_by_url;
    }

    public void setStarted_by_url(String started_by_url) {
        this.started_by_url = started_by_url;
    }

    public String getEnd_by_url() {
        return end_by_url;
    }

    public void setEnd_by_url(String end_by_url) {
        this.end_by_url = end_by_url;
    }

    public String getStarted_by_localpath() {
        return started_by_localpath;
    }

    public void setStarted_by_localpath(String started_by_localpath) {
        this.started_by_localpath = started_by_localpath;
    }

    public String getEnd_by_localpath() {
        return end_by_localpath;
    }

    public void setEnd_by_localpath(String end_by_localpath) {
        this.end_by_localpath = end_by_localpath;
    }

    public String getStarted_by_mimetype() {
        return started_by_mimetype;
    }

    public void setStarted_by_mimetype(String started_by_mimetype) {
        this.started_by_mimetype = started_by_mimetype;
    }

    public String getEnd_by_mimetype() {
        return end_by_mimetype;
    }

    public void setEnd_by_mimetype(String end_by_mimetype) {
        this.end_by_mimetype = end_by_mimetype;
    }

    public String getPlate_no() {
        return plate_no;
    }

    public void setPlate_no(String plate_no) {
        this.plate_no = plate_no;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public boolean Is_commute() {
        return is_commute;
    }

    public void set_commute(boolean is_commute) {
        this.is_commute = is_commute;
    }

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    public String getStatus_name() {
        // Computed only from status, through a chain of comparisons: 5 gives "Approved", 6 gives
        // "Started", 7 gives "Completed", 12 gives "For AM Approval" and any other value,
        // including the default 0, gives "n/a". For example, a job with status 7 returns
        // "Completed" whatever setStatus_name last stored.
        return getStatus() == 5 ? "Approved" : getStatus() == 6 ? "Started" : getStatus() == 7? "Completed":getStatus() == 12? "For AM Approval":"n/a";
    }

    /**
     * The stored value is carried through the parcel as it is, but getStatus_name never returns
     * it.
     */
    public void setStatus_name(String status_name) {
        this.status_name = status_name;
    }

    public String getTravel_type() {
        return travel_type;
    }

    public void setTravel_type(String travel_type) {
        this.travel_type = travel_type;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public double getDistance_traveled() {
        return distance_traveled;
    }

    public void setDistance_traveled(double distance_traveled) {
        this.distance_traveled = distance_traveled;
    }

    /**
     * Returns the stored list by reference, or null if none was set; getEndJobFiles below behaves
     * the same way.
     */
    public ArrayList<StartJobFiles> getStartJobFiles() {
        return startJobFiles;
    }

    public void setStartJobFiles(ArrayList<StartJobFiles> startJobFiles) {
        this.startJobFiles = startJobFiles;
    }

    public ArrayList<EndJobFiles> getEndJobFiles() {
        return endJobFiles;
    }

    public void setEndJobFiles(ArrayList<EndJobFiles> endJobFiles) {
        this.endJobFiles = endJobFiles;
    }

    public boolean Is_gps_controlled() {
        return is_gps_controlled;
    }

    public void setIs_gps_controlled(boolean is_gps_controlled) {
        this.is_gps_controlled = is_gps_controlled;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public void setDriver_name(String driver_name) {
        this.driver_name = driver_name;
    }

    public String getHelpers() {
        return helpers;
    }

    public void setHelpers(String helpers) {
        this.helpers = helpers;
    }

    public String getSupervisorname() {
        return supervisorname;
    }

    public void setSupervisorname(String supervisorname) {
        this.supervisorname = supervisorname;
    }


    /**
     * Rebuilds a Jobs in the same order that writeToParcel writes it; reading even one field out
     * of step shifts every later read and mixes up the values. It is called through
     * CREATOR.createFromParcel.
     */
    protected Jobs(Parcel in) {
        id = in.readInt();
        name = in.readString();
        description = in.readString();
        created_at = in.readString();
        updated_at = in.readString();
        created_by = in.readString();
        updated_by = in.readString();
        // Booleans travel as one byte, 0x01 for true and 0x00 for false; any nonzero byte reads
        // back as true.
        is_deleted = in.readByte() != 0;
        deleted_at = in.readString();
        deleted_by = in.readInt();
        type_id = in.readInt();
        no_of_copies = in.readInt();
        weight = in.readDouble();
        start_at = in.readString();
        end_at = in.readString();
        r_vehicle_model_id = in.readInt();
        vehicle_model_id = in.readInt();
        r_vehicle_id = in.readInt();
        vehicle_id = in.readInt();
        driver_id = in.readInt();
        operator_id = in.readInt();
        status = in.readInt();
        // A leading marker byte says whether the list was present: 0x01 means a list follows,
        // anything else leaves the field null without reading any list data.
        if (in.readByte() == 0x01) {
            destinations = new ArrayList<Destinations>();
            // The element class's loader is passed so that readList can find and rebuild the
            // elements written by writeList.
            in.readList(destinations, Destinations.class.getClassLoader());
        } else {
            destinations = null;
        }
        start_odometer = in.readDouble();
        end_odometer = in.readDouble();
        code = in.readString();
        current_odometer = in.readDouble();
        is_synched = in.readByte() != 0;
        started_by = in.readString();
        end_by = in.readString();
        started_by_url = in.readString();
        end_by_url = in.readString();
        // These four fields sit here in the stream, between end_by_url and plate_no, matching the
        // writes in writeToParcel.
        started_by_localpath = in.readString();
        end_by_localpath = in.readString();
        started_by_mimetype = in.readString();
        end_by_mimetype = in.readString();
        plate_no = in.readString();
        area = in.readString();
        is_commute = in.readByte() != 0;
        type_name = in.readString();
        // Reads the raw stored name, not the value getStatus_name computes.
        status_name = in.readString();
        travel_type = in.readString();
        branch = in.readString();
        distance_traveled = in.readDouble();
        // The start-file list and then the end-file list each use the same marker byte followed by
        // the list, and must stay in this order.
        if (in.readByte() == 0x01) {
            startJobFiles = new ArrayList<StartJobFiles>();
            in.readList(startJobFiles, StartJobFiles.class.getClassLoader());
        } else {
            startJobFiles = null;
        }
        if (in.readByte() == 0x01) {
            endJobFiles = new ArrayList<EndJobFiles>();
            in.readList(endJobFiles, EndJobFiles.class.getClassLoader());
        } else {
            endJobFiles = null;
        }
        // The last four reads must match the last four writes in writeToParcel, so any new field
        // needs to be added at the same position in both methods.
        is_gps_controlled = in.readByte() != 0;
        driver_name = in.readString();
        helpers = in.readString();
        supervisorname = in.readString();
    }

    /**
     * Writes every field in the fixed order that the Parcel constructor reads; the flags argument
     * is not used. Ints, doubles and strings use their matching Parcel writers, booleans become a
     * single byte, and each list gets a marker byte first.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(created_at);
        dest.writeString(updated_at);
        dest.writeString(created_by);
        dest.writeString(updated_by);
        // true becomes 0x01 and false becomes 0x00, which the reader turns back into a boolean
        // with != 0.
        dest.writeByte((byte) (is_deleted ? 0x01 : 0x00));
        dest.writeString(deleted_at);
        dest.writeInt(deleted_by);
        dest.writeInt(type_id);
        dest.writeInt(no_of_copies);
        dest.writeDouble(weight);
        dest.writeString(start_at);
        dest.writeString(end_at);
        dest.writeInt(r_vehicle_model_id);
        dest.writeInt(vehicle_model_id);
        dest.writeInt(r_vehicle_id);
        dest.writeInt(vehicle_id);
        dest.writeInt(driver_id);
        dest.writeInt(operator_id);
        dest.writeInt(status);
        // A null list writes only the 0x00 marker, so the reader skips the list and leaves the
        // field null.
        if (destinations == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // writeList writes each element with the Parcel's generic value writer, which for
            // Parcelable elements such as the nested file classes includes the class name that
            // readList needs later.
            dest.writeList(destinations);
        }
        dest.writeDouble(start_odometer);
        dest.writeDouble(end_odometer);
        dest.writeString(code);
        dest.writeDouble(current_odometer);
        dest.writeByte((byte) (is_synched ? 0x01 : 0x00));
        dest.writeString(started_by);
        dest.writeString(end_by);
        dest.writeString(started_by_url);
        dest.writeString(end_by_url);
        dest.writeString(started_by_localpath);
        dest.writeString(end_by_localpath);
        dest.writeString(started_by_mimetype);
        dest.writeString(end_by_mimetype);
        dest.writeString(plate_no);
        dest.writeString(area);
        dest.writeByte((byte) (is_commute ? 0x01 : 0x00));
        dest.writeString(type_name);
        // Writes the status_name field, not the result of getStatus_name, so the round trip keeps
        // whatever setStatus_name stored.
        dest.writeString(status_name);
        dest.writeString(travel_type);
        dest.writeString(branch);
        dest.writeDouble(distance_traveled);
        if (startJobFiles == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(startJobFiles);
        }
        // Uses the same null marker as the other two lists, so a Jobs with no end files still
        // reads back correctly.
        if (endJobFiles == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(endJobFiles);
        }
        // Nothing is written after supervisorname, so the stream ends exactly where the Parcel
        // constructor stops reading.
        dest.writeByte((byte) (is_gps_controlled ? 0x01 : 0x00));
        dest.writeString(driver_name);
        dest.writeString(helpers);
        dest.writeString(supervisorname);
    }

    /**
     * Returns 0 because no field here is a file descriptor that needs special handling.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Android looks up this public static CREATOR field to rebuild Jobs from a Parcel; its name
     * and type must stay as they are.
     */
    public static final Parcelable.Creator<Jobs> CREATOR = new Parcelable.Creator<Jobs>() {
        @Override
        public Jobs createFromParcel(Parcel in) {
            return new Jobs(in);
        }

        @Override
        public Jobs[] newArray(int size) {
            // Allocates an array of the requested length in which every slot starts out null.
            return new Jobs[size];
        }
    };

    /**
     * Describes one file attached when a job starts: the owning job id, an identifier, the stored
     * and original names, the size, links, type and mime type. The fields are public as well as
     * having accessors, so either form of access works.
     */
    public static class StartJobFiles implements Parcelable {
        public int job_id;
        /**
         * file_size is held as a string, so any numeric use needs parsing outside this class.
         */
        public String uuid,file_name,file_originalname,file_size,file_url,file_thumbnail_url,file_type,file_mimetype;

        public StartJobFiles() {
        }

        /**
         * Stores all nine values as given; the no-argument constructor above leaves job_id at 0
         * and every string null.
         */
        public StartJobFiles(int job_id, String uuid, String file_name, String file_originalname, String file_size, String file_url, String file_thumbnail_url, String file_type, String file_mimetype) {
            this.job_id = job_id;
            this.uuid = uuid;
            this.file_name = file_name;
            this.file_originalname = file_originalname;
            this.file_size = file_size;
            this.file_url = file_url;
            this.file_thumbnail_url = file_thumbnail_url;
            this.file_type = file_type;
            this.file_mimetype = file_mimetype;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public String getFile_name() {
            return file_name;
        }

        public void setFile_name(String file_name) {
            this.file_name = file_name;
        }

        public String getFile_originalname() {
            return file_originalname;
        }

        public void setFile_originalname(String file_originalname) {
            this.file_originalname = file_originalname;
        }

        public String getFile_size() {
            return file_size;
        }

        public void setFile_size(String file_size) {
            this.file_size = file_size;
        }

        public String getFile_url() {
            return file_url;
        }

        public void setFile_url(String file_url) {
            this.file_url = file_url;
        }

        public String getFile_thumbnail_url() {
            return file_thumbnail_url;
        }

        public void setFile_thumbnail_url(String file_thumbnail_url) {
            this.file_thumbnail_url = file_thumbnail_url;
        }

        public String getFile_type() {
            return file_type;
        }

        public void setFile_type(String file_type) {
            this.file_type = file_type;
        }

        public String getFile_mimetype() {
            return file_mimetype;
        }

        public void setFile_mimetype(String file_mimetype) {
            this.file_mimetype = file_mimetype;
        }

        public int getJob_id() {
            return job_id;
        }

        public void setJob_id(int job_id) {
            this.job_id = job_id;
        }


        /**
         * Reads job_id and then the eight strings in the same order writeToParcel writes them;
         * this is what readList in the Jobs Parcel constructor ends up calling for each start
         * file.
         */
        protected StartJobFiles(Parcel in) {
            job_id = in.readInt();
            uuid = in.readString();
            file_name = in.readString();
            file_originalname = in.readString();
            file_size = in.readString();
            file_url = in.readString();
            file_thumbnail_url = in.readString();
            file_type = in.readString();
            file_mimetype = in.readString();
        }

        /**
         * Writes the int first and then the strings in field order; changing the order here
         * requires the same change in the Parcel constructor above.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(job_id);
            dest.writeString(uuid);
            dest.writeString(file_name);
            dest.writeString(file_originalname);
            dest.writeString(file_size);
            dest.writeString(file_url);
            dest.writeString(file_thumbnail_url);
            dest.writeString(file_type);
            dest.writeString(file_mimetype);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Found by the parcel machinery through the element class's loader when Jobs reads its
         * startJobFiles list.
         */
        public static final Creator<StartJobFiles> CREATOR = new Creator<StartJobFiles>() {
            @Override
            public StartJobFiles createFromParcel(Parcel in) {
                return new StartJobFiles(in);
            }

            @Override
            public StartJobFiles[] newArray(int size) {
                return new StartJobFiles[size];
            }
        };

    }


    /**
     * Has the same fields, accessors and parcel layout as StartJobFiles but is a separate type, so
     * the end-file list in Jobs holds only EndJobFiles elements and reads them with this class's
     * loader.
     */
    public static class EndJobFiles implements Parcelable {
        public int job_id;
        public String uuid,file_name,file_originalname,file_size,file_url,file_thumbnail_url,file_type,file_mimetype;

        public EndJobFiles() {
        }

        public EndJobFiles(int job_id, String uuid, String file_name, String file_originalname, String file_size, String file_url, String file_thumbnail_url, String file_type, String file_mimetype) {
            this.job_id = job_id;
            this.uuid = uuid;
            this.file_name = file_name;
            this.file_originalname = file_originalname;
            this.file_size = file_size;
            this.file_url = file_url;
            this.file_thumbnail_url = file_thumbnail_url;
            this.file_type = file_type;
            this.file_mimetype = file_mimetype;
        }

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public String getFile_name() {
            return file_name;
        }

        public void setFile_name(String file_name) {
            this.file_name = file_name;
        }

        public String getFile_originalname() {
            return file_originalname;
        }

        public void setFile_originalname(String file_originalname) {
            this.file_originalname = file_originalname;
        }

        public String getFile_size() {
            return file_size;
        }

        public void setFile_size(String file_size) {
            this.file_size = file_size;
        }

        public String getFile_url() {
            return file_url;
        }

        public void setFile_url(String file_url) {
            this.file_url = file_url;
        }

        public String getFile_thumbnail_url() {
            return file_thumbnail_url;
        }

        public void setFile_thumbnail_url(String file_thumbnail_url) {
            this.file_thumbnail_url = file_thumbnail_url;
        }

        public String getFile_type() {
            return file_type;
        }

        public void setFile_type(String file_type) {
            this.file_type = file_type;
        }

        public String getFile_mimetype() {
            return file_mimetype;
        }

        public void setFile_mimetype(String file_mimetype) {
            this.file_mimetype = file_mimetype;
        }

        public int getJob_id() {
            return job_id;
        }

        public void setJob_id(int job_id) {
            this.job_id = job_id;
        }

        /**
         * Reads job_id and then eight strings, in the same order that writeToParcel below writes
         * them.
         */
        protected EndJobFiles(Parcel in) {
            job_id = in.readInt();
            uuid = in.readString();
            file_name = in.readString();
            file_originalname = in.readString();
            file_size = in.readString();
            file_url = in.readString();
            file_thumbnail_url = in.readString();
            file_type = in.readString();
            file_mimetype = in.readString();
        }

        /**
         * Uses the same layout as StartJobFiles.writeToParcel: one int followed by eight strings.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(job_id);
            dest.writeString(uuid);
            dest.writeString(file_name);
            dest.writeString(file_originalname);
            dest.writeString(file_size);
            dest.writeString(file_url);
            dest.writeString(file_thumbnail_url);
            dest.writeString(file_type);
            dest.writeString(file_mimetype);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Rebuilds each element of Jobs.endJobFiles when Jobs is read from a Parcel; newArray
         * returns an array whose slots are all null.
         */
        public static final Creator<EndJobFiles> CREATOR = new Creator<EndJobFiles>() {
            @Override
            public EndJobFiles createFromParcel(Parcel in) {
                return new EndJobFiles(in);
            }

            @Override
            public EndJobFiles[] newArray(int size) {
                return new EndJobFiles[size];
            }
        };

    }


}
