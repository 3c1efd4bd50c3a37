/*
 * Sets a new password for the user id passed in the "user" intent extra. Submit checks both fields
 * locally, then posts the password and id. The JSON reply's "error" flag decides whether the
 * screen closes or the server message is shown. One progress dialog created in onCreate is reused
 * for each attempt and dismissed in onDestroy.
 */
package com.app.viscards;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.app.viscards.util.Checker;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ToastUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

public class ResetPassword extends Activity {
    private EditText newPass, confirmPass;
    private ReferenceWrapper wrapper;
    private ProgressDialog dialog;
    /**
     * Read from the "user" extra and sent as-is, so it stays null if the extra is missing.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password);
        newPass = (EditText) findViewById(R.id.newPassword_editText);
        confirmPass = (EditText) findViewById(R.id.confirmPassword_editText);
        wrapper = ReferenceWrapper.getInstance(this);
        dialog = new ProgressDialog(this);
        dialog.setMessage("Resetting password...");
        // Not cancelable, so the dialog stays up until the request callback hides it.
        dialog.setCancelable(false);
        if(getIntent() != null) {
            userId = getIntent().getStringExtra("user");
        }
        ((TextView) findViewById(R.id.resetPassHeader)).setTypeface(wrapper.getRegularFont());
        ((Button) findViewById(R.id.resetPassSubmitButton)).setTypeface(wrapper.getRegularFont());

        findViewById(R.id.resetPassBackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.resetPassSubmitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = newPass.getText().toString().trim();
                String confirPass = confirmPass.getText().toString().trim();
                        // The checks run in order, and only the first failure shows a toast: empty
                        // new password, empty confirmation, fewer than 8 characters,
                        // Checker.isPasswordValid, then a mismatch. For example, "abc12345" with
                        // "abc1234" passes the first four and fails the match. Both values are
                        // trimmed, so outer spaces are ignored both in the checks and in what is
                        // sent.
                        if (password.isEmpty()) {
                            ToastUtil.showShortToast(ResetPassword.this, "Please fill your new password");
                        } else if (confirPass.isEmpty()) {
                            ToastUtil.showShortToast(ResetPassword.this, "Please confirm your password");
                        } else if(password.length() < 8) {
                            ToastUtil.showShortToast(ResetPassword.this, "Password must contain minimum 8 digit alpha-numeric character");
                        }  else if(!Checker.isPasswordValid(password)) {
                            ToastUtil.showShortToast(ResetPassword.this, "Password must contain an alphabet and number");
                        } else if(!password.equals(confirPass)) {
                            ToastUtil.showShortToast(ResetPassword.this, "Password doesn't match");
                        } else {
                            if(Checker.isConnection(ResetPassword.this)) {
                                dialog.show();
                                makeResetPassRequest(password, userId);
                            } else {
                                ToastUtil.showShortToast(ResetPassword.this, "No internet connection");
                            }
                        }

            }
        });
    }

    /**
     * Uses a 20 s timeout. A non-null exception means a connection error. A body that is not JSON,
     * or that lacks "error" or "message", lands in the catch and shows "Network Error".
     */
    private void makeResetPassRequest(String pass, String uId) {
        Ion.with(this).load("https://api.example/viscards/v1/setPassword.php")
                .setTimeout(20000)
                .setBodyParameter("password", pass)
                .setBodyParameter("user_id", uId)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // hide keeps the dialog so the next submit can show it again.
                        dialog.hide();
                        if(e != null) {
                            ToastUtil.showShortToast(ResetPassword.this, "Connection Error");
                        } else {
                            try {
                                JSONObject object = new JSONObject(result);
                                boolean error = object.getBoolean("error");
                                if(!error) {
                                    ToastUtil.showShortToast(ResetPassword.this, "Password reset successfully");
                                    finish();
                                } else {
                                    ToastUtil.showShortToast(ResetPassword.this, object.getString("message"));
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                ToastUtil.showShortToast(ResetPassword.this, "Network Error");
                            }
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity.
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
