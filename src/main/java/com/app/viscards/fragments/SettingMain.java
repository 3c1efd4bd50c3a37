/*
 * Builds the settings screen. Two switches mirror SharedPreferences flags, and a set of rows
 * either open detail fragments in settingContainer or show hint dialogs. A sync row starts a
 * contact fetch, and contacts delivered to onSuccess are posted to the server by syncContacts. The
 * host activity and preferences cached in onCreateView are used by every later click and callback,
 * so onCreateView must run before any of them. The host is cast to both StackChangeListener and
 * SecondLevelActivity, so it must implement both or those calls throw ClassCastException.
 */
package com.app.viscards.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.app.viscards.R;
import com.app.viscards.SecondLevelActivity;
import com.app.viscards.callbacks.StackChangeListener;
import com.app.viscards.util.Checker;
import com.app.viscards.util.FetchContacts;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ToastUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingMain extends Fragment implements View.OnClickListener,FetchContacts.OnContactFetchListener{
	
	/**
	 * Shared holder that supplies the fonts and SharedPreferences used here; set once in
	 * onCreateView.
	 */
	private ReferenceWrapper wrapper;
	/**
	 * Host activity cached in onCreateView so the network and fetch callbacks can reach it without
	 * calling getActivity() again.
	 */
	private FragmentActivity activity;
	private Switch notifySwitch,syncSwitch;
	private SharedPreferences preferences;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.setting_main, null);		
		wrapper=ReferenceWrapper.getInstance(getActivity());
		activity=getActivity();
		notifySwitch=(Switch) view.findViewById(R.id.notificationSwitch);
		syncSwitch=(Switch) view.findViewById(R.id.autoSyncSwitch);
		initFonts(view);
		view.findViewById(R.id.privatePolicyButton).setOnClickListener(this);
		view.findViewById(R.id.termsButton).setOnClickListener(this);
		view.findViewById(R.id.aboutUSButton).setOnClickListener(this);
		view.findViewById(R.id.contactUSButton).setOnClickListener(this);
		view.findViewById(R.id.helpButton).setOnClickListener(this);
		view.findViewById(R.id.syncContactTxt).setOnClickListener(this);
		view.findViewById(R.id.changePassButton).setOnClickListener(this);
		view.findViewById(R.id.autoSyncQueTxt).setOnClickListener(this);
		view.findViewById(R.id.manualSyncQueTxt).setOnClickListener(this);
		preferences=wrapper.getPreferences();
		// The notification switch shows the inverse of is_notify_off, so a missing key (default
		// false) shows notifications as on, while auto sync defaults to off.
		notifySwitch.setChecked(!preferences.getBoolean("is_notify_off", false));
		syncSwitch.setChecked(preferences.getBoolean("auto_sync_contacts", false));
		notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores the inverse of the switch state: turning the switch on writes
				// is_notify_off=false. commit() writes to disk before returning, so the flag is
				// saved at once.
				preferences.edit().putBoolean("is_notify_off", !isChecked).commit();
			}
		});
		
		syncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unlike the notification flag, auto_sync_contacts is stored as the switch state
				// itself, so on means true.
				preferences.edit().putBoolean("auto_sync_contacts", isChecked).commit();
			}
		});
		return view;
	}
	
	
	@Override
	public void onStart() {
		// Runs on every start, including a return from a detail fragment on the back stack, so the
		// header is reset to this screen's title each time.
		super.onStart();
		((StackChangeListener)getActivity()).setHeader("Settings");	
	}
	/**
	 * Applies the wrapper's regular font to every label and tappable text view in the inflated
	 * settings layout.
	 */
	private void initFonts(View v){
		Typeface typeface=wrapper.getRegularFont();
		((TextView)v.findViewById(R.id.policytxt)).setTypeface(typeface);
		((TextView)v.findViewById(R.id.notifyTxt)).setTypeface(typeface);
		((TextView)v.findViewById(R.id.termstxt)).setTypeface(typeface);
		((TextView)v.findViewById(R.id.aboutUStxt)).setTypeface(typeface);
		((TextView)v.findViewById(R.id.contacttxt)).setTypeface(typeface);
		((TextView)v.findViewById(R.id.helptxt)).setTypeface(typeface);
		((TextView)v.findViewById(R.id.autoSynctxt)).setTypeface(typeface);
		((TextView)v.findViewById(R.id.syncContactTxt)).setTypeface(typeface);
		((TextView)v.findViewById(R.id.changePasstxt)).setTypeface(typeface);
		((TextView)v.findViewById(R.id.autoSyncQueTxt)).setTypeface(typeface);
		((TextView)v.findViewById(R.id.manualSyncQueTxt)).setTypeface(typeface);
		
		

	}
	/**
	 * Shows a string resource in an untitled dialog that Back cannot cancel, so only OK closes it.
	 * The no-title feature is requested after create() but before show(), while the window's
	 * features can still be set.
	 */
	private void showHint(int id){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setMessage(id)
				.setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = alertDialogBuilder.create();
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alert.show();
	}
	
	
	@Override
	public void onClick(View v) {
		
		// Detail rows replace the contents of settingContainer and add the transaction to the back
		// stack under this fragment's toString(), so Back returns to the settings.
		// PolicyAndTermFragment serves policy, terms, about and help, with a different key string
		// passed for each.
		switch (v.getId()) {
		case R.id.privatePolicyButton:
			Fragment privatePolicy=new PolicyAndTermFragment("policy");
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.settingContainer, privatePolicy).addToBackStack(toString()).commit();
			break;
			
		case R.id.termsButton:
				Fragment termCondition=new PolicyAndTermFragment("term");
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.settingContainer, termCondition).addToBackStack(toString()).commit();
				break;
				
		case R.id.aboutUSButton:
				Fragment aboutUs=new PolicyAndTermFragment("about");
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.settingContainer, aboutUs).addToBackStack(toString()).commit();
				break;
		case R.id.contactUSButton:
			Fragment contactus=new ContactUsFragment();
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.settingContainer, contactus).addToBackStack(toString()).commit();			
			break;
		
		case R.id.helpButton:
			Fragment help=new PolicyAndTermFragment("help");
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.settingContainer, help).addToBackStack(toString()).commit();
			break;
			
		case R.id.autoSyncQueTxt:
			showHint(R.string.sync_to_cloud_desc);
			break;
		case R.id.syncContactTxt:
			((SecondLevelActivity)activity).showProgress("Syncing contacts...");
			new FetchContacts(activity, null).execute();
			break;
		case R.id.manualSyncQueTxt:
			showHint(R.string.sync_contacts_tag);
			break;
		case R.id.changePassButton:
			Fragment changePass=new ChangePassFragment();
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.settingContainer, changePass).addToBackStack(toString()).commit();
			break;

		default:
			break;
		}
	}
	/**
	 * Posts the phone number and the contact string as form fields, with a 25-second timeout. The
	 * callback hides the progress dialog first and treats any transport exception as a connection
	 * error. On a response, status 1 stores syncStatus=true and error 0 shows the success toast.
	 * The two fields are checked separately, so if error is missing, syncStatus may already be
	 * stored before the JSONException branch runs.
	 */
	private void syncContacts(final String userNumber,final String contacts){
        Ion.with(activity).load("https://backend.example/viscards/v1/addContacts.php").setTimeout(25*1000)
        .setBodyParameter("phone", userNumber)
        .setBodyParameter("contacts", contacts)
        .asString().setCallback(new FutureCallback<String>() {
			
			@Override
			public void onCompleted(Exception arg0, String arg1) {
				((SecondLevelActivity)activity).hideDialog();
				if(arg0!=null){
				   ToastUtil.showShortToast(activity, "Connection  error");
				}else{
				try {
					JSONObject jsonObject=new JSONObject(arg1);
					int status=jsonObject.getInt("status");
					if(status==1){
						preferences.edit().putBoolean("syncStatus", true).commit();
					}
					  int error=jsonObject.getInt("error");
					
					if(error==0){
						ToastUtil.showShortToast(activity, "Contacts synced successfully");						
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showShortToast(activity, "Network error");
				}
				}
					
			
			}
		});
        
    }


	@Override
	public void onSuccess(final String contacts) {
		// Posts to the UI thread because the toasts, the dialog and the request below all touch
		// the UI; runOnUiThread runs the block at once if already on that thread.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// Null or empty contacts, or no connection, end the sync here and close the
				// dialog; otherwise syncContacts closes it when the request completes. A missing
				// p_number is sent as an empty string.
				if(contacts!=null&&!contacts.isEmpty()){
					if(Checker.isConnection(activity)){
						String userNumber=wrapper.getPreferences().getString("p_number", "");
						syncContacts(userNumber, contacts);				
					}else{
						 ToastUtil.showShortToast(activity, "No internet connection");
					     ((SecondLevelActivity)activity).hideDialog();
					}
					}else{
						((SecondLevelActivity)activity).hideDialog();
					}
				
				
				
			}
		});
			
	}

}
