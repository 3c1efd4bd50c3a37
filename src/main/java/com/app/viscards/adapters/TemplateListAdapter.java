/*
 * Supplies template rows to an AdapterView, each showing a template image loaded by Ion, a spinner
 * until that load completes, and a lock overlay for non-premium users past the first ten items.
 * Row views are recycled through a ViewHolder stored as the view's tag. getView also writes loaded
 * and locked flags back into the beans, so other code reading the same list sees those flags once
 * a row has been displayed.
 */
package com.app.viscards.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.app.viscards.R;
import com.app.viscards.model.TemplateBean;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class TemplateListAdapter extends BaseAdapter {
	Context context;
	private ArrayList<TemplateBean> list;
	/**
	 * "1" marks a premium user; any other value locks items past index 9. It must be non-null,
	 * since equals is called on it.
	 */
	private String isPremiumUser;
	/**
	 * Holder of the row most recently bound; it is overwritten on every getView call.
	 */
	private ViewHolder holder;
	private int cardHeight;

	public TemplateListAdapter(
			final Context context,
			final ArrayList<TemplateBean> list,
			final int cardHeight,
			final String isPremiumUser) {
		this.list = list;
		this.context = context;
		this.isPremiumUser = isPremiumUser;
		this.cardHeight = cardHeight;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(final int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// A new row is inflated, its child views cached in the holder and its outer height set to
		// cardHeight once; a recycled row reuses the cached holder from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.template_view,
					null);
			holder.lockView = (RelativeLayout) convertView.findViewById(R.id.lockLayout);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.webPro);
			holder.tempImg = (ImageView) convertView.findViewById(R.id.default_img);
			holder.outerView = (RelativeLayout) convertView.findViewById(R.id.template_Outer);
			// The cast requires the outer view's parent in template_view to be a LinearLayout, or
			// it throws at runtime.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.outerView.getLayoutParams();
			lp.height = cardHeight;
			holder.outerView.setLayoutParams(lp);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Captured as locals so the callback updates this row's spinner, not whichever row the
		// shared holder field points to when the load finishes.
		final ImageView imageView = holder.tempImg;
		final ProgressBar progressBar = holder.progressBar;
		TemplateBean templateBean = list.get(position);
		// A null or empty URL starts no load, so the spinner is left as it was.
		if (templateBean.getTemplateUrl() != null && !templateBean.getTemplateUrl().equals("")) {
			Log.e("obj.getTemplateUrl()", templateBean.getTemplateUrl() + " ");
			Ion.with(imageView).placeholder(R.drawable.default_image).error(R.drawable.default_image)
					.load(templateBean.getTemplateUrl()).setCallback(new FutureCallback<ImageView>() {

						@Override
						public void onCompleted(
								final Exception arg0,
								final ImageView arg1) {
							progressBar.setVisibility(View.GONE);
							// The exception is ignored, so the bean is marked loaded even when the
							// load fails.
							list.get(position).setLoaded(true);
						}
					});

		}

		// For non-premium users positions 0 to 9 are free and 10 onward are locked, so position 12
		// shows the lock; for premium users neither the lock view nor the bean's flag is touched.
		if (!isPremiumUser.equals("1")) {
			if (position > 9) {
				holder.lockView.setVisibility(RelativeLayout.VISIBLE);
				list.get(position).setLocked(true);
			} else {
				holder.lockView.setVisibility(RelativeLayout.GONE);
				list.get(position).setLocked(false);
			}
		}

		return convertView;
	}

	class ViewHolder {
		ProgressBar progressBar;
		ImageView tempImg;
		RelativeLayout lockView;
		RelativeLayout outerView;
	}
}
