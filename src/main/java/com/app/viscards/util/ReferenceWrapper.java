/*
 * Holds app-wide shared objects behind one lazily created instance: the preferences store, two
 * cached fonts, the current user and referral beans, a recent bitmap, the card list and the app's
 * data directory. Callers obtain it through getInstance and then read or replace the shared state,
 * which lives for the life of the process.
 */
package com.app.viscards.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Environment;

import com.app.viscards.model.ReferralBean;
import com.app.viscards.model.UserBean;

import java.io.File;
import java.util.ArrayList;

public class ReferenceWrapper {

	/**
	 * Public and not initialised here, so it stays null until some caller assigns it.
	 */
	public ArrayList<UserBean> completeCardsList;
	
	private static ReferenceWrapper wrapper;
	private SharedPreferences preferences;
	private Typeface boldFont,regularFont;
	private Context context;
	private UserBean currentUserBean;
	private ReferralBean currentReferralBean;
	private Bitmap recentBitmap;
	/*
	 *  Constructor
	 */

	private ReferenceWrapper(Context context){
		this.context=context;
	}

	/**
	 * static method for getting the ReferenceWrapper instance
	 * @param context
	 * @return
	 */
	
	public static ReferenceWrapper getInstance(Context context){

		// Only the first caller's context is kept; contexts passed on later calls are ignored.
		// Creation is not synchronised.
		if(wrapper == null){
			wrapper = new ReferenceWrapper(context);
		}
		
		return wrapper;
	}

	/**
	 * Get shared preferences used for whole application
	 * @return Shared Preference object
	 */
	
	public SharedPreferences getPreferences(){
		// The preferences file "app_pref" is opened on first use and reused after.
		if(preferences == null){
			preferences = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE);
		}
		return preferences;
	}
	
	public Typeface getRegularFont(){
		// Fonts are loaded from assets once and cached, so repeated calls share one Typeface
		// object.
		if(regularFont == null)
			regularFont = Typeface.createFromAsset(context.getAssets(), "SEGOEUI.TTF");
		return regularFont;
	}

	public Typeface getBoldFont(){
		if(boldFont == null)
			boldFont = Typeface.createFromAsset(context.getAssets(), "SEGUISB.TTF");
		return boldFont;
	}

	/*
	 * 
	 * Getters and Setters
	 */
	
	public UserBean getCurrentUserBean() {
		return currentUserBean;
	}

	public void setCurrentUserBean(UserBean currentUserBean) {
		this.currentUserBean = currentUserBean;
	}

	public Bitmap getRecentBitmap() {
		return recentBitmap;
	}

	public void setRecentBitmap(Bitmap recentBitmap) {
		this.recentBitmap = recentBitmap;
	}

	public ReferralBean getCurrentReferralBean() {
		return currentReferralBean;
	}

	public void setCurrentReferralBean(ReferralBean currentReferralBean) {
		this.currentReferralBean = currentReferralBean;
	}
	
	
	
	/**
	 * Application data used by application
	 * @return
	 */
	
	public File getBaseUrl() {
		
		// Picks a base directory under external storage when it is mounted and under the internal
		// files directory otherwise, both ending in Android/data/<package name>/ViscardData.
		File ViscardDirectory = null;
		
		String extStorageAppBasePath = null;
		
		String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        
	        extStorageAppBasePath = new File(Environment.getExternalStorageDirectory() + File.separator + "Android"
					+ File.separator + "data"+"/"+context.getPackageName()).getPath() + File.separator;
	        
	        ViscardDirectory = new File (extStorageAppBasePath+"/"+"ViscardData");
	        
	        // mkdirs is called without checking its result, so the returned File may point at a
	        // directory that could not be created.
	        if(!ViscardDirectory.exists())
	        	ViscardDirectory.mkdirs();
	        
	    } else {
	    	extStorageAppBasePath = new File(context.getFilesDir() + File.separator + "Android"
					+ File.separator + "data"+"/"+context.getPackageName()).getPath() + File.separator;
	    	
	    	ViscardDirectory = new File (extStorageAppBasePath +"/"+"ViscardData");
	        
	        if(!ViscardDirectory.exists()){
	        	ViscardDirectory.mkdirs();
	        }
	    }
		return ViscardDirectory;
	}
}
