/*
 * Shows the user's referral figures and lets them send an invite text through four channels. The
 * figures come from the referral bean cached in ReferenceWrapper if there is one; otherwise the
 * stored phone number is posted to the referral detail endpoint, and a good reply is parsed,
 * cached and shown. Failures show a tappable error line that retries. The invite text is read from
 * ReferralSingleton's inviteString. After each share the fragment records a made referral with the
 * server, which clears the cached bean when that call succeeds, and asks the singleton for a fresh
 * referral URL.
 */
package com.app.viscards.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.viscards.R;
import com.app.viscards.SecondLevelActivity;
import com.app.viscards.model.ReferralBean;
import com.app.viscards.util.Checker;
import com.app.viscards.util.ParseJson;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ReferralSingleton;
import com.app.viscards.util.ToastUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteFragment extends Fragment implements View.OnClickListener {
	private Activity activity;
	private TextView refMadeTxt,refSuccessTxt,refRemainTxt ,errorTxt;
	private ReferenceWrapper wrapper;
	private String inviteString ,userId,userNumber;
	private ReferralSingleton singleton;
	private LinearLayout parentLayout;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.invite_fragment, null);
		activity = getActivity();
		wrapper = ReferenceWrapper.getInstance(activity);
		// Both values fall back to empty strings when missing and are then sent to the server as
		// they are.
		userNumber = wrapper.getPreferences().getString("p_number", "");
		userId = wrapper.getPreferences().getString("uid", "");
		singleton = ReferralSingleton.getSingleton();
		singleton.getRefferalUrl(activity, userId);
		
		view.findViewById(R.id.invitewhatsApp).setOnClickListener(this);
		view.findViewById(R.id.inviteMail).setOnClickListener(this);
		view.findViewById(R.id.inviteSms).setOnClickListener(this);
		view.findViewById(R.id.inviteOthers).setOnClickListener(this);
		refMadeTxt= (TextView) view.findViewById(R.id.refMadeTxt);
		refSuccessTxt = (TextView) view.findViewById(R.id.successRefTxt);
		refRemainTxt = (TextView) view.findViewById(R.id.remainRefTxt);
		errorTxt = (TextView) view.findViewById(R.id.errorTextView);
		parentLayout = (LinearLayout) view.findViewById(R.id.referalParentLayout);
		// The error line doubles as a retry button: onClick hides it and runs the lookup again.
		errorTxt.setOnClickListener(this);
		
		initFonts(view);
		getRecentReferals();
		return view;
	}
	
	/**
	 * Cache first, then network, then an offline message; only the network path shows a progress
	 * dialog, which the request callback hides.
	 */
	private void getRecentReferals(){
		if (wrapper.getCurrentReferralBean() != null) {
			setRefferalDetails(wrapper.getCurrentReferralBean());
		}else if(Checker.isConnection(activity)){
			((SecondLevelActivity)activity).showProgress("Loading...");
			getRecentReferals(userNumber);
		}else{
			ToastUtil.showShortToast(activity, "No internet connection");
			errorTxt.setText("No internet connection ! Tap here to try again");
			errorTxt.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The stats layout is made visible only here, so it appears once a bean has been obtained from
	 * the cache or the server.
	 */
	private void setRefferalDetails(ReferralBean referralBean){
		parentLayout.setVisibility(View.VISIBLE);
		refMadeTxt.setText(referralBean.referalMade);
		refSuccessTxt.setText(referralBean.successfulReferal);
		refRemainTxt.setText(referralBean.remainingPoints);
	}
	
	private void initFonts(View view){
		Typeface bold = wrapper.getBoldFont();
		Typeface regular = wrapper.getRegularFont();
		
		((TextView) view.findViewById(R.id.inviteFriendsTxt)).setTypeface(bold);
		((TextView) view.findViewById(R.id.whatsAppTxt)).setTypeface(bold);
		((TextView) view.findViewById(R.id.mailTxt)).setTypeface(bold);
		((TextView) view.findViewById(R.id.smsTxt)).setTypeface(bold);
		((TextView) view.findViewById(R.id.otherTxt)).setTypeface(bold);
		
		((TextView) view.findViewById(R.id.referalMadeNameTxt)).setTypeface(regular);
		((TextView) view.findViewById(R.id.succesfulRefNameTxt)).setTypeface(regular);
		((TextView) view.findViewById(R.id.remainRefNameTxt)).setTypeface(regular);
		
		refMadeTxt.setTypeface(regular);
		refRemainTxt.setTypeface(regular);
		refSuccessTxt.setTypeface(regular);
		errorTxt.setTypeface(regular);
	}
	
	
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.errorTextView :
			errorTxt.setVisibility(View.GONE);
			getRecentReferals();
			break;
		case R.id.invitewhatsApp ://whatsapp
			// Each invite button re-reads inviteString from the singleton at tap time, so text
			// that arrives after the screen opened is still used; while it is null the tap is
			// ignored with no message.
			inviteString = singleton.inviteString;
			if (inviteString != null) {
				inviteVia(userId, "whatsapp");
			}
			break;
		case R.id.inviteMail ://mail
			inviteString = singleton.inviteString;
			if (inviteString != null) {
				inviteVia(userId, "mail");
			}
			break;
		case R.id.inviteSms ://sms
			inviteString = singleton.inviteString;
			if (inviteString != null) {
				inviteVia(userId, "sms");
			}
			break;
		case R.id.inviteOthers ://other
			inviteString = singleton.inviteString;
			if (inviteString != null) {
				inviteVia(userId, "all");
			}
			break;
		}
	}
	
	// hit webserver for getting user recent referals made and success on
    // basis of other referals
    private void getRecentReferals(String userPhone) {
    	// Posted with Ion with a 25 second timeout; the callback runs once with either an error or
    	// the response body.
    	String url = "https://api.example/viscards/v1/referalDetail.php";
    	Ion.with(activity)
    	  .load(url)
    	.setTimeout(25000)
    	.setBodyParameter("phone", userPhone)
    	.asString()
    	.setCallback(new FutureCallback<String>() {
    				
    				@Override
    				public void onCompleted(Exception error, String result) {
    					((SecondLevelActivity)activity).hideDialog();
    					if (error != null) {
    						ToastUtil.showShortToast(activity, "Connection error");
    						errorTxt.setText("Connection Error! Tap here to load again ");
    						errorTxt.setVisibility(View.VISIBLE);
    						return;
    					}else{
    						try {
								ReferralBean referralBean = ParseJson.parseRefferalDetails(result);
								// A null bean from the parser neither updates the screen nor shows
								// an error, so the screen stays as it was.
								if(referralBean !=null){
									wrapper.setCurrentReferralBean(referralBean);
									setRefferalDetails(referralBean);
								}
									
							} catch (JSONException e) {
									// A malformed reply is treated like a network failure and
									// shows the same tappable retry line.
									e.printStackTrace();
									ToastUtil.showShortToast(activity, "Network error");
									errorTxt.setText("Network error ! Tap here to load again");
									errorTxt.setVisibility(View.VISIBLE);
								}
								
    							}
    						}
    					});
    }
    
	private void hitReferalMade(String userId) {

		String url = "https://api.example/viscards/v1/referal.php";
		
		Ion.with(activity)
			.load(url)
			.setTimeout(25000)
			.setBodyParameter("userId", userId)
			.setBodyParameter("type", "referal_made")
			.setBodyParameter("point", "")
			.asString()
			.setCallback(new FutureCallback<String>() {
							
					@Override
					public void onCompleted(Exception error, String result) {
						try {
							if (error == null) {
								JSONObject jsonObject = new JSONObject(result);
								// When the reply's "error" flag is true nothing happens; a missing
								// key or invalid JSON raises JSONException, which is only printed.
								if (jsonObject.getBoolean("error")) {
									//referal fail
								} else {
									// Dropping the cached bean makes the next getRecentReferals
									// fetch fresh figures that include this referral.
									wrapper.setCurrentReferralBean(null); 
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 * via is one of the four literals passed from onClick; any other value does nothing. In every
	 * branch the referral is recorded and a new URL requested only after startActivity returns
	 * without throwing, so a missing target app records nothing.
	 */
	public void inviteVia(String userId, String via) {
        Intent sendIntent = new Intent();
        if (via.equals("all")) {
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, inviteString);
            sendIntent.setType("text/plain");
            // A chooser lets the user pick any app that accepts plain text, so this branch has no
            // not-found handling.
            activity.startActivity(Intent.createChooser(sendIntent, "Share using ..."));
            hitReferalMade(userId);
            singleton.getRefferalUrl(activity, userId);
        } else if (via.equals("whatsapp")) {
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // Restricting the intent to a single package makes startActivity throw
            // ActivityNotFoundException when that app is not installed, and the catch turns this
            // into a toast.
            sendIntent.setPackage("com.whatsapp");
            sendIntent.putExtra(Intent.EXTRA_TEXT, inviteString);
            try {
                activity.startActivity(sendIntent);
                hitReferalMade(userId);
                singleton.getRefferalUrl(activity, userId);
            } catch (ActivityNotFoundException ex) {
                ToastUtil.showShortToast(activity, "Whats app is not installed");
            }
        } else if (via.equals("sms")) {
        	// Opens a messaging compose screen with the invite as the message body; if no app
        	// handles it, the exception is only printed.
        	Intent smsIntent = new Intent(Intent.ACTION_VIEW);
            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("address", " ");
            smsIntent.putExtra("sms_body", inviteString);
            try {
            	activity.startActivity(smsIntent);
            	hitReferalMade(userId);
            	singleton.getRefferalUrl(activity, userId);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        } else if (via.equals("mail")) {
            // A mailto URI with a blank recipient leaves the address for the user to fill in, and
            // ACTION_SENDTO limits the chooser to mail apps.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", " ", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Invite to use Viscards");
            emailIntent.putExtra(Intent.EXTRA_TEXT, inviteString);
            try {
            	activity.startActivity(Intent.createChooser(emailIntent, "Send email Via"));
            	hitReferalMade(userId);
            	singleton.getRefferalUrl(activity, userId);
            } catch (Exception e) {
            	ToastUtil.showShortToast(activity, "No email application installed on your device");
            }
        }
    }
}
