/*
 * Horizontal date picker: a RelativeLayout that inflates its own layout, with a date label between
 * previous and next buttons. A button tap asks the registered OnDateChangeListener for the new
 * date and shows the returned date in the locale's short date format. The listener keeps the
 * current date, and the view only displays it.
 */
package com.lanralio.freebee.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.lanralio.freebee.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CalendarPickerHorView extends RelativeLayout {
    @InjectView(R.id.text_date)
    TextView mTextDate;

    private OnDateChangeListener mDateListener = null;
    private DateFormat mDateFormat;

    /**
     * forward is true for the next button and false for the previous one; the returned date is
     * formatted directly, with no null check.
     */
    public interface OnDateChangeListener {
        Date onDateChanged(boolean forward);
    }

    public CalendarPickerHorView(Context context) {
        super(context);
        initLayout();
        // Made in code, the view gets no onFinishInflate.
        ButterKnife.inject(this);
        initDate(context);
    }

    public CalendarPickerHorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public CalendarPickerHorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    private void initLayout() {
        // Attaches the inflated children directly to this view, so the ids bound later are found
        // among its own descendants.
        inflate(getContext(), R.layout.layout_calendar_horizontal_picker, this);
    }

    private void initDate(Context context) {
        Locale currentLocale = context.getResources().getConfiguration().locale;
        // Uses the locale of the current resource configuration, read once when the view is set
        // up.
        mDateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT, currentLocale);
    }

    /**
     * mTextDate and mDateFormat are set here, or by the context-only constructor, so setDate and
     * the buttons depend on one of them having run.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.inject(this);
        initDate(getContext());
    }

    public void setDate(Date date) {
        mTextDate.setText(mDateFormat.format(date));
    }

    public void setOnDateChangeListener(OnDateChangeListener callback) {
        mDateListener = callback;
    }

    @OnClick({R.id.but_next_date, R.id.but_prev_date})
    protected void butOnClick(View view) {
        Date retDate;

        switch (view.getId()) {
            case R.id.but_prev_date:
                // With no listener set, a tap leaves the label unchanged.
                if (mDateListener != null) {
                    retDate = mDateListener.onDateChanged(false);
                    mTextDate.setText(mDateFormat.format(retDate));
                }
                break;

            case R.id.but_next_date:
                if (mDateListener != null) {
                    retDate = mDateListener.onDateChanged(true);
                    mTextDate.setText(mDateFormat.format(retDate));
                }
                break;
        }
    }
}
