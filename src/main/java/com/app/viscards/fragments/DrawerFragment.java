/*
 * Builds the navigation drawer's content: a list of menu rows, each pairing a string from
 * drawer_array with an icon at the same position, plus the user's stored number under the
 * "p_number" preference. A tap on a row is routed by its position to another screen, a billing
 * request, the store listing or logout, and the drawer is then closed through the host. Both the
 * billing row and the closing call cast the host to HomeScreen, so this fragment only works inside
 * that activity.
 */
package com.app.viscards.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.viscards.HomeScreen;
import com.app.viscards.LoginActivity;
import com.app.viscards.MyCardActivity;
import com.app.viscards.R;
import com.app.viscards.SecondLevelActivity;
import com.app.viscards.util.Checker;
import com.app.viscards.util.ReferenceWrapper;
import com.app.viscards.util.ToastUtil;

public class DrawerFragment  extends Fragment{
	private FragmentActivity context;
	private ListView drawerList;
	private ReferenceWrapper wrapper;
	private TextView numberTxt;

	@Override
	@Nullable
	public android.view.View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated with a null parent, so layout params from the drawer container are not applied
		// to the root view.
		android.view.View view = inflater.inflate(R.layout.navigation_drawer, null);
		context = getActivity();
		// Kept for the fragment's life: rows read its regular font and logout clears its shared
		// user state.
		wrapper = ReferenceWrapper.getInstance(context);
		drawerList = (ListView) view.findViewById(R.id.drawerListView);
		drawerList.setAdapter(new MenuAdapter(getResources().getStringArray(R.array.drawer_array)));
		drawerList.setOnItemClickListener(new DrawerItemClick());
		numberTxt = (TextView) view.findViewById(R.id.drawerMobileNumberTxt);
		// Falls back to an empty string, so a user with no stored number sees a blank label rather
		// than a crash.
		String userNumber = wrapper.getPreferences().getString("p_number", "");
		numberTxt.setText(userNumber);
		numberTxt.setTypeface(wrapper.getRegularFont());
		return view;
	}
	
	class MenuAdapter extends BaseAdapter {

		private String[] mItems;
		/**
		 * Indexed by the same position as mItems, so drawer_array must list its items in this
		 * order and have at most eight entries; a ninth would make getView throw an
		 * ArrayIndexOutOfBoundsException.
		 */
		private final int[] icons = {R.drawable.my_buisnesscard , R.drawable.invite ,R.drawable.my_wallet, R.drawable.subscribe , R.drawable.rate_us , R.drawable.help , R.drawable.settings, R.drawable.logout};
		private ViewHolder holder;

		MenuAdapter(String[] mItems) {
			this.mItems = mItems;
		}

		@Override
		public int getCount() {

			return mItems.length;
		}

		@Override
		public Object getItem(int position) {
			return mItems[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {

			// A recycled row already carries its ViewHolder as its tag, so only new rows pay for
			// inflation and view lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.drawer_item, parent, false);
				holder.img = (ImageView) convertView.findViewById(R.id.drawerImageView);
				holder.drawerItemTxt= (TextView) convertView.findViewById(R.id.drawerItemTxt);
				holder.drawerItemTxt.setTypeface(wrapper.getRegularFont());
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				
			}
			// Icon and text are set on every call, new or recycled, because a recycled row still
			// shows whatever position it last held.
			holder.img.setImageResource(icons[position]);
			holder.drawerItemTxt.setText(mItems[position]);
			holder.drawerItemTxt.setTypeface(wrapper.getRegularFont());
			return convertView;
		}

		class ViewHolder {
			TextView drawerItemTxt;
			ImageView img;
			
		}
	}
	
	class DrawerItemClick implements android.widget.AdapterView.OnItemClickListener{


		@Override
		public void onItemClick(AdapterView<?> parent, android.view.View view,
				int position, long id) {
			
			// Cases are list positions, not ids, so reordering drawer_array or icons means
			// renumbering these cases too.
			switch(position){
			case 0://my card
				Intent myCardIntent = new Intent(getActivity(), MyCardActivity.class);
				// Started through the activity rather than the fragment, so the result for request
				// code 23 comes back to the activity's onActivityResult, not this fragment's.
				context.startActivityForResult(myCardIntent, 23);
				break;
			case 1://invite
				Intent in = new Intent(getActivity(), SecondLevelActivity.class);
				in.putExtra("type", "invite");
				startActivity(in);
				break;
			case 2://wallet
				Intent walletIn = new Intent(getActivity(), SecondLevelActivity.class);
				walletIn.putExtra("type", "wallet");
				startActivity(walletIn);
				break;
			case 3 :
				((HomeScreen)context).makeBillingRequest();
				break;
			case 4 ://rate us 
				try{
					// Opens the store listing for this app's own package; if no app can handle the
					// view intent, startActivity throws and a toast is shown instead.
					startActivity(new Intent(Intent.ACTION_VIEW, 
							   Uri.parse("market://details?id=" + getActivity().getPackageName())));
				}catch(Exception e){
					ToastUtil.showShortToast(getActivity(), "Sorry! There is no application to perform this action");
				}
				break;
			case 5://help
				Intent hIntent = new Intent(context, SecondLevelActivity.class);
				hIntent.putExtra("type", "help");
				startActivity(hIntent);
				break;
			case 6://settings
				Intent settingIntent = new Intent(context, SecondLevelActivity.class);
				settingIntent.putExtra("type", "settings");
				startActivity(settingIntent);
				break;
			case 7://logout
				// Logout is allowed only while online; offline, the user stays signed in and only
				// sees a toast, and both paths still close the drawer below.
				if (Checker.isConnection(getActivity())) {
					wrapper.getPreferences().edit().putBoolean("is_userlogin", false).commit();
					wrapper.getPreferences().edit().putBoolean("isOldProfile", false).commit();
					Intent intent = new Intent(getActivity(),LoginActivity.class);
					// These flags start LoginActivity as the root of a fresh task with the old
					// task cleared, so Back cannot return to the signed-in screens; finish() below
					// also ends the host.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					// making bean null for resetting the current process
					wrapper.setCurrentReferralBean(null);
					wrapper.setCurrentUserBean(null);
					wrapper.setRecentBitmap(null);
					wrapper.completeCardsList = null;
					startActivity(intent);
					context.finish();
					break;
				}else{
					ToastUtil.showShortToast(getActivity(), "No internet connectivity");
				}
				
			}
			
			((HomeScreen)context).closeDrawerWithDelay();
			
		}
		
	}
	
	

}
