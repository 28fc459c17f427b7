/*
 * Shows a one-button notice and lets the caller react when it closes. The caller can register a
 * DialogInterface.OnDismissListener through setOnDismissListener. onDismiss forwards to that
 * listener after the base dismissal, whether the dialog was closed by Ok, back or an outside
 * touch. In onResume the window is made transparent, full width, content height and centred.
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

import com.drarovik.timekeeperusls.R;

public class EnableWifiDialog extends DialogFragment {

    private Context context;
    private View view;
    private Button btnOk;


    /**
     * Held only in memory. A fragment rebuilt by the system through the empty constructor starts
     * with this null, and onDismiss then skips it.
     */
    private DialogInterface.OnDismissListener onDismissListener;
    public EnableWifiDialog(){

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.enable_wifi_fragment, container, false);
        context = view.getContext();
        initializeUI();

        return view;
    }

    private void initializeUI(){
        btnOk = (Button) view.findViewById(R.id.btnOk);

        // Ok only dismisses. The caller's listener runs from onDismiss, not from here.
        btnOk.setOnClickListener(view -> dismiss());
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener){
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // The null check lets the dialog be shown without any listener registered.
        if(onDismissListener!=null){
            onDismissListener.onDismiss(dialog);
        }
    }


    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public int getTheme() {
        //Full screen theme
        return R.style.full_screen_dialog;
    }


}
