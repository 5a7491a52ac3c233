package com.lanralio.freebee.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Detail pane a dashboard page hands to MainActivity under -7: the date of the day shown and one
 * row per hour, "HH:00  value". Nothing passes the page's selected day, so each subclass picks the
 * day itself. MainActivity re-adds the same instance on every expand, so the rows are rebuilt in
 * onCreateView, and again when a sync completes (-10) while the pane shows.
 */
public abstract class TimeBarListFragment extends Fragment {

    private TextView mTextTitle;
    private ListView mListHours;

    /**
     * Reads the data of the day to show and returns that day at midnight. Runs on the main thread
     * before hourStarts and hourValue.
     */
    protected abstract Date loadDay();

    /**
     * Text of the hour starting at hourStart, from the data loadDay read.
     */
    protected abstract String hourValue(Date hourStart);

    /**
     * Start of each listed hour: the day's 24 hours unless a subclass lists another span.
     */
    protected List<Date> hourStarts(Date day) {
        final List<Date> hours = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            hours.add(new DateTime(day).plusHours(i).toDate());
        }
        return hours;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_time_bar, container, false);
        mTextTitle = rootView.findViewById(R.id.text_time_bar_title);
        mListHours = rootView.findViewById(R.id.list_time_bar);
        showDay();
        return rootView;
    }

    private void showDay() {
        final Date day = loadDay();
        mTextTitle.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(day));

        final ArrayList<String> rows = new ArrayList<>();
        final Calendar cal = Calendar.getInstance();
        for (Date hourStart : hourStarts(day)) {
            cal.setTime(hourStart);
            rows.add(String.format("%02d:00  %s", cal.get(Calendar.HOUR_OF_DAY), hourValue(hourStart)));
        }
        mListHours.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mTextTitle = null;
        mListHours = null;
        super.onDestroyView();
    }

    /**
     * Runs on the posting thread, so the rows are rebuilt on the UI thread, and only while the
     * pane still has its views.
     */
    public void onEvent(Message msg) {
        if (msg.what == Common.EventMsgId.MainThread.GLOBAL_REFRESH_COMPLETE) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mListHours != null && isAdded()) {
                            showDay();
                        }
                    }
                });
            }
        }
    }
}
