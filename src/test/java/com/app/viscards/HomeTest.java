/*
 * Covers HomeScreen for a signed-in user: cards built from the backend contact list, search, the
 * detail screen, contact auto sync and the subscribe, rate, help and logout drawer items. user
 * registers a number through TestSupport.register. home writes the preferences sign in writes,
 * launches through WalkThrewScreen and waits until ReferenceWrapper's completeCardsList is filled.
 * cards and drawer then read the card container, or the intent a drawer row started. The backend
 * field and these helpers are static so MyCardTest can reuse them, and a small contacts provider
 * feeds the auto sync test.
 */
package com.app.viscards;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.viscards.backend.Backend;
import com.app.viscards.billing.BillingStandIn;
import com.app.viscards.database.DbHandler;
import com.app.viscards.model.UserBean;
import com.app.viscards.util.ReferenceWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.app.viscards.TestSupport.post;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Static so that MyCardTest, which imports this class statically, can set it from its own
	 * setUp.
	 */
	static Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.freshApp();
	}


	/** Registers a user with mobile +91<mobile> and the given fields; returns the user id. */
	static String user(String mobile, String... kv) throws Exception {
		// The first six slots hold the phone, mobile and password pairs; kv is appended after them
		// as further key/value pairs.
		String[] f = new String[kv.length + 6];
		f[0] = "phone";
		f[1] = "+91" + mobile;
		f[2] = "mobile";
		f[3] = mobile;
		f[4] = "password";
		f[5] = "pass1";
		System.arraycopy(kv, 0, f, 6, kv.length);
		return TestSupport.register(f);
	}

	/** Signs in +91<mobile> as LoginActivity does and opens the app from its launcher. */
	static HomeScreen home(String mobile, String premium) throws Exception {
		// uid is written as "1", so in each test the number signed in here must be the first one
		// registered, as every test here does.
		RuntimeEnvironment.getApplication().getSharedPreferences("app_pref", 0).edit().putBoolean("is_userlogin", true)
				.putString("p_number", "+91" + mobile).putString("uid", "1").putString("is_premium_user", premium).commit();
		// The launcher screen forwards a signed-in user to HomeScreen; the test takes that intent
		// and builds HomeScreen from it.
		Intent i = shadowOf(Robolectric.buildActivity(WalkThrewScreen.class).setup().get()).getNextStartedActivity();
		assertEquals(HomeScreen.class.getName(), i.getComponent().getClassName());
		final HomeScreen h = Robolectric.buildActivity(HomeScreen.class, i).setup().get();
		// Cards load in the background; completeCardsList turning non-null marks the end of the
		// load.
		TestSupport.waitFor(() -> ReferenceWrapper.getInstance(h).completeCardsList != null);
		return h;
	}

	/** Waits while the clock runs on, for Picasso's delayed batches. */
	static void await(Callable<Boolean> c) throws Exception {
		TestSupport.waitFor(() -> {
			// Each poll moves the main looper clock 100 ms forward before checking c, so work
			// posted with a delay gets to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return c.call();
		});
	}

	static LinearLayout cards(HomeScreen h) {
		return (LinearLayout) h.findViewById(R.id.homeCardContainer);
	}

	static Intent drawer(HomeScreen h, int item) {
		// Clicks the row at that position; the result is null when the item started nothing, which
		// the tests use to show a refusal.
		shadowOf((ListView) h.findViewById(R.id.drawerListView)).performItemClick(item);
		return shadowOf(h).getNextStartedActivity();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void showsContactCardsSearchesAndOpensDetail() throws Exception {
		user("9000000001", "firstName", "Me");
		String ann = user("9000000002", "firstName", "Ann", "lastName", "Lee", "companyName", "Acme", "templateId", "2");
		user("9000000003", "firstName", "Bob", "cardImageFront", "https://server.example/templates/1.png");
		user("9000000004", "firstName", "Carl");
		// Ann's number is sent with a leading 0 and Bob's with +91; both still match their
		// accounts, while Carl is not listed and gets no card.
		post("addContacts.php", "phone", "+919000000001", "contacts", "09000000002,+919000000003");
		HomeScreen h = home("9000000001", "0");
		LinearLayout c = cards(h);
		assertEquals(2, c.getChildCount());
		assertEquals("Ann Lee", text(c.getChildAt(0), R.id.txtName));
		assertEquals("Acme", text(c.getChildAt(0), R.id.txtCompany));
		assertEquals(2, ReferenceWrapper.getInstance(h).completeCardsList.size());
		// only cards without a front photo are kept in the user table
		assertEquals(1, DbHandler.getInstance(h).getPreviousUsers().size());
		assertEquals(ann, DbHandler.getInstance(h).getPreviousUsers().get(0).getUserId());
		assertEquals("+919000000001", text(h.getWindow().getDecorView(), R.id.drawerMobileNumberTxt));

		EditText search = (EditText) h.findViewById(R.id.homeSearchTxt);
		search.setText("B");
		assertEquals(1, c.getChildCount());
		// Bob has no last name, hence the trailing space; "B" finds him but "b" finds nothing, and
		// clearing the text brings both cards back.
		assertEquals("Bob ", text(c.getChildAt(0), R.id.txtName));
		search.setText("b");
		assertEquals(0, c.getChildCount());
		search.setText("");
		assertEquals(2, c.getChildCount());

		// After clearing, the first card is Ann again, and tapping it opens her detail with her
		// UserBean.
		c.getChildAt(0).performClick();
		Intent i = shadowOf(h).getNextStartedActivity();
		assertEquals(SecondLevelActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("detail", i.getStringExtra("type"));
		assertEquals(ann, ((UserBean) i.getSerializableExtra("currentBean")).getUserId());
	}

	/**
	 * Plays the phone's contact store. Without selection args it lists contacts 1 and 2, both
	 * flagged as having a number. With args, args[0] is the contact id and rows give data2 as the
	 * number type and data1 as the number. Both contacts get a type 3 row and contact 2 also gets
	 * a type 2 row with spaces.
	 */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
			MatrixCursor m;
			if (args == null) {
				m = new MatrixCursor(new String[] { "_id", "has_phone_number" });
				m.addRow(new Object[] { "1", "1" });
				m.addRow(new Object[] { "2", "1" });
			} else {
				m = new MatrixCursor(new String[] { "data2", "data1" });
				// a work number is left out, a mobile one is synced without its spaces
				m.addRow(new Object[] { 3, "1".equals(args[0]) ? "+91 90000 00003" : "+919000000003" });
				if (args[0].equals("2"))
					m.addRow(new Object[] { 2, "+91 90000 00002" });
			}
			return m;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void autoSyncSendsPhoneMobilesFirst() throws Exception {
		// Registered under the contacts authority so the app's queries of the contact store reach
		// this class.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		RuntimeEnvironment.getApplication().getSharedPreferences("app_pref", 0).edit()
				.putBoolean("auto_sync_contacts", true).commit();
		user("9000000001", "firstName", "Me");
		user("9000000002", "firstName", "Ann");
		user("9000000003", "firstName", "Bob");
		HomeScreen h = home("9000000001", "0");
		// Only Ann, whose number appears as contact 2's type 2 row, becomes a card; Bob's number
		// appears only with type 3.
		assertEquals(1, cards(h).getChildCount());
		assertEquals("Ann ", text(cards(h).getChildAt(0), R.id.txtName));
		// A finished sync leaves syncStatus true.
		assertTrue(ReferenceWrapper.getInstance(h).getPreferences().getBoolean("syncStatus", false));
	}

	@Test
	public void drawerSubscribeRateAndHelp() throws Exception {
		user("9000000001", "firstName", "Me");
		HomeScreen h = home("9000000001", "0");
		// Item 3 is subscribe: while BillingStandIn is not set to paid nothing starts, a toast
		// shows and is_premium_user stays "0".
		assertNull(drawer(h, 3));
		assertEquals("Subscription not completed", ShadowToast.getTextOfLatestToast());
		assertEquals("0", ReferenceWrapper.getInstance(h).getPreferences().getString("is_premium_user", ""));
		BillingStandIn.setPaid(true);
		// The paid flag is set through a static call, so it is reset in finally to keep it from
		// reaching other tests even if the click throws.
		try {
			drawer(h, 3);
		} finally {
			BillingStandIn.setPaid(false);
		}
		assertEquals("1", ReferenceWrapper.getInstance(h).getPreferences().getString("is_premium_user", ""));

		// Item 4 opens the app's store page with an ACTION_VIEW intent.
		Intent rate = drawer(h, 4);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.app.viscards", rate.getDataString());

		// Item 5 opens SecondLevelActivity with type help; building it checks the FAQs header and
		// the page its web view loads.
		Intent help = drawer(h, 5);
		assertEquals("help", help.getStringExtra("type"));
		SecondLevelActivity s = Robolectric.buildActivity(SecondLevelActivity.class, help).setup().get();
		assertEquals("FAQs", text(s.getWindow().getDecorView(), R.id.settingHeader));
		assertEquals("https://api.example/viscards/contents/help.html",
				shadowOf((android.webkit.WebView) s.findViewById(R.id.contentView)).getLastLoadedUrl());
	}

	@Test
	public void logoutNeedsConnectionThenSignsOut() throws Exception {
		user("9000000001", "firstName", "Me");
		HomeScreen h = home("9000000001", "0");
		ConnectivityManager cm = h.getSystemService(ConnectivityManager.class);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network, logout (item 7) starts nothing, toasts and keeps the user signed
		// in.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(drawer(h, 7));
		assertEquals("No internet connectivity", ShadowToast.getTextOfLatestToast());
		assertTrue(ReferenceWrapper.getInstance(h).getPreferences().getBoolean("is_userlogin", false));

		shadowOf(cm).setActiveNetworkInfo(net);
		// With the network back, logout starts LoginActivity with a cleared task, finishes home,
		// clears is_userlogin and drops the card list.
		Intent i = drawer(h, 7);
		assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(h.isFinishing());
		assertFalse(ReferenceWrapper.getInstance(h).getPreferences().getBoolean("is_userlogin", true));
		assertNull(ReferenceWrapper.getInstance(h).completeCardsList);
	}
}
