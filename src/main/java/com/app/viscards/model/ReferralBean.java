/*
 * Referral counts and points held as strings in public fields with setters and no getters; any
 * value never set reads as an empty string.
 */
package com.app.viscards.model;

public class ReferralBean
{
	public String referalMade = "", successfulReferal = "", totalPoints = "", remainingPoints = "";

	public void setReferalMade(String referalMade) {
		this.referalMade = referalMade;
	}

	public void setSuccessfulReferal(String successfulReferal) {
		this.successfulReferal = successfulReferal;
	}

	public void setTotalPoints(String totalPoints) {
		this.totalPoints = totalPoints;
	}

	public void setRemainingPoints(String remainingPoints) {
		this.remainingPoints = remainingPoints;
	}
}
