/*
 * Exercises LoginActivity under Robolectric against the Backend that TestSupport.freshApp resets
 * before each test. The static helpers are shared, and SmsOtpTest imports them. user registers
 * PHONE, open builds the screen with SMS permissions granted, and login fills the form and taps
 * sign in. toast and started wait for results that arrive after the click. Tests then check
 * toasts, saved preferences and the next activity started.
 */
package com.app.viscards;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.app.viscards.backend.Backend;
import com.app.viscards.util.Checker;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.VerifyAlert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.RECEIVE_SMS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.app.viscards.TestSupport.post;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * The full number; the form takes it as country code +91 and the ten digit rest.
	 */
	static final String PHONE = "+919876543210";
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.freshApp();
	}


	/** Registers PHONE with password pass1234 (and the given fields); verified unless told not to. */
	static void user(Backend backend, boolean verified, String... fields) throws Exception {
		String[] kv = new String[fields.length + 4];
		System.arraycopy(new String[] { "phone", PHONE, "password", "pass1234" }, 0, kv, 0, 4);
		System.arraycopy(fields, 0, kv, 4, fields.length);
		if (verified)
			TestSupport.register(kv);
		else
			post("signup1.php", kv);
	}

	static void type(Object owner, int id, String text) {
		tv(owner, id).setText(text);
	}

	/**
	 * Views are looked up on a Dialog or an Activity, so the OTP dialog and the screens share
	 * these helpers; any other owner fails the cast.
	 */
	static View v(Object owner, int id) {
		return owner instanceof Dialog ? ((Dialog) owner).findViewById(id) : ((Activity) owner).findViewById(id);
	}

	static TextView tv(Object owner, int id) {
		return (TextView) v(owner, id);
	}

	static void click(Object owner, int id) {
		v(owner, id).performClick();
	}

	/** Opens the sign in screen, SMS reading allowed. */
	static LoginActivity open() {
		// Granting both SMS permissions before setup keeps the screen from waiting on its
		// permission request, which SmsOtpTest answers by hand.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECEIVE_SMS, READ_SMS);
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	static LoginActivity login(LoginActivity a, String code, String phone, String password) {
		type(a, R.id.loginCountryCode, code);
		type(a, R.id.phone_number, phone);
		type(a, R.id.password_editText, password);
		click(a, R.id.btnLogin);
		return a;
	}

	static void toast(final String text) throws Exception {
		// Waits until the newest toast has exactly this text, for results that come back after the
		// click returns.
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Waits until an activity start is queued, then takes it off the queue and checks its target
	 * class, so a later call sees only later starts.
	 */
	static Intent started(final Activity a, Class<?> type) throws Exception {
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static SharedPreferences prefs() {
		return ReferenceWrapper.getInstance(RuntimeEnvironment.getApplication()).getPreferences();
	}

	@Test
	public void signInSavesTheUserAndRememberMeFillsTheNextOpen() throws Exception {
		user(backend, true);
		LoginActivity a = open();
		((CheckBox) a.findViewById(R.id.rememberMeCheckbox)).setChecked(true);
		login(a, "+91", "9876543210", "pass1234");
		started(a, HomeScreen.class);
		assertTrue(a.isFinishing());
		SharedPreferences p = prefs();
		assertTrue(p.getBoolean("is_userlogin", false));
		assertEquals("1", p.getString("uid", ""));
		assertEquals(PHONE, p.getString("p_number", ""));
		// The password is saved as Checker.passwordHash of phone and password, not as typed.
		assertEquals(Checker.passwordHash(PHONE, "pass1234"), p.getString("user_pass", ""));
		assertEquals("0", p.getString("extra_cards", ""));
		assertEquals("0", p.getString("is_premium_user", ""));

		// A second open reads the remembered values back into the form, with +91 split from the
		// local number.
		LoginActivity b = open();
		assertTrue(((CheckBox) b.findViewById(R.id.rememberMeCheckbox)).isChecked());
		assertEquals("+91", tv(b, R.id.loginCountryCode).getText().toString());
		assertEquals("9876543210", tv(b, R.id.phone_number).getText().toString());
		assertEquals("pass1234", tv(b, R.id.password_editText).getText().toString());
		// signing in without remember me forgets it
		((CheckBox) b.findViewById(R.id.rememberMeCheckbox)).setChecked(false);
		// This click reuses the filled form. With remember me off, the third open shows an empty
		// number field.
		click(b, R.id.btnLogin);
		started(b, HomeScreen.class);
		LoginActivity c = open();
		assertEquals("", tv(c, R.id.phone_number).getText().toString());
	}

	@Test
	public void unverifiedUserSignsInThroughTheOtpDialog() throws Exception {
		user(backend, false);
		LoginActivity a = login(open(), "+91", "9876543210", "pass1234");
		// An unverified account gets the VerifyAlert dialog instead of signing in, and
		// is_userlogin stays false until a code is accepted.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof VerifyAlert);
		Dialog otp = ShadowDialog.getLatestDialog();
		assertTrue(otp.isShowing());
		assertFalse(prefs().getBoolean("is_userlogin", false));
		click(otp, R.id.sendOtpButton);
		assertEquals("Please enter the OTP code", ShadowToast.getTextOfLatestToast());
		click(otp, R.id.resendOtp);
		toast("OTP sent to " + PHONE);
		type(otp, R.id.registrationOTPTxt, "x");
		click(otp, R.id.sendOtpButton);
		toast("Invalid OTP");
		// The code is read from the backend after the resend, so it is the newest one issued for
		// PHONE.
		type(otp, R.id.registrationOTPTxt, backend.lastOtp(PHONE));
		click(otp, R.id.sendOtpButton);
		started(a, HomeScreen.class);
		assertFalse(otp.isShowing());
		assertTrue(prefs().getBoolean("is_userlogin", false));
		assertEquals(PHONE, prefs().getString("p_number", ""));
		assertEquals("1", prefs().getString("uid", ""));
	}

	@Test
	public void formIsCheckedInOrderWrongPasswordIsRefusedAndTermsOpen() throws Exception {
		user(backend, true);
		// The checks run as number present, country code present, password present, then number
		// valid. A six digit number passes the first three and fails the last.
		LoginActivity a = login(open(), "", "", "");
		assertEquals("Please enter contact number", ShadowToast.getTextOfLatestToast());
		type(a, R.id.phone_number, "987654");
		click(a, R.id.btnLogin);
		assertEquals("Please enter country code", ShadowToast.getTextOfLatestToast());
		type(a, R.id.loginCountryCode, "+91");
		click(a, R.id.btnLogin);
		assertEquals("Please enter password", ShadowToast.getTextOfLatestToast());
		type(a, R.id.password_editText, "pass1234");
		click(a, R.id.btnLogin);
		assertEquals("Please enter a valid contact number", ShadowToast.getTextOfLatestToast());
		// No validation failure starts an activity.
		assertNull(shadowOf(a).peekNextStartedActivity());

		type(a, R.id.phone_number, "9876543210");
		type(a, R.id.password_editText, "wrong123");
		click(a, R.id.btnLogin);
		// The form is valid here, so the refusal comes from the backend reply, and is_userlogin
		// stays false.
		toast("Incorrect password");
		assertFalse(prefs().getBoolean("is_userlogin", false));

		click(a, R.id.termsAndConditonSignin);
		Intent term = started(a, SecondLevelActivity.class);
		assertEquals("term", term.getStringExtra("type"));
		// rebuilt, as on rotation, it is still the one terms page
		SecondLevelActivity t = Robolectric.buildActivity(SecondLevelActivity.class, term).setup().recreate().get();
		assertEquals(1, t.getSupportFragmentManager().getFragments().size());
		assertEquals(t.getString(R.string.term), tv(t, R.id.settingHeader).getText().toString());
	}
}
