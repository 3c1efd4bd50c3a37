/*
 * Shows the user's referral counts and points, and lets them redeem points for extra card slots or
 * premium status. The referral details come from the ReferralBean cached in ReferenceWrapper when
 * present; otherwise they are fetched from the server and then cached, so later openings make no
 * request. A redeem is checked against the remaining points shown on screen and then sent to the
 * server. On success, resetRemaining updates the cached bean, the preferences and a broadcast,
 * then finishes the host activity. Load failures show a tappable error text that retries the load.
 */
package com.app.viscards.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.viscards.R;
import com.app.viscards.SecondLevelActivity;
import com.app.viscards.model.ReferralBean;
import com.app.viscards.util.Checker;
import com.app.viscards.util.ParseJson;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ToastUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletFragment extends Fragment implements View.OnClickListener{
	
	
	private Activity activity;
	private ReferenceWrapper wrapper;
	/**
	 * errorTxt doubles as the retry button: it is shown on load failures, and tapping it reloads.
	 */
	private TextView refMadeTxt,refSuccessTxt,refPointsTxt,remainPointsTxt,errorTxt;
	private LinearLayout parentLayout;
	private EditText redeemEditText;
	/**
	 * Read once from preferences in onCreateView; each is an empty string if not stored.
	 */
	private String userNumber,userId;
	

	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {				
		View view=inflater.inflate(R.layout.wallet_layout, null);
		activity=getActivity();
		wrapper=ReferenceWrapper.getInstance(activity);
		redeemEditText=(EditText) view.findViewById(R.id.redeemEditext);
		refMadeTxt=(TextView) view.findViewById(R.id.refMadeTxt);
		refSuccessTxt=(TextView) view.findViewById(R.id.successRefTxt);
		remainPointsTxt=(TextView) view.findViewById(R.id.remainRefTxt);
		refPointsTxt=(TextView) view.findViewById(R.id.reffPointsTxt);
		errorTxt=(TextView) view.findViewById(R.id.errorTxt);
		errorTxt.setOnClickListener(this);
		parentLayout=(LinearLayout) view.findViewById(R.id.walletParent);
		userNumber=wrapper.getPreferences().getString("p_number", "");
		userId=wrapper.getPreferences().getString("uid", "");
		initFonts(view);
		// Called after the views are found and fonts set, because a cached bean fills the text
		// views immediately.
		getRecentReferals();
		view.findViewById(R.id.redeemButton).setOnClickListener(this);
		return view;
	}
	
	
	/**
	 * Prefers the cached bean, so reopening the wallet makes no request. Only when nothing is
	 * cached and a connection exists is progress shown and the server queried; otherwise the error
	 * text is shown as a retry target.
	 */
	private void getRecentReferals(){		
		if(wrapper.getCurrentReferralBean()!=null){
			setRefferalDetails(wrapper.getCurrentReferralBean());
		}else{
			if(Checker.isConnection(activity)){
				((SecondLevelActivity)activity).showProgress("Loading...");
				getRecentReferals(userNumber);
			}else{
				ToastUtil.showShortToast(activity, "No internet connection");	
				errorTxt.setText("No internet connection ! Tap here to try again");
				errorTxt.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Makes the content visible and copies the bean's string fields into the views. onClick later
	 * parses remainPointsTxt as an int, so that field is expected to hold a whole number.
	 */
	private void setRefferalDetails(ReferralBean referralBean){
		parentLayout.setVisibility(View.VISIBLE);
		refMadeTxt.setText(referralBean.referalMade);
		refSuccessTxt.setText(referralBean.successfulReferal);
		refPointsTxt.setText(referralBean.totalPoints);
		remainPointsTxt.setText(referralBean.remainingPoints);
	}
	private void initFonts(View view){
		Typeface boldFont=wrapper.getBoldFont();
		Typeface regularFont=wrapper.getRegularFont();
		((TextView)view.findViewById(R.id.walletHeader)).setTypeface(boldFont);
		((TextView)view.findViewById(R.id.reffPointsNameTxt)).setTypeface(regularFont);
		((TextView)view.findViewById(R.id.referalMadeNameTxt)).setTypeface(regularFont);
		((TextView)view.findViewById(R.id.succesfulRefNameTxt)).setTypeface(regularFont);
		((TextView)view.findViewById(R.id.remainRefNameTxt)).setTypeface(regularFont);
		((Button)view.findViewById(R.id.redeemButton)).setTypeface(boldFont);
		refMadeTxt.setTypeface(regularFont);
		remainPointsTxt.setTypeface(regularFont);
		refPointsTxt.setTypeface(regularFont);
		refSuccessTxt.setTypeface(regularFont);
		errorTxt.setTypeface(regularFont);

	}
	

	/**
	 * Overload that performs the request. The callback hides the dialog first; a parsed non-null
	 * bean is cached in the wrapper and then shown. A null bean leaves the screen unchanged and
	 * shows no error text.
	 */
	private void getRecentReferals(String userPhone){
		
		Ion.with(activity).load("https://backend.example/viscards/v1/referalDetail.php").setTimeout(25*1000)
		.setBodyParameter("phone", userPhone)
		.asString().setCallback(new FutureCallback<String>() {
			
			@Override
			public void onCompleted(Exception arg0, String arg1) {
				((SecondLevelActivity)activity).hideDialog();
				if(arg0!=null){
					ToastUtil.showShortToast(activity, "Connection error");
					errorTxt.setText("Connection Error! Tap here to load again. ");
					errorTxt.setVisibility(View.VISIBLE);
				}else{
					try {
						ReferralBean bean=ParseJson.parseRefferalDetails(arg1);
						if(bean!=null){
							wrapper.setCurrentReferralBean(bean);
							setRefferalDetails(bean);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtil.showShortToast(activity, "Network error");
						errorTxt.setText("Network error ! Tap here to load again.");
						errorTxt.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		
	}
	
	/**
	 * Sends the redeem with the point count as a decimal string. The response's error flag must be
	 * false. Result 1 means premium; result 0 means card slots at two per point, so 5 points gives
	 * 10 slots. Any other result does nothing beyond hiding the dialog.
	 */
	private void sendRedeemRequest(String user_id,final int points){
		Ion.with(activity).load("https://backend.example/viscards/v1/referal.php").setTimeout(25*1000)
		.setBodyParameter("userId", user_id)
		.setBodyParameter("type", "referal_redeem")
		.setBodyParameter("point", points+"")
		
		.asString().setCallback(new FutureCallback<String>() {
			
			@Override
			public void onCompleted(Exception arg0, String arg1) {
				((SecondLevelActivity)activity).hideDialog();
				if(arg0!=null){
					ToastUtil.showShortToast(activity, "Connection error");
				}else{
					try {
						JSONObject jsonObject=new JSONObject(arg1);
						if(!jsonObject.getBoolean("error")){
							int mode=jsonObject.getInt("result");
							 if(mode==1){
					    	ToastUtil.showShortToast(activity, "Congratulations You are premium user now");
					     	resetRemaining(points,1);
					     	
							}else if(mode==0){
								ToastUtil.showShortToast(activity, "You have earn "+(points*2)+" card slots");
							    resetRemaining(points,0);

							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtil.showShortToast(activity, "Network error");
					}
				}
			}
		});
		
	}
	private void resetRemaining(int points,int type){
		// Derives the new balance from the cached bean, not from the view. For example, a cached
		// "12" with 5 points redeemed gives "7" in both the view and the bean.
		int remaining_points=Integer.parseInt(wrapper.getCurrentReferralBean().remainingPoints);
		remainPointsTxt.setText((remaining_points-points)+"");
		wrapper.getCurrentReferralBean().setRemainingPoints((remaining_points-points)+"");
		
		if(type==0){
			// each redeemed point is worth two extra card slots
			 String extra_cards=wrapper.getPreferences().getString("extra_cards", "");
			    // A missing or unparsable extra_cards counts as 0. With extra_cards "4" and 5
			    // points, 4 + 10 = 14 is stored.
			    int extra=0;
			    try{
			    if(!extra_cards.isEmpty()){
			    	extra=Integer.parseInt(extra_cards);
			    }
			    }catch(Exception e){
			    	
			    }
			    extra+=(points*2);
			    wrapper.getPreferences().edit().putString("extra_cards", extra+"").commit();
				Intent intent=new Intent();
				intent.putExtra("type", "points");
				intent.putExtra("extra", points*2);
				// Broadcast with action slot_add_action. extra carries only the slots earned by
				// this redeem (points * 2), not the new stored total.
				intent.setAction("slot_add_action");
				activity.sendBroadcast(intent);
	    	    redeemEditText.setText("");
	    	    
		}else{
			// Premium is stored as the string "1" and announced with type premium and no extra.
			wrapper.getPreferences().edit().putString("is_premium_user", "1").commit();
			Intent intent=new Intent();
			intent.putExtra("type", "premium");
			intent.setAction("slot_add_action");
			activity.sendBroadcast(intent);
			redeemEditText.setText("");
			
		}
		// Finishes the host activity after either kind of successful redeem.
		activity.finish();
		
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.redeemButton:
			String txtPoints=redeemEditText.getText().toString();
			// Empty input is rejected before any parsing.
			if(txtPoints.equals("")){
				ToastUtil.showShortToast(activity, "Please enter points to redeem");
			}else{
				// The balance is read from the text view; an empty view counts as 0 and is
				// rejected like a zero balance. With 7 remaining, entering 8 is rejected and 7 is
				// accepted.
				int points=0;
				if(!remainPointsTxt.getText().toString().equals("")){
				   points=Integer.parseInt(remainPointsTxt.getText().toString());
				}
				 if(points==0){
					 ToastUtil.showShortToast(activity, "You don't have enough points to redeem");
					 return ;
				 }
				    int redeemPoints=Integer.parseInt(txtPoints);
				    if(redeemPoints>points){
				    	ToastUtil.showShortToast(activity, "You don't have enough points to redeem");
					    return ;
				    }
				// The keyboard is hidden and progress shown before the request;
				// sendRedeemRequest's callback hides the progress dialog.
				if(Checker.isConnection(activity)){
					 ((SecondLevelActivity)activity).showProgress("Requesting please wait...");
				    ((SecondLevelActivity)activity).hideSoftKeyBoard();
				    sendRedeemRequest(userId, redeemPoints);				    
				    
				}else{
					ToastUtil.showShortToast(activity, "No internet connection");	
				}
			}
			
			break;
		case R.id.errorTxt:
			// Hides the error text and repeats the full load, which uses the cached bean if one
			// exists by then.
			errorTxt.setVisibility(View.GONE);
			getRecentReferals();
			break;
		default:
			break;
		}
	}
	

}
