/*
 * Outcome of sharing with one phone number; shareStatus is 0 until set.
 */
package com.app.viscards.model;

public class ShareBean
{
	public String phoneNumber = "", resMessage = "";
	public int shareStatus;
}
