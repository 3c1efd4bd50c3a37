/*
 * Launchers for sharing and contacting: each method builds one implicit intent and starts it from
 * the activity given at construction. Only the WhatsApp method catches a missing handler; the
 * others let ActivityNotFoundException reach the caller, though the two that go through a chooser
 * always find the chooser.
 */
package com.app.viscards.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class InviteUtility {

	private Activity activity;

	public InviteUtility(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @return false when WhatsApp can't take the message
	 */
	public boolean sendWhatsAppIntent(String message) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// setPackage limits the send to that one app, so it fails instead of offering other apps.
		intent.setPackage("com.whatsapp");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public void sendMailIntent(String content, String address) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
		intent.putExtra(Intent.EXTRA_TEXT, content);
		activity.startActivity(Intent.createChooser(intent, "Send email Via"));
	}

	public void sendSmsIntent(String message, String number) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
		// sms_body is the extra that messaging apps read for the prefilled text.
		intent.putExtra("sms_body", message);
		activity.startActivity(intent);
	}

	public void sendShareIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		activity.startActivity(Intent.createChooser(intent, "Share using ..."));
	}

	public void sendCallIntent(String number) {
		// ACTION_CALL dials at once and needs the CALL_PHONE permission; without it startActivity
		// throws SecurityException.
		activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
	}
}
