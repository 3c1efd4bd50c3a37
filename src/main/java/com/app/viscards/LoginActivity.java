/*
 * Signs a user in by phone number and password, with remember-me prefill, SMS-assisted OTP
 * verification and a forgotten-password dialog. onCreate restores stored values. The login button
 * validates the input, then posts it through Ion to a login endpoint. A success response stores
 * the session in shared preferences and opens HomeScreen, while error code 2 opens a VerifyAlert.
 * The alert calls back onSelection to request or verify an OTP using the phoneNumber and cCode
 * captured at login, and a verified OTP repeats the login call. SMS text reaches the alert through
 * onParseCompleted, and codes picked in CCodeDialog come back through onCodeSelection.
 */
package com.app.viscards;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.viscards.callbacks.OnCodeSelectionListener;
import com.app.viscards.callbacks.OnPopupSelection;
import com.app.viscards.database.DatabaseOperation;
import com.app.viscards.reciever.SmsReceiver;
import com.app.viscards.util.CCodeDialog;
import com.app.viscards.util.Checker;
import com.app.viscards.util.Constants;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ToastUtil;
import com.app.viscards.util.VerifyAlert;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

public class LoginActivity extends Activity implements OnClickListener,OnPopupSelection,SmsReceiver.OnSmsRecieved, OnCodeSelectionListener {
	// UI references
	private EditText inputPhone,countryCode, inputPassword, forgotCodeTxt;
	private Button btnLogin;
	private CheckBox checkBox;
	private TextView btnLinkToRegister;
	/**
	 * pDialog is built once and reused for every login attempt; dialogProgress is recreated for
	 * each forgot-password, OTP request and OTP verification call and dismissed in that call's
	 * callback.
	 */
	private ProgressDialog pDialog,dialogProgress;
	private ReferenceWrapper wrapper;
	/**
	 * Mirrors the checkbox state and decides in saveLogin whether the raw credentials are kept for
	 * prefill.
	 */
	private boolean isRememberMe;
	private SharedPreferences pref;
	private Dialog forgotDialog;
	/**
	 * Only non-null once both SMS permissions are granted, so onDestroy unregisters it
	 * conditionally.
	 */
	private SmsReceiver smsReceiver;
	/**
	 * Created when the login response carries error 2; makeVerifyOtpRequest dismisses it, relying
	 * on that earlier response having created it.
	 */
	private VerifyAlert verifyAlert;
	private DatabaseOperation operation;
	/**
	 * Number and code of the last submitted login; the OTP requests read these rather than the
	 * live fields, so edits made after pressing login do not change the number being verified.
	 */
	private String phoneNumber="",cCode="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Preference init
		wrapper=ReferenceWrapper.getInstance(this);
		// Edittext and Button
		inputPhone = (EditText) findViewById(R.id.phone_number);
		inputPassword = (EditText) findViewById(R.id.password_editText);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		checkBox = (CheckBox) findViewById(R.id.rememberMeCheckbox);
		countryCode =(EditText) findViewById(R.id.loginCountryCode);
		countryCode.setOnClickListener(this);

		// Listerners
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				isRememberMe = isChecked;

			}
		});
		btnLinkToRegister = (TextView) findViewById(R.id.btnLinkToRegisterScreen);
		findViewById(R.id.signInBackNButton).setOnClickListener(this);
		findViewById(R.id.forgotPassBtn).setOnClickListener(this);
		// Getting instance of shared preferences
		pref = wrapper.getPreferences();
		// Prefill happens only when the flag was stored; the "is_remenberme" key spelling must
		// match the writes in saveLogin or the fields stay empty.
		if (pref.getBoolean("is_remenberme", false)) {
			checkBox.setChecked(true);
			isRememberMe = true;
			countryCode.setText(pref.getString("c_code", ""));
			inputPhone.setText(pref.getString("phone", ""));
			inputPassword.setText(pref.getString("password", ""));
		}
		// Progress bar
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Logging in ...");
		pDialog.setCanceledOnTouchOutside(false);
		// btn onClickListener
		btnLogin.setOnClickListener(this);
		findViewById(R.id.termsAndConditonSignin).setOnClickListener(this);
		btnLinkToRegister.setOnClickListener(this);
		// Styling text view
		initFonts();
		// check for permission
		checkForPermission();
		// Database instance
		operation=new DatabaseOperation(this);
	}

	/**
	 * Registers the SMS receiver at once when both RECEIVE_SMS and READ_SMS are granted; otherwise
	 * requests both and leaves registration to onRequestPermissionsResult.
	 */
	private void checkForPermission() {
		if(ContextCompat.checkSelfPermission(this,android.Manifest.permission.RECEIVE_SMS)!= PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,android.Manifest.permission.READ_SMS)!=PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.RECEIVE_SMS,android.Manifest.permission.READ_SMS},Constants.MY_PERMISSIONS_REQUEST);
		}else
		{
			smsReceiver=new SmsReceiver(this);
			registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only the first grant result, RECEIVE_SMS, is checked before registering the receiver.
		switch (requestCode){
			case Constants.MY_PERMISSIONS_REQUEST:
				// An interrupted request delivers empty results
				if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
					smsReceiver=new SmsReceiver(this);
					registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
				}
				break;
		}
	}

	/**
	 * Applies the regular font to most labels and the bold font to the register and terms links,
	 * both supplied by the wrapper.
	 */
	private void initFonts() {
		// Regular font
		Typeface face = wrapper.getRegularFont();
		// Bold font
		Typeface boldFace = wrapper.getBoldFont();
		// Draw the text
		((TextView) findViewById(R.id.signInHeader)).setTypeface(face);
		btnLinkToRegister.setTypeface(boldFace);
		((CheckBox) findViewById(R.id.rememberMeCheckbox)).setTypeface(face);
		((TextView) findViewById(R.id.forgotPassBtn)).setTypeface(face);
		((TextView) findViewById(R.id.newUserTextView)).setTypeface(face);
		((Button) findViewById(R.id.btnLogin)).setTypeface(face);
		((TextView) findViewById(R.id.agreeTextViewSignIn)).setTypeface(face);
		((TextView) findViewById(R.id.termsAndConditonSignin)).setTypeface(boldFace);
	}

	/**
	 * Posts the country code joined directly to the number, e.g. "+91" and "9876543210" become
	 * "+919876543210", with a 20000 ms timeout. The response's error field picks the outcome: 1
	 * saves the login, 2 opens the OTP alert, and any other value only shows the message.
	 */
	private void checkLogin(final String cCode,final String phone, final String password,final String deviceToken) {
		Ion.with(this).load("https://backend.example/viscards/v1/login.php")
				.setTimeout(20000)
				.setBodyParameter("phone", cCode+phone)
				.setBodyParameter("password", password)
				.setBodyParameter("deviceToken", deviceToken)
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {
						//Hide progress bar
						pDialog.hide();
						// A non-null exception means the request itself failed, so the result is
						// not parsed.
						if(e!=null){
							ToastUtil.showShortToast(LoginActivity.this,"Connection error");
						}else{
							try {
								JSONObject jObj = new JSONObject(result);
								// getInt throws when "error" is missing, which lands in the catch
								// and shows "Network error".
								int error = jObj.getInt("error");
								String msg=jObj.optString("message");
								// Any server message is shown before the error code is examined,
								// whatever that code is.
								if(msg!=null&&!msg.isEmpty()){
									ToastUtil.showShortToast(LoginActivity.this,msg);
								}
								if (error == 1) {
									String ex_card = jObj.optString("extra_cards");
									String isPremium=jObj.optString("is_premium_user");
									pref.edit().putString("extra_cards",ex_card).commit();
									pref.edit().putString("is_premium_user",isPremium).commit();
									// getString throws if "user_id" is absent; the catch then
									// reports a network error although the card values were
									// already stored.
									saveLogin(cCode,phone,jObj.getString("user_id"));
								}else if(error == 2){
									verifyAlert=new VerifyAlert(LoginActivity.this, true);
									verifyAlert.show();
								}
							} catch (Exception e1) {
								e1.printStackTrace();
								Toast.makeText(getApplicationContext(),
										"Network error", Toast.LENGTH_SHORT).show();

							}

						} 

					}
				});
	}

	@Override
	public void onCodeSelection(String code, int textId) {

	}

	/**
	 * Writes the session keys, each with its own commit. The stored hash combines the full number
	 * with the trimmed password field rather than a parameter. When remember-me is off, only the
	 * flag is cleared and older saved credentials stay in place; prefill is gated by the flag
	 * alone.
	 */
	private void saveLogin(String cCode,String phone,String userId){
		//Set logged in
		pref.edit().putBoolean("is_userlogin", true).commit();
		pref.edit().putString("p_number",cCode+phone).commit();
		pref.edit().putString("uid", userId).commit();
		pref.edit().putString("user_pass",Checker.passwordHash(cCode+phone,inputPassword.getText().toString().trim())).commit();
		if (isRememberMe) {
			pref.edit().putString("c_code",cCode).commit();
			pref.edit().putBoolean("is_remenberme", true).commit();
			pref.edit().putString("phone", phone).commit();
			pref.edit().putString("password",inputPassword.getText().toString().trim()).commit();
		} else {

			pref.edit().putBoolean("is_remenberme", false).commit();
		}

		Intent intent = new Intent(this,
				HomeScreen.class);
		// Clearing the task keeps Back on HomeScreen from returning to this screen; finish ends
		// this activity as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signInBackNButton:
			// Calls the superclass back handling directly, so the back arrow behaves like the
			// system Back key.
			super.onBackPressed();
			break;
			case R.id.loginCountryCode:
				// Lists country codes from the local database; the chosen code returns through
				// onCodeSelection.
				new CCodeDialog(this,operation.getAllCountryCodes(),wrapper.getRegularFont()).show();
				break;

		// Checks run in order: empty phone, empty country code, empty password, then a phone
		// shorter than 7 characters, so a six-digit "123456" is rejected. Only the first failing
		// check is reported.
		case R.id.btnLogin:
			String phone = inputPhone.getText().toString().trim();
			String password = inputPassword.getText().toString().trim();
			String code= countryCode.getText().toString().trim();
			if (phone.isEmpty()) {
				ToastUtil.showShortToast(this, "Please enter contact number");
			} else {
				if (countryCode.getText().toString().trim().isEmpty()) {
					ToastUtil.showShortToast(this, "Please enter country code");
				} else if (password.isEmpty()) {
					ToastUtil.showShortToast(this, "Please enter password");
				} else {
					if (phone.length()< 7) {
						ToastUtil.showShortToast(this, "Please enter a valid contact number");
					}else {
						if(Checker.isConnection(this)){
							String deviceToken=pref.getString("reg_Id","");
							// Captured before the request so the OTP callbacks reuse exactly this
							// number and code.
							phoneNumber=phone;
							cCode=code;
							checkLogin(code,phone, password,deviceToken);
							pDialog.show();

						}else {
							ToastUtil.showShortToast(this, "No internet connectivity");
						}
					}

				}
			}

			// Runs after every branch, so the keyboard closes whether validation passed or failed.
			hideKeyBoard(btnLogin);
			break;
		case R.id.btnLinkToRegisterScreen:
			// finish makes the register screen replace this one instead of stacking on top of it.
			startActivity(new Intent(this, SignUpScreen.class));
			finish();

			break;
		case R.id.termsAndConditonSignin:
			Intent termIntent = new Intent(this, SecondLevelActivity.class);
			termIntent.putExtra("type", "term");
			startActivity(termIntent);
			break;
		case R.id.forgotPassBtn:
			showAlert();
			break;
		}
	}
	/**
	 * Builds a new dialog on every call, replacing forgotDialog and forgotCodeTxt, and opens it
	 * with the soft keyboard visible and outside taps ignored.
	 */
	private void showAlert(){
		forgotDialog=new Dialog(this);
		forgotDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		forgotDialog.setContentView(R.layout.forgot_alert);
		forgotDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		forgotDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		forgotDialog.setCanceledOnTouchOutside(false);
		TextView msgTxt=(TextView) forgotDialog.findViewById(R.id.forgotAlertMessageTxt);
		TextView okTxt=(TextView) forgotDialog.findViewById(R.id.okForgotTxt);
		final TextView cancleTxt=(TextView) forgotDialog.findViewById(R.id.cancleForgotTxt);
		msgTxt.setTypeface(wrapper.getRegularFont());
		okTxt.setTypeface(wrapper.getRegularFont());
		cancleTxt.setTypeface(wrapper.getRegularFont());
		forgotCodeTxt=(EditText) forgotDialog.findViewById(R.id.forgotPassAlertCCOdeTxt);
		forgotCodeTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the main country-code picker; while this dialog is showing,
				// onCodeSelection routes the chosen code into forgotCodeTxt instead.
				countryCode.performClick();
			}
		});
		final EditText number=(EditText) forgotDialog.findViewById(R.id.forgotPassAlertPhoneTxt);
		okTxt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Unlike the login form, these checks use untrimmed text, so spaces count toward
				// the 7-character minimum.
				if (forgotCodeTxt.getText().toString().equals("")) {
					ToastUtil.showShortToast(LoginActivity.this, "Please enter country code");
				}else{
					if (number.getText().toString().equals("")) {
						ToastUtil.showShortToast(LoginActivity.this, "Please enter your phone number");
					}else if(number.getText().toString().length()<7){
						ToastUtil.showShortToast(LoginActivity.this, "Please enter a valid phone number");
					}else {
						if(Checker.isConnection(getApplicationContext())){
							dialogProgress=ProgressDialog.show(LoginActivity.this, "", "Submitting request...",true,false);
							// Sends code and number concatenated, matching the format checkLogin
							// uses.
							makePasswordRequest(forgotCodeTxt.getText().toString()+number.getText().toString());
							hideKeyBoard(arg0);
						}else {
							ToastUtil.showShortToast(getApplicationContext(), "No internet connection");
						}


					}

				}
			
		}
		});
		cancleTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyBoard(cancleTxt);
			forgotDialog.dismiss();
				
			}
		});
		forgotDialog.show();
		
	}
	/**
	 * Any view attached to the window works here, because only its window token is used.
	 */
	private void hideKeyBoard(View v) {
		InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
	}
	/**
	 * When "error" is false, passes the question, answer, hint, user id and phone to
	 * ForgotPassword and closes the dialog; otherwise the server message is shown. The exception
	 * argument is not checked: a failed request leaves result null, parsing throws, and the catch
	 * shows "Network Error".
	 */
	private void makePasswordRequest(final String phone){
		Ion.with(this)
				.load("https://backend.example/viscards/v1/getQuestion.php")
				.setTimeout(20000)
				.setBodyParameter("phone",phone)
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {

						if(dialogProgress!=null)
							dialogProgress.dismiss();
						try {
							JSONObject jsonObject=new JSONObject(result);
							boolean error=jsonObject.getBoolean("error");
							if(!error)
							{

								String que=jsonObject.getString("question");
								String ans=jsonObject.getString("answer");
								String hint=jsonObject.getString("hint");
								String userId=jsonObject.getString("userId");
								Intent intent=new Intent(LoginActivity.this, ForgotPassword.class);
								intent.putExtra("question", que);
								intent.putExtra("answer", ans);
								intent.putExtra("hint", hint);
								intent.putExtra("user", userId);
								intent.putExtra("phone",phone);
								forgotDialog.dismiss();
								startActivity(intent);
							}
							else{
								ToastUtil.showShortToast(LoginActivity.this, jsonObject.getString("message"));
							}

						} catch (Exception e1) {
							e1.printStackTrace();
							ToastUtil.showShortToast(LoginActivity.this, "Network Error");
						}

					}
				});
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the progress window from outliving the activity.
		if(pDialog!=null)
			pDialog.dismiss();
		// The try keeps a failing unregister from interrupting destruction.
		try {
			if(smsReceiver!=null)
				unregisterReceiver(smsReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Result 1 verifies the supplied OTP and 0 requests a new one; other values are ignored.
	 */
	@Override
	public void onSelection(View v,int result, String otp) {
		if(result==1){
			if(Checker.isConnection(this)){
				dialogProgress= ProgressDialog.show(this, "", "Verifying OTP...",true,false);
				makeVerifyOtpRequest(otp);
				hideKeyBoard(v);
			}else
				ToastUtil.showShortToast(this,"Please Make sure you have internet access");
		}else if(result==0){
			if(Checker.isConnection(this)) {
				dialogProgress = ProgressDialog.show(this, "", "Requesting OTP...", true, false);
				makeOtpRequest();
				hideKeyBoard(v);
			}else
				ToastUtil.showShortToast(this,"Please Make sure you have internet access");
		}
	}

	/**
	 * Requests an OTP for the stored cCode and phoneNumber. After a response parses, it records
	 * "signup_time" before the message is checked.
	 */
	private  void makeOtpRequest(){
		Ion.with(this).load("https://backend.example/viscards/v1/requestOTP.php")
				.setTimeout(20000)
				.setBodyParameter("phone", cCode+phoneNumber)
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {
						try{
							if(dialogProgress!=null)
								dialogProgress.dismiss();
							JSONObject jsonObject=new JSONObject(result);
							String msg=jsonObject.optString("message");
							wrapper.getPreferences().edit().putLong("signup_time",System.currentTimeMillis()).commit();
							if(!msg.isEmpty())
								ToastUtil.showShortToast(LoginActivity.this,jsonObject.getString("message"));
						}catch (Exception ex){
							ex.printStackTrace();
							ToastUtil.showShortToast(LoginActivity.this,"Network Error");
						}
					}
				});
	}
	/**
	 * On a false "error", closes the alert and repeats checkLogin with the current password field
	 * and the stored device token. Otherwise only a non-empty message is shown.
	 */
	private void makeVerifyOtpRequest(String otp) {
	// Verifying OTP
		Ion.with(this).load("https://backend.example/viscards/v1/verifyOTP.php").setTimeout(20000)
				.setBodyParameter("phone", cCode+phoneNumber)
				.setBodyParameter("otp", otp)
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {
						try {
							if(dialogProgress!=null)
								dialogProgress.dismiss();
							JSONObject jsonObject=new JSONObject(result);
							String msg=jsonObject.optString("message");
							if(!jsonObject.getBoolean("error")){
								verifyAlert.dismiss();
								// Now verified, login.php answers with the user id and saves the login
								checkLogin(cCode,phoneNumber,inputPassword.getText().toString().trim(),pref.getString("reg_Id",""));

							}
							else if(!msg.isEmpty()){
								ToastUtil.showShortToast(LoginActivity.this,msg);
							}
						}catch (Exception esp){
							ToastUtil.showShortToast(LoginActivity.this,"Network Error");
						}
					}
				});
	}

	/**
	 * SMS text goes into the alert only while the alert is showing; a null or empty message is
	 * dropped.
	 */
	@Override
	public void onParseCompleted(String message) {
		if(message!=null&&!message.isEmpty()){
			if(verifyAlert!=null&&verifyAlert.isShowing())
				verifyAlert.setOtpText(message);
		}
	}

	/**
	 * Routes the picked code to the forgot-password field while that dialog is showing, otherwise
	 * to the login field.
	 */
	@Override
	public void onCodeSelection(String code) {
		if(forgotDialog!=null&&forgotDialog.isShowing())
		forgotCodeTxt.setText(code);
		else
		countryCode.setText(code);
	}
}
