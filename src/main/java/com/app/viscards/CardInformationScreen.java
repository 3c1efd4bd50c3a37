/*
 * Shows and edits a user's business-card details and submits them as a new sign-up or a profile
 * update. onCreate fills the form from a serialized UserBean passed in the launching intent, then
 * shows the card as front/back images or as HTML built by the server from a template id. Saving
 * validates the form and copies it back into the bean. An update goes straight to createUser. A
 * new registration first goes through requestAccountCreation, then OTP verification in a
 * VerifyAlert, then createUser. An SMS receiver can fill the OTP in automatically. Profile
 * pictures come from the camera or gallery and pass through CropActivity before being shown and
 * uploaded.
 */
package com.app.viscards;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.viscards.callbacks.OnCodeSelectionListener;
import com.app.viscards.callbacks.OnPopupSelection;
import com.app.viscards.database.DatabaseOperation;
import com.app.viscards.model.ResponseBean;
import com.app.viscards.model.UserBean;
import com.app.viscards.reciever.SmsReceiver;
import com.app.viscards.reciever.SmsReceiver.OnSmsRecieved;
import com.app.viscards.util.CCodeDialog;
import com.app.viscards.util.Checker;
import com.app.viscards.util.Constants;
import com.app.viscards.util.ImageIntent;
import com.app.viscards.util.ImageIntent.OnImageChoosenListener;
import com.app.viscards.util.ParseJson;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ToastUtil;
import com.app.viscards.util.VerifyAlert;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The implemented callbacks link this screen to its helpers. OnPopupSelection receives the
 * VerifyAlert buttons, OnSmsRecieved receives parsed OTP text, OnImageChoosenListener receives the
 * camera file path, and OnCodeSelectionListener receives the country code picked in CCodeDialog.
 */
@SuppressLint("InlinedApi")
public class CardInformationScreen extends Activity implements OnClickListener, OnPopupSelection, OnSmsRecieved,
OnImageChoosenListener,OnCodeSelectionListener{

	private EditText fNameTxt;
	private EditText mNameTxt;
	private EditText lNameTxt;
	private EditText cNumberTxt;
	private EditText emailTxt;
	private EditText companyTxt;
	private EditText deptTxt;
	private EditText websiteTxt;
	private EditText fbTxt;
	private EditText twitterTxt;
	private EditText linkedInTxt;
	private EditText cCodeEditTxt;
	/**
	 * Text field of the single optional "other" row. It is null while no such row exists, which is
	 * how the add button and validateFields tell whether one is present.
	 */
	private EditText otherView;
	private LinearLayout phoneLayout;
	private LinearLayout emailLayout;
	private LinearLayout workLayout;

	private ImageView cardImage;
	private ImageView cardBack;
	private WebView webView;
	private ProgressBar webProgress;
	/**
	 * Card height in pixels, derived in onCreate from the screen width at a 0.59 aspect ratio. It
	 * sizes the card container and WebView below Lollipop.
	 */
	private int cardHeight;
	private UserBean userBean;
	private ProgressDialog pDialog;
	private ReferenceWrapper wrapper;
	/**
	 * Path of the picked or cropped profile image. A non-empty value replaces the bean's profile
	 * picture on save and is uploaded as a multipart file.
	 */
	private String currentPhotoPath = "";
	private DatabaseOperation dataOp;

	/**
	 * Which face the flip timer shows next; it toggles on every tick.
	 */
	private boolean isFirstFlip;
	/**
	 * Number of remote card images expected to finish loading before the flip animation starts (2
	 * for front plus back). It stays 0 otherwise.
	 */
	private int imageCount;
	/**
	 * Count of remote card images that have finished loading, compared against imageCount in
	 * ImageLoadCallback.
	 */
	private int imageLoaded;
	private Timer animateTimer;

	/**
	 * True when the screen was opened with "updateMode". This makes save go to the update path
	 * instead of the sign-up and OTP path, and it makes setDetails restore the extra rows and the
	 * profile picture.
	 */
	private boolean isForUpdate;
	private ImageView profilePic;
	private ArrayList<View> phoneList, emailList;

	/**
	 * Template id from the bean. Null, empty or "0" means the card is shown as images; any other
	 * value fetches server-rendered HTML. It is also sent with every sign-up or update request.
	 */
	private String template_Id="";
	private VerifyAlert verifyAlert;
	private SmsReceiver receiver;

	/**
	 * Full number (country code followed by the contact number) that the OTP requests are checked
	 * against. After a restart with "needVerify" it is read from the "unverified_number"
	 * preference.
	 */
	private String userPhoneNumber;
	/**
	 * Progress dialog for OTP requests, created in onSelection. The sign-up branch of createUser
	 * also dismisses it, because that call is reached from OTP verification.
	 */
	private ProgressDialog dialogProgress;

	/**
	 * Set once a camera capture or crop has returned successfully, so that a later cancelled
	 * result does not clear currentPhotoPath.
	 */
	private boolean isImageChoosen;

	private String extraEmail="";
	private String extraContacts="";
	private ImageIntent imageIntent;

	/**
	 * Card type passed in with update mode and sent back as the "cardType" parameter on update.
	 */
	private String cardType="";

	/**
	 * True when both a front and a back image exist. It lets a failed createUser response restart
	 * the flip animation that save stopped.
	 */
	private boolean isMultipleImage;
	private ImageLoader imageLoader;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden on entry, so a focused EditText does not cover the card
		// preview.
		setContentView(R.layout.card_info_layout);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		webProgress=(ProgressBar) findViewById(R.id.webProgress);
		fNameTxt=(EditText) findViewById(R.id.cardInfoFirst_name);
		mNameTxt=(EditText) findViewById(R.id.cardInfomiddle_name);
		lNameTxt=(EditText) findViewById(R.id.cardInfoLast_name);
		cNumberTxt=(EditText) findViewById(R.id.card_InfoPhoneEditText);
		emailTxt=(EditText) findViewById(R.id.card_InfoEmailEditText);
		companyTxt=(EditText) findViewById(R.id.cardInfoCompanyNameTxt);
		deptTxt=(EditText) findViewById(R.id.cardInfoDepartmentTxt);
		websiteTxt=(EditText) findViewById(R.id.cardInfoWesiteTxt);
		fbTxt=(EditText) findViewById(R.id.cardInfoFbTxt);
		twitterTxt=(EditText) findViewById(R.id.cardInfoTwitterTxt);
		linkedInTxt=(EditText) findViewById(R.id.cardInfoLinkedInTxt);
		phoneLayout=(LinearLayout) findViewById(R.id.card_InfoPhoneLayout);
		emailLayout=(LinearLayout) findViewById(R.id.card_InfoEmailLayout);
		cCodeEditTxt=(EditText) findViewById(R.id.cCodeEditTxt);
		workLayout=(LinearLayout) findViewById(R.id.cardInfoWorkLayout);
		cardImage=(ImageView) findViewById(R.id.cardImageView);
		cardBack=(ImageView) findViewById(R.id.cardImageViewBack);
		profilePic=(ImageView) findViewById(R.id.cardInfoPictureImgView);
		webView=(WebView) findViewById(R.id.webViewCard);
		dataOp=new DatabaseOperation(this);

		findViewById(R.id.cardInfoBackButton).setOnClickListener(this);
		findViewById(R.id.cardInfoSaveButton).setOnClickListener(this);
		findViewById(R.id.phoneAddButton).setOnClickListener(this);
		findViewById(R.id.emailAddButton).setOnClickListener(this);
		findViewById(R.id.workAddButton).setOnClickListener(this);
		cCodeEditTxt.setOnClickListener(this);
		profilePic.setOnClickListener(this);

		wrapper=ReferenceWrapper.getInstance(this);
		imageLoader=ImageLoader.getInstance();

		// Images are neither kept in memory nor on disk, so every card image is fetched or decoded
		// again each time this screen is shown.
		DisplayImageOptions displayOptions= new DisplayImageOptions.Builder()       
		.cacheInMemory(false)
		.cacheOnDisc(false)
		.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.defaultDisplayImageOptions(displayOptions)
		.build();
		imageLoader.init(config);

		imageIntent=new ImageIntent(this);
		// initFonts also creates phoneList and emailList. It must run before setDetails, which
		// adds extra rows into those lists.
		initFonts();
		// Without extras, no bean is loaded and the form stays empty.
		if(getIntent().getExtras()!=null){
			int padding = getResources().getDimensionPixelSize(R.dimen.card_padding);
			int cardWidth=getResources().getDisplayMetrics().widthPixels-(2*padding);
			// For example, a 1080 px wide screen with a 40 px card padding gives 1000 px of card
			// width and a 590 px height.
			cardHeight=(int) (cardWidth*0.59);
			userBean=(UserBean) getIntent().getSerializableExtra("bean");
			isForUpdate=getIntent().getBooleanExtra("updateMode", false);
			int isPendingVerification=getIntent().getIntExtra("needVerify", 0);
			// A registration left waiting for its OTP reopens the verification dialog straight
			// away and skips filling the form and loading the card preview.
			if(isPendingVerification==1){
				userPhoneNumber=wrapper.getPreferences().getString("unverified_number", "");
				verifyAlert=new VerifyAlert(this, false);
				verifyAlert.show();
				cardImage.setVisibility(View.VISIBLE);
				webProgress.setVisibility(View.GONE);
			}else{
				setDetails();
				if(isForUpdate){
					cardType=getIntent().getStringExtra("cardType");
					((TextView)findViewById(R.id.cardInfoHeader)).setText("Edit Information");
				}
				template_Id=userBean.getTemplateID();
				// No usable template id, so the card is shown from its stored front/back image
				// paths or URLs.
				if(template_Id==null || template_Id.equals("") || template_Id.equals("0")){
					cardImage.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
					cardBack.setVisibility(View.VISIBLE);
					if(userBean!=null){
						webProgress.setVisibility(View.VISIBLE);
						setCardImages();
					}
				}else{
					// Below Lollipop the container is given an explicit height; the same height is
					// applied to the WebView in loadWebView.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
						RelativeLayout con=(RelativeLayout) findViewById(R.id.cardContainer);
						LayoutParams layoutParams=(LayoutParams) con.getLayoutParams();
						layoutParams.height=cardHeight;
						con.setLayoutParams(layoutParams);
					}
					webView.setVisibility(View.VISIBLE);
					// Offline, the template cannot be rendered, so the progress bar is hidden and
					// the plain card ImageView is shown instead.
					if(Checker.isConnection(this)){
						if(userBean!=null){
							syncTemplate(userBean);
						}
					}else{
						webProgress.setVisibility(View.GONE);
						cardImage.setVisibility(View.VISIBLE);
					}
				}
			}
		}


		// Runs in every case, so the SMS receiver is ready whenever an OTP may arrive.
		checkForPermission();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The exception is swallowed so that a failed unregister cannot interrupt teardown.
		try{
			if(receiver!=null){
				this.unregisterReceiver(receiver);
			}
		}catch(Exception e){}

		// Stops the flip timer so its task does not post UI updates to a destroyed activity.
		if(animateTimer!=null){
			animateTimer.purge();
			animateTimer.cancel();
		}
		if(pDialog!=null)
			pDialog.dismiss();
		if(verifyAlert!=null)
			verifyAlert.dismiss();
	}
	
	/**
	 * Shows one or both card faces. Remote URLs load through ImageLoadCallback, which hides the
	 * progress bar and starts the flip once both faces arrive. Local paths are converted to file
	 * URIs and animate immediately. Both image getters must return non-null strings, because
	 * isEmpty and startsWith are called without null checks.
	 */
	private void setCardImages() {
		if(!userBean.getCardFrontImage().isEmpty() && !userBean.getCardBackImage().isEmpty()){
			// Only the front image is checked for an "http" prefix; the back is assumed to be of
			// the same kind.
			if(userBean.getCardFrontImage().startsWith("http")){
				imageLoader.displayImage(userBean.getCardFrontImage(), cardImage,new ImageLoadCallback());
				imageLoader.displayImage(userBean.getCardBackImage(), cardBack,new ImageLoadCallback());
				// Setting the expected count right after requesting the loads lets
				// ImageLoadCallback start the flip when the second completion arrives.
				imageCount=2;
			}else{
				webProgress.setVisibility(View.GONE);
				imageLoader.displayImage(Uri.fromFile(new File(userBean.getCardFrontImage())).toString(), cardImage);
				imageLoader.displayImage(Uri.fromFile(new File(userBean.getCardBackImage())).toString(), cardBack);
				startAnimateTimer();
			}
			isMultipleImage=true;
		}else{
			if(userBean.getCardFrontImage().startsWith("http")){
				imageLoader.displayImage(userBean.getCardFrontImage(), cardImage,new ImageLoadCallback());
					}else{
						imageLoader.displayImage(Uri.fromFile(new File(userBean.getCardFrontImage())).toString(), cardImage);
						webProgress.setVisibility(View.GONE);
					}

		}

	}
	// Alternates between the front and back card images
	private void startAnimateTimer() {
		animateTimer =new Timer();
		animateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(isFirstFlip){
							cardImage.setVisibility(View.VISIBLE);
							cardBack.setVisibility(View.INVISIBLE);
						}else{
							cardImage.setVisibility(View.INVISIBLE);
							cardBack.setVisibility(View.VISIBLE);
						}
						isFirstFlip=!isFirstFlip;
					}
				});
			}
		}, 1000,5000);
	}
	/**
	 * Save calls this so the animation pauses while a request is in flight. A cancelled Timer
	 * cannot be reused, so startAnimateTimer always creates a new one.
	 */
	private void stopAnimateTimer() {
		if(animateTimer!=null){
			animateTimer.cancel();
			animateTimer.purge();
		}
	}

	/**
	 * Copies the bean into the form. Extra phones and emails are stored comma-joined and split
	 * back into rows. String.split drops trailing empty strings, so "111,222," becomes two rows,
	 * not three. Extra rows and the profile picture are restored only in update mode.
	 */
	private void setDetails() {
		fNameTxt.setText(userBean.getFirstName());
		mNameTxt.setText(userBean.getMiddleName());
		lNameTxt.setText(userBean.getLastName());
		cCodeEditTxt.setText(userBean.getCountryCode());
		cNumberTxt.setText(userBean.getContactNumber());
		emailTxt.setText(userBean.getEmail());
		companyTxt.setText(userBean.getCompanyName());
		deptTxt.setText(userBean.getDesignation());
		websiteTxt.setText(userBean.getCompanyWebsite());
		fbTxt.setText(userBean.getFacebookLink());
		twitterTxt.setText(userBean.getTwitterLink());
		linkedInTxt.setText(userBean.getLinkedInLink());
		if(isForUpdate){
			if(!userBean.getExtraPhoneNumbers().equals("")){
				String[]phones=userBean.getExtraPhoneNumbers().split(",");
				for(int i=0;i<phones.length;i++){
					getNewLineView(0,phones[i]);
				}
			}
			if(!userBean.getExtraEmailIds().equals("")){
				String[]emails=userBean.getExtraEmailIds().split(",");
				for(int i=0;i<emails.length;i++){
					getNewLineView(1,emails[i]);
				}
			}

			if(!userBean.getOtherContent().equals("")){
				getNewLineView(2,userBean.getOtherContent());
			}
			// The profile picture is drawn at 250x250 px with a placeholder while it loads.
			if(!userBean.getProfilePic().equals("")){
				Picasso.with(this).load(
						userBean.getProfilePic()).
						placeholder(R.drawable.picture_icon).
						resize(250, 250).
						into(profilePic);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cardInfoBackButton:
			onBackPressed();
			break;
		case R.id.cardInfoSaveButton:
			// Connectivity is checked before validation, so offline users get the internet toast
			// even if the form is invalid.
			if(Checker.isConnection(this)){
				hideKeyBoard(fNameTxt);
				boolean fieldsValid=validateFields();
				// validateFields also fills extraContacts, extraEmail and the bean's other
				// content, so those values must be read only after it returns true.
				if(fieldsValid){
					if(userBean!=null){
						stopAnimateTimer();
						userBean.setFirstName(fNameTxt.getText().toString().trim());
						userBean.setMiddleName(mNameTxt.getText().toString().trim());
						userBean.setLastName(lNameTxt.getText().toString().trim());
						userBean.setEmail(emailTxt.getText().toString().trim());
						userBean.setCompanyName(companyTxt.getText().toString().trim());
						userBean.setDesignation(deptTxt.getText().toString().trim());
						userBean.setCountryCode(cCodeEditTxt.getText().toString().trim());
						userBean.setContactNumber(cNumberTxt.getText().toString().trim());
						userBean.setFacebookLink(fbTxt.getText().toString().trim());
						userBean.setTwitterLink(twitterTxt.getText().toString().trim());
						userBean.setLinkedInLink(linkedInTxt.getText().toString().trim());
						userBean.setCompanyWebsite(websiteTxt.getText().toString().trim());
						// Stored so that onSelection can send the same full number when verifying
						// the OTP.
						userPhoneNumber=userBean.getCountryCode()+userBean.getContactNumber();
						if(currentPhotoPath!=null && !currentPhotoPath.isEmpty())
							userBean.setProfilePic(currentPhotoPath);
						userBean.setExtraPhoneNumbers(extraContacts);
						userBean.setExtraEmailIds(extraEmail);
						if(isForUpdate){
							pDialog=new ProgressDialog(this);
							pDialog.setMessage("Updating profile...");
							pDialog.setCancelable(false);
							pDialog.show();
							createUser(userBean);
						}else{			
							// A preference keyed by the bare contact number holds 1 once
							// requestAccountCreation has succeeded for it. That case jumps
							// straight to OTP entry instead of registering again.
							int verifiedState=wrapper.getPreferences().getInt(userBean.getContactNumber(), 0);
							if(verifiedState==1){
								verifyAlert=new VerifyAlert(this, true);
								verifyAlert.show();
							}else{
								pDialog=new ProgressDialog(this);
								pDialog.setMessage("Registering user...");
								pDialog.setCancelable(false);
								pDialog.show();
								requestAccountCreation(userBean);
							}
						}
					}
				}
			}else{
				ToastUtil.showShortToast(this, "Please Make sure you have internet access");
			}
			break;
		case R.id.cardInfoPictureImgView:
			getPermission();
			break;
		case R.id.phoneAddButton:
			// Two extra rows plus the main field make the three numbers the toast mentions; the
			// email button follows the same rule.
			if(phoneList.size()<2){
				getNewLineView(0,"");
			}else{
				ToastUtil.showShortToast(this, "You can add only 3 contact");
			}
			break;
		case R.id.cCodeEditTxt:
			CCodeDialog cCodeDialog=new CCodeDialog(this, dataOp.getAllCountryCodes(), wrapper.getRegularFont());
			cCodeDialog.show();
			break;
		case R.id.emailAddButton:
			if(emailList.size()<2){
				getNewLineView(1,"");
			}else{
				ToastUtil.showShortToast(this, "You can add only 3 Email Id");
			}
			break;
		case R.id.workAddButton:
			// At most one "other" row exists; a second tap does nothing while one is present.
			if(otherView==null){
				getNewLineView(2,"");
			}
			break;
		}
	}

	/**
	 * The chooser opens only when both storage and camera permissions are held. Otherwise
	 * permissions are requested and the chooser is opened from onRequestPermissionsResult once
	 * both are granted.
	 */
	private void getPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED 
				||ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA}, Constants.IMAGE_CAPTURE);
			return;
		}
		imageIntent.showImageChooser();
	}

	/**
	 * Sends the whole profile as a multipart form to the update or sign-up endpoint with a 40 s
	 * timeout. Update mode also sends the user id, card type and an email-changed flag; sign-up
	 * mode sends the stored device token. Local image paths are attached as files, while "http"
	 * values are already on the server and are left out. The callback reads extraEmail and
	 * extraContacts from the fields, not from the bean.
	 */
	private void createUser(final UserBean bean) {
		String deviceToken;
		String url;
		if(isForUpdate){
			url="https://api.cardserver.example/viscards/v1/updateProfile.php";
		}else{
			url="https://api.cardserver.example/viscards/v1/signup.php";
		}
		Builders.Any.B request=Ion.with(this)
				.load(url).setTimeout(40000);	

		request.setMultipartParameter("firstName", bean.getFirstName());
		request.setMultipartParameter("middleName", bean.getMiddleName());
		request.setMultipartParameter("lastName", bean.getLastName());
		request.setMultipartParameter("phone", bean.getCountryCode()+bean.getContactNumber()+"");
		request.setMultipartParameter("email", bean.getEmail());
		request.setMultipartParameter("password", bean.getPassword());
		request.setMultipartParameter("companyName", bean.getCompanyName());
		request.setMultipartParameter("designation", bean.getDesignation());
		request.setMultipartParameter("registeredOfficeAddress", bean.getRegisteredOfficeAddress());
		request.setMultipartParameter("corporateOfficeAddress", bean.getCorporateOfficeAddress());
		request.setMultipartParameter("companyDescription", bean.getCompanyDescription());
		request.setMultipartParameter("twitterLink", bean.getTwitterLink());
		request.setMultipartParameter("facebookLink", bean.getFacebookLink());
		request.setMultipartParameter("linkedinLink", bean.getLinkedInLink());
		request.setMultipartParameter("companyWebsite", bean.getCompanyWebsite());
		request.setMultipartParameter("question", bean.getSecurityQuestion());
		request.setMultipartParameter("answer", bean.getSecurityAnswer());
		request.setMultipartParameter("hint", bean.getSecurityHint());
		request.setMultipartParameter("others", bean.getOtherContent());
		request.setMultipartParameter("extraEmail", extraEmail);
		request.setMultipartParameter("extraPhoneNumber", extraContacts);
		request.setMultipartParameter("mobile", bean.getContactNumber());
		request.setMultipartParameter("templateId",template_Id);

		if(isForUpdate){
			request.setMultipartParameter("user_id",userBean.getUserId());
			request.setMultipartParameter("cardType",cardType);
			// emailChanged is "1" only when a non-empty email differs from the "preEmail"
			// preference; an empty email always reports "0".
			if(userBean.getEmail()!=null && !userBean.getEmail().equals("")){
				String pre=wrapper.getPreferences().getString("preEmail", "");
				if(pre.equals(userBean.getEmail())){
					request.setMultipartParameter("emailChanged","0");
				}else{
					request.setMultipartParameter("emailChanged","1");
				}
			}else{
				request.setMultipartParameter("emailChanged","0");
			}

		}else{
			deviceToken = wrapper.getPreferences().getString("reg_Id","");
			request.setMultipartParameter("deviceToken", deviceToken);
		}

		if(bean.getCardBackImage()!=null && !bean.getCardBackImage().equals("")){
			if(!bean.getCardBackImage().startsWith("http")){
				request.setMultipartFile("cardImageBack", new File(bean.getCardBackImage()));
			}
		}
		if(bean.getCardFrontImage()!=null && !bean.getCardFrontImage().equals("")){
			if(!bean.getCardFrontImage().startsWith("http")){
				request.setMultipartFile("cardImageFront", new File(bean.getCardFrontImage()));
			}
		}
		if(bean.getProfilePic()!=null && !bean.getProfilePic().equals("")){
			if(!bean.getProfilePic().startsWith("http")){
				request.setMultipartFile("profileImage", new File(bean.getProfilePic()));
			}
		}
		if(bean.getLogoImage()!=null && !bean.getLogoImage().equals("")){
			if(!bean.getLogoImage().startsWith("http")){
				request.setMultipartFile("logo", new File(bean.getLogoImage()));
			}
		}

		request.asString().setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception ex, String result) {
				// Update mode showed pDialog from onClick; sign-up mode arrives here through
				// makeVerifyOtpRequest, which showed dialogProgress.
				if(isForUpdate){
					pDialog.dismiss();
				}else{
					dialogProgress.dismiss();
				}
				if(ex!=null){
					ToastUtil.showShortToast(CardInformationScreen.this, "Connection error");
				}else{
					// A null ResponseBean means the response could not be read as a sign-up
					// result. The else branch then tells a non-null but unreadable body apart from
					// a missing one.
					ResponseBean responseBean=ParseJson.parseSignUpResponse(result);
					if(responseBean!=null){
						SharedPreferences pref=wrapper.getPreferences();
						if(responseBean.getResponseMsg()!=null && !responseBean.getResponseMsg().equals("")){
							ToastUtil.showShortToast(CardInformationScreen.this, responseBean.getResponseMsg());
						}
						if(!responseBean.isError()){
							if(isForUpdate){
								// A successful update stores the phone number, then restarts
								// HomeScreen as the only activity in a new task and closes this
								// screen.
								pref.edit().putString("p_number", userBean.getCountryCode()+userBean.getContactNumber()).commit();
								pref.edit().putBoolean("isOldProfile", false).commit();
								Intent intent=new Intent(CardInformationScreen.this,HomeScreen.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
							}else{
								// A successful sign-up closes the OTP dialog, stores the user id,
								// clears the pending-verification markers and marks the user as
								// logged in.
								verifyAlert.dismiss();
								pref.edit().putString("uid", responseBean.getUserId()).commit();
								pref.edit().putString("unverified_number","").commit();
								pref.edit().remove(userBean.getContactNumber());
								pref.edit().putString("p_number", userBean.getCountryCode()+userBean.getContactNumber()).commit();
								pref.edit().putBoolean("is_userlogin", true).commit();
								// The stored password value is derived by Checker.passwordHash
								// from the full phone number and the plain password.
								pref.edit().putString("user_pass", Checker.passwordHash(userBean.getCountryCode()+userBean.getContactNumber(), userBean.getPassword())).commit();
								Intent intent=new Intent(CardInformationScreen.this,HomeScreen.class);
								pref.edit().remove(userBean.getContactNumber()).commit();
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
							}
						}
					}else{
						if(result!=null){
							ToastUtil.showShortToast(CardInformationScreen.this, "Invalid phone number");
						}else{
							ToastUtil.showShortToast(CardInformationScreen.this, "Network error");
						}
						// Restarts the card flip that save stopped before sending.
						if(isMultipleImage){
							startAnimateTimer();
						}
					}
				}
			}
		});
	}


	/**
	 * First step of a new registration. It sends the same profile fields and files as createUser
	 * to a separate sign-up endpoint with a 50 s timeout. On success it marks the number as
	 * awaiting verification and opens VerifyAlert, whose confirm button later calls createUser.
	 */
	private void requestAccountCreation(final UserBean bean) {
		String deviceToken;
		Builders.Any.B request=Ion.with(this).load("https://api.cardserver.example/viscards/v1/signup1.php").setTimeout(50000);


		request.setMultipartParameter("firstName", bean.getFirstName());
		request.setMultipartParameter("middleName", bean.getMiddleName());
		request.setMultipartParameter("lastName", bean.getLastName());
		request.setMultipartParameter("phone", bean.getCountryCode()+bean.getContactNumber()+"");
		request.setMultipartParameter("email", bean.getEmail());
		request.setMultipartParameter("password", bean.getPassword());
		request.setMultipartParameter("companyName", bean.getCompanyName());
		request.setMultipartParameter("designation", bean.getDesignation());
		request.setMultipartParameter("registeredOfficeAddress", bean.getRegisteredOfficeAddress());
		request.setMultipartParameter("corporateOfficeAddress", bean.getCorporateOfficeAddress());
		request.setMultipartParameter("companyDescription", bean.getCompanyDescription());
		request.setMultipartParameter("twitterLink", bean.getTwitterLink());
		request.setMultipartParameter("facebookLink", bean.getFacebookLink());
		request.setMultipartParameter("linkedinLink", bean.getLinkedInLink());
		request.setMultipartParameter("companyWebsite", bean.getCompanyWebsite());
		request.setMultipartParameter("question", bean.getSecurityQuestion());
		request.setMultipartParameter("answer", bean.getSecurityAnswer());
		request.setMultipartParameter("hint", bean.getSecurityHint());
		request.setMultipartParameter("others", bean.getOtherContent());
		request.setMultipartParameter("extraEmail", extraEmail);
		request.setMultipartParameter("extraPhoneNumber", extraContacts);
		request.setMultipartParameter("mobile", bean.getContactNumber());
		request.setMultipartParameter("templateId",template_Id);

		deviceToken = wrapper.getPreferences().getString("reg_Id","");
		request.setMultipartParameter("deviceToken", deviceToken);

		if(bean.getCardBackImage()!=null && !bean.getCardBackImage().equals("")){
			if(!bean.getCardBackImage().startsWith("http")){
				request.setMultipartFile("cardImageBack", new File(bean.getCardBackImage()));
			}
		}
		if(bean.getCardFrontImage()!=null && !bean.getCardFrontImage().equals("")){
			if(!bean.getCardFrontImage().startsWith("http")){
				request.setMultipartFile("cardImageFront", new File(bean.getCardFrontImage()));
			}
		}
		if(bean.getProfilePic()!=null && !bean.getProfilePic().equals("")){
			if(!bean.getProfilePic().startsWith("http")){
				request.setMultipartFile("profileImage", new File(bean.getProfilePic()));
			}
		}
		if(bean.getLogoImage()!=null && !bean.getLogoImage().equals("")){
			if(!bean.getLogoImage().startsWith("http")){
				request.setMultipartFile("logo", new File(bean.getLogoImage()));
			}
		}

		request.asString().setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception ex, String response) {
				// pDialog is the "Registering user..." dialog shown by onClick just before this
				// request.
				pDialog.dismiss();
				try{
					// A null or malformed response, or a missing "message" or "error" key, throws
					// here and ends in the "Network Error" toast.
					JSONObject jsonObject=new JSONObject(response);
					String msg=jsonObject.getString("message");
					if(!msg.isEmpty()){
						ToastUtil.showShortToast(CardInformationScreen.this,msg);
					}
					if(!jsonObject.getBoolean("error")){
						userPhoneNumber=userBean.getCountryCode()+userBean.getContactNumber();
						wrapper.getPreferences().edit().putString("p_number", userPhoneNumber).commit();
						// This marker is what lets a later save on the same number skip
						// re-registering and go straight to OTP entry.
						wrapper.getPreferences().edit().putInt(userBean.getContactNumber(), 1).commit();
						verifyAlert=new VerifyAlert(CardInformationScreen.this, true);
						verifyAlert.show();
					}
				}catch(Exception e){
					e.printStackTrace();
					ToastUtil.showShortToast(CardInformationScreen.this,"Network Error");
				}
			}
		});
	}

	/**
	 * Asks the server to render the card template for this user and loads the returned HTML into
	 * the WebView. Each field has "" appended so a null becomes the text "null" instead of
	 * failing. The name is "first last", or "first middle last" when a middle name exists; a null
	 * middle name would throw here.
	 */
	private void syncTemplate(UserBean userBean){
		String name="";
		if(userBean.getMiddleName().equals("")){
			name=userBean.getFirstName()+" "+userBean.getLastName();
		}else{
			name=userBean.getFirstName()+" "+userBean.getMiddleName()+" "+userBean.getLastName();
		}
		Builders.Any.B request=Ion.with(this).load("https://api.cardserver.example/viscards/checkTemp.php");
		request.setMultipartParameter("tempId",template_Id+"");
		request.setMultipartParameter("address",userBean.getRegisteredOfficeAddress()+"");
		request.setMultipartParameter("website",userBean.getCompanyWebsite()+"");
		request.setMultipartParameter("mail",userBean.getEmail()+"");
		request.setMultipartParameter("mobile",userBean.getCountryCode()+userBean.getContactNumber());
		request.setMultipartParameter("linkedin",userBean.getLinkedInLink()+"");
		request.setMultipartParameter("facebook",userBean.getFacebookLink()+"");
		request.setMultipartParameter("twitter",userBean.getTwitterLink()+"");
		request.setMultipartParameter("name",name);
		request.setMultipartParameter("companyName",userBean.getCompanyName()+"");
		request.setMultipartParameter("profession",userBean.getDesignation()+"");


		// The type parameter tells the server where the logo comes from. "1" means no logo, "0"
		// means the URL in "url". A local logo is uploaded as a file and sends no type at all.
		if(userBean.getLogoImage()==null){
			request.setMultipartParameter("type", "1");
		}else{
			if(userBean.getLogoImage().equals("")){
				request.setMultipartParameter("type", "1");
			}else{
				if(!userBean.getLogoImage().startsWith("http")){
					request.setMultipartFile("logo", new File(userBean.getLogoImage()));
				}else{
					request.setMultipartParameter("url", userBean.getLogoImage());
					request.setMultipartParameter("type", "0");
				}
			}
		}
		request.asString().setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception e, String result) {
				// Errors and empty responses are ignored, which leaves the progress bar showing
				// and the WebView blank.
				if(e==null && result!=null && !result.isEmpty()){
					loadWebView(result);
				}
			}
		});
	}
	/**
	 * Renders the template HTML scaled to fit the view. JavaScript is enabled for the page, and
	 * the software layer is chosen for drawing. The progress bar is hidden once the page finishes
	 * loading.
	 */
	protected void loadWebView(String result) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			RelativeLayout.LayoutParams webParams=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, cardHeight);
			webView.setLayoutParams(webParams);
		}
		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				webProgress.setVisibility(View.GONE);
			}
		});
		// loadData takes the HTML inline, so the page has no base URL.
		webView.loadData(result, "text/html", "UTF-8");
	}
	@Override
	@SuppressLint({ "SdCardPath", "InlinedApi", "NewApi" })
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Gallery picks are resolved to a file path and sent to CropActivity. Below Lollipop the
		// path comes from the MediaStore DATA column, or from the URI path when the query returns
		// no cursor. Newer versions use ImageIntent's resolver.
		if (requestCode == Constants.PICK_GALLERY && resultCode == RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						Cursor cursor = null;
						
						try {
							String[] proj = { MediaStore.Images.Media.DATA };
							cursor = getContentResolver().query(uri, proj, null, null, null);
							if (cursor != null) {
								int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
								// Only the first row is read; the query is for a single picked
								// item.
								cursor.moveToFirst();
								currentPhotoPath = cursor.getString(column_index);
								if (currentPhotoPath != null) {
									doCrop(currentPhotoPath);
								}
							} else {
								currentPhotoPath = uri.getPath();
								if (currentPhotoPath != null) {
									doCrop(currentPhotoPath);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					} else {
						currentPhotoPath = imageIntent.getRealPathFromUri(uri);
						if (currentPhotoPath != null) {
							doCrop(currentPhotoPath);
						} else {
							// When no file path can be found, the image is decoded into memory and
							// passed through ReferenceWrapper. The crop is then started with an
							// empty path.
							Bitmap image = null;
							try {
								image = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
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
							if (image != null) {
								wrapper.setRecentBitmap(image);
								doCrop();
							}
						}
					}
				}
			}
		} else if (requestCode == Constants.PICK_CAMERA && resultCode == RESULT_OK) {
			// For camera results, currentPhotoPath was already set by onImageFileCreated before
			// the camera was launched.
			if (currentPhotoPath != null) {
				isImageChoosen = true;
				doCrop(currentPhotoPath);
			}
		} else if (requestCode == Constants.CROP_REQ && resultCode == RESULT_OK) {
			// The crop result replaces currentPhotoPath with the cropped file, which is what save
			// uploads as the profile image.
			currentPhotoPath=data.getStringExtra("image_path");
			isImageChoosen = true;
			if (currentPhotoPath != null) {
				Uri imageUri = Uri.fromFile(new File(currentPhotoPath));
				Picasso.with(this).load(
						imageUri).
						placeholder(R.drawable.picture_icon).
						resize(250, 250).
						into(profilePic);
			}
		} else {
			// A cancel that comes before any capture or crop succeeded clears the path, so save
			// does not upload an unconfirmed image.
			if (resultCode == RESULT_CANCELED && isImageChoosen == false) {
				currentPhotoPath = "";
			}
		}
	}

	/**
	 * Starts CropActivity on an image file and returns through CROP_REQ in onActivityResult.
	 */
	private void doCrop(String photoPath) {
		Intent intent = new Intent(this, CropActivity.class);
		intent.putExtra("image_path", photoPath);
		intent.putExtra("mode", false);
		startActivityForResult(intent, Constants.CROP_REQ);
	}

	/**
	 * Variant for images held only in memory. The empty path and the "imagebitmap" extra go with
	 * the bitmap already stored in ReferenceWrapper.
	 */
	private void doCrop() {
		Intent intent = new Intent(this, CropActivity.class);
		intent.putExtra("image_path", "");
		intent.putExtra("imagebitmap", "");
		intent.putExtra("mode", false);
		startActivityForResult(intent, Constants.CROP_REQ);
	}

	/**
	 * Adds one removable row: type 0 for a phone, 1 for an email, 2 for the single "other" row.
	 * Any other type still inflates a row but adds it nowhere. The row's tag names its kind, and
	 * the cross button's tag holds the row, so removal finds the right layout and list. Phone and
	 * email rows are tracked in lists for validation; the "other" row is tracked through
	 * otherView.
	 */
	private void getNewLineView(int type,String value) {
		@SuppressLint("InflateParams") 
		final View view=getLayoutInflater().inflate(R.layout.new_item_layout, null);
		final EditText editText=(EditText) view.findViewById(R.id.viewEdittext);
		final ImageView cross=(ImageView) view.findViewById(R.id.viewCrossButton);

		if(type==0){
			view.setTag("phone");
			cross.setTag(view);
			editText.setHint("Contact Number");
			editText.setInputType(InputType.TYPE_CLASS_PHONE);
			InputFilter[] filterArray = new InputFilter[1];
			// Extra phone numbers are capped at 20 characters.
			filterArray[0] = new InputFilter.LengthFilter(20);
			editText.setFilters(filterArray);
			// Rows restored in update mode don't take focus; only rows the user adds do.
			if(!isForUpdate)
				editText.requestFocus();
			if(!value.equals(""))
				editText.setText(value);
			phoneLayout.addView(view);
			phoneList.add(view);
		}else if(type==1){
			view.setTag("email");
			cross.setTag(view);
			editText.setHint("Enter your email Address");
			editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			if(!isForUpdate)
				editText.requestFocus();
			if(!value.equals(""))
				editText.setText(value);
			emailList.add(view);
			emailLayout.addView(view);
		}else if(type==2){
			view.setTag("other");
			cross.setTag(view);
			editText.setHint("Other");
			editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			if(!value.equals(""))
				editText.setText(value);
			if(!isForUpdate)
				editText.requestFocus();
			otherView=editText;
			workLayout.addView(view);
		}

		cross.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(view.getTag().equals("email")){
					emailLayout.removeView((View) cross.getTag());
					emailList.remove((View)cross.getTag());
				}else if(view.getTag().equals("phone")){
					phoneLayout.removeView((View) cross.getTag());
					phoneList.remove((View)cross.getTag());
				}else if(view.getTag().equals("other")){
					workLayout.removeView((View) cross.getTag());
					// Clearing otherView lets the add button create a new "other" row and makes
					// validateFields store empty other content.
					otherView=null;
				}
			}
		});
	}

	/**
	 * The SMS receiver is registered only when both SMS permissions are already held. Otherwise
	 * permission is requested and the receiver is registered in onRequestPermissionsResult.
	 */
	private void checkForPermission() {
		int receivePermissionCheck = ContextCompat.checkSelfPermission(this,Manifest.permission.RECEIVE_SMS);
		int readPermissionCheck = ContextCompat.checkSelfPermission(this,Manifest.permission.READ_SMS);
		if (receivePermissionCheck != PackageManager.PERMISSION_GRANTED 
				||readPermissionCheck!=PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECEIVE_SMS,Manifest.permission.READ_SMS}, Constants.MY_PERMISSIONS_REQUEST);
		}else{
			receiver=new SmsReceiver(this);
			registerReceiver(receiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case Constants.MY_PERMISSIONS_REQUEST:
			// Only the first result, receive SMS, is checked before registering.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				receiver=new SmsReceiver(this);
				registerReceiver(receiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
			}
			break;

		case Constants.IMAGE_CAPTURE:
			// The chooser opens only when both storage and camera were granted, matching the order
			// requested in getPermission.
			if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
				imageIntent.showImageChooser();
			}
			break;
		}
	}
	private void initFonts() {
		Typeface bold=wrapper.getBoldFont();
		Typeface regular=wrapper.getRegularFont();
		((TextView)findViewById(R.id.cardInfoNameHeaderTxt)).setTypeface(bold);
		((TextView)findViewById(R.id.cardInfoSocialHeaderTxt)).setTypeface(bold);
		((TextView)findViewById(R.id.cardInfoHeader)).setTypeface(regular);
		((TextView)findViewById(R.id.cardInfoSaveButton)).setTypeface(regular);
		((TextView)findViewById(R.id.cardInfoPhoneHeaderTxt)).setTypeface(bold);
		((TextView)findViewById(R.id.cardInfoEmailHeaderTxt)).setTypeface(bold);
		((TextView)findViewById(R.id.cardInfoWorkHeaderTxt)).setTypeface(bold);
		((TextView)findViewById(R.id.cardInfoAttachPictureNameTxt)).setTypeface(regular);
		// Suggestions are turned off for the company and designation fields while keeping their
		// other input flags.
		companyTxt.setInputType(companyTxt.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		deptTxt.setInputType(deptTxt.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		phoneList=new ArrayList<>();
		emailList=new ArrayList<>();
	}

	/**
	 * Checks extra phones, then extra emails, then the required fields, showing a toast and
	 * returning false at the first failure. As it goes, it rebuilds extraContacts and extraEmail
	 * as trimmed, comma-terminated lists (for example "5551234,5559876,") and writes the other
	 * content into the bean. Those side effects stay in place even if a later required-field check
	 * fails.
	 */
	private boolean validateFields() {
		extraContacts="";
		extraEmail="";
		for(int i=0;i<phoneList.size();i++){
			EditText editText=(EditText) phoneList.get(i).findViewById(R.id.viewEdittext);
			if(!editText.getText().toString().equals("")){
				// Non-empty extra numbers shorter than 7 characters fail, so "12345" is rejected;
				// empty rows are skipped.
				if(editText.getText().toString().length()<7){
					ToastUtil.showShortToast(this, "Please enter a valid phone number");
					extraContacts="";
					return false;
				}
			}
			String num=editText.getText().toString().trim();
			if(!num.equals("")){
				extraContacts=extraContacts+num+",";
			}
		}
		
		for(int i=0;i<emailList.size();i++){
			EditText editText=(EditText) emailList.get(i).findViewById(R.id.viewEdittext);
			if(!editText.getText().toString().equals("")){
				if(!Checker.isEmailValid(editText.getText().toString())){
					ToastUtil.showShortToast(this, "Please enter a valid email id");
					extraEmail="";
					return false;
				}
			}
			String mail=editText.getText().toString().trim();
			if(!mail.equals(""))
				extraEmail=extraEmail+mail+",";
		}
		if(otherView!=null){
			userBean.setOtherContent(otherView.getText().toString());
		}else{
			userBean.setOtherContent("");
		}

		// First name, last name, country code and contact number are required. The contact number
		// must be at least 7 characters. The main email is optional but must be valid if given.
		if(fNameTxt.getText().toString().trim().isEmpty()){
			ToastUtil.showShortToast(this, "First name cannot be empty");
			return false;
		}else if(lNameTxt.getText().toString().trim().isEmpty()){
			ToastUtil.showShortToast(this, "Last name cannot be empty");
			return false;
		}else if(cCodeEditTxt.getText().toString().trim().isEmpty()){
			ToastUtil.showShortToast(this, "Please enter country code");
			return false;
		}else if(cNumberTxt.getText().toString().trim().isEmpty()){
			ToastUtil.showShortToast(this, "Please enter Contact number");
			return false;
		}else if(cNumberTxt.getText().toString().trim().length()<7){
			ToastUtil.showShortToast(this, "Please enter a valid phone number");
			return false;
		}else if(!emailTxt.getText().toString().isEmpty() && !Checker.isEmailValid(emailTxt.getText().toString())){
			ToastUtil.showShortToast(this, "Please enter a valid Email Id");
			return false;
		}

		return true;
	}

	/**
	 * SMS receiver callback. The parsed OTP text goes into VerifyAlert only while the dialog is on
	 * screen; otherwise it is dropped.
	 */
	@Override
	public void onParseCompleted(String message) {
		if(message!=null && !message.isEmpty()){
			if(verifyAlert !=null && verifyAlert.isShowing()){
				verifyAlert.setOtpText(message);
			}
		}
	}

	@Override
	public void onSelection(View v, int result,String otp) {
		if(result==1){
			if(Checker.isConnection(this)){
				dialogProgress=ProgressDialog.show(this, "", "Verifying OTP...", true, false);
				makeVerifyOtpRequest(otp,userPhoneNumber);
			}else{
				ToastUtil.showShortToast(this, "Please Make sure you have internet access");
			}
		}else if(result==0){
			if(Checker.isConnection(this)){
				dialogProgress=ProgressDialog.show(this, "", "Requesting OTP...", true, false);
				makeOtpRequest();
			}else{
				ToastUtil.showShortToast(this, "Please Make sure you have internet access");
			}
		}

		hideKeyBoard(v);
	}
	private void hideKeyBoard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	/**
	 * Asks the server to send an OTP to the bean's full number within 25 s. On success it records
	 * the request time in "signup_time".
	 */
	private void makeOtpRequest() {

		Builders.Any.U request=Ion.with(this).load("https://api.cardserver.example/viscards/v1/requestOTP.php").setTimeout(25000)
				.setBodyParameter("phone", userBean.getCountryCode()+userBean.getContactNumber());

		request.asString().setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception ex, String response) {
				if(dialogProgress!=null)
					dialogProgress.dismiss();
				if(ex!=null){
					ToastUtil.showShortToast(CardInformationScreen.this, "Connection error");
				}else{
					String msg="";
					try{
						JSONObject jsonObject=new JSONObject(response);
						msg=jsonObject.optString("message");
						if(!jsonObject.getBoolean("error")){
							wrapper.getPreferences().edit().putLong("signup_time", System.currentTimeMillis()).commit();
						}
						if(!msg.isEmpty()){
							// The message is shown only when non-empty; a missing key gives ""
							// from optString.
							ToastUtil.showShortToast(CardInformationScreen.this,jsonObject.getString("message"));
						}
					}catch(Exception e){
						e.printStackTrace();
						ToastUtil.showShortToast(CardInformationScreen.this,"Network Error");
					}
				}
			}
		});
	}

	/**
	 * Submits the OTP. On success it chains into createUser, which dismisses dialogProgress, so
	 * the dialog stays visible through both requests. Every failure path dismisses it here
	 * instead.
	 */
	private void makeVerifyOtpRequest(String otp,String phone) {
		Builders.Any.U request=Ion.with(this).load("https://api.cardserver.example/viscards/v1/verifyOTP.php")
				.setBodyParameter("phone", phone)
				.setBodyParameter("otp", otp);

		request.asString().setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception ex, String response) {
				if(ex!=null){
					dialogProgress.dismiss();
					ToastUtil.showShortToast(CardInformationScreen.this, "Connection error");
				}else{
					String msg="";
					try{
						JSONObject jsonObject=new JSONObject(response);
						msg=jsonObject.optString("message");
						if(!jsonObject.getBoolean("error")){
							createUser(userBean);
						}else{
							if(!msg.isEmpty()){
								ToastUtil.showShortToast(CardInformationScreen.this, msg);
							}
							dialogProgress.dismiss();
						}
					}catch(Exception e){
						e.printStackTrace();
						dialogProgress.dismiss();
						ToastUtil.showShortToast(CardInformationScreen.this,"Network Error");
					}
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("bean", userBean);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		userBean=(UserBean) savedInstanceState.getSerializable("bean");
	}


	@Override
	public void onImageFileCreated(String path) {
		currentPhotoPath=path;
	}

	/**
	 * Counts finished remote card-image loads, hides the progress bar, and starts the flip when
	 * the expected count is reached. Cancelled and failed loads are not counted, so one failed
	 * face means the flip never starts.
	 */
	class ImageLoadCallback implements ImageLoadingListener{

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
			imageLoaded+=1;
			webProgress.setVisibility(View.GONE);
			if(imageLoaded==imageCount){
				webProgress.setVisibility(View.GONE);
				// With a single remote front image, imageCount stays 0 and this never matches; no
				// flip starts.
				if(imageCount==2)
					startAnimateTimer();
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}
		
	}

	@Override
	public void onCodeSelection(String code) {
		cCodeEditTxt.setText(code);
	}

	@Override
	public void onCodeSelection(String code, int textId) {
		
	} 
}
