/*
 * Shows a searchable list of country dialing codes in a dialog and hands the chosen code, prefixed
 * with '+', to the hosting Activity. Two lists drive it. completeList is the caller's data and is
 * never changed here; list is the working copy the adapter shows. Typing in the search box
 * rewrites list through setFilter, which notifies the adapter. Tapping a row reads from list, so
 * row positions always match what is on screen.
 */
package com.app.viscards.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.viscards.R;
import com.app.viscards.callbacks.OnCodeSelectionListener;
import com.app.viscards.model.CodeBean;

import java.util.ArrayList;

public class CCodeDialog extends Dialog implements AdapterView.OnItemClickListener{

	private ArrayList<CodeBean> list,completeList;
	private Activity activity;
	private OnCodeSelectionListener listener;
	private Typeface typeface;
	private CodeAdapter adapter;
	/**
	 * -1 marks the constructor without a textId; onItemClick then calls the one-argument
	 * onCodeSelection.
	 */
	private int textId = -1;
	
	public CCodeDialog(Activity context,ArrayList<CodeBean> data,Typeface typeface) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.code_layout);
		completeList = data;
		// A copy, so that clearing list while filtering leaves the caller's data intact.
		list = new ArrayList<CodeBean>(); list.addAll(data);
		activity = context;
		adapter = new CodeAdapter();
		this.typeface = typeface;
		// The Activity must implement OnCodeSelectionListener, or this cast throws
		// ClassCastException.
		listener = (OnCodeSelectionListener) context;
		setViews();
	}

	public CCodeDialog(Activity context, ArrayList<CodeBean> data,
			Typeface typeface, int textId) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.code_layout);
		completeList = data;
		list = new ArrayList<CodeBean>(); list.addAll(data);
		activity = context;
		adapter = new CodeAdapter(); this.textId = textId;
		this.typeface = typeface;
		listener = (OnCodeSelectionListener) context;
		setViews();
	}

	private void setViews() {
		ListView listView = (ListView) findViewById(R.id.cCodeListView);
		listView.setAdapter(adapter);
		final EditText codeSearchTxt  = (EditText) findViewById(R.id.cCodeSerchTXt);
		TextView dialogHeader = (TextView)findViewById(R.id.dialogHeader);
		dialogHeader.setTypeface(typeface);
		final TextView noItem = (TextView) findViewById(R.id.noSuchCountryTXt);
		final RelativeLayout cross = (RelativeLayout) findViewById(R.id.codeSearchCross); 
		noItem.setTypeface(typeface);
		codeSearchTxt.setTypeface(typeface);
		listView.setOnItemClickListener(this);
		cross.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				codeSearchTxt .setText("");				
			}
		});
		codeSearchTxt .setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		codeSearchTxt .addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The filter runs first, so the empty check below sees the updated list; an empty
				// result shows noSuchCountryTXt.
				adapter.setFilter(s.toString());
				if (list.size()==0) {
					noItem.setVisibility(View.VISIBLE);					
				}else{
					noItem.setVisibility(View.GONE);
				}
				// The clear button shows only while there is text. Clearing the text fires this
				// watcher again, which restores the full list.
				if (s.toString().isEmpty()) {
					cross.setVisibility(View.INVISIBLE);
				}else{
					cross.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}

	class CodeAdapter extends BaseAdapter{
		/**
		 * A single holder field is reused across calls; it only points at the row being bound in
		 * the current getView call.
		 */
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
			if (convertView==null) {
				holder = new ViewHolder();
				LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.code_item, null); 
				holder.nameTxt = (TextView) convertView.findViewById(R.id.cNameTeXt);
				holder.codeTxt = (TextView) convertView.findViewById(R.id.cCodeTeXt);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.nameTxt.setText(list.get(position).getCountryName());
			// The '+' shown here is the same prefix that setFilter matches against and onItemClick
			// sends.
			holder.codeTxt.setText("+"+list.get(position).getCountryCode());
			holder.nameTxt.setTypeface(typeface);
			holder.codeTxt.setTypeface(typeface);
			return convertView;
		}

		/**
		 * Empty text restores every entry. Otherwise an entry matches if its lowercased name
		 * starts with the lowercased text, or if '+' plus its code starts with the raw text. For
		 * code 91, both '+9' and '+91' match, but '9' does not, because the built string begins
		 * with '+'.
		 */
		public void setFilter(String args){
			list.clear();
			if (!args.isEmpty()) {
				for (CodeBean code : completeList) {
					if (code.getCountryName().toLowerCase().startsWith(args.toLowerCase()) || 
							("+"+code.getCountryCode()).startsWith(args)) {
						list.add(code);
					}
				}
			}else{
				list.addAll(completeList);
			}
			notifyDataSetChanged();
		}
		
		class ViewHolder{
			TextView nameTxt,codeTxt;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long arg3) {
		// The position indexes the filtered list, so the code sent is the one on the tapped row.
		if(textId==-1)
			listener.onCodeSelection("+"+list.get(position).getCountryCode());
		else listener.onCodeSelection("+"+list.get(position).getCountryCode(),textId);
		dismiss();
	}
}
