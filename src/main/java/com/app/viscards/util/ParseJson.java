/*
 * Turns raw JSON response strings from the server into model beans for sign-up, profile, contacts,
 * referral and share results. Each method builds a fresh JSONObject from the string, checks the
 * "error" field and then copies named keys into a ResponseBean, UserBean, ReferralBean or
 * ShareBean. The methods handle failure in two ways: the sign-up and profile parsers catch every
 * exception and return null, while the list and referral parsers let JSON exceptions reach the
 * caller. Optional fields are read with optString, so a missing key becomes an empty string; keys
 * read with getString or getBoolean must be present.
 */
package com.app.viscards.util;

import com.app.viscards.model.ReferralBean;
import com.app.viscards.model.ResponseBean;
import com.app.viscards.model.ShareBean;
import com.app.viscards.model.UserBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseJson {

	/**
	 * Returns null instead of a bean when the string is not valid JSON or lacks "error" or
	 * "message"; "user_id" is optional and defaults to an empty string.
	 */
	public static ResponseBean parseSignUpResponse(String res) {
		ResponseBean bean = new ResponseBean();
		try {
			JSONObject jsonObject = new JSONObject(res);

			bean.setError(jsonObject.getBoolean("error"));
			bean.setResponseMsg(jsonObject.getString("message"));
			bean.setUserId(jsonObject.optString("user_id"));

		} catch (Exception e) {
			e.printStackTrace();
			// Setting the bean to null means callers must null-check; a partly filled bean is
			// never returned.
			bean = null;
		}
		return bean;
	}

	/**
	 * Returns null both when the server reports an error and when parsing fails, so a caller
	 * cannot tell the two cases apart.
	 */
	public static UserBean parseProfileData(String res) {
		UserBean bean = new UserBean();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(res);
			if (jsonObject.getBoolean("error"))
				return null;

			String fullName = "";

			// The middle name is added only when present, which avoids a double space, e.g. "Ann",
			// "", "Lee" becomes "Ann Lee".
			if (jsonObject.optString("middleName").equals(""))
				fullName = jsonObject.optString("firstName") + " "
						+ jsonObject.optString("lastName");
			else
				fullName = jsonObject.optString("firstName") + " "
						+ jsonObject.optString("middleName") + " "
						+ jsonObject.optString("lastName");

			String fullNum = jsonObject.getString("phone");
			String mob = jsonObject.getString("mobile");

			// The country code is whatever precedes the mobile number inside the full phone
			// string, e.g. phone "+919876543210" and mobile "9876543210" give "+91"; if the mobile
			// is not found, indexOf returns -1, substring throws, and the method returns null.
			bean.setCountryCode(fullNum.substring(0, fullNum.indexOf(mob)));
			bean.setFullName(fullName);
			bean.setFirstName(jsonObject.optString("firstName"));
			bean.setMiddleName(jsonObject.optString("middleName"));
			bean.setLastName(jsonObject.optString("lastName"));
			bean.setContactNumber(mob);
			bean.setEmail(jsonObject.optString("email"));
			bean.setRegisteredOfficeAddress(jsonObject
					.optString("registeredOfficeAddress"));
			bean.setCorporateOfficeAddress(jsonObject
					.optString("corporateOfficeAddress"));
			bean.setCompanyName(jsonObject.optString("companyName"));
			bean.setDesignation(jsonObject.optString("designation"));
			bean.setCompanyDescription(jsonObject
					.optString("companyDescription"));
			bean.setFacebookLink(jsonObject.optString("facebookLink"));
			bean.setTwitterLink(jsonObject.optString("twitterLink"));
			bean.setLinkedInLink(jsonObject.optString("linkedinLink"));
			bean.setCardFrontImage(jsonObject.optString("cardImageFront"));
			bean.setCardBackImage(jsonObject.optString("cardImageBack"));
			bean.setCompanyWebsite(jsonObject.optString("companyWebsite"));
			bean.setSecurityQuestion(jsonObject.optString("question"));
			bean.setSecurityAnswer(jsonObject.optString("answer"));
			bean.setSecurityHint(jsonObject.optString("hint"));
			bean.setTemplateID(jsonObject.optString("templateId"));
			bean.setOtherContent(jsonObject.optString("others"));
			bean.setExtraEmailIds(jsonObject.optString("extraEmail"));
			bean.setExtraPhoneNumbers(jsonObject.optString("extraPhoneNumber"));
			bean.setLogoImage(jsonObject.optString("logo"));
			bean.setProfilePic(jsonObject.optString("profileImage"));
			// Unlike most fields this uses getString, so a profile without "user_id" is rejected
			// as a whole.
			bean.setUserId(jsonObject.getString("user_id"));

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// A separate try block so that a missing or non-numeric timestamp only leaves lastModified
		// unset instead of discarding the profile.
		try {
			String time = jsonObject.getString("modifiedAt");
			// The server value is taken as seconds and scaled to milliseconds, e.g. "1500000000"
			// becomes 1500000000000.
			if (time != null && !time.equals(""))
				bean.lastModified = Long.parseLong(time) * 1000;
		} catch (Exception e) {
		}
		return bean;
	}

	/**
	 * Throws on malformed JSON; an empty list comes back when "error" is not 1 or the array is
	 * empty.
	 */
	public static ArrayList<UserBean> parseContactsDetails(String res)
			throws Exception {
		ArrayList<UserBean> list = new ArrayList<UserBean>();
		JSONObject outerJson = new JSONObject(res);

		// Contacts are read only when the integer "error" equals 1; getInt also throws if the
		// field is missing or not numeric.
		if (outerJson.getInt("error") == 1) {
			JSONArray jsonArray = outerJson.getJSONArray("contacts");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				UserBean bean = new UserBean();

				// Entries with no first name, or the literal text "null" that JSON nulls become
				// through optString, are skipped entirely.
				if (jsonObject.optString("firstName").equals("")
						|| jsonObject.optString("firstName").equals("null"))
					continue;

				String fullName = "";

				if (jsonObject.optString("middleName").equals(""))
					fullName = jsonObject.optString("firstName") + " "
							+ jsonObject.optString("lastName");
				else
					fullName = jsonObject.optString("firstName") + " "
							+ jsonObject.optString("middleName") + " "
							+ jsonObject.optString("lastName");

				bean.setFullName(fullName);
				bean.setFirstName(jsonObject.optString("firstName"));
				bean.setMiddleName(jsonObject.optString("middleName"));
				bean.setLastName(jsonObject.optString("lastName"));
				bean.setContactNumber(jsonObject.optString("phone"));
				bean.setEmail(jsonObject.optString("email"));
				// An address whose "verifyEmail" flag is "0" is blanked, so only verified emails
				// reach the bean.
				if (jsonObject.optString("verifyEmail").equals("0"))
					bean.setEmail("");

				bean.setRegisteredOfficeAddress(jsonObject
						.optString("registeredOfficeAddress"));
				bean.setCorporateOfficeAddress(jsonObject
						.optString("corporateOfficeAddress"));
				bean.setCompanyName(jsonObject.optString("companyName"));
				bean.setDesignation(jsonObject.optString("designation"));
				bean.setCompanyDescription(jsonObject
						.optString("companyDescription"));
				bean.setFacebookLink(jsonObject.optString("facebookLink"));
				bean.setTwitterLink(jsonObject.optString("twitterLink"));
				bean.setLinkedInLink(jsonObject.optString("linkedinLink"));
				bean.setCardFrontImage(jsonObject.optString("cardImageFront"));
				bean.setCardBackImage(jsonObject.optString("cardImageBack"));
				bean.setCompanyWebsite(jsonObject.optString("companyWebsite"));
				// getString here makes a single contact without "templateId" throw out of the
				// method and lose the whole list.
				bean.setTemplateID(jsonObject.getString("templateId"));
				bean.setOtherContent(jsonObject.optString("others"));
				bean.setLogoImage(jsonObject.optString("logo"));
				bean.setExtraEmailIds(jsonObject.optString("extraEmail"));
				bean.setExtraPhoneNumbers(jsonObject
						.optString("extraPhoneNumber"));
				bean.setProfilePic(jsonObject.optString("profileImage"));
				bean.setUserId(jsonObject.optString("user_id"));

				try {
					String time = jsonObject.getString("modifiedAt");
					if (time != null && !time.equals(""))
						bean.lastModified = Long.parseLong(time) * 1000;
				} catch (Exception e) {
				}

				list.add(bean);
			}
		}

		return list;
	}

	/**
	 * When "error" is true the bean is returned empty; when it is false every one of the four keys
	 * must exist or a JSONException is thrown.
	 */
	public static ReferralBean parseRefferalDetails(String resString)
			throws JSONException {
		ReferralBean bean = new ReferralBean();
		JSONObject jsonObject = new JSONObject(resString);

		if (!jsonObject.getBoolean("error")) {
			bean.setReferalMade(jsonObject.getString("referal_made"));
			bean.setSuccessfulReferal(jsonObject.getString("referal_success"));
			bean.setTotalPoints(jsonObject.getString("referal_points"));
			bean.setRemainingPoints(jsonObject.getString("remaining_points"));
		}
		return bean;
	}

	/**
	 * Each "data" entry must carry "cont_num", "status" and "message", otherwise the whole parse
	 * throws; an error response yields an empty list.
	 */
	public static ArrayList<ShareBean> parseShareResponse(String result)
			throws JSONException {
		ArrayList<ShareBean> shareList = new ArrayList<ShareBean>();
		JSONObject outer = new JSONObject(result);

		if (!outer.getBoolean("error")) {
			JSONArray array = outer.getJSONArray("data");
			for (int i = 0; i < array.length(); i++) {
				JSONObject inner = array.getJSONObject(i);
				ShareBean shareBean = new ShareBean();
				shareBean.phoneNumber = inner.getString("cont_num");
				shareBean.shareStatus = inner.getInt("status");
				shareBean.resMessage = inner.getString("message");
				shareList.add(shareBean);
			}
		}
		return shareList;
	}

}
