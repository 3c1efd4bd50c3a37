/*
 * Checks that an incoming SMS fills the OTP field of the dialogs shown on sign in, forgot password
 * and card information. The sms helper wraps the text in a single 3gpp PDU and broadcasts it as
 * SMS_RECEIVED. It then idles the main looper so the app's receiver runs before the assertion.
 * PHONE and the view and wait helpers come from SignInTest.
 */
package com.app.viscards;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.app.viscards.backend.Backend;
import com.app.viscards.model.UserBean;
import com.app.viscards.util.VerifyAlert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import static com.app.viscards.SignInTest.PHONE;
import static com.app.viscards.SignInTest.click;
import static com.app.viscards.SignInTest.started;
import static com.app.viscards.SignInTest.toast;
import static com.app.viscards.SignInTest.tv;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsOtpTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.freshApp();
	}

	/** Delivers an SMS with the text as the system does: an SMS_RECEIVED broadcast sent through the context. */
	private static void sms(Activity a, String text) {
		// The body is UTF-16BE, two bytes per character, and the last header byte is set to its
		// byte count; OTP 654321 is 10 characters, so 20.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// SMS-DELIVER from 1234, UCS-2 text
		pdu.write(new byte[] { 0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x61, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length }, 0, 16);
		pdu.write(body, 0, body.length);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// pdus and format are the extras the platform's SMS intent parsing reads.
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		a.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void smsCodeFillsTheSignInOtpField() throws Exception {
		SignInTest.user(backend, false);
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Without a grant the screen asks for both SMS permissions with request code 193, and the
		// test answers granted by hand.
		assertEquals(193, shadowOf(a).getLastRequestedPermission().requestCode);
		a.onRequestPermissionsResult(193, new String[] { "android.permission.RECEIVE_SMS", "android.permission.READ_SMS" },
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		// Takes any start queued by the grant off the queue, so started() later sees only the sign
		// in result.
		shadowOf(a).getNextStartedActivity();
		SignInTest.login(a, "+91", "9876543210", "pass1234");
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof VerifyAlert);
		Dialog otp = ShadowDialog.getLatestDialog();
		// The message also holds other numbers, so the field must receive just the code the
		// backend issued.
		sms(a, "Your VisCards code is " + backend.lastOtp(PHONE) + ". Valid 10 min, call 1800");
		assertEquals(backend.lastOtp(PHONE), tv(otp, R.id.registrationOTPTxt).getText().toString());
		click(otp, R.id.sendOtpButton);
		started(a, HomeScreen.class);
	}

	@Test
	public void smsCodeFillsTheForgotPasswordAndCardInformationOtpFields() throws Exception {
		SignInTest.user(backend, true);
		Activity f = ForgotPasswordTest.question();
		click(f, R.id.forgotSendOtpButton);
		toast("OTP sent to " + PHONE);
		sms(f, "OTP " + backend.lastOtp(PHONE));
		Dialog otp = ShadowDialog.getLatestDialog();
		assertEquals(backend.lastOtp(PHONE), tv(otp, R.id.passOTPTxt).getText().toString());
		click(otp, R.id.proceedTxt);
		started(f, ResetPassword.class);

		UserBean b = new UserBean();
		b.setFirstName("Ann");
		b.setLastName("Lee");
		b.setCountryCode("+91");
		b.setContactNumber("9000000001");
		b.setTemplateID("1");
		Activity c = Robolectric.buildActivity(CardInformationScreen.class, new Intent().putExtra("bean", b)).setup().get();
		click(c, R.id.cardInfoSaveButton);
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof VerifyAlert);
		// The card screen's dialog is filled with whatever code the SMS holds, here one the
		// backend never issued.
		sms(c, "OTP 654321");
		assertEquals("654321", tv(ShadowDialog.getLatestDialog(), R.id.registrationOTPTxt).getText().toString());
	}
}
