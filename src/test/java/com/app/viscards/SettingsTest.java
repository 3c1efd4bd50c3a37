/*
 * Drives the settings screen of SecondLevelActivity under Robolectric, with app state reset by
 * TestSupport.freshApp and a verified user for PHONE registered before each test. Tests click
 * views through the activity field a and drain the main looper so that fragment swaps and dialogs
 * take effect. They then check headers, toasts, saved preferences or what the backend returns when
 * it is called directly. The nested Contacts provider serves a fixed address book and is
 * registered only by the sync test.
 */
package com.app.viscards;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;

import com.app.viscards.fragments.ChangePassFragment;
import com.app.viscards.fragments.ContactUsFragment;
import com.app.viscards.fragments.PolicyAndTermFragment;
import com.app.viscards.fragments.SettingMain;
import com.app.viscards.util.Checker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static com.app.viscards.InviteWalletTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.app.viscards.TestSupport.post;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The activity under test; switchesKeptAndHints replaces it by reopening the screen, so the
	 * helpers always read the current value.
	 */
	SecondLevelActivity a;

	@Before
	public void setUp() throws Exception {
		// Order matters: the app is reset first, then the user is registered, and only then is
		// settings opened, so the screen starts from that user's saved state.
		TestSupport.freshApp();
		user(PHONE, true);
		a = open("settings");
	}

	/**
	 * Idling the main looper after the click puts queued fragment transactions and dialogs in
	 * place before the next assertion. contactUsChecksInOrderThenSends calls performClick directly
	 * instead, so it can go back before the send finishes.
	 */
	void click(int id) {
		a.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
	}

	void type(int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Whichever fragment fills settingContainer tells the tests which settings page is showing.
	 */
	Fragment shown() {
		return a.getSupportFragmentManager().findFragmentById(R.id.settingContainer);
	}

	@Test
	public void switchesKeptAndHints() {
		assertEquals("Settings", text(a, R.id.settingHeader));
		// One flip of each switch stores is_notify_off and auto_sync_contacts as true. After a
		// reopen the notification switch reads unchecked while the sync switch reads checked.
		click(R.id.notificationSwitch);
		click(R.id.autoSyncSwitch);
		assertTrue(prefs().getBoolean("is_notify_off", false));
		assertTrue(prefs().getBoolean("auto_sync_contacts", false));
		// Reopening rebuilds the switches from preferences, which shows the values were saved and
		// not just held by the old views.
		a = open("settings");
		assertFalse(((Switch) a.findViewById(R.id.notificationSwitch)).isChecked());
		assertTrue(((Switch) a.findViewById(R.id.autoSyncSwitch)).isChecked());

		// Each question label raises an AlertDialog whose message is the matching string resource;
		// getLatestAlertDialog returns the newest one.
		click(R.id.autoSyncQueTxt);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.sync_to_cloud_desc), shadowOf(d).getMessage());
		click(R.id.manualSyncQueTxt);
		assertEquals(a.getString(R.string.sync_contacts_tag), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void pagesAndTheirMailLinks() {
		// The three arrays line up by index: button i must open a PolicyAndTermFragment titled
		// titles[i] that loads pages[i]. Privacy and terms share one page.
		int[] buttons = { R.id.privatePolicyButton, R.id.termsButton, R.id.aboutUSButton, R.id.helpButton };
		int[] titles = { R.string.private_policy, R.string.term, R.string.about_us, R.string.help };
		String[] pages = { "viscard-app-privacy", "viscard-app-privacy", "about", "help" };
		WebView web = null;
		for (int i = 0; i < 4; i++) {
			click(buttons[i]);
			assertTrue(shown() instanceof PolicyAndTermFragment);
			assertEquals(a.getString(titles[i]), text(a, R.id.settingHeader));
			web = (WebView) a.findViewById(R.id.contentView);
			assertEquals("https://api.example/viscards/contents/" + pages[i] + ".html", shadowOf(web).getLastLoadedUrl());
			// Back must return to SettingMain on every round, or the next button would not be on
			// screen.
			a.onBackPressed();
			shadowOf(getMainLooper()).idle();
			assertTrue(shown() instanceof SettingMain);
		}
		click(R.id.helpButton);
		web = (WebView) a.findViewById(R.id.contentView);
		// The mailto links are fed straight to the WebViewClient. The support address starts an
		// activity, while the contact address swaps in ContactUsFragment instead.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@mailhost.example");
		// The started intent carries the mail intent in EXTRA_INTENT; its scheme-specific part is
		// the address after mailto:.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mailhost.example", mail.getData().getSchemeSpecificPart());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:contact@mailhost.example");
		shadowOf(getMainLooper()).idle();
		assertTrue(shown() instanceof ContactUsFragment);
	}

	@Test
	public void contactUsChecksInOrderThenSends() throws Exception {
		click(R.id.contactUSButton);
		assertEquals("Contact Us", text(a, R.id.settingHeader));
		// Each round sends with one field missing or wrong and then fills that field. Round 0
		// finds every field empty, round 1 stores a partial address, and round 3 fixes that
		// address once the message is filled.
		String[] toasts = { "Please enter your name", "Please enter your email", "Please enter your message",
				"Please enter a valid EmailId" };
		int[] fields = { R.id.contactNameTxt, R.id.contactEmailTxt, R.id.contactMessageTxt, R.id.contactEmailTxt };
		String[] values = { "Ann", "ann@", "Hello", "ann@mail.example" };
		for (int i = 0; i < 4; i++) {
			click(R.id.contactSendButton);
			assertEquals(toasts[i], toast());
			type(fields[i], values[i]);
		}
		click(R.id.contactSendButton);
		// The send completes asynchronously, so the test waits for the success toast before
		// checking that it returned to SettingMain.
		TestSupport.waitFor(() -> "Query sent successfully".equals(toast()));
		assertTrue(shown() instanceof SettingMain);

		// the mail field gets a text keyboard; leaving before the answer comes is no crash
		click(R.id.contactUSButton);
		// Masking with TYPE_MASK_CLASS keeps only the input class, so variation flags on the field
		// do not affect the check.
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) a.findViewById(R.id.contactEmailTxt)).getInputType() & InputType.TYPE_MASK_CLASS);
		// This fills name, email and message with values 0, 3 and 2; index 1 is swapped for 3 so
		// the valid address is used, not the partial one.
		for (int i = 0; i < 3; i++)
			type(fields[i], values[i == 1 ? 3 : i]);
		// Clearing old toasts makes sure the success toast awaited next comes from this second
		// send.
		ShadowToast.reset();
		a.findViewById(R.id.contactSendButton).performClick();
		a.onBackPressed();
		// Back is pressed while the send is still pending. The wait passes only if the reply still
		// shows its toast and the activity is not finishing.
		TestSupport.waitFor(() -> "Query sent successfully".equals(toast()) && !a.isFinishing());
		assertTrue(shown() instanceof SettingMain);
	}

	@Test
	public void changePasswordChecksThenLoginTakesTheNewOne() throws Exception {
		// Remember me is switched on first so the test can check that the plain password kept for
		// it is updated too.
		prefs().edit().putBoolean("is_remenberme", true).commit();
		click(R.id.changePassButton);
		// Each row holds current, new and confirm passwords and the toast expected; each row
		// breaks one rule, from empty fields to a confirm that differs.
		String[][] cases = { { "", "", "", "Please fill all fields" },
				{ "secret123", "new1", "new1", "Password must contain minimum 8 digit alpha-numeric character" },
				{ "secret124", "newpass12", "newpass12", "Your current password is wrong" },
				{ "secret123", "newpasss", "newpasss", "Password must contain an alphabet and number" },
				{ "secret123", "newpass12", "newpass21", "Password doesn't match" } };
		for (String[] c : cases) {
			type(R.id.currentPassTxt, c[0]);
			type(R.id.newPass_editText, c[1]);
			type(R.id.confirmPass_editText, c[2]);
			click(R.id.changePassSubmitButton);
			assertEquals(c[3], toast());
		}
		// Only confirm is retyped: the last row left current as the right password and new as
		// newpass12, so all three now pass.
		type(R.id.confirmPass_editText, "newpass12");
		click(R.id.changePassSubmitButton);
		TestSupport.waitFor(() -> shown() instanceof SettingMain);
		assertEquals("Password changed successfully", toast());
		// The stored password is Checker.passwordHash of phone and password. The backend must then
		// accept only the new password.
		assertEquals(Checker.passwordHash(PHONE, "newpass12"), prefs().getString("user_pass", ""));
		assertEquals("newpass12", prefs().getString("password", ""));
		assertEquals(1, login("newpass12"));
		assertEquals(0, login("secret123"));
	}

	/**
	 * Posts to login.php outside the app and returns its error field; the assertions expect 1 for
	 * the new password and 0 for the old.
	 */
	static int login(String password) throws Exception {
		return new JSONObject(post("login.php", "phone", PHONE, "password", password)).getInt("error");
	}

	/** The phone's address book: contact 1 has a mobile number, 2 a home number, 3 none. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * The Contacts table lists ids 1 to 3, with HAS_PHONE_NUMBER 1 for the first two. Any
		 * other URI is treated as a phone lookup whose first selection argument is the contact id.
		 * Id 1 yields a mobile number and any other id a home number.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] args, String o) {
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor c = new MatrixCursor(new String[] { Phone._ID, Phone.HAS_PHONE_NUMBER });
				for (int i = 1; i <= 3; i++)
					c.addRow(new Object[] { i, i < 3 ? 1 : 0 });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { Phone.TYPE, Phone.NUMBER });
			// The mobile number is written with spaces. The final assertion still needs it to
			// reach the user registered as +919000000002.
			c.addRow(args[0].equals("1") ? new Object[] { Phone.TYPE_MOBILE, "+91 90000 00002" }
					: new Object[] { Phone.TYPE_HOME, "+919000000003" });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void syncNowSendsThePhonesMobileNumbers() throws Exception {
		// Registering under the contacts authority routes the app's contacts queries to Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Users are added for both address book numbers, and b keeps the id returned for the
		// mobile one. Only that user may end up among the cards, because contact 2's number is a
		// home number.
		String b = user("+919000000002", false);
		user("+919000000003", false);
		click(R.id.syncContactTxt);
		TestSupport.waitFor(() -> "Contacts synced successfully".equals(toast()));
		assertTrue(prefs().getBoolean("syncStatus", false));
		String cards = new JSONObject(post("getContacts.php", "phone", PHONE)).getJSONArray("contacts").toString();
		// The card list doubles as the failure message, so a mismatch shows what was saved.
		assertTrue(cards, cards.contains("\"user_id\":\"" + b + "\"") && !cards.contains("9000000003"));
	}
}
