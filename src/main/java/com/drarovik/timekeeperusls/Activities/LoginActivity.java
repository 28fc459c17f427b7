package com.drarovik.timekeeperusls.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.drarovik.timekeeperusls.Interfaces.HttpRequestListener;
import com.drarovik.timekeeperusls.R;
import com.drarovik.timekeeperusls.Utils.TransactionSyncer;
import com.drarovik.timekeeperusls.Utils.Utility;

/**
 * Signs the device in with the company e-mail and password. On success the session is saved by
 * TransactionSyncer.login and the reference data download starts.
 */
public class LoginActivity extends BaseActivity {
    private Context context;
    private TextInputLayout tiUsername, tiPassword;
    private TextInputEditText etUsername, etPassword;
    private Button btnLogin;
    private ProgressBar pbLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;

        initializeUI();
        setTitle("Login");
    }

    private void initializeUI() {
        tiUsername = findViewById(R.id.tiUsername);
        tiPassword = findViewById(R.id.tiPassword);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        pbLogin = findViewById(R.id.pbLogin);

        btnLogin.setOnClickListener(view -> {
            if (validate()) {
                new Login().execute(etUsername.getText().toString().trim(), etPassword.getText().toString());
            }
        });
    }

    private boolean validate() {
        boolean valid = true;
        tiUsername.setError(null);
        tiPassword.setError(null);
        if (etUsername.getText().toString().trim().isEmpty()) {
            tiUsername.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (etPassword.getText().toString().isEmpty()) {
            tiPassword.setError(getString(R.string.error_field_required));
            valid = false;
        }
        if (valid && !Utility.haveNetworkConnection(context)) {
            Utility.setMessageDialog("Warning", getString(R.string.internet_required), "", getSupportFragmentManager());
            valid = false;
        }
        return valid;
    }

    /**
     * Takes the username and the password. Returns "" on success, otherwise the message to show.
     */
    private class Login extends AsyncTask<String, Integer, String> {
        private String success = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbLogin.setVisibility(View.VISIBLE);
            btnLogin.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                TransactionSyncer syncer = new TransactionSyncer(context);
                syncer.setOnRequestListener(new HttpRequestListener() {
                    @Override
                    public void showSpinner(boolean show, String message) {

                    }

                    @Override
                    public void onStart(String source) {

                    }

                    @Override
                    public void onSuccess(String result, String source) {
                        success = "";
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage, String source) {
                        success = errorMessage;
                    }

                    @Override
                    public void onFinish(String source) {

                    }

                    @Override
                    public void onUpdate(int downloaded, int totalSize, String source) {

                    }
                });
                syncer.login(strings[1], strings[0]);
            } catch (Exception ex) {
                success = context.getString(R.string.pls_contact_support);
            }
            return success;
        }

        @Override
        protected void onPostExecute(String s) {
            pbLogin.setVisibility(View.GONE);
            btnLogin.setEnabled(true);
            if (s.equals("")) {
                Intent intent = new Intent(context, ManualSyncingActivity.class);
                intent.putExtra("FROM_LOGIN", true);
                startActivity(intent);
                finish();
            } else {
                Utility.setMessageDialog("Failed", s, "", getSupportFragmentManager());
            }
        }
    }
}
