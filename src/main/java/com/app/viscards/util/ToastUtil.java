/*
 * Static helpers that show a short or long toast from either a plain string or a string resource
 * id.
 */
package com.app.viscards.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	/*
	 * 
	 *show short toast by passing string
	 */
	
	public static void showShortToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

	}

	public static void showLongToast(Context context, String mString) {
		Toast.makeText(context, mString, Toast.LENGTH_LONG).show();
	}

	

	/**
	 * The int overloads take a string resource id, not a number to display.
	 */
	public static void showShortToast(Context context, int id) {
		Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, int id) {
		Toast.makeText(context, id, Toast.LENGTH_LONG).show();
	}

}
