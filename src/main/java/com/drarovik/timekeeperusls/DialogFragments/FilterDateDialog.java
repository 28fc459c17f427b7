/*
 * Lets the user choose a from/to date range, prefilled from the "DATE_FROM" and "DATE_TO"
 * arguments, and returns the chosen range in a Bundle when the dialog closes through OK. Tapping
 * either field opens a DatePickerDialog that writes into one shared calendar. The dateToUpdate tag
 * is set just before the picker opens and tells updateDate which field receives the picked day.
 * Picking a from-date also resets the to-date to that day, and the to-picker cannot go earlier
 * than the from-date, so the pickers never produce a backwards range. onDismiss calls the listener
 * only after the OK button set done.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.drarovik.timekeeperusls.Interfaces.DialogAlertInterface;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.DateTimeHandler;
import com.drarovik.timekeeperusls.Utils.DateToString;

import java.util.Calendar;
import java.util.Date;

public class FilterDateDialog extends DialogFragment {
    private Context context;
    private View view;
    /**
     * Set through setOnDismissListener; on OK it receives a Bundle with the "date_from" and
     * "date_to" strings.
     */
    private DialogAlertInterface.onDataStringListener onDataStringListener;

    /**
     * Holds either "DATE-FROM" or "DATE-TO". Each field's click handler sets it before its picker
     * opens, and updateDate reads it when a day is picked.
     */
    private String dateToUpdate;
    private Button btnOk, btnCancel;
    private EditText etDateFrom, etDateTo;
    private Date dateFrom, dateTo;
    private String stringFrom, stringTo;
    private DatePickerDialog.OnDateSetListener onDateSetListener;
    /**
     * Stays false unless the OK button is pressed, so closing any other way reports nothing in
     * onDismiss.
     */
    private boolean done;

    /**
     * Shared by both pickers and onDateSetListener. Each click handler reloads it from that
     * field's current date before opening its picker.
     */
    private Calendar calendar = Calendar.getInstance();
    public FilterDateDialog() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.date_filter_dialog, container, false);
        context = view.getContext();
        // The arguments are read here, before initializeUI, because setDefaultDate parses these
        // strings.
        if (getArguments() != null) {
            stringFrom = getArguments().getString("DATE_FROM");
            stringTo = getArguments().getString("DATE_TO");
        }
        initializeUI();
        return view;
    }

    private void initializeUI() {
        btnOk = view.findViewById(R.id.btnOk);
        btnCancel = view.findViewById(R.id.btnCancel);

        etDateFrom = view.findViewById(R.id.etDateFrom);
        etDateTo = view.findViewById(R.id.etDateTo);

        btnCancel.setOnClickListener(view -> {
            done = false;
            dismiss();
        });
        btnOk.setOnClickListener(view -> {
            done = true;
            dismiss();
        });

        // calendar.set changes only year, month and day, so the 08:00 time loaded through setTime
        // is kept. Both fields are re-enabled because the one that opened the picker was disabled.
        onDateSetListener = (datePicker, year, month, dayOfMonth) -> {
            calendar.set(year, month, dayOfMonth);
            updateDate();

            etDateTo.setEnabled(true);
            etDateFrom.setEnabled(true);
        };

        etDateTo.setOnClickListener(view -> {
            // Disabling the field stops a second tap from opening a second picker. The date-set or
            // cancel listener enables it again.
            etDateTo.setEnabled(false);
            dateToUpdate = "DATE-TO";
            calendar.setTime(dateTo);
            DatePickerDialog dialog = new DatePickerDialog(getContext(), onDateSetListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );

            dialog.show();
            // The minimum is the from-date in milliseconds, so days before the current from-date
            // cannot be picked for the to-date.
            dialog.getDatePicker().setMinDate(dateFrom.getTime());
            dialog.show();
            dialog.setOnCancelListener(dialogInterface -> {
                etDateTo.setEnabled(true);
            });
        });

        etDateFrom.setOnClickListener(view -> {
            etDateFrom.setEnabled(false);
            dateToUpdate = "DATE-FROM";
            calendar.setTime(dateFrom);

            DatePickerDialog dialog = new DatePickerDialog(getContext(), onDateSetListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
            dialog.show();
            dialog.setOnCancelListener(dialogInterface -> {
                etDateFrom.setEnabled(true);
            });
        });
        // Runs after the listeners are attached but before any tap can happen, because the click
        // handlers call setTime on dateFrom and dateTo.
        setDefaultDate();
    }

    private void setDefaultDate() {
        // A fixed " 08:00" is appended so each argument string parses into a full Date. That time
        // then carries into every later pick.
        dateFrom = DateTimeHandler.convertStringDate(stringFrom + " 08:00");
        dateTo = DateTimeHandler.convertStringDate(stringTo + " 08:00");

        etDateFrom.setText(DateToString.formFormat(dateFrom));
        etDateTo.setText(DateToString.formFormat(dateTo));
    }

    private void updateDate() {
        switch (dateToUpdate) {
            case "DATE-FROM":
                // A new from-date also overwrites the to-date, collapsing the range to one day
                // until the to-date is picked again. This keeps to at or after from.
                dateFrom = dateTo = calendar.getTime();
                etDateFrom.setText(DateToString.formFormat(dateFrom));
                etDateTo.setText(DateToString.formFormat(dateTo));
                break;


            case "DATE-TO":
                dateTo = calendar.getTime();
                etDateTo.setText(DateToString.formFormat(dateTo));
                break;
        }
    }

    public void setOnDismissListener(DialogAlertInterface.onDataStringListener listener) {
        onDataStringListener = listener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        Bundle bundle = new Bundle();

        if (done) {
            // Both dates are converted back to strings with DateTimeHandler before they are handed
            // to the listener.
            bundle.putString("date_from", DateTimeHandler.convertDatetoStringDate(dateFrom));
            bundle.putString("date_to", DateTimeHandler.convertDatetoStringDate(dateTo));

            if (onDataStringListener != null)
                onDataStringListener.onComplete(bundle);
        }
    }

    @Override
    public void onResume() {
        // The window is styled on every resume: a transparent background so the layout's own shape
        // shows, full width, content height, and centred.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }

}
