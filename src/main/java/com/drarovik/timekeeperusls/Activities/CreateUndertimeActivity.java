/*
 * Lets a user create or edit one undertime request for an employee, with file attachments.
 * onCreate reads the employee and an optional existing Undertime from the launching intent, then
 * initializeUI wires the views and loadForm fills them. Attachments come from storage, the gallery
 * or a camera screen through onActivityResult, and all of them land in attachmentArrayList through
 * addAttachment. On save, validateForm checks the inputs and looks for a duplicate date, and
 * saveUndertime writes the new attachments and the request under one shared reference number.
 */
package com.drarovik.timekeeperusls.Activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.timekeeperusls.Adapters.AttachmentAdapter;
import com.drarovik.timekeeperusls.DBClasses.DbAdapter;
import com.drarovik.timekeeperusls.DialogFragments.AttachOptionDialog;
import com.drarovik.timekeeperusls.Models.Attachment;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.Undertime;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.DateToString;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the click and option listener for the attachment list's items, so each adapter built
 * here is handed this activity for both roles.
 */
public class CreateUndertimeActivity extends BaseActivity implements AttachmentAdapter.OptionClickListener,
        AttachmentAdapter.ItemSelectListener {

    private Context context;
    private Button btnSave, btnAttachment;
    private TextView tvEmployee, tvFileSize;
    private EditText etDate, etHours, etMinutes, etReason;
    private RecyclerView rvAttachment;
    private AttachmentAdapter attachmentAdapter;

    /**
     * Filled from the launch intent; employeeId falls back to 0 when the extra is absent.
     */
    private int employeeId;
    private String employeeName, reason, referenceNo, hoursStr;
    private int minutes;
    private Date date;
    /**
     * Starts as an empty Undertime (id not above 0) for a new request, and onCreate replaces it
     * with the passed record when editing.
     */
    private Undertime undertime = new Undertime();

    /**
     * Holds the chosen date and seeds the date picker, so an edit opens the picker on the stored
     * date.
     */
    private Calendar calendar = Calendar.getInstance();

    private DatePickerDialog.OnDateSetListener onDateSetListener;
    private ArrayList<Attachment> attachmentArrayList = new ArrayList<>();
    /**
     * Distinct request codes that let onActivityResult tell which picker returned.
     */
    private final int CAMERA = 997, CODE_GALLERY_REQUEST = 999, OPEN_CAMERA_ACTIVITY = 998;
    private String takenPhotoPath;
    private Uri cameraFiles;
    private ArrayList<String> cameraPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_undertime_creation);

        context = this;

        Intent intent = getIntent();
        if (intent != null) {
            employeeId = intent.getIntExtra("EMPLOYEE_ID", 0);
            employeeName = intent.getStringExtra("EMPLOYEE_NAME");

            // The intent must be read before initializeUI and loadForm, because both decide
            // between new and edit modes from undertime's id.
            if (intent.hasExtra("SELECTED_UNDERTIME")) {
                undertime = intent.getParcelableExtra("SELECTED_UNDERTIME");
            }
        }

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
        btnSave = findViewById(R.id.btnSaveUndertime);
        rvAttachment = findViewById(R.id.rvAttachment);

        btnAttachment = findViewById(R.id.btnAttachment);
        setTitle();
        initializeDateEditText();

        // Saving always goes through validation first, and saveUndertime is reached only when
        // every check passes.
        btnSave.setOnClickListener(v -> validateForm());
        btnAttachment.setOnClickListener(v -> {
            // The attach dialog gets this screen's name in its arguments; the chosen source comes
            // back through onFilterDone.
            Bundle args = new Bundle();
            args.putString("ACTIVITY_NAME", "CREATE_UNDERTIME");

            AttachOptionDialog optionDialog = new AttachOptionDialog();
            optionDialog.setArguments(args);
            optionDialog.show(getSupportFragmentManager(), "OPTION");
        });

    }


    /**
     * Dispatches on the FILE_TYPE string in args to the matching picker; any other value does
     * nothing.
     */
    public void onFilterDone(Bundle args) {
        switch (args.getString("FILE_TYPE")) {
            case "STORAGE":
                openStorage();
                break;
            case "GALLERY":
                openGallery();
                break;
            case "CAMERA":
                openCamera();
                break;
            default:
        }
    }

    private void openCamera() {
        // Only on API level 19 exactly is the system image-capture intent used; every other level
        // opens CameraActivity, which returns a list of paths.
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

    /**
     * Uses the same request code as the gallery, so any picked file goes through the same path
     * lookup in onActivityResult.
     */
    public void openStorage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, CODE_GALLERY_REQUEST);
    }

    private void takePhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFiles);

        startActivityForResult(cameraIntent, CAMERA);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String selectedImagePath;
        // Resolves the returned content URI to a file path by querying the MediaStore DATA column
        // of its first row; the cursor is closed in finally even if reading fails.
        if (requestCode == CODE_GALLERY_REQUEST && resultCode == RESULT_OK && data != null) {
            try {
                Uri newPath = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = context.getContentResolver().query(newPath, filePathColumn, null, null, null);

                try {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    selectedImagePath = cursor.getString(columnIndex);
                } finally {
                    cursor.close();
                }

                // A file that Utility.maxSizeFile flags is refused with a warning and never added;
                // any exception along the way shows the "Unable to attach" dialog instead.
                if (Utility.maxSizeFile(selectedImagePath)) {
                    Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "",
                            getSupportFragmentManager());
                } else {
                    addAttachment(selectedImagePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utility.setMessageDialog("Failed", "Unable to attach the selected file", "", getSupportFragmentManager());
            }
        } else if (requestCode == CAMERA && resultCode == RESULT_OK && data != null) {
            try {
                // The system camera's result URI is kept in cameraFiles and turned into a path
                // before the same size check.
                cameraFiles = data.getData();
                takenPhotoPath = Utility.getCameraPathFromURI(context, cameraFiles);

                if (Utility.maxSizeFile(takenPhotoPath)) {
                    Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "",
                            getSupportFragmentManager());
                } else {
                    addAttachment(takenPhotoPath);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == OPEN_CAMERA_ACTIVITY && resultCode == RESULT_OK && data != null) {
            try {
                // CameraActivity returns its photo paths under "result"; each one is checked on
                // its own, so some may be added while others are refused.
                cameraPath = data.getStringArrayListExtra("result");
                for (String str : cameraPath) {
                    if (Utility.maxSizeFile(str)) {
                        Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "",
                                getSupportFragmentManager());
                    } else {
                        addAttachment(str);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Builds an Attachment whose name and MIME type come from the path, appends it, and rebuilds
     * the adapter over the whole list so the new row shows.
     */
    private void addAttachment(String path) {
        Attachment attachment = new Attachment();
        attachment.setFilePath(path);
        attachment.setFileName(Utility.getName(path));
        attachment.setFileType(Utility.getMimeType(path));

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
    public void onOptionClick(View view, Attachment attachment, final int position) {
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.getMenu().add(0, 1,1, "View");
        popupMenu.getMenu().add(0,2,2, "Delete");
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(item -> {

            int itemID = item.getItemId();
            if (itemID == 1) {
                Utility.viewImage(attachment, context);
            }
            if (itemID == 2) {
                deleteSelected(attachment);
            }
            return true;
        });

    }

    /**
     * Finds the first entry whose file name matches the given attachment and removes it from the
     * list and the adapter at that index.
     */
    private void deleteSelected(Attachment attachment) {
        int pos = 0;
        for (int ctr = 0; ctr < attachmentArrayList.size(); ctr++) {
            if (attachment.getFileName().equals(attachmentArrayList.get(ctr).getFileName())) {
                pos = ctr;
                break;
            }
        }

        // A stored attachment is deleted from the table too, since save skips stored ones.
        if (attachmentArrayList.get(pos).getId() > 0) attachmentArrayList.get(pos).delete(context);
        attachmentArrayList.remove(pos);
        attachmentAdapter.notifyItemRemoved(pos);
    }

    private void setTitle() {
        // Reads undertime, so it must run after onCreate has applied the intent extra.
        String title = undertime.getId() > 0 ? "Edit Undertime" : "Apply for Undertime";
        this.setTitle(title);
    }

    private void initializeDateEditText() {
        etDate = findViewById(R.id.etDate);
        // Stores the picked day in both calendar and date, and shows it in the field; re-enabling
        // the field ends the lock set by the click handler.
        onDateSetListener = (datePicker, year, month, day) -> {
            calendar.set(year, month, day);
            date = calendar.getTime();
            etDate.setText(DateToString.dbFormat(date));
            etDate.setEnabled(true);
        };

        etDate.setOnClickListener(v -> {
            // The field stays disabled while the picker is open, so further taps can't open a
            // second dialog; cancelling re-enables it.
            etDate.setEnabled(false);
            DatePickerDialog dd = new DatePickerDialog(context, onDateSetListener, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            dd.show();
            dd.setOnCancelListener(dialog -> etDate.setEnabled(true));
        });
    }

    /**
     * Checks run in this order and stop at the first failure with a dialog: hours present, minutes
     * present and no more than 59, reason present, record not yet synced, and no other request on
     * the same date.
     */
    private void validateForm() {
        hoursStr = etHours.getText().toString();
        if (hoursStr.isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter hours", "", getSupportFragmentManager());
            return;
        }

        String sMinutes = etMinutes.getText().toString();
        if (sMinutes.isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter minutes", "", getSupportFragmentManager());
            return;
        }
        // Parsed here and kept in the field, because saveUndertime converts it without parsing
        // again.
        minutes = Integer.parseInt(sMinutes);

        if (minutes > 59) {
            Utility.setMessageDialog("Failed", context.getString(R.string.invalid_min), "",
                    getSupportFragmentManager());
            return;
        }

        reason = etReason.getText().toString();
        if (reason.isEmpty()) {
            Utility.setMessageDialog("Failed", "Please enter reason", "", getSupportFragmentManager());
            return;
        }

        if (undertime.isSync()) {
            Utility.setMessageDialog("Failed", getResources().getString(R.string.unable_to_edit), "",
                    getSupportFragmentManager());
            return;
        }
        int existingCount;
        // Counts this employee's undertime rows in the session's company on the chosen date,
        // leaving out the record being edited through its id, so re-saving an edit does not clash
        // with itself.
        String query = "SELECT COUNT(date) AS count FROM undertime" + " " +
                "WHERE date = '" + DateToString.dbFormat(date) + "'" + " " +
                "AND employeeId = " + employeeId + " " +
                "AND id != " + undertime.getId() + " " +
                "AND company_id = " + UserSession.getCompanyId(context);
        existingCount = Undertime.count(context, query);

        if (existingCount > 0) {
            Utility.setMessageDialog("Failed", getString(R.string.already_requested_message), "",
                    getSupportFragmentManager());
            return;
        }

        saveUndertime();

    }


    /**
     * Turns the form into the undertime record, then stores the new attachments and the record
     * through one open DbAdapter.
     */
    private void saveUndertime() {
        DbAdapter dba;
        dba = new DbAdapter(context);
        dba.open();

        // Hours and minutes become one decimal value: minutes*100/60/100 is minutes/60, so 2 hours
        // 30 minutes gives 3000/60 = 50, then 0.5, and 2.5 hours are stored.
        double dHours = Integer.parseInt(hoursStr);
        double dMinute = minutes;
        dMinute = dMinute * 100;
        dMinute = dMinute / 60;
        dMinute = dMinute / 100;

        undertime.setEmployeeId(employeeId);
        undertime.setEmployeeName(employeeName);
        undertime.setDate(date);
        undertime.setHours(dHours + dMinute);
        undertime.setReason(reason);
        undertime.setSync(false);
        undertime.setDateRequestedString(DateToString.dateTimeFormat2(new Date()));

        // Review, recommendation and approval fields are reset on every save, edits included, with
        // "null" as the text put in each *Status field.
        undertime.setReviewedBy("");
        undertime.setReviewStatus("null");
        undertime.setReviewedStatus("");
        undertime.setReviewedRemarks("");
        undertime.setReviewedDate("");

        undertime.setRecommendedBy("");
        undertime.setRecommendStatus("null");
        undertime.setRecommendedStatus("");
        undertime.setRecommendedRemarks("");
        undertime.setRecommendedDate("");

        undertime.setApprovedBy("");
        undertime.setApproveStatus("null");
        undertime.setApprovedStatus("");
        undertime.setApprovedRemarks("");
        undertime.setApprovedDate("");

        // A new request takes a new reference number, and an edited one keeps its own. The
        // attachments below are stored with this same value, and readAttachments finds them by it.
        referenceNo = undertime.getId() > 0 && undertime.getReferenceNo() != null ? undertime.getReferenceNo() : DateTimeHandler.getTimeStamp();
        undertime.setReferenceNo(referenceNo);

        // Sizes of all listed attachments are summed, stored ones included, and a running total of
        // 1000000 or more stops the save before anything is written, closing the adapter first.
        long fileSize = 0;
        for (Attachment attachment : attachmentArrayList) {
            fileSize += Utility.getFileSize(attachment.getFilePath());
            if (fileSize >= 1000000L) {
                Utility.setMessageDialog("Warning", "Attachment limit reached \n You can't attach file over 1 MB", "",
                        getSupportFragmentManager());
                dba.close();
                return;
            }
        }

        for (Attachment attachment : attachmentArrayList) {
            // Rows that already have an id were loaded by readAttachments and are stored already,
            // so only newly added files are saved.
            if (attachment.getId() > 0) {
                continue;
            }

            attachment.setFileName(attachment.getFileName());
            attachment.setFilePath(attachment.getFilePath());
            attachment.setFileType(attachment.getFileType());
            // Ties the attachment to the request through the shared reference number.
            attachment.setReferenceNo(referenceNo);
            attachment.setSynced(false);
            attachment.save(dba);
        }

        // The audit log entry is written only when save reports success.
        if (undertime.save(context, dba)) {
            String action = undertime.getId() > 0 ? "EDIT" : "CREATE";
            AuditLog.saveAuditLog(context, "UNDERTIME", action, "SUCCESS", employeeName);
        }

        // finish does not stop this method, so the adapter is still closed after the result is
        // set.
        setResult(RESULT_OK);
        finish();
        dba.close();
    }


    /**
     * Loads the stored attachments whose reference_no matches the record's, escaped as an SQL
     * string, and shows them; these rows carry ids, so save skips them and delete removes them
     * from the table.
     */
    private void readAttachments() {
        DbAdapter dba;
        dba = new DbAdapter(context);
        dba.open();
        ArrayList<Attachment> list = Attachment.read(" WHERE reference_no = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(undertime.getReferenceNo())), dba);
        attachmentArrayList.addAll(list);
        rvAttachment.setLayoutManager(new LinearLayoutManager(context));
        attachmentAdapter = new AttachmentAdapter(context, attachmentArrayList);
        attachmentAdapter.setClickListener(this);
        attachmentAdapter.setOptionListener(this);
        rvAttachment.setAdapter(attachmentAdapter);
        dba.close();
    }

    private void loadForm() {
        tvEmployee.setText(employeeName);

        // Edit mode: the form is filled from the stored record and its attachments are loaded.
        if (undertime.getId() > 0) {
            date = undertime.getDate();
            calendar.setTime(date);
            etReason.setText(undertime.getReason());
            // Reverses the save conversion: 2.5 hours gives iHours 2 and a fraction 0.5, then
            // 0.5*100*60/100 = 30 minutes, rounded to absorb floating-point error.
            double dHours = undertime.getHours();
            int iHours = (int) dHours;
            double dMinutes = dHours - iHours;
            dMinutes = dMinutes * 100;
            dMinutes = dMinutes * 60;
            dMinutes = dMinutes / 100;
            int iMinutes = (int) Math.round(dMinutes);

            etMinutes.setText(iMinutes + "");
            etHours.setText(iHours + "");

            // A synced record can't be changed, so its save, attach and file-size views are
            // hidden; validateForm also refuses it.
            btnSave.setVisibility((undertime.isSync()) ? View.GONE : View.VISIBLE);
            btnAttachment.setVisibility((undertime.isSync()) ? View.GONE : View.VISIBLE);
            tvFileSize.setVisibility((undertime.isSync()) ? View.GONE : View.VISIBLE);
            readAttachments();
        } else {
            // A new request defaults to today's date.
            date = calendar.getTime();
        }

        etDate.setText(DateToString.formFormat(date));
    }
}
