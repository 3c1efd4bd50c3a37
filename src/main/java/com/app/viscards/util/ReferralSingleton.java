/*
 * Keeps one shared instance that asks the Branch SDK for a short referral link tagged with the
 * user id and stores a ready-made invitation message built from it. The link arrives
 * asynchronously, so inviteString is only filled in after the callback runs.
 */
package com.app.viscards.util;

import android.app.Activity;

import com.app.viscards.R;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.BranchShortLinkBuilder;

public class ReferralSingleton {

	private static ReferralSingleton singleton;
	public String inviteString;

	private ReferralSingleton() {
	}

	public static ReferralSingleton getSingleton() {
		if (singleton == null)
			singleton = new ReferralSingleton();
		return singleton;
	}

	/**
	 * Returns immediately; readers of inviteString see null or the previous message until
	 * onLinkCreate fires.
	 */
	public void getRefferalUrl(final Activity activity, String userId) {

		BranchShortLinkBuilder shortUrlBuilder = new BranchShortLinkBuilder(
				activity).addParameters("userId", userId);
		shortUrlBuilder
				.generateShortUrl(new Branch.BranchLinkCreateListener() {
					@Override
					public void onLinkCreate(String url, BranchError error) {
						String message = activity
								.getString(R.string.share_prefix)
								+ " "
								+ url;
						// A failed link creation leaves inviteString unchanged, because the
						// message is stored only when a URL was returned.
						if (url != null)
							inviteString = message;
					}

				});
	}
}
