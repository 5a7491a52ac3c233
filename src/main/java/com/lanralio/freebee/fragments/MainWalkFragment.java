package com.lanralio.freebee.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;
import com.lanralio.freebee.dao.WalkData;
import com.lanralio.freebee.dao.WalkDataDao;
import com.lanralio.freebee.views.CalendarPickerHorView;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Pager page 0: the selected day's steps against the account's walk goal, with the day picker and
 * the band's battery level. A day's steps are the sum of its hourly rows; rows are stored under
 * the end of their hour (see TimeBarWalkFragment), so the day runs from 01:00 to the next
 * midnight. The page opens on the newest day with data and browses day by day between the oldest
 * day with data and today.
 */
public class MainWalkFragment extends Fragment implements IFragmentInfoProvider {

    @InjectView(R.id.view_date_picker)
    CalendarPickerHorView mDatePicker;
    @InjectView(R.id.text_walk_value)
    TextView mTextWalkValue;
    @InjectView(R.id.text_walk_goal)
    TextView mTextWalkGoal;
    @InjectView(R.id.text_walk_percent)
    TextView mTextWalkPercent;
    @InjectView(R.id.textViewBattery)
    TextView mTextBattery;
    @InjectView(R.id.imageViewBattery)
    ImageView mImageBattery;

    int mPositionId;

    private IFragmentInteraction mListener;

    private Date mCurrentDay;
    private Date mDateLowerBound;
    private Date mDateUpperBound;

    /**
     * Events arrive on the posting thread; redraws are posted here so they run on the main thread.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());

    final Fragment mTimeBarFragment = TimeBarWalkFragment.newInstance();
    private final HashMap<Integer, Object> mInfo = new HashMap<>();

    /**
     * The map is complete at construction, because MainActivity reads it before this page is
     * attached or has a view.
     */
    public MainWalkFragment() {
        mInfo.put(IFragmentInfoProvider.INFO_TITLE_TEXT, R.string.walk);
        mInfo.put(IFragmentInfoProvider.INFO_EXPAND_BUTTON_TEXT, R.string.time_bar_step);
        mInfo.put(IFragmentInfoProvider.INFO_EXPAND_BUTTON_COLOR, R.color.theme_walk_orange);
        mInfo.put(IFragmentInfoProvider.INFO_POPUP_TITLE_COLOR, android.R.color.white);
        mInfo.put(IFragmentInfoProvider.INFO_POPUP_TOOL_BAR_COLOR, R.color.theme_walk_orange);
        mInfo.put(IFragmentInfoProvider.INFO_POPUP_TITLE_TEXT, R.string.time_bar_step);
        mInfo.put(IFragmentInfoProvider.OBJ_POPUP_FRAGMENT, mTimeBarFragment);
    }

    public static MainWalkFragment newInstance(int id) {
        final MainWalkFragment fragment = new MainWalkFragment();
        fragment.setPositionId(id);
        return fragment;
    }

    public void setPositionId(int id) {
        mPositionId = id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_main_walk, container, false);
        ButterKnife.inject(this, rootView);

        mDatePicker.setOnDateChangeListener(new CalendarPickerHorView.OnDateChangeListener() {
            @Override
            public Date onDateChanged(boolean isForward) {
                final Date newDay = new DateTime(mCurrentDay).plusDays(isForward ? 1 : -1).toDate();
                // Past either bound the current day stays.
                if (!newDay.before(mDateLowerBound) && !newDay.after(mDateUpperBound)) {
                    mCurrentDay = newDay;
                    updateView();
                }
                return mCurrentDay;
            }
        });
        updateBounds();
        updateView();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    /**
     * Bounds are the days of the oldest row and of today (or of the newest row, if later). The
     * current day starts on the newest day with data, and goes back there if it falls out of the
     * bounds, e.g. after the data were deleted.
     */
    private void updateBounds() {
        final Date today = Common.truncateTime(new Date());
        final List<WalkData> oldest = Common.WalkDataDB.queryBuilder()
                .where(WalkDataDao.Properties.Account.eq(Common.CurrentAccount.getId()))
                .orderAsc(WalkDataDao.Properties.Time)
                .limit(1).list();
        final Date newestDay = TimeBarWalkFragment.newestWalkDay();
        mDateLowerBound = oldest.isEmpty() ? today : TimeBarWalkFragment.dayOfRow(oldest.get(0).getTime());
        mDateUpperBound = newestDay.after(today) ? newestDay : today;
        if (mCurrentDay == null || mCurrentDay.before(mDateLowerBound) || mCurrentDay.after(mDateUpperBound)) {
            mCurrentDay = newestDay;
        }
    }

    /**
     * Shows the current day's steps, the goal and the percentage of the goal reached (not capped,
     * e.g. 12000 of 8000 shows 150%).
     */
    private void updateView() {
        long steps = 0;
        final List<WalkData> rows = Common.WalkDataDB.queryBuilder()
                .where(WalkDataDao.Properties.Account.eq(Common.CurrentAccount.getId()),
                        WalkDataDao.Properties.Time.gt(mCurrentDay),
                        WalkDataDao.Properties.Time.le(new DateTime(mCurrentDay).plusDays(1).toDate()))
                .list();
        for (WalkData row : rows) {
            if (row.getSteps() != null) {
                steps += row.getSteps();
            }
        }
        final int walkGoal = Common.CurrentAccount.getWalkGoal();
        final int percent = (walkGoal > 0) ? (int) (steps * 100 / walkGoal) : 0;

        mDatePicker.setDate(mCurrentDay);
        mTextWalkValue.setText("" + steps);
        mTextWalkGoal.setText(getString(R.string.walk_goal_value, walkGoal));
        mTextWalkPercent.setText(getString(R.string.walk_percent_value, percent));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (IFragmentInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        changeBattery();
    }

    @Override
    public void onPause() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onPause();
    }

    /**
     * -10: a sync completed, so the bounds and the day are re-read. -320: back on the main board,
     * possibly from the walk goal screen, so the goal is re-read. -640: the battery level changed.
     */
    public void onEvent(Message msg) {
        switch (msg.what) {
            case Common.EventMsgId.MainThread.GLOBAL_REFRESH_COMPLETE:
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mTextWalkValue != null) {
                            updateBounds();
                            updateView();
                        }
                    }
                });
                break;
            case Common.EventMsgId.MainThread.GLOBAL_REFRESH_GOAL:
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mTextWalkValue != null) {
                            updateView();
                        }
                    }
                });
                break;
            case Common.EventMsgId.MainThread.GLOBAL_CHANGE_BATTERY:
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mTextBattery != null && getActivity() != null) {
                            changeBattery();
                        }
                    }
                });
                break;
        }
    }

    private void changeBattery() {
        // A missing stored level reads as 100, which hides the indicator.
        SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
        int batteryValue = settings.getInt("BATTERY_VALUE", 100);
        mTextBattery.setText(String.format("%d%%", batteryValue));

        // The icon and the percentage are shown only at 40 or below, as on the sleep and run
        // pages.
        if (batteryValue > 85) {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power100);
        }
        else if (batteryValue > 60) {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power75);
        }
        else if (batteryValue > 40) {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power50);
        }
        else if (batteryValue > 10) {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power25);
        }
        else {
            mImageBattery.setImageResource(R.drawable.aitivityzoom_icon_power0);
        }
        final int visibility = (batteryValue > 40) ? View.INVISIBLE : View.VISIBLE;
        mImageBattery.setVisibility(visibility);
        mTextBattery.setVisibility(visibility);
    }

    @Override
    public HashMap<Integer, Object> onAttachGetInfo() {
        return mInfo;
    }
}
