/*
 * Holds one destination leg of a job and moves it between Android components as a Parcelable. A
 * leg has pick-up and drop-off points, timestamps, odometer readings, attached files and delivery
 * receipts. Objects are filled through the all-fields constructor, the setters or the public
 * fields. writeToParcel then flattens them, and the Parcel constructor rebuilds them by reading
 * every value in exactly the order it was written. Each of the two lists is preceded by a presence
 * byte so that null survives the round trip. Display labels are derived from numeric codes, and
 * the nested receipt type keeps its selection flag and acceptance code tied to its delivery code.
 */
package com.elvevel.fleet.wolf.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Fields are public and also have setters, so any code can change any value directly; nothing here
 * checks ranges or consistency between fields.
 */
public class Destinations  implements Parcelable {
    public int id;
    public int job_id;
    public String name;
    public String description;
    public String pick_up_address;
    public String pick_up_place_id;
    public double pick_up_lat;
    public double pick_up_lng;
    public String drop_off_address;

    public String drop_off_place_id;

    public double drop_off_lat;
    public double drop_off_lng;
    /**
     * Timestamps are kept as plain strings; this class does no parsing or format checking on them.
     */
    public String scheduled_at;
    public String actual_end_at;
    public String actual_departure;
    public String created_at;
    public String updated_at;
    public String created_by;
    public String updated_by;
    /**
     * is_deleted and is_synched have accessors named is_deleted() and is_synched(), the same as
     * the field names.
     */
    public boolean is_deleted;
    public String deleted_at;
    public int deleted_by;
    public int status;
    /**
     * Integer reading, kept separate from the double start_odometer and end_odometer below;
     * nothing here links them.
     */
    public int odometer;
    public String remarks;
    /**
     * May be null; writeToParcel marks null with a zero byte so the Parcel constructor restores
     * null rather than an empty list.
     */
    public ArrayList<DestinationFileUploads> files;
    public boolean is_synched;
    public int no_of_copies;
    public String request_type;

    public double start_odometer;
    public double end_odometer;
    /**
     * Stored as given; no method here derives it from start_odometer and end_odometer.
     */
    public double distance_traveled;
    public String request_type_name;
    /**
     * This field is written to and read from the Parcel, but getStatus_name computes its label
     * from status and does not return this field.
     */
    public String status_name;
    public ArrayList<DeliveryReciepts> deliveryReceipts;
    public String receiver_name;
    public String receiver_imager_url;

    /**
     * Leaves every field at its Java default: zero for numbers, false for flags, and null for
     * strings and both lists.
     */
    public Destinations() {

    }


    /**
     * Assigns each argument to the field of the same name. The two lists are stored as the given
     * references, so later changes the caller makes to them show up in this object.
     */
    public Destinations(int id, int job_id, String name, String description, String pick_up_address, String pick_up_place_id,
                        double pick_up_lat, double pick_up_lng, String drop_off_address, String drop_off_place_id, double drop_off_lat, double drop_off_lng,
                        String scheduled_at, String actual_end_at, String actual_departure, String created_at, String updated_at,
                        String created_by, String updated_by, boolean is_deleted, String deleted_at, int deleted_by, int status, int odometer, String remarks,
                        ArrayList<DestinationFileUploads> files, boolean is_synched, int no_of_copies, String request_type, double start_odometer, double end_odometer, double distance_traveled, String request_type_name, String status_name,
                        ArrayList<DeliveryReciepts> deliveryReceipts, String receiver_name, String receiver_imager_url) {
        this.id = id;
        this.job_id = job_id;
        this.name = name;
        this.description = description;
        this.pick_up_address = pick_up_address;
        this.pick_up_place_id = pick_up_place_id;
        this.pick_up_lat = pick_up_lat;
        this.pick_up_lng = pick_up_lng;
        this.drop_off_address = drop_off_address;
        this.drop_off_place_id = drop_off_place_id;
        this.drop_off_lat = drop_off_lat;
        this.drop_off_lng = drop_off_lng;
        this.scheduled_at = scheduled_at;
        this.actual_end_at = actual_end_at;
        this.actual_departure = actual_departure;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.created_by = created_by;
        this.updated_by = updated_by;
        this.is_deleted = is_deleted;
        this.deleted_at = deleted_at;
        this.deleted_by = deleted_by;
        this.status = status;
        this.odometer = odometer;
        this.remarks = remarks;
        this.files = files;
        this.is_synched = is_synched;
        this.no_of_copies = no_of_copies;
        this.request_type = request_type;
        this.start_odometer = start_odometer;
        this.end_odometer = end_odometer;
        this.distance_traveled = distance_traveled;
        this.request_type_name = request_type_name;
        this.status_name = status_name;
        this.deliveryReceipts = deliveryReceipts;
        this.receiver_name = receiver_name;
        this.receiver_imager_url = receiver_imager_url;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getJob_id() {
        return job_id;
    }

    public void setJob_id(int job_id) {
        this.job_id = job_id;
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

    public String getPick_up_address() {
        return pick_up_address;
    }

    public void setPick_up_address(String pick_up_address) {
        this.pick_up_address = pick_up_address;
    }

    public String getPick_up_place_id() {
        return pick_up_place_id;
    }

    public void setPick_up_place_id(String pick_up_place_id) {
        this.pick_up_place_id = pick_up_place_id;
    }

    public double getPick_up_lat() {
        return pick_up_lat;
    }

    public void setPick_up_lat(double pick_up_lat) {
        this.pick_up_lat = pick_up_lat;
    }

    public double getPick_up_lng() {
        return pick_up_lng;
    }

    public void setPick_up_lng(double pick_up_lng) {
        this.pick_up_lng = pick_up_lng;
    }

    public String getDrop_off_address() {
        return drop_off_address;
    }

    public void setDrop_off_address(String drop_off_address) {
        this.drop_off_address = drop_off_address;
    }

    public String getDrop_off_place_id() {
        return drop_off_place_id;
    }

    public void setDrop_off_place_id(String drop_off_place_id) {
        this.drop_off_place_id = drop_off_place_id;
    }

    public double getDrop_off_lat() {
        return drop_off_lat;
    }

    public void setDrop_off_lat(double drop_off_lat) {
        this.drop_off_lat = drop_off_lat;
    }

    public double getDrop_off_lng() {
        return drop_off_lng;
    }

    public void setDrop_off_lng(double drop_off_lng) {
        this.drop_off_lng = drop_off_lng;
    }

    public String getScheduled_at() {
        return scheduled_at;
    }

    public void setScheduled_at(String scheduled_at) {
        this.scheduled_at = scheduled_at;
    }

    public String getActual_end_at() {
        return actual_end_at;
    }

    public void setActual_end_at(String actual_end_at) {
        this.actual_end_at = actual_end_at;
    }

    public String getActual_departure() {
        return actual_departure;
    }

    public void setActual_departure(String actual_departure) {
        this.actual_departure = actual_departure;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOdometer() {
        return odometer;
    }

    public void setOdometer(int odometer) {
        this.odometer = odometer;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * Returns the stored list itself, so adding or removing items through the result changes this
     * destination.
     */
    public ArrayList<DestinationFileUploads> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<DestinationFileUploads> files) {
        this.files = files;
    }

    public boolean is_synched() {
        return is_synched;
    }

    public void setIs_synched(boolean is_synched) {
        this.is_synched = is_synched;
    }

    public int getNo_of_copies() {
        return no_of_copies;
    }

    public void setNo_of_copies(int no_of_copies) {
        this.no_of_copies = no_of_copies;
    }

    public String getRequest_type() {
        return request_type;
    }

    public void setRequest_type(String request_type) {
        this.request_type = request_type;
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

    public double getDistance_traveled() {
        return distance_traveled;
    }

    public void setDistance_traveled(double distance_traveled) {
        this.distance_traveled = distance_traveled;
    }

    public String getRequest_type_name() {
        return request_type_name;
    }

    public void setRequest_type_name(String request_type_name) {
        this.request_type_name = request_type_name;
    }

    /**
     * Maps the numeric status to a label by testing codes in turn. 0 gives "Ongoing", 6 or 7 gives
     * "Arrived", 1 or 8 gives "Completed", and 10 gives "For NSM Approval". Any other code, such
     * as 3, falls through to "N/A". The status_name field set by setStatus_name is not read here.
     */
    public String getStatus_name() {
        return getStatus() == 0
                ? "Ongoing"
                : getStatus() == 6 || getStatus() == 7
                ? "Arrived"
                : getStatus() == 1 || getStatus() == 8
                ? "Completed"
                : getStatus() == 10
                ? "For NSM Approval"
                : "N/A";
    }

    /**
     * Only the stored field changes; getStatus_name keeps returning the label derived from status.
     */
    public void setStatus_name(String status_name) {
        this.status_name = status_name;
    }

    public ArrayList<DeliveryReciepts> getDeliveryReceipts() {
        return deliveryReceipts;
    }

    public void setDeliveryReceipts(ArrayList<DeliveryReciepts> deliveryReceipts) {
        this.deliveryReceipts = deliveryReceipts;
    }

    public String getReceiver_name() {
        return receiver_name;
    }

    public void setReceiver_name(String receiver_name) {
        this.receiver_name = receiver_name;
    }

    public String getReceiver_imager_url() {
        return receiver_imager_url;
    }

    public void setReceiver_imager_url(String receiver_imager_url) {
        this.receiver_imager_url = receiver_imager_url;
    }

    /**
     * Rebuilds an instance by reading values in the same sequence writeToParcel wrote them. A
     * Parcel carries no field names, so a single read out of place shifts every later value.
     * Adding a field means inserting a matching read here and a write there at the same position.
     */
    protected Destinations(Parcel in) {
        this.id = in.readInt();
        this.job_id = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        this.pick_up_address = in.readString();
        this.pick_up_place_id = in.readString();
        this.pick_up_lat = in.readDouble();
        this.pick_up_lng = in.readDouble();
        this.drop_off_address = in.readString();
        this.drop_off_place_id = in.readString();
        this.drop_off_lat = in.readDouble();
        this.drop_off_lng = in.readDouble();
        this.scheduled_at = in.readString();
        this.actual_end_at = in.readString();
        this.actual_departure = in.readString();
        this.created_at = in.readString();
        this.updated_at = in.readString();
        this.created_by = in.readString();
        this.updated_by = in.readString();
        // Booleans travel as a single byte; any nonzero byte reads back as true.
        this.is_deleted = in.readByte() != 0x00;
        this.deleted_at = in.readString();
        this.deleted_by = in.readInt();
        this.status = in.readInt();
        this.odometer = in.readInt();
        this.remarks = in.readString();
        // The presence byte comes first. 0x01 means a list follows; any other value means it was
        // null and nothing further belongs to this field.
        if (in.readByte() == 0x01) {
            this.files = new ArrayList<>();
            // The element class loader lets readList find each element's CREATOR when it rebuilds
            // the nested Parcelable objects.
            in.readList(this.files, DestinationFileUploads.class.getClassLoader());
        } else
            this.files = null;
        this.is_synched = in.readByte() != 0;
        this.no_of_copies = in.readInt();
        this.request_type = in.readString();
        this.start_odometer = in.readDouble();
        this.end_odometer = in.readDouble();
        this.distance_traveled = in.readDouble();
        this.request_type_name = in.readString();
        // Restores the raw field even though getStatus_name does not return it, which keeps the
        // stream aligned with writeToParcel.
        this.status_name = in.readString();
        if (in.readByte() == 0x01) {
            this.deliveryReceipts = new ArrayList<>();
            in.readList(this.deliveryReceipts, DeliveryReciepts.class.getClassLoader());
        } else
            this.deliveryReceipts = null;

        // The two receiver strings come last in the stream, matching the tail of writeToParcel.
        this.receiver_name = in.readString();
        this.receiver_imager_url = in.readString();
    }

    @Override
    public int describeContents() {
        // Zero signals that no flattened value carries a file descriptor.
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back one for one; flags is
     * not used. Strings may be null, since Parcel writeString records null and readString returns
     * it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.job_id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.pick_up_address);
        dest.writeString(this.pick_up_place_id);
        dest.writeDouble(this.pick_up_lat);
        dest.writeDouble(this.pick_up_lng);
        dest.writeString(this.drop_off_address);
        dest.writeString(this.drop_off_place_id);
        dest.writeDouble(this.drop_off_lat);
        dest.writeDouble(this.drop_off_lng);
        dest.writeString(this.scheduled_at);
        dest.writeString(this.actual_end_at);
        dest.writeString(this.actual_departure);
        dest.writeString(this.created_at);
        dest.writeString(this.updated_at);
        dest.writeString(this.created_by);
        dest.writeString(this.updated_by);
        // Writes 0x01 for true and 0x00 for false; the reader treats any nonzero byte as true.
        dest.writeByte((byte) (this.is_deleted ? 0x01 : 0x00));
        dest.writeString(this.deleted_at);
        dest.writeInt(this.deleted_by);
        dest.writeInt(this.status);
        dest.writeInt(this.odometer);
        dest.writeString(this.remarks);
        // A marker byte goes before the list: 0x00 for null, 0x01 when the list follows, so the
        // reader knows whether to call readList.
        if (this.files == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // writeList records each element's type along with its contents, which is why the
            // reader needs a class loader for the element class.
            dest.writeList(this.files);
        }
        dest.writeByte((byte) (this.is_synched ? 0x01 : 0x00));
        dest.writeInt(this.no_of_copies);
        dest.writeString(this.request_type);

        dest.writeDouble(this.start_odometer);
        dest.writeDouble(this.end_odometer);
        dest.writeDouble(this.distance_traveled);
        dest.writeString(this.request_type_name);
        dest.writeString(this.status_name);
        // Uses the same null marker scheme as files, placed after status_name so the reader
        // reaches it at the same point.
        if (this.deliveryReceipts == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(this.deliveryReceipts);
        }
        dest.writeString(this.receiver_name);
        dest.writeString(this.receiver_imager_url);
    }

    /**
     * Android rebuilds Parcelable objects by looking up a public static field named CREATOR
     * through reflection, so no code here references it directly.
     */
    @SuppressWarnings("unused")
    public static final Creator<Destinations> CREATOR = new Creator<Destinations>() {
        @Override
        public Destinations createFromParcel(Parcel in) {
            // Hands off to the protected Parcel constructor, which holds the read order.
            return new Destinations(in);
        }

        @Override
        public Destinations[] newArray(int size) {
            // Allocates an array of nulls for the framework to fill when it reads a typed array of
            // destinations.
            return new Destinations[size];
        }
    };

    /**
     * One delivery record attached to a destination. It carries tracking and school details, a
     * delivery code, a selection flag tied to that code, a sync-failure flag and an acceptance
     * code. It is parcelled the same way as its enclosing class.
     */
    public static class DeliveryReciepts implements Parcelable {
        public int job_dest_id;
        public int delivery_id;
        public String tracking_no;
        public String school_code;
        public String school_name;
        public String status_completed;
        public String created_at;
        public int delivery_status;
        public boolean isSelected;
        public int quantity;
        public boolean isSyncFailed;
        /**
         * Starts at 0 for instances made with the no-arg constructor; setDelivery_status
         * overwrites it.
         */
        public int acceptance_status = 0;
        public String remarks;

        public DeliveryReciepts() {
        }

        /**
         * Assigns fields directly instead of going through setDelivery_status. So isSelected stays
         * false here even when delivery_status is 1, and acceptance_status takes its own argument
         * rather than a copy of delivery_status.
         */
        public DeliveryReciepts(int job_dest_id, int delivery_id, String tracking_no, String school_code, String school_name, String status_completed, String created_at, int delivery_status, int quantity, boolean isSyncFailed, int acceptance_status, String remarks) {
            this.job_dest_id = job_dest_id;
            this.delivery_id = delivery_id;
            this.tracking_no = tracking_no;
            this.school_code = school_code;
            this.school_name = school_name;
            this.status_completed = status_completed;
            this.created_at = created_at;
            this.delivery_status = delivery_status;
            this.quantity = quantity;
            this.isSyncFailed = isSyncFailed;
            this.acceptance_status = acceptance_status;
            this.remarks = remarks;
        }

        public int getJob_dest_id() {
            return job_dest_id;
        }

        public void setJob_dest_id(int job_dest_id) {
            this.job_dest_id = job_dest_id;
        }

        public int getDelivery_id() {
            return delivery_id;
        }

        public void setDelivery_id(int delivery_id) {
            this.delivery_id = delivery_id;
        }

        public String getTracking_no() {
            return tracking_no;
        }

        public void setTracking_no(String tracking_no) {
            this.tracking_no = tracking_no;
        }

        public String getSchool_code() {
            return school_code;
        }

        public void setSchool_code(String school_code) {
            this.school_code = school_code;
        }

        public String getSchool_name() {
            return school_name;
        }

        public void setSchool_name(String school_name) {
            this.school_name = school_name;
        }

        public String getStatus_completed() {
            return status_completed;
        }

        public void setStatus_completed(String status_completed) {
            this.status_completed = status_completed;
        }

        public String getCreated_at() {
            return created_at;
        }

        public void setCreated_at(String created_at) {
            this.created_at = created_at;
        }

        public int getDelivery_status() {
            return delivery_status;
        }

        /**
         * Keeps three fields in step. A code of 1 sets isSelected to true and acceptance_status to
         * 1; a code of 2 sets isSelected to false and acceptance_status to 2. Any value set
         * earlier through setAcceptance_status or setSelected is overwritten, so call this first
         * when setting them together.
         */
        public void setDelivery_status(int delivery_status) {
            this.delivery_status = delivery_status;
            this.isSelected = delivery_status == 1;
            this.acceptance_status = delivery_status;
        }

        /**
         * Only 0 and 1 have their own labels; every other code, including 2 or a negative value,
         * yields "Refused".
         */
        public String getDeliveryStatusName(){
            return this.delivery_status == 0
                ? "Pending"
                : this.delivery_status == 1
                ? "Accepted"
                : "Refused";
        }

        public boolean isSelected() {
            return isSelected;
        }

        /**
         * Changes only the flag; delivery_status and acceptance_status stay as they are.
         */
        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public boolean isSyncFailed() {
            return isSyncFailed;
        }

        public void setSyncFailed(boolean syncFailed) {
            isSyncFailed = syncFailed;
        }

        public int getAcceptance_status() {
            return acceptance_status;
        }

        /**
         * This value stays independent of delivery_status until setDelivery_status is called
         * again, which replaces it.
         */
        public void setAcceptance_status(int acceptance_status) {
            this.acceptance_status = acceptance_status;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Unlike the field constructor, the stream includes isSelected, so a selection made before
         * parcelling survives. The order here must match the Parcel constructor field for field.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.job_dest_id);
            dest.writeInt(this.delivery_id);
            dest.writeString(this.tracking_no);
            dest.writeString(this.school_code);
            dest.writeString(this.school_name);
            dest.writeString(this.status_completed);
            dest.writeString(this.created_at);
            dest.writeInt(this.delivery_status);
            dest.writeByte((byte) (this.isSelected ? 0x01 : 0x00));
            dest.writeInt(this.quantity);
            dest.writeByte((byte) (this.isSyncFailed ? 0x01 : 0x00));
            dest.writeInt(this.acceptance_status);
            dest.writeString(this.remarks);
        }

        /**
         * Reads the values in the order writeToParcel wrote them, restoring isSelected and
         * acceptance_status directly rather than deriving them from delivery_status.
         */
        protected DeliveryReciepts(Parcel in) {
            this.job_dest_id = in.readInt();
            this.delivery_id = in.readInt();
            this.tracking_no = in.readString();
            this.school_code = in.readString();
            this.school_name = in.readString();
            this.status_completed = in.readString();
            this.created_at = in.readString();
            this.delivery_status = in.readInt();
            this.isSelected = in.readByte() != 0;
            this.quantity = in.readInt();
            this.isSyncFailed = in.readByte() != 0;
            this.acceptance_status = in.readInt();
            this.remarks = in.readString();
        }

        /**
         * Required by the Android Parcelable contract; readList in the enclosing class finds it
         * through the element class loader.
         */
        public static final Creator<DeliveryReciepts> CREATOR = new Creator<DeliveryReciepts>() {
            @Override
            public DeliveryReciepts createFromParcel(Parcel source) {
                return new DeliveryReciepts(source);
            }

            @Override
            public DeliveryReciepts[] newArray(int size) {
                return new DeliveryReciepts[size];
            }
        };
    }
}
