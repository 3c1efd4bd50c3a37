/*
 * Exercises SignUpScreen under Robolectric, built either for a new account or, with an editBean
 * extra, for editing one. root, type, click, net, started, grantAfterDenials, image, crop, bean
 * and STORAGE_AND_CAMERA come from CardInformationTest by static import. Each test walks the form
 * in a fixed order and checks toasts, dialogs, the logo buttons and the UserBean handed to
 * ChooseImageActivity.
 */
package com.app.viscards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.viscards.backend.Backend;
import com.app.viscards.model.UserBean;
import com.app.viscards.util.ReferenceWrapper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static com.app.viscards.CardInformationTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static com.app.viscards.TestSupport.post;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.freshApp();
	}

	/**
	 * A null bean leaves the intent empty, so the screen starts as a new sign up; any bean puts it
	 * in edit mode.
	 */
	SignUpScreen signUp(UserBean edit) {
		Intent i = new Intent();
		if (edit != null)
			i.putExtra("editBean", edit);
		return Robolectric.buildActivity(SignUpScreen.class, i).setup().get();
	}

	@Test
	public void validationToastsInOrderThenSubmit() {
		SignUpScreen a = signUp(null);
		View r = root(a);
		// The network goes off and the previous info is kept so the next net call can restore it.
		// Submit checks connectivity before any field.
		NetworkInfo on = net(a, null);
		click(r, R.id.submit_button);
		assertEquals("Please Make sure you have internet access", getTextOfLatestToast());
		net(a, on);
		// Each step types one value, submits, and expects the toast of the next rule that fails,
		// so the rows follow the validation order. A blank first name counts as empty, six digits
		// is too short and seven passes.
		Object[][] steps = { { R.id.first_name, " ", "First name cannot be empty" },
				{ R.id.first_name, "Ann", "Last name cannot be empty" },
				{ R.id.last_name, "Lee", "Please enter country code" },
				{ R.id.countryCode, "+91", "Please enter Contact number" },
				{ R.id.phone_number, "123456", "Please enter a valid phone number" },
				{ R.id.phone_number, "1234567", "Please enter a valid email id" },
				{ R.id.email_address, "ann@mail.example", "Password required" },
				{ R.id.password_editText, "abc1234", "Password must contain minimum 8 digit alpha-numeric character" },
				{ R.id.password_editText, "abcdefgh", "Password must contain an alphabet and number" },
				{ R.id.password_editText, "abcdefg1", "Please fill the answer" } };
		// The bad email and the filled question are set up front, so the email rule fails at its
		// own step and the answer rule is reached later.
		type(r, R.id.email_address, "bad");
		type(r, R.id.securityQuestionEditText, "Pet?");
		for (Object[] s : steps) {
			type(r, (Integer) s[0], (String) s[1]);
			click(r, R.id.submit_button);
			assertEquals(s[2], getTextOfLatestToast());
		}
		// The answer is now given and the question cleared, which shows the question is checked
		// after the answer.
		type(r, R.id.securityQuestionEditText, "");
		type(r, R.id.securityAnswerEditText, "Rex");
		click(r, R.id.submit_button);
		assertEquals("Please fill security question", getTextOfLatestToast());
		type(r, R.id.securityQuestionEditText, "Pet?");
		// Middle name is optional; it is filled only to show it is carried into the bean.
		type(r, R.id.middle_name, "M");
		click(r, R.id.submit_button);
		Intent i = started(a, ChooseImageActivity.class);
		UserBean b = (UserBean) i.getSerializableExtra("bean");
		// The default of true fails the check if the extra is missing, so a new sign up must send
		// updateMode false.
		assertFalse(i.getBooleanExtra("updateMode", true));
		assertEquals("Ann M Lee +91 1234567 ann@mail.example abcdefg1 Pet? Rex", b.getFirstName() + " " + b.getMiddleName()
				+ " " + b.getLastName() + " " + b.getCountryCode() + " " + b.getContactNumber() + " " + b.getEmail() + " "
				+ b.getPassword() + " " + b.getSecurityQuestion() + " " + b.getSecurityAnswer());
	}

	@Test
	public void showPasswordAndHints() {
		SignUpScreen a = signUp(null);
		EditText pass = a.findViewById(R.id.password_editText);
		// The first tap clears the transformation method to show plain text, and the second tap
		// restores PasswordTransformationMethod.
		click(root(a), R.id.showPassword);
		assertNull(pass.getTransformationMethod());
		click(root(a), R.id.showPassword);
		assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
		click(root(a), R.id.hintTxtCom);
		assertEquals("Tell us something about your line of business", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(root(a), R.id.hintTxtQue);
		assertEquals(a.getString(R.string.que_alert_string), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void attachLogoByCameraThenDeleteIt() throws Exception {
		SignUpScreen a = signUp(null);
		grantAfterDenials(a, R.id.attachFileBtn, 193);
		shadowOf(Looper.getMainLooper()).idle();
		TextView snack = a.findViewById(R.id.snackbar_text);
		// Once access is granted, a snackbar asks for a transparent logo and the source chooser
		// opens; item 0 starts the camera.
		assertTrue(snack.getText().toString().contains("transparent"));
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(0);
		IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		// The capture intent names its output file in EXTRA_OUTPUT. The test writes a 300 by 200
		// image under that name in the pictures folder before returning RESULT_OK.
		String name = ((android.net.Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
		image(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name), 300, 200);
		shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);
		// crop returns the saved logo path, which must sit directly in ReferenceWrapper's base
		// folder.
		String logo = crop(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.deleteLogo).getVisibility());
		assertEquals(ReferenceWrapper.getInstance(a).getBaseUrl(), new File(logo).getParentFile());

		click(root(a), R.id.deleteLogo);
		assertEquals(View.GONE, a.findViewById(R.id.deleteLogo).getVisibility());
	}

	@Test
	public void editModeRemovesServerLogoAndSkipsPassword() throws Exception {
		// The backend profile for this number gets a server logo, so its removal can also be
		// checked on the server.
		post("signup1.php", "phone", "+919876543210", "logo", "https://server.example/templates/1.png");
		UserBean b = bean("9876543210");
		b.setLogoImage("https://server.example/templates/1.png");
		SignUpScreen a = signUp(b);
		assertEquals("Change Company Logo", ((TextView) a.findViewById(R.id.attachFileBtn)).getText().toString());
		// a cancelled gallery pick keeps the server logo
		shadowOf(a.getApplication()).grantPermissions(STORAGE_AND_CAMERA);
		click(root(a), R.id.attachFileBtn);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// A cancelled gallery pick must leave the server logo in the bean sent on submit.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		click(root(a), R.id.submit_button);
		assertEquals("https://server.example/templates/1.png", ((UserBean) started(a, ChooseImageActivity.class).getSerializableExtra("bean")).getLogoImage());
		// With uid 7 the removal names an unknown user: the toast reports it and the delete button
		// stays, so the view changes only after the server agrees.
		ReferenceWrapper.getInstance(a).getPreferences().edit().putString("uid", "7").commit();
		click(root(a), R.id.deleteLogo);
		TestSupport.waitFor(() -> getTextOfLatestToast() != null);
		assertEquals("User not found", getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.deleteLogo).getVisibility());

		ReferenceWrapper.getInstance(a).getPreferences().edit().putString("uid", "1").commit();
		click(root(a), R.id.deleteLogo);
		TestSupport.waitFor(() -> getTextOfLatestToast() != null);
		assertEquals("Logo removed successfully", getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.deleteLogo).getVisibility());
		assertEquals("Attach Company Logo", ((TextView) a.findViewById(R.id.attachFileBtn)).getText().toString());
		// The profile fetched from the backend shows the logo cleared on the server as well.
		assertEquals("", new JSONObject(post("getProfile.php", "phone", "+919876543210")).getString("logo"));

		click(root(a), R.id.submit_button);
		// Edit mode hands the bean on with updateMode true.
		assertTrue(started(a, ChooseImageActivity.class).getBooleanExtra("updateMode", false));
	}
}
