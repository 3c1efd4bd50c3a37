/*
 * Recovers a forgotten password by one of two routes: answering the security question passed in
 * the launching intent, or confirming a one-time code sent by SMS. The OTP route posts the phone
 * number to a request endpoint with Ion, opens a dialog on success and then posts the entered code
 * to a verify endpoint. Both routes end by starting ResetPassword with the user ID and finishing.
 * When SMS permissions are granted, an SmsReceiver is registered and its onParseCompleted callback
 * fills the dialog's code field. The progress field is replaced by each request, dismissed in its
 * callback and dismissed again in onDestroy.
 */
package com.app.viscards;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.app.viscards.reciever.SmsReceiver;
import com.app.viscards.util.Checker;
import com.app.viscards.util.Constants;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ToastUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

public class ForgotPassword extends Activity implements View.OnClickListener,SmsReceiver.OnSmsRecieved{
	private SharedPreferences pref;

	private EditText quesTxt, answerTxt,hintTxt;
	/**
	 * These start empty but are replaced by the intent extras in onCreate; an absent extra makes
	 * them null.
	 */
	private String que = "", ans = "",hint = "",userId="",phoneNumber="";
    private EditText otpEditText;
    private Dialog otpDialog;
	private ReferenceWrapper wrapper;
	private ProgressDialog progress;
	/**
	 * Only set once SMS permissions are held, so null means there is nothing to unregister.
	 */
	private SmsReceiver smsReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgotpassword);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		findViewById(R.id.forgotPassBackButton).setOnClickListener(this);
		findViewById(R.id.forgotHintBtn).setOnClickListener(this);
		findViewById(R.id.forgotSubmitButton).setOnClickListener(this);
		findViewById(R.id.forgotSendOtpButton).setOnClickListener(this);

		quesTxt = (EditText) findViewById(R.id.forgotQuestionTxt);
		answerTxt = (EditText) findViewById(R.id.forgotAnswerTxt);
		hintTxt=(EditText)findViewById(R.id.forgotHintTxt);

		wrapper=ReferenceWrapper.getInstance(this);
		// Creating a dialog here means onDestroy always has one to dismiss; each request later
		// replaces it with ProgressDialog.show.
		progress = new ProgressDialog(this);
        progress.setCancelable(false);

        if(getIntent()!=null) {

			que = getIntent().getStringExtra("question");
			ans = getIntent().getStringExtra("answer");
			hint= getIntent().getStringExtra("hint");
			userId=getIntent().getStringExtra("user");
			phoneNumber=getIntent().getStringExtra("phone");

			quesTxt.setText(que);
		}
        // initFonts also assigns pref, which the OTP request callback writes to, so it must run
        // before any OTP response can arrive.
        checkForPermission();
		initFonts();

	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constants.MY_PERMISSIONS_REQUEST: {

                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted, now SMS can be received

                    smsReceiver=new SmsReceiver(this);
                    // grantResults[0] is the RECEIVE_SMS result, since it was requested first;
                    // registration mirrors the already-granted branch in checkForPermission.
                    registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

                }
                return;
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering is wrapped in a try so that a failure there does not prevent the progress
        // dialog from being dismissed.
        try {
            if (smsReceiver != null)
                unregisterReceiver(smsReceiver);
        }catch (Exception e){

        }
        if (progress != null)
            progress.dismiss();
    }

    private void initFonts() {

		ReferenceWrapper wrapper=ReferenceWrapper.getInstance(this);
        Typeface boldFont=wrapper.getBoldFont();
        // pref is set here as a side effect rather than in onCreate.
        pref=wrapper.getPreferences();
        Typeface lightFont=wrapper.getRegularFont();

		((TextView) findViewById(R.id.forgotPassHeader)).setTypeface(lightFont);
		((Button) findViewById(R.id.forgotHintBtn)).setTypeface(lightFont);
		((TextView) findViewById(R.id.makeSureTextView)).setTypeface(lightFont);
		((Button) findViewById(R.id.forgotSubmitButton)).setTypeface(lightFont);

		((TextView) findViewById(R.id.forgotORTxt)).setTypeface(boldFont);

		((Button) findViewById(R.id.forgotSendOtpButton)).setTypeface(lightFont);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.forgotPassBackButton:
				finish();
				break;
			case R.id.forgotSendOtpButton:
                if(Checker.isConnection(ForgotPassword.this)) {
                    // The dialog is indeterminate and cannot be cancelled, so the screen is
                    // blocked until the callback dismisses it.
                    progress = ProgressDialog.show(ForgotPassword.this, "", "Requesting OTP...", true, false);
                    makeOtpRequest();
                }
                else
                    ToastUtil.showShortToast(ForgotPassword.this,"Please Make sure you have internet access");
				break;
			case R.id.forgotHintBtn:

				// The hint is shown only when one was passed in; otherwise a toast explains that
				// none was set.
				if (hint.equals(""))
					ToastUtil.showShortToast(this,"You haven't set any hint");
				else
					hintTxt.setText(hint);

				break;
			case R.id.forgotSubmitButton:
				checkAnswer();
				break;
		}

	}

    private void hideKeyBoard(View v){

        InputMethodManager imm=(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void makeOtpRequest(){

        // Only the phone number is sent, and a 20-second timeout applies.
        Ion.with(this)
                .load("https://api.viscards.example/viscards/v1/requestOTP.php")
                .setTimeout(20000)
                .setBodyParameter("phone",phoneNumber)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {

                        // The progress dialog is dismissed first; on a network failure result is
                        // null, so the JSONObject constructor throws and the catch shows "Network
                        // Error".
                        try {
                            progress.dismiss();
                            JSONObject jsonObject=new JSONObject(result);

                            String msg=jsonObject.optString("message");

                            if(!msg.isEmpty())
                                ToastUtil.showShortToast(ForgotPassword.this, jsonObject.getString("message"));

                            // An "error" value of false means success: the current time is saved
                            // as "signup_time" and the code dialog opens; a missing "error" key
                            // throws into the catch.
                            if(!jsonObject.getBoolean("error")) {

                                pref.edit().putLong("signup_time",System.currentTimeMillis()).commit();
                                openOtpDialog();
                            }

                        }catch (Exception e1){
                            e1.printStackTrace();
                            ToastUtil.showShortToast(ForgotPassword.this,"Network Error");
                        }

                    }
                });

    }

    private void checkAnswer() {

		// The question route is refused only when both the question and the answer are empty.
		if (ans.equals("") && que.equals(""))
			ToastUtil.showShortToast(this,"You haven't set any Security question. Try OTP");
		else if (!answerTxt.getText().toString().equalsIgnoreCase(ans)) {
			ToastUtil.showShortToast(this, "Answer did not match. Try hint");
		} else {
			if (answerTxt.getText().toString().toLowerCase().equals(ans.toLowerCase())) {
				Intent intent = new Intent(ForgotPassword.this, ResetPassword.class);
				intent.putExtra("user", userId);
				startActivity(intent);
				finish();
			}

		}
	}

    private void checkForPermission() {

		// Both RECEIVE_SMS and READ_SMS are required; if either is missing, both are requested
		// together.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECEIVE_SMS,
					android.Manifest.permission.READ_SMS}, Constants.MY_PERMISSIONS_REQUEST);
		}else{
            smsReceiver = new SmsReceiver(this);
            registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        }
	}

    /**
     * A new dialog is built on every successful OTP request, and otpEditText is repointed so that
     * onParseCompleted fills the latest one.
     */
    private void openOtpDialog() {

        otpDialog = new Dialog(this);
        otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        otpDialog.setContentView(R.layout.pass_otp_dialog);
        otpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        // The dialog cannot be dismissed by an outside touch; it closes through back or on
        // successful verification.
        otpDialog.setCanceledOnTouchOutside(false);
        otpEditText=(EditText)otpDialog.findViewById(R.id.passOTPTxt);
        TextView proceed=(TextView)otpDialog.findViewById(R.id.proceedTxt);
        proceed.setTypeface(wrapper.getRegularFont());
        otpEditText.setTypeface(wrapper.getRegularFont());

        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(otpEditText.getText().toString().isEmpty())
                    ToastUtil.showShortToast(ForgotPassword.this,"Please enter OTP");
                else{
                    if(Checker.isConnection(ForgotPassword.this)) {
                        progress = ProgressDialog.show(ForgotPassword.this, "", "Verifying OTP...", true, false);
                        makeVerfyOtpRequest(otpEditText.getText().toString());
                        hideKeyBoard(otpEditText);
                    }
                    else
                        ToastUtil.showShortToast(ForgotPassword.this,"Please Make sure you have internet access");

                }
            }
        });
        otpDialog.show();

    }

    /**
     * SmsReceiver delivers the parsed message text here; it is ignored until the code dialog has
     * been opened.
     */
    @Override
    public void onParseCompleted(String message) {

        if (otpEditText != null)
            otpEditText.setText(message);
    }

    /**
     * Sends the phone number together with the entered code, and uses the same timeout and JSON
     * handling as makeOtpRequest.
     */
    private void makeVerfyOtpRequest(final String otp){

        Ion.with(this)
                .load("https://api.viscards.example/viscards/v1/verifyOTP.php")
                .setTimeout(20000)
                .setBodyParameter("phone",phoneNumber)
                .setBodyParameter("otp",otp)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {

                        try {
                            progress.dismiss();
                            JSONObject jsonObject=new JSONObject(result);

                            String msg=jsonObject.optString("message");
                            if(!msg.isEmpty())
                                ToastUtil.showShortToast(ForgotPassword.this, msg);

                            // Only on success is the dialog closed and ResetPassword started; on
                            // failure the dialog stays open so the code can be re-entered.
                            if(!jsonObject.getBoolean("error")) {

                                otpDialog.dismiss();
                                Intent intent = new Intent(ForgotPassword.this, ResetPassword.class);
                                intent.putExtra("user", userId);
                                startActivity(intent);
                                finish();
                            }

                        }catch (Exception e1){
                            ToastUtil.showShortToast(ForgotPassword.this,"Network Error");
                        }

                    }
                });

    }
}
