/*
 * Result of a server call: an error flag that is false unless set, a message and a user id, both
 * strings empty until set.
 */
package com.app.viscards.model;

public class ResponseBean
{
	private boolean error;
	private String responseMsg = "", userId = "";

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getResponseMsg() {
		return responseMsg;
	}

	public void setResponseMsg(String responseMsg) {
		this.responseMsg = responseMsg;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
