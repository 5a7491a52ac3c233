/*
 * Shows a fixed table of swim laps with a close button. LapListAdapter fills the ListView from 14
 * hard-coded rows: a title row first, then three sets of laps in which the first lap of each set
 * carries a start time. The row marked best is drawn larger in a highlight colour. Closing stores
 * the isLapInfo flag in the app's preferences and finishes the activity.
 */
package com.lanralio.freebee;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.HashMap;

public class LapInfoActivity extends ActionBarActivity {
    private static final String TAG = LapInfoActivity.class.getName();

    @InjectView(R.id.list_view)
    ListView mListLaps;

    @InjectView(R.id.button_close)
    Button mBtnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lap_info);
        ButterKnife.inject(this);

        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes isLapInfo = true, through apply, to the same preferences file the login
                // screens use, then finishes the activity.
                SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
                settings.edit().putBoolean("isLapInfo", true).apply();

                LapInfoActivity.this.finish();
            }
        });

        mListLaps.setAdapter(new LapListAdapter());
    }

    public void onAskProductClick(View view) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class LapListAdapter extends BaseAdapter {

        /**
         * Each map is keyed by the name of a row TextView, plus "best", where "1" marks the
         * highlighted lap; index 0 is the title placeholder.
         */
        private ArrayList<HashMap<String, String>> lapList = new ArrayList<HashMap<String, String>>();

        /**
         * Taken from the enclosing activity when the adapter is built, so the adapter must be
         * created after the activity is attached, as it is in onCreate.
         */
        private LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        public LapListAdapter() {
            // First row is the title bar
            HashMap<String,String> emptyRecord = new HashMap<String, String>();
            // The empty map is never read, because getView handles position 0 without looking up
            // row data.
            lapList.add(emptyRecord);

            HashMap<String,String> lapRecord;

            // Three sets follow, of 5, 4 and 4 laps. The first lap of each set has a start time,
            // and the later laps show an empty string.
            lapRecord = new HashMap<String, String>();
            lapRecord.put("tvTime", "10:30");
            lapRecord.put("tvLap", "1");
            lapRecord.put("tvSwimTime", "2'00\"");
            lapRecord.put("tvSpeed", "4.8");
            lapRecord.put("best", "0");

            lapList.add(lapRecord);

            lapRecord = new HashMap<String, String>();
            lapRecord.put("tvTime", "");
            lapRecord.put("tvLap", "2");
            lapRecord.put("tvSwimTime", "2'11\"");
            lapRecord.put("tvSpeed", "4.3");
            lapRecord.put("best", "0");

            lapList.add(lapRecord);

            lapRecord = new HashMap<String, String>();
            lapRecord.put("tvTime", "");
            lapRecord.put("tvLap", "3");
            lapRecord.put("tvSwimTime", "2'13\"");
            lapRecord.put("tvSpeed", "4.3");
            lapRecord.put("best", "0");

            lapList.add(lapRecord);

            lapRecord = new HashMap<String, String>();
            lapRecord.put("tvTime", "");
            lapRecord.put("tvLap", "4");
            lapRecord.put("tvSwimTime", "2'03\"");
            lapRecord.put("tvSpeed", "4.7");
            lapRecord.put("best", "0");

            lapList.add(lapRecord);

            lapRecord = new HashMap<String, String>();
            lapRecord.put("tvTime", "");
            lapRecord.put("tvLap", "5");
            lapRecord.put("tvSwimTime", "2'01\"");
            lapRecord.put("tvSpeed", "4.8");
            lapRecord.put("best", "0");

            lapList.add(lapRecord);


            lapRecord = new HashMap<String, String>();
            lapRecord.put("tvTime", "10:20");
            lapRecord.put("tvLap", "1");
            lapRecord.put("tvSwimTime", "2'05\"");
            lapRecord.put("tvSpeed", "4.6");
            lapRecord.put("best", "0");

            lapList.add(lapRecord);

            lapRecord = new HashMap<String, String>();
            lapRecord.put("tvTime", "");
            lapRecord.put("tvLap", "2");
            lapRecord.put("tvSwimTime", "1'51\"");
            lapRecord.put("tvSpeed", "5.1");
            // The only row marked best in this data, so it is the one drawn highlighted.
            lapRecord.put("best", "1");

            lapList.add(lapRecord);

            lapRecord = new HashMap<String, String>();
            lapRecord.put("tvTime", "");
            lapRecord.put("tvLap", "3");
            lapRecord.put("tvSwimTime", "2'00\"");
            lapRecord.put("tvSpeed", "4.8");
            lapRecord.put("best", "0");

            lapList.add(lapRecord);

            lapRecord = new HashMap<String, String>();
            lapRecord.put("tvTime", "");
            lapRecord.put("tvLap", "4");
            lapRecord.put("tvSwimTime", "2'10\"");
            lapRecord.put("tvSpeed", "4.3");
            lapRecord.put("best", "0");

            lapList.add(lapRecord);


            lapRecord = new HashMap<String, String>();
            lapRecord.put("tvTime", "10:12");
            lapRecord.put("tvLap", "1");
            lapRecord.put("tvSwimTime", "2'12\"");
            lapRecord.put("tvSpeed", "4.2");
            lapRecord.put("best", "0");

            lapList.add(lapRecord);

            lapRecord = new HashMap<String, String>();
            lapRecord.put("tvTime", "");
            lapRecord.put("tvLap", "2");
            lapRecord.put("tvSwimTime", "2'00\"");
            lapRecord.put("tvSpeed", "4.8");
            lapRecord.put("best", "0");

            lapList.add(lapRecord);

            lapRecord = new HashMap<String, String>();
            lapRecord.put("tvTime", "");
            lapRecord.put("tvLap", "3");
            lapRecord.put("tvSwimTime", "2'03\"");
            lapRecord.put("tvSpeed", "4.6");
            lapRecord.put("best", "0");

            lapList.add(lapRecord);

            lapRecord = new HashMap<String, String>();
            lapRecord.put("tvTime", "");
            lapRecord.put("tvLap", "4");
            lapRecord.put("tvSwimTime", "2'07\"");
            lapRecord.put("tvSpeed", "4.5");
            lapRecord.put("best", "0");

            lapList.add(lapRecord);
        }

        @Override
        public int getCount() {
            // 14 rows: the title placeholder plus 13 lap records.
            return lapList.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself rather than the row's map; getView reads lapList
            // directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Must be larger than every value getItemViewType returns (here 0 and 1), or the list
            // cannot file the row types for recycling.
            return 2;
        }

        @Override
        public int getItemViewType(int i) {
            // The title row and the lap rows come from different layouts, so neither is recycled
            // for the other.
            return i == 0 ? 0 : 1;
        }

        /**
         * For the title row the holder's fields stay null; it serves only as a non-null tag, so a
         * reused title view is not inflated again.
         */
        private class ViewHolder {
            public TextView tvTime;
            public TextView tvLap;
            public TextView tvSwimTime;
            public TextView tvSpeed;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (i == 0) {
                // A view without a tag is treated as new and inflated again.
                if (view == null || view.getTag() == null) {
                    view = mLayoutInflater.inflate(R.layout.layout_lap_bar_title, viewGroup, false);

                    ViewHolder viewHolder = new ViewHolder();
                    view.setTag(viewHolder);
                } else {
                    ViewHolder viewHolder = (ViewHolder) view.getTag();
                    // Empty Op
                }
            } else {
                ViewHolder viewHolder;
                if (view == null || view.getTag() == null) {
                    // Inflated once per recycled slot; the four TextViews are looked up once and
                    // cached in the tag.
                    view = mLayoutInflater.inflate(R.layout.layout_lap_bar, viewGroup, false);

                    viewHolder = new ViewHolder();
                    viewHolder.tvTime = view.findViewById(R.id.tvTime);
                    viewHolder.tvLap = view.findViewById(R.id.tvLap);
                    viewHolder.tvSwimTime = view.findViewById(R.id.tvSwimTime);
                    viewHolder.tvSpeed = view.findViewById(R.id.tvSpeed);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }

                // Position i maps straight to lapList index i, so position 1 is the first lap
                // record.
                HashMap<String, String> rowData = lapList.get(i);
                viewHolder.tvTime.setText(rowData.get("tvTime"));
                viewHolder.tvLap.setText(rowData.get("tvLap"));
                viewHolder.tvSwimTime.setText(rowData.get("tvSwimTime"));
                viewHolder.tvSpeed.setText(rowData.get("tvSpeed"));

                // Both branches set colour and size on all four views, because a recycled row may
                // still carry the styling of the row it showed before. Every lap record has a
                // "best" entry, so get does not return null here.
                if(rowData.get("best").equalsIgnoreCase("1")) {
                    viewHolder.tvTime.setTextColor(0xFF000058);
                    viewHolder.tvLap.setTextColor(0xFF000058);
                    viewHolder.tvSwimTime.setTextColor(0xFF000058);
                    viewHolder.tvSpeed.setTextColor(0xFF000058);

                    // setTextSize(float) takes scaled pixels, so the best row is 16sp against 14sp
                    // for the others.
                    viewHolder.tvTime.setTextSize(16);
                    viewHolder.tvLap.setTextSize(16);
                    viewHolder.tvSwimTime.setTextSize(16);
                    viewHolder.tvSpeed.setTextSize(16);
                } else {
                    viewHolder.tvTime.setTextColor(0xFF000000);
                    viewHolder.tvLap.setTextColor(0xFF000000);
                    viewHolder.tvSwimTime.setTextColor(0xFF000000);
                    viewHolder.tvSpeed.setTextColor(0xFF000000);

                    viewHolder.tvTime.setTextSize(14);
                    viewHolder.tvLap.setTextSize(14);
                    viewHolder.tvSwimTime.setTextSize(14);
                    viewHolder.tvSpeed.setTextSize(14);
                }
            }

            return view;
        }

    }
}
