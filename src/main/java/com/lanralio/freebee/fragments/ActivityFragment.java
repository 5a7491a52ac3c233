/*
 * Shows a two-row menu for activity goals, one row for a walking goal and one for a run reminder.
 * A single inner adapter both supplies the row views and handles taps. A tap passes the row
 * position to the hosting MainActivity through goToActivityGoal, so position 0 means walk goal and
 * 1 means run reminder. Rows reuse their views through a ViewHolder kept in each view's tag.
 */
package com.lanralio.freebee.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanralio.freebee.MainActivity;
import com.lanralio.freebee.R;

import java.util.HashMap;
import java.util.Locale;

public class ActivityFragment extends Fragment implements
		IFragmentInfoProvider {

	private static final String TAG = ActivityFragment.class.getName();
	private final HashMap<Integer, Object> mInfo = new HashMap<Integer, Object>();
	private FragmentManager mFragmentManager = null;
	@InjectView(R.id.listView) ListView listView;

	public ActivityFragment() {
		mInfo.put(IFragmentInfoProvider.INFO_TITLE_TEXT,
				R.string.activity_goal);
	}

	public static ActivityFragment newInstance() {
		return new ActivityFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_activity, container,
				false);
		ButterKnife.inject(this, rootView);
		
		   // One instance is both the adapter and the item-click listener, so the positions it
		   // draws and the positions it reports on click are the same 0 and 1.
		   SettingsListAdapter adapter = new SettingsListAdapter();
		   listView.setAdapter(adapter);
		   listView.setOnItemClickListener(adapter);
		   
		mFragmentManager = getFragmentManager();
		return rootView;
	}

	private class SettingsListAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {
		private LayoutInflater mLayoutInflater;

		public SettingsListAdapter() {
			mLayoutInflater = (LayoutInflater) getActivity()
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Fixed at two rows; getView only fills text and icon for positions 0 and 1, so
			// raising this count needs a matching branch there.
			return 2;
		}

		@Override
		public Object getItem(int location) {
			// Items carry no data beyond their index, so both the item and its id are the position
			// itself.
			return location;
		}

		@Override
		public long getItemId(int location) {
			return location;
		}

		@Override
		public View getView(int location, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view without a ViewHolder tag is re-inflated like a missing one, so the
			// cast in the else branch always finds a holder.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.layout_settings_item, parent, false);

				TextView text = convertView
						.findViewById(R.id.text_product);
				ImageView img = convertView
						.findViewById(R.id.img_product);
				holder = new ViewHolder(text, img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (location == 0) {
				holder.text.setText(R.string.walk_goal);
				holder.img.setImageResource(R.drawable.activitygoal_icon1_step);
			} else if (location == 1) {
				holder.text.setText(R.string.run_reminder);
				holder.img.setImageResource(R.drawable.activitygoal_icon2_run);
			}
			
			// Runs on every bind, not only on inflate; setTextSize with a bare number uses scaled
			// pixels, giving 14sp labels under a German default locale.
			if(Locale.getDefault().getLanguage().equalsIgnoreCase("de")){
				holder.text.setTextSize(14);
			}

			return convertView;
		}

		private class ViewHolder {
			public TextView text;
			public ImageView img;

			public ViewHolder(TextView t, ImageView i) {
				text = t;
				img = i;
			}
		}

		/**
		 * The host must be MainActivity; any other activity makes the cast below throw
		 * ClassCastException.
		 */
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			((MainActivity) getActivity()).goToActivityGoal(position);

		}

	}
	
	
	@Override
	public HashMap<Integer, Object> onAttachGetInfo() {
		return mInfo;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class HandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			return true;
		}

	}
}
