/*
 * Plain data holder shared by the request models, with getters and setters and no logic. Each of
 * the two dates exists twice, as a Date for app use and as text for the wire, and nothing here
 * keeps a pair in step: setDate leaves dateString as it was. dateString has a setter but no
 * getter, so the text sent as "date" can be written here but not read back through this class.
 */
package com.drarovik.timekeeperusls.Models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Common fields of the request models (leave, official business, overtime, undertime, work on
 * rest day and work on holiday). Overtime, Undertime and WorkOnRestday are sent to the server as
 * Gson dumps, so the serialized names below are part of the API: the employee id goes as
 * "employee", the date text as "date" and the requested date text as "requested_date". The two
 * Date fields are transient; callers render them into the string fields before serializing.
 */
public class Application {
    /**
     * Has no SerializedName, so when Gson writes this object the local id goes out under its Java
     * name "id".
     */
    private int id;
    @SerializedName("employee")
    private int employeeId;
    private String employeeName;
    /**
     * Gson skips transient fields both when writing and when reading, so an object parsed from
     * JSON has a null date.
     */
    private transient Date date;
    @SerializedName("date")
    private String dateString;
    /**
     * A double, so fractional hours such as 1.5 are kept as given and written by Gson as a number.
     */
    private double hours;
    private String reason;
    private transient Date requestedDate;
    @SerializedName("requested_date")
    private String dateRequestedString;
    /**
     * Read through isSync, the boolean-getter form; Gson writes it under the field name "sync".
     */
    private boolean sync;
    private String status;
    /**
     * Without SerializedName annotations, this and every field below go out under their Java
     * names, such as "referenceNo" and "reviewedBy".
     */
    private String remarks;
    private String lastSyncedDate;
    private String syncErrorMessage;
    private String referenceNo;
    private String reviewedBy;
    /**
     * reviewStatus and reviewedStatus are two independent fields with their own accessors; setting
     * one leaves the other unchanged, and the same holds for approveStatus/approvedStatus and
     * recommendStatus/recommendedStatus.
     */
    private String reviewStatus;
    private String reviewedStatus;
    private String reviewedDate;
    private String reviewedRemarks;
    private String approvedBy;
    private String approveStatus;
    private String approvedStatus;
    private String approvedDate;
    private String approvedRemarks;
    private String recommendedBy;
    private String recommendStatus;
    private String recommendedStatus;
    private String recommendedDate;
    private String recommendedRemarks;

    /**
     * Leaves every field at its default (0, false or null); Gson and subclasses use this
     * no-argument constructor to create instances.
     */
    public Application() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Stores the Date only; the serialized "date" changes only after setDateString is called as
     * well.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * The only accessor of dateString, so code outside this class sees it only through
     * serialization.
     */
    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public double getHours() {
        return hours;
    }

    public void setHours(double hours) {
        this.hours = hours;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Date getRequestedDate() {
        return requestedDate;
    }

    /**
     * Like setDate, leaves dateRequestedString untouched, so the two forms can differ until both
     * are set.
     */
    public void setRequestedDate(Date requestedDate) {
        this.requestedDate = requestedDate;
    }

    /**
     * Returns the text form, which can differ from getRequestedDate if only one of the pair was
     * updated.
     */
    public String getDateRequestedString() {
        return dateRequestedString;
    }

    public void setDateRequestedString(String dateRequestedString) {
        this.dateRequestedString = dateRequestedString;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getLastSyncedDate() {
        return lastSyncedDate;
    }

    public void setLastSyncedDate(String lastSyncedDate) {
        this.lastSyncedDate = lastSyncedDate;
    }

    public String getSyncErrorMessage() {
        return syncErrorMessage;
    }

    public void setSyncErrorMessage(String syncErrorMessage) {
        this.syncErrorMessage = syncErrorMessage;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public String getReviewedBy() {
        return reviewedBy;
    }

    public void setReviewedBy(String reviewedBy) {
        this.reviewedBy = reviewedBy;
    }

    /**
     * Returns reviewStatus, a different field from the one getReviewedStatus returns.
     */
    public String getReviewStatus() {
        return reviewStatus;
    }

    public void setReviewStatus(String reviewStatus) {
        this.reviewStatus = reviewStatus;
    }

    public String getReviewedStatus() {
        return reviewedStatus;
    }

    public void setReviewedStatus(String reviewedStatus) {
        this.reviewedStatus = reviewedStatus;
    }

    public String getReviewedDate() {
        return reviewedDate;
    }

    public void setReviewedDate(String reviewedDate) {
        this.reviewedDate = reviewedDate;
    }

    public String getReviewedRemarks() {
        return reviewedRemarks;
    }

    public void setReviewedRemarks(String reviewedRemarks) {
        this.reviewedRemarks = reviewedRemarks;
    }

    public String getApprovedBy() {
        return approvedBy;
    }

    public void setApprovedBy(String approvedBy) {
        this.approvedBy = approvedBy;
    }

    /**
     * Returns approveStatus, a different field from the one getApprovedStatus returns.
     */
    public String getApproveStatus() {
        return approveStatus;
    }

    public void setApproveStatus(String approveStatus) {
        this.approveStatus = approveStatus;
    }

    public String getApprovedStatus() {
        return approvedStatus;
    }

    public void setApprovedStatus(String approvedStatus) {
        this.approvedStatus = approvedStatus;
    }

    public String getApprovedDate() {
        return approvedDate;
    }

    public void setApprovedDate(String approvedDate) {
        this.approvedDate = approvedDate;
    }

    public String getApprovedRemarks() {
        return approvedRemarks;
    }

    public void setApprovedRemarks(String approvedRemarks) {
        this.approvedRemarks = approvedRemarks;
    }

    public String getRecommendedBy() {
        return recommendedBy;
    }

    public void setRecommendedBy(String recommendedBy) {
        this.recommendedBy = recommendedBy;
    }

    /**
     * Returns recommendStatus, a different field from the one getRecommendedStatus returns.
     */
    public String getRecommendStatus() {
        return recommendStatus;
    }

    public void setRecommendStatus(String recommendStatus) {
        this.recommendStatus = recommendStatus;
    }

    public String getRecommendedStatus() {
        return recommendedStatus;
    }

    public void setRecommendedStatus(String recommendedStatus) {
        this.recommendedStatus = recommendedStatus;
    }

    public String getRecommendedDate() {
        return recommendedDate;
    }

    public void setRecommendedDate(String recommendedDate) {
        this.recommendedDate = recommendedDate;
    }

    public String getRecommendedRemarks() {
        return recommendedRemarks;
    }

    public void setRecommendedRemarks(String recommendedRemarks) {
        this.recommendedRemarks = recommendedRemarks;
    }
}
