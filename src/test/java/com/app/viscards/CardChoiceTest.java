/*
 * Covers the card-choice flow. ChooseImageActivity's scan button asks for the camera permission,
 * then scans the front and the back. Its template and skip options are also tested, as is
 * SelectTemplateActivity's lock on templates past the tenth for non-premium users. Each test
 * starts from TestSupport.freshApp and takes CardInformationTest's static helpers. Results are
 * moved between activities by hand: the caller's next for-result intent is taken from its shadow,
 * the started activity is run, and its result is handed back with receiveResult.
 */
package com.app.viscards;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.viscards.model.TemplateBean;
import com.app.viscards.model.UserBean;
import com.app.viscards.util.Alert;
import com.app.viscards.util.ReferenceWrapper;
import com.scanlibrary.ScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static com.app.viscards.CardInformationTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
public class CardChoiceTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	/**
	 * Every chooser gets the same bean from CardInformationTest.bean, phone 9876543210. Only
	 * updateMode varies.
	 */
	ChooseImageActivity choose(boolean edit) {
		Intent i = new Intent().putExtra("bean", bean("9876543210")).putExtra("updateMode", edit);
		return Robolectric.buildActivity(ChooseImageActivity.class, i).setup().get();
	}

	/** Runs the scanner the activity started and hands its result back. */
	void scan(Activity a) {
		// Takes the activity's next for-result intent off the shadow's queue and runs ScanActivity
		// on it. It then delivers that activity's own result code and intent to the caller's
		// onActivityResult. A second scan therefore needs a second start.
		IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
		Activity s = Robolectric.buildActivity(ScanActivity.class, f.intent).setup().get();
		shadowOf(a).receiveResult(f.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
	}

	@Test
	public void scansFrontThenBackIntoCardInformation() throws Exception {
		ChooseImageActivity a = choose(false);
		// denied once before: the permission is asked for again
		shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.CAMERA", true);
		click(root(a), R.id.scanImageButton);
		// 193 is the request code the screen uses for the camera request. The grant result 0
		// passed next is PERMISSION_GRANTED.
		assertEquals(193, shadowOf(a).getLastRequestedPermission().requestCode);
		a.onRequestPermissionsResult(193, new String[] { "android.permission.CAMERA" }, new int[] { 0 });
		scan(a);
		// After the front scan the screen asks for the back in a dialog whose message must be
		// back_card_string.
		TextView msg = root(ShadowDialog.getLatestDialog()).findViewById(R.id.alertMessageTxt);
		assertEquals(a.getString(R.string.back_card_string), msg.getText().toString());
		click(root(ShadowDialog.getLatestDialog()), R.id.okTxt);
		// Cancelling the back scanner must leave the dialog showing. Its ok then starts another
		// scan, and that scan completes the card.
		IntentForResult back = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(back.intent, Activity.RESULT_CANCELED, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		click(root(ShadowDialog.getLatestDialog()), R.id.okTxt);
		scan(a);
		// A scanned card reaches CardInformationScreen with cardType "0", and both scanned images
		// are saved as files.
		Intent i = started(a, CardInformationScreen.class);
		UserBean b = (UserBean) i.getSerializableExtra("bean");
		assertEquals("0", i.getStringExtra("cardType"));
		assertTrue(new File(b.getCardFrontImage()).exists() && new File(b.getCardBackImage()).exists());

		// Second pass: the permission is already granted, so the click starts the scanner with no
		// request. cancleTxt on the back dialog skips the back, which leaves the back image path
		// empty.
		a = choose(false);
		shadowOf(a.getApplication()).grantPermissions("android.permission.CAMERA");
		click(root(a), R.id.scanImageButton);
		scan(a);
		click(root(ShadowDialog.getLatestDialog()), R.id.cancleTxt);
		b = (UserBean) started(a, CardInformationScreen.class).getSerializableExtra("bean");
		assertTrue(new File(b.getCardFrontImage()).exists());
		assertEquals("", b.getCardBackImage());
	}

	@Test
	public void templateOrSkipInEditMode() {
		ChooseImageActivity a = choose(false);
		// The skip option only appears in edit mode.
		assertEquals(View.GONE, a.findViewById(R.id.skipOption).getVisibility());
		click(root(a), R.id.chooseTemplateButton);
		assertEquals("Ann", ((UserBean) started(a, SelectTemplateActivity.class).getSerializableExtra("bean")).getFirstName());
		// Choosing a template passes the bean on to SelectTemplateActivity and finishes the
		// chooser.
		assertTrue(a.isFinishing());

		// In edit mode, skip goes straight to card information with cardType "5" and carries
		// updateMode through.
		a = choose(true);
		click(root(a), R.id.skipOption);
		Intent i = started(a, CardInformationScreen.class);
		assertEquals("5", i.getStringExtra("cardType"));
		assertTrue(i.getBooleanExtra("updateMode", false));
	}

	/**
	 * The premium flag must be in the preferences before the activity is built. The helper waits
	 * for all 12 templates, scrolls to the position and draws the list so row images load, then
	 * clicks the row. The lock overlay on that row must be hidden for "1" and visible for any
	 * other value. The child index is the position minus the first visible position: position 10
	 * with row 8 first on screen is child 2.
	 */
	SelectTemplateActivity select(String premium, int position) throws Exception {
		ReferenceWrapper.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit().putString("is_premium_user", premium).commit();
		Intent i = new Intent().putExtra("bean", bean("9876543210"));
		SelectTemplateActivity s = Robolectric.buildActivity(SelectTemplateActivity.class, i).setup().get();
		ListView list = s.findViewById(R.id.templateListView);
		// The activity's own list is read by reflection, so the waits poll the live list as
		// background loading fills it.
		ArrayList<TemplateBean> templates = ReflectionHelpers.getField(s, "templateList");
		TestSupport.waitFor(() -> templates.size() == 12);
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		draw(list);
		TestSupport.waitFor(() -> templates.get(position).isLoaded());
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		View lock = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.lockLayout);
		assertEquals(premium.equals("1") ? View.GONE : View.VISIBLE, lock.getVisibility());
		return s;
	}

	@Test
	public void templatesPastTenthLockedUnlessPremium() throws Exception {
		// Position 10 is the eleventh template: a non-premium tap gives the upgrade toast.
		SelectTemplateActivity s = select("0", 10);
		assertEquals("Please upgrade App to be Premium user", getTextOfLatestToast());
		// a tap on the spacer below the list
		ListView list = s.findViewById(R.id.templateListView);
		// With 12 templates, position 12 is one past the last one, the spacer row below the list.
		// A down and up 2 px under its top, at mid-width, must start nothing, even after a second
		// of idling that lets delayed handlers run.
		list.setSelection(12);
		shadowOf(Looper.getMainLooper()).idle();
		View footer = list.getChildAt(12 - list.getFirstVisiblePosition());
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, footer.getWidth() / 2f, footer.getTop() + 2, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(s).getNextStartedActivity());
		// Premium position 11 opens card information with template ID "12" and a positive
		// cardHeight.
		s = select("1", 11);
		Intent i = started(s, CardInformationScreen.class);
		assertEquals("12", ((UserBean) i.getSerializableExtra("bean")).getTemplateID());
		assertTrue(i.getIntExtra("cardHeight", 0) > 0);
	}
}
