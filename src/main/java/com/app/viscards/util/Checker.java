/*
 * Stateless static checks used across screens: network availability, email and password rules, and
 * the password hash.
 */
package com.app.viscards.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Patterns;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Checker {

	public static boolean isConnection(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	public static boolean isEmailValid(String email) {
		// EMAIL_ADDRESS must match the whole string, so leading or trailing spaces fail.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * A password must hold at least one letter and one digit; callers check the length.
	 */
	public static boolean isPasswordValid(String password) {
		// Each regex must match the whole string, hence the .* around it: "abc1" passes, while
		// "abcd", "1234" and an empty string fail.
		return password.matches(".*[a-zA-Z].*") && password.matches(".*\\d.*");
	}

	/**
	 * The form in which the user's password is kept on the device (pref user_pass): a PBKDF2 hash salted with
	 * the user's full phone number, so that a password can be checked without being stored.
	 */
	public static String passwordHash(String phone, String password) {
		try {
			// 10000 iterations give a 256-bit key, 32 bytes, which Base64 without line breaks
			// turns into 44 characters; the same phone and password always give the same hash.
			return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
					new PBEKeySpec(password.toCharArray(), phone.getBytes("UTF-8"), 10000, 256)).getEncoded(), Base64.NO_WRAP);
		} catch (Exception e) {
			// Any failure (no such algorithm, bad encoding) becomes an unchecked exception, so
			// callers never get a null hash.
			throw new IllegalStateException(e);
		}
	}
}
