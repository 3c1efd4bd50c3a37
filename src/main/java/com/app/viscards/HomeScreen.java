/*
 * Loads the user's contact cards from the server and lays them out in a scrolling container. At
 * start-up it either syncs the phone contacts first (pref auto_sync_contacts: FetchContacts
 * reports through onSuccess, which uploads them by syncContacts) or goes straight to getContacts.
 * Every path ends in getContacts, which fetches the cards, stores them through DbHandler, keeps
 * the locally captured template images and rebuilds the views. The one ProgressDialog is shown
 * while a request runs and hidden in its callback.
 */
package com.app.viscards;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.viscards.adapters.ScrollAdapter;
import com.app.viscards.billing.BillingStandIn;
import com.app.viscards.database.DbHandler;
import com.app.viscards.model.UserBean;
import com.app.viscards.util.Checker;
import com.app.viscards.util.Constants;
import com.app.viscards.util.FetchContacts;
import com.app.viscards.util.ParseJson;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ToastUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the cards of the user's contacts, searchable by first name, with the drawer menu.
 */
public class HomeScreen extends FragmentActivity implements FetchContacts.OnContactFetchListener {
	private DrawerLayout drawerLayout;
	private LinearLayout cardContainer;
	/**
	 * Copy of the fetched list that the cards are drawn from; the fetched list object itself is
	 * kept in wrapper.completeCardsList.
	 */
	private ArrayList<UserBean> cardList;
	/**
	 * Null until the first load succeeds, which is why the search watcher checks it.
	 */
	private ScrollAdapter adapter;
	private ReferenceWrapper wrapper;
	private ProgressDialog dialog;
	/**
	 * Height of one card in px, worked out once in onCreate from the screen width.
	 */
	private int cardHeight;

	/**
	 * Any CARD_DELETE_ACTION broadcast reloads every card from the server rather than removing one
	 * view; it is registered in onCreate and unregistered in onDestroy.
	 */
	BroadcastReceiver cardDeleteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			getContacts();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_screen);
		wrapper = ReferenceWrapper.getInstance(this);
		drawerLayout = (DrawerLayout) findViewById(R.id.homeDrawerLayout);
		cardContainer = (LinearLayout) findViewById(R.id.homeCardContainer);
		((TextView) findViewById(R.id.homeHeader)).setTypeface(wrapper.getRegularFont());
		// Cards fill the width less the padding on each side and are 0.59 of that width high: on a
		// 1080 px screen with 32 px padding the width is 1016 and the height (int) 599.44 = 599.
		int padding = getResources().getDimensionPixelSize(R.dimen.card_padding);
		int screenWidth = getResources().getDisplayMetrics().widthPixels - (2 * padding);
		cardHeight = (int) (screenWidth * .59);
		dialog = new ProgressDialog(this);
		// Not cancelable, so the user can't dismiss it while a request is in flight.
		dialog.setCancelable(false);

		findViewById(R.id.homeMenuButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(GravityCompat.START);
			}
		});
		((EditText) findViewById(R.id.homeSearchTxt)).addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (adapter != null) {
					// Filtering by the typed text is left to the adapter; before the first load
					// there is nothing to filter.
					adapter.notifyDataSetChanged(s.toString());
				}
			}
		});
		registerReceiver(cardDeleteReceiver, new IntentFilter("CARD_DELETE_ACTION"));

		if (wrapper.getPreferences().getBoolean("auto_sync_contacts", false)) {
			dialog.setMessage("Syncing contacts...");
			dialog.show();
			new FetchContacts(this, null).execute();
		} else {
			getContacts();
		}
	}

	@Override
	public void onSuccess(final String contacts) {
		// runOnUiThread keeps the dialog and views on the UI thread, whichever thread
		// FetchContacts calls back on.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// An empty contacts string or no network skips the upload and just loads the
				// cards.
				if (!contacts.isEmpty() && Checker.isConnection(HomeScreen.this)) {
					syncContacts(wrapper.getPreferences().getString("p_number", ""), contacts);
				} else {
					getContacts();
				}
			}
		});
	}

	private void syncContacts(String userNumber, String contacts) {
		// Posts the user's number (pref p_number) and the contacts string with a 25 s timeout;
		// only a JSON reply with status 1 sets the pref syncStatus.
		Ion.with(this).load("https://backend.example/viscards/v1/addContacts.php").setTimeout(25 * 1000)
				.setBodyParameter("phone", userNumber)
				.setBodyParameter("contacts", contacts)
				.asString().setCallback(new FutureCallback<String>() {

					@Override
					public void onCompleted(Exception e, String result) {
						if (e == null) {
							try {
								if (new JSONObject(result).getInt("status") == 1) {
									wrapper.getPreferences().edit().putBoolean("syncStatus", true).commit();
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
						// Runs whether the upload worked, failed or returned unparsable JSON, so
						// the cards are always loaded afterwards.
						getContacts();
					}
				});
	}

	private void getContacts() {
		// With no network, a dialog left open by the sync path is hidden and the cards on screen
		// stay as they are.
		if (!Checker.isConnection(this)) {
			dialog.hide();
			ToastUtil.showShortToast(this, "No internet connection");
			return;
		}
		dialog.setMessage("Loading cards...");
		dialog.show();
		Ion.with(this).load(Constants.BASE_URL + "getContacts.php")
				.setTimeout(20000)
				.setBodyParameter("phone", wrapper.getPreferences().getString("p_number", ""))
				.asString()
				.setCallback(new FutureCallback<String>() {

					@Override
					public void onCompleted(Exception e, String result) {
						// Hidden first, so it never stays up whether the request failed or the
						// parse below throws.
						dialog.hide();
						if (e != null) {
							ToastUtil.showShortToast(HomeScreen.this, "Connection error");
							return;
						}
						try {
							ArrayList<UserBean> list = ParseJson.parseContactsDetails(result);
							DbHandler dbHandler = DbHandler.getInstance(HomeScreen.this);
							// The server list is saved first; then each fetched card takes the
							// templateImage of the stored user whose id is equal, so images
							// captured on the device survive a reload.
							dbHandler.insertOrUpdateUser(list);
							for (UserBean bean : list) {
								for (UserBean stored : dbHandler.getPreviousUsers()) {
									if (stored.getUserId().equals(bean.getUserId())) {
										bean.templateImage = stored.templateImage;
									}
								}
							}
							wrapper.completeCardsList = list;
							cardList = new ArrayList<UserBean>(list);
							// A new adapter is built on every load and given cardHeight for sizing
							// the card views.
							adapter = new ScrollAdapter(HomeScreen.this, cardContainer, cardList, cardHeight);
							showCards();
						} catch (Exception e1) {
							e1.printStackTrace();
							ToastUtil.showShortToast(HomeScreen.this, "Network error");
						}
					}
				});
	}

	private void showCards() {
		// Views are rebuilt from scratch, one per card, in list order.
		cardContainer.removeAllViews();
		for (UserBean bean : cardList) {
			cardContainer.addView(adapter.getView(bean));
		}
	}

	public void makeBillingRequest() {
		// Marks the user premium (pref is_premium_user set to "1") only when the subscription
		// request returns true.
		if (BillingStandIn.requestPremiumSubscription()) {
			wrapper.getPreferences().edit().putString("is_premium_user", "1").commit();
		} else {
			ToastUtil.showShortToast(this, "Subscription not completed");
		}
	}

	public void closeDrawerWithDelay() {
		// Closes the drawer 300 ms later, posted on the calling thread's looper.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				drawerLayout.closeDrawer(GravityCompat.START);
			}
		}, 300);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// dismiss rather than hide, so the dialog's window goes away with the activity.
		dialog.dismiss();
		unregisterReceiver(cardDeleteReceiver);
	}
}
