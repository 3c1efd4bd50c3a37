/*
 * A ViewPager whose draw override only defers to ViewPager, and which has only the Context
 * constructor.
 */
package com.app.viscards.util;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;

public class Page extends ViewPager {
	
	public Page(Context context) {
		super(context);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
}
