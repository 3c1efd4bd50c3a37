/*
 * Shows the signed-in user's business card profile, taking it from the cached UserBean when a
 * profile was already fetched, or else from a network request keyed by the stored phone number.
 * setProfileDetails fills the text fields and then picks the card artwork: uploaded front and back
 * images load through Picasso, a saved template file is shown directly, and anything else is
 * rendered in the WebView through SyncUtility. When both sides load, a timer swaps front and back
 * every five seconds until onDestroy cancels it. Going back reports whether a template image was
 * captured during this visit.
 */
package com.app.viscards;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.viscards.database.DbHandler;
import com.app.viscards.model.UserBean;
import com.app.viscards.network.SyncUtility;
import com.app.viscards.util.Checker;
import com.app.viscards.util.ParseJson;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ToastUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class MyCardActivity extends Activity implements View.OnClickListener {
	private EditText cName, nameTxt, designationTxt, addressTxt, numberTxt, emailTxt;

	private  LinearLayout container;
	private ReferenceWrapper wrapper;
	private WebView cardWebView;
	private UserBean userBean;
	private ProgressDialog dialog;
	private ProgressBar imageProgress;
	/**
	 * Pixel height worked out in onCreate, then applied to the front image or the card container
	 * whenever a template is shown.
	 */
	private int cardHeight;
	/**
	 * Set only after a captured template image is shown in front; onBackPressed turns it into the
	 * "imageLoaded" result extra.
	 */
	private boolean loadedFromWeb;
	private ImageView front, back;

	private Timer animateTimer;
	/**
	 * Starts false, so the first timer tick shows the back side, and every tick after that
	 * toggles.
	 */
	private boolean isFirstFlip;
	/**
	 * Number of Picasso loads that PicassoCallback waits for before it hides the progress bar: 2
	 * when both sides exist, otherwise 1.
	 */
	private int imageCount;
	private boolean isMultiImage;
	/**
	 * Counts successful Picasso loads and is compared against imageCount.
	 */
	private int imageLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card_layout);
		cName = (EditText) findViewById(R.id.compantNameEditText);
		nameTxt = (EditText) findViewById(R.id.userNameTXt);
		designationTxt = (EditText) findViewById(R.id.designationEditText);
		addressTxt = (EditText) findViewById(R.id.addressTxtEd);
		numberTxt = (EditText) findViewById(R.id.phoneNumberEdit);
		emailTxt = (EditText) findViewById(R.id.eMailTxt);
		container = (LinearLayout) findViewById(R.id.myCardContainer);
		wrapper = ReferenceWrapper.getInstance(this);
		((TextView) findViewById(R.id.myCardHeader)).setTypeface(wrapper.getRegularFont());
		cardWebView = (WebView) findViewById(R.id.cardWeb_view);
		front = (ImageView) findViewById(R.id.frontImage);
		back = (ImageView) findViewById(R.id.backImage);
		cName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		nameTxt.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		designationTxt.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		addressTxt.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		imageProgress = (ProgressBar) findViewById(R.id.imageProgress);
		int padding = getResources().getDimensionPixelSize(R.dimen.card_padding);
		// Width left for the card after padding on both sides. For example, a 1080 px screen with
		// 30 px padding gives 1020, so cardHeight becomes (int)(1020 * 0.59) = 601.
		int screenWidth = getResources().getDisplayMetrics().widthPixels - (padding * 2);
		// Card height follows a fixed aspect ratio of the available width
		cardHeight = (int)(screenWidth * 0.59);
		((TextView) findViewById(R.id.editButton)).setTypeface(wrapper.getRegularFont());
		findViewById(R.id.editButton).setOnClickListener(this);

		// An empty phone means nothing is loaded, and only the back button is wired.
		String phone = wrapper.getPreferences().getString("p_number", "");
		if (!phone.isEmpty()) {
			// "isOldProfile" is set once a fetch succeeds, so later visits use the in-memory bean;
			// if that bean is null, the code still falls back to the network.
			if (!wrapper.getPreferences().getBoolean("isOldProfile", false)) {
				if (Checker.isConnection(this)) {
					// The dialog is only created on this path, and getProfileDetails dismisses it
					// when the request completes.
					dialog = ProgressDialog.show(this, "", "Retrieving profile...");
					getProfileDetails(phone);
				} else {
					ToastUtil.showShortToast(this, "No internet connection");
					// With no connection, the screen closes instead of showing empty fields.
					finish();
				}
			} else {
				userBean = wrapper.getCurrentUserBean();
				if (userBean != null) {
					setProfileDetails(userBean);
				} else {
					if (Checker.isConnection(this)) {
						dialog = ProgressDialog.show(this, "", "Retrieving profile...");
						getProfileDetails(phone);
					} else {
						ToastUtil.showShortToast(this, "No internet connection");
						finish();
					}
				}
			}
		}

		findViewById(R.id.myCardBackButton).setOnClickListener(this);
	}

	/**
	 * Only called when a front image URL exists. Both ImageViews load when there is also a back
	 * URL, and isMultiImage records that a flip timer may be started so onDestroy can cancel it.
	 */
	private void setCardImages(UserBean userBean) {
		if (!userBean.getCardFrontImage().isEmpty() && !userBean.getCardBackImage().isEmpty()) {
			back.setVisibility(View.VISIBLE);
			imageCount = 2;
			isMultiImage = true;
			Picasso.with(this).load(userBean.getCardFrontImage())
					.placeholder(R.drawable.default_image)
					.error(R.drawable.default_image).into(front, new PicassoCallback());
			Picasso.with(this).load(userBean.getCardBackImage())
					.placeholder(R.drawable.default_image)
					.error(R.drawable.default_image).into(back, new PicassoCallback());
		} else {
			imageCount = 1;
			Picasso.with(this).load(userBean.getCardFrontImage())
					.placeholder(R.drawable.default_image)
					.error(R.drawable.default_image).into(front, new PicassoCallback());
		}
		
	}

	/**
	 * The Timer thread fires after 1 s and then every 5 s, and each tick posts the visibility
	 * change to the UI thread, because views can only be changed there.
	 */
	private void startAnimateTimer() {
		animateTimer = new Timer();
		animateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(isFirstFlip) {
							front.setVisibility(View.VISIBLE);
							back.setVisibility(View.INVISIBLE);
						} else {
							front.setVisibility(View.INVISIBLE);
							back.setVisibility(View.VISIBLE);
						}
						isFirstFlip = !isFirstFlip;
					}
				});
			}
		}, 1000, 5000);
	}

	/**
	 * cancel stops future ticks, and purge clears cancelled tasks from the timer queue.
	 */
	private void stopAnimateTimer() {
		if (animateTimer != null) {
			animateTimer.cancel();
			animateTimer.purge();
		}
	}

	@Override
	public void onBackPressed() {
		// The caller gets imageLoaded=true only when a template capture succeeded on this screen.
		if(loadedFromWeb) {
			setResult(RESULT_OK, new Intent().putExtra("imageLoaded", true));
		}
		super.onBackPressed();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myCardBackButton:
			onBackPressed();
			break;

		case R.id.editButton:
			// Editing is only offered once a bean has been loaded; it goes to SignUpScreen under
			// the "editBean" extra.
			if (userBean != null) {
				Intent intent = new Intent(this, SignUpScreen.class);
				intent.putExtra("editBean", userBean);
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * Posts the phone number with a 22 s timeout. A null parse result shows "Network error" and
	 * closes the screen. A parsed bean is stored in preferences and in the wrapper, so the next
	 * onCreate takes the cached branch.
	 */
	private void getProfileDetails(String phone) {
		Ion.with(this).load("https://api.example/viscards/v1/getProfile.php")
		.setTimeout(22000)
		.setBodyParameter("phone", phone)
		.asString()
		.setCallback(new FutureCallback<String>() {

			@Override
			public void onCompleted(Exception e, String result) {
				// onCreate showed this dialog before the call, so it is dismissed on every
				// completion, whether the request succeeded or failed.
				dialog.dismiss();
				userBean = ParseJson.parseProfileData(result);
				if (userBean != null) {
					wrapper.getPreferences().edit().putBoolean("isOldProfile", true).commit();
					wrapper.getPreferences().edit().putString("preEmail", userBean.getEmail()).commit();
					wrapper.getPreferences().edit().putString("userName", userBean.getFullName()).commit();
					wrapper.setCurrentUserBean(userBean);
					setUserDetails(userBean);
				} else {
					ToastUtil.showShortToast(MyCardActivity.this, "Network error");
					finish();
				}
			}
		});
	}

	/**
	 * Wraps setProfileDetails in runOnUiThread so it can be called from the network callback.
	 */
	private void setUserDetails(final UserBean userBean) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setProfileDetails(userBean);
			}
		});
	}

	/**
	 * A null or empty company, address or designation hides both the field and its divider line.
	 * Any exception in this first block stops the rest of its fields, but not the email, artwork
	 * and link steps below.
	 */
	private void setProfileDetails(final UserBean userbean) {
		try {
			nameTxt.setText(userbean.getFullName());

			if (userbean.getCompanyName()!= null && !userbean.getCompanyName().isEmpty()) {
				cName.setText(userbean.getCompanyName());
			} else {
				cName.setVisibility(View.GONE);
				findViewById(R.id.line102).setVisibility(View.GONE);
			}

			if (userbean.getRegisteredOfficeAddress() != null && !userbean.getRegisteredOfficeAddress().isEmpty()) {
				addressTxt.setText(userbean.getRegisteredOfficeAddress());
			} else {
				addressTxt.setVisibility(View.GONE);
				findViewById(R.id.line32).setVisibility(View.GONE);
			}

			if (userbean.getDesignation() != null && !userbean.getDesignation().isEmpty()) {
				designationTxt.setText(userbean.getDesignation());
			} else {
				designationTxt.setVisibility(View.GONE);
				findViewById(R.id.line101).setVisibility(View.GONE);
			}
			// The country code and number are joined with no separator, so 91 and 98765 give
			// "9198765".
			numberTxt.setText(String.valueOf(userbean.getCountryCode()) + userbean.getContactNumber());

		}catch(Exception e){}

		// The email row is only made visible when an email exists.
		if(!userBean.getEmail().equals("")){
			findViewById(R.id.emailViewLayout).setVisibility(View.VISIBLE);
			emailTxt.setText(userBean.getEmail());
		}
		// With no front image, the saved template file is used if it exists on disk; otherwise the
		// WebView template is used. With a front image, setCardImages takes over.
		if(userbean.getCardFrontImage().equals("")) {
			if(userbean.templateImage != null && !userbean.templateImage.equals("")) {
				if(isFileExists(userbean.templateImage)) {
					cardWebView.setVisibility(View.GONE);
					front.setVisibility(View.VISIBLE);
					// Gives the front image the card height so a local template keeps the card
					// ratio.
					RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) front.getLayoutParams();
					imgParams.height = cardHeight;
					front.setLayoutParams(imgParams);
					back.setVisibility(View.GONE);
					// NO_CACHE makes Picasso read a re-rendered template saved at the same path
					// from disk, not from its memory cache.
					Picasso.with(this).load("file://" + userBean.templateImage)
							.placeholder(R.drawable.default_image)
							.memoryPolicy(MemoryPolicy.NO_CACHE).into(front, new Callback() {
						@Override
						public void onSuccess() {
							imageProgress.setVisibility(View.GONE);
						}

						@Override
						public void onError() {
							imageProgress.setVisibility(View.GONE);
						}
					});
				} else {
					loadWebView();
				}
			} else {
				loadWebView();
			}
		} else {
			cardWebView.setVisibility(View.GONE);
			setCardImages(userbean);
		}

		// Each non-empty optional text (description, three profile links, website) gets its own
		// inflated row, added to container in this order; only the description row is multi-line.
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (userbean.getCompanyDescription() != null && !userbean.getCompanyDescription().isEmpty()) {
			View view = inflater.inflate(R.layout.edit_text_layout, null);
			EditText editText = (EditText) view.findViewById(R.id.dataEditText);
			editText.setSingleLine(false);
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			editText.setText(userbean.getCompanyDescription());
			container.addView(view);
		}
		if (userbean.getFacebookLink() != null && !userbean.getFacebookLink().isEmpty()) {
			View view = inflater.inflate(R.layout.edit_text_layout, null);
			EditText editText = (EditText) view.findViewById(R.id.dataEditText);
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			editText.setText(userbean.getFacebookLink());
			container.addView(view);
		}
			if (userbean.getTwitterLink() != null && !userbean.getTwitterLink().isEmpty()) {
			View view = inflater.inflate(R.layout.edit_text_layout, null);
			EditText editText = (EditText) view.findViewById(R.id.dataEditText);
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			editText.setText(userbean.getTwitterLink());
			container.addView(view);
		}
		if (userbean.getLinkedInLink() != null && !userbean.getLinkedInLink().isEmpty()) {
			View view = inflater.inflate(R.layout.edit_text_layout, null);
			EditText editText = (EditText) view.findViewById(R.id.dataEditText);
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			editText.setText(userbean.getLinkedInLink());
			container.addView(view);
		}
		if (userbean.getCompanyWebsite() != null && !userbean.getCompanyWebsite().isEmpty()) {
			View view = inflater.inflate(R.layout.edit_text_layout, null);
			EditText editText = (EditText) view.findViewById(R.id.dataEditText);
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			editText.setText(userbean.getCompanyWebsite());
			container.addView(view);
		}

	}

	/**
	 * One instance is used per image load, and all of them share the activity counters. The
	 * progress bar hides once imageLoaded reaches imageCount, and flipping only starts for two
	 * images. An error hides the progress bar but does not count, so a failed side keeps the flip
	 * from starting.
	 */
	class PicassoCallback implements Callback {

		@Override
		public void onSuccess() {
			imageLoaded++;
			if(imageLoaded == imageCount) {
				imageProgress.setVisibility(View.GONE);
				if(imageCount == 2) {
					startAnimateTimer();
				}
			}
		}

		@Override
		public void onError() {
			imageProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Below Lollipop, the container and WebView get an explicit cardHeight and the template is
	 * always synced. From Lollipop on, a stored htmlString is rendered directly and syncing is
	 * only the fallback.
	 */
	private void loadWebView() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			RelativeLayout con = (RelativeLayout) findViewById(R.id.cardLayout);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) con.getLayoutParams();
			layoutParams.height = cardHeight;
			con.setLayoutParams(layoutParams);
			RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, cardHeight);
			cardWebView.setLayoutParams(webParams);
		}
		cardWebView.setVisibility(View.VISIBLE);
		back.setVisibility(View.GONE);
		SyncUtility syncUtility = new SyncUtility(this, cardWebView, userBean, new WebLoadCallback(imageProgress));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (userBean.getHtmlString() != null && !userBean.getHtmlString().equals("")) {
				syncUtility.loadWebView(userBean.getHtmlString());
			} else {
				syncUtility.syncTemplate();
			}
		} else {
			syncUtility.syncTemplate();
		}
	}

	/**
	 * Passes SyncUtility events on to the progress bar and the front ImageView.
	 */
	class WebLoadCallback implements SyncUtility.LoadCallBack {
		ProgressBar progressBar;

		public WebLoadCallback(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onLoadSuccess() {
			if(progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onImageCaptured(UserBean userBean) {
			final DbHandler dataHandler = DbHandler.getInstance(MyCardActivity.this);
			if(userBean.templateImage != null) {
				Picasso.with(MyCardActivity.this).load("file://" + userBean.templateImage)
						.placeholder(R.drawable.default_image).into(front, new Callback() {
					@Override
					public void onSuccess() {
						loadedFromWeb = true;
						if(wrapper.getCurrentUserBean() != null) {
							wrapper.getCurrentUserBean().templateImage = userBean.templateImage;
						}
						dataHandler.updateImageUrl(userBean.getUserId(), userBean.templateImage);
					}

					@Override
					public void onError() {

					}
				});
			}
		}

		@Override
		public void onpageLoadFailed(int position) {
			if(progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Any exception raised while checking the path counts as the file not existing.
	 */
	private boolean isFileExists(String path) {
		try {
			File file = new File(path);
			if(file.exists()) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The timer can only have started in the two-image case, so it is only cancelled then.
		if(isMultiImage) {
			stopAnimateTimer();
		}
		super.onDestroy();
	}
}
