/*
 * Shows one message with an animated icon, a heading, and a button colour and label chosen by a
 * "Status" argument. onCreateView reads "Message", "Status" and "Module" from the arguments,
 * removes the title bar and calls initializeUI, which fills the widgets and wires the button. The
 * button starts MainActivity when the module is "Login" and otherwise dismisses the dialog.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.drarovik.timekeeperusls.MainActivity;
import com.drarovik.timekeeperusls.R;

public class MessageDialog extends DialogFragment {
    private View view;
    private Context context;
    private ImageView ivMessageIcon;
    private TextView tvMessage, tvDescription;
    private Button btnMessage;
    private Animation forIcon;
    /**
     * All three come from the arguments. A switch uses status and equals is called on module, so
     * both must be supplied, because a null in either throws.
     */
    private String message, status, module;

    public MessageDialog(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.message_dialog, container, false);

        context = view.getContext();

        //get values from bundle
        if (getArguments() != null) {
            message = getArguments().getString("Message");
            status = getArguments().getString("Status");
            module = getArguments().getString("Module");

        }

        // The title feature is removed on the dialog before the content view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        initializeUI();


        return view;
    }

    private void initializeUI(){

        ivMessageIcon = view.findViewById(R.id.ivMessageIcon);
        tvMessage = view.findViewById(R.id.tvMessage);
        tvDescription = view.findViewById(R.id.tvDescription);
        btnMessage = view.findViewById(R.id.btnMessage);

        // The for_icon animation is loaded and started on the icon every time the view is built.
        forIcon = AnimationUtils.loadAnimation(context, R.anim.for_icon);

        ivMessageIcon.setVisibility(View.VISIBLE);
        ivMessageIcon.startAnimation(forIcon);

        tvDescription.setText(message);

        // Only these four status strings restyle the dialog. Any other value keeps the layout's
        // default icon, heading and button, though the message text is still set. Example:
        // "Failed" gives the error icon, the heading "Failed!" and a "Try Again" button.
        switch (status) {
            case "Information":
                ivMessageIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_info));
                tvMessage.setText("Information!");
                btnMessage.setBackground(getResources().getDrawable(R.drawable.button_info));
                btnMessage.setText("Okay");
                break;
            case "Failed":
                ivMessageIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_error));
                tvMessage.setText("Failed!");
                btnMessage.setBackground(getResources().getDrawable(R.drawable.button_failed));
                btnMessage.setText("Try Again");
                break;
            case "Warning":
                ivMessageIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_warning));
                tvMessage.setText("Warning!");
                btnMessage.setBackground(getResources().getDrawable(R.drawable.button_warning));
                btnMessage.setText("Okay");
                break;
            case "Success":
                ivMessageIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));
                tvMessage.setText("Success!");
                btnMessage.setBackground(getResources().getDrawable(R.drawable.button_success));
                btnMessage.setText("Done");
                break;
        }

        btnMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For "Login" the button does not dismiss this dialog. It starts MainActivity from
                // this fragment instead.
                if(module.equals("Login")){
                    Intent mainActivity = new Intent(context, MainActivity.class);
                    startActivity(mainActivity);
                }else{
                    dismiss();
                }
            }
        });



    }


    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }


    @Override
    public void onResume() {
        // The window gets a transparent background, full width, wrapped height and centred gravity
        // before super.onResume runs.
        Window window = getDialog().getWindow();

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }
}
