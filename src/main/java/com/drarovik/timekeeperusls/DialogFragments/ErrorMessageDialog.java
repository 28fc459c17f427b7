/*
 * Shows a full-width, centered dialog built from err_message_dialog that carries an error text
 * passed in the arguments under "ERR_MESSAGE". The text is not written when the dialog is created.
 * It is put into tvError, recolored with the unSynced color, only when tvError is tapped. Tapping
 * tvClose dismisses the dialog.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;

public class ErrorMessageDialog extends DialogFragment {

    private View view;
    private Context context;
    private TextView tvError;
    private TextView tvClose;
    private String errorMessage;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.err_message_dialog, container, false);
        // The dialog must be shown with an arguments Bundle; without one getArguments() returns
        // null and this line throws.
        errorMessage = getArguments().getString("ERR_MESSAGE");
        initializeUI();
        return view;
    }

    private void initializeUI()
    {
        // A failure while finding views or setting listeners is only logged, which leaves the
        // dialog without click handlers.
        try
        {
            tvError = (TextView) view.findViewById(R.id.tvError);
            tvClose = (TextView) view.findViewById(R.id.tvClose);

            tvError.setOnClickListener(view -> {
                tvError.setText(errorMessage);
                tvError.setTextColor(context.getResources().getColor(R.color.unSynced));
            });

            tvClose.setOnClickListener(view -> {
                dismiss();
            });
        }
        catch (Exception e)
        {
            Debugger.logD("initializeUI " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }
}
