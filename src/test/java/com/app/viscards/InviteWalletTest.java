/*
 * Tests the invite and wallet screens of SecondLevelActivity against the referral counts kept by
 * the backend. user registers a number and can write the sign-in preferences, storing the password
 * hash made by Checker.passwordHash. open builds the screen the way the drawer does, and made
 * reads PHONE's referal_made count from referalDetail.php. The invite test must call freshBranch
 * before opening the screen so that a share link can be made. The wallet test redeems points and
 * checks the preferences and what login.php reports afterwards.
 */
package com.app.viscards;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.app.viscards.util.Checker;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ReferralSingleton;

import io.branch.referral.Branch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.app.viscards.TestSupport.post;

@RunWith(RobolectricTestRunner.class)
public class InviteWalletTest {
	/**
	 * The one user whose referral count made reads in both tests.
	 */
	static final String PHONE = "+919000000001";

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}


	/** Signs a user up through the backend (password secret123), and signs the app in as LoginActivity does. */
	static String user(String phone, boolean signIn) throws Exception {
		String id = TestSupport.register("phone", phone, "password", "secret123", "firstName", "Ann");
		// The same keys LoginActivity writes; user_pass holds the hash of phone and password, not
		// the plain password.
		if (signIn)
			prefs().edit().putBoolean("is_userlogin", true).putString("uid", id).putString("p_number", phone)
					.putString("user_pass", Checker.passwordHash(phone, "secret123")).commit();
		return id;
	}

	static SharedPreferences prefs() {
		return ReferenceWrapper.getInstance(RuntimeEnvironment.getApplication()).getPreferences();
	}

	/** Opens the screen as the drawer does. */
	static SecondLevelActivity open(String type) {
		return Robolectric.buildActivity(SecondLevelActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SecondLevelActivity.class).putExtra("type", type))
				.setup().get();
	}

	static String text(SecondLevelActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String made() throws Exception {
		return new JSONObject(post("referalDetail.php", "phone", PHONE)).getString("referal_made");
	}

	/** Branch keeps its instance in statics bound to the first test's app: builds it anew as BranchApp does. */
	static void freshBranch() throws Exception {
		// Each entry names a class in io.branch.referral and one of its static fields, split at
		// the dot; setting the field to null drops the old instance.
		for (String f : new String[] { "Branch.branchReferral_", "ServerRequestQueue.SharedInstance", "PrefHelper.prefHelper_" }) {
			Field field = Class.forName("io.branch.referral." + f.split("\\.")[0]).getDeclaredField(f.split("\\.")[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		// INTERNET is granted at install on a device; Branch builds no link without it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		Branch.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void inviteSharesTheLinkAndCountsEachReferral() throws Exception {
		// One referral is seeded, so the screen shows 1 before anything is shared.
		post("referal.php", "userId", user(PHONE, true), "type", "referal_made");
		freshBranch();
		SecondLevelActivity a = open("invite");
		TestSupport.waitFor(() -> "1".equals(text(a, R.id.refMadeTxt)));
		a.findViewById(R.id.invitewhatsApp).performClick();
		// The first tap starts nothing because the invite link has not been made yet.
		assertNull(shadowOf(a).getNextStartedActivity());
		// Branch holds its first request 1.5 s for the install referrer
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		TestSupport.waitFor(() -> ReferralSingleton.getSingleton().inviteString != null);
		String invite = ReferralSingleton.getSingleton().inviteString;
		// The message must be the fixed text followed by a short link from Branch.
		assertTrue(invite, invite.matches("I keep my business cards on VisCards\\. Join me: https://bnc\\.lt/a/\\S+"));

		// Parallel arrays: the button, then a piece the target intent's URI must contain. Choosers
		// are unwrapped through EXTRA_INTENT, and SMS (i == 2) carries the text in sms_body. Each
		// share adds one referral, so made() must read 2, 3, 4 and then 5.
		int[] ids = { R.id.invitewhatsApp, R.id.inviteMail, R.id.inviteSms, R.id.inviteOthers };
		String[] how = { "action.SEND;type=text/plain;package=com.whatsapp", "mailto", "vnd.android-dir/mms-sms", "action.SEND;" };
		for (int i = 0; i < 4; i++) {
			a.findViewById(ids[i]).performClick();
			Intent in = shadowOf(a).getNextStartedActivity();
			Intent t = in.hasExtra(Intent.EXTRA_INTENT) ? (Intent) in.getParcelableExtra(Intent.EXTRA_INTENT) : in;
			assertTrue(t.toUri(0), t.toUri(0).contains(how[i]));
			assertEquals(invite, t.getStringExtra(i == 2 ? "sms_body" : Intent.EXTRA_TEXT));
			String n = String.valueOf(i + 2);
			TestSupport.waitFor(() -> n.equals(made()));
		}
		// The screen clears its current referral bean once the counting is done; a new screen then
		// shows the stored count of 5.
		TestSupport.waitFor(() -> ReferenceWrapper.getInstance(a).getCurrentReferralBean() == null);
		SecondLevelActivity b = open("invite");
		TestSupport.waitFor(() -> "5".equals(text(b, R.id.refMadeTxt)));

		// From here a start with no matching app fails, so the WhatsApp and mail buttons only
		// toast, and the wait shows neither adds a referral.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		b.findViewById(R.id.invitewhatsApp).performClick();
		assertEquals("Whats app is not installed", toast());
		b.findViewById(R.id.inviteMail).performClick();
		assertEquals("No email application installed on your device", toast());
		Thread.sleep(500);
		assertEquals("5", made());
	}

	static void redeem(SecondLevelActivity a, String points) {
		((EditText) a.findViewById(R.id.redeemEditext)).setText(points);
		a.findViewById(R.id.redeemButton).performClick();
	}

	@Test
	public void walletRedeemsPointsForSlotsOrPremium() throws Exception {
		String id = user(PHONE, true);
		// Twelve referrals give twelve points, shown both as remaining and as earned.
		for (int i = 0; i < 12; i++)
			post("referal.php", "userId", id, "type", "referal_made");
		SecondLevelActivity a = open("wallet");
		TestSupport.waitFor(() -> "12".equals(text(a, R.id.remainRefTxt)));
		assertEquals("12", text(a, R.id.reffPointsTxt));
		redeem(a, "");
		assertEquals("Please enter points to redeem", toast());
		// 13 is more than the 12 held. Redeeming 2 gives 4 card slots and closes the screen,
		// leaving 10.
		redeem(a, "13");
		assertEquals("You don't have enough points to redeem", toast());
		redeem(a, "2");
		TestSupport.waitFor(a::isFinishing);
		assertEquals("You have earn 4 card slots", toast());
		assertEquals("4", prefs().getString("extra_cards", ""));

		SecondLevelActivity b = open("wallet");
		assertEquals("10", text(b, R.id.remainRefTxt));
		// Redeeming the 10 left makes the user premium; login.php then reports premium and the 4
		// extra slots, so both were stored on the backend.
		redeem(b, "10");
		TestSupport.waitFor(b::isFinishing);
		assertEquals("Congratulations You are premium user now", toast());
		assertEquals("1", prefs().getString("is_premium_user", ""));
		JSONObject login = new JSONObject(post("login.php", "phone", PHONE, "password", "secret123"));
		assertEquals("1", login.getString("is_premium_user"));
		assertEquals("4", login.getString("extra_cards"));

		// With 0 points left, even 1 is refused.
		redeem(open("wallet"), "1");
		assertEquals("You don't have enough points to redeem", toast());
	}
}
