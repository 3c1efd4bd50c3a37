/*
 * Tests sign-up and the card information screen. One test follows the whole path: walkthrough,
 * sign-up, chooser, template, card information, OTP check, home, then login. Others cover a
 * scanned card with extra rows and a picked, cropped picture; validation order; OTP and server
 * errors; and edit mode. Saving yields one of two outcomes, a VerifyAlert dialog or a toast, and
 * the helpers wait for either. The static helpers here are shared by the other test classes.
 */
package com.app.viscards;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.viscards.backend.Backend;
import com.app.viscards.model.TemplateBean;
import com.app.viscards.model.UserBean;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.VerifyAlert;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static com.app.viscards.TestSupport.post;

@RunWith(RobolectricTestRunner.class)
public class CardInformationTest {
	/**
	 * Set from freshApp before each test. lastOtp reads the code it issued to a number.
	 */
	Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.freshApp();
	}

	/**
	 * getNextStartedActivity removes the intent from the queue, so each call checks the next start
	 * in order. With nothing started it throws a NullPointerException.
	 */
	static Intent started(Activity from, Class<?> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * Builds and sets up the activity from the intent the previous one started, so screens can be
	 * chained like a user's taps.
	 */
	static <T extends Activity> T open(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, started(from, type)).setup().get();
	}

	static void type(View in, int id, String text) {
		((EditText) in.findViewById(id)).setText(text);
	}

	/**
	 * Resetting the toast and dialog shadows first means the latest toast and dialog afterwards
	 * come from this click only, or are null. The looper is then drained so the click's posted
	 * work is done.
	 */
	static void click(View in, int id) {
		ShadowToast.reset();
		ShadowDialog.reset();
		in.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View root(Object o) {
		// Only a Dialog or an Activity is accepted; anything else throws ClassCastException.
		return o instanceof Dialog ? ((Dialog) o).getWindow().getDecorView() : ((Activity) o).getWindow().getDecorView();
	}

	/** The views are drawn as on a device: Ion loads an ImageView's image when it is drawn. */
	static void draw(View v) {
		// The view must already be laid out: createBitmap throws for a zero width or height.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}


	/**
	 * Writes a blank PNG of the given size and returns its path.
	 */
	static String image(File file, int w, int h) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	/**
	 * Only the phone differs between beans, so each test can register its own number. The backend
	 * keys users by country code plus number, so "+91" and "9876543210" give "+919876543210".
	 */
	static UserBean bean(String phone) {
		UserBean b = new UserBean();
		b.setFirstName("Ann");
		b.setLastName("Lee");
		b.setCountryCode("+91");
		b.setContactNumber(phone);
		b.setPassword("secret123");
		return b;
	}

	static CardInformationScreen card(UserBean b, boolean edit) {
		// cardType "5" is the value the chooser's skip option passes.
		Intent i = new Intent().putExtra("bean", b).putExtra("updateMode", edit).putExtra("cardType", "5");
		return Robolectric.buildActivity(CardInformationScreen.class, i).setup().get();
	}

	Dialog save(CardInformationScreen c) throws Exception {
		click(root(c), R.id.cardInfoSaveButton);
		// Waits for either outcome of a save. The returned dialog may be something other than a
		// VerifyAlert when the save ended in a toast.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof VerifyAlert || getTextOfLatestToast() != null);
		return ShadowDialog.getLatestDialog();
	}

	void verify(CardInformationScreen c, Dialog d, String otp) throws Exception {
		type(root(d), R.id.registrationOTPTxt, otp);
		click(root(d), R.id.sendOtpButton);
		// Success finishes the screen, and a failure shows a toast.
		TestSupport.waitFor(() -> c.isFinishing() || getTextOfLatestToast() != null);
	}

	@Test
	public void registersFromWalkthroughWithTemplateThenLogsIn() throws Exception {
		WalkThrewScreen walk = Robolectric.buildActivity(WalkThrewScreen.class).setup().get();
		click(root(walk), R.id.sign_up_btn);
		SignUpScreen sign = open(walk, SignUpScreen.class);
		String[] fields = { "Ann", "Lee", "+91", "9876543210", "secret123", "Acme" };
		int[] ids = { R.id.first_name, R.id.last_name, R.id.countryCode, R.id.phone_number, R.id.password_editText, R.id.company_name };
		for (int i = 0; i < ids.length; i++)
			type(root(sign), ids[i], fields[i]);
		click(root(sign), R.id.submit_button);
		ChooseImageActivity choose = open(sign, ChooseImageActivity.class);
		click(root(choose), R.id.chooseTemplateButton);
		SelectTemplateActivity select = open(choose, SelectTemplateActivity.class);
		ListView list = select.findViewById(R.id.templateListView);
		ArrayList<TemplateBean> templates = ReflectionHelpers.getField(select, "templateList");
		// Drawing the list loads row images. Position 1 is the template the backend profile later
		// reports as templateId "2".
		TestSupport.waitFor(() -> !templates.isEmpty());
		draw(list);
		TestSupport.waitFor(() -> templates.get(1).isLoaded());
		list.performItemClick(null, 1, 1);
		CardInformationScreen card = open(select, CardInformationScreen.class);
		WebView web = card.findViewById(R.id.webViewCard);
		TestSupport.waitFor(() -> shadowOf(web).getLastLoadData() != null);
		// (?s) lets . match line breaks, so the name and company may sit on different lines of the
		// HTML.
		assertTrue(shadowOf(web).getLastLoadData().data.matches("(?s).*Ann Lee.*Acme.*"));

		Dialog d = save(card);
		assertTrue(d instanceof VerifyAlert);
		verify(card, d, backend.lastOtp("+919876543210"));
		assertEquals("Registration successful", getTextOfLatestToast());
		started(card, HomeScreen.class);
		assertTrue(ReferenceWrapper.getInstance(card).getPreferences().getBoolean("is_userlogin", false));
		JSONObject profile = new JSONObject(post("getProfile.php", "phone", "+919876543210"));
		assertEquals("2", profile.getString("templateId"));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(root(login), R.id.loginCountryCode, "+91");
		type(root(login), R.id.phone_number, "9876543210");
		type(root(login), R.id.password_editText, "secret123");
		click(root(login), R.id.btnLogin);
		// Login completes asynchronously. peek leaves the intent queued for started to check.
		TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		started(login, HomeScreen.class);
	}

	/**
	 * Runs CropActivity on the caller's for-result intent and taps done, then hands its result
	 * back. Returns the cropped image path.
	 */
	static String crop(Activity a) {
		IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
		CropActivity c = Robolectric.buildActivity(CropActivity.class, f.intent).setup().get();
		click(root(c), R.id.cropDoneButton);
		shadowOf(a).receiveResult(f.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		return shadowOf(c).getResultIntent().getStringExtra("image_path");
	}

	/**
	 * Swaps the active network and returns the old one so the caller can restore it. null means no
	 * connection.
	 */
	static NetworkInfo net(Activity a, NetworkInfo info) {
		ConnectivityManager m = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo old = m.getActiveNetworkInfo();
		shadowOf(m).setActiveNetworkInfo(info);
		return old;
	}

	/**
	 * Request order matters: index 0 is storage and index 1 is camera.
	 */
	static final String[] STORAGE_AND_CAMERA = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA" };

	/**
	 * Both permissions were denied once before; a tap asks for them, storage alone is granted, the chooser stays shut;
	 * a second tap asks again and both are granted, which opens the chooser.
	 */
	static void grantAfterDenials(Activity a, int button, int code) {
		for (String p : STORAGE_AND_CAMERA)
			shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
		// The request made before the loop is the baseline for the first not-same check.
		PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
		for (int i = 0; i < 2; i++) {
			click(root(a), button);
			// click reset the dialog shadow, so null means this tap opened no chooser. On the
			// second pass the chooser opens only from the result delivered below.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			// The first argument is evaluated before req is reassigned, so this compares the
			// previous request with the one this tap made.
			assertNotSame(req, req = shadowOf(a).getLastRequestedPermission());
			assertEquals(code, req.requestCode);
			// Pass 0 grants storage only, and pass 1 grants both.
			shadowOf(a.getApplication()).grantPermissions(Arrays.copyOf(STORAGE_AND_CAMERA, i + 1));
			// Results {0, i-1} give {0, -1} on pass 0, which is granted and denied. Pass 1 gives
			// {0, 0}, both granted.
			a.onRequestPermissionsResult(code, req.requestedPermissions, new int[] { 0, i - 1 });
		}
	}

	/**
	 * i counts all the children of the layout, so the rows the add buttons create come after the
	 * rows already there.
	 */
	static EditText row(Activity a, int layout, int i) {
		return ((ViewGroup) a.findViewById(layout)).getChildAt(i).findViewById(R.id.viewEdittext);
	}

	@Test
	public void scannedCardFlipsAndUploadsWithExtrasAndPicture() throws Exception {
		UserBean b = bean("9876500001");
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		b.setCardFrontImage(image(new File(dir, "f.png"), 70, 40));
		b.setCardBackImage(image(new File(dir, "b.png"), 70, 40));
		CardInformationScreen c = card(b, false);
		View r = root(c);
		assertEquals(View.GONE, c.findViewById(R.id.webViewCard).getVisibility());
		// A scanned card shows images instead of the WebView, and the front turns INVISIBLE once
		// the back is shown.
		TestSupport.waitFor(() -> c.findViewById(R.id.cardImageView).getVisibility() == View.INVISIBLE);
		assertEquals(View.VISIBLE, c.findViewById(R.id.cardImageViewBack).getVisibility());

		for (int i = 0; i < 3; i++)
			click(r, R.id.phoneAddButton);
		assertEquals("You can add only 3 contact", getTextOfLatestToast());
		for (int i = 0; i < 3; i++)
			click(r, R.id.emailAddButton);
		assertEquals("You can add only 3 Email Id", getTextOfLatestToast());
		click(r, R.id.workAddButton);
		click(r, R.id.workAddButton);
		assertEquals(4, ((ViewGroup) c.findViewById(R.id.cardInfoWorkLayout)).getChildCount());
		row(c, R.id.card_InfoPhoneLayout, 1).setText("5550001");
		row(c, R.id.card_InfoPhoneLayout, 2).setText("5550002");
		row(c, R.id.card_InfoEmailLayout, 1).setText("bad");
		// Removing the "bad" row moves the next added row into child 1, so that row gets the valid
		// address.
		click(((ViewGroup) c.findViewById(R.id.card_InfoEmailLayout)).getChildAt(1), R.id.viewCrossButton);
		row(c, R.id.card_InfoEmailLayout, 1).setText("ann@mail.example");
		row(c, R.id.cardInfoWorkLayout, 3).setText("Fax 1");

		// 5767 is the screen's request code for the picture permissions.
		grantAfterDenials(c, R.id.cardInfoPictureImgView, 5767);
		// Item 1 of the chooser is the gallery, which starts ACTION_PICK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The content URI serves the front image's bytes, so the screen can read the picked
		// picture.
		shadowOf(c.getContentResolver()).registerInputStream(uri, new FileInputStream(b.getCardFrontImage()));
		shadowOf(c).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		assertTrue(new File(crop(c)).exists());

		verify(c, save(c), backend.lastOtp("+919876500001"));
		started(c, HomeScreen.class);
		JSONObject p = new JSONObject(post("getProfile.php", "phone", "+919876500001"));
		for (String k : new String[] { "cardImageFront", "cardImageBack", "profileImage" })
			assertTrue(k, p.getString(k).startsWith("https://server.example/uploads/"));
		// Extra values are joined with a trailing comma each: two phones give "5550001,5550002,".
		assertEquals("5550001,5550002,", p.getString("extraPhoneNumber"));
		assertEquals("ann@mail.example,", p.getString("extraEmail"));
		assertEquals("Fax 1", p.getString("others"));
	}

	@Test
	public void validationToastsInOrder() throws Exception {
		CardInformationScreen c = card(new UserBean(), false);
		// No active network must stop the save before any field check.
		NetworkInfo on = net(c, null);
		click(root(c), R.id.cardInfoSaveButton);
		assertEquals("Please Make sure you have internet access", getTextOfLatestToast());
		net(c, on);
		click(root(c), R.id.phoneAddButton);
		click(root(c), R.id.emailAddButton);
		EditText phone = row(c, R.id.card_InfoPhoneLayout, 1), mail = row(c, R.id.card_InfoEmailLayout, 1);
		// Each step fixes one field and expects the next error, so the toasts prove the check
		// order. The order is extra phone, extra email, first name, last name, country code, main
		// number, then main email. Among the values tried, 5 digits are rejected and 7 are
		// accepted.
		Object[][] steps = { { phone, "12345", "Please enter a valid phone number" },
				{ phone, "1234567", "Please enter a valid email id" },
				{ mail, "a@mail.example", "First name cannot be empty" },
				{ c.findViewById(R.id.cardInfoFirst_name), "Ann", "Last name cannot be empty" },
				{ c.findViewById(R.id.cardInfoLast_name), "Lee", "Please enter country code" },
				{ c.findViewById(R.id.cCodeEditTxt), "+91", "Please enter Contact number" },
				{ c.findViewById(R.id.card_InfoPhoneEditText), "12345", "Please enter a valid phone number" },
				{ c.findViewById(R.id.card_InfoPhoneEditText), "1234567", "Please enter a valid Email Id" } };
		// Both email fields start as "bad", so each email check fails when it is reached.
		mail.setText("bad");
		((EditText) c.findViewById(R.id.card_InfoEmailEditText)).setText("bad");
		for (Object[] s : steps) {
			((EditText) s[0]).setText((String) s[1]);
			click(root(c), R.id.cardInfoSaveButton);
			assertEquals(s[2], getTextOfLatestToast());
		}
	}

	@Test
	public void otpAndServerErrors() throws Exception {
		// A number already fully registered through the backend must give a toast, not a
		// VerifyAlert.
		post("signup1.php", "phone", "+911111111");
		post("verifyOTP.php", "phone", "+911111111", "otp", backend.lastOtp("+911111111"));
		assertFalse(save(card(bean("1111111"), false)) instanceof VerifyAlert);
		assertEquals("This number is already registered", getTextOfLatestToast());

		CardInformationScreen c = card(bean("2222222"), false);
		Dialog d = save(c);
		// An empty OTP is refused with a toast.
		click(root(d), R.id.sendOtpButton);
		assertEquals("Please enter the OTP code", getTextOfLatestToast());
		verify(c, d, "bad");
		assertEquals("Invalid OTP", getTextOfLatestToast());
		click(root(d), R.id.resendOtp);
		TestSupport.waitFor(() -> getTextOfLatestToast() != null);
		assertEquals("OTP sent to +912222222", getTextOfLatestToast());
		String otp = backend.lastOtp("+912222222");
		c.finish();
		// A new screen for the same number opens the OTP dialog again. assertSame shows the
		// backend still holds the very same OTP object.
		click(root(card(bean("2222222"), false)), R.id.cardInfoSaveButton);
		assertTrue(ShadowDialog.getLatestDialog() instanceof VerifyAlert);
		assertSame(otp, backend.lastOtp("+912222222"));
	}

	@Test
	public void editModeUpdatesProfile() throws Exception {
		// Registered through the backend with a last name. Saving in edit mode with user ID "99"
		// must fail with "User not found".
		post("signup1.php", "phone", "+913333333", "lastName", "Lee");
		post("verifyOTP.php", "phone", "+913333333", "otp", backend.lastOtp("+913333333"));
		UserBean b = bean("3333333");
		b.setUserId("99");
		save(card(b, true));
		assertEquals("User not found", getTextOfLatestToast());

		// signup.php answers with the real user_id that the update needs.
		b.setUserId(new JSONObject(post("signup.php", "phone", "+913333333")).getString("user_id"));
		b.setExtraPhoneNumbers("5550001");
		b.setOtherContent("Fax");
		CardInformationScreen c = card(b, true);
		assertEquals("Edit Information", ((TextView) c.findViewById(R.id.cardInfoHeader)).getText().toString());
		// In edit mode the saved extra rows are refilled, and "Fax" lands in the fourth work row.
		assertEquals("Fax", row(c, R.id.cardInfoWorkLayout, 3).getText().toString());
		click(((ViewGroup) c.findViewById(R.id.cardInfoWorkLayout)).getChildAt(3), R.id.viewCrossButton);
		type(root(c), R.id.cardInfoLast_name, "Li");
		save(c);
		assertEquals("Profile updated successfully", getTextOfLatestToast());
		started(c, HomeScreen.class);
		JSONObject p = new JSONObject(post("getProfile.php", "phone", "+913333333"));
		assertEquals("Li", p.getString("lastName"));
		// Removing the others row clears others. The kept extra phone is saved back with its
		// trailing comma.
		assertEquals("5550001,", p.getString("extraPhoneNumber"));
		assertEquals("", p.getString("others"));
	}
}
