/*
 * Holds a substitution request as plain String fields with getters and setters, and lets Android
 * pass it between components as a Parcelable. writeToParcel writes all eight fields as strings,
 * and the Parcel constructor reads them back in the same order through CREATOR. Because every
 * field is a String, dates travel as text with no parsing.
 */
package com.drarovik.timekeeperusls.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class Substitute implements Parcelable {

    /**
     * approvedStatus is declared first but is written and read last in the parcel, which works
     * because writer and reader use the same order.
     */
    private String approvedStatus;
    private String requestedDate;
    private String employeeTo;
    private String effectivityDate;
    private String schedule;
    private String reason;
    private String reviewedBy;
    private String approvedBy;

    public String getApprovedStatus() {
        return approvedStatus;
    }

    public void setApprovedStatus(String approvedStatus) {
        this.approvedStatus = approvedStatus;
    }

    public String getRequestedDate() {
        return requestedDate;
    }

    public void setRequestedDate(String requestedDate) {
        this.requestedDate = requestedDate;
    }

    public String getEmployeeTo() {
        return employeeTo;
    }

    public void setEmployeeTo(String employeeTo) {
        this.employeeTo = employeeTo;
    }

    public String getEffectivityDate() {
        return effectivityDate;
    }

    public void setEffectivityDate(String effectivityDate) {
        this.effectivityDate = effectivityDate;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getReviewedBy() {
        return reviewedBy;
    }

    public void setReviewedBy(String reviewedBy) {
        this.reviewedBy = reviewedBy;
    }

    public String getApprovedBy() {
        return approvedBy;
    }

    public void setApprovedBy(String approvedBy) {
        this.approvedBy = approvedBy;
    }

    /**
     * Rebuilds instances through the protected Parcel constructor, the only constructor this class
     * declares.
     */
    public static final Creator<Substitute> CREATOR = new Creator<Substitute>() {
        @Override
        public Substitute createFromParcel(Parcel in) {
            return new Substitute(in);
        }

        @Override
        public Substitute[] newArray(int size) {
            return new Substitute[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Field order here defines the parcel layout, so it must stay identical to the reads in
        // the Parcel constructor.
        dest.writeString(requestedDate);
        dest.writeString(employeeTo);
        dest.writeString(effectivityDate);
        dest.writeString(schedule);
        dest.writeString(reason);
        dest.writeString(reviewedBy);
        dest.writeString(approvedBy);
        dest.writeString(approvedStatus);
    }

    protected Substitute(Parcel in) {
        // Reads in the same order writeToParcel wrote; any reordering or added field must be
        // changed on both sides, or every later field shifts.
        this.requestedDate = in.readString();
        this.employeeTo = in.readString();
        this.effectivityDate = in.readString();
        this.schedule = in.readString();
        this.reason = in.readString();
        this.reviewedBy = in.readString();
        this.approvedBy = in.readString();
        this.approvedStatus = in.readString();
    }
}
