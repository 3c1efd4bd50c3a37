/*
 * Collects one mobile number per device contact on a background thread and delivers them as one
 * comma-separated string. readContacts walks the contacts in case-insensitive name order, queries
 * each one's phones and builds the string. doInBackground passes the result to the given listener,
 * or, when the listener is null, to the Context cast to OnContactFetchListener.
 */
package com.app.viscards.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

public class FetchContacts extends AsyncTask<Void, Void, Void> {

	private Context activity;

	private OnContactFetchListener listener;

	public FetchContacts(Context context,OnContactFetchListener listener) {
		activity = context;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// onSuccess is called here on the worker thread, not the UI thread, so the receiver must
		// post any view updates itself.
		if(listener==null) ((OnContactFetchListener)activity).onSuccess(readContacts());
		else listener.onSuccess(readContacts());
		return null;
	}

	private String readContacts() {
		StringBuilder contacts = new StringBuilder();
		Cursor cur=null;
		try {
			ContentResolver cr = activity.getContentResolver();
			cur =cr.query(ContactsContract.Contacts.CONTENT_URI, null, null,null,"UPPER("+ContactsContract.Data.DISPLAY_NAME+") ASC");
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
					String phone = null;
					if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
						Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
						if(pCur != null){
							while (pCur.moveToNext()) {
								// Only the first TYPE_MOBILE number is kept; a contact with only
								// other phone types adds nothing.
								if (pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
									phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("\\s", "");
									break;
								}
							}
							pCur.close();	
						}
					}
					// Skips duplicates and numbers of 6 or fewer characters. Wrapping both sides
					// in commas matches whole entries only: with '98765432' already held,
					// '9876543' is not wrongly treated as present.
					if (phone!= null && (","+contacts+",").indexOf(","+phone+",")==-1 && phone.length()>6) {
						if (contacts.toString().isEmpty()) {
							contacts.append(phone.trim());
						}else{contacts.append(","+ phone.trim());}
					}
				}
			}
		}catch (Exception e) {
			// A failure is printed, and the numbers gathered so far are still returned.
			e.printStackTrace();
		}finally{
			if(cur != null){ 
				cur.close();
			}
		}
		return contacts.toString();
	}
	
	public interface OnContactFetchListener{
		void onSuccess(String contacts);
	}
}
