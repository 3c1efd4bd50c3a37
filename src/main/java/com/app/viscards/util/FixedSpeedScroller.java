/*
 * Ignores whatever duration a caller passes to startScroll and uses mDuration instead, so every
 * scroll animates for the same time.
 */
package com.app.viscards.util;

import android.content.Context;
import android.widget.Scroller;

/**
 * A Scroller whose every scroll takes the given duration in ms.
 */
public class FixedSpeedScroller extends Scroller {

	private int mDuration;

	public FixedSpeedScroller(Context context, int duration) {
		super(context);
		mDuration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}
}
