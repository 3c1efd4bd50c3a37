/*
 * Fills a LinearLayout with one inflated card row per user, and rebuilds those rows when a
 * first-name filter changes. The constructor keeps a private copy of the full list as the filter
 * source and holds the caller's own list as filteredList, which notifyDataSetChanged clears and
 * refills in place, so the caller's list always matches the rows shown. getView binds the text,
 * loads the profile picture with Picasso and the card front image with Ion, hides each spinner
 * once its load ends or is skipped, and opens a detail screen when the row is tapped.
 */
package com.app.viscards.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.viscards.R;
import com.app.viscards.SecondLevelActivity;
import com.app.viscards.model.UserBean;
import com.app.viscards.util.RoundCornerTransformation;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ScrollAdapter {
	/**
	 * Snapshot taken at construction and never changed afterwards, so each filter starts from the
	 * original users.
	 */
	private ArrayList<UserBean> completelist;
	private LinearLayout container;
	/**
	 * The caller's list object itself, emptied and refilled by notifyDataSetChanged.
	 */
	private ArrayList<UserBean> filteredList;
	Activity context;
	private int cardHeight;

	public ScrollAdapter(
			final Activity context,
			final LinearLayout container,
			final ArrayList<UserBean> list,
			final int cardHeight) {
		this.filteredList = list;
		this.container = container;
		completelist = new ArrayList<UserBean>();
		completelist.addAll(list);
		this.context = context;
		this.cardHeight = cardHeight;
	}

	public View getView(final UserBean userBean) {
		// Each call inflates a fresh row; nothing is recycled between calls.
		final View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(
						R.layout.list_item,
						null);

		TextView cNameTxt = (TextView) view.findViewById(R.id.txtCompany);
		TextView nameTxt = (TextView) view.findViewById(R.id.txtName);
		TextView designationTxt = (TextView) view.findViewById(R.id.txtProfession);
		final ImageView profilePic = (ImageView) view.findViewById(R.id.listProfilePic);
		final ProgressBar dpProgress = (ProgressBar) view.findViewById(R.id.dpProgress);
		WebView webView = (WebView) view.findViewById(R.id.webViewCard);
		ImageView cardImage = (ImageView) view.findViewById(R.id.cardImage);
		final ProgressBar progress = (ProgressBar) view.findViewById(R.id.imgProgress);
		// An empty string means no picture; the getter must not return null, since equals is
		// called on its result.
		if (!userBean.getProfilePic().equals("")) {
			Picasso.with(context).load(userBean.getProfilePic())
					.resize(200, 200)
					.transform(new RoundCornerTransformation(20, 0)).into(profilePic, new Callback() {

						@Override
						public void onSuccess() {
							dpProgress.setVisibility(View.GONE);
						}

						@Override
						public void onError() {
							dpProgress.setVisibility(View.GONE);
						}
					});

		} else {
			Log.e("Dp", "No dp");
			dpProgress.setVisibility(View.GONE);

		}
		Log.e("CardImage", userBean.getCardFrontImage());
		String userName;
		// The middle name is inserted only when non-empty: "Ann", "", "Lee" gives "Ann Lee", while
		// "Ann", "B", "Lee" gives "Ann B Lee".
		if (userBean.getMiddleName().equals("")) {
			userName = userBean.getFirstName() + " " + userBean.getLastName();
		} else {
			userName = userBean.getFirstName() + " " + userBean.getMiddleName() + " " + userBean.getLastName();
		}
		cNameTxt.setText(userBean.getCompanyName());
		nameTxt.setText(userName);
		designationTxt.setText(userBean.getDesignation());

		// With a card image the ImageView replaces the WebView; default_image shows while loading
		// and on error, and the completion callback ignores the exception, so the spinner hides on
		// either outcome.
		if (!userBean.getCardFrontImage().equals("")) {
			webView.setVisibility(View.GONE);
			cardImage.setVisibility(View.VISIBLE);
			Ion.with(context).load(userBean.getCardFrontImage()).withBitmap().placeholder(R.drawable.default_image)
					.error(R.drawable.default_image).intoImageView(cardImage).setCallback(new FutureCallback<ImageView>() {

						@Override
						public void onCompleted(Exception arg0, ImageView arg1) {
							progress.setVisibility(View.GONE);
						}
					});

		} else {
			// Without a card image only the spinner is hidden; the WebView and card image keep
			// their layout visibility.
			progress.setVisibility(View.GONE);
		}

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(ScrollAdapter.this.context, SecondLevelActivity.class);
				intent.putExtra("type", "detail");
				// The bean travels as an intent extra, which compiles only because UserBean is
				// Serializable or Parcelable.
				intent.putExtra("currentBean", userBean);
				ScrollAdapter.this.context.startActivity(intent);
			}
		});
		return view;
	}

	/**
	 * Does nothing at all, not even clearing the rows, when the full list is empty; query must be
	 * non-null. A non-empty query keeps users whose first name starts with it, case-sensitively:
	 * "Jo" matches "John" but not "john" or "Ajo". An empty query restores every user.
	 */
	public void notifyDataSetChanged(final String query) {

		if (completelist.size() > 0) {
			container.removeAllViews();
			if (!query.isEmpty()) {
				filteredList.clear();
				for (UserBean userBean : completelist) {
					if (userBean.getFirstName().startsWith(query)) {
						filteredList.add(userBean);
					}
				}
				// Both branches add the same row, so each matching user gets one row, in list
				// order.
				for (int i = 0; i < filteredList.size(); i++) {
					if (i == filteredList.size() - 1) {
						container.addView(getView(filteredList.get(i)));
					} else {
						container.addView(getView(filteredList.get(i)));
					}
				}

			} else {
				filteredList.clear();
				filteredList.addAll(completelist);
				for (UserBean userBean : filteredList) {
					container.addView(getView(userBean));
				}

			}

		}
	}
}
