/*
 * Opens MyCardActivity from drawer item 0 of HomeScreen, reusing HomeTest's user, home, drawer and
 * text helpers through a static import. One test checks that the signed-in user's profile fields,
 * extra links and rendered card page are shown, and that Edit passes the user's UserBean to
 * SignUpScreen. The other opens the screen for a number that was never registered.
 */
package com.app.viscards;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.app.viscards.model.UserBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.app.viscards.HomeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyCardTest {

	@Before
	public void setUp() throws Exception {
		// Sets HomeTest's static backend field through the static import.
		backend = TestSupport.freshApp();
	}

	private static MyCardActivity myCard() throws Exception {
		// home signs in this number, and for the first test the matching user must be registered
		// before myCard is called.
		Intent i = drawer(home("9000000001", "0"), 0);
		assertEquals(MyCardActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(MyCardActivity.class, i).setup().get();
	}

	@Test
	public void showsOwnCardAndOpensEdit() throws Exception {
		String me = user("9000000001", "firstName", "Ann", "lastName", "Lee", "companyName", "Acme", "designation",
				"CEO", "email", "ann@a.example", "companyWebsite", "acme.example", "facebookLink", "fb/ann",
				"templateId", "3");
		final MyCardActivity m = myCard();
		final View root = m.getWindow().getDecorView();
		// The fields fill in after a background load; a non-empty name marks its end.
		TestSupport.waitFor(() -> !text(root, R.id.userNameTXt).isEmpty());
		assertEquals("Ann Lee", text(root, R.id.userNameTXt));
		assertEquals("Acme", text(root, R.id.compantNameEditText));
		assertEquals("CEO", text(root, R.id.designationEditText));
		assertEquals("+919000000001", text(root, R.id.phoneNumberEdit));
		assertEquals("ann@a.example", text(root, R.id.eMailTxt));
		assertEquals(View.VISIBLE, m.findViewById(R.id.emailViewLayout).getVisibility());
		// No address was given, so its field is hidden while the email row is shown.
		assertEquals(View.GONE, m.findViewById(R.id.addressTxtEd).getVisibility());
		LinearLayout extras = (LinearLayout) m.findViewById(R.id.myCardContainer);
		int n = extras.getChildCount();
		// The Facebook link and the website are the last two rows of the extras container; earlier
		// rows are not checked.
		assertEquals("fb/ann", text(extras.getChildAt(n - 2), R.id.dataEditText));
		assertEquals("acme.example", text(extras.getChildAt(n - 1), R.id.dataEditText));
		final WebView web = (WebView) m.findViewById(R.id.cardWeb_view);
		TestSupport.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		// The card page is loaded with loadDataWithBaseURL, and its HTML carries the full name in
		// an h2.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>Ann Lee</h2>"));

		m.findViewById(R.id.editButton).performClick();
		Intent edit = shadowOf(m).getNextStartedActivity();
		assertEquals(SignUpScreen.class.getName(), edit.getComponent().getClassName());
		assertEquals(me, ((UserBean) edit.getSerializableExtra("editBean")).getUserId());
	}

	@Test
	public void unknownProfileClosesWithError() throws Exception {
		// With no user registered the profile load fails, so the screen shows a toast and
		// finishes.
		final MyCardActivity m = myCard();
		TestSupport.waitFor(() -> m.isFinishing());
		assertEquals("Network error", ShadowToast.getTextOfLatestToast());
	}
}
