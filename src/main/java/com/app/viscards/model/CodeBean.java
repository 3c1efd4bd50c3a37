/*
 * One country's name and code as plain strings, both empty by default rather than null.
 */
package com.app.viscards.model;

public class CodeBean
{
	private String countryName = "", countryCode = "";

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
}
