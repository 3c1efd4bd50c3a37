/*
 * Walks the forgot password flow across the sign in dialog, the ForgotPassword question screen and
 * ResetPassword. Robolectric records started activities without launching them, so each helper
 * takes the intent the previous screen started and builds the next activity from it by hand.
 * question chains SignInTest.open, ask and that step, and reset does the same for ResetPassword
 * while checking the user id it carries. Tests seed one backend user through SignInTest.user, with
 * or without question, answer and hint fields, and check the toast shown at each step.
 */
package com.app.viscards;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.app.viscards.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.app.viscards.SignInTest.PHONE;
import static com.app.viscards.SignInTest.click;
import static com.app.viscards.SignInTest.started;
import static com.app.viscards.SignInTest.toast;
import static com.app.viscards.SignInTest.tv;
import static com.app.viscards.SignInTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
	/**
	 * Backend returned by freshApp for each test; used to seed the user and to read the last OTP
	 * it sent.
	 */
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.freshApp();
	}

	/** Sends the forgot password dialog from the sign in screen with the given number. */
	private static void ask(LoginActivity a, String phone) {
		// The dialog must be opened first so that getLatestDialog returns it for typing.
		click(a, R.id.forgotPassBtn);
		Dialog d = ShadowDialog.getLatestDialog();
		type(d, R.id.forgotPassAlertCCOdeTxt, "+91");
		type(d, R.id.forgotPassAlertPhoneTxt, phone);
		click(d, R.id.okForgotTxt);
	}

	/** The question screen for PHONE, opened from the sign in screen. */
	static Activity question() throws Exception {
		LoginActivity a = SignInTest.open();
		ask(a, "9876543210");
		// started asserts that the sign in screen launched ForgotPassword, and returns that intent
		// so the question screen gets the same extras.
		Intent i = started(a, ForgotPassword.class);
		return Robolectric.buildActivity(ForgotPassword.class, i).setup().get();
	}

	private static void tryAnswer(Activity f, String answer) {
		type(f, R.id.forgotAnswerTxt, answer);
		click(f, R.id.forgotSubmitButton);
	}

	private static Activity reset(Activity from) throws Exception {
		Intent i = started(from, ResetPassword.class);
		// Both the answer path and the OTP path must pass the seeded user's id, "1", to the reset
		// screen.
		assertEquals("1", i.getStringExtra("user"));
		return Robolectric.buildActivity(ResetPassword.class, i).setup().get();
	}

	private static void setPassword(Activity r, String password, String confirm) {
		type(r, R.id.newPassword_editText, password);
		type(r, R.id.confirmPassword_editText, confirm);
		click(r, R.id.resetPassSubmitButton);
	}

	@Test
	public void rightAnswerResetsThePasswordForTheNextSignIn() throws Exception {
		SignInTest.user(backend, true, "question", "First pet?", "answer", "Tom", "hint", "a cat");
		Activity f = question();
		assertEquals("First pet?", tv(f, R.id.forgotQuestionTxt).getText().toString());
		// "tOM" is accepted for the stored "Tom", so answers are compared without regard to case.
		tryAnswer(f, "tOM");
		Activity r = reset(f);
		setPassword(r, "newpass12", "newpass12");
		toast("Password reset successfully");
		assertTrue(r.isFinishing());
		// The new password must work for a fresh sign in with the same number, which lands on
		// HomeScreen.
		started(SignInTest.login(SignInTest.open(), "+91", "9876543210", "newpass12"), HomeScreen.class);
	}

	@Test
	public void otpOpensTheResetWithoutAnAnswer() throws Exception {
		// This user has no question or hint, so the answer and hint buttons only toast and OTP is
		// the only way through.
		SignInTest.user(backend, true);
		Activity f = question();
		tryAnswer(f, "");
		assertEquals("You haven't set any Security question. Try OTP", ShadowToast.getTextOfLatestToast());
		click(f, R.id.forgotHintBtn);
		assertEquals("You haven't set any hint", ShadowToast.getTextOfLatestToast());
		click(f, R.id.forgotSendOtpButton);
		toast("OTP sent to " + PHONE);
		Dialog otp = ShadowDialog.getLatestDialog();
		// The OTP dialog is tried three times: empty, then a wrong code, then the code the backend
		// last sent to PHONE; only the last opens the reset.
		click(otp, R.id.proceedTxt);
		assertEquals("Please enter OTP", ShadowToast.getTextOfLatestToast());
		type(otp, R.id.passOTPTxt, "x");
		click(otp, R.id.proceedTxt);
		toast("Invalid OTP");
		type(otp, R.id.passOTPTxt, backend.lastOtp(PHONE));
		click(otp, R.id.proceedTxt);
		reset(f);
		// Starting the reset screen also closes the OTP dialog.
		assertFalse(otp.isShowing());
	}

	@Test
	public void entriesAreCheckedBeforeEachStep() throws Exception {
		SignInTest.user(backend, true, "question", "First pet?", "answer", "Tom", "hint", "a cat");
		LoginActivity a = SignInTest.open();
		click(a, R.id.forgotPassBtn);
		Dialog d = ShadowDialog.getLatestDialog();
		click(d, R.id.okForgotTxt);
		assertEquals("Please enter country code", ShadowToast.getTextOfLatestToast());
		type(d, R.id.forgotPassAlertCCOdeTxt, "+91");
		click(d, R.id.okForgotTxt);
		assertEquals("Please enter your phone number", ShadowToast.getTextOfLatestToast());
		// A six-digit number is refused as invalid; a well-formed but unregistered ten-digit
		// number gets its own toast, and no screen is started.
		type(d, R.id.forgotPassAlertPhoneTxt, "987654");
		click(d, R.id.okForgotTxt);
		assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast());
		type(d, R.id.forgotPassAlertPhoneTxt, "9000000000");
		click(d, R.id.okForgotTxt);
		toast("This number is not registered");
		assertNull(shadowOf(a).peekNextStartedActivity());

		Activity f = question();
		tryAnswer(f, "Jerry");
		assertEquals("Answer did not match. Try hint", ShadowToast.getTextOfLatestToast());
		click(f, R.id.forgotHintBtn);
		assertEquals("a cat", tv(f, R.id.forgotHintTxt).getText().toString());
		tryAnswer(f, "tom");
		Activity r = reset(f);
		// Each row is new password, confirmation, expected toast, in the order the screen checks
		// them: empty, unconfirmed, shorter than 8 ("new12" has 5), no digit ("newpassword"),
		// mismatch.
		String[][] cases = { { "", "", "Please fill your new password" },
				{ "newpass12", "", "Please confirm your password" },
				{ "new12", "new12", "Password must contain minimum 8 digit alpha-numeric character" },
				{ "newpassword", "newpassword", "Password must contain an alphabet and number" },
				{ "newpass12", "newpass13", "Password doesn't match" } };
		for (String[] c : cases) {
			setPassword(r, c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// None of the bad entries lets the reset screen close.
		assertFalse(r.isFinishing());
	}
}
