/*
 * Feeds a fixed list of ImageViews to a ViewPager, and the object for each page is the ImageView
 * itself, which is why isViewFromObject compares by identity. instantiateItem attaches the list's
 * view to the pager and destroyItem detaches it, so the same view instances come back as pages are
 * recreated.
 */
package com.app.viscards.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * One page per ImageView of the walk-through.
 */
public class CPagerAdapter extends PagerAdapter {

	private ArrayList<ImageView> imageList;

	/**
	 * context is not kept.
	 */
	public CPagerAdapter(ArrayList<ImageView> imageList, Context context) {
		this.imageList = imageList;
	}

	@Override
	public int getCount() {
		return imageList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(imageList.get(position));
		return imageList.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
