/*
 * Screen for applying for, or editing, one employee's work-on-holiday request, with file
 * attachments. onCreate takes the employee and an optional existing record from the intent, wires
 * the views, then fills the form: an existing record (id above zero) shows its values, a new one
 * defaults to today. Files chosen through the attach dialog return in onActivityResult, are
 * size-checked and gathered in attachmentArrayList behind an AttachmentAdapter. Save runs
 * validateForm, which also caches the parsed inputs, and then saveWorkOnHoliday, which writes the
 * attachments and the record under one timestamp reference number and closes the screen with
 * RESULT_OK.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.drarovik.timekeeperusls.Adapters.AttachmentAdapter;
import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.DialogFragments.AttachOptionDialog;
import com.drarovik.timekeeperusls.Models.Attachment;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.DeviceSettings;
import com.drarovik.timekeeperusls.Models.Holiday;
import com.drarovik.timekeeperusls.Models.WorkOnHoliday;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CreateHolidayActivity extends BaseActivity implements AttachmentAdapter.OptionClickListener, AttachmentAdapter.ItemSelectListener {

    private Context context;
    private EditText etDate;
    private EditText etHours;
    private EditText etMinutes;
    private EditText etReason;
    private TextView tvEmployee;
    private Button btnSave;
    private Button btnAttachment;
    private CheckBox cbApplyOffsetHours;
    private RecyclerView rvAttachment;
    private TextView tvFileSize;
    private AttachmentAdapter attachmentAdapter;

    private DatePickerDialog.OnDateSetListener onDateSetListener;
    /**
     * Holds the last chosen date; it seeds the date picker and is moved to the stored date when an
     * existing record is loaded.
     */
    private Calendar calendar = Calendar.getInstance();
    private Date date;
    /**
     * Replaced by the intent's parcelable when editing; otherwise a fresh record whose id decides
     * the title, the duplicate check and the audit action.
     */
    private WorkOnHoliday workOnHoliday = new WorkOnHoliday();
    private String hoursStr, reason;
    private int minutes;
    private int employeeId;
    private String employeeName;
    private ArrayList<String> cameraPath;
    private Uri cameraFiles;
    private String takenPhotoPath;
    private ArrayList<Attachment> attachmentArrayList = new ArrayList<>();
    private String referenceNo;

    /**
     * Request codes that tell onActivityResult which flow returned; gallery and storage share
     * CODE_GALLERY_REQUEST because both return a content Uri.
     */
    private final int CAMERA = 997;
    private final int CODE_GALLERY_REQUEST = 999;
    private final int OPEN_CAMERA_ACTIVITY = 998;

    private DeviceSettings deviceSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holiday_creation);
        context = this;

        Intent intent = getIntent();
        if (intent != null) {
            // A missing EMPLOYEE_ID becomes 0, which then goes into the duplicate query and the
            // saved record.
            employeeId = intent.getIntExtra("EMPLOYEE_ID", 0);
            employeeName = intent.getStringExtra("EMPLOYEE_NAME");

            if (intent.hasExtra("SELECTED_WORKONHOLIDAY")) {
                workOnHoliday = intent.getParcelableExtra("SELECTED_WORKONHOLIDAY");
            }
        }
        // initializeUI has to run before loadForm, because loadForm writes into the views found
        // there and reads deviceSettings parsed there.
        initializeUI();

        loadForm();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void initializeUI() {
        tvEmployee = findViewById(R.id.tvEmployee);
        tvFileSize = findViewById(R.id.tvFileSize);
        etHours = findViewById(R.id.etHours);
        etMinutes = findViewById(R.id.etMinutes);
        etReason = findViewById(R.id.etReason);
        btnSave = findViewById(R.id.btnSaveWorkOnHoliday);
        rvAttachment = findViewById(R.id.rvAttachment);
        btnAttachment = findViewById(R.id.btnAttachment);
        cbApplyOffsetHours = findViewById(R.id.cbApplyOffsetHours);

        setTitle();
        initializeDateEditText();

        // validateForm caches hoursStr, minutes and reason in fields, so saveWorkOnHoliday is only
        // ever called after it has returned true.
        btnSave.setOnClickListener(view -> {
            if (validateForm()) {
                saveWorkOnHoliday();
            }
        });

        btnAttachment.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("ACTIVITY_NAME", "CREATE_HOLIDAY");
            AttachOptionDialog attachOptionDialog = new AttachOptionDialog();
            attachOptionDialog.setArguments(bundle);
            attachOptionDialog.show(getSupportFragmentManager(), "OPTION");
        });

        // Device settings are stored as JSON under DEVICE_SETTINGS in the default shared
        // preferences; an empty string leaves deviceSettings null, which hides the offset
        // checkbox.
        String settingsResult =  PreferenceManager.getDefaultSharedPreferences(context).getString("DEVICE_SETTINGS", "");
        if (!settingsResult.equals("")){
            deviceSettings = new Gson().fromJson(settingsResult, DeviceSettings.class);
        }
        if (deviceSettings != null && deviceSettings.isOvertimeCompensation()){
            cbApplyOffsetHours.setVisibility(View.VISIBLE);
        }else{
            cbApplyOffsetHours.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the choice made in AttachOptionDialog; a FILE_TYPE other than the three known
     * values starts nothing.
     */
    public void onFilterDone(Bundle bundle) {
        String option = bundle.getString("FILE_TYPE");
        switch (option) {
            case "CAMERA":
                openCamera();
                break;
            case "GALLERY":
                openGallery();
                break;
            case "STORAGE":
                openStorage();
                break;
        }
    }


    /*

        Create new work on holiday

     */

    private void openCamera() {
        // Only on KitKat is the system capture intent used directly; every other version goes to
        // CameraActivity, which returns a list of file paths.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            try {
                takePhoto();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            startActivityForResult(new Intent(context, CameraActivity.class), OPEN_CAMERA_ACTIVITY);
        }
    }

    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, CODE_GALLERY_REQUEST);
    }

    public void openStorage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, CODE_GALLERY_REQUEST);
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFiles);
        startActivityForResult(intent, CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Turns the returned content Uri into a file path through the MediaStore DATA column; any
        // failure in that lookup or in adding the file shows the Failed dialog.
        if (requestCode == CODE_GALLERY_REQUEST && resultCode == RESULT_OK && data != null) {
            try {
                Uri selectedImageUri = data.getData();
                String[] projection = {MediaStore.MediaColumns.DATA};
                Cursor cursor = context.getContentResolver().query(selectedImageUri, projection, null, null, null);
                String fileName;
                try {
                    cursor.moveToFirst();
                    int column_index = cursor.getColumnIndex(projection[0]);
                    fileName = cursor.getString(column_index);
                } finally {
                    // Closed in finally so the cursor is released even when reading the column
                    // throws.
                    cursor.close();
                }

                // Utility.maxSizeFile decides the per-file limit; an oversized file gets a warning
                // and is not added.
                if (Utility.maxSizeFile(fileName)){
                    Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "", getSupportFragmentManager());
                }else{
                    addAttachment(fileName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utility.setMessageDialog("Failed", "Unable to attach the selected file", "", getSupportFragmentManager());
            }
        } else if (requestCode == CAMERA && resultCode == RESULT_OK && data != null) {
            try {
                cameraFiles = data.getData();
                takenPhotoPath = Utility.getCameraPathFromURI(context, cameraFiles);
                if (Utility.maxSizeFile(takenPhotoPath)){
                    Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "", getSupportFragmentManager());
                }else{
                    addAttachment(takenPhotoPath);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == OPEN_CAMERA_ACTIVITY && resultCode == RESULT_OK && data != null) {
            try {
                cameraPath = data.getStringArrayListExtra("result");
                // Each path is checked on its own, so one oversized photo shows a warning while
                // the others are still attached.
                for (String path : cameraPath) {
                    if (Utility.maxSizeFile(path)){
                        Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "", getSupportFragmentManager());
                    }else{
                        addAttachment(path);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an Attachment from the path and appends it, then rebuilds the adapter and layout
     * manager on each call rather than notifying the existing adapter.
     */
    private void addAttachment(String fileName) {
        Attachment attachment = new Attachment();
        attachment.setFilePath(fileName);
        attachment.setFileName(Utility.getName(fileName));
        attachment.setFileType(Utility.getMimeType(fileName));
        attachmentArrayList.add(attachment);

        rvAttachment.setLayoutManager(new LinearLayoutManager(context));
        attachmentAdapter = new AttachmentAdapter(context, attachmentArrayList);
        attachmentAdapter.setClickListener(this);
        attachmentAdapter.setOptionListener(this);
        rvAttachment.setAdapter(attachmentAdapter);
    }

    @Override
    public void onSelectClick(View view, Attachment attachment) {
        Utility.viewImage(attachment, context);
    }

    @Override
    public void onOptionClick(View view, final Attachment attachment, final int position) {
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenu().add(Menu.NONE, 1, 1, "View");
        popupMenu.getMenu().add(Menu.NONE, 2, 2, "Delete");
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        Utility.viewImage(attachment, context);
                        break;
                    case 2:
                        deleteSelected(attachment);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Finds the first attachment with the same file name and removes only that one, so two files
     * sharing a name are told apart only by their order; an unmatched name changes nothing.
     */
    private void deleteSelected(Attachment attachment) {
        int index = -1;
        for (int i = 0; i < attachmentArrayList.size(); i++) {
            if (attachment.getFileName().equals(attachmentArrayList.get(i).getFileName())) {
                index = i;
                break;
            }
        }
        if (index == -1) return;
        attachmentArrayList.remove(index);
        attachmentAdapter.notifyItemRemoved(index);
    }


    private void setTitle() {
        setTitle(workOnHoliday.getId() > 0 ? "Edit Work on Holiday" : "Apply for Work on Holiday");
    }

    private void initializeDateEditText() {
        etDate = findViewById(R.id.etDate);
        // Re-enables the field that the click handler disabled, so the field stays disabled only
        // while the picker is showing.
        this.onDateSetListener = (datePicker, year, month, day) -> {
            calendar.set(year, month, day);
            date = calendar.getTime();
            etDate.setText(DateToString.formFormat(date));
            etDate.setEnabled(true);
        };
        etDate.setOnClickListener(view -> {
            // Disabling the field while the dialog is up stops repeated taps from opening several
            // pickers; cancelling the dialog enables it again.
            etDate.setEnabled(false);
            DatePickerDialog result = new DatePickerDialog(context, onDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            result.show();

            result.setOnCancelListener(dialog -> etDate.setEnabled(true));
        });
    }


    /**
     * Checks run in order and stop at the first failure, each showing its own dialog: empty hours,
     * empty minutes, minutes above 59, empty reason, an already synced record, an existing request
     * for the same date, and a date that is not a holiday.
     */
    private boolean validateForm() {
        hoursStr = etHours.getText().toString();
        if (hoursStr.isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter hours", "", getSupportFragmentManager());
            return false;
        }

        String minutesStr = etMinutes.getText().toString();
        if (minutesStr.isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter minutes", "", getSupportFragmentManager());
            return false;
        }

        minutes = Integer.parseInt(minutesStr);
        if (minutes > 59) {
            Utility.setMessageDialog("Failed", "Invalid minutes", "", getSupportFragmentManager());
            return false;
        }

        reason = etReason.getText().toString();
        if (reason.isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter reason", "", getSupportFragmentManager());
            return false;
        }

        // A record that has been synced cannot be changed from this screen.
        if (workOnHoliday.isSync()) {
            Utility.setMessageDialog("Failed", getResources().getString(R.string.unable_to_edit), "", getSupportFragmentManager());
            return false;
        }

        /* CHECK EXISTING RECORDS */
        String query = "SELECT COUNT(date) AS count FROM workOnHoliday WHERE date = '" + DateToString.dbFormat(date) + "' AND employeeId = " + employeeId + " AND id != " + workOnHoliday.getId();
        // Counts this employee's requests on the same date, leaving out the record being edited,
        // so editing a record without changing its date does not count as a duplicate.
        if (WorkOnHoliday.count(context, query) > 0) {
            Utility.setMessageDialog("Failed", getString(R.string.already_requested_message), "", getSupportFragmentManager());
            return false;
        }


        /* CHECK THE DATE IF IT IS A HOLIDAY */
        boolean isSpecialDay = false;
        // Only holidays of the signed-in user's company are considered.
        String where = "WHERE  company_id = " + UserSession.getCompanyId(context);
        ArrayList<Holiday> holidayList = Holiday.read(context, where);
        for (Holiday item : holidayList) {
            String dateString = DateToString.dbQuery(date);

            // Because && binds tighter than ||, this reads as (yearly and same characters 5 to 9,
            // the month-day part of a date string in year-month-day form) or (not yearly and the
            // whole date string equal); yearly holidays repeat every year, one-off holidays match
            // one exact date.
            if (dateString.substring(5, 10).equals(item.getDate().substring(5, 10)) && item.isYearly() || !item.isYearly() && dateString.equals(item.getDate())) {
                isSpecialDay = true;
                break;
            }
        }
        if (!isSpecialDay) {
            Utility.setMessageDialog("Failed", context.getString(R.string.this_date_is_not_holiday), "", getSupportFragmentManager());
            return false;
        }


        return true;
    }

    private void saveWorkOnHoliday() {
        DbAdapter db = new DbAdapter(context);
        db.open();

        // Minutes become a fraction of an hour: (m * 100 / 60) / 100 equals m / 60, so 2 hours and
        // 30 minutes gives 3000 / 60 = 50, then 0.5, stored as 2.5.
        double hours = Integer.parseInt(hoursStr);
        double mins = minutes;

        mins = (mins * 100) / 60;
        mins = mins / 100;
        hours = hours + mins;

        // Every save resets the reviewer, recommender and approver fields to empty strings and the
        // three status fields to the text "null", so an edited request goes back to an unreviewed
        // state.
        workOnHoliday.setEmployeeId(employeeId);
        workOnHoliday.setEmployeeName(employeeName);
        workOnHoliday.setDate(date);
        workOnHoliday.setHours(hours);
        workOnHoliday.setReason(reason);
        workOnHoliday.setSync(false);
        workOnHoliday.setDateRequestedString(DateToString.dateTimeFormat2(new Date()));
        workOnHoliday.setReviewedBy("");
        workOnHoliday.setReviewStatus("null");
        workOnHoliday.setReviewedStatus("");
        workOnHoliday.setReviewedRemarks("");
        workOnHoliday.setReviewedDate("");
        workOnHoliday.setRecommendedBy("");
        workOnHoliday.setRecommendStatus("null");
        workOnHoliday.setRecommendedStatus("");
        workOnHoliday.setRecommendedRemarks("");
        workOnHoliday.setRecommendedDate("");
        workOnHoliday.setApprovedBy("");
        workOnHoliday.setApproveStatus("null");
        workOnHoliday.setApprovedStatus("");
        workOnHoliday.setApprovedRemarks("");
        workOnHoliday.setApprovedDate("");
        workOnHoliday.setIsOffsetHours(cbApplyOffsetHours.isChecked()?"true":"false");

        // A new timestamp reference on every save links the record to its attachments; on an edit
        // the loaded attachments are saved again below under this new reference.
        referenceNo = DateTimeHandler.getTimeStamp();
        workOnHoliday.setReferenceNo(referenceNo);

        long currentSize = 0;

        // The combined size of all attachments is summed before anything is written; for example,
        // files of 600000 and 500000 bytes reach 1100000, which is at or above 1000000, so the
        // save stops with nothing stored and the database closed.
        for (Attachment attachment : attachmentArrayList) {
            currentSize += Utility.getFileSize(attachment.getFilePath());
            if (currentSize >= 1000000){
                Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "", getSupportFragmentManager());
                db.close();
                return;
            }
        }
        for (Attachment attachment : attachmentArrayList) {
            attachment.setFileName(attachment.getFileName());
            attachment.setFilePath(attachment.getFilePath());
            attachment.setFileType(attachment.getFileType());
            attachment.setReferenceNo(referenceNo);
            attachment.setSynced(false);
            attachment.save(db);
        }

        // The audit log entry is written only when the record save reports success, but the screen
        // closes with RESULT_OK either way.
        if (workOnHoliday.save(context, db)) {
            AuditLog.saveAuditLog(context, "WORK ON HOLIDAY", workOnHoliday.getId() > 0 ? "EDIT" : "CREATE", "SUCCESS", employeeName);
        }
        setResult(RESULT_OK);
        finish();
        db.close();
    }

     /*

        Load existing work on holiday

     */

    private void readAttachments() {
        DbAdapter db = new DbAdapter(context);
        db.open();
        // Loads attachments saved with this record's reference number into the shared attachment
        // list.
        attachmentArrayList = Attachment.read(" WHERE reference_no = '" + workOnHoliday.getReferenceNo() + "'", db);
        rvAttachment.setLayoutManager(new LinearLayoutManager(context));
        attachmentAdapter = new AttachmentAdapter(context, attachmentArrayList);
        attachmentAdapter.setClickListener(this);
        attachmentAdapter.setOptionListener(this);
        rvAttachment.setAdapter(attachmentAdapter);
        db.close();
    }


    private void loadForm() {
        tvEmployee.setText(employeeName);
        // An id above zero means an existing record is being edited; its date, reason, hours,
        // offset flag and attachments are loaded.
        if (workOnHoliday.getId() > 0) {
            date = workOnHoliday.getDate();
            calendar.setTime(date);
            etReason.setText(workOnHoliday.getReason());

            // Reverses the save conversion: 2.5 gives hrs 2 and a fraction of 0.5, and 0.5 * 100 *
            // 60 / 100 = 30 minutes; rounding absorbs floating-point error in the fraction.
            double hours = workOnHoliday.getHours();
            int hrs = (int) hours;
            double min = hours - hrs;

            min = min * 100;
            min = min * 60;
            min = min / 100;
            int mins = (int) Math.round(min);
            etMinutes.setText("" + mins);
            etHours.setText("" + hrs);

            // The checkbox stays hidden for a record whose offset flag is null, even when overtime
            // compensation is turned on.
            if (deviceSettings != null && deviceSettings.isOvertimeCompensation() && workOnHoliday.getIsOffsetHours() != null){
                cbApplyOffsetHours.setVisibility(View.VISIBLE);
                cbApplyOffsetHours.setChecked(workOnHoliday.getIsOffsetHours().equals("true"));
            }else{
                cbApplyOffsetHours.setVisibility(View.GONE);
            }

            // A synced record is shown read-only: save, attach and the file-size note are hidden.
            btnSave.setVisibility(workOnHoliday.isSync() ? View.GONE : View.VISIBLE);
            btnAttachment.setVisibility(workOnHoliday.isSync() ? View.GONE : View.VISIBLE);
            tvFileSize.setVisibility(workOnHoliday.isSync() ? View.GONE : View.VISIBLE);

            readAttachments();
        } else {
            // A new request starts on the calendar's current time, which is today until the user
            // picks a date.
            date = calendar.getTime();
        }
        etDate.setText(DateToString.formFormat(date));
    }
}
