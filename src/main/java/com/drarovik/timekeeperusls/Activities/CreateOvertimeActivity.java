/*
 * Form screen for creating or editing one employee's overtime request, with file attachments.
 * onCreate reads the employee and an optional existing Overtime from the launching intent, then
 * initializeUI wires the views and loadForm fills them; a positive overtime id means edit mode and
 * also loads stored attachments by reference number. Attachments come from the camera, gallery or
 * storage through onActivityResult and collect in attachmentArrayList, which the adapter displays
 * and the popup can delete from. Saving runs validateForm, which checks each field and rejects
 * duplicate dates, then saveOvertime, which stores new attachments and the overtime and finishes
 * with RESULT_OK.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.drarovik.timekeeperusls.Models.Overtime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CreateOvertimeActivity  extends BaseActivity implements
        AttachmentAdapter.OptionClickListener,
        AttachmentAdapter.ItemSelectListener {

    /**
     * Set to this activity in onCreate before any other method runs; every dialog, database
     * adapter and preference lookup below uses it.
     */
    private Context context;
    private TextView tvEmployee;
    private EditText etDate;
    private EditText etHours;
    private EditText etMinutes;
    private EditText etReason;
    private EditText etRemarks;
    private CheckBox cbApplyOTCompensation;
    private Button btnSave;
    private Button btnAttachment;
    private RecyclerView rvAttachment;
    private TextView tvFileSize;


    /**
     * Links this overtime to its attachment rows; assigned in saveOvertime and written to every
     * newly stored attachment.
     */
    private String referenceNo;
    private int employeeId;
    private String employeeName;
    /**
     * Chosen overtime date: today for a new request, the stored date when editing, or whatever the
     * date picker last set.
     */
    private Date date;
    /**
     * Kept as text until saveOvertime parses it; validateForm only checks that it is not empty.
     */
    private String hoursStr;
    /**
     * Parsed in validateForm, where values above 59 are rejected before saving.
     */
    private int minutes;
    private String reason;
    private String remarks;

    private AttachmentAdapter attachmentAdapter;

    /**
     * Request code for the system capture intent used only on the KitKat path; 998 and 999 below
     * are the other two codes onActivityResult distinguishes.
     */
    private final int CAMERA = 997;
    private Uri cameraFiles;
    private String takenPhotoPath;

    /**
     * Shared by the date picker and loadForm: loadForm moves it to a stored date so the picker
     * opens on that day, and the picker writes the chosen day back into it.
     */
    private Calendar calendar = Calendar.getInstance();

    private DatePickerDialog.OnDateSetListener onDateSetListener;

    /**
     * Every attachment shown on screen, both rows read from the database (id above zero) and new
     * files picked this session; the adapter is always built over this same list.
     */
    private ArrayList<Attachment> attachmentArrayList = new ArrayList<>();

    /**
     * Null when no settings JSON is stored, in which case the compensation checkbox stays hidden.
     */
    private DeviceSettings deviceSettings;

    /**
     * Shared by the gallery picker and the storage picker, so both results are resolved the same
     * way in onActivityResult.
     */
    private final int CODE_GALLERY_REQUEST = 999;
    private final int OPEN_CAMERA_ACTIVITY = 998;

    /**
     * A blank Overtime means a new request; it is replaced by the parcelable from the intent when
     * editing.
     */
    private Overtime overtime = new Overtime();

    /**
     * Intent extras must be read before initializeUI and loadForm, since the title, visibility of
     * buttons and form values all depend on employeeId, employeeName and overtime.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overtime_creation);
        context = this;
        Intent intent = getIntent();
        if (intent != null) {
            employeeId = intent.getIntExtra("EMPLOYEE_ID", 0);
            employeeName = intent.getStringExtra("EMPLOYEE_NAME");

            if (intent.hasExtra("SELECTED_OVERTIME")){
                overtime = intent.getParcelableExtra("SELECTED_OVERTIME");
            }
        }

        initializeUI();
        loadForm();
    }

    /**
     * Makes the toolbar up arrow behave like the back button; returning true reports the
     * navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Binds the views, sets the title, prepares the date field and button listeners, then decides
     * from stored device settings whether the overtime compensation checkbox is offered. Any
     * exception is only logged, leaving later views unbound.
     */
    private void initializeUI(){
        try {
            this.tvEmployee = (TextView) findViewById(R.id.tvEmployee);
            this.tvFileSize = (TextView) findViewById(R.id.tvFileSize);
            this.etHours = (EditText) findViewById(R.id.etHours);
            this.etMinutes = (EditText) findViewById(R.id.etMinutes);
            this.etReason = (EditText) findViewById(R.id.etReason);
            this.etRemarks = (EditText) findViewById(R.id.etRemarks);
            this.btnSave = (Button) findViewById(R.id.btnSaveOvertime);
            this.rvAttachment = (RecyclerView) findViewById(R.id.rvAttachment);
            this.btnAttachment = (Button) findViewById(R.id.btnAttachment);
            this.cbApplyOTCompensation = (CheckBox) findViewById(R.id.cbApplyOTCompensation);

            this.setTitle();
            this.initializeDateEditText();

            this.btnSave.setOnClickListener(view -> this.validateForm());

            this.btnAttachment.setOnClickListener((view) -> {
                Bundle extras = new Bundle();
                extras.putString("ACTIVITY_NAME", "CREATE_OVERTIME");

                AttachOptionDialog attachOptionDialog = new AttachOptionDialog();
                attachOptionDialog.setArguments(extras);
                attachOptionDialog.show(getSupportFragmentManager(), "OPTION");
            });

            // Device settings are read as JSON from default shared preferences under
            // DEVICE_SETTINGS; an empty string means nothing was stored and skips parsing.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String deviceSettingsJson = sharedPreferences.getString("DEVICE_SETTINGS", "");
            if (!deviceSettingsJson.equals("")) {
                Gson gson = new Gson();
                deviceSettings = gson.fromJson(deviceSettingsJson, DeviceSettings.class);
            }

            if(deviceSettings != null && deviceSettings.isOvertimeCompensation()){
                this.cbApplyOTCompensation.setVisibility(View.VISIBLE);
            }else{
                this.cbApplyOTCompensation.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Debugger.logD("initializeUI " + e.getMessage());
        }
    }

    /**
     * Receives the attachment source chosen in the option dialog as FILE_TYPE and starts the
     * matching picker; a value other than CAMERA, GALLERY or STORAGE does nothing.
     */
    public void onFilterDone(Bundle bundle) {
        switch (bundle.getString("FILE_TYPE")) {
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
    /**
     * On API 19 exactly, the system image capture intent is used; every other version opens
     * CameraActivity, which returns a list of paths under the "result" extra.
     */
    private void openCamera() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            try {
                takePhoto();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(context, CameraActivity.class);
            startActivityForResult(intent, OPEN_CAMERA_ACTIVITY);
        }
    }

    /**
     * ACTION_PICK limited to images; the result arrives as a content Uri.
     */
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, CODE_GALLERY_REQUEST);
    }

    /**
     * ACTION_GET_CONTENT with any MIME type, sharing the gallery request code and result handling.
     */
    public void openStorage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, CODE_GALLERY_REQUEST);
    }

    /**
     * Passes cameraFiles as the output location and waits for the CAMERA request code.
     */
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFiles);
        startActivityForResult(intent, CAMERA);
    }

    /**
     * Each branch turns a picker result into file paths, rejects any file Utility.maxSizeFile
     * flags with the 1 MB warning, and adds the rest through addAttachment. For gallery and
     * storage results the path comes from the MediaStore DATA column of the returned Uri; for the
     * KitKat camera it comes from Utility.getCameraPathFromURI; for CameraActivity each returned
     * path is checked separately, so one oversized photo does not block the others.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CODE_GALLERY_REQUEST && resultCode == RESULT_OK && data != null) {
            try {
                Uri selectedFile = data.getData();
                String[] project = {MediaStore.Images.Media.DATA};
                Cursor cursor = context.getContentResolver().query(selectedFile, project, null, null, null);
                String path;
                try {
                    // The cursor is closed in finally so it is released even when reading the
                    // column throws; the outer catch then shows the failure dialog.
                    cursor.moveToFirst();
                    path = cursor.getString(cursor.getColumnIndex(project[0]));
                } finally {
                    cursor.close();
                }

                if (Utility.maxSizeFile(path)) {
                    Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB",
                            "", getSupportFragmentManager());
                } else {
                    addAttachment(path);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Utility.setMessageDialog("Failed", "Unable to attach the selected file", "", getSupportFragmentManager());
            }
        } else if (requestCode == CAMERA && resultCode == RESULT_OK && data != null) {
            try {
                cameraFiles = data.getData();
                takenPhotoPath = Utility.getCameraPathFromURI(context, cameraFiles);

                if(Utility.maxSizeFile(takenPhotoPath)){
                    Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB",
                            "", getSupportFragmentManager());
                }else{
                    addAttachment(takenPhotoPath);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == OPEN_CAMERA_ACTIVITY && resultCode == RESULT_OK && data != null) {
            try {
                cameraPath = data.getStringArrayListExtra("result");
                for (String path : cameraPath) {

                    if(Utility.maxSizeFile(path)){
                        Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB",
                                "", getSupportFragmentManager());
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
     * Builds an Attachment from the path, with name and MIME type derived by Utility, appends it,
     * and rebuilds the layout manager and adapter over the whole list so the RecyclerView shows
     * every attachment, including the new one.
     */
    private void addAttachment(String path){

        Attachment attachment = new Attachment();
        attachment.setFilePath(path);
        attachment.setFileName(Utility.getName(path));
        attachment.setFileType(Utility.getMimeType(path));

        this.attachmentArrayList.add(attachment);

        rvAttachment.setLayoutManager(new LinearLayoutManager(context));
        attachmentAdapter = new AttachmentAdapter(context, attachmentArrayList);
        attachmentAdapter.setClickListener(this);
        attachmentAdapter.setOptionListener(this);
        rvAttachment.setAdapter(attachmentAdapter);
    }

    /**
     * Paths returned by CameraActivity, filled in onActivityResult.
     */
    private ArrayList<String> cameraPath;

    /**
     * Tapping an attachment row opens it for viewing.
     */
    @Override
    public void onSelectClick(View view, Attachment attachment) {
        Utility.viewImage(attachment, context);
    }

    /**
     * Shows a popup for one attachment whose item ids select the action: 1 views the file, 2
     * deletes it from the list.
     */
    @Override
    public void onOptionClick(View view, Attachment attachment, int pos) {
        PopupMenu popup = new PopupMenu(context, view);
        popup.getMenu().add(Menu.NONE, 1, 1, "View");
        popup.getMenu().add(Menu.NONE, 2, 2, "Delete");
        popup.show();

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                switch (id)
                {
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
     * Finds the attachment by file name, so with two files of the same name the first match in the
     * list is the one removed.
     */
    private void deleteSelected( Attachment attachment){

        int position = 0;
        for (int i = 0; i < attachmentArrayList.size(); i++) {
            if (attachment.getFileName().equals(attachmentArrayList.get(i).getFileName())){
                position = i;
                break;
            }
        }

        // A stored attachment is deleted from the table too, since save skips stored ones.
        if (attachmentArrayList.get(position).getId() > 0) attachmentArrayList.get(position).delete(context);
        attachmentArrayList.remove(position);
        attachmentAdapter.notifyItemRemoved(position);
    }

    /**
     * A positive overtime id means an existing record is being edited, which picks the title.
     */
    private void setTitle(){
        this.setTitle(overtime.getId() > 0 ? "Edit Overtime" : "Apply for Overtime");
    }

    /**
     * The date field opens a DatePickerDialog instead of taking typed text. The field is disabled
     * while the dialog is open so a second tap cannot open another one, and is enabled again when
     * a date is set or the dialog is cancelled.
     */
    private void initializeDateEditText() {

        this.etDate = (EditText) findViewById(R.id.etDate);

        this.onDateSetListener = (datePicker, year, month, dayOfMonth) -> {

            // Only year, month and day change; the calendar keeps its time of day, and getTime
            // then yields the date stored in the field.
            calendar.set(year, month, dayOfMonth);

            date = calendar.getTime();
            etDate.setText(DateToString.formFormat(date));
            etDate.setEnabled(true);
        };

        this.etDate.setOnClickListener(view -> {
            etDate.setEnabled(false);
            DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                    onDateSetListener, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));


            datePickerDialog.show();
            datePickerDialog.setOnCancelListener(dialogInterface -> etDate.setEnabled(true));
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a dialog: hours present,
     * minutes present and at most 59, reason and remarks present, record not yet synced, and no
     * other overtime on the same date. Only when all pass does saveOvertime run.
     */
    private void validateForm(){

        hoursStr = etHours.getText().toString();

        if(hoursStr.isEmpty()){
            Utility.setMessageDialog("Failed"
                    , "Please enter hours"
                    ,""
                    , getSupportFragmentManager());
            return;
        }

        String minutesStr = etMinutes.getText().toString();

        if(minutesStr.isEmpty()){
            Utility.setMessageDialog("Failed"
                    , "Please enter minutes"
                    ,""
                    , getSupportFragmentManager());
            return;
        }

        minutes = Integer.parseInt(minutesStr);

        if(minutes > 59){
            Utility.setMessageDialog("Failed"
                    , context.getString(R.string.invalid_min)
                    ,""
                    , getSupportFragmentManager());
            return;
        }

        reason    = etReason.getText().toString();
        if(reason.isEmpty()){
            Utility.setMessageDialog("Failed"
                    , "Please enter reason"
                    ,""
                    , getSupportFragmentManager());
            return;
        }

        remarks    = etRemarks.getText().toString();
        if(remarks.isEmpty()){
            Utility.setMessageDialog("Failed"
                    , "Please enter remarks"
                    ,""
                    , getSupportFragmentManager());
            return;
        }

        // A synced overtime cannot be changed from this screen; loadForm also hides the save
        // button for it.
        if (overtime.isSync()) {
            Utility.setMessageDialog("Failed"
                    , getResources().getString(R.string.unable_to_edit)
                    , ""
                    , getSupportFragmentManager());
            return;
        }

        // Counts other overtime rows for the same employee, date and company. Excluding the
        // current id lets an edit keep its own date without matching itself.
        String query = "SELECT COUNT(date) AS count FROM overtime WHERE date = '"
                + DateToString.dbFormat(date)
                + "' AND employeeId = "+employeeId
                + " AND id != "+overtime.getId()
                + " AND company_id = "+ UserSession.getCompanyId(context);

        if(Overtime.count(context, query) > 0){
            Utility.setMessageDialog("Failed"
                    , getString(R.string.already_requested_message)
                    , ""
                    , getSupportFragmentManager());
            return;
        }

        this.saveOvertime();
    }

    /**
     * Copies the form into the overtime and resets every review, recommend and approve field, so
     * an edited request returns to its unreviewed state and is marked unsynced. For example 2
     * hours and 30 minutes becomes 2 + 30 / 60 = 2.5 hours. Attachments are checked for total size
     * before anything is written, then new attachments and the overtime are saved with the same
     * adapter and the activity finishes.
     */
    private void saveOvertime(){

        DbAdapter dbAdapter = new DbAdapter(context);
        dbAdapter.open();

        //hours plus minutes converted to a decimal fraction of an hour (1 min = 1/60)
        double overtimeHours = Integer.parseInt(hoursStr) + (minutes * 100.0 / 60.0 / 100.0);

        this.overtime.setEmployeeId(employeeId);
        this.overtime.setEmployeeName(employeeName);
        this.overtime.setDate(date);
        this.overtime.setHours(overtimeHours);
        this.overtime.setReason(reason);
        this.overtime.setRemarks(remarks);
        this.overtime.setSync(false);
        this.overtime.setDateRequestedString(DateToString.dateTimeFormat2(new Date()));
        this.overtime.setReviewedBy("");
        this.overtime.setReviewStatus("null");
        this.overtime.setReviewedStatus("");
        this.overtime.setReviewedRemarks("");
        this.overtime.setReviewedDate("");
        this.overtime.setRecommendedBy("");
        this.overtime.setRecommendStatus("null");
        this.overtime.setRecommendedStatus("");
        this.overtime.setRecommendedRemarks("");
        this.overtime.setRecommendedDate("");
        this.overtime.setApprovedBy("");
        this.overtime.setApproveStatus("null");
        this.overtime.setApprovedStatus("");
        this.overtime.setApprovedRemarks("");
        this.overtime.setApprovedDate("");
        // Stored as the text "true" or "false"; loadForm compares against "true" when restoring
        // the checkbox.
        this.overtime.setIsOTCompensation(this.cbApplyOTCompensation.isChecked() ? "true" : "false");

        // A fresh timestamp is taken for a new overtime; an edit keeps its existing one. It links
        // attachments to this overtime through reference_no, which readAttachments queries by.
        referenceNo = overtime.getId() > 0 && overtime.getReferenceNo() != null ? overtime.getReferenceNo() : DateTimeHandler.getTimeStamp();
        this.overtime.setReferenceNo(referenceNo);

        // File sizes are summed across all attachments, so several small files can still exceed
        // the limit: 600,000 plus 450,000 bytes reaches 1,050,000 and stops the save before any
        // row is written.
        long totalSize = 0;

        for(Attachment attachment : attachmentArrayList) {
            totalSize += Utility.getFileSize(attachment.getFilePath());
            if(totalSize >= 1000000){
                Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB",
                        "", getSupportFragmentManager());
                dbAdapter.close();
                return;
            }
        }

        // Rows with an id above zero are already stored under this reference number and are
        // skipped; only new attachments are inserted.
        for(Attachment attachment : attachmentArrayList) {
            if (attachment.getId() > 0) continue;
            attachment.setFileName(attachment.getFileName());
            attachment.setFilePath(attachment.getFilePath());
            attachment.setFileType(attachment.getFileType());
            attachment.setReferenceNo(referenceNo);
            attachment.setSynced(false);
            attachment.save(dbAdapter);
        }

        // The audit action is EDIT when the overtime has a positive id at this point and CREATE
        // otherwise; no audit entry is written if save returns false.
        if(this.overtime.save(context, dbAdapter)){
            AuditLog.saveAuditLog(context, "OVERTIME",  overtime.getId() > 0 ? "EDIT" : "CREATE", "SUCCESS"
                    , employeeName+"");
        }

        // RESULT_OK tells the caller to refresh, whether or not the overtime save succeeded.
        setResult(Activity.RESULT_OK);
        finish();

        dbAdapter.close();
    }

    /**
     * Loads the stored attachments whose reference_no matches this overtime, appends them to the
     * list and rebuilds the adapter over it; loadForm calls it only in edit mode.
     */
    private void readAttachments(){
        DbAdapter dbAdapter = new DbAdapter(context);
        dbAdapter.open();

        String condition = " WHERE reference_no = '" + overtime.getReferenceNo() + "'";
        attachmentArrayList.addAll(Attachment.read(condition, dbAdapter));

        rvAttachment.setLayoutManager(new LinearLayoutManager(context));
        attachmentAdapter = new AttachmentAdapter(context, attachmentArrayList);
        attachmentAdapter.setClickListener(this);
        attachmentAdapter.setOptionListener(this);
        rvAttachment.setAdapter(attachmentAdapter);

        dbAdapter.close();
    }
    /**
     * In edit mode fills every field from the stored overtime and, for a synced record, hides
     * save, attach and the file size label so the form becomes read only. For a new request only
     * the date is set, to today. Exceptions are logged and leave the rest of the form unfilled.
     */
    private void loadForm() {
        try {
            tvEmployee.setText(employeeName);

            if (overtime.getId() > 0) {
                date = overtime.getDate();
                calendar.setTime(date);

                etReason.setText(overtime.getReason());
                etRemarks.setText(overtime.getRemarks());

                // Splits decimal hours back into hours and minutes, the reverse of saveOvertime:
                // 2.75 gives 2 hours and 0.75 * 60 = 45 minutes. Rounding recovers whole minutes
                // when the fraction is not exact, as with 20 minutes stored as 0.333...
                double hoursDouble = overtime.getHours();
                int hours = (int) hoursDouble;
                int minutes = (int) Math.round(((hoursDouble - (double) hours) * 100 * 60 / 100));

                etMinutes.setText(minutes + "");
                etHours.setText(hours + "");

                // The checkbox is shown only when device settings enable compensation and the
                // record has a stored value; otherwise it is hidden, overriding what initializeUI
                // chose.
                if(this.deviceSettings != null && this.deviceSettings.isOvertimeCompensation() && overtime.getIsOTCompensation()!= null){
                    this.cbApplyOTCompensation.setVisibility(View.VISIBLE);
                    this.cbApplyOTCompensation.setChecked(overtime.getIsOTCompensation().equals("true"));
                }else{
                    this.cbApplyOTCompensation.setVisibility(View.GONE);
                }

                btnSave.setVisibility(overtime.isSync() ? View.GONE : View.VISIBLE);
                btnAttachment.setVisibility(overtime.isSync() ? View.GONE : View.VISIBLE);
                tvFileSize.setVisibility(overtime.isSync() ? View.GONE : View.VISIBLE);

                readAttachments();
            }else{
                date = calendar.getTime();
            }

            etDate.setText(DateToString.formFormat(date));
        } catch (Exception e) {
            Debugger.logD("initializeData " + e.getMessage());
        }
    }
}
