/*
 * Maps rows of the local attachment table (file name, path, type, reference number and a sync
 * flag) to objects, with Parcelable support so an instance can pass between Android components.
 * read and save work on a DbAdapter the caller has already opened, so opening and closing that
 * connection is the caller's job. delete and convertSyncStatus open and close their own connection
 * from a Context. Rows are matched to instances by the id column, which save never writes, so an
 * inserted row takes whatever id the table gives it. Every database method catches its exceptions
 * and logs them instead of throwing.
 */
package com.drarovik.timekeeperusls.Models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.Utils.Converter;
import com.drarovik.timekeeperusls.Utils.Debugger;

import java.util.ArrayList;

public class Attachment implements Parcelable {
    private int id;
    private String fileName;
    private String filePath;
    private String fileType;
    private String referenceNo;
    /**
     * Stored in the integer column is_synced; save writes it through Converter.BooleanToInt and
     * read turns it back through Converter.ObjectToBoolean.
     */
    private boolean isSynced;

    public Attachment() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public boolean isSynced() {
        return isSynced;
    }

    public void setSynced(boolean synced) {
        isSynced = synced;
    }

    /**
     * Removes the row whose id equals this instance's id; if no row matches, nothing is deleted
     * and no error is reported.
     */
    public void delete(Context context) {
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            db.getDb().delete(
                    "attachment",
                    "id = ?",
                    new String[] { String.valueOf( getId()) }
            );
            db.close();
        } catch (Exception e) {
            Debugger.logD("delete " + e.getMessage());
        }
    }

    /**
     * query is appended right after the table name with no space added, so it must begin with one.
     * For example, " WHERE reference_no = 'A1'" yields SELECT * FROM attachment WHERE reference_no
     * = 'A1'. A null query selects every row. The db must already be open, and it stays open
     * afterwards.
     */
    public static ArrayList<Attachment> read(String query, DbAdapter db) {
        ArrayList<Attachment> results = new ArrayList<>();

        try {
            String selectQuery;
            if (query != null)
                selectQuery = "SELECT * FROM attachment" + query;
            else
                selectQuery = "SELECT * FROM attachment";

            Cursor cursor = db.getDb().rawQuery(selectQuery, null);
            // moveToFirst returns false for an empty result, so the list comes back empty instead
            // of reading from an invalid cursor position.
            if (cursor.moveToFirst()) {
                do {
                    Attachment attachment = new Attachment();
                    attachment.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    attachment.setFileName(
                            cursor.getString(
                                    cursor.getColumnIndex("file_name")
                            )
                    );

                    attachment.setFilePath(
                            cursor.getString(
                                    cursor.getColumnIndex("file_path")
                            )
                    );

                    attachment.setFileType(
                            cursor.getString(
                                    cursor.getColumnIndex("file_type")
                            )
                    );

                    attachment.setReferenceNo(
                            cursor.getString(
                                    cursor.getColumnIndex("reference_no")
                            )
                    );

                    attachment.setSynced(
                            Converter.ObjectToBoolean(cursor, "is_synced")
                    );

                    results.add(attachment);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            // Rows added before the failure remain in the returned list.
            Debugger.logD("Attachment read " + e.getMessage());
        }

        return results;
    }

    /**
     * Inserts a new row with every field except id, using the caller's open connection. Returns
     * true only when insertOrThrow succeeded, and false after logging any failure the insert
     * raises.
     */
    public boolean save(DbAdapter db) {
        boolean result = false;
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("file_name", getFileName());
            initialValues.put("file_path", getFilePath());
            initialValues.put("file_type", getFileType());
            initialValues.put("reference_no", getReferenceNo());
            initialValues.put("is_synced", Converter.BooleanToInt(isSynced()));

            db.getDb().insertOrThrow(
                    "attachment",
                    null,
                    initialValues
            );
            result = true;
        } catch (Exception e) {
            Debugger.logD("Attachment save : " + e.toString());
        }
        return result;
    }

    /**
     * Sets is_synced to 1 for the row with this instance's id, opening and closing its own
     * connection. The in-memory isSynced field is left unchanged. A true result means only that no
     * exception occurred, even if no row matched.
     */
    public boolean convertSyncStatus(Context context) {
        boolean result = false;
        try {
            DbAdapter db = new DbAdapter(context);
            db.open();
            ContentValues initialValues = new ContentValues();
            initialValues.put("is_synced", "1");
            db.getDb().update(
                    "attachment",
                    initialValues,
                    "id = ?",
                    new String[] { String.valueOf(getId()) }
            );
            db.close();
            result = true;
        } catch (Exception e) {
            Debugger.logD("convertSyncStatus " + e.getMessage());
        }
        return result;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with the boolean carried as
     * one byte: 0 is false and any other value is true. Changing one order without the other would
     * mix up the fields.
     */
    protected Attachment(Parcel in) {
        id = in.readInt();
        fileName = in.readString();
        filePath = in.readString();
        fileType = in.readString();
        referenceNo = in.readString();
        isSynced = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeString(fileType);
        dest.writeString(referenceNo);
        dest.writeByte((byte) (isSynced ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
