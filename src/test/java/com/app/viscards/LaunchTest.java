/*
 * Checks WalkThrewScreen, the launcher. Its four-page story pager advances by itself and its dots
 * follow the page. Its buttons start sign up and sign in. While covered, the app's lifecycle
 * callbacks still fire, and back must be pressed twice to exit. A user already marked signed in is
 * sent straight to HomeScreen. next returns the class of the activity most recently started.
 */
package com.app.viscards;

import android.app.Activity;
import android.app.Application;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.app.viscards.util.ReferenceWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.freshApp();
	}

	private static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void walkthroughAutoplaysOpensSignInAndSignUpAndExitsOnSecondBack() throws Exception {
		ActivityController<WalkThrewScreen> c = Robolectric.buildActivity(WalkThrewScreen.class).setup();
		final WalkThrewScreen a = c.get();
		final ViewPager pager = (ViewPager) a.findViewById(R.id.storyPager);
		assertEquals(4, pager.getAdapter().getCount());
		// Waiting for page 1 with no touch shows the pager advances on its own.
		TestSupport.waitFor(() -> pager.getCurrentItem() == 1);
		int[] dots = {R.id.checked0, R.id.checked1, R.id.checked2, R.id.checked3};
		for (int i = 0; i < 4; i++) {
			ImageView dot = (ImageView) a.findViewById(dots[i]);
			// Only the dot of the current page is drawn from dot_1; the other three use dot.
			assertEquals(i == 1 ? R.drawable.dot_1 : R.drawable.dot, shadowOf(dot.getBackground()).getCreatedFromResId());
		}

		a.findViewById(R.id.sign_up_btn).performClick();
		assertEquals(SignUpScreen.class.getName(), next(a));
		a.findViewById(R.id.sign_in_btn).performClick();
		assertEquals(LoginActivity.class.getName(), next(a));
		// the login screen covers the walkthrough: its stop must reach the app's lifecycle callbacks (issue 8)
		final StringBuilder seen = new StringBuilder();
		// A dynamic proxy implements every callback by recording its method name, so any callback
		// the app passes on shows up in seen.
		a.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				Application.class.getClassLoader(), new Class[]{Application.ActivityLifecycleCallbacks.class},
				(p, m, args) -> {
					seen.append(m.getName()).append(' ');
					return null;
				}));
		// Takes the walkthrough through the steps it goes through while another screen covers it
		// and leaves again.
		c.pause().stop().restart().start().resume();
		assertTrue(seen.toString(), seen.indexOf("onActivityStopped") >= 0);

		// The first back only shows a toast; the second finishes the screen.
		a.onBackPressed();
		assertEquals("Tap back button in order to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void signedInUserGoesStraightHome() {
		// With is_userlogin set, the walkthrough starts HomeScreen and finishes itself.
		ReferenceWrapper.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit()
				.putBoolean("is_userlogin", true).commit();
		WalkThrewScreen a = Robolectric.buildActivity(WalkThrewScreen.class).setup().get();
		assertEquals(HomeScreen.class.getName(), next(a));
		assertTrue(a.isFinishing());
	}
}
