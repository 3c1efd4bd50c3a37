/*
 * A message longer than one SMS arrives as several PDUs, so their bodies are joined in order
 * before the search: parts "Your code is 48" and "2913" give the listener "482913". A body with no
 * digit leaves the listener uncalled. Having no no-argument constructor, the receiver must be
 * created and registered in code.
 */
package com.app.viscards.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an incoming SMS and hands the code in it (its first run of digits) to the activity that
 * made and registered this receiver, whatever context the host hands to onReceive.
 */
public class SmsReceiver extends BroadcastReceiver {

	public interface OnSmsRecieved {
		void onParseCompleted(String message);
	}

	private final OnSmsRecieved listener;

	public SmsReceiver(OnSmsRecieved listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Object[] pdus = (Object[]) bundle.get("pdus");
		StringBuilder body = new StringBuilder();
		for (Object pdu : pdus) {
			// From Android M the format extra (3gpp or 3gpp2) is passed, since the one-argument
			// createFromPdu is deprecated there.
			SmsMessage sms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					? SmsMessage.createFromPdu((byte[]) pdu, bundle.getString("format"))
					: SmsMessage.createFromPdu((byte[]) pdu);
			body.append(sms.getMessageBody());
		}
		Matcher matcher = Pattern.compile("\\d+").matcher(body);
		if (matcher.find())
			listener.onParseCompleted(matcher.group());
	}
}
