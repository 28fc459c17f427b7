/*
 * Synchronizes a timekeeping device with a server. Pending local requests (leave, overtime,
 * undertime, work on rest day or holiday, official business, deductions and attendance logs) are
 * read from the local database, turned into JSON and posted, with one record per request.
 * Reference tables such as employees, work days, leave types, leave balances, holidays, deduction
 * types and device settings are downloaded and stored in place of the local copy. The operations
 * report start, progress and results to the single HttpRequestListener given to
 * setOnRequestListener, keyed by a source string, so that listener has to be set before any
 * request method runs. A few methods only forward the server's JSON reply, and SendToEmailDatabase
 * zips the local database file and mails it over SMTP. Most upload and table download outcomes
 * also go to the audit log.
 */
package com.drarovik.timekeeperusls.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.Models.Attachment;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.BreakIntervalSettingsList;
import com.drarovik.timekeeperusls.Models.DeductionType;
import com.drarovik.timekeeperusls.Models.DeviceInformation;
import com.drarovik.timekeeperusls.Models.DeviceSettings;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.Models.EmployeeDeduction;
import com.drarovik.timekeeperusls.Models.EmployeeLeaveBalance;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.Models.ErrorLogs;
import com.drarovik.timekeeperusls.Models.Holiday;
import com.drarovik.timekeeperusls.Models.Leave;
import com.drarovik.timekeeperusls.Models.LeaveType;
import com.drarovik.timekeeperusls.Models.OfficialBusiness;
import com.drarovik.timekeeperusls.Models.Overtime;
import com.drarovik.timekeeperusls.Models.Undertime;
import com.drarovik.timekeeperusls.Models.WorkOnHoliday;
import com.drarovik.timekeeperusls.Models.WorkOnRestday;
import com.drarovik.timekeeperusls.Models.Workdays;
import com.drarovik.timekeeperusls.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class can handle the callback request and save the result to the UI
 */

public class TransactionSyncer {
    /**
     * Used for database reads and writes, string resources, preferences and device details. Each
     * response handler also uses it when its reply arrives, so it has to stay usable until every
     * request started here has answered.
     */
    private Context context;
    /**
     * Package-private and read by each handler when its callback runs, not when the request is
     * built, so replacing it redirects replies that are still pending. Even the error paths call
     * it, so a null listener turns every failure into an exception that leaves the method.
     */
    HttpRequestListener httpRequestListener;
    /**
     * Assigned only by SendToEmailDatabase, which builds a new mail session on each call; nothing
     * else in the class reads it.
     */
    private Session session;
    /**
     * Paths of the files to pack. addFilesToZip replaces the list and zip reads it, so the two
     * have to be called in that order.
     */
    private ArrayList<String> mFilePathList = new ArrayList<>();

    /**
     * Keeps only the context; the listener is supplied separately through setOnRequestListener.
     */
    public TransactionSyncer(Context context) {
        this.context = context;
    }

    /**
     * Either nested interface at the end of the class can be passed here, since both extend
     * HttpRequestListener and fill in the callbacks they do not use.
     */
    public void setOnRequestListener(HttpRequestListener httpRequestListener) {
        this.httpRequestListener = httpRequestListener;
    }

    /**
     * Starts each upload type in a fixed order. Each called method catches its own exceptions and
     * reports them to the listener, so this wrapper only sees an exception raised inside those
     * handlers, such as one thrown by the listener itself. Passing 0 means every employee of the
     * company.
     */
    public void uploadAll() throws Exception {
        try {
            // Each call reads its own table and reports under its own source strings, so none of
            // them depends on another's result, and one type with nothing to send does not stop
            // the rest.
            uploadLeaveRequests(0);
            uploadOvertimeRequests(0);
            uploadUnderTimeRequests(0);
            // Employee logs take no employee filter and are capped at twenty per call, so one
            // uploadAll can leave older unsynced logs for the next run.
            uploadEmployeeLogs();
            uploadWorkOnRestDayRequests(0);
            uploadWorkOnHolidayRequests(0);
            uploadEmployeeDeduction(0);
            uploadOfficialBusinessRequests(0);
        } catch (Exception e) {
            // Only the cause's toString text is carried into the new exception's message; the
            // cause itself is not attached.
            throw new Exception("Error on upload All request:" + e.toString());
        }
    }

    /**
     * This can request data to API
     *
     * @param employeeId the employee id
     */
    public void uploadLeaveRequests(final int employeeId) {
        final ArrayList<Leave> leaveList;
        AsyncHttpResponseHandler asyncHttpResponseHandler;
        try {
            // Company-wide list of unsynced leaves, used only to decide whether there is anything
            // to send. When it is empty, the listener gets onSuccess with the nothing-to-sync text
            // and then onFinish, and no request is made.
            leaveList = Leave.load(context, "WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context));

            if (leaveList.size() == 0) {
                httpRequestListener.onSuccess("leave", context.getResources().getString(R.string.no_leave_to_sync));
                httpRequestListener.onFinish("leave");
                return;
            }

            // Example: employeeId 0 with company 5 gives " WHERE isSync = 0 AND company_id = 5";
            // employeeId 42 adds " AND employeeId = 42". If the company has unsynced leaves but
            // none belong to employee 42, the loop runs zero times and the listener gets no call
            // at all.
            String condition = employeeId == 0 ? " WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context) : " WHERE isSync = 0 AND employeeId = " + employeeId + " AND company_id = " + UserSession.getCompanyId(context);
            // The table is read a second time with the narrowed condition. Each row gets its own
            // body, handler and request, so once requests are sent, a rejected leave does not
            // affect the others.
            for (final Leave leave : Leave.load(context, condition)) {
                JSONObject jsonRequestParameters = new JSONObject();

                // A day value of "whole" sends a date range. Any other value sends one half-day
                // date with a start and end time instead. A null day throws here, and the outer
                // catch then ends the loop.
                if (leave.getDay().equals("whole")) {
                    jsonRequestParameters.put("date_from", DateToString.dbFormat(leave.getDateFrom()));
                    jsonRequestParameters.put("date_to", DateToString.dbFormat(leave.getDateTo()));
                } else {
                    jsonRequestParameters.put("half_day_date", DateToString.dbFormat(leave.getHalfDayDate()));
                    jsonRequestParameters.put("time_from", leave.getTimeFrom());
                    jsonRequestParameters.put("time_to", leave.getTimeTo());
                }

                // These fields are sent for both kinds of day. requested_date uses the date-time
                // format, while the dates above use the database date format.
                jsonRequestParameters.put("employee", leave.getEmployeeId());
                jsonRequestParameters.put("day", leave.getDay());
                jsonRequestParameters.put("days_leave", leave.getDaysLeave());
                jsonRequestParameters.put("leave_type2", leave.getLeaveTypeId());
                jsonRequestParameters.put("reason", leave.getReason());
                jsonRequestParameters.put("requested_date", DateToString.dateTimeFormat(leave.getRequestedDate()));
                jsonRequestParameters.put("status", leave.getStatus());
                // The emergency flag is stored as text: "true" becomes JSON true and any other
                // text becomes false. With org.json, put with a null value removes the key, so a
                // null flag leaves is_emergency out of the body entirely.
                if (leave.getIsEmergency() != null) {
                    jsonRequestParameters.put("is_emergency", leave.getIsEmergency().equals("true"));
                } else {
                    jsonRequestParameters.put("is_emergency", null);
                }

                // Utility.mobileDetails receives the same object before it is serialized on the
                // next line, so whatever it adds becomes part of the body.
                Utility.mobileDetails(context, jsonRequestParameters);
                String requestParams = jsonRequestParameters.toString();
                StringEntity stringEntity = new StringEntity(requestParams, ContentType.APPLICATION_JSON);

                // The handler captures this iteration's leave, so its reply updates exactly the
                // row that was sent and no other.
                asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        httpRequestListener.onStart("leave");
                    }

                    @Override
                    public void onFinish() {
                        httpRequestListener.onFinish("leave");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // The row is marked synced first. If clearing its error text or
                            // writing the audit entry then throws, the row stays synced while the
                            // listener is told of a failure.
                            leave.changeSyncStatus(context);
                            leave.clearSyncErrorMessages(context);
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE", "SYNC", "SUCCESS", "NONE");
                            httpRequestListener.onSuccess("leave", "");

                        } catch (Exception e) {
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE", "SYNC", "FAILED", "NONE");
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "leave");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        try {
                            // The error body has to be a JSON object with title and message. When
                            // there is no body, as after a connection error, new String(null)
                            // throws, the catch reports the generic support text, and the row
                            // keeps no error text.
                            JSONObject jsonObject = new JSONObject(new String(responseBody));
                            httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "leave");
                            // The same two-line text is stored on the row. The row stays unsynced,
                            // so the next upload sends it again.
                            Leave.syncErrorLeave(context, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), leave.getId());

                        } catch (Exception e) {
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE", "SYNC", "FAILED", "NONE");
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "leave");
                        }
                    }
                };

                HttpProvider.postSync(context, "leave-application/save/", stringEntity, true, asyncHttpResponseHandler);
            }
        } catch (Exception e) {
            // Reached when reading the table, building a body or handing a request to HttpProvider
            // throws. Requests handed over before the failure are not withdrawn.
            AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE", "SYNC", "FAILED", "NONE");
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "leave");
        }
    }

    /**
     * Posts a body the caller has already built to the same endpoint as uploadLeaveRequests. No
     * local row is involved, so success only writes an audit entry and reports; nothing is marked
     * synced or given error text.
     */
    public void uploadLeave(String requestParams) {
        StringEntity stringEntity;
        AsyncHttpResponseHandler asyncHttpResponseHandler;
        try {
            stringEntity = new StringEntity(requestParams, ContentType.APPLICATION_JSON);

            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.onStart("leave");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.onFinish("leave");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE", "SYNC", "SUCCESS", "NONE");
                        httpRequestListener.onSuccess("leave", "");
                    } catch (Exception e) {
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE", "SYNC", "FAILED", "NONE");
                        // Unlike the row-based upload, a failure here reports the exception's own
                        // message, which can be null.
                        httpRequestListener.onFailure(1, e.getMessage(), "leave");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "leave");
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE", "SYNC", "FAILED", "NONE");
                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "leave");
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE", "SYNC", "FAILED", "NONE");
                    }
                }
            };

            HttpProvider.postSync(context, "leave-application/save/", stringEntity, true, asyncHttpResponseHandler);
        } catch (Exception e) {
            AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE", "SYNC", "FAILED", "NONE");
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "leave");
        }

    }

    /**
     * Same flow as uploadLeaveRequests, applied to official business rows, with no leave type and
     * no emergency flag. The same company-wide emptiness check and per-employee condition apply,
     * including silence when only another employee has pending rows.
     */
    public void uploadOfficialBusinessRequests(final int employeeId) {
        final ArrayList<OfficialBusiness> officialBusinessList;
        AsyncHttpResponseHandler asyncHttpResponseHandler;
        try {
            officialBusinessList = OfficialBusiness.load(context, "WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context));

            if (officialBusinessList.size() == 0) {
                httpRequestListener.onSuccess("officialBusiness", context.getResources().getString(R.string.no_official_business_to_sync));
                httpRequestListener.onFinish("officialBusiness");
                return;
            }
            String condition = employeeId == 0 ? " WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context) : " WHERE isSync = 0 AND employeeId = " + employeeId + " AND company_id = " + UserSession.getCompanyId(context);
            for (final OfficialBusiness officialBusiness : OfficialBusiness.load(context, condition)) {
                JSONObject jsonRequestParameters = new JSONObject();
                // Both branches send date_from and date_to. A day other than "whole" also adds the
                // half-day date and its time range.
                if (officialBusiness.getDay().equals("whole")) {
                    jsonRequestParameters.put("date_from", DateToString.dbFormat(officialBusiness.getDateFrom()));
                    jsonRequestParameters.put("date_to", DateToString.dbFormat(officialBusiness.getDateTo()));
                } else {
                    jsonRequestParameters.put("date_from", DateToString.dbFormat(officialBusiness.getDateFrom()));
                    jsonRequestParameters.put("date_to", DateToString.dbFormat(officialBusiness.getDateTo()));
                    jsonRequestParameters.put("half_day_date", DateToString.dbFormat(officialBusiness.getHalfDayDate()));
                    jsonRequestParameters.put("time_from", officialBusiness.getTimeFrom());
                    jsonRequestParameters.put("time_to", officialBusiness.getTimeTo());
                }

                jsonRequestParameters.put("employee", officialBusiness.getEmployeeId());
                jsonRequestParameters.put("day", officialBusiness.getDay());
                jsonRequestParameters.put("days_leave", officialBusiness.getDaysLeave());
                jsonRequestParameters.put("reason", officialBusiness.getReason());
                jsonRequestParameters.put("requested_date", DateToString.dateTimeFormat(officialBusiness.getRequestedDate()));
                jsonRequestParameters.put("status", officialBusiness.getStatus());
                Utility.mobileDetails(context, jsonRequestParameters);
                String requestParams = jsonRequestParameters.toString();
                StringEntity stringEntity = new StringEntity(requestParams, ContentType.APPLICATION_JSON);

                asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        httpRequestListener.onStart("officialBusiness");
                    }

                    @Override
                    public void onFinish() {
                        httpRequestListener.onFinish("officialBusiness");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            officialBusiness.changeSyncStatus(context);
                            officialBusiness.clearSyncErrorMessages(context);
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - OB", "SYNC", "SUCCESS", "NONE");
                            httpRequestListener.onSuccess("officialBusiness", "");

                        } catch (Exception e) {
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - OB", "SYNC", "FAILED", "NONE");
                            // The source strings differ between paths. Start, finish and success
                            // use "officialBusiness", while failures use "OB", "official business"
                            // or "officialBusinessJson", so a listener that filters by source has
                            // to accept all of them.
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "OB");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(responseBody));
                            httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "official business");
                            OfficialBusiness.syncErrorOfficialBusiness(context, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), officialBusiness.getId());

                        } catch (Exception e) {
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - OB", "SYNC", "FAILED", "NONE");
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "officialBusiness");
                        }
                    }
                };

                HttpProvider.postSync(context, "official-business-application/save/", stringEntity, true, asyncHttpResponseHandler);
            }
        } catch (Exception e) {
            AuditLog.saveAuditLog(context, "MANUAL SYNCING - OB", "SYNC", "FAILED", "NONE");
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "officialBusinessJson");
        }
    }

    /**
     * Posts a caller-built body to the official business endpoint. As with uploadLeave, no local
     * row is marked or given error text; only the audit entry and the listener record the outcome.
     */
    public void uploadOfficialBusiness(String requestParams) {
        StringEntity stringEntity;
        AsyncHttpResponseHandler asyncHttpResponseHandler;
        try {
            stringEntity = new StringEntity(requestParams, ContentType.APPLICATION_JSON);
            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.onStart("officialBusiness");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.onFinish("officialBusiness");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - OB", "SYNC", "SUCCESS", "NONE");
                        httpRequestListener.onSuccess("officialBusiness", "");
                    } catch (Exception e) {
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - OB", "SYNC", "FAILED", "NONE");
                        httpRequestListener.onFailure(1, e.getMessage(), "officialBusiness");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "officialBusiness");
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - OB", "SYNC", "FAILED", "NONE");
                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "officialBusiness");
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - OB", "SYNC", "FAILED", "NONE");
                    }
                }
            };

            HttpProvider.postSync(context, "official-business-application/save/", stringEntity, true, asyncHttpResponseHandler);
        } catch (Exception e) {
            AuditLog.saveAuditLog(context, "MANUAL SYNCING - OB", "SYNC", "FAILED", "NONE");
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "officialBusiness");
        }
    }

    /**
     * This can request data to API
     *
     * @param employeeId the employee id
     */
    public void uploadOvertimeRequests(final int employeeId) {
        // Overtime rows are serialized with Gson instead of by hand, and the attachment files
        // linked by reference number are sent inline with each request.
        final ArrayList<Overtime> overtimeList;
        AsyncHttpResponseHandler asyncHttpResponseHandler;
        try {
            overtimeList = Overtime.load(context, "WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context));

            if (overtimeList.size() == 0) {
                httpRequestListener.onSuccess("overtime", context.getResources().getString(R.string.no_overtime_to_sync));
                httpRequestListener.onFinish("overtime");
                return;
            }
            String condition = employeeId == 0 ? " WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context) : " WHERE isSync = 0 AND employeeId = " + employeeId + " AND company_id = " + UserSession.getCompanyId(context);
            for (final Overtime overtime : Overtime.load(context, condition)) {
                // Formatted copies of the date and the request time are stored on the object
                // before Gson serializes it, so they appear in the body next to every other field
                // Gson writes for Overtime.
                overtime.setDateString(DateToString.dbFormat(overtime.getDate()));
                overtime.setDateRequestedString(DateToString.dateTimeFormat(overtime.getRequestedDate()));
                overtime.setEmployeeName(overtime.getEmployeeName());

                // Gson writes the whole object as JSON text and JSONObject parses it back, so the
                // puts below can add or override keys on top of the serialized fields.
                Gson gson = new Gson();
                String gsonStr = gson.toJson(overtime);
                JSONObject jsonRequestParameters = new JSONObject(gsonStr);
                Utility.mobileDetails(context, jsonRequestParameters);
                // The compensation flag follows the same rule as the leave emergency flag: "true"
                // gives true, other text gives false, and null drops the key.
                if (overtime.getIsOTCompensation() != null) {
                    jsonRequestParameters.put("apply_overtime_compensation", overtime.getIsOTCompensation().equals("true"));
                } else {
                    jsonRequestParameters.put("apply_overtime_compensation", null);
                }

                // A fresh DbAdapter is opened for each record and closed once its attachments are
                // read, also when reading fails. An exception in between goes to the outer catch,
                // which stops the rest of the loop; requests already queued still run.
                DbAdapter helper = new DbAdapter(context);
                helper.open();
                final ArrayList<Attachment> attachmentArrayList;
                JSONArray jsonArray = new JSONArray();
                try {
                    // Only attachments not yet synced and carrying this overtime's reference
                    // number are read, through the adapter opened above.
                    attachmentArrayList = Attachment.read(" WHERE is_synced = 0 AND reference_no = '" + overtime.getReferenceNo() + "'", helper);
                    for (Attachment attachment : attachmentArrayList) {
                        JSONObject jsonObject = new JSONObject();
                        // Each file is read whole into memory and Base64-encoded, and each
                        // attachment becomes a one-key object. For example, files a.jpg and b.pdf
                        // give [{"a.jpg": "..."}, {"b.pdf": "..."}], and two files with the same
                        // name stay separate entries.
                        String enc = Base64.encodeToString((Utility.fileToByte(attachment.getFilePath())), Base64.DEFAULT);
                        jsonObject.put(attachment.getFileName(), enc);
                        jsonArray.put(jsonObject);
                    }
                } finally {
                    helper.close();
                }

                // from_mobile is set to true for every overtime body, and attachments is an empty
                // array when no file matches.
                jsonRequestParameters.put("from_mobile", true);
                jsonRequestParameters.put("attachments", jsonArray);

                StringEntity stringEntity = new StringEntity(jsonRequestParameters.toString(), ContentType.APPLICATION_JSON);

                asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        httpRequestListener.onStart("overtime");
                    }

                    @Override
                    public void onFinish() {
                        httpRequestListener.onFinish("overtime");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // Uses the list read when the body was built, so only the files that
                            // were actually sent are marked synced, and this happens before the
                            // overtime row itself is marked.
                            for (Attachment attachment : attachmentArrayList) {
                                attachment.convertSyncStatus(context);
                            }

                            overtime.changeSyncStatus(context);
                            overtime.clearSyncErrorMessages(context);
                            // The listener hears of success before the audit entry is written. If
                            // that write throws, the catch also reports a failure for the same
                            // record.
                            httpRequestListener.onSuccess("overtime", "");
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - OVERTIME", "SYNC", "SUCCESS", "NONE");
                        } catch (Exception e) {
                            httpRequestListener.onFailure(1, e.getMessage(), "overtime");
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - OVERTIME", "SYNC", "FAILED", "NONE");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(responseBody));
                            httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "overtime");
                            Overtime.syncErrorOvertime(context, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), overtime.getId());

                        } catch (Exception e) {
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - OVERTIME", "SYNC", "FAILED", "NONE");
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "overtime");
                        }
                    }
                };

                HttpProvider.postSync(context, "overtime-application/save/", stringEntity, true, asyncHttpResponseHandler);
            }
        } catch (Exception e) {
            AuditLog.saveAuditLog(context, "MANUAL SYNCING - OVERTIME", "SYNC", "FAILED", "NONE");
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "overtime");
        }
    }

    /**
     * This can request data to API
     *
     * @param employeeId the employee id
     */

    public void uploadUnderTimeRequests(final int employeeId) {
        // Undertime follows the overtime flow, with Gson serialization and inline attachments, but
        // sends no compensation flag.
        AsyncHttpResponseHandler asyncHttpResponseHandler;
        try {
            final ArrayList<Undertime> undertimeList = Undertime.load(context, "WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context));

            if (undertimeList.size() == 0) {
                httpRequestListener.onSuccess("undertime", context.getResources().getString(R.string.no_undertime_to_sync));
                httpRequestListener.onFinish("undertime");
                return;
            }
            String condition = employeeId == 0 ? " WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context) : " WHERE isSync = 0 AND employeeId = " + employeeId + " AND company_id = " + UserSession.getCompanyId(context);
            for (final Undertime undertime : Undertime.load(context, condition)) {

                undertime.setDateString(DateToString.dbFormat(undertime.getDate()));
                undertime.setDateRequestedString(DateToString.dateTimeFormat(undertime.getRequestedDate()));
                // The employee name is blanked before serialization, so the body carries an empty
                // name instead of the stored one.
                undertime.setEmployeeName("");

                Gson gson = new Gson();
                String gsonStr = gson.toJson(undertime);
                JSONObject jsonRequestParameters = new JSONObject(gsonStr);
                Utility.mobileDetails(context, jsonRequestParameters);

                DbAdapter helper = new DbAdapter(context);
                helper.open();
                final ArrayList<Attachment> attachmentArrayList;
                JSONArray jsonArray = new JSONArray();
                try {
                    attachmentArrayList = Attachment.read(" WHERE is_synced = 0 AND reference_no = '" + undertime.getReferenceNo() + "'", helper);
                    for (Attachment attachment : attachmentArrayList) {
                        JSONObject jsonObject = new JSONObject();
                        String enc = Base64.encodeToString((Utility.fileToByte(attachment.getFilePath())), Base64.DEFAULT);
                        jsonObject.put(attachment.getFileName(), enc);
                        jsonArray.put(jsonObject);
                    }
                } finally {
                    helper.close();
                }

                jsonRequestParameters.put("from_mobile", true);
                jsonRequestParameters.put("attachments", jsonArray);

                StringEntity stringEntity = new StringEntity(jsonRequestParameters.toString(), ContentType.APPLICATION_JSON);
                asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        httpRequestListener.onStart("undertime");
                    }

                    @Override
                    public void onFinish() {
                        httpRequestListener.onFinish("undertime");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            for (Attachment attachment : attachmentArrayList) {
                                attachment.convertSyncStatus(context);
                            }

                            undertime.changeSyncStatus(context);
                            undertime.clearSyncErrorMessages(context);
                            httpRequestListener.onSuccess("undertime", "");
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - UNDERTIME", "SYNC", "SUCCESS", "NONE");

                        } catch (Exception e) {
                            // Reports e.toString(), which includes the exception class name,
                            // rather than the support text.
                            httpRequestListener.onFailure(1, e.toString(), "undertime");
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - UNDERTIME", "SYNC", "FAILED", "NONE");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(responseBody));
                            httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "undertime");
                            Undertime.syncErrorUndertime(context, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), undertime.getId());

                        } catch (Exception e) {
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - UNDERTIME", "SYNC", "FAILED", "NONE");
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "undertime");
                        }
                    }
                };

                HttpProvider.postSync(context, "undertime-application/save/", stringEntity, true, asyncHttpResponseHandler);

            }
        } catch (Exception e) {
            AuditLog.saveAuditLog(context, "MANUAL SYNCING - UNDERTIME", "SYNC", "FAILED", "NONE");
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "undertime");
        }
    }

    /**
     * This can request data to API
     *
     * @param employeeId the employee id
     */

    public void uploadWorkOnRestDayRequests(final int employeeId) {
        // Work on rest day follows the overtime flow, with Gson serialization, an offset flag and
        // inline attachments.
        final ArrayList<WorkOnRestday> restdayList;
        AsyncHttpResponseHandler asyncHttpResponseHandler;
        JSONObject jsonRequestParameters;
        try {
            restdayList = WorkOnRestday.load(context, "WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context));

            if (restdayList.size() == 0) {
                httpRequestListener.onSuccess("Work on Rest Day", context.getResources().getString(R.string.no_restday_to_sync));
                httpRequestListener.onFinish("Work on Rest Day");
                return;
            }
            String condition = employeeId == 0 ? " WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context) : " WHERE isSync = 0 AND employeeId = " + employeeId + " AND company_id = " + UserSession.getCompanyId(context);
            for (final WorkOnRestday restday : WorkOnRestday.load(context, condition)) {

                // The string copies of the date and request time are set before Gson runs, as for
                // overtime, and the employee name is sent empty.
                restday.setDateString(DateToString.dbFormat(restday.getDate()));
                restday.setDateRequestedString(DateToString.dateTimeFormat(restday.getRequestedDate()));
                restday.setReason(restday.getReason());
                restday.setEmployeeName("");

                Gson gson = new Gson();
                String gsonStr = gson.toJson(restday);

                jsonRequestParameters = new JSONObject(gsonStr);
                Utility.mobileDetails(context, jsonRequestParameters);
                // apply_offset_hours follows the same three-way rule as the other text flags:
                // "true", other text, or a missing key when null.
                if (restday.getIsOffsetHours() != null) {
                    jsonRequestParameters.put("apply_offset_hours", restday.getIsOffsetHours().equals("true"));
                } else {
                    jsonRequestParameters.put("apply_offset_hours", null);
                }

                DbAdapter helper = new DbAdapter(context);
                helper.open();
                final ArrayList<Attachment> attachmentArrayList;
                JSONArray jsonArray = new JSONArray();
                try {
                    attachmentArrayList = Attachment.read(" WHERE is_synced = 0 AND reference_no = '" + restday.getReferenceNo() + "'", helper);
                    for (Attachment attachment : attachmentArrayList) {
                        JSONObject jsonObject = new JSONObject();
                        String enc = Base64.encodeToString((Utility.fileToByte(attachment.getFilePath())), Base64.DEFAULT);
                        jsonObject.put(attachment.getFileName(), enc);
                        jsonArray.put(jsonObject);
                    }
                } finally {
                    helper.close();
                }

                jsonRequestParameters.put("from_mobile", true);
                jsonRequestParameters.put("attachments", jsonArray);
                // Writes the full body to the debug log, including every Base64 attachment, so
                // large files make long log lines.
                Debugger.logD("json restDay " + jsonRequestParameters.toString());
                StringEntity stringEntity = new StringEntity(jsonRequestParameters.toString(), ContentType.APPLICATION_JSON);

                asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        httpRequestListener.onStart("Work on Rest Day");
                    }

                    @Override
                    public void onFinish() {
                        httpRequestListener.onFinish("Work on Rest Day");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            for (Attachment attachment : attachmentArrayList) {
                                attachment.convertSyncStatus(context);
                            }

                            restday.changeSyncStatus(context);
                            restday.clearSyncErrorMessages(context);
                            httpRequestListener.onSuccess("Work on Rest Day", "");
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - WORK ON REST DAY", "SYNC", "SUCCESS", "NONE");

                        } catch (Exception e) {
                            httpRequestListener.onFailure(1, e.toString(), "Work on Rest Day");
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - WORK ON REST DAY", "SYNC", "FAILED", "NONE");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(responseBody));
                            httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "Work on Rest Day");
                            WorkOnRestday.syncErrorRestday(context, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), restday.getId());

                        } catch (Exception e) {
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - WORK ON REST DAY", "SYNC", "FAILED", "NONE");
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "Work on Rest Day");
                        }
                    }
                };

                HttpProvider.postSync(context, "workon-restday-application/save/", stringEntity, true, asyncHttpResponseHandler);

            }
        } catch (Exception e) {
            AuditLog.saveAuditLog(context, "MANUAL SYNCING - WORK ON REST DAY", "SYNC", "FAILED", "NONE");
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "Work on Rest Day");
        }
    }

    /**
     * This can request data to API
     *
     * @param employeeId the employee id
     */
    public void uploadWorkOnHolidayRequests(final int employeeId) {
        final ArrayList<WorkOnHoliday> workOnHolidayList;
        AsyncHttpResponseHandler asyncHttpResponseHandler;
        JSONObject jsonRequestParameters;
        try {
            workOnHolidayList = WorkOnHoliday.load(context, "WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context));

            if (workOnHolidayList.size() == 0) {
                httpRequestListener.onSuccess("Work on Holiday", context.getResources().getString(R.string.no_holiday_to_sync));
                httpRequestListener.onFinish("Work on Holiday");
                return;
            }
            String condition = employeeId == 0 ? " WHERE isSync = 0 AND company_id = " + UserSession.getCompanyId(context) : " WHERE isSync = 0 AND employeeId = " + employeeId + " AND company_id = " + UserSession.getCompanyId(context);
            for (final WorkOnHoliday workOnHoliday : WorkOnHoliday.load(context, condition)) {
                // The body is built by hand rather than through Gson, so only these six fields,
                // the device details, the offset flag, from_mobile and attachments are sent.
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("hours", workOnHoliday.getHours());
                jsonObj.put("status", workOnHoliday.getStatus());
                jsonObj.put("reason", workOnHoliday.getReason());
                jsonObj.put("employee", workOnHoliday.getEmployeeId());
                jsonObj.put("date", DateToString.dbFormat(workOnHoliday.getDate()));
                jsonObj.put("requested_date", DateToString.dateTimeFormat(workOnHoliday.getRequestedDate()));

                // jsonRequestParameters refers to the same object as jsonObj, so later puts
                // through either name change one body.
                jsonRequestParameters = jsonObj;
                Utility.mobileDetails(context, jsonRequestParameters);
                if (workOnHoliday.getIsOffsetHours() != null) {
                    jsonRequestParameters.put("apply_offset_hours", workOnHoliday.getIsOffsetHours().equals("true"));
                } else {
                    jsonRequestParameters.put("apply_offset_hours", null);
                }

                DbAdapter helper = new DbAdapter(context);
                helper.open();
                final ArrayList<Attachment> attachmentArrayList;
                JSONArray jsonArray = new JSONArray();
                try {
                    attachmentArrayList = Attachment.read(" WHERE is_synced = 0 AND reference_no = '" + workOnHoliday.getReferenceNo() + "'", helper);
                    for (Attachment attachment : attachmentArrayList) {
                        JSONObject jsonObject = new JSONObject();
                        String enc = Base64.encodeToString((Utility.fileToByte(attachment.getFilePath())), Base64.DEFAULT);
                        jsonObject.put(attachment.getFileName(), enc);
                        jsonArray.put(jsonObject);
                    }
                } finally {
                    helper.close();
                }

                jsonRequestParameters.put("from_mobile", true);
                jsonRequestParameters.put("attachments", jsonArray);

                StringEntity stringEntity = new StringEntity(jsonRequestParameters.toString(), ContentType.APPLICATION_JSON);

                asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        httpRequestListener.onStart("Work on Holiday");
                    }

                    @Override
                    public void onFinish() {
                        httpRequestListener.onFinish("Work on Holiday");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            for (Attachment attachment : attachmentArrayList) {
                                attachment.convertSyncStatus(context);
                            }

                            workOnHoliday.changeSyncStatus(context);
                            workOnHoliday.clearSyncErrorMessages(context);
                            httpRequestListener.onSuccess("Work on Holiday", "");
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - WORK ON HOLIDAY", "SYNC", "SUCCESS", "NONE");

                        } catch (Exception e) {
                            // On a failure after a successful reply, this path reports the support
                            // text, while the overtime and undertime equivalents report the
                            // exception text.
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "Work on Holiday");
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - WORK ON HOLIDAY", "SYNC", "FAILED", "NONE");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(responseBody));
                            httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "Work on Holiday");
                            WorkOnHoliday.syncErrorHoliday(context, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), workOnHoliday.getId());

                        } catch (Exception e) {
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - WORK ON HOLIDAY", "SYNC", "FAILED", "NONE");
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "Work on Holiday");
                        }
                    }
                };

                HttpProvider.postSync(context, "workon-holiday-application/save/", stringEntity, true, asyncHttpResponseHandler);
            }
        } catch (Exception e) {
            AuditLog.saveAuditLog(context, "MANUAL SYNCING - WORK ON HOLIDAY", "SYNC", "FAILED", "NONE");
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "Work on Holiday");
        }
    }

    /**
     * This can request data to API
     */
    public void uploadEmployeeDeduction(final int employeeId) {
        String requestParams;
        JSONObject jsonRequestParameters;
        try {
            // Unlike the other upload methods, there is no separate company-wide check before the
            // list is read.
            String condition = "WHERE employeeDeductions.is_synced = 0" + (employeeId == 0 ? "" : " AND employeeDeductions.employee_id = " + employeeId) + " AND employeeDeductions.company_id = " + UserSession.getCompanyId(context);
            // This one list serves both the empty check and the loop. With an employee filter and
            // no matching rows, the listener therefore gets the nothing-to-sync report instead of
            // silence.
            final ArrayList<EmployeeDeduction> employeeDeductionArrayList = EmployeeDeduction.read(context, condition);

            if (employeeDeductionArrayList.size() == 0) {
                httpRequestListener.onSuccess("cash advance", context.getResources().getString(R.string.no_ca_to_sync));
                httpRequestListener.onFinish("cash advance");
                return;
            }
            // countSync is the 1-based position of the record in the list. It is copied into
            // finalCountSync because the anonymous handler can capture only effectively final
            // locals.
            int countSync = 0;
            for (final EmployeeDeduction employeeDeduction : employeeDeductionArrayList) {
                countSync++;
                JSONObject jsonObj = new JSONObject();

                // Start and end arrive as stored strings, are parsed by
                // DateStringToDate.dateTimeDbFormat2 and formatted again by DateToString.dbQuery.
                // If either helper throws, the outer catch ends the rest of the batch.
                String dateTimeStart1 = employeeDeduction.getDateStart();
                String dateTimeStart1db = DateToString.dbQuery(DateStringToDate.dateTimeDbFormat2(dateTimeStart1));

                String dateTimeEnd1 = employeeDeduction.getDateEnd();
                String dateTimeEnd1db = DateToString.dbQuery(DateStringToDate.dateTimeDbFormat2(dateTimeEnd1));

                jsonObj.put("dateend", dateTimeEnd1db);
                jsonObj.put("datestart", dateTimeStart1db);
                // paymentterm is sent as the fixed text "regular" for every record, while
                // daterequested is passed on as stored, without reformatting.
                jsonObj.put("paymentterm", "regular");
                jsonObj.put("term", employeeDeduction.getTerm());
                jsonObj.put("amount", employeeDeduction.getAmount());
                jsonObj.put("remarks", employeeDeduction.getRemarks());
                jsonObj.put("employee", employeeDeduction.getEmployeeId());
                jsonObj.put("daterequested", employeeDeduction.getDateRequested());
                jsonObj.put("deduction_id", employeeDeduction.getDeductionTypeId());
                jsonObj.put("amountperdeduct", employeeDeduction.getAmountPerDeduct());

                jsonRequestParameters = jsonObj;
                Utility.mobileDetails(context, jsonRequestParameters);
                requestParams = jsonRequestParameters.toString();
                StringEntity stringEntity = new StringEntity(requestParams, ContentType.APPLICATION_JSON);
                // onStart and onFinish only report for the first and last request of the batch
                int finalCountSync = countSync;
                HttpProvider.postSync(context, "employee_deductions/save/", stringEntity, true, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        if (finalCountSync == 1) {
                            httpRequestListener.onStart("cash advance");
                        }
                    }

                    @Override
                    public void onFinish() {
                        // With three records, onStart fires only for position 1, and onFinish and
                        // onSuccess only for position 3. If record 3 is rejected, the batch gets
                        // no onSuccess even when records 1 and 2 were accepted, while each
                        // rejection reports its own onFailure.
                        if (finalCountSync == employeeDeductionArrayList.size()) {
                            httpRequestListener.onFinish("cash advance");
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Unlike the other success handlers, this one has no try block, so nothing
                        // here turns an exception into an onFailure call.
                        employeeDeduction.changeSyncStatus(context);
                        employeeDeduction.clearSyncErrorMessages(context);

                        if (finalCountSync == employeeDeductionArrayList.size()) {
                            httpRequestListener.onSuccess("cash advance", "");
                        }

                        // The audit entry names the employee's full name rather than NONE, which
                        // relies on getEmployee() returning an employee for this record.
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - CASH ADVANCE", "SYNC", "SUCCESS", employeeDeduction.getEmployee().getFullName());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(responseBody));
                            httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "cash advance");
                            EmployeeDeduction.syncErrorDeduction(context, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), employeeDeduction.getId());
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - CASH ADVANCE", "SYNC", "FAILED", "NONE");

                        } catch (Exception e) {
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - CASH ADVANCE", "SYNC", "FAILED", "NONE");
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "cash advance");
                        }
                    }
                });


            }


        } catch (Exception e) {
            AuditLog.saveAuditLog(context, "MANUAL SYNCING - CASH ADVANCE", "SYNC", "FAILED", "NONE");
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "cash advance");
        }
    }

    /**
     * This can request data to API
     */
    public void uploadEmployeeLogs() {
        try {
            // The condition starts with AND, so EmployeeLogs.read has to supply the preceding
            // WHERE. LIMIT 20 caps one call at twenty logs, and the rest wait for later calls.
            final ArrayList<EmployeeLogs> employeeLogs = EmployeeLogs.read(context, " AND is_sync = 0 LIMIT 20 ");
            AsyncHttpResponseHandler asyncHttpResponseHandler;
            if (employeeLogs.size() == 0) {
                httpRequestListener.onSuccess("Employee Logs", context.getResources().getString(R.string.no_logs_to_sync));
                httpRequestListener.onFinish("Employee Logs");
                return;
            }
            for (final EmployeeLogs employeeLog : employeeLogs) {
                // Each log is sent alone, wrapped in a one-element JSON array, with the device
                // details added to the log object itself.
                JSONArray jsonArr = new JSONArray();
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("employee", employeeLog.getEmployeeId());
                jsonObj.put("log_time", employeeLog.getLogTime());
                jsonObj.put("log_type", employeeLog.getLogType());
                jsonObj.put("sync_id", employeeLog.getSyncId());
                jsonObj.put("date", employeeLog.getDate());
                jsonObj.put("longitude", employeeLog.getLongitude());
                jsonObj.put("latitude", employeeLog.getLatitude());
                jsonObj.put("location_enable", employeeLog.isLocationEnable());
                Utility.mobileDetails(context, jsonObj);

                // The file name is the text after the last slash, so "/storage/pics/abc.jpg" gives
                // "abc.jpg". With no slash, lastIndexOf returns -1 and the whole string is used. A
                // null image path throws here and ends the loop through the outer catch.
                int slashIndex = employeeLog.getLogImg().lastIndexOf('/');
                String imgFilename = employeeLog.getLogImg().substring(slashIndex + 1);
                // The image is attached only when ImageHandler finds the file. If reading or
                // encoding it fails, the error goes to ErrorLogs and the log is still sent without
                // log_img.
                if (ImageHandler.fileExists(context, imgFilename)) {
                    try {
                        jsonObj.put("log_img", Base64.encodeToString(ImageHandler.getImageByPath(employeeLog.getLogImg()), Base64.DEFAULT));
                    } catch (Exception e) {
                        ErrorLogs.save(context, "imgExists " + e.getMessage());
                    }
                }

                jsonArr.put(jsonObj);
                String jsonArrString = jsonArr.toString();

                StringEntity stringEntity = new StringEntity(jsonArrString, ContentType.APPLICATION_JSON);

                asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        httpRequestListener.onStart("Employee Logs");
                    }

                    @Override
                    public void onFinish() {
                        httpRequestListener.onFinish("Employee Logs");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // The reply has to parse as a JSON object before anything is marked. A
                            // success status with any other body goes to the catch, and the log
                            // stays unsynced.
                            JSONObject jsonObject2 = new JSONObject(new String(responseBody));
                            employeeLog.convertSyncStatus(context);

                            // reference_id is optional; without it, the text "None" is stored as
                            // the log's sync reference.
                            String referenceId = "None";
                            if (jsonObject2.has("reference_id")) {
                                referenceId = jsonObject2.get("reference_id").toString();
                            }
                            employeeLog.attachSyncReferenceId(context, referenceId);
                            // Syncing tab "Delete after syncing": the uploaded log leaves the device.
                            if (UserPreferences.getDeleteAfterSyncingPreferences(context)) {
                                // The log's own date is passed as both start and end, so the range
                                // given to clearSyncedLogs covers that single day.
                                EmployeeLogs.clearSyncedLogs(context, employeeLog.getDate(), employeeLog.getDate());
                            }
                            httpRequestListener.onSuccess("Employee Logs", "");
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - EMPLOYEE LOGS", "SYNC", "SUCCESS", "NONE");

                        } catch (Exception e) {
                            httpRequestListener.onFailure(1, e.getMessage(), "Employee Logs");
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - EMPLOYEE LOGS", "SYNC", "FAILED", "NONE");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(responseBody));
                            httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "Employee Logs");
                            // The error text is attached to the log under the table name
                            // employee_logs. Unlike most row-based uploads, this parsed-error path
                            // also writes a FAILED audit entry.
                            employeeLog.attachMessage(context, "employee_logs", jsonObject.getString("title") + "\n" + jsonObject.getString("message"));
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - EMPLOYEE LOGS", "SYNC", "FAILED", "NONE");

                        } catch (Exception e) {
                            AuditLog.saveAuditLog(context, "MANUAL SYNCING - EMPLOYEE LOGS", "SYNC", "FAILED", "NONE");
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "Employee Logs");
                        }
                    }
                };

                HttpProvider.postSync(context, "sync-logs/", stringEntity, true, asyncHttpResponseHandler);

            }

        } catch (Exception e) {
            AuditLog.saveAuditLog(context, "MANUAL SYNCING - EMPLOYEE LOGS", "SYNC", "FAILED", "NONE");
            // Besides the audit entry, the exception message is also kept in ErrorLogs, which no
            // other upload type does in its outer catch.
            ErrorLogs.save(context, "uploadEmployeeLogs " + e.getMessage());
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "Employee Logs");
        }
    }

    /**
     * This can be requested to API
     *
     * @param fromLogin true to use the plain post, false to use the sync post
     */

    public void downloadEmployee(boolean fromLogin) {
        AsyncHttpResponseHandler asyncHttpResponseHandler;
        try {
            // A one-element array, so the anonymous handler can raise the counter. It starts at 1
            // and is raised after each onUpdate, so three employees report (3, 1), (3, 2) and (3,
            // 3): the total first, then the position.
            final int[] updateCounter = {1};
            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // Downloads toggle a spinner through showSpinner instead of calling onStart
                    // and onFinish, so a listener that only handles the latter sees nothing for
                    // them.
                    httpRequestListener.showSpinner(true, "Employee");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.showSpinner(false, "Employee");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    try {
                        JSONObject response = new JSONObject(new String(responseBody));
                        JSONArray jsonArr = response.getJSONArray("records");
                        ArrayList<Employee> employeeArrayList = new ArrayList<>();

                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.getJSONObject(i);
                            Employee employee = new Employee();
                            // employeeid2 may arrive as a number or as text. String.valueOf turns
                            // either into text, and a null or missing key becomes an empty string.
                            employee.setEmployeeId(jsonObj.isNull("employeeid2") ? "" : String.valueOf(jsonObj.get("employeeid2")));
                            employee.setId(jsonObj.getInt("id"));
                            employee.setLastname(jsonObj.getString("lastname"));
                            employee.setFirstname(jsonObj.getString("firstname"));
                            // middlename and rfid accept an explicit null. rfid also accepts a
                            // missing key.
                            employee.setMiddlename(jsonObj.isNull("middlename") ? "" : jsonObj.getString("middlename"));
                            employee.setRfid(jsonObj.isNull("rfid") ? "" : jsonObj.getString("rfid"));
                            employeeArrayList.add(employee);
                        }

                        // All local employees are deleted only after every record has been read,
                        // so a missing records array or a bad record keeps the previous list. A
                        // failure while saving leaves only the records saved so far.
                        Employee.delete(context);
                        for (Employee employee : employeeArrayList) {
                            employee.save(context);

                            httpRequestListener.onUpdate(jsonArr.length(), updateCounter[0], "Employee");
                            updateCounter[0]++;

                        }

                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - EMPLOYEE", "SYNC", "SUCCESS", "ALL");
                        httpRequestListener.onSuccess("Employee", "");
                    } catch (Exception e) {
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - EMPLOYEE", "SYNC", "FAILED", "NONE");
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "Employee");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "Employee");
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - EMPLOYEE", "SYNC", "FAILED", "NONE");

                    } catch (Exception e) {
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - EMPLOYEE", "SYNC", "FAILED", "NONE");
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "Employee");
                    }
                }
            };

            if (fromLogin) {
                HttpProvider.post(context, "read-employees/", null, true, asyncHttpResponseHandler);
            } else {
                HttpProvider.postSync(context, "read-employees/", null, true, asyncHttpResponseHandler);
            }

        } catch (Exception e) {
            AuditLog.saveAuditLog(context, "MANUAL SYNCING - EMPLOYEE", "SYNC", "FAILED", "NONE");
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "Employee");
        }
    }

    /**
     * This can be requested to API
     */

    public void downloadWorkDays() {
        AsyncHttpResponseHandler asyncHttpResponseHandler;
        try {
            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.showSpinner(true, "WorkDays");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.showSpinner(false, "WorkDays");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // This counter starts at 0 and is raised before onUpdate, so the reported
                    // positions run from 1 to the list size, matching the employee download.
                    final int[] updateCounter2 = {0};
                    try {
                        JSONObject response = new JSONObject(new String(responseBody));

                        JSONArray jsonArr = response.getJSONArray("records");
                        JSONArray myJsonArray = new JSONArray();
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.getJSONObject(i);

                            // day keys "0".."6" map Monday..Sunday
                            JSONObject myJsonObj = new JSONObject();
                            myJsonObj.put("isMonday", jsonObj.getBoolean("0"));
                            myJsonObj.put("isTuesday", jsonObj.getBoolean("1"));
                            myJsonObj.put("isWednesday", jsonObj.getBoolean("2"));
                            myJsonObj.put("isThursday", jsonObj.getBoolean("3"));
                            myJsonObj.put("isFriday", jsonObj.getBoolean("4"));
                            myJsonObj.put("isSaturday", jsonObj.getBoolean("5"));
                            myJsonObj.put("isSunday", jsonObj.getBoolean("6"));
                            // employee and schedule are read as ints and renamed employeeId and
                            // scheduleId, the keys Gson maps onto Workdays below. A missing key or
                            // day flag throws before any local row is touched.
                            myJsonObj.put("employeeId", jsonObj.getInt("employee"));
                            myJsonObj.put("scheduleId", jsonObj.getInt("schedule"));

                            myJsonArray.put(myJsonObj);
                        }

                        Gson gson = new Gson();
                        String jarray = myJsonArray.toString();
                        //mapping jsonObject
                        ArrayList<Workdays> workdaysArrayList = gson.fromJson(jarray, new TypeToken<List<Workdays>>() {
                        }.getType());

                        // deleteAll runs only after the whole reply has been converted. A
                        // malformed reply therefore keeps the old work days, while a failure
                        // during saving leaves only the rows saved before it.
                        Workdays.deleteAll(context);
                        updateCounter2[0] = 0;
                        for (Workdays workdays : workdaysArrayList) {
                            workdays.save(context);
                            updateCounter2[0]++;

                            httpRequestListener.onUpdate(workdaysArrayList.size(), updateCounter2[0], "WorkDays");
                        }

                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - WORKDAY", "SYNC", "SUCCESS", "ALL");
                        httpRequestListener.onSuccess("WorkDays", "");
                    } catch (Exception e) {
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - WORKDAY", "SYNC", "FAILED", "NONE");
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "WorkDays");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "WorkDays");
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - WORKDAY", "SYNC", "FAILED", "NONE");

                    } catch (Exception e) {
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - WORKDAY", "SYNC", "FAILED", "NONE");
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "WorkDays");
                    }
                }
            };

            // No body is sent; the server decides which schedules to return.
            HttpProvider.postSync(context, "leadman/download-employee-work-schedule/", null, true, asyncHttpResponseHandler);

        } catch (Exception e) {
            AuditLog.saveAuditLog(context, "MANUAL SYNCING - WORKDAY", "SYNC", "FAILED", "NONE");
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "WorkDays");
        }
    }

    /**
     * This can be requested to API
     */

    public void downloadLeaveTypes() {
        AsyncHttpResponseHandler asyncHttpResponseHandler;
        try {
            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.showSpinner(true, "LeaveTypes");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.showSpinner(false, "LeaveTypes");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject response = new JSONObject(new String(responseBody));

                        Gson gson = new Gson();
                        // records is mapped straight onto LeaveType by Gson, so server keys have
                        // to match LeaveType's field names or serialized names. Unknown keys are
                        // ignored, and unmatched fields keep their defaults.
                        String jarray = response.getJSONArray("records").toString();
                        //mapping jsonObject
                        ArrayList<LeaveType> leaveTypeArrayList = gson.fromJson(jarray, new TypeToken<List<LeaveType>>() {
                        }.getType());

                        // Old leave types are removed only after mapping succeeds, so a reply
                        // without records keeps them.
                        LeaveType.deleteAll(context);

                        final int[] updateCounter = {0};
                        for (LeaveType type : leaveTypeArrayList) {
                            type.save(context);
                            updateCounter[0]++;

                            httpRequestListener.onUpdate(leaveTypeArrayList.size(), updateCounter[0], "LeaveTypes");
                        }

                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE TYPE", "SYNC", "SUCCESS", "ALL");
                        httpRequestListener.onSuccess("LeaveTypes", "");
                    } catch (Exception e) {
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE TYPE", "SYNC", "FAILED", "NONE");
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "LeaveTypes");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "LeaveTypes");
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE TYPE", "SYNC", "FAILED", "NONE");

                    } catch (Exception e) {
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE TYPE", "SYNC", "FAILED", "NONE");
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "LeaveTypes");
                    }
                }
            };

            // Uses a GET with no parameters, unlike the POST used by most other downloads.
            HttpProvider.getSync(context, "get-leave-types/", null, asyncHttpResponseHandler);

        } catch (Exception e) {
            AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE TYPE", "SYNC", "FAILED", "NONE");
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "LeaveTypes");
        }
    }

    /**
     * This can be requested to API
     */

    public void downloadLeaveBalance() {
        AsyncHttpResponseHandler asyncHttpResponseHandler;
        try {
            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.showSpinner(true, "LeaveBalance");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.showSpinner(false, "LeaveBalance");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject response = new JSONObject(new String(responseBody));

                        JSONArray jsonArr = response.getJSONArray("records");
                        JSONArray jsonArrResult = new JSONArray();

                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObj = jsonArr.getJSONObject(i);
                            // Flattens the nested reply into one row per employee and leave type.
                            // Example: employee_id 7 with balances {id 1, total 5} and {id 2,
                            // total 3.5} gives two rows, (7, 1, 5.0) and (7, 2, 3.5), each with
                            // its type name.
                            JSONArray jsonArrBalances = jsonObj.getJSONArray("leave_balances");
                            int employeeId = jsonArr.getJSONObject(i).getInt("employee_id");

                            for (int c = 0; c < jsonArrBalances.length(); c++) {
                                JSONObject jsonObj2 = jsonArrBalances.getJSONObject(c);

                                JSONObject jsonObj3 = new JSONObject();
                                jsonObj3.put("employeeId", employeeId);
                                jsonObj3.put("leaveTypeId", jsonObj2.getInt("id"));
                                // total is read as a double, so fractional balances such as half
                                // days are kept.
                                jsonObj3.put("total", jsonObj2.getDouble("total"));
                                jsonObj3.put("leaveTypeName", jsonObj2.getString("name"));

                                jsonArrResult.put(jsonObj3);
                            }
                        }

                        Gson gson = new Gson();
                        String jarray = jsonArrResult.toString();
                        //mapping jsonObject
                        ArrayList<EmployeeLeaveBalance> employeeLeaveBalanceArrayList = gson.fromJson(jarray, new TypeToken<List<EmployeeLeaveBalance>>() {
                        }.getType());

                        // The table is cleared only after every record and balance has been read
                        // and mapped.
                        EmployeeLeaveBalance.deleteAll(context);

                        final int[] updateCounter = {0};
                        for (EmployeeLeaveBalance balance : employeeLeaveBalanceArrayList) {
                            balance.save(context);
                            updateCounter[0]++;

                            httpRequestListener.onUpdate(employeeLeaveBalanceArrayList.size(), updateCounter[0], "LeaveBalance");

                        }

                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE BALANCE", "SYNC", "SUCCESS", "ALL");
                        httpRequestListener.onSuccess("LeaveBalance", "");

                    } catch (Exception e) {
                        // Reports the raw exception message, which can be null, instead of the
                        // support text used by the other downloads.
                        httpRequestListener.onFailure(1, e.getMessage(), "LeaveBalance");
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE BALANCE", "SYNC", "FAILED", "NONE");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "LeaveBalance");
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE BALANCE", "SYNC", "FAILED", "NONE");

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "LeaveBalance");
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE BALANCE", "SYNC", "FAILED", "NONE");
                    }
                }
            };

            HttpProvider.postSync(context, "leadman/download-leave-balance/", null, true, asyncHttpResponseHandler);

        } catch (Exception e) {
            AuditLog.saveAuditLog(context, "MANUAL SYNCING - LEAVE BALANCE", "SYNC", "FAILED", "NONE");
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "LeaveBalance");
        }
    }

    /**
     * This can be requested to API
     */

    public void downloadHoliday() {
        AsyncHttpResponseHandler asyncHttpResponseHandler;
        try {
            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.showSpinner(true, "Holiday");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.showSpinner(false, "Holiday");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject response = new JSONObject(new String(responseBody));

                        Gson gson = new Gson();
                        // Holidays are mapped by Gson directly from records, with the same
                        // key-matching rule as leave types.
                        String jarray = response.getJSONArray("records").toString();
                        //mapping jsonObject
                        ArrayList<Holiday> holidayArrayList = gson.fromJson(jarray, new TypeToken<List<Holiday>>() {
                        }.getType());

                        // The old holidays are deleted only after mapping, so a reply without
                        // records keeps them.
                        Holiday.deleteAll(context);
                        final int[] updateCounter = {0};
                        for (Holiday holiday : holidayArrayList) {
                            holiday.save(context);
                            updateCounter[0]++;

                            httpRequestListener.onUpdate(holidayArrayList.size(), updateCounter[0], "Holiday");
                        }

                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - HOLIDAY", "SYNC", "SUCCESS", "ALL");
                        httpRequestListener.onSuccess("Holiday", "");

                    } catch (Exception e) {
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - HOLIDAY", "SYNC", "FAILED", "NONE");
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "Holiday");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "Holiday");
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - HOLIDAY", "SYNC", "FAILED", "NONE");

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "Holiday");
                        AuditLog.saveAuditLog(context, "MANUAL SYNCING - HOLIDAY", "SYNC", "FAILED", "NONE");
                    }
                }
            };

            // Like the work-day download, this posts no body.
            HttpProvider.postSync(context, "read-holidays/", null, true, asyncHttpResponseHandler);

        } catch (Exception e) {
            AuditLog.saveAuditLog(context, "MANUAL SYNCING - HOLIDAY", "SYNC", "FAILED", "NONE");
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "Holiday");
        }
    }

    public void downloadDeviceSetting() {
        AsyncHttpResponseHandler asyncHttpResponseHandler;
        try {
            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.showSpinner(true, "DeviceSetting");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.showSpinner(false, "DeviceSetting");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject response = new JSONObject(new String(responseBody));
                        DeviceSettings deviceSettings = new DeviceSettings();

                        // When device_settings is present, each flag is true only for a present
                        // key holding true. has() short-circuits the && so a missing key gives
                        // false without throwing.
                        if (response.has("device_settings")) {
                            JSONObject deviceSettingObj = response.getJSONObject("device_settings");
                            deviceSettings.setAutoDateTime(deviceSettingObj.has("auto_datetime") && deviceSettingObj.getBoolean("auto_datetime"));

                            // Without visible_menu_items, setVisibleMenuItems is never called, and
                            // the saved settings keep whatever DeviceSettings starts with.
                            if (deviceSettingObj.has("visible_menu_items")) {
                                JSONObject visibleMenuItemsObj = deviceSettingObj.getJSONObject("visible_menu_items");
                                DeviceSettings.visibleMenuItems visibleMenu = deviceSettings.new visibleMenuItems();
                                visibleMenu.setTimeIn(visibleMenuItemsObj.has("time_in") && visibleMenuItemsObj.getBoolean("time_in"));
                                visibleMenu.setTimeOut(visibleMenuItemsObj.has("time_out") && visibleMenuItemsObj.getBoolean("time_out"));
                                visibleMenu.setUploadAll(visibleMenuItemsObj.has("upload_all") && visibleMenuItemsObj.getBoolean("upload_all"));

                                // Without applications, only the time-in, time-out and upload-all
                                // flags are set on the menu object; the application flags keep
                                // their defaults.
                                if (visibleMenuItemsObj.has("applications")) {
                                    JSONObject applicationObj = visibleMenuItemsObj.getJSONObject("applications");
                                    visibleMenu.setApplications(applicationObj.has("is_visible") && applicationObj.getBoolean("is_visible"));
                                    visibleMenu.setLeave(applicationObj.has("leave") && applicationObj.getBoolean("leave"));
                                    visibleMenu.setOvertime(applicationObj.has("overtime") && applicationObj.getBoolean("overtime"));
                                    visibleMenu.setUnderTime(applicationObj.has("undertime") && applicationObj.getBoolean("undertime"));
                                    visibleMenu.setWorkOnRestDay(applicationObj.has("work_on_rest_day") && applicationObj.getBoolean("work_on_rest_day"));
                                    visibleMenu.setWorkOnHoliday(applicationObj.has("work_on_holiday") && applicationObj.getBoolean("work_on_holiday"));
                                    visibleMenu.setOfficialBusiness(applicationObj.has("official_business") && applicationObj.getBoolean("official_business"));
                                    visibleMenu.setCashAdvance(applicationObj.has("cash_advance") && applicationObj.getBoolean("cash_advance"));
                                    visibleMenu.setSubstitute(applicationObj.has("substitute") && applicationObj.getBoolean("substitute"));
                                }
                                deviceSettings.setVisibleMenuItems(visibleMenu);

                            }

                            if (deviceSettingObj.has("break_interval_settings_list")) {
                                Gson gson = new Gson();
                                String breakIntervalSettingsList = deviceSettingObj.getJSONArray("break_interval_settings_list").toString();
                                //mapping jsonObject
                                ArrayList<BreakIntervalSettingsList> breakIntervalList = gson.fromJson(breakIntervalSettingsList, new TypeToken<ArrayList<BreakIntervalSettingsList>>() {
                                }.getType());
                                deviceSettings.setBreakIntervalSettingsListArrayList(breakIntervalList);
                                // An empty break list records false in SettingsHandler and a
                                // non-empty one records true. Without the key, nothing is recorded
                                // and no list is set.
                                SettingsHandler.isHaveBreakInterval(context, breakIntervalList.size() == 0 ? false : true);

                            }
                        } else {
                            // With no device_settings at all, every menu item is shown, auto
                            // date-time is on, and break intervals are recorded as present with an
                            // empty list.
                            deviceSettings.setAutoDateTime(true);
                            DeviceSettings.visibleMenuItems visibilityMenu = deviceSettings.new visibleMenuItems();
                            visibilityMenu.setTimeIn(true);
                            visibilityMenu.setTimeOut(true);
                            visibilityMenu.setUploadAll(true);
                            visibilityMenu.setApplications(true);
                            visibilityMenu.setLeave(true);
                            visibilityMenu.setOvertime(true);
                            visibilityMenu.setUnderTime(true);
                            visibilityMenu.setWorkOnRestDay(true);
                            visibilityMenu.setWorkOnHoliday(true);
                            visibilityMenu.setOfficialBusiness(true);
                            visibilityMenu.setCashAdvance(true);
                            visibilityMenu.setSubstitute(true);
                            deviceSettings.setVisibleMenuItems(visibilityMenu);
                            deviceSettings.setBreakIntervalSettingsListArrayList(new ArrayList<>());
                            SettingsHandler.isHaveBreakInterval(context, true);
                        }
                        // These two flags are read from the top level of the reply, not from
                        // device_settings, and fall back to false when missing. That includes the
                        // branch above that turns everything else on.
                        deviceSettings.setEmergencyLeave(response.has("show_emergency_leave") && response.getBoolean("show_emergency_leave"));
                        deviceSettings.setOvertimeCompensation(response.has("activate_overtime_compensation") && response.getBoolean("activate_overtime_compensation"));

                        deviceSettings.save(context);
                        // onUpdate(10, 10) reports the single settings object as a finished
                        // progress count.
                        httpRequestListener.onUpdate(10, 10, "DeviceSetting");
                        httpRequestListener.onSuccess("DeviceSetting", "");

                    } catch (Exception e) {
                        // Failures here use code 2, while every other method in the class passes
                        // 1, and this download writes no audit entry.
                        httpRequestListener.onFailure(2, context.getString(R.string.pls_contact_support), "DeviceSetting");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        String err = new String(responseBody);
                        // The body is parsed as JSON before the text check, so a non-JSON body
                        // that contains "Unable to create" still ends in the catch.
                        JSONObject jsonObject = new JSONObject(new String(responseBody));

                        // no settings on the server yet: fall back to everything enabled
                        if (err.contains("Unable to create")) {
                            DeviceSettings deviceSettings = new DeviceSettings();

                            deviceSettings.setAutoDateTime(true);
                            DeviceSettings.visibleMenuItems visibilityMenu = deviceSettings.new visibleMenuItems();
                            visibilityMenu.setTimeIn(true);
                            visibilityMenu.setTimeOut(true);
                            visibilityMenu.setUploadAll(true);
                            visibilityMenu.setApplications(true);
                            visibilityMenu.setLeave(true);
                            visibilityMenu.setOvertime(true);
                            visibilityMenu.setUnderTime(true);
                            visibilityMenu.setWorkOnRestDay(true);
                            visibilityMenu.setWorkOnHoliday(true);
                            visibilityMenu.setSubstitute(true);
                            visibilityMenu.setOfficialBusiness(true);
                            visibilityMenu.setCashAdvance(true);
                            // This fallback also turns on emergency leave and overtime
                            // compensation, unlike the success-path fallback, where those two
                            // depend on top-level keys.
                            deviceSettings.setEmergencyLeave(true);
                            deviceSettings.setOvertimeCompensation(true);
                            deviceSettings.setVisibleMenuItems(visibilityMenu);

                            deviceSettings.setBreakIntervalSettingsListArrayList(new ArrayList<BreakIntervalSettingsList>());

                            deviceSettings.save(context);
                            SettingsHandler.isHaveBreakInterval(context, true);
                            httpRequestListener.onUpdate(10, 10, "DeviceSetting");
                            httpRequestListener.onSuccess("DeviceSetting", "");
                        } else {
                            httpRequestListener.onFailure(2, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "DeviceSetting");
                        }
                    } catch (Exception e) {
                        httpRequestListener.onFailure(2, context.getString(R.string.pls_contact_support), "DeviceSetting");
                    }
                }
            };

            // The request identifies the device by type, id, model, brand and hostname, so the
            // server can answer with settings for this device.
            JSONObject jsonObj = new JSONObject();
            DeviceInformation deviceInformation = new DeviceInformation(context);
            jsonObj.put("device_type", deviceInformation.getDeviceType());
            jsonObj.put("device_id", deviceInformation.getDeviceId());
            jsonObj.put("model", deviceInformation.getModel());
            jsonObj.put("brand", deviceInformation.getBrand());
            jsonObj.put("hostname", deviceInformation.getDeviceHostName());
            Debugger.logD("log " + jsonObj.toString());

            StringEntity stringEntity = new StringEntity(jsonObj.toString(), ContentType.APPLICATION_JSON);

            HttpProvider.postSync(context, "timekeeper-settings/", stringEntity, true, asyncHttpResponseHandler);

        } catch (Exception e) {

            httpRequestListener.onFailure(2, context.getString(R.string.pls_contact_support), "DeviceSetting");

        }
    }

    public void downloadDeductionType() {
        AsyncHttpResponseHandler asyncHttpResponseHandler;
        try {
            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.showSpinner(true, "deductionType");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.showSpinner(false, "deductionType");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject response = new JSONObject(new String(responseBody));

                        Gson gson = new Gson();
                        String jarray = response.getJSONArray("records").toString();
                        //mapping jsonObject
                        ArrayList<DeductionType> deductionTypeArrayList = gson.fromJson(jarray, new TypeToken<List<DeductionType>>() {
                        }.getType());

                        // Old deduction types are deleted only after the records array is read, so
                        // a response without records keeps them. No audit entry is written for
                        // this download.
                        DeductionType.delete(context);

                        final int[] updateCounter = {0};
                        for (DeductionType deductionType : deductionTypeArrayList) {
                            deductionType.save(context);
                            updateCounter[0]++;

                            // Progress is reported as (total, position) per saved type, as in the
                            // other table downloads.
                            httpRequestListener.onUpdate(deductionTypeArrayList.size(), updateCounter[0], "deductionType");
                        }
                        httpRequestListener.onSuccess("deductionType", "");

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "deductionType");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "deductionType");

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "deductionType");
                    }
                }
            };

            // A GET with no parameters, like the leave type download.
            HttpProvider.getSync(context, "other_deduction_types/read/", null, asyncHttpResponseHandler);

        } catch (Exception e) {
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "deductionType");
        }
    }

    /**
     * Asks the server for one employee's daily hours in a date range. It reports through
     * onSuccess, under the source "request_logs", the text "true" when logs exist on the start or
     * end date and "false" otherwise.
     */
    public void requestDailyLogs(String dateStart, String dateEnd, int empId) {
        AsyncHttpResponseHandler asyncHttpResponseHandler;
        try {
            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // Start and finish are reported under "leave", not "request_logs", so
                    // listeners keyed by source see this request as a leave request.
                    httpRequestListener.onStart("leave");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.onFinish("leave");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject result = new JSONObject(new String(responseBody));

                        JSONObject mainObject = result.getJSONObject("data");

                        int boolDate = 0;

                        // An empty sorted_employees array reports "false" without looking at any
                        // dates. Otherwise only the first listed employee is checked.
                        if (mainObject.getJSONArray("sorted_employees").length() > 0) {
                            JSONArray sorted_employees = mainObject.getJSONArray("sorted_employees");
                            // getString returns the first entry as text whether it was stored as a
                            // number or a string, and that text is the key into employees.
                            String activeEmpId = sorted_employees.getString(0);

                            JSONArray sorted_dates = mainObject.getJSONArray("sorted_dates");
                            JSONObject employees = mainObject.getJSONObject("employees").getJSONObject(activeEmpId).getJSONObject("dates");

                            // Scanning starts at index 3, so the first three entries of
                            // sorted_dates are never checked. With five dates, only indices 3 and
                            // 4 are examined.
                            for (int i = 3; i < sorted_dates.length(); i++) {
                                String sorted_date = sorted_dates.getString(i);

                                // Each date listed from index 3 on has to exist under the
                                // employee's dates object. Otherwise getJSONObject throws and the
                                // failure path reports the message with the "ONS " prefix.
                                JSONObject dates = employees.getJSONObject(sorted_date);
                                JSONArray actual_logs = new JSONArray();

                                if (dates.has("actual_logs")) {
                                    actual_logs = dates.getJSONArray("actual_logs");
                                }

                                if (actual_logs.length() > 0) {
                                    String formattedDate = dates.getString("formatted_date_key");

                                    // The match is exact string equality between
                                    // formatted_date_key and the caller's dateStart or dateEnd, so
                                    // both sides have to use the same text format. Dates strictly
                                    // between the two never count.
                                    if (formattedDate.equals(dateStart) || formattedDate.equals(dateEnd)) {
                                        boolDate = 1;
                                        break;
                                    }
                                }
                            }//end of sorted dates

                            if (boolDate != 0) {
                                httpRequestListener.onSuccess("request_logs", "true");
                            } else {
                                httpRequestListener.onSuccess("request_logs", "false");
                            }
                        } else {
                            httpRequestListener.onSuccess("request_logs", "false");
                        }

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, "ONS " + e.getMessage(), "request_logs");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "request_logs");

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "request_logs");
                    }
                }
            };

            // from_logs_verification is sent as true on every call, alongside the range and the
            // employee id.
            JSONObject jsonReqParams = new JSONObject();
            jsonReqParams.put("date_from", dateStart);
            jsonReqParams.put("date_to", dateEnd);
            jsonReqParams.put("from_logs_verification", true);
            jsonReqParams.put("current_employee_id", empId);

            StringEntity stringEntity = new StringEntity(jsonReqParams.toString(), ContentType.APPLICATION_JSON);

            HttpProvider.postSync(context, "read-employee-daily-hours-worked/", stringEntity, true, asyncHttpResponseHandler);

        } catch (Exception e) {
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "request_logs");
        }

    }

    /**
     * This can be requested to API
     *
     * @param dateCurrent the date to read the schedule for
     * @param empId       the employee id
     */
    public void requestSchedule(String dateCurrent, int empId) {

        AsyncHttpResponseHandler asyncHttpResponseHandler;
        try {

            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.onStart("schedule");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.onFinish("schedule");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject result = new JSONObject(new String(responseBody));
                        // The parsed reply is serialized again and handed over whole. A body that
                        // is not a JSON object goes to the catch and is reported with the "ONS "
                        // prefix.
                        httpRequestListener.onSuccess("schedule", result.toString());

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, "ONS " + e.getMessage(), "schedule");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "schedule");

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "schedule");
                    }
                }
            };

            JSONObject jsonReqParams = new JSONObject();
            jsonReqParams.put("date", dateCurrent);
            jsonReqParams.put("employee", empId);

            StringEntity stringEntity = new StringEntity(jsonReqParams.toString(), ContentType.APPLICATION_JSON);

            HttpProvider.postSync(context, "read-employee-faculty-schedule/", stringEntity, true, asyncHttpResponseHandler);

        } catch (Exception e) {
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "schedule");
        }


    }

    /**
     * Posts the caller's JSON text unchanged. The reply body is not read, and success reports an
     * empty message.
     */
    public void createSubstitute(String jsonStr) {

        AsyncHttpResponseHandler asyncHttpResponseHandler;
        StringEntity stringEntity;
        try {

            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.onStart("create substitute");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.onFinish("create substitute");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        httpRequestListener.onSuccess("create substitute", "");

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, "ONS " + e.getMessage(), "create substitute");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "create substitute");

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "create substitute");
                    }
                }
            };

            // The entity is built after the handler; a null jsonStr makes StringEntity throw here,
            // which the outer catch reports.
            stringEntity = new StringEntity(jsonStr, ContentType.APPLICATION_JSON);

            HttpProvider.postSync(context, "save-substitute-application/", stringEntity, true, asyncHttpResponseHandler);

        } catch (Exception e) {
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "create substitute");
        }


    }

    /**
     * Reads one employee's substitute applications and passes the reply to onSuccess whole;
     * nothing is stored locally.
     */
    public void downloadSubstitute(int empId) {

        AsyncHttpResponseHandler asyncHttpResponseHandler;
        JSONObject jsonReqParams;

        try {

            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.onStart("download substitute");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.onFinish("download substitute");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject result = new JSONObject(new String(responseBody));
                        httpRequestListener.onSuccess("download substitute", result.toString());

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, "ONS " + e.getMessage(), "download substitute");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "download substitute");

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download substitute");
                    }
                }
            };

            jsonReqParams = new JSONObject();
            jsonReqParams.put("employee", empId);

            StringEntity stringEntity = new StringEntity(jsonReqParams.toString(), ContentType.APPLICATION_JSON);

            // Sends the employee id as a body through getSync, while the other per-employee list
            // downloads use postSync.
            HttpProvider.getSync(context, "read-substitute-applications/", stringEntity, asyncHttpResponseHandler);

        } catch (Exception e) {
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download substitute");
        }
    }

    /**
     * Reads one employee's leave applications from the server and forwards the reply as JSON text
     * under "download leave"; local tables are not changed.
     */
    public void downloadLeaveList(int empId) {

        AsyncHttpResponseHandler asyncHttpResponseHandler;
        JSONObject jsonReqParams;

        try {

            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.onStart("download leave");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.onFinish("download leave");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject result = new JSONObject(new String(responseBody));
                        httpRequestListener.onSuccess("download leave", result.toString());

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, "ONS " + e.getMessage(), "download leave");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "download leave");

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download leave");
                    }
                }
            };

            jsonReqParams = new JSONObject();
            jsonReqParams.put("employee", empId);

            StringEntity stringEntity = new StringEntity(jsonReqParams.toString(), ContentType.APPLICATION_JSON);

            // Same request shape as the other filtered list downloads: a body holding only the
            // employee id.
            HttpProvider.postSync(context, "read-filtered-leave-applications/", stringEntity, true, asyncHttpResponseHandler);

        } catch (Exception e) {
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download leave");
        }
    }

    /**
     * Forwards one employee's official business applications as JSON text under "download official
     * business"; local tables are not changed.
     */
    public void downloadOfficialBusinessList(int empId) {
        AsyncHttpResponseHandler asyncHttpResponseHandler;
        JSONObject jsonReqParams;

        try {
            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.onStart("download official business");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.onFinish("download official business");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject result = new JSONObject(new String(responseBody));
                        httpRequestListener.onSuccess("download official business", result.toString());

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, "ONS " + e.getMessage(), "download official business");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "download official business");

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download official business");
                    }
                }
            };

            jsonReqParams = new JSONObject();
            jsonReqParams.put("employee", empId);

            StringEntity stringEntity = new StringEntity(jsonReqParams.toString(), ContentType.APPLICATION_JSON);

            HttpProvider.postSync(context, "read-filtered-ob-applications/", stringEntity, true, asyncHttpResponseHandler);


        } catch (Exception e) {
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download official business");
        }
    }

    /**
     * Declares throws Exception, yet every failure inside is caught and reported, so a caller's
     * try block exists only for the compiler.
     */
    public void downloadOvertimeList(int empId) throws Exception {

        AsyncHttpResponseHandler asyncHttpResponseHandler;
        JSONObject jsonReqParams;

        try {
            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.onStart("download overtime");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.onFinish("download overtime");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject result = new JSONObject(new String(responseBody));
                        httpRequestListener.onSuccess("download overtime", result.toString());

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, "ONS " + e.getMessage(), "download overtime");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "download overtime");

                    } catch (Exception e) {
                        // If the listener itself throws while reporting, the same call is made
                        // once more from the inner catch, and a second throw leaves the handler.
                        try {
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download overtime");
                        } catch (Exception ex) {
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download overtime");
                        }
                    }
                }
            };

            jsonReqParams = new JSONObject();
            jsonReqParams.put("employee", empId);

            StringEntity stringEntity = new StringEntity(jsonReqParams.toString(), ContentType.APPLICATION_JSON);

            HttpProvider.postSync(context, "read-filtered-overtime-applications/", stringEntity, true, asyncHttpResponseHandler);


        } catch (Exception e) {
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download overtime");
        }
    }

    /**
     * Forwards one employee's undertime applications as JSON text under "download undertime",
     * using the same double-report pattern on failure as the overtime list.
     */
    public void downloadUndertimeList(int empId) {

        AsyncHttpResponseHandler asyncHttpResponseHandler;
        JSONObject jsonReqParams;

        try {
            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.onStart("download undertime");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.onFinish("download undertime");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject result = new JSONObject(new String(responseBody));
                        httpRequestListener.onSuccess("download undertime", result.toString());

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, "ONS " + e.getMessage(), "download undertime");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "download undertime");

                    } catch (Exception e) {
                        try {
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download undertime");
                        } catch (Exception ex) {
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download undertime");
                        }
                    }
                }
            };

            jsonReqParams = new JSONObject();
            jsonReqParams.put("employee", empId);

            StringEntity stringEntity = new StringEntity(jsonReqParams.toString(), ContentType.APPLICATION_JSON);

            // The reply's shape is not checked here beyond being a JSON object; the listener
            // receives it unchanged.
            HttpProvider.postSync(context, "read-filtered-undertime-applications/", stringEntity, true, asyncHttpResponseHandler);

        } catch (Exception e) {
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download undertime");
        }
    }

    /**
     * Forwards one employee's work-on-rest-day applications under "download restday"; nothing is
     * stored locally.
     */
    public void downloadWorkRestDayList(int empId) {

        AsyncHttpResponseHandler asyncHttpResponseHandler;
        JSONObject jsonReqParams;

        try {
            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.onStart("download restday");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.onFinish("download restday");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject result = new JSONObject(new String(responseBody));
                        httpRequestListener.onSuccess("download restday", result.toString());

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, "ONS " + e.getMessage(), "download restday");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "download restday");

                    } catch (Exception e) {
                        try {
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download restday");
                        } catch (Exception ex) {
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download restday");
                        }
                    }
                }
            };

            jsonReqParams = new JSONObject();
            jsonReqParams.put("employee", empId);

            StringEntity stringEntity = new StringEntity(jsonReqParams.toString(), ContentType.APPLICATION_JSON);

            // Only the employee id is sent; any filtering by date or status is left to the server.
            HttpProvider.postSync(context, "read-filtered-workon-restday-applications/", stringEntity, true, asyncHttpResponseHandler);

        } catch (Exception e) {
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download restday");
        }
    }

    /**
     * Forwards one employee's work-on-holiday applications under "download holiday", which is a
     * different source string from the holiday table download's "Holiday".
     */
    public void downloadWorkHolidayList(int empId) {

        AsyncHttpResponseHandler asyncHttpResponseHandler;
        JSONObject jsonReqParams;

        try {
            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.onStart("download holiday");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.onFinish("download holiday");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject result = new JSONObject(new String(responseBody));
                        httpRequestListener.onSuccess("download holiday", result.toString());

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, "ONS " + e.getMessage(), "download holiday");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "download holiday");

                    } catch (Exception e) {
                        try {
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download holiday");
                        } catch (Exception ex) {
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download holiday");
                        }
                    }
                }
            };

            jsonReqParams = new JSONObject();
            jsonReqParams.put("employee", empId);

            StringEntity stringEntity = new StringEntity(jsonReqParams.toString(), ContentType.APPLICATION_JSON);

            // Same request and reporting pattern as the other filtered list downloads.
            HttpProvider.postSync(context, "read-filtered-workon-holiday-applications/", stringEntity, true, asyncHttpResponseHandler);

        } catch (Exception e) {
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download holiday");
        }
    }

    /**
     * Forwards one employee's cash advance applications under "download ca"; nothing is stored
     * locally.
     */
    public void downloadCashAdvanceList(int empId) {

        AsyncHttpResponseHandler asyncHttpResponseHandler;
        JSONObject jsonReqParams;

        try {
            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.onStart("download ca");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.onFinish("download ca");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject result = new JSONObject(new String(responseBody));
                        httpRequestListener.onSuccess("download ca", result.toString());

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, "ONS " + e.getMessage(), "download ca");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "download ca");

                    } catch (Exception e) {
                        try {
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download ca");
                        } catch (Exception ex) {
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download ca");
                        }
                    }
                }
            };

            jsonReqParams = new JSONObject();
            jsonReqParams.put("employee", empId);

            StringEntity stringEntity = new StringEntity(jsonReqParams.toString(), ContentType.APPLICATION_JSON);

            // As with the other lists, a reply that does not parse as a JSON object is reported
            // with the "ONS " prefix.
            HttpProvider.postSync(context, "read-filtered-cash-advance-applications/", stringEntity, true, asyncHttpResponseHandler);

        } catch (Exception e) {
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "download ca");
        }
    }

    /**
     * Posts the caller's JSONObject unchanged and forwards the reply. A null argument fails at
     * toString and is reported by the outer catch.
     */
    public void getScheduleAndHolidays(JSONObject jsonReqParams) {

        AsyncHttpResponseHandler asyncHttpResponseHandler;
        try {

            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.onStart("schedule holidays");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.onFinish("schedule holidays");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject result = new JSONObject(new String(responseBody));
                        httpRequestListener.onSuccess("schedule holidays", result.toString());

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, "ONS " + e.getMessage(), "schedule holidays");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "schedule holidays");

                    } catch (Exception e) {
                        try {
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "schedule holidays");
                        } catch (Exception ex) {
                            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "schedule holidays");
                        }
                    }
                }
            };


            // The caller owns the request shape; no keys are added here.
            StringEntity stringEntity = new StringEntity(jsonReqParams.toString(), ContentType.APPLICATION_JSON);

            HttpProvider.postSync(context, "get-schedule-and-holidays/", stringEntity, true, asyncHttpResponseHandler);

        } catch (Exception e) {
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "schedule holidays");
        }
    }

    /**
     * Asks the server about this device's login state and forwards the reply whole under "login
     * status".
     */
    public void checkLoginStatus() {

        AsyncHttpResponseHandler asyncHttpResponseHandler;
        JSONObject jsonReqParams;

        try {
            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    httpRequestListener.onStart("login status");
                }

                @Override
                public void onFinish() {
                    httpRequestListener.onFinish("login status");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject result = new JSONObject(new String(responseBody));
                        httpRequestListener.onSuccess("login status", result.toString());

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "login status");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "login status");

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "login status");
                    }
                }
            };

            // The device is identified by id, type and hostname only, a subset of the fields sent
            // by downloadDeviceSetting.
            DeviceInformation deviceInformation = new DeviceInformation(context);

            jsonReqParams = new JSONObject();
            jsonReqParams.put("device_id", deviceInformation.getDeviceId());
            jsonReqParams.put("device_type", deviceInformation.getDeviceType());
            jsonReqParams.put("hostname", deviceInformation.getDeviceHostName());

            StringEntity stringEntity = new StringEntity(jsonReqParams.toString(), ContentType.APPLICATION_JSON);

            HttpProvider.postSync(context, "check-login-status/", stringEntity, true, asyncHttpResponseHandler);

        } catch (Exception e) {
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "login status");
        }

    }

    /**
     * The password comes first in the parameter list and the user name second. The handler
     * overrides neither onStart nor onFinish, so the listener hears only onSuccess or onFailure.
     */
    public void login(String password, String user) {

        AsyncHttpResponseHandler asyncHttpResponseHandler;
        JSONObject jsonReqParams;

        try {

            jsonReqParams = new JSONObject();
            jsonReqParams.put("username", user);
            jsonReqParams.put("password", password);

            StringEntity stringEntity = new StringEntity(jsonReqParams.toString(), ContentType.APPLICATION_JSON);

            // Built after the body, so a failure while creating the body reaches the outer catch
            // before any request is made.
            asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject response = new JSONObject(new String(responseBody));

                        // Gson fills a UserSession from the entire reply, so the session's fields
                        // have to match the reply's keys. Fields without a matching key keep their
                        // defaults.
                        Gson gson = new Gson();
                        String jarray = response.toString();
                        //mapping jsonObject
                        UserSession userSession = gson.fromJson(jarray, new TypeToken<UserSession>() {
                        }.getType());
                        // The email is taken from the user name passed in, not from the reply, and
                        // it is set before the session is saved.
                        userSession.setEmail(user);
                        userSession.saveUserSession(context);
                        httpRequestListener.onSuccess("login", response.toString());

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "login");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        httpRequestListener.onFailure(1, jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "login");

                    } catch (Exception e) {
                        httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "login");
                    }
                }
            };

            // Uses postSyncLogin rather than postSync, and sends the credentials as JSON.
            HttpProvider.postSyncLogin(context, "api-auth/", stringEntity, asyncHttpResponseHandler);

        } catch (Exception e) {
            httpRequestListener.onFailure(1, context.getString(R.string.pls_contact_support), "login");
        }

    }

    /**
     * Zips the local database file and mails it, with device details, to a fixed recipient over
     * SMTP with SSL. Transport.send blocks until the server accepts or refuses the message, so
     * this has to run off the main thread, where Android refuses network access.
     */
    public void SendToEmailDatabase() {
        try {
            Debugger.logD("SendToEmailDatabase");

            // addFilesToZip has to run before zip, since zip reads the list it builds.
            addFilesToZip();
            File outputFile = getOutputZipFile("zipped_db.zip", context);
            String outputFileName = "";
            if (outputFile != null) {
                outputFileName = outputFile.getAbsolutePath();
                // The zip is only rebuilt when the output directory exists or could be created.
                // An error inside zip() stops the send and is reported through onFailure with the
                // exception message. A missing file makes the attachment fail when the message is
                // sent, and that is reported the same way.
                if (mFilePathList.size() > 0) {
                    zip(outputFileName);
                }
            }

            Properties properties = new Properties();
            // The SMTP server comes from the settings SMTP_HOST and SMTP_PORT, by default Gmail's.
            SharedPreferences smtpSettings = PreferenceManager.getDefaultSharedPreferences(context);
            // The same port value feeds both the socket factory port and mail.smtp.port, so one
            // setting moves both.
            String smtpPort = smtpSettings.getString("SMTP_PORT", "465");
            properties.put("mail.smtp.host", smtpSettings.getString("SMTP_HOST", "smtp.gmail.com"));
            properties.put("mail.smtp.socketFactory.port", smtpPort);
            properties.put("mail.smtp.socketFactory.class",
                    "javax.net.ssl.SSLSocketFactory");
            // mail.smtp.auth makes JavaMail log in with the authenticator built below.
            properties.put("mail.smtp.auth", "true");
            properties.put("mail.smtp.port", smtpPort);

            // The sender account is used both for the SMTP login and as the From address; the
            // authenticator captures both values.
            String email = "db-sender@mail.example";
            String emailPassword = "YOUR_EMAIL_PASSWORD";

            // Session.getInstance builds a new JavaMail session on every call, so the current
            // properties and authenticator always apply.
            session = Session.getInstance(properties,
                    new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(email, emailPassword);
                        }
                    });
            // The attachment path is rebuilt here the same way getOutputZipFile builds it, so both
            // have to change together. With getDataDirectory() at /data, it is
            // /data/data/<package>/files/zipped_db.zip.
            File sd = Environment.getDataDirectory();
            String yourFilePath = "/data/" + context.getPackageName() + "/files/" + "zipped_db.zip";
            File file = new File(sd, yourFilePath);

            // The attachment is added before the text part, so the file is the first body part of
            // the message.
            Multipart _multipart = new MimeMultipart();
            BodyPart textBody = new MimeBodyPart();
            BodyPart fileAttachment = new MimeBodyPart();
            FileDataSource source = new FileDataSource(file);

            DeviceInformation deviceInformation = new DeviceInformation(context);
            final PackageManager packageManager = context.getPackageManager();
            // Looks up the app's own package, whose versionName goes into the message text.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;

            fileAttachment.setDataHandler(new DataHandler(source));
            fileAttachment.setFileName(file.getName());

            // The text carries the company email, device id, brand, hostname, model, app version
            // and the session token, so the receiver can match the file to a device and account.
            textBody.setText("COMPANY EMAIL: " + UserSession.getCompanyEmail(context) + "\n DEVICE ID: " + deviceInformation.getDeviceId()
                    + "\n BRAND: " + deviceInformation.getBrand() + "\n HOSTNAME: " + deviceInformation.getDeviceHostName()
                    + "\n MODEL: " + deviceInformation.getModel() + "\n APP VERSION: " + versionName + "\n TOKEN : " + UserSession.getToken(context));

            _multipart.addBodyPart(fileAttachment);
            _multipart.addBodyPart(textBody);

            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(email));
            message.setRecipients(Message.RecipientType.TO,
                    InternetAddress.parse("db-support@mail.example"));
            message.setSubject("DATABASE TIMEKEEPER FROM " + UserSession.getCompany(context));
            message.setContent(_multipart);

            // Any failure while connecting, logging in or sending lands in the catch, which
            // reports e.getMessage(); that can be null.
            Transport.send(message);
            httpRequestListener.onSuccess("Upload Db", "");

        } catch (Exception e) {
            httpRequestListener.onFailure(1, e.getMessage(), "Upload Db");
        }
    }

    /**
     * Joins filename to the app's files directory under the data directory, creating the directory
     * if needed. It returns null only when the directory is missing and mkdirs fails. For package
     * p with getDataDirectory() at /data, the result is /data/data/p/files/zipped_db.zip.
     */
    private static File getOutputZipFile(String filename, Context context) {

        File sd = Environment.getDataDirectory();
        String fn = "/data/" + context.getPackageName() + "/files/";
        File file = new File(sd, fn);

        if (!file.exists()) {
            if (!file.mkdirs()) {
                return null;
            }
        }
        // getPath() drops the trailing slash of fn, so the separator is added back here.
        return new File(file.getPath() + File.separator + filename);
    }

    /**
     * Starts a fresh list on every call, so repeated sends never list the database twice, which
     * would give zip two entries with the same name.
     */
    private void addFilesToZip() {
        mFilePathList = new ArrayList<String>();
        // Only the database yp_timekeeper.db is listed; its path is built under the data directory
        // the same way as the zip output path.
        String fn = "/data/" + context.getPackageName() + "/databases/yp_timekeeper.db";
        File sd = Environment.getDataDirectory();
        File file = new File(sd, fn);

        mFilePathList.add(file.getAbsolutePath());
    }

    /**
     * Writes every path in mFilePathList into one zip at outputFile. Each entry is named by the
     * last path segment only, so /data/data/<package>/databases/yp_timekeeper.db becomes the entry
     * yp_timekeeper.db. Two inputs with the same file name would give a duplicate entry, which
     * ZipOutputStream rejects with a ZipException. Any failure is printed, logged and rethrown as
     * an unchecked exception, so callers can tell that no zip was written.
     */
    private void zip(String outputFile) {
        // Bytes are copied through a 2048-byte buffer, at most that many per read. A 5000-byte
        // file, for example, can take reads of 2048, 2048 and 904 bytes before read returns -1.
        final int BUFFER = 2048;
        BufferedInputStream origin = null;
        FileOutputStream dest = null;
        ZipOutputStream out = null;

        try {
            dest = new FileOutputStream(outputFile);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < mFilePathList.size(); i++) {
                FileInputStream fi = new FileInputStream(mFilePathList.get(i));
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(mFilePathList.get(i).
                        substring(mFilePathList.get(i).lastIndexOf("/") + 1));
                // putNextEntry closes the previous entry, if one is open, before starting this
                // one.
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                // Each input is closed and its variable cleared at once, so the finally block does
                // not close it again. An exception in the middle of a file leaves origin set for
                // the finally to close.
                origin.close();
                origin = null;
            }
            // Closing out writes the zip's central directory and closes the buffered stream and
            // dest beneath it. Setting it to null keeps the finally from closing it again, and the
            // later close of dest has no further effect.
            out.close();
            out = null;
        } catch (Exception e) {
            e.printStackTrace();
            Debugger.logD("zip " + e.getMessage());
            throw new IllegalStateException("zip " + e.getMessage(), e);
        } finally {
            // Runs after success and failure alike; any of the three may be null by this point.
            closeQuietly(origin);
            closeQuietly(out);
            closeQuietly(dest);
        }
    }

    /**
     * Closes the stream when it is not null and swallows any exception from close, so cleanup in a
     * finally block never replaces the exception already in flight.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Listener for the upload screens: onSend(true) for each success, onError with the server's
     * message for each failure.
     */
    public interface OnRequestEnding extends HttpRequestListener {
        void onError(String errorMessage);
        void onSend(boolean status);
        /**
         * Every success becomes onSend(true), including an upload's nothing-to-sync report; the
         * message and source are dropped.
         */
        default void onSuccess(String source, String message) { onSend(true); }
        /**
         * Only the message reaches onError. The status code and source are dropped, so failures
         * from different request types look alike.
         */
        default void onFailure(int statusCode, String errorMessage, String source) { onError(errorMessage); }
        /**
         * Spinner, start, finish and progress callbacks do nothing by default, so an
         * implementation needs only onError and onSend.
         */
        default void showSpinner(boolean show, String source) { }
        default void onStart(String source) { }
        default void onFinish(String source) { }
        default void onUpdate(int downloaded, int totalSize, String source) { }
    }

    /**
     * onRequestStart with the source key of each request; onRequestComplete with its reply or
     * error message.
     */
    public interface OnRequestListener extends HttpRequestListener {
        void onRequestStart(String requestMessage);
        void onRequestComplete(String requestMessage);
        /**
         * onStart forwards the source key, so onRequestStart receives strings such as "leave" or
         * "schedule".
         */
        default void onStart(String source) { onRequestStart(source); }
        /**
         * onRequestComplete receives the message: the JSON reply for the forwarding methods, an
         * empty string after a successful upload, or the nothing-to-sync text.
         */
        default void onSuccess(String source, String message) { onRequestComplete(message); }
        /**
         * Failures arrive through the same onRequestComplete as successes, so the two can be told
         * apart only by the text.
         */
        default void onFailure(int statusCode, String errorMessage, String source) { onRequestComplete(errorMessage); }
        default void showSpinner(boolean show, String source) { }
        /**
         * Finish, spinner and progress calls do nothing by default, so completion is signalled
         * only through onRequestComplete.
         */
        default void onFinish(String source) { }
        default void onUpdate(int downloaded, int totalSize, String source) { }
    }
}
