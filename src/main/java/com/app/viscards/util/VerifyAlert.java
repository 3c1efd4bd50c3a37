/*
 * A title-less, transparent OTP entry dialog that opens with the soft keyboard shown and reports
 * user actions to its host activity. The activity must implement OnPopupSelection; "send" passes
 * code 1 with the typed OTP and "resend" passes code 0 with an empty string. Fonts come from the
 * shared ReferenceWrapper, and setOtpText lets the caller fill in the field.
 */
package com.app.viscards.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.app.viscards.R;
import com.app.viscards.callbacks.OnPopupSelection;

public class VerifyAlert extends Dialog {

	private OnPopupSelection listener;
	private EditText otpTxt;
	private ReferenceWrapper wrapper;

	public VerifyAlert(Activity mActivity, boolean cancle) {
		super(mActivity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.verify_alert);
		getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// The activity is cast to the callback type, so an activity that does not implement
		// OnPopupSelection fails here with a ClassCastException.
		listener = (OnPopupSelection) mActivity;
		wrapper = ReferenceWrapper.getInstance(mActivity);
		findViewsAndSetLayout();
		// When true, only outside touches are blocked and the back key can still cancel; when
		// false the dialog cannot be cancelled at all.
		if (cancle)
			setCanceledOnTouchOutside(false);
		else
			setCancelable(false);
	}

	private void findViewsAndSetLayout() {
		((TextView) findViewById(R.id.verifyNameTxt)).setTypeface(wrapper.getBoldFont());
		((TextView) findViewById(R.id.verifyMessageTxt)).setTypeface(wrapper.getRegularFont());

		final TextView sendTxt = (TextView) findViewById(R.id.sendOtpButton);
		final TextView resendTxt = (TextView) findViewById(R.id.resendOtp);

		sendTxt.setTypeface(wrapper.getRegularFont());
		resendTxt.setTypeface(wrapper.getRegularFont());
		 otpTxt = (EditText) findViewById(R.id.registrationOTPTxt);
		 otpTxt.setTypeface(wrapper.getRegularFont());
		
		sendTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty field shows a toast and sends nothing to the listener.
				if (otpTxt.getText().toString().isEmpty()) {
					ToastUtil.showShortToast((Activity) listener, "Please enter the OTP code");
				} else {
					listener.onSelection(sendTxt, 1, otpTxt.getText().toString());
				}
			}
		});

		resendTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onSelection(resendTxt, 0, "");
			}
		});

	}
	
	/**
	 * otpTxt is assigned during construction, so this can be called any time after the dialog
	 * exists.
	 */
	public void setOtpText(String otp){
		otpTxt.setText(otp);
	}
	

}
