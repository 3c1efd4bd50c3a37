/*
 * Shows one contact's card details in a fragment: text fields, a rounded profile photo, and the
 * card itself, drawn either from uploaded front and back images or from a template. onCreateView
 * wires the buttons and views, sizes the card area from the screen width and, when the arguments
 * carry a UserBean, calls setUserDetails; refreshUserCard re-runs that same path for a new bean. A
 * template card shows a saved image file when one exists on disk, and otherwise renders through
 * SyncUtility into a WebView whose WebLoadCallback swaps in the captured image. Two-sided image
 * cards flip on a Timer that setUserDetails and onDestroy stop. Deletion runs from a popup
 * selection of 1 to a POST request, then removes the local database row and template file,
 * broadcasts CARD_DELETE_ACTION with the position and finishes the activity.
 */
package com.app.viscards.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.viscards.R;
import com.app.viscards.SecondLevelActivity;
import com.app.viscards.callbacks.OnPermissionCheckListener;
import com.app.viscards.callbacks.OnPopupSelection;
import com.app.viscards.database.DbHandler;
import com.app.viscards.model.UserBean;
import com.app.viscards.network.SyncUtility;
import com.app.viscards.util.Alert;
import com.app.viscards.util.InviteUtility;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.RoundCornerTransformation;
import com.app.viscards.util.ToastUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class DetailFragment extends Fragment implements
        View.OnClickListener, OnPermissionCheckListener, OnPopupSelection {

    private InviteUtility inviteUtility;
    private UserBean userBean;
    private ImageView frontImage, profilePic,backImage;
    private TextView desigTxt, nameTxt, emailTxt,companyNameTxt,cDescTxt;
    private TextView contactTxt, addressTxt,twitterTxt,linkedInTxt;
    private TextView facebookTxt,websiteTxt,otherDetailTxt;
    private FragmentActivity context;
    private ReferenceWrapper wrapper;
    private ProgressBar dpProgress, webProgress;
    private WebView webView;
    private RelativeLayout outerView;
    /**
     * Card display height in pixels, computed once in onCreateView and reused for the image views
     * and the WebView.
     */
    private int cardHeight;
    private DbHandler dbHandler;
    /**
     * Created by startAnimateTimer only after both sides of a two-sided card load; it stays null
     * for single-image and template cards.
     */
    private Timer animateTimer;
    /**
     * isFirstFlip starts false, so the first timer tick shows the back; isMultiImage becomes true
     * once a two-sided card is requested and decides whether onDestroy stops the timer.
     */
    private boolean isFirstFlip, isMultiImage;
    /**
     * imageLoaded counts successful Picasso loads toward imageCount (1 or 2); position comes from
     * the arguments and is reused by refreshUserCard and the delete broadcast.
     */
    private int imageLoaded, imageCount, position;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detail_screen, null);
        context = getActivity();
        wrapper = ReferenceWrapper.getInstance(context);
        view.findViewById(R.id.mailButton).setOnClickListener(this);
        view.findViewById(R.id.whatsAppButton).setOnClickListener(this);
        view.findViewById(R.id.smsButton).setOnClickListener(this);
        view.findViewById(R.id.callButton).setOnClickListener(this);
        view.findViewById(R.id.detailDeleteButton).setOnClickListener(this);
        // Must run before initFonts and setUserDetails, which use the view fields assigned here.
        initViews(view);
        // The default of "" means a missing preference leaves the delete button at its layout
        // visibility; only the exact value "1" shows it.
        String isPremium = wrapper.getPreferences().getString("is_premium_user", "");
        if (isPremium.equals("1")) {
            view.findViewById(R.id.detailDeleteButton).setVisibility(View.VISIBLE);
        }
        int cardPadding = getResources().getDimensionPixelSize(R.dimen.card_padding);
        int screenWidth = getResources().getDisplayMetrics().widthPixels - (cardPadding * 2);
        // Width less padding on both sides, times 0.58 and truncated: a 1080 px screen with 24 px
        // padding gives 1032, then 598.56, then 598.
        cardHeight=(int)(screenWidth*0.58);
        // Only below Lollipop is the outer container given this height explicitly; on later
        // versions its layout height is left as declared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) outerView.getLayoutParams();
            lp.height = cardHeight;
            outerView.setLayoutParams(lp);
        }
        inviteUtility = new InviteUtility(getActivity());
        dbHandler = DbHandler.getInstance(context);
        initFonts(view);
        Bundle args = getArguments();
        if (args != null) {
            userBean = (UserBean) args.getSerializable("currentBean");
            // Bundle.getInt returns 0 when the key is absent, so a missing position becomes 0.
            position = args.getInt("position");
            if (userBean != null) {
                setUserDetails();
            }
        }
        return view;
    }

    private void initViews(View view) {
        outerView = (RelativeLayout) view.findViewById(R.id.imgOuter);
        facebookTxt=(TextView) view.findViewById(R.id.facebookTxt);
        companyNameTxt = (TextView) view.findViewById(R.id.detailCompanyNameTxt);
        nameTxt = (TextView) view.findViewById(R.id.detailNameTxt);
        desigTxt = (TextView) view.findViewById(R.id.detailDesignationTxt);
        addressTxt = (TextView) view.findViewById(R.id.addressTextView);
        contactTxt = (TextView) view.findViewById(R.id.contactNumberTxt);
        emailTxt = (TextView) view.findViewById(R.id.emailTxt);
        websiteTxt = (TextView) view.findViewById(R.id.websiteTxt);
        linkedInTxt=(TextView)view.findViewById(R.id.linkedInTxt);
        twitterTxt=(TextView)view.findViewById(R.id.twitterTxt);
        dpProgress = (ProgressBar) view.findViewById(R.id.picProgress);
        webProgress = (ProgressBar) view.findViewById(R.id.imgProgress);
        profilePic = (ImageView) view.findViewById(R.id.detatilProfilePic);
        frontImage = (ImageView) view.findViewById(R.id.cardfrontImageView);
        webView = (WebView) view.findViewById(R.id.webCardView);
        backImage = (ImageView) view.findViewById(R.id.cardBackImageView);
        otherDetailTxt=(TextView)view.findViewById(R.id.otherDetailTxt);
        cDescTxt=(TextView)view.findViewById(R.id.CompanyDescTxt);
    }

    private void initFonts(View view) {
        Typeface boldFont = wrapper.getBoldFont();
        Typeface regularFont = wrapper.getRegularFont();
        ((TextView) view.findViewById(R.id.detailWhatsAppTxt)).setTypeface(boldFont);
        ((TextView) view.findViewById(R.id.detailMailTxt)).setTypeface(boldFont);
        ((TextView) view.findViewById(R.id.detailSmsTxt)).setTypeface(boldFont);
        ((TextView) view.findViewById(R.id.detailOtherTxt)).setTypeface(boldFont);
        facebookTxt.setTypeface(regularFont);
        ((TextView) view.findViewById(R.id.websiteTxt)).setTypeface(regularFont);
        emailTxt.setTypeface(regularFont);
        contactTxt.setTypeface(regularFont);
        addressTxt.setTypeface(regularFont);
        desigTxt.setTypeface(regularFont);
        nameTxt.setTypeface(regularFont);
        websiteTxt.setTypeface(regularFont);
        twitterTxt.setTypeface(regularFont);
        linkedInTxt.setTypeface(regularFont);
        companyNameTxt.setTypeface(boldFont);
        cDescTxt.setTypeface(regularFont);
        otherDetailTxt.setTypeface(regularFont);
        ((TextView) view.findViewById(R.id.detailDeleteButton)).setTypeface(wrapper.getRegularFont());
    }

    /**
     * Resets the card area to default images and then fills every text field and chooses between
     * uploaded images, a saved template file or a WebView render. The bean's string getters are
     * compared with equals, so they must not return null.
     */
    private void setUserDetails() {
        // A refresh may follow a two-sided card whose flip timer is still running; stopping it
        // first keeps the old timer from toggling the new card's views.
        stopAnimateTimer();
        webProgress.setVisibility(View.VISIBLE);
        frontImage.setImageResource(R.drawable.default_image);
        backImage.setImageResource(R.drawable.default_image);
        backImage.setVisibility(View.GONE);
        if (!userBean.getProfilePic().equals("")) {
            Picasso.with(getActivity()).load(userBean.getProfilePic()).
                    placeholder(R.drawable.default_pic).resize(200, 200)
                    .transform(new RoundCornerTransformation(20, 0)).
                    into(profilePic, new Callback() {
                        @Override
                        public void onSuccess() {
                            dpProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            dpProgress.setVisibility(View.GONE);
                        }
                    });
        } else {
            dpProgress.setVisibility(View.GONE);
        }
        String emailString = userBean.getEmail();
        String contactString = userBean.getContactNumber();
        int i;
        // Extra numbers are appended after the primary one: contact "111" with extras "222,333"
        // gives "111, 222, 333".
        if (!userBean.getExtraPhoneNumbers().equals("")) {
            String[] arr = userBean.getExtraPhoneNumbers().split(",");
            for (i = 0; i < arr.length; i++) {
                contactString = contactString + ", " + arr[i];
            }
        }
        // Unlike phone numbers, an empty primary email takes no separator: "" with extras
        // "a@x,b@x" gives "a@x, b@x".
        if (!userBean.getExtraEmailIds().equals("")) {
            String[] arr = userBean.getExtraEmailIds().split(",");
            for (i = 0; i < arr.length; i++) {
                if (emailString.equals("")) {
                    emailString = arr[i];
                } else {
                    emailString = emailString + ", " + arr[i];
                }
            }
        }
        // Each optional field follows the same rule: an empty value hides the view with GONE,
        // otherwise the text is set.
        if (emailString.equals("")) {
            emailTxt.setVisibility(View.GONE);
        } else {
            emailTxt.setText(emailString);
        }
        contactTxt.setText(contactString);
        addressTxt.setText(userBean.getRegisteredOfficeAddress());
        desigTxt.setText(userBean.getDesignation());
        nameTxt.setText(userBean.getFullName());
        companyNameTxt.setText(userBean.getCompanyName());
        if(userBean.getCompanyWebsite().equals("")){
          websiteTxt.setVisibility(View.GONE);
        }else{
           websiteTxt.setText(userBean.getCompanyWebsite());
        }
        if(userBean.getFacebookLink().equals("")){
            facebookTxt.setVisibility(View.GONE);
        }else{
            facebookTxt.setText(userBean.getFacebookLink());
        }
        if(userBean.getLinkedInLink().equals("")){
            linkedInTxt.setVisibility(View.GONE);
        }else{
            linkedInTxt.setText(userBean.getLinkedInLink());
        }
        if(userBean.getTwitterLink().equals("")){
           twitterTxt.setVisibility(View.GONE);
        }else{
           twitterTxt.setText(userBean.getTwitterLink());
        }
        if(userBean.getCompanyDescription().equals("")){
          cDescTxt.setVisibility(View.GONE);
        }else{
            cDescTxt.setText(userBean.getCompanyDescription());
        }
        if(userBean.getOtherContent().equals("")){
          otherDetailTxt.setVisibility(View.GONE);
        }else{
          otherDetailTxt.setText(userBean.getOtherContent());
        }

        frontImage.setImageResource(R.drawable.default_image);
        // A template ID of "" or "0" marks a card built from uploaded images, so both image views
        // get the fixed card height and the WebView is hidden.
        if (userBean.getTemplateID().equals("") ||
                userBean.getTemplateID().equals("0")) {
            webView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) frontImage.getLayoutParams();
            rl.height = cardHeight;
            frontImage.setLayoutParams(rl);
            RelativeLayout.LayoutParams rl2 = (RelativeLayout.LayoutParams) backImage.getLayoutParams();
            rl2.height = cardHeight;
            backImage.setLayoutParams(rl2);
            frontImage.setVisibility(View.VISIBLE);
            try {
                setCardImages(userBean);
            } catch (Exception e) {
                e.printStackTrace();
                webProgress.setVisibility(View.GONE);
            }
        } else {
            frontImage.setVisibility(View.VISIBLE);
            if (userBean.templateImage != null && !userBean.templateImage.equals("")) {
                // A template already rendered to a local file is shown directly as an image,
                // without rendering it again in the WebView.
                if (isFileExists(userBean.templateImage)) {
                    webView.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) frontImage.getLayoutParams();
                    rl.height = cardHeight;
                    frontImage.setLayoutParams(rl);
                    frontImage.setVisibility(View.VISIBLE);
                    // A recently updated card may have new content at the same file path, so the
                    // memory cache is skipped to make Picasso read the file again rather than
                    // reuse a stale bitmap.
                    if (userBean.recentlyUpdated) {
                        Picasso.with(context).load("file://" + userBean.templateImage)
                                .placeholder(R.drawable.default_image).memoryPolicy(MemoryPolicy.NO_CACHE).into(frontImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                webProgress.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                webProgress.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        Picasso.with(context).load("file://" + userBean.templateImage)
                                .placeholder(R.drawable.default_image).into(frontImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                webProgress.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                webProgress.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    // No saved file on disk, or no path at all below, falls back to rendering the
                    // template in the WebView.
                    loadWebView();
                }
            } else {
                loadWebView();
            }
        }
    }

    /**
     * Copies this fragment's position into the new bean before re-rendering it.
     */
    public void refreshUserCard(UserBean userBean_) {
        this.userBean = userBean_;
        userBean.viewPosition = position;
        setUserDetails();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.detailDeleteButton:
                // Only shows the confirmation; the request itself is sent from onSelection when it
                // receives result 1.
                Alert alert = new Alert(context, "Are you sure you want to Delete?",
                        R.drawable.delete, "Yes", "No");
                alert.show();
                break;
            case R.id.whatsAppButton:
                // sendWhatsAppIntent returns false when the intent cannot be sent, and the user
                // gets a toast instead.
                if (!inviteUtility.sendWhatsAppIntent(" ")) {
                    ToastUtil.showShortToast(context, "Whats app is not installed");
                }
                break;
            case R.id.mailButton:
                // Only the primary email is checked and used here; the extra addresses shown in
                // the view are not.
                if (!userBean.getEmail().equals("")) {
                    inviteUtility.sendMailIntent(" ", userBean.getEmail());
                } else {
                    ToastUtil.showShortToast(context, "This user didn't shared her/his Email Id");
                }
                break;
            case R.id.smsButton:
                inviteUtility.sendSmsIntent(" ", userBean.getContactNumber());
                break;
            case R.id.callButton:
                ((SecondLevelActivity)context).checkCallPermission();
                break;
        }
    }

    /**
     * Any exception, including one from a null path, is treated as a missing file and gives false.
     */
    private boolean isFileExists(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Makes the WebView visible and hands rendering to SyncUtility, with WebLoadCallback hiding
     * the spinner. From Lollipop on, HTML already held by the bean is loaded directly; otherwise,
     * and always below Lollipop, the template is synced first.
     */
    private void loadWebView() {
        webView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) webView.getLayoutParams();
            rl.height = cardHeight;
            webView.setLayoutParams(rl);
        }
        SyncUtility syncUtility = new SyncUtility(context, webView, userBean, new WebLoadCallback(webProgress));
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
     * Two non-empty image URLs give a two-sided card: both sides load with memory and network
     * caching off, the back view is shown and imageCount is 2. Otherwise only the front loads,
     * with default caching, and imageCount is 1. Exceptions thrown here are caught by
     * setUserDetails.
     */
    private void setCardImages(UserBean bean) {
        // Reset before any request so that callbacks from this load count from zero after a
        // refresh.
        imageLoaded = 0;
        if ((!bean.getCardFrontImage().isEmpty()) &&
                (!bean.getCardBackImage().isEmpty())) {
            backImage.setVisibility(View.VISIBLE);
            imageCount = 2;
            isMultiImage = true;
            Picasso.with(context).load(bean.getCardFrontImage())
                    .placeholder(R.drawable.default_image).
                    memoryPolicy(MemoryPolicy.NO_CACHE).
                    networkPolicy(NetworkPolicy.NO_CACHE).
                    error(R.drawable.default_image).
                    into(frontImage, new PicassoCallback());
            Picasso.with(context).load(bean.getCardBackImage())
                    .placeholder(R.drawable.default_image)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .error(R.drawable.default_image).into(backImage, new PicassoCallback());
        } else {
            imageCount = 1;
            Picasso.with(context).load(bean.getCardFrontImage()).
                    placeholder(R.drawable.default_image).
                    error(R.drawable.default_image).
                    into(frontImage, new PicassoCallback());
        }
    }

    /**
     * This counts successful loads across the shared imageLoaded field. The progress bar is hidden
     * once the count equals imageCount, or when a load fails. The flip timer starts only after both
     * sides of a two-sided card have loaded.
     */
    class PicassoCallback implements Callback {
        @Override
        public void onSuccess() {
            imageLoaded++;
            if (imageLoaded == imageCount) {
                webProgress.setVisibility(View.GONE);
                if(imageCount==2) {
                    startAnimateTimer();
                }
            }
        }

        @Override
        public void onError() {
            // A failed side never increments imageLoaded, so a two-sided card with one failure
            // never reaches 2 and its flip timer never starts.
            webProgress.setVisibility(View.GONE);
        }
    }

    /**
     * First tick after 1000 ms, then every 5000 ms. The tick runs on the Timer's own thread, so
     * the view changes are posted to the UI thread. Trace: isFirstFlip false shows the back and
     * becomes true; the next tick shows the front and becomes false.
     */
    private void startAnimateTimer() {
        animateTimer = new Timer();
        animateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFirstFlip) {
                            frontImage.setVisibility(View.VISIBLE);
                            backImage.setVisibility(View.INVISIBLE);
                        } else {
                            frontImage.setVisibility(View.INVISIBLE);
                            backImage.setVisibility(View.VISIBLE);
                        }
                        isFirstFlip = !isFirstFlip;
                    }
                });
            }
        }, 1000, 5000);
    }

    private void stopAnimateTimer() {
        if (animateTimer != null) {
            // cancel stops further ticks and purge drops the cancelled task from the queue; the
            // field keeps the cancelled Timer until a new one replaces it.
            animateTimer.cancel();
            animateTimer.purge();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isMultiImage) {
            // isMultiImage gates the stop, since only two-sided cards ever create the timer.
            stopAnimateTimer();
        }
    }

    @Override
    public void onPermissionGranted(int resultCode) {
        // Only RESULT_OK places the call.
        if(resultCode == Activity.RESULT_OK) {
            // Dials only the primary contact number, not the extra numbers shown in the view.
            inviteUtility.sendCallIntent(userBean.getContactNumber());
        }
    }

    /**
     * Passed to SyncUtility in loadWebView; each callback hides the spinner it was given, which
     * here is webProgress.
     */
    class WebLoadCallback implements SyncUtility.LoadCallBack {

        ProgressBar progressBar;

        public WebLoadCallback(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onLoadSuccess() {
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Once SyncUtility has captured the rendered template to a file, that file replaces the
         * WebView on the front image view.
         */
        @Override
        public void onImageCaptured(final UserBean userBean) {
            if (userBean.templateImage != null) {
                frontImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                Picasso.with(context).load("file://" + userBean.templateImage).
                        placeholder(R.drawable.default_image).
                        into(frontImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                                // The path is saved to the database and the WebView hidden only
                                // after the image has displayed, so a failed load leaves the
                                // WebView render on screen.
                                dbHandler.updateImageUrl(userBean.getUserId(), userBean.templateImage);
                                webView.setVisibility(View.GONE);
                            }
                            @Override
                            public void onError() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
            }
        }
        @Override
        public void onpageLoadFailed(int code) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a progress dialog and sends user_id and cont_id as POST form fields; the callback
     * always hides the dialog first. A transport error gives a connection toast. A body that is
     * not JSON, or has no "error" key, raises JSONException and gives a network toast. "error"
     * true shows nothing.
     */
    private void makeDeleteContactRequest(final String uid, final String cid) {
        ((SecondLevelActivity)context).showProgress("Deleting ...");
        Ion.with(context)
                .load("https://api.example/viscards/v1/deleteContact.php")
                .setBodyParameter("user_id", uid)
                .setBodyParameter("cont_id", cid)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        ((SecondLevelActivity)context).hideDialog();
                        if (e != null) {
                            ToastUtil.showShortToast(context, "Connection error");
                        } else {
                            try {
                                JSONObject job = new JSONObject(result);
                                if (!job.getBoolean("error")) {
                                    ToastUtil.showShortToast(context, "Card deleted");
                                    // The local row and file are removed before the activity
                                    // finishes; the broadcast carries this fragment's position
                                    // under "position".
                                    deleteUserEntry(cid);
                                    Intent intent = new Intent();
                                    intent.putExtra("position", position);
                                    intent.setAction("CARD_DELETE_ACTION");
                                    context.sendBroadcast(intent);
                                    context.finish();
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                ToastUtil.showShortToast(context, "Network error");
                            }
                        }
                    }
                });
    }

    /**
     * Receives the contact id, not the signed-in user's id, and also deletes the current bean's
     * template file when it exists. Exceptions are only logged, so the caller's success flow still
     * runs.
     */
    private void deleteUserEntry(String userId) {
        try {
            dbHandler.deleteUserFromdb(userId);
            if (userBean.templateImage != null && !userBean.templateImage.equals("")) {
                File templateFile = new File(userBean.templateImage);
                if (templateFile.exists()) {
                    templateFile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onSelection(View view, int result, String id) {
        // Only result 1 starts the delete; the view and id arguments are unused. The signed-in
        // user's id comes from the "uid" preference, default "", and the contact id from the shown
        // bean.
        if (result == 1) {
            String uid = wrapper.getPreferences().getString("uid", "");
            makeDeleteContactRequest(uid, userBean.getUserId());
        }
    }
}
