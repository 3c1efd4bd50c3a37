/*
 * Carries one user's profile and card data between screens, the server parser and the local
 * database. It implements Serializable, so it can be put in an Intent or Bundle as a Serializable
 * extra. Every private String starts as an empty string, so callers compare with "" (as
 * SyncUtility does for the middle name and the logo), though the setters accept null. The public
 * fields are set directly, without setters.
 */
package com.app.viscards.model;

import java.io.Serializable;

public class UserBean implements Serializable
{
	/**
	 * Set directly; 0 until assigned.
	 */
	public long createdTime, lastModified;
	/**
	 * Absolute path of the card image drawn from the rendered template by SyncUtility; null until
	 * set, unlike the Strings below, and carried over on reload by HomeScreen from the stored
	 * users.
	 */
	public String templateImage;
	public boolean recentlyUpdated;
	public int viewPosition;

	/**
	 * Compared with equals when HomeScreen joins fetched cards to stored ones, so ids must match
	 * exactly.
	 */
	private String userId = "";
	private String firstName = "";
	private String middleName = "";
	private String lastName = "";
	/**
	 * Kept apart from the three name parts; SyncUtility builds the card name from first, middle
	 * and last, not from this.
	 */
	private String fullName = "";
	/**
	 * SyncUtility sends this and contactNumber joined with nothing between them: "+44" and
	 * "7700900123" give "+447700900123", so any separator must already be part of one of them.
	 */
	private String countryCode = "";
	private String contactNumber = "";
	private String email = "";
	/**
	 * Held as the caller set it; this class applies no hashing.
	 */
	private String password = "";
	private String securityQuestion = "";
	private String securityAnswer = "";
	private String securityHint = "";
	private String companyName = "";
	private String designation = "";
	private String companyDescription = "";
	private String companyWebsite = "";
	private String registeredOfficeAddress = "";
	private String corporateOfficeAddress = "";
	private String facebookLink = "";
	private String twitterLink = "";
	private String linkedInLink = "";
	/**
	 * Image paths or URLs as given; for logoImage SyncUtility treats a value starting with "http"
	 * as a URL and any other non-empty value as a local file path.
	 */
	private String cardFrontImage = "";
	private String cardBackImage = "";
	private String logoImage = "";
	private String profilePic = "";
	/**
	 * Sent as tempId with the card preview request.
	 */
	private String templateID = "";
	private String otherContent = "";
	/**
	 * Each holds a single string; splitting it into several numbers or addresses is left to the
	 * code that reads it.
	 */
	private String extraPhoneNumbers = "";
	private String extraEmailIds = "";
	/**
	 * HTML last returned for the card preview, stored by SyncUtility.syncTemplate before the page
	 * is loaded.
	 */
	private String htmlString = "";

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getContactNumber() {
		return contactNumber;
	}

	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSecurityQuestion() {
		return securityQuestion;
	}

	public void setSecurityQuestion(String securityQuestion) {
		this.securityQuestion = securityQuestion;
	}

	public String getSecurityAnswer() {
		return securityAnswer;
	}

	public void setSecurityAnswer(String securityAnswer) {
		this.securityAnswer = securityAnswer;
	}

	public String getSecurityHint() {
		return securityHint;
	}

	public void setSecurityHint(String securityHint) {
		this.securityHint = securityHint;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getDesignation() {
		return designation;
	}

	public void setDesignation(String designation) {
		this.designation = designation;
	}

	public String getCompanyDescription() {
		return companyDescription;
	}

	public void setCompanyDescription(String companyDescription) {
		this.companyDescription = companyDescription;
	}

	public String getCompanyWebsite() {
		return companyWebsite;
	}

	public void setCompanyWebsite(String companyWebsite) {
		this.companyWebsite = companyWebsite;
	}

	public String getRegisteredOfficeAddress() {
		return registeredOfficeAddress;
	}

	public void setRegisteredOfficeAddress(String registeredOfficeAddress) {
		this.registeredOfficeAddress = registeredOfficeAddress;
	}

	public String getCorporateOfficeAddress() {
		return corporateOfficeAddress;
	}

	public void setCorporateOfficeAddress(String corporateOfficeAddress) {
		this.corporateOfficeAddress = corporateOfficeAddress;
	}

	public String getFacebookLink() {
		return facebookLink;
	}

	public void setFacebookLink(String facebookLink) {
		this.facebookLink = facebookLink;
	}

	public String getTwitterLink() {
		return twitterLink;
	}

	public void setTwitterLink(String twitterLink) {
		this.twitterLink = twitterLink;
	}

	public String getLinkedInLink() {
		return linkedInLink;
	}

	public void setLinkedInLink(String linkedInLink) {
		this.linkedInLink = linkedInLink;
	}

	public String getCardFrontImage() {
		return cardFrontImage;
	}

	public void setCardFrontImage(String cardFrontImage) {
		this.cardFrontImage = cardFrontImage;
	}

	public String getCardBackImage() {
		return cardBackImage;
	}

	public void setCardBackImage(String cardBackImage) {
		this.cardBackImage = cardBackImage;
	}

	public String getLogoImage() {
		return logoImage;
	}

	public void setLogoImage(String logoImage) {
		this.logoImage = logoImage;
	}

	public String getProfilePic() {
		return profilePic;
	}

	public void setProfilePic(String profilePic) {
		this.profilePic = profilePic;
	}

	public String getTemplateID() {
		return templateID;
	}

	public void setTemplateID(String templateID) {
		this.templateID = templateID;
	}

	public String getOtherContent() {
		return otherContent;
	}

	public void setOtherContent(String otherContent) {
		this.otherContent = otherContent;
	}

	public String getExtraPhoneNumbers() {
		return extraPhoneNumbers;
	}

	public void setExtraPhoneNumbers(String extraPhoneNumbers) {
		this.extraPhoneNumbers = extraPhoneNumbers;
	}

	public String getExtraEmailIds() {
		return extraEmailIds;
	}

	public void setExtraEmailIds(String extraEmailIds) {
		this.extraEmailIds = extraEmailIds;
	}

	public String getHtmlString() {
		return htmlString;
	}

	public void setHtmlString(String htmlString) {
		this.htmlString = htmlString;
	}
}
