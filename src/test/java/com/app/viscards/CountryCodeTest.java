/*
 * Tests the country code picker (CCodeDialog) opened from sign-in, the forgot-password dialog,
 * sign-up and card information. The tests check the full list of 242 countries, filtering by name
 * or by a code typed with "+", the empty label, and clearing with the cross. Picking a country
 * writes "+" and its code into the field that opened the picker, and no other field. click, tv and
 * type come from SignInTest.
 */
package com.app.viscards;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.app.viscards.model.CodeBean;
import com.app.viscards.util.CCodeDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.app.viscards.SignInTest.click;
import static com.app.viscards.SignInTest.tv;
import static com.app.viscards.SignInTest.type;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CountryCodeTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	/**
	 * Fails unless the latest dialog is a CCodeDialog that is showing.
	 */
	private static Dialog picker() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof CCodeDialog && d.isShowing());
		return d;
	}

	private static ListAdapter list(Dialog d) {
		return ((ListView) d.findViewById(R.id.cCodeListView)).getAdapter();
	}

	/**
	 * A pick must also close the dialog.
	 */
	private static void pick(Dialog d, int position) {
		((ListView) d.findViewById(R.id.cCodeListView)).performItemClick(null, position, position);
		assertFalse(d.isShowing());
	}

	private static String name(Dialog d, int position) {
		return ((CodeBean) list(d).getItem(position)).getCountryName();
	}

	@Test
	public void signInPickerListsFiltersAndFillsTheCode() throws Exception {
		LoginActivity a = SignInTest.open();
		click(a, R.id.loginCountryCode);
		Dialog d = picker();
		View none = d.findViewById(R.id.noSuchCountryTXt);
		assertEquals(242, list(d).getCount());
		assertEquals("Afghanistan", name(d, 0));
		// "IND" matches "India", so the name filter ignores case. The two matches keep their list
		// order.
		type(d, R.id.cCodeSerchTXt, "IND");
		assertEquals(2, list(d).getCount());
		assertEquals("India", name(d, 0));
		assertEquals("Indonesia", name(d, 1));
		// A leading "+" switches the filter to codes, which are stored without the plus, and every
		// match starts with "4".
		type(d, R.id.cCodeSerchTXt, "+4");
		for (int i = 0; i < list(d).getCount(); i++)
			assertTrue(((CodeBean) list(d).getItem(i)).getCountryCode().startsWith("4"));
		type(d, R.id.cCodeSerchTXt, "zz");
		assertEquals(0, list(d).getCount());
		assertEquals(View.VISIBLE, none.getVisibility());
		// The cross clears the filter, which restores all 242 entries and hides the empty label
		// again.
		click(d, R.id.codeSearchCross);
		assertEquals(242, list(d).getCount());
		assertEquals(View.GONE, none.getVisibility());
		type(d, R.id.cCodeSerchTXt, "+91");
		assertEquals(1, list(d).getCount());
		pick(d, 0);
		assertEquals("+91", tv(a, R.id.loginCountryCode).getText().toString());
	}

	@Test
	public void forgotPasswordSignUpAndCardInformationFillTheirOwnField() throws Exception {
		LoginActivity a = SignInTest.open();
		click(a, R.id.forgotPassBtn);
		Dialog forgot = ShadowDialog.getLatestDialog();
		click(forgot, R.id.forgotPassAlertCCOdeTxt);
		// Entry 1 of the full list gives +355. The login field stays empty, so the picker writes
		// only to the forgot-password field.
		pick(picker(), 1);
		assertEquals("+355", tv(forgot, R.id.forgotPassAlertCCOdeTxt).getText().toString());
		assertEquals("", tv(a, R.id.loginCountryCode).getText().toString());

		Activity s = Robolectric.buildActivity(SignUpScreen.class).setup().get();
		click(s, R.id.countryCode);
		pick(picker(), 0);
		assertEquals("+93", tv(s, R.id.countryCode).getText().toString());

		// Built with no extras, the screen still opens the picker from its own code field.
		Activity c = Robolectric.buildActivity(CardInformationScreen.class).setup().get();
		click(c, R.id.cCodeEditTxt);
		pick(picker(), 0);
		assertEquals("+93", tv(c, R.id.cCodeEditTxt).getText().toString());
	}
}
