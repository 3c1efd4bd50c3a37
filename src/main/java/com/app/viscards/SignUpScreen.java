/*
 * Collects a person's and company's profile details, either for a new sign-up or, when the
 * activity is started with extras, for editing an existing UserBean. On submit, validate() checks
 * the fields in a fixed order; the trimmed values and the logo location are then copied into
 * userBean, which is passed with the mode flag to ChooseImageActivity. Choosing a logo runs
 * through several steps: a permission check, the ImageIntent chooser, a gallery or camera result,
 * CropActivity, and finally a preview. Deleting a logo either resets local state or sends a
 * request to the server. The fields currentPhotoPath, isImageChoosen and isLogoFromServer carry
 * the logo state between these callbacks.
 */
package com.app.viscards;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.viscards.callbacks.OnCodeSelectionListener;
import com.app.viscards.database.DatabaseOperation;
import com.app.viscards.model.CodeBean;
import com.app.viscards.model.UserBean;
import com.app.viscards.util.CCodeDialog;
import com.app.viscards.util.Checker;
import com.app.viscards.util.Constants;
import com.app.viscards.util.ImageIntent;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ToastUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class SignUpScreen extends Activity implements View.OnClickListener,
        ImageIntent.OnImageChoosenListener, OnCodeSelectionListener {

    /**
     * Input fields read by validate() and copied into userBean on submit; countryCodeTxt is filled
     * from the country code dialog through onCodeSelection rather than typed in.
     */
    private EditText first_name, middle_name, last_name, phone_number, email_address, password_editText,
            register_office_address, corporate_office_address, company_name, designation_editText, company_description,
            twitterLinkTxt, facebookLinkTxt, linkedInLinkTxt, companyWebsiteTxt, questionTxt, answerTxt, hintTxt,
            countryCodeTxt;
    private ImageView logoImage;
    private UserBean userBean;
    private TextView attachFileBtn, deleteLogoTxt;
    /**
     * isUpdateMode turns off the password rules. isImageChoosen becomes true once a crop result
     * returns. isLogoFromServer means currentPhotoPath holds the logo value stored in userBean
     * rather than a local file.
     */
    private boolean isUpdateMode, isImageChoosen, isLogoFromServer;
    /**
     * Logo location shared by the image callbacks and copied into userBean on submit; it may hold
     * the saved logo value, a local file path, an empty string, or null after a deletion.
     */
    private String currentPhotoPath = "";
    private ReferenceWrapper wrapper;
    private ImageLoader imageLoader;
    private ImageIntent imageIntent;
    private DatabaseOperation operation;
    /**
     * Loaded from the database at the end of onCreate; the country code dialog opens only while
     * this is non-null.
     */
    private ArrayList<CodeBean> codeList;
    private ProgressDialog pDialog;
    private LinearLayout linearParent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_individual);

        // Must run before the listener setup below, because countryCodeTxt and the other fields
        // are assigned inside it.
        intializeViews();
        linearParent = (LinearLayout) findViewById(R.id.linearParent);
        findViewById(R.id.signUpBackNButton).setOnClickListener(this);
        findViewById(R.id.submit_button).setOnClickListener(this);
        findViewById(R.id.attachFileBtn).setOnClickListener(this);
        // Assigned here because initFonts and setProfileFields both use it, so this must happen
        // before either runs.
        attachFileBtn = (TextView) findViewById(R.id.attachFileBtn);
        findViewById(R.id.hintTxtCom).setOnClickListener(this);
        findViewById(R.id.hintTxtQue).setOnClickListener(this);
        operation = new DatabaseOperation(this);
        deleteLogoTxt = (TextView) findViewById(R.id.deleteLogo);
        countryCodeTxt.setOnClickListener(this);
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        deleteLogoTxt.setOnClickListener(this);

        CheckBox showBox = (CheckBox) findViewById(R.id.showPassword);
        showBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The text length is captured so the cursor can be put back at the end after the
                // transformation method is switched.
                final String value = password_editText.getText().toString();
                if (isChecked)
                    password_editText.setTransformationMethod(null);
                else
                    password_editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                password_editText.setSelection(value.length());
            }
        });

        // Any extras at all switch the screen to edit mode, which changes the header and hides the
        // confirm-password layout; the fields are filled only when an "editBean" is actually
        // present.
        if (getIntent().getExtras() != null) {
            userBean = (UserBean) getIntent().getSerializableExtra("editBean");
            isUpdateMode = true;
            ((TextView) findViewById(R.id.signUpHeader)).setText("Edit Profile");
            findViewById(R.id.cPassLayout).setVisibility(View.GONE);
            if (userBean != null)
                setProfileFields();
        } else {
            // A sign-up starts from an empty bean that onClick fills on submit.
            userBean = new UserBean();
        }

        initFonts();
        codeList = operation.getAllCountryCodes();
    }

    /**
     * Initialize all views
     */
    private void intializeViews() {
        first_name = (EditText) findViewById(R.id.first_name);
        middle_name = (EditText) findViewById(R.id.middle_name);
        last_name = (EditText) findViewById(R.id.last_name);
        phone_number = (EditText) findViewById(R.id.phone_number);
        email_address = (EditText) findViewById(R.id.email_address);
        password_editText = (EditText) findViewById(R.id.password_editText);
        register_office_address = (EditText) findViewById(R.id.register_office_address);
        corporate_office_address = (EditText) findViewById(R.id.corporate_office_address);
        company_name = (EditText) findViewById(R.id.company_name);
        designation_editText = (EditText) findViewById(R.id.designation);
        company_description = (EditText) findViewById(R.id.companyDescription);
        questionTxt = (EditText) findViewById(R.id.securityQuestionEditText);
        answerTxt = (EditText) findViewById(R.id.securityAnswerEditText);
        hintTxt = (EditText) findViewById(R.id.securityHintEditText);
        twitterLinkTxt = (EditText) findViewById(R.id.twitterLink);
        facebookLinkTxt = (EditText) findViewById(R.id.facebookLink);
        linkedInLinkTxt = (EditText) findViewById(R.id.linkedInLink);
        companyWebsiteTxt = (EditText) findViewById(R.id.companyWebsite);
        countryCodeTxt = (EditText) findViewById(R.id.countryCode);
        logoImage = (ImageView) findViewById(R.id.attachFileImage);
        // Shared singleton that supplies the fonts, the preferences holding "uid", and the recent
        // bitmap handed to the crop screen.
        wrapper = ReferenceWrapper.getInstance(this);
        imageLoader = ImageLoader.getInstance();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        imageLoader.init(config);
        // The activity implements ImageIntent.OnImageChoosenListener, and its onImageFileCreated
        // stores the camera file path that the PICK_CAMERA result later uses.
        imageIntent = new ImageIntent(this);
    }

    /**
     * Initialize fonts
     */
    private void initFonts() {
        Typeface regular = wrapper.getRegularFont();
        Typeface bold = wrapper.getBoldFont();

        ((TextView) findViewById(R.id.signUpHeader)).setTypeface(regular);
        ((TextView) findViewById(R.id.submit_button)).setTypeface(regular);
        ((TextView) findViewById(R.id.SecurityQueTxt)).setTypeface(bold);
        ((TextView) findViewById(R.id.submit_button)).setTypeface(regular);
        attachFileBtn.setTypeface(regular);
        deleteLogoTxt.setTypeface(regular);

        // OR-ing the flag keeps the input type bits set in the layout and only adds the
        // no-suggestions flag; the same pattern repeats for each free-text field.
        register_office_address.setInputType(register_office_address.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        corporate_office_address.setInputType(corporate_office_address.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        designation_editText.setInputType(designation_editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        company_description.setInputType(company_description.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        company_name.setInputType(company_name.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        facebookLinkTxt.setInputType(facebookLinkTxt.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        twitterLinkTxt.setInputType(twitterLinkTxt.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        linkedInLinkTxt.setInputType(linkedInLinkTxt.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        companyWebsiteTxt.setInputType(companyWebsiteTxt.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        questionTxt.setInputType(questionTxt.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        answerTxt.setInputType(answerTxt.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hintTxt.setInputType(hintTxt.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /**
     * Validate the fields
     */
    private boolean validate() {
        // The checks form one else-if chain, so only the first failing rule sets the message, and
        // a single toast is shown.
        boolean val = true;
        String message = "";
        String phone = phone_number.getText().toString().trim();

        // Connectivity is checked before any field, so an offline user sees only the internet
        // message even if fields are also empty.
        if (!Checker.isConnection(this)) {
            val = false;
            message = "Please Make sure you have internet access";
        } else if (first_name.getText().toString().trim().equals("")) {
            val = false;
            message = "First name cannot be empty";
        } else if (last_name.getText().toString().trim().equals("")) {
            val = false;
            message = "Last name cannot be empty";
        } else if (countryCodeTxt.getText().toString().isEmpty()) {
            val = false;
            message = "Please enter country code";
        } else if (phone.isEmpty()) {
            val = false;
            message = "Please enter Contact number";
        } else if (phone.length() < 7) {
            val = false;
            message = "Please enter a valid phone number";
        } else if (!email_address.getText().toString().trim().equals("") &&
                !Checker.isEmailValid(email_address.getText().toString())) {
            val = false;
            message = "Please enter a valid email id";
        } else if (!isUpdateMode && password_editText.getText().toString().isEmpty()) {
            val = false;
            message = "Password required";
        } else if (!isUpdateMode && password_editText.getText().toString().length() < 8) {
            val = false;
            message = "Password must contain minimum 8 digit alpha-numeric character";
        } else if (!isUpdateMode && !Checker.isPasswordValid(password_editText.getText().toString())) {
            val = false;
            message = "Password must contain an alphabet and number";
        } else if (!questionTxt.getText().toString().trim().equals("") && answerTxt.getText().toString().trim().equals("")) {
            val = false;
            message = "Please fill the answer";
        } else if (!answerTxt.getText().toString().trim().equals("") && questionTxt.getText().toString().trim().equals("")) {
            val = false;
            message = "Please fill security question";
        }
        if (!val)
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        return val;
    }

    /**
     * set Fields in update mode
     */
    private void setProfileFields() {
        // Copies each stored value into its matching field so the edit screen starts from the
        // saved profile.
        first_name.setText(userBean.getFirstName());
        middle_name.setText(userBean.getMiddleName());
        last_name.setText(userBean.getLastName());
        email_address.setText(userBean.getEmail());
        register_office_address.setText(userBean.getRegisteredOfficeAddress());
        corporate_office_address.setText(userBean.getCorporateOfficeAddress());
        company_name.setText(userBean.getCompanyName());
        designation_editText.setText(userBean.getDesignation());
        company_description.setText(userBean.getCompanyDescription());
        facebookLinkTxt.setText(userBean.getFacebookLink());
        twitterLinkTxt.setText(userBean.getTwitterLink());
        linkedInLinkTxt.setText(userBean.getLinkedInLink());
        companyWebsiteTxt.setText(userBean.getCompanyWebsite());
        questionTxt.setText(userBean.getSecurityQuestion());
        answerTxt.setText(userBean.getSecurityAnswer());
        hintTxt.setText(userBean.getSecurityHint());
        countryCodeTxt.setText(userBean.getCountryCode());
        phone_number.setText(userBean.getContactNumber());

        // A non-empty logo value is treated as a logo held on the server. The delete link is
        // shown, isLogoFromServer is set, and the value is loaded through Picasso at 230x230 with
        // the attach icon as placeholder.
        if (!userBean.getLogoImage().equals("")) {
            deleteLogoTxt.setVisibility(View.VISIBLE);
            isLogoFromServer = true;
            attachFileBtn.setText("Change Company Logo");
            currentPhotoPath = userBean.getLogoImage();
            Picasso.with(this).load(userBean.getLogoImage()).
                    placeholder(R.drawable.attatch_icon)
                    .resize(230, 230)
                    .into(logoImage);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress dialog is dismissed so its window does not outlive the activity; it is
        // nulled afterwards.
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }

    }

    /**
     * View clicks
     */
    @Override
    public void onClick(View v) {

        // Handles every click by comparing the view id; the ids not matched below are ignored.
        if (v.getId() == R.id.signUpBackNButton) {
            finish();
        } else if (v.getId() == R.id.submit_button) {
            hideSoftKeyBoard();
            if (validate()) {
                if (Checker.isConnection(this)) {
                    // Reached only after validation; every field except the country code is
                    // trimmed before it is stored in the bean.
                    userBean.setFirstName(first_name.getText().toString().trim());
                    userBean.setMiddleName(middle_name.getText().toString().trim());
                    userBean.setLastName(last_name.getText().toString().trim());
                    userBean.setCountryCode(countryCodeTxt.getText().toString());
                    userBean.setContactNumber(phone_number.getText().toString().trim());
                    userBean.setEmail(email_address.getText().toString().trim());
                    // The password is copied in edit mode too, where it may be empty because
                    // validation skipped the password rules.
                    userBean.setPassword(password_editText.getText().toString().trim());
                    userBean.setRegisteredOfficeAddress(register_office_address.getText().toString().trim());
                    userBean.setCorporateOfficeAddress(corporate_office_address.getText().toString().trim());
                    userBean.setCompanyName(company_name.getText().toString().trim());
                    userBean.setDesignation(designation_editText.getText().toString().trim());
                    userBean.setCompanyDescription(company_description.getText().toString().trim());
                    userBean.setFacebookLink(facebookLinkTxt.getText().toString().trim());
                    userBean.setTwitterLink(twitterLinkTxt.getText().toString().trim());
                    userBean.setLinkedInLink(linkedInLinkTxt.getText().toString().trim());
                    userBean.setCompanyWebsite(companyWebsiteTxt.getText().toString().trim());
                    userBean.setSecurityQuestion(questionTxt.getText().toString().trim());
                    userBean.setSecurityAnswer(answerTxt.getText().toString().trim());
                    userBean.setSecurityHint(hintTxt.getText().toString().trim());
                    // The logo field gets whatever currentPhotoPath holds at this point: the saved
                    // server value, a cropped local path, an empty string, or null after a local
                    // delete.
                    userBean.setLogoImage(currentPhotoPath);

                    // Submitting does not send anything from here; the filled bean and the mode
                    // flag are handed to ChooseImageActivity.
                    Intent intent = new Intent(this, ChooseImageActivity.class);
                    intent.putExtra("bean", userBean);
                    intent.putExtra("updateMode", isUpdateMode);
                    startActivity(intent);
                } else
                    ToastUtil.showShortToast(this, "No internet connectivity");
            }
        } else if (v.getId() == R.id.attachFileBtn) {
            hideSoftKeyBoard();
            // Both storage and camera access are needed. If either is missing, both are requested,
            // and the chooser opens later from onRequestPermissionsResult instead.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, Constants.MY_PERMISSIONS_REQUEST);
            } else {
                showLogoSnack();
                imageIntent.showImageChooser();
            }
        } else if (v.getId() == R.id.hintTxtCom) {
            String msg = "Tell us something about your line of business";
            showHint(msg);
        } else if (v.getId() == R.id.hintTxtQue) {
            String msg = getResources().getString(R.string.que_alert_string);
            showHint(msg);
        } else if (v.getId() == R.id.countryCode) {
            if (codeList != null) {
                CCodeDialog dialog = new CCodeDialog(this, codeList, wrapper.getRegularFont());
                dialog.show();
            }
        } else if (v.getId() == R.id.deleteLogo) {
            // A logo stored on the server needs a network call to remove it; a locally chosen logo
            // is only reset on screen.
            if (isLogoFromServer) {
                if (Checker.isConnection(this)) {
                    pDialog.setMessage("Removing logo...");
                    pDialog.show();
                    // The user id comes from the shared preferences under "uid" and falls back to
                    // an empty string.
                    String uId = wrapper.getPreferences().getString("uid", "");
                    removeLogoFromServer(uId);
                } else
                    ToastUtil.showShortToast(this, "Please Make sure you have internet access");
            } else {
                // Clearing isImageChoosen lets a later cancelled pick reset currentPhotoPath again
                // in onActivityResult.
                isImageChoosen = false;
                currentPhotoPath = null;
                logoImage.setImageResource(R.drawable.attatch_icon);
                deleteLogoTxt.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Remove logo from server
     *
     * @param id user id
     */
    private void removeLogoFromServer(String id) {
        // Sends the id as a form body parameter with a 15-second timeout; the response is handled
        // as a string.
        Ion.with(this).load("https://backend.example/viscards/v1/removeLogo.php")
                .setTimeout(15000)
                .setBodyParameter("id", id)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception exception, String result) {
                        // The progress dialog is hidden on every outcome, before the result is
                        // looked at.
                        pDialog.hide();
                        if (exception != null)
                            ToastUtil.showShortToast(SignUpScreen.this, "Connection error");
                        else {
                            try {
                                // The response is expected to be JSON with "message" and a boolean
                                // "error". The message is always toasted, but the logo state
                                // resets only when error is false. A parse failure or a missing
                                // key shows "Network error" instead.
                                JSONObject object = new JSONObject(result);
                                String msg = object.getString("message");
                                ToastUtil.showShortToast(SignUpScreen.this, msg);
                                if (!object.getBoolean("error")) {
                                    isLogoFromServer = false;
                                    currentPhotoPath = null;
                                    attachFileBtn.setText("Attach Company Logo");
                                    logoImage.setImageResource(R.drawable.attatch_icon);
                                    deleteLogoTxt.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                ToastUtil.showShortToast(SignUpScreen.this, "Network error");
                            }
                        }
                    }
                });
    }

    /**
     * hint dialog
     *
     * @param msg hint message
     */
    private void showHint(final String msg) {
        // A non-cancelable dialog whose only way out is the OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        // The title feature is requested before show(), because window features cannot be changed
        // once the dialog is displayed.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
    }

    /**
     * On Activity result
     *
     * @param requestCode request code
     * @param resultCode  result code return on completion
     * @param intent      intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Four branches: a gallery pick, a camera capture, a crop result, and any cancelled
        // request.
        if (requestCode == Constants.PICK_GALLERY && resultCode == RESULT_OK) {
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    // Before Lollipop, the file path is read from the DATA column of the content
                    // URI. If the query returns no cursor, the URI's own path is used instead.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        Cursor cursor = null;
                        try {
                            String[] proj = {MediaStore.Images.Media.DATA};
                            cursor = getContentResolver().query(uri, proj, null, null, null);
                            if (cursor != null) {
                                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                // Only the first row is read, which assumes the query matched a
                                // single image.
                                cursor.moveToFirst();
                                currentPhotoPath = cursor.getString(column_index);
                                if (currentPhotoPath != null)
                                    doCrop(currentPhotoPath);
                            } else {
                                currentPhotoPath = uri.getPath();
                                if (currentPhotoPath != null)
                                    doCrop(currentPhotoPath);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    } else {
                        // On Lollipop and later, ImageIntent resolves the path. When that returns
                        // null, the image is decoded into a bitmap, stored in the wrapper, and
                        // cropped through the no-argument doCrop.
                        currentPhotoPath = imageIntent.getRealPathFromUri(uri);
                        if (currentPhotoPath != null) {
                            doCrop(currentPhotoPath);
                        } else {
                            try {
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                                if (bitmap != null) {
                                    wrapper.setRecentBitmap(bitmap);
                                    doCrop();
                                }
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                ToastUtil.showShortToast(this, "Unable to load image");
                            } catch (IOException e) {
                                e.printStackTrace();
                                ToastUtil.showShortToast(this, "Unable to load image");
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                ToastUtil.showShortToast(this, "Unable to load image");
                            }
                        }
                    }
                }
            }
        } else if (requestCode == Constants.PICK_CAMERA && resultCode == RESULT_OK) {
            // The camera result carries no data here; it relies on onImageFileCreated having set
            // currentPhotoPath before the camera was launched.
            if (currentPhotoPath != null) {
                doCrop(currentPhotoPath);
            }
        } else if (requestCode == Constants.CROP_REQ && resultCode == RESULT_OK) {
            /** Crop activity result */
            currentPhotoPath = intent.getStringExtra("image_path");
            // Marks a completed crop even if the returned path is null; only a non-null path
            // updates the preview and the flags.
            isImageChoosen = true;
            if (currentPhotoPath != null) {
                // A freshly cropped file replaces any server logo, so a later delete takes the
                // local branch instead of calling the server.
                isLogoFromServer = false;
                deleteLogoTxt.setVisibility(View.VISIBLE);
                // The preview is loaded from the local file at 200x200, while the server logo in
                // setProfileFields uses 230x230.
                Uri uri = Uri.fromFile(new File(currentPhotoPath));
                Picasso.with(this).load(uri)
                        .placeholder(R.drawable.attatch_icon)
                        .resize(200, 200)
                        .into(logoImage);
            }
        } else if (resultCode == RESULT_CANCELED) {
            // Applies to any cancelled request. For example: the camera is launched,
            // onImageFileCreated stores a new path, and the user cancels. With no crop done, the
            // path returns to "" (or to the saved server logo), so the unused file path is not
            // submitted.
            if (!isImageChoosen)
                currentPhotoPath = isLogoFromServer ? userBean.getLogoImage() : "";
        }
    }

    /**
     * @param photoPath to crop
     */
    private void doCrop(final String photoPath) {
        // Sends the chosen file path to CropActivity with logo set to true and mode set to false;
        // the result comes back under CROP_REQ with the cropped "image_path".
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra("image_path", photoPath);
        intent.putExtra("logo", true);
        intent.putExtra("mode", false);
        startActivityForResult(intent, Constants.CROP_REQ);
    }

    /**
     * Crop the bitmap kept as the wrapper's recent bitmap
     */
    private void doCrop() {
        // Used only after wrapper.setRecentBitmap in the gallery branch; the extras carry empty
        // strings rather than any image data.
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra("image_path", "");
        intent.putExtra("imagebitmap", "");
        intent.putExtra("mode", false);
        intent.putExtra("logo", true);
        startActivityForResult(intent, Constants.CROP_REQ);
    }

    /**
     * Permission request result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constants.MY_PERMISSIONS_REQUEST: {
                // The result order matches the request array: index 0 is storage and index 1 is
                // camera. Both must be granted, and a denial shows nothing.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    showLogoSnack();
                    imageIntent.showImageChooser();
                }
            }
        }
    }

    /**
     * hide input keyboard
     */
    public void hideSoftKeyBoard() {
        // The focused view supplies the window token needed to close the keyboard; when nothing
        // has focus, the call does nothing.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Image file created callback
     *
     * @param imagePath created image path
     */
    @Override
    public void onImageFileCreated(String imagePath) {
        // Stores the path of the file created for a camera capture, so the PICK_CAMERA branch can
        // crop it once the photo is taken.
        currentPhotoPath = imagePath;
    }

    /**
     * Callback from country code selection
     *
     * @param code      country code
     */
    @Override
    public void onCodeSelection(String code) {
        // Fills the field that validate() requires and onClick copies into the bean untrimmed.
        countryCodeTxt.setText(code);
    }

    /**
     * The two-argument variant of the callback is required by the interface but has no use on this
     * screen.
     */
    @Override
    public void onCodeSelection(String countryCode, int spinnerId) {
        // DO Nothing
    }

    /**
     * Shown just before the image chooser opens, both on a direct click and after permissions are
     * granted.
     */
    private void showLogoSnack() {
        String msg = " Please ensure that the logo has transparent" +
                " background (to prevent overlapping of template " +
                "& image background)";
        final Snackbar snackbar = Snackbar.make(linearParent, msg,
                Snackbar.LENGTH_INDEFINITE);
        // Looks up the support library's snackbar text view so the long message can wrap to four
        // lines and be shown in white.
        TextView snackTxt = (TextView) snackbar.getView()
                .findViewById(R.id.snackbar_text);
        snackTxt.setMaxLines(4);
        snackTxt.setTextColor(Color.parseColor("#FFFFFF"));
        snackbar.show();
        // The snackbar is indefinite on its own, so this handler dismisses it after 7000 ms (7
        // seconds).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                snackbar.dismiss();
            }
        }, 7000);
    }
}
