/*
 * Lets the user pick an attachment source (camera, gallery or storage) and hands the choice back
 * to the create screen that opened the dialog. The caller passes "ACTIVITY_NAME" in the arguments.
 * Each source button records fileType, clears isCancel and dismisses. onDismiss then, when not
 * cancelled, puts the choice under "FILE_TYPE" in a Bundle and calls onFilterDone on the host
 * activity, cast to the class that matches the name. Cancel, back or an outside touch leave
 * isCancel true, so nothing is delivered.
 */
package com.drarovik.timekeeperusls.DialogFragments;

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
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.drarovik.timekeeperusls.Activities.CreateHolidayActivity;
import com.drarovik.timekeeperusls.Activities.CreateLeaveActivity;
import com.drarovik.timekeeperusls.Activities.CreateOvertimeActivity;
import com.drarovik.timekeeperusls.Activities.CreateRestDayActivity;
import com.drarovik.timekeeperusls.Activities.CreateUndertimeActivity;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;

public class AttachOptionDialog extends DialogFragment {

    private Button btnOk, btnCancel;
    private String fileType;
    private Button btnCamera, btnGallery, btnOpenStorage;
    private Context context;
    private View view;
    /**
     * Starts true so that any dismissal without a source choice reports nothing. Each delivering
     * path sets it false before calling dismiss.
     */
    private boolean isCancel = true;
    private String activityName;

    public AttachOptionDialog() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.attach_option_dialog, container, false);
        context = view.getContext();
        Bundle bundle = getArguments();
        // The arguments must contain "ACTIVITY_NAME" before the dialog is shown. Without
        // arguments, getArguments returns null and this line throws.
        activityName = bundle.getString("ACTIVITY_NAME");
        initializeUI();
        // Removes the title bar from the dialog window, which already exists by the time
        // onCreateView runs.
        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        return view;
    }


    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or an outside touch resets the flag, so an earlier Ok tap that cleared it does not
        // cause a delivery.
        isCancel = true;
        dismiss();
    }

    private void initializeUI() {
        btnCamera = (Button) view.findViewById(R.id.btnCamera);
        btnGallery = (Button) view.findViewById(R.id.btnGallery);
        btnOk = (Button) view.findViewById(R.id.btnOk);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnOpenStorage = (Button) view.findViewById(R.id.btnOpenStorage);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ok clears the flag but leaves the dialog open. A later cancel sets the flag back
                // to true.
                isCancel = false;

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                isCancel = true;
                dismiss();

            }
        });
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These strings, "CAMERA", "GALLERY" and "STORAGE", are the values receivers find
                // under "FILE_TYPE".
                fileType = "CAMERA";
                isCancel = false;
                dismiss();
            }
        });
        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileType = "GALLERY";
                isCancel = false;
                dismiss();
            }
        });
        btnOpenStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileType = "STORAGE";
                isCancel = false;
                dismiss();
            }
        });
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            if (!isCancel) {
                Bundle output = new Bundle();
                output.putString("FILE_TYPE", fileType);
                // A name that matches no case delivers nothing. A host that is not the matching
                // class throws ClassCastException, and a null activityName throws in the switch.
                // Both exceptions are caught below.
                switch (activityName) {
                    case "CREATE_LEAVE":
                        ((CreateLeaveActivity) getActivity()).onFilterDone(output);
                        break;
                    case "CREATE_OVERTIME":
                        ((CreateOvertimeActivity) getActivity()).onFilterDone(output);
                        break;
                    case "CREATE_UNDERTIME":
                        ((CreateUndertimeActivity) getActivity()).onFilterDone(output);
                        break;
                    case "CREATE_RESTDAY":
                        ((CreateRestDayActivity) getActivity()).onFilterDone(output);
                        break;
                    case "CREATE_HOLIDAY":
                        ((CreateHolidayActivity) getActivity()).onFilterDone(output);
                        break;
                    default:
                        break;

                }
            }
        } catch (Exception e) {
            // Any failure while delivering is only logged, and the dialog still closes.
            Debugger.logD(" onDismiss " + e.getMessage());

        }

    }

    @Override
    public void onResume() {
        // The window is configured on each resume: a transparent background so the layout's own
        // shape shows, full width, content height and centred.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    /**
     * Supplies the dialog style for every instance.
     */
    @Override
    public int getTheme() {
        //Full screen theme
        return R.style.full_screen_dialog;
    }


}
