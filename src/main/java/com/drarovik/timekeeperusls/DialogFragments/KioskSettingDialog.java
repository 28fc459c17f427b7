/*
 * Locks or unlocks kiosk mode after checking a password with the server. The current state comes
 * from the "locked_bundle_key" argument and decides whether the button reads lock or unlock. A tap
 * sends the company email and the typed password as JSON to "api-auth/". Network and
 * empty-password checks run before any request, and while it runs the button is replaced by a
 * spinner and authenticating text, restored in onFinish. On success the flipped state goes to the
 * IActionHandler and the dialog closes. On failure the error is shown on the password field.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.Debugger;
import com.drarovik.timekeeperusls.Utils.HttpProvider;
import com.drarovik.timekeeperusls.Utils.UserSession;
import com.drarovik.timekeeperusls.Utils.Utility;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class KioskSettingDialog extends DialogFragment {
    private Button btnLockUnlock;
    private TextView etPassword, etAuthenticating;
    private IActionHandler actionHandler;
    private ProgressBar progressBar;
    private ImageView imgClose;
    /**
     * Refreshed from the field on each button tap and passed to authenticateKioskMode.
     */
    private String getTextPassword = "";
    private Context context;
    private View view;
    /**
     * Holds a string resource id, not the text itself.
     */
    private int btnText;
    /**
     * The current lock state from the arguments. A successful authentication reports the opposite
     * of this value.
     */
    private boolean isLocked;
    private boolean isSuccess = false;
    private String errorMessage = "";

    public static final String LOCKED_BUNDLE_KEY = "locked_bundle_key";
    public static final String KIOSK_MODE_PASSWORD = "kiosk";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.setting_fragment, container, false);
        context = view.getContext();
        // The arguments must be present when this fragment is created. A missing key reads as
        // false, which shows the lock text.
        isLocked = getArguments().getBoolean(LOCKED_BUNDLE_KEY);
        initializeUI();
        return view;
    }

    private void initializeUI() {
        imgClose = view.findViewById(R.id.img_close);
        btnLockUnlock = view.findViewById(R.id.btn_lock_unlock);
        etPassword = view.findViewById(R.id.enter_password);
        progressBar = view.findViewById(R.id.spinner_bar);
        etAuthenticating = view.findViewById(R.id.tv_authenticating);

        btnText = isLocked ? R.string.setting_unlock_device : R.string.setting_lock_device;
        btnLockUnlock.setText(btnText);

        btnLockUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTextPassword = etPassword.getText().toString();

                // The network check comes first, so with no connection the empty-password error is
                // never shown.
                if (!Utility.haveNetworkConnection(context)){
                    etPassword.setError(getString(R.string.internet_required));
                    etPassword.requestFocus();
                } else if (!getTextPassword.equals(""))
                    authenticateKioskMode(getTextPassword);
                else {
                    etPassword.setError(getString(R.string.error_field_required));
                    etPassword.requestFocus();
                }
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setActionHandler(IActionHandler actionHandler) { this.actionHandler = actionHandler; }

    public interface IActionHandler {
        /**
         * Receives the new lock state after a successful authentication.
         */
        void isLocked(boolean value);
    }

    private void showSpinner(boolean enable) {
        // While enable is true the button is gone, so no second request can be started during one
        // in progress.
        btnLockUnlock.setVisibility(enable ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(enable ? View.VISIBLE : View.GONE);
        etAuthenticating.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) etPassword.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS lets the system keep the keyboard open if the user opened it explicitly.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void authenticateKioskMode(String password) {
        try {
            JSONObject params = new JSONObject();
            // The account name is the company email stored in UserSession, so the server checks
            // the typed password against that account.
            params.put("username", UserSession.getCompanyEmail(context));
            params.put("password", password);

            // Both JSON building and the StringEntity constructor can throw. The catch below
            // handles those cases.
            StringEntity entity = new StringEntity(params.toString());
            HttpProvider.post(
                    context,
                    "api-auth/",
                    entity,
                    "application/json",
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // The library calls onStart before the request and onFinish after
                            // either success or failure, so the spinner is always hidden again.
                            super.onStart();
                            showSpinner(true);
                            hideKeyboard();
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            showSpinner(false);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            // The dialog closes only when a handler is set. Without one, a
                            // successful response leaves it open.
                            if (actionHandler != null) {
                                actionHandler.isLocked(!isLocked);
                                dismiss();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            try {
                                // The body is decoded with the platform default charset. A body
                                // containing "Invalid" becomes the localised incorrect-password
                                // message, and any other body is shown as is. If decoding throws,
                                // for example on a null body, that exception's message is shown
                                // instead.
                                String response = new String(responseBody);
                                if (response.contains("Invalid"))
                                    displayError(getString(R.string.error_incorrect_password));
                                else
                                    displayError(response);
                            } catch (Exception ex) {
                                displayError(ex.getMessage());
                            }
                        } });

        } catch (Exception e) {
            // Errors while building the request are only logged. The user sees no message, and no
            // spinner was shown.
            Debugger.logD("Exception requestLogout " + e.getMessage());
        }
    }

    private void displayError(String errorMsg) {
        etPassword.setError(errorMsg);
        etPassword.requestFocus();
    }

    @Override
    public void onResume() {
        // Same window styling as the other dialogs: transparent, full width, content height,
        // centred.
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
