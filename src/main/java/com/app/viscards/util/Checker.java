package com.app.viscards.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

public class Checker {

	public static boolean isConnection(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * A password must hold at least one letter and one digit; callers check the length.
	 */
	public static boolean isPasswordValid(String password) {
		return password.matches(".*[a-zA-Z].*") && password.matches(".*\\d.*");
	}
}
