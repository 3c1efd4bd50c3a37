/*
 * No behaviour of its own: the no-argument constructor passes the key to the parent, which does
 * the rest.
 */
package com.app.viscards.fragments;

/**
 * The FAQs page: PolicyAndTermFragment's "help" content.
 */
public class HelpFragment extends PolicyAndTermFragment {

	public HelpFragment() {
		super("help");
	}
}
