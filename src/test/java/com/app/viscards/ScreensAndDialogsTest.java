/*
 * Exercises smaller screens and dialogs on their own. These are the Settings switches and pages,
 * DetailScreen sharing, and the camera permission and scan flow of ChooseImageActivity. It also
 * covers the VerifyAlert, ExchangeAlert and ShareResponseAlert dialogs and the data folder made on
 * first start. Host is a bare activity that implements ExchangeAlert.OnAlertListener, so dialogs
 * that report to their context can be built on it. idle runs work queued on the main looper, which
 * the Settings page switches need before the header changes.
 */
package com.app.viscards;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.app.viscards.model.UserBean;
import com.app.viscards.util.Alert;
import com.app.viscards.util.ExchangeAlert;
import com.app.viscards.util.ParseJson;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ShareResponseAlert;
import com.app.viscards.util.VerifyAlert;
import com.scanlibrary.ScanActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensAndDialogsTest {

	public static class Host extends Activity implements ExchangeAlert.OnAlertListener {
		/**
		 * Appends index then type for each callback, so two callbacks read as "0exchange1decline".
		 */
		String got = "";

		@Override
		public void onAlertSelection(int index, String type) {
			got += index + type;
		}
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void settingsKeepSwitchesAndOpenPagesWithBack() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		TextView header = (TextView) a.findViewById(R.id.settingHeader);
		assertEquals("Settings", text(header));
		// One click on each switch sets is_notify_off and auto_sync_contacts to true.
		a.findViewById(R.id.notificationSwitch).performClick();
		a.findViewById(R.id.autoSyncSwitch).performClick();
		SharedPreferences p = a.getSharedPreferences("app_pref", 0);
		assertTrue(p.getBoolean("is_notify_off", false) && p.getBoolean("auto_sync_contacts", false));

		// Terms swaps the page and its header; the first back returns to Settings with the
		// switches as left, and only the second back finishes.
		a.findViewById(R.id.termsButton).performClick();
		idle();
		assertEquals(a.getString(R.string.term), text(header));
		a.findViewById(R.id.settingBackButton).performClick();
		idle();
		assertEquals("Settings", text(header));
		// The notification switch reads unchecked while is_notify_off is true.
		assertFalse(((Switch) a.findViewById(R.id.notificationSwitch)).isChecked());
		assertTrue(((Switch) a.findViewById(R.id.autoSyncSwitch)).isChecked());
		assertFalse(a.isFinishing());
		a.findViewById(R.id.settingBackButton).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void detailScreenSharesByMailSmsOthersAndMissesWhatsApp() {
		DetailScreen a = Robolectric.buildActivity(DetailScreen.class).setup().get();
		ShadowActivity s = shadowOf(a);
		a.findViewById(R.id.detailMailTxt).performClick();
		// Mail and other shares come wrapped in a chooser and are unwrapped through EXTRA_INTENT;
		// SMS is started directly with an smsto URI and sms_body.
		Intent mail = s.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("user@mail.example", mail.getData().getSchemeSpecificPart());
		a.findViewById(R.id.detailSmsTxt).performClick();
		Intent sms = s.getNextStartedActivity();
		assertEquals("smsto:5550100", sms.getDataString());
		assertEquals("msg", sms.getStringExtra("sms_body"));
		a.findViewById(R.id.detailOtherTxt).performClick();
		Intent share = s.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// From here a start with no matching app fails, so the WhatsApp button can only show its
		// toast.
		shadowOf(a.getApplication()).checkActivities(true);
		a.findViewById(R.id.detailWhatsAppTxt).performClick();
		assertEquals("Yous phone don't have Whatsapp", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void grantedCameraScansAndBackSideAlertReportsYesAndNo() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ChooseImageActivity.class).putExtra("bean", new UserBean());
		ChooseImageActivity a = Robolectric.buildActivity(ChooseImageActivity.class, in).setup().get();
		ShadowActivity s = shadowOf(a);
		a.findViewById(R.id.scanImageButton).performClick();
		// The permission request is recorded, the grant is made on the shadow, and the result is
		// handed to the activity by hand.
		ShadowActivity.PermissionsRequest r = s.getLastRequestedPermission();
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent scan = s.getNextStartedActivity();
		assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());

		// A successful scan shows an Alert; its OK button closes it and starts ScanActivity again.
		s.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result_img", "/f.jpg"));
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert instanceof Alert && alert.isShowing());
		alert.findViewById(R.id.okTxt).performClick();
		assertFalse(alert.isShowing());
		scan = s.getNextStartedActivity();
		assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());

		// After a cancelled scan the alert shows again; its cancel button goes on to
		// CardInformationScreen with the first scan's path as the front image, and finishes this
		// screen.
		s.receiveResult(scan, Activity.RESULT_CANCELED, null);
		alert = ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		alert.findViewById(R.id.cancleTxt).performClick();
		Intent info = s.getNextStartedActivity();
		assertEquals(CardInformationScreen.class.getName(), info.getComponent().getClassName());
		assertEquals("/f.jpg", ((UserBean) info.getSerializableExtra("bean")).getCardFrontImage());
		assertTrue(a.isFinishing());
	}

	@Test
	public void verifyAlertAsksForCodeThenReportsSendAndResend() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// false makes the dialog not cancelable; true allows cancel but not by touching outside.
		VerifyAlert v = new VerifyAlert(a, false);
		assertFalse(shadowOf(v).isCancelable());
		v = new VerifyAlert(a, true);
		assertTrue(shadowOf(v).isCancelable() && !shadowOf(v).isCancelableOnTouchOutside());
		v.show();
		v.findViewById(R.id.sendOtpButton).performClick();
		// Sending with no code only toasts and leaves this dialog as the latest one.
		assertEquals("Please enter the OTP code", ShadowToast.getTextOfLatestToast());
		assertSame(v, ShadowDialog.getLatestDialog());

		((EditText) v.findViewById(R.id.registrationOTPTxt)).setText("1234");
		v.findViewById(R.id.sendOtpButton).performClick();
		// With a code, sending shows a verifying progress dialog and resend shows a requesting
		// one; each must close before the test goes on.
		assertProgress("Verifying OTP...");
		v.findViewById(R.id.resendOtp).performClick();
		assertProgress("Requesting OTP...");
	}

	private static void assertProgress(String message) throws Exception {
		// Reads whatever dialog was shown last, so it must run right after the click that shows
		// the progress.
		final ProgressDialog p = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, shadowOf(p).getMessage().toString());
		TestSupport.waitFor(() -> !p.isShowing());
	}

	@Test
	public void exchangeAlertReportsChoiceAndOnlyDeclineCloses() {
		Host h = Robolectric.buildActivity(Host.class).setup().get();
		// Cancel on this alert reports index 0 with its type and leaves it open; OK on the second
		// alert reports 1 and closes it.
		ExchangeAlert e = new ExchangeAlert(h, "Exchange?", "exchange", R.drawable.verify, "Accept", null);
		e.show();
		assertEquals("Accept", text(e.findViewById(R.id.okTxt)));
		assertFalse(shadowOf(e).isCancelable());
		e.findViewById(R.id.cancleTxt).performClick();
		assertTrue(e.isShowing());
		e = new ExchangeAlert(h, "Decline?", "decline", R.drawable.verify, null, null);
		e.show();
		e.findViewById(R.id.okTxt).performClick();
		assertFalse(e.isShowing());
		assertEquals("0exchange1decline", h.got);
	}

	@Test
	public void shareResponseAlertListsEachNumbersResult() throws Exception {
		Host h = Robolectric.buildActivity(Host.class).setup().get();
		// Status 0, 1 and 2 map to "Already done", "Success" and "Doesn't exists"; rows are built
		// straight from the list's adapter.
		ShareResponseAlert d = new ShareResponseAlert(h, ParseJson.parseShareResponse("{\"error\":false,\"data\":["
				+ "{\"cont_num\":\"+911\",\"status\":0,\"message\":\"\"},{\"cont_num\":\"+912\",\"status\":1,\"message\":\"\"},"
				+ "{\"cont_num\":\"+913\",\"status\":2,\"message\":\"\"}]}"), null);
		d.show();
		ListView list = (ListView) d.findViewById(R.id.shareList);
		String[] want = {"Already done", "Success", "Doesn't exists"};
		for (int i = 0; i < 3; i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			assertEquals("+91" + (i + 1), text(row.findViewById(R.id.cNameTeXt)));
			assertEquals(want[i], text(row.findViewById(R.id.cCodeTeXt)));
		}
		d.findViewById(R.id.dOkTxt).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void dataFolderIsMadeOnFreshInstall() {
		// After freshApp the base data folder already exists as a directory.
		assertTrue(ReferenceWrapper.getInstance(RuntimeEnvironment.getApplication()).getBaseUrl().isDirectory());
	}
}
