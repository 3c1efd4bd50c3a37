/*
 * Shows a four-page image tutorial in a ViewPager that advances on a timer, with dot indicators
 * and buttons that open the sign-in and sign-up screens. A user already flagged as logged in the
 * stored preferences goes straight to the home screen instead. onCreate builds the pages, dots and
 * listeners, swaps the pager's internal scroller by reflection, and starts a timer that posts page
 * changes to the UI thread every 2.5 seconds. onStop cancels that timer and swaps in a scroller
 * built with 500 instead of 1300, and onStart returns the pager to the first page. Back must be
 * pressed twice within two seconds to leave.
 */
package com.app.viscards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.viscards.adapters.CPagerAdapter;
import com.app.viscards.util.FixedSpeedScroller;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ToastUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WalkThrewScreen extends Activity {
	private ViewPager pager;
	private CPagerAdapter adapter;
	private ArrayList<ImageView> imageList;
	private ArrayList<ImageView> dotList;
	private Timer timer;
	/**
	 * Index of the next page the timer will show; it is reset from 4 to 0 before use, so shown
	 * pages cycle 0, 1, 2, 3.
	 */
	private int count;
	private Button signInBtn, signUpBtn;
	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mBackPressed;
	private static final int TIME_INTERVAL = 2000;
	private ReferenceWrapper wrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wrapper = ReferenceWrapper.getInstance(this);
		// Returning here skips the rest of onCreate, so pager and timer stay null for this
		// instance, which is why onStart and onStop check them for null.
		if (wrapper.getPreferences().getBoolean("is_userlogin", false)) {
			startActivity(new Intent(this, HomeScreen.class));
			finish();
			return;
		}
		setContentView(R.layout.walkthrew);

		pager = (ViewPager) findViewById(R.id.storyPager);

		imageList = new ArrayList<ImageView>();
		// The page count here must stay equal to the dots in dotList and to the wrap value in the
		// timer task.
		int mResources[] = { R.drawable.tut_1, R.drawable.tut_2, R.drawable.tut_3,
				R.drawable.tut_4 };

		for (int i = 0; i < mResources.length; i++) {
			ImageView itemView = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			itemView.setLayoutParams(lp);
			itemView.setBackgroundResource(mResources[i]);
			imageList.add(itemView);
		}

		adapter = new CPagerAdapter(imageList, this);
		pager.setAdapter(adapter);

		dotList = new ArrayList<ImageView>();
		dotList.add((ImageView) findViewById(R.id.checked0));
		dotList.add((ImageView) findViewById(R.id.checked1));
		dotList.add((ImageView) findViewById(R.id.checked2));
		dotList.add((ImageView) findViewById(R.id.checked3));

		signInBtn = (Button) findViewById(R.id.sign_in_btn);
		signInBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(WalkThrewScreen.this, LoginActivity.class));
			}
		});
		signUpBtn = (Button) findViewById(R.id.sign_up_btn);
		signInBtn.setTypeface(wrapper.getRegularFont());
		signUpBtn.setTypeface(wrapper.getRegularFont());
		signUpBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(WalkThrewScreen.this, SignUpScreen.class));
			}
		});

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				changeDot(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Slow down the pager's page transition through its private scroller
		try {
			Field mScroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(pager.getContext(),
					1300);
			// If the field lookup or assignment fails, the exception is swallowed and the pager
			// keeps its default scroller.
			mScroller.set(pager, scroller);
		} catch (NoSuchFieldException e) {} catch (IllegalArgumentException e) {} catch (IllegalAccessException e) {}

		timer = new Timer();
		// Timer tasks run on the timer's own thread, so the page change is posted with
		// runOnUiThread; the first tick comes after 100 ms, then every 2500 ms.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Example: after page 3 is shown count is 4, so the next tick resets it to
						// 0 and returns to the first page.
						if (count == 4) {
							count = 0;
						}
						pager.setCurrentItem(count);
						count++;
					}
				});
			}
		}, 100, 2500);
	}

	/**
	 * Gives the dot at position the dot_1 drawable and every other dot the plain one; a position
	 * outside 0..3 leaves no dot highlighted.
	 */
	private void changeDot(int position) {
		for (int i = 0; i < dotList.size(); i++) {
			if (i == position) {
				dotList.get(i).setBackgroundResource(R.drawable.dot_1);
			} else {
				dotList.get(i).setBackgroundResource(R.drawable.dot);
			}
		}
	}

	/**
	 * Same reflection swap as in onCreate, with 500 passed to the scroller; failures are swallowed
	 * the same way.
	 */
	private void resetScroller() {
		try {
			Field mScroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(pager.getContext(),
					500);
			mScroller.set(pager, scroller);
		} catch (NoSuchFieldException e) {} catch (IllegalArgumentException e) {} catch (IllegalAccessException e) {}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Requires timer to be non-null; cancel stops later ticks and purge drops cancelled tasks from
	 * the timer's queue.
	 */
	public void cancleTimer() {
		timer.cancel();
		timer.purge();
		if (pager != null) {
			resetScroller();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (timer != null) {
			cancleTimer();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (pager != null) {
			pager.setCurrentItem(0);
		}
	}

	@Override
	public void onBackPressed() {

		// Example: a toast press at t=10000 stores it; a press at 11500 satisfies 12000 > 11500
		// and exits, while one at 12500 shows the toast again and restarts the window.
		if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
			super.onBackPressed();
		} else {
			ToastUtil.showShortToast(this, "Tap back button in order to exit");
			mBackPressed = System.currentTimeMillis();
		}

	}
}
