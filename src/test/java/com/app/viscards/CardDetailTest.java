/*
 * Tests SecondLevelActivity, the card detail screen reached from HomeScreen. Each test registers
 * two backend users, makes the second a contact of the first, signs in as the first through
 * HomeTest.home and taps the first card. It then builds the detail screen from the intent that
 * HomeScreen started. The tests cover the card's texts, a template card rendered in a WebView and
 * stored as an image row, refreshes through the ACTION_UPDATE broadcast, the contact buttons with
 * the call permission, and deletion, which only premium users get. The backend field and the user,
 * home, cards, await and text helpers come from HomeTest by static import.
 */
package com.app.viscards;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.app.viscards.database.DatabaseOperation;
import com.app.viscards.model.UserBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static com.app.viscards.HomeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.app.viscards.TestSupport.post;

@RunWith(RobolectricTestRunner.class)
public class CardDetailTest {
	/**
	 * HomeScreen is kept so the delete test can watch its card list empty after the detail screen
	 * finishes.
	 */
	private HomeScreen home;

	@Before
	public void setUp() throws Exception {
		// backend here is HomeTest's statically imported field, refreshed for every test.
		backend = TestSupport.freshApp();
	}

	/** Signs in a user whose contact is a card with the given fields and opens that card's detail. */
	private SecondLevelActivity detail(String premium, String... card) throws Exception {
		// The card's fields come as key/value pairs for user. addContacts links the users by full
		// number, and the detail shows that number with the +91 prefix.
		user("9000000001", "firstName", "Me");
		user("9000000002", card);
		post("addContacts.php", "phone", "+919000000001", "contacts", "9000000002");
		home = home("9000000001", premium);
		cards(home).getChildAt(0).performClick();
		// The detail screen is built from the intent HomeScreen started, so it gets the same
		// extras a real tap would pass.
		return Robolectric.buildActivity(SecondLevelActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	private static View view(SecondLevelActivity s, int id) {
		return s.findViewById(id);
	}

	private static String text(SecondLevelActivity s, int id) {
		return HomeTest.text(s.getWindow().getDecorView(), id);
	}

	@Test
	public void templateCardIsDrawnCapturedAndRefreshed() throws Exception {
		final SecondLevelActivity s = detail("0", "firstName", "Ann", "lastName", "Lee", "companyName", "Acme",
				"designation", "CEO", "email", "ann@a.example", "extraEmail", "a2@a.example", "extraPhoneNumber",
				"111,222", "companyWebsite", "acme.example", "templateId", "2");
		assertEquals("Ann Lee", text(s, R.id.detailNameTxt));
		assertEquals("Acme", text(s, R.id.detailCompanyNameTxt));
		assertEquals("CEO", text(s, R.id.detailDesignationTxt));
		// The main number is joined with the comma-split extraPhoneNumber. "111,222" becomes
		// "+919000000002, 111, 222".
		assertEquals("+919000000002, 111, 222", text(s, R.id.contactNumberTxt));
		assertEquals("ann@a.example, a2@a.example", text(s, R.id.emailTxt));
		assertEquals("acme.example", text(s, R.id.websiteTxt));
		// Fields the card lacks are GONE. The delete button is hidden because this user's premium
		// flag is "0".
		assertEquals(View.GONE, view(s, R.id.facebookTxt).getVisibility());
		assertEquals(View.GONE, view(s, R.id.detailDeleteButton).getVisibility());

		final WebView web = (WebView) view(s, R.id.webCardView);
		// The template is rendered by loadDataWithBaseURL, and the HTML carries the full name in
		// an h2.
		TestSupport.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>Ann Lee</h2>"));
		// Robolectric never finishes loading a page, so the test calls the client's onPageFinished
		// itself. The 500 ms of idling lets the delayed capture run, which swaps the WebView for
		// the image view and stores the image path in the first previous-user row.
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		await(() -> web.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, view(s, R.id.cardfrontImageView).getVisibility());
		String path = new DatabaseOperation(s).getPreviousUsers().get(0).templateImage;
		assertTrue(path, new File(path).exists());

		// The bean edited here is sent back in an ACTION_UPDATE broadcast under forUpdate, and the
		// screen redraws its name from it.
		UserBean bean = (UserBean) s.getIntent().getSerializableExtra("currentBean");
		bean.setFullName("Ann Smith");
		s.sendBroadcast(new Intent("ACTION_UPDATE").putExtra("forUpdate", bean));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ann Smith", text(s, R.id.detailNameTxt));
	}

	@Test
	public void callSmsMailAndWhatsApp() throws Exception {
		SecondLevelActivity s = detail("0", "firstName", "Ann", "email", "ann@a.example");
		view(s, R.id.smsButton).performClick();
		assertEquals("+919000000002", shadowOf(s).getNextStartedActivity().getData().getSchemeSpecificPart());
		view(s, R.id.mailButton).performClick();
		// The mail intent is wrapped in a chooser, so the address sits on the intent inside
		// EXTRA_INTENT.
		Intent mail = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ann@a.example", mail.getData().getSchemeSpecificPart());
		view(s, R.id.whatsAppButton).performClick();
		assertEquals("com.whatsapp", shadowOf(s).getNextStartedActivity().getPackage());

		view(s, R.id.callButton).performClick();
		assertEquals(193, shadowOf(s).getLastRequestedPermission().requestCode);
		// Clearing the queue first means the null check below only sees what the denied result
		// started.
		shadowOf(s).clearNextStartedActivities();
		String[] call = { Manifest.permission.CALL_PHONE };
		s.onRequestPermissionsResult(193, call, new int[] { PackageManager.PERMISSION_DENIED });
		assertNull(shadowOf(s).getNextStartedActivity());
		// once denied, Android asks for a rationale; the call button asks again all the same
		ShadowActivity.PermissionsRequest asked = shadowOf(s).getLastRequestedPermission();
		shadowOf(s.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
		view(s, R.id.callButton).performClick();
		// assertNotSame proves the second tap made a new request rather than the old one being
		// reported again.
		assertNotSame(asked, shadowOf(s).getLastRequestedPermission());
		assertEquals(193, shadowOf(s).getLastRequestedPermission().requestCode);
		s.onRequestPermissionsResult(193, call, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent dial = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("+919000000002", dial.getData().getSchemeSpecificPart());

		// With checkActivities on, starting an intent that nothing resolves throws. The screen
		// must catch this and show the not-installed toast.
		shadowOf(s.getApplication()).checkActivities(true);
		view(s, R.id.whatsAppButton).performClick();
		assertEquals("Whats app is not installed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void photoCardFlipsAndPremiumUserDeletesIt() throws Exception {
		// A premium photo card has front and back URLs. The card shows its back once both images
		// load.
		final SecondLevelActivity s = detail("1", "firstName", "Bob", "cardImageFront",
				"https://server.example/templates/1.png", "cardImageBack", "https://server.example/templates/2.png");
		await(() -> view(s, R.id.cardBackImageView).getVisibility() == View.VISIBLE
				&& view(s, R.id.cardfrontImageView).getVisibility() == View.INVISIBLE);
		// a refreshed card counts its own two loads
		s.sendBroadcast(new Intent("ACTION_UPDATE").putExtra("forUpdate", s.getIntent().getSerializableExtra("currentBean")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view(s, R.id.imgProgress).getVisibility());
		await(() -> view(s, R.id.imgProgress).getVisibility() == View.GONE);
		view(s, R.id.mailButton).performClick();
		// A card with no email answers the mail button with a toast and starts nothing.
		assertEquals("This user didn't shared her/his Email Id", ShadowToast.getTextOfLatestToast());

		assertEquals(View.VISIBLE, view(s, R.id.detailDeleteButton).getVisibility());
		// Confirming the delete finishes the screen with a toast. It also removes the card from
		// HomeScreen's list and the contact from the backend.
		view(s, R.id.detailDeleteButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okTxt).performClick();
		TestSupport.waitFor(() -> s.isFinishing());
		assertEquals("Card deleted", ShadowToast.getTextOfLatestToast());
		TestSupport.waitFor(() -> cards(home).getChildCount() == 0);
		assertTrue(post("getContacts.php", "phone", "+919000000001").contains("\"contacts\":[]"));
	}

	@Test
	public void deletingATemplateCardDropsItsOwnRow() throws Exception {
		// A template card holds one previous-user row for its captured image, and deleting the
		// card must remove that row too.
		final SecondLevelActivity s = detail("1", "firstName", "Ann", "templateId", "2");
		assertEquals(1, new DatabaseOperation(s).getPreviousUsers().size());
		view(s, R.id.detailDeleteButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.okTxt).performClick();
		TestSupport.waitFor(() -> s.isFinishing());
		assertTrue(new DatabaseOperation(s).getPreviousUsers().isEmpty());
	}
}
