/*
 * A title-less dialog listing the results of a share request, one row per phone number with a text
 * status. The constructor inflates the layout, keeps the list and typeface, and binds an inner
 * adapter that renders each ShareBean; the OK text dismisses the dialog.
 */
package com.app.viscards.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.viscards.R;
import com.app.viscards.model.ShareBean;

import java.util.ArrayList;

public class ShareResponseAlert extends Dialog {

	private Activity activity;
	private ArrayList<ShareBean> list;
	private ShareAdapter adapter;
	private Typeface typeface;

	public ShareResponseAlert(Activity activity, ArrayList<ShareBean> list,Typeface typeface) {
		super(activity);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_res_layout);
		this.list = list;
		this.activity = activity;
		// The adapter is created before setViews, which attaches it to the list view.
		this.adapter = new ShareAdapter();
		this.typeface = typeface;
		// Touching outside does not close the dialog; the OK text does.
		setCanceledOnTouchOutside(false);
		setViews();
	}

	private void setViews() {

		ListView listView = (ListView) findViewById(R.id.shareList);
		listView.setAdapter(adapter);
		((TextView) findViewById(R.id.diaHeader)).setTypeface(typeface);
		((TextView) findViewById(R.id.dOkTxt)).setTypeface(typeface);
		findViewById(R.id.dOkTxt).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	class ShareAdapter extends BaseAdapter {

		private ViewHolder holder;

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled: a new row is inflated and its holder stored as the tag, otherwise
			// the holder is taken back from the recycled view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = ((LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.code_item, null);

				holder.nameTxt = ((TextView) convertView
						.findViewById(R.id.cNameTeXt));
				holder.codeTxt = ((TextView) convertView
						.findViewById(R.id.cCodeTeXt));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}

			holder.nameTxt.setText(list.get(position).phoneNumber);
			
			// Status 0 shows "Already done", 1 "Success", 2 "Doesn't exists"; any other value sets
			// no status text.
			if(list.get(position).shareStatus == 0)
				holder.codeTxt.setText("Already done");
			else if(list.get(position).shareStatus == 1)
				holder.codeTxt.setText("Success");
			else if(list.get(position).shareStatus == 2)
				holder.codeTxt.setText("Doesn't exists");
			
			holder.nameTxt.setTypeface(typeface);
			holder.codeTxt.setTypeface(typeface);
			return convertView;
		}

		class ViewHolder {
			TextView nameTxt, codeTxt;
		}

	}

}
