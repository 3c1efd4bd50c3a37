/*
 * Gathers app-wide constants as public static finals: integer codes, short identifier strings for
 * fields and flags, and full English sentences used as messages. Nothing here is computed.
 * Changing an identifier string changes the name that any code using it reads or writes under.
 */
package com.app.viscards.util;

public class Constants {

	/**
	 * The int constants in this class are all distinct from one another (193, 5767, 57, 577, 93,
	 * 94). A new code should not reuse any of them if it is matched against these.
	 */
	public static final int MY_PERMISSIONS_REQUEST = 193;

	public static final String SENDER_ID = "YOUR_SENDER_ID";

	public static final String BASE_URL = "https://server.example/viscards/v1/";

	public static final String CARD_PREVIEW_URL = "https://server.example/viscards/checkTemp.php";

	public static final int IMAGE_CAPTURE = 5767;

	public static final int PICK_CAMERA = 57;

	public static final int PICK_GALLERY = 577;

	public static final String TABLE_USER = "user_tbl";

	public static final String USER = "user";

	public static final String FRONT_IMAGE = "cardImageFront";

	public static final String BACK_IMAGE = "cardImageBack";

	public static final String LOGO_IMAGE = "logo";

	public static final String COMPANY_NAME = "companyName";

	/**
	 * Messages like this one are complete sentences for display, unlike the camelCase identifiers
	 * around them.
	 */
	public static final String COMPANY_NAME_REQUIRED = "Company name cannot be empty";

	public static final String PHONE_NUMBER_REQUIRED = "Please enter Contact number";

	public static final String COMPANY_WEBSITE = "companyWebsite";

	public static final String FIRSTNAME = "firstName";

	public static final String MIDDLE_NAME = "middleName";

	public static final String LAST_NAME = "lastName";

	public static final String PROFILE_PIC = "profileImage";

	public static final String DESIGNATION = "designation";

	public static final String DESIGNATION_REQUIRED = "Designation cannot be empty";

	public static final String EMAIL = "email";

	public static final String PHONE = "phone";

	public static final String UNVERIFIED_NUMBER = "unverified_number";

	public static final String COMPANY_DESCRIPTION = "companyDescription";

	public static final String FB_LINK = "facebookLink";

	public static final String TWITTER_LINK = "twitterLink";

	public static final String LINKEDIN_LINK = "linkedinLink";

	public static final String REGISTERED_OFFICE_ADDRESS = "registeredOfficeAddress";

	public static final String EXTRA_CARDS = "extra_cards";

	/**
	 * Holds only the end of a sentence, with no field name, so it reads correctly only after text
	 * that names the field.
	 */
	public static final String ERROR_MESSAGE = "is required";

	public static final String FIRST_NAME_REQUIRED = "First name cannot be empty";

	/**
	 * These identifiers keep their exact spelling, including the leading underscore. Editing the
	 * string, not just the constant name, changes the name it stands for.
	 */
	public static final String CREATED_DATE = "_creted_d";

	public static final String LAST_MODIFIED_DATE = "_lastmodify_d";

	public static final String IS_NOTIFY = "is_notify";

	public static final String IS_NOTIFY_OFF = "is_notify_off";

	public static final String IS_USER_LOGIN = "is_userlogin";

	public static final String UID = "uid";

	public static final String KEY_ID = "id_user";

	public static final String USER_PASS = "user_pass";

	public static final String IS_EMAIL_VERIFY = "verifyEmail";

	public static final String IS_PREMIUM_USER = "is_premium_user";

	public static final String CREATED_AT = "created_at";

	public static final String LASTNAME_REQUIRED = "Last name cannot be empty";

	public static final String FIELD_REQUIRED = "Field Required";

	public static final String IMAGE_PATH = "image_path";

	public static final String REFERAL_MADE = "referal_made";

	public static final String REFERAL_SUCCESS = "referal_success";

	public static final String REMAINING_POINTS = "remaining_points";

	public static final String REFERAL_POINTS = "referal_points";

	public static final String TYPE_REDEEM = "referal_redeem";

	public static final String NO_INTERNET_CONNECTION = "Please Make sure you have internet access";

	public static final String EXTRA_EMAIL = "extraEmail";

	public static final String ANSWER = "answer";
	
	public static final String QUESTION = "question";

	public static final String POINT = "point";

	public static final String CORPORATE_OFFICE_ADDRESS = "corporateOfficeAddress";

	/**
	 * The constant name and its string differ: code refers to LAST_OTP_TIME, but the name actually
	 * used is 'signup_time'.
	 */
	public static final String LAST_OTP_TIME = "signup_time";

	public static final String HINT = "hint";

	public static final String REGISTRATION_ID = "reg_Id";

	public static final String TYPE = "type";

	public static final String PHONE_NUMBER = "p_number";

	public static final String C_CODE = "c_code";

	public static final String PASSWORD = "password";

	public static final String EXTRA_PHONE = "extraPhoneNumber";
	
	public static final String OTHERS = "others";

	/**
	 * The string is spelled 'is_remenberme'; any match against it by literal text must use that
	 * spelling.
	 */
	public static final String ISREMEMBERME = "is_remenberme";

	public static final String AUTO_SYNC= "auto_sync_contacts";
	
	/**
	 * Two int constants are declared on one line; both differ from the other codes above.
	 */
	public static final int CROP_REQ = 93,CROP_REQ_JAVA=94;
}
