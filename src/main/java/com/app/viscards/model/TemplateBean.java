/*
 * One card template: its URL, empty by default, plus loaded and locked flags that are false until
 * set.
 */
package com.app.viscards.model;

public class TemplateBean
{
	private String templateUrl = "";
	private boolean loaded, locked;

	public String getTemplateUrl() {
		return templateUrl;
	}

	public void setTemplateUrl(String templateUrl) {
		this.templateUrl = templateUrl;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
