/*
 * Shows the settings menu as a four-row list and passes a tapped row's position to
 * MainActivity.goToSetting. onCreateView inflates the layout, injects the version label and the
 * list, and uses one SettingsListAdapter as both the list's adapter and its click listener.
 * Positions 0 to 2 get fixed texts and icons, and every other position gets the change-device row.
 */
package com.lanralio.freebee.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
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

public class SettingsFragment extends Fragment implements IFragmentInfoProvider {
    /**
     * Holds the title string resource id that the host reads through onAttachGetInfo.
     */
    private final HashMap<Integer, Object> mInfo = new HashMap<Integer, Object>();
    private static final String TAG = SettingsFragment.class.getName();
    private FragmentManager mFragmentManager = null;
    @InjectView(R.id.textViewVersion)
    TextView tvVersion;
    @InjectView(R.id.listView)
    ListView listView;



    public SettingsFragment() {
        mInfo.put(IFragmentInfoProvider.INFO_TITLE_TEXT,
                R.string.setting);
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        ButterKnife.inject(this, rootView);

        SettingsListAdapter adapter = new SettingsListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        mFragmentManager = getFragmentManager();
        return rootView;
    }

    @Override
    public HashMap<Integer, Object> onAttachGetInfo() {
        return mInfo;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private class SettingsListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        /**
         * The inflater is fetched when the adapter is constructed, so the fragment must already be
         * attached, as it is in onCreateView.
         */
        private LayoutInflater mLayoutInflater = (LayoutInflater) (getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        public SettingsListAdapter() {
        }

        @Override
        public int getCount() {
            // The row count is fixed at 4, so the positions are 0 to 3. Adding a row means
            // changing this count and the branches in getView together.
            return 4;
        }

        @Override
        public Object getItem(int i) {
            // The position itself serves as both the item and its id.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row is reused only if it carries a ViewHolder tag; otherwise a fresh row
            // is inflated and tagged.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mLayoutInflater.inflate(R.layout.layout_settings_item, parent, false);
                TextView productTxt = (TextView) convertView.findViewById(R.id.text_product);
                ImageView productImg = (ImageView) convertView.findViewById(R.id.img_product);

                holder = new ViewHolder(productTxt, productImg);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (pos == 0) {
                holder.text.setText(R.string.account_settings);
                holder.img.setImageResource(R.drawable.setting_icon2);
            } else if (pos == 1) {
                holder.text.setText(R.string.account_unit);
                holder.img.setImageResource(R.drawable.settingpage_icon_units);
            } else if (pos == 2) {
                holder.text.setText(R.string.account_version);
                holder.img.setImageResource(R.drawable.settingpage_icon_software);
            } else {
                holder.text.setText(R.string.change_device);
                holder.img.setImageResource(R.drawable.menubar_icon10);
            }
            return convertView;
        }

        /**
         * Passes the raw position to goToSetting, so the order of rows in getView must match the
         * order goToSetting expects.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            ((MainActivity) getActivity()).goToSetting(pos);
        }

        /**
         * Keeps the row's text and image views so that rebinding a recycled row needs no
         * findViewById calls.
         */
        private class ViewHolder {
            public ImageView img;
            public TextView text;

            public ViewHolder(TextView text, ImageView img) {
                this.text = text;
                this.img = img;
            }
        }
    }

    private class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            return true;
        }
    }

}
