/*
 * Provides the form for creating or editing one employee's work-on-rest-day request, including its
 * file attachments. onCreate reads the employee and any existing request from the intent and loads
 * that employee's weekday flags. It then builds the views and fills them through loadForm. Files
 * picked from the gallery, the file manager or the camera arrive in onActivityResult, are appended
 * to attachmentArrayList and are shown through a RecyclerView. The save button runs validateForm,
 * which calls saveWorkOnRestday only when every check passes; that method writes the new
 * attachments and the request through one DbAdapter, logs an audit entry and finishes with
 * RESULT_OK.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.Activity;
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
import com.drarovik.timekeeperusls.Models.WorkOnRestday;
import com.drarovik.timekeeperusls.Models.Workdays;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The attachment adapter calls back into this activity: onSelectClick for a tap on an item and
 * onOptionClick for its option button.
 */
public class CreateRestDayActivity extends BaseActivity implements AttachmentAdapter.OptionClickListener, AttachmentAdapter.ItemSelectListener {

    /**
     * Starts as an empty request, so a new one has id 0. An id above 0 selects edit mode in
     * setTitle and loadForm.
     */
    private WorkOnRestday workOnRestday = new WorkOnRestday();
    /**
     * Filled by validateForm from the inputs and read by saveWorkOnRestday, so save must run only
     * after a passing validation. referenceNo is set during save.
     */
    private String hoursStr, reason, referenceNo;
    private int employeeId;
    private int minutes;
    private Context context;
    private EditText etHours, etMinutes, etReason, etDate;
    private Button btnSave, btnAttachment;
    private TextView tvEmployee, tvFileSize;
    /**
     * Holds the form's chosen date. The picker opens on it and validateForm reads its weekday, so
     * it must stay in step with date.
     */
    private Calendar calendar = Calendar.getInstance();
    private DatePickerDialog.OnDateSetListener onDateSetListener;
    /**
     * Defaults to today for a new request and to the stored date when editing.
     */
    private Date date;
    /**
     * Parsed from the DEVICE_SETTINGS JSON. It stays null when that preference is empty, which
     * hides the offset-hours checkbox.
     */
    private DeviceSettings deviceSettings;
    private String employeeName;
    private ArrayList<Attachment> attachmentArrayList = new ArrayList<>();
    private AttachmentAdapter attachmentAdapter;
    private RecyclerView rvAttachment;
    private CheckBox cbApplyOffsetHours;
    /**
     * Request codes that tell the result sources apart in onActivityResult. The gallery and
     * storage pickers share 999, so both go through the same content-query path.
     */
    private final int OPEN_CAMERA_ACTIVITY = 998;
    private final int CODE_GALLERY_REQUEST = 999;
    private final int CAMERA = 997;
    /**
     * Passed as EXTRA_OUTPUT to the camera, then overwritten with the Uri returned in the camera
     * result.
     */
    private Uri cameraFiles;
    private String takenPhotoPath;
    private ArrayList<String> cameraPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restday_creation);
        context = this;
        Intent intent = getIntent();
        if (intent != null) {
            // Falls back to 0 when the extra is absent. employeeId feeds the Workdays query, the
            // duplicate check and the saved request.
            employeeId = intent.getIntExtra("EMPLOYEE_ID", 0);
            employeeName = intent.getStringExtra("EMPLOYEE_NAME");
            if (intent.hasExtra("SELECTED_WORKONRESTDAY")) {
                // Edit mode: the passed request replaces the empty default, so its id, reference
                // number and sync flag drive the rest of the form.
                workOnRestday = intent.getParcelableExtra("SELECTED_WORKONRESTDAY");
            }
        }
        // This employee's weekday flags for the current company, which isDayOff reads on save.
        workdays = Workdays.get(context, "WHERE employeeId = ? AND company_id = ?",
                String.valueOf(employeeId), String.valueOf(UserSession.getCompanyId(context)));
        // initializeUI must run before loadForm, because loadForm writes into the views and reads
        // deviceSettings, both of which initializeUI sets.
        initializeUI();
        loadForm();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves the same as the back button.
        onBackPressed();
        return true;
    }

    private void initializeUI() {
        tvEmployee          = findViewById(R.id.tvEmployee);
        tvFileSize          = findViewById(R.id.tvFileSize);
        etHours             = findViewById(R.id.etHours);
        etMinutes           = findViewById(R.id.etMinutes);
        etReason            = findViewById(R.id.etReason);
        btnSave             = findViewById(R.id.btnSaveWorkOnRestday);
        rvAttachment        = findViewById(R.id.rvAttachment);
        btnAttachment       = findViewById(R.id.btnAttachment);
        cbApplyOffsetHours  = findViewById(R.id.cbApplyOffsetHours);

        setTitle();
        initializeDateEditText();

        // saveWorkOnRestday is reached only through validation.
        btnSave.setOnClickListener(view -> validateForm());

        // The dialog is told which screen opened it, and its choice comes back through
        // onFilterDone.
        btnAttachment.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putString("ACTIVITY_NAME", "CREATE_RESTDAY");
            AttachOptionDialog dialog = new AttachOptionDialog();
            dialog.setArguments(bundle);
            dialog.show(getSupportFragmentManager(), "OPTION");
        });

        String settingsJSON = PreferenceManager.getDefaultSharedPreferences(context).getString("DEVICE_SETTINGS", "");
        if (!settingsJSON.equals("")) {
            deviceSettings  = new Gson().fromJson(settingsJSON, DeviceSettings.class);
        }
        // The checkbox is offered only when the device settings enable overtime compensation;
        // loadForm may hide it again for an edit.
        if (deviceSettings != null && deviceSettings.isOvertimeCompensation()) {
            cbApplyOffsetHours.setVisibility(View.VISIBLE);
        } else {
            cbApplyOffsetHours.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the choice from the attach dialog. A FILE_TYPE other than the three listed starts
     * nothing.
     */
    public void onFilterDone(Bundle bundle) {
        String attachType = bundle.getString("FILE_TYPE");
        switch (attachType) {
            case "STORAGE":
                openStorage();
                break;
            case "GALLERY":
                openGallery();
                break;
            case "CAMERA":
                openCamera();
                break;
        }
    }

    private void openCamera() {
        // On KitKat the system camera app is launched directly. Other versions use CameraActivity,
        // which can return several paths at once.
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
    /*Open Gallery*/
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, CODE_GALLERY_REQUEST);

    }


    /**
     * Open Storage File Manager
     */
    public void openStorage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // Shares the gallery request code, so the result is resolved the same way, through the
        // MediaStore DATA column.
        startActivityForResult(intent, CODE_GALLERY_REQUEST);
    }

    private void takePhoto(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Asks the camera to write into cameraFiles; the CAMERA result branch then reads the Uri
        // back from the returned data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFiles);
        startActivityForResult(intent, CAMERA);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, or one with null data, matches no branch and adds nothing.
        String filePath = null;
        if (requestCode == CODE_GALLERY_REQUEST &&  resultCode == Activity.RESULT_OK && data != null) {
            try {
                final Uri imageUri = data.getData();
                // Resolves the picked content Uri to a filesystem path, because attachments are
                // stored and sized by path.
                String[] proj = { MediaStore.Images.Media.DATA };
                final Cursor cursor = context.getContentResolver().query(imageUri, proj, null, null, null);
                try {
                    cursor.moveToFirst();
                    filePath = cursor.getString(cursor.getColumnIndex(proj[0]));
                } finally {
                    cursor.close();
                }
                // A single file over the limit is refused with a dialog before it reaches the
                // list; the running total is checked again at save.
                if (Utility.maxSizeFile(filePath)) {
                    Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "", getSupportFragmentManager());
                } else {
                    addAttachment(filePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while resolving the path ends in this dialog, and nothing is added.
                Utility.setMessageDialog("Failed", "Unable to attach the selected file", "", getSupportFragmentManager());
            }
        } else if (requestCode == CAMERA &&  resultCode == Activity.RESULT_OK && data != null) {
            try {
                cameraFiles = data.getData();
                takenPhotoPath = Utility.getCameraPathFromURI(context, cameraFiles);
                if (Utility.maxSizeFile(takenPhotoPath)) {
                    Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "", getSupportFragmentManager());
                } else {
                    addAttachment(takenPhotoPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == OPEN_CAMERA_ACTIVITY &&  resultCode == Activity.RESULT_OK && data != null) {
            try {
                // Each path is checked on its own, so an oversized photo is skipped while the
                // others are still added.
                cameraPath = data.getStringArrayListExtra("result");
                for (String path: cameraPath) {
                    if (Utility.maxSizeFile(path)) {
                        Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "", getSupportFragmentManager());
                    } else {
                        addAttachment(path);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Derives the file name and MIME type from the path and appends the attachment. It then
     * rebuilds the adapter over the whole list instead of notifying a single insert.
     */
    private void addAttachment(String filePath) {
        Attachment attachment = new Attachment();
        attachment.setFilePath(filePath);
        attachment.setFileName(Utility.getName(filePath));
        attachment.setFileType(Utility.getMimeType(filePath));
        attachmentArrayList.add(attachment);

        // A fresh adapter is made each time, so deleteSelected's notifyItemRemoved acts on the
        // latest one.
        rvAttachment.setLayoutManager(new LinearLayoutManager(context));
        attachmentAdapter = new AttachmentAdapter(context, attachmentArrayList);
        attachmentAdapter.setClickListener(this);
        attachmentAdapter.setOptionListener(this);
        rvAttachment.setAdapter(attachmentAdapter);
    }

    @Override
    public void onSelectClick(View v, Attachment attachment) {
        Utility.viewImage(attachment, context);
    }

    @Override
    public void onOptionClick(View v, final Attachment attachment, int position) {
        // Item ids 1 and 2 map to View and Delete in the click listener below.
        PopupMenu popup = new PopupMenu(context, v);
        popup.getMenu().add(Menu.NONE, 1, 1, "View");
        popup.getMenu().add(Menu.NONE, 2, 2, "Delete");
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == 1) {
                    Utility.viewImage(attachment, context);
                }
                if (id == 2) {
                    deleteSelected(attachment);
                }
                return true;
            }
        });
    }

    /**
     * Matches by file name, so the first entry with that name is the one removed.
     */
    private void deleteSelected(Attachment attachment) {
        int position = 0;
        for (int i = 0; i < attachmentArrayList.size(); i++) {
            if (attachment.getFileName().equals(attachmentArrayList.get(i).getFileName())) {
                position = i;
                break;
            }
        }
        // A stored attachment is deleted from the table too, since save skips stored ones.
        if (attachmentArrayList.get(position).getId() > 0) attachmentArrayList.get(position).delete(context);
        attachmentArrayList.remove(position);
        // The position found in the list is also the adapter's position, because the adapter was
        // built over this same list.
        attachmentAdapter.notifyItemRemoved(position);
    }

    private void setTitle() {
        // An id above 0 means an existing stored request was passed in.
        if (workOnRestday.getId() > 0) {
            setTitle("Edit Work on Restday");
        } else {
            setTitle("Apply for Work on Restday");
        }
    }

    private void initializeDateEditText() {
        etDate = findViewById(R.id.etDate);
        // The picker's month is zero-based, like Calendar's, so it is passed to calendar.set
        // unchanged.
        onDateSetListener = (datePicker, year, month, day) -> {
            calendar.set(year, month, day);
            date = calendar.getTime();
            etDate.setText(DateToString.formFormat(date));
            etDate.setEnabled(true);
        };

        etDate.setOnClickListener(view -> {
            // The field stays disabled while the picker is open, so a second tap can't open
            // another dialog. Both the date-set path and the cancel path enable it again.
            etDate.setEnabled(false);
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, onDateSetListener,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
            datePickerDialog.setOnCancelListener(dialogInterface -> etDate.setEnabled(true));
        });
    }

    /**
     * Checks run in this order and stop at the first failure with a dialog: hours, minutes,
     * reason, sync state, duplicate date, then rest day.
     */
    private void validateForm() {
        hoursStr = etHours.getText().toString();
        if (hoursStr.isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter hours", "", getSupportFragmentManager());
            return;
        }
        String minutesStr = etMinutes.getText().toString();
        if (minutesStr.isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter minutes", "", getSupportFragmentManager());
            return;
        } else {
            minutes = Integer.parseInt(minutesStr);
            // Values above 59 are refused because save turns minutes into a fraction of an hour.
            if (minutes > 59) {
                Utility.setMessageDialog("Failed", context.getString(R.string.invalid_min), "", getSupportFragmentManager());
                return;
            }
        }
        reason = etReason.getText().toString();
        if (reason.isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter reason", "", getSupportFragmentManager());
            return;
        }

        // A synced request can't be changed; loadForm also hides the save button for it.
        if (workOnRestday.isSync()) {
            Utility.setMessageDialog("Failed", getResources().getString(R.string.unable_to_edit),
                    "", getSupportFragmentManager());
            return;
        }

        // Counts other requests for the same employee, date and company. Excluding the request's
        // own id lets an edit keep its date, while a new request (id 0) is compared against all of
        // them.
        String query = "SELECT COUNT(date) AS count FROM workOnRestday " +
                "WHERE date = '"+ DateToString.dbFormat(date) +"' AND employeeId = " + employeeId +
                " AND id != " + workOnRestday.getId() +
                " AND company_id = " + UserSession.getCompanyId(context);
        if (WorkOnRestday.count(context, query) > 0) {
            Utility.setMessageDialog("Failed", getString(R.string.already_requested_message),
                    "", getSupportFragmentManager());
        } else if (!isDayOff(calendar.get(Calendar.DAY_OF_WEEK))) { // calendar holds the form's date
            Utility.setMessageDialog("Failed", DateTimeHandler.convertDatetoStringDate(date) +
                    " is not a Rest Day!", "", getSupportFragmentManager());
        } else {
            saveWorkOnRestday();
        }
    }

    private void saveWorkOnRestday() {
        DbAdapter adapter = new DbAdapter(context);
        adapter.open();
        // Minutes become a fraction of an hour: 30 minutes gives 30*100/60/100 = 0.5, so hours "2"
        // is stored as 2.5.
        double hours = Integer.parseInt(hoursStr), mins = minutes;
        mins = mins * 100 / 60 / 100;
        hours += mins;
        workOnRestday.setEmployeeId(employeeId);
        workOnRestday.setEmployeeName(employeeName);
        workOnRestday.setDate(date);
        workOnRestday.setHours(hours);
        workOnRestday.setReason(reason);
        workOnRestday.setSync(false);

        // Every save stamps the requested time as now and resets the review, recommend and approve
        // fields: names, remarks and dates become empty, and the status fields become the string
        // "null".
        workOnRestday.setDateRequestedString(DateToString.dateTimeFormat2(new Date()));
        workOnRestday.setReviewedBy("");
        workOnRestday.setReviewStatus("null");
        workOnRestday.setReviewedStatus("");
        workOnRestday.setReviewedRemarks("");
        workOnRestday.setReviewedDate("");

        workOnRestday.setRecommendedBy("");
        workOnRestday.setRecommendStatus("null");
        workOnRestday.setRecommendedStatus("");
        workOnRestday.setRecommendedRemarks("");
        workOnRestday.setRecommendedDate("");

        workOnRestday.setApprovedBy("");
        workOnRestday.setApproveStatus("null");
        workOnRestday.setApprovedStatus("");
        workOnRestday.setApprovedRemarks("");
        workOnRestday.setApprovedDate("");

        // Stored as the string "true" or "false", which loadForm compares against "true" when
        // reading it back.
        workOnRestday.setIsOffsetHours(cbApplyOffsetHours.isChecked() ? "true" : "false");

        // A new timestamp reference number is assigned when the request has none yet. Attachments
        // below are stamped with it.
        referenceNo = workOnRestday.getReferenceNo();
        if (referenceNo == null || referenceNo.isEmpty()) {
            referenceNo = DateTimeHandler.getTimeStamp();
        }
        workOnRestday.setReferenceNo(referenceNo);

        // Sums every listed attachment, both new and already stored ones.
        long totalSize = 0L;
        for (Attachment attachment : attachmentArrayList) {
            totalSize = totalSize+(Utility.getFileSize(attachment.getFilePath()));
        }
        // The total of all attachments must stay below 1,000,000 bytes. When it is reached, save
        // stops before any attachment is saved.
        if (totalSize >= 1000000L) {
            Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "",
                    getSupportFragmentManager());
            adapter.close();
            return;
        }
        for (Attachment attachment : attachmentArrayList) {
            // Attachments read back by readAttachments are stored already.
            if (attachment.getId() > 0) {
                continue;
            }
            attachment.setFileName(attachment.getFileName());
            attachment.setFilePath(attachment.getFilePath());
            attachment.setFileType(attachment.getFileType());
            // Links each new attachment to the request through the reference number that
            // readAttachments queries on.
            attachment.setReferenceNo(referenceNo);
            attachment.setSynced(false);
            attachment.save(adapter);
        }

        // The audit entry is written only when save reports success. Its action depends on the
        // request id as read after the save.
        if (workOnRestday.save(context, adapter)) {
            AuditLog.saveAuditLog(context, "WORK ON REST DAY", workOnRestday.getId() > 0 ? "EDIT"
                    : "CREATE", "SUCCESS", employeeName);
        }
        // The caller gets RESULT_OK whether or not the save returned true.
        setResult(Activity.RESULT_OK);
        finish();
        adapter.close();
    }

    /**
     * Takes a Calendar DAY_OF_WEEK value, from 1 = Sunday to 7 = Saturday, and returns true when
     * the employee's flag for that day is false. For example, Saturday (7) with isSaturday() false
     * counts as a rest day. A value outside 1 to 7 leaves result false, so the method returns
     * true.
     */
    private boolean isDayOff(int value) {
        boolean result = false;
        switch (value) {
            case 1:
                result = workdays.isSunday();
                break;
            case 2:
                result = workdays.isMonday();
                break;
            case 3:
                result = workdays.isTuesday();
                break;
            case 4:
                result = workdays.isWednesday();
                break;
            case 5:
                result = workdays.isThursday();
                break;
            case 6:
                result = workdays.isFriday();
                break;
            case 7:
                result = workdays.isSaturday();
                break;

        }

        return !result;
    }

    /**
     * A default instance until onCreate replaces it with the row read for this employee and
     * company.
     */
    private Workdays workdays = new Workdays();

    /**
     * Called only when editing. The loaded items have ids above 0, so save skips them and
     * deleteSelected removes them from the table.
     */
    private void readAttachments() {
        DbAdapter adapter = new DbAdapter(context);
        adapter.open();

        // Loads attachments saved under this request's reference number into attachmentArrayList.
        String query = " WHERE reference_no = '"+workOnRestday.getReferenceNo()+"'";
        ArrayList<Attachment> list = Attachment.read(query, adapter);
        // Appends to the list, so any entries already listed stay.
        attachmentArrayList.addAll(list);

        rvAttachment.setLayoutManager(new LinearLayoutManager(context));
        attachmentAdapter = new AttachmentAdapter(context, attachmentArrayList);
        attachmentAdapter.setClickListener(this);
        attachmentAdapter.setOptionListener(this);
        rvAttachment.setAdapter(attachmentAdapter);

        adapter.close();
    }

    /**
     * For an edit, fills the form from the request and converts the stored decimal hours back into
     * hours and minutes. For example, 2.5 gives h = 2, and 0.5*100*60/100 rounds to 30 minutes.
     */
    private void loadForm() {
        tvEmployee.setText(employeeName);
        if (workOnRestday.getId() > 0) {
            date = workOnRestday.getDate();
            calendar.setTime(date);
            etReason.setText(workOnRestday.getReason());

            double hours = workOnRestday.getHours(), mins;
            int h = (int) hours;
            hours -= h;
            mins = Math.round((hours * 100 * 60) / 100);

            etMinutes.setText(""+(int)mins);
            etHours.setText(""+h);

            // A request with no stored offset flag hides the checkbox, even when compensation is
            // on.
            if (deviceSettings != null && deviceSettings.isOvertimeCompensation() && workOnRestday.getIsOffsetHours() != null) {
                cbApplyOffsetHours.setVisibility(View.VISIBLE);
                cbApplyOffsetHours.setChecked(workOnRestday.getIsOffsetHours().equals("true") ? true : false);
            } else {
                cbApplyOffsetHours.setVisibility(View.GONE);
            }

            // A synced request is shown without the save and attach controls.
            btnSave.setVisibility(workOnRestday.isSync() ? View.GONE : View.VISIBLE);
            btnAttachment.setVisibility(workOnRestday.isSync() ? View.GONE : View.VISIBLE);
            tvFileSize.setVisibility(workOnRestday.isSync() ? View.GONE : View.VISIBLE);
            readAttachments();
        } else {
            // A new request defaults to today, taken from calendar, so date and calendar agree.
            date = calendar.getTime();
        }
        etDate.setText(DateToString.formFormat(date));
    }
}
