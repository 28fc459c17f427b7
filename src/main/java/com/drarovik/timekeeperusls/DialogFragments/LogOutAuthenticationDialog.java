/*
 * Asks for the account password before one of three guarded actions, chosen by the "ACTION"
 * argument: "LOGOUT", "UPDATE APP" or "LOGS EXIT". onCreateView reads the argument, and
 * initializeUI adapts the title and wires the buttons. A confirm click runs validate, then
 * requestLogout posts the stored company email and the typed password to "api-auth/" with
 * is_logout set. On success the action decides what follows: clearing the session and local
 * employee data, opening the store listing, or dismissing with logsExit set. onDismiss forwards to
 * the caller's listener only when logsExit is true, so the listener hears of a verified LOGS EXIT
 * and not of a plain close or a failure.
 */
package com.drarovik.timekeeperusls.DialogFragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.drarovik.timekeeperusls.MainActivity;
import com.drarovik.timekeeperusls.Models.AuditLog;
import com.drarovik.timekeeperusls.Models.Employee;
import com.drarovik.timekeeperusls.Models.EmployeeLogs;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.HttpProvider;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class LogOutAuthenticationDialog extends DialogFragment {

    private View view;
    private Context context;
    private TextView tvTitle, tvDescription;
    private ImageView imgClose;
    private EditText etPassword;
    private Button btnConfirm;
    private ProgressBar progressBar;
    private TextInputLayout tiPassword;
    /**
     * Read once from the arguments. Both initializeUI and onSuccess compare it against the same
     * three literal strings, so any other value keeps the layout's default title and makes a
     * successful reply do nothing.
     */
    private String action;
    /**
     * Set true only by a successful LOGS EXIT reply and read in onDismiss. The close icon and the
     * unparsable-failure path set it back to false.
     */
    private boolean logsExit = false;

    private DialogInterface.OnDismissListener onDismissListener;

    public LogOutAuthenticationDialog(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.dialog_authen_logout, container, false);
        context = view.getContext();

        //get values from bundle
        if (getArguments() != null) {
            // The caller must put "ACTION" in the arguments, because initializeUI calls
            // action.equals without a null check.
            action = getArguments().getString("ACTION");
        }

        // Runs after view is assigned, since every widget lookup in initializeUI goes through that
        // field.
        initializeUI();

        return view;
    }

    private void initializeUI(){

        imgClose = view.findViewById(R.id.img_close);
        etPassword = view.findViewById(R.id.et_password);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        progressBar = view.findViewById(R.id.pb_logout);
        tiPassword = view.findViewById(R.id.tiPassword);
        tvDescription = view.findViewById(R.id.tvDescription);
        tvTitle = view.findViewById(R.id.tvTitle);

        // Hidden at start; the HTTP handler's onStart and onFinish then swap it with the confirm
        // and close controls.
        progressBar.setVisibility(View.GONE);

        btnConfirm.setOnClickListener(view -> {
            if(validate()){
                // The request is queued before the keyboard is hidden. When validate returns false
                // it has already shown its own error dialog, and nothing is sent.
                requestLogout(etPassword.getText().toString());
                hideKeyboard();
            }

        });


        imgClose.setOnClickListener(view -> {
            logsExit = false;
            dismiss();
        });


        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any error shown on the password layout is cleared as soon as the user edits the
                // field.
                tiPassword.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // LOGOUT keeps the description text, while the other two actions hide it.
        if(action.equals("LOGOUT")){
            tvTitle.setText(context.getString(R.string.authentication_logout));
        }else if(action.equals("UPDATE APP")){
            tvTitle.setText(context.getString(R.string.update_app_auth));
            tvDescription.setVisibility(View.GONE);
        }else if(action.equals("LOGS EXIT")){
            tvTitle.setText(context.getString(R.string.exit_auth));
            tvDescription.setVisibility(View.GONE);
        }

    }

    private boolean validate(){
        // An empty password is checked first, then the network connection. Either failure shows a
        // message dialog through the child fragment manager and returns false.
        if(etPassword.getText().toString().equals("")){
            Utility.setMessageDialog("Failed", "Password is required", "", getChildFragmentManager());
            return false;
        }else if(!Utility.haveNetworkConnection(context)){
            Utility.setMessageDialog("Warning", getString(R.string.internet_required), "", getChildFragmentManager());
            return false;
        }

        return true;
    }

    public void hideKeyboard() {
        // getCurrentFocus can be null when nothing in the dialog holds focus, and then there is no
        // window token to hide the keyboard from. The flag 2 is
        // InputMethodManager.HIDE_NOT_ALWAYS.
        if (getDialog().getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getDialog().getCurrentFocus().getWindowToken(), 2);
        }
    }

    /**
     * This only sets who is told about a verified LOGS EXIT; it does not change when or how the
     * dialog closes.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Example: the close icon leaves logsExit false, so nothing is forwarded. A successful
        // LOGS EXIT sets it true before dismiss, so the listener is called.
        if (onDismissListener != null && logsExit) {
            onDismissListener.onDismiss(dialog);
        }
    }

    private void requestLogout(final String password) {
        try{
            JSONObject object = new JSONObject();
            // The username is the stored company email, so the only input taken from the user is
            // the password.
            object.put("username", UserSession.getCompanyEmail(context));
            object.put("password", password);
            object.put("is_logout", true);


            // The body is the JSON text of these three fields, encoded as UTF-8, for example
            // {"username":…,"password":…,"is_logout":true}.
            StringEntity entity = new StringEntity(object.toString(), "UTF-8");
            HttpProvider.post(context, "api-auth/", entity, "application/json", new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    super.onStart();
                    // While the request runs, the confirm and close controls are hidden, so the
                    // user cannot resubmit or close the dialog until onFinish restores them.
                    progressBar.setVisibility(View.VISIBLE);
                    btnConfirm.setVisibility(View.GONE);
                    imgClose.setVisibility(View.GONE);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    progressBar.setVisibility(View.GONE);
                    btnConfirm.setVisibility(View.VISIBLE);
                    imgClose.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if(action.equals("LOGOUT")){

                        // Session, employee and log data are cleared before the host is asked to
                        // re-check the session. The cast requires the host activity to be
                        // MainActivity.
                        UserSession.clearSession(context);
                        Employee.delete(context);
                        EmployeeLogs.delete(context);

                        ((MainActivity)getActivity()).checkUserSession();
                    }else if(action.equals("UPDATE APP")){
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                        startActivity(intent);
                        dismiss();
                    }else if(action.equals("LOGS EXIT")){
                        // Set before dismiss, so onDismiss reads true and calls the listener.
                        logsExit = true;
                        dismiss();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try{
                        // The error body is expected to be JSON with "title" and "message". A null
                        // body, non-JSON text or a missing key throws into the catch, which saves
                        // an audit entry and shows a generic support message instead.
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        Utility.setMessageDialog("Failed", jsonObject.getString("title") + "\n" + jsonObject.getString("message"), "", getChildFragmentManager());
                    } catch (Exception e) {
                        AuditLog.saveAuditLog(context,"MANUAL SYNCING - OVERTIME","SYNC","FAILED","NONE");
                        Utility.setMessageDialog("Failed", context.getString(R.string.pls_contact_support), "", getChildFragmentManager());
                        logsExit = false;
                    }
                }
            });
        } catch (Exception e) {
            // Reached when building the JSON or the entity throws; in that case no request is
            // made.
            Utility.setMessageDialog("Failed", context.getString(R.string.pls_contact_support), "", getChildFragmentManager());
        }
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
