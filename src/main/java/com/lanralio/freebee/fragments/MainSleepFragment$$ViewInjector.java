/*
 * Binds the eight view fields of a MainSleepFragment to the views with the matching ids under a
 * source root, and clears them again. inject looks up each id with findRequiredView and then
 * converts the view to the field's type with castView. The quoted field name is passed along so
 * that a missing or mistyped view can be reported by field. reset nulls the same eight fields that
 * inject sets.
 */
package com.lanralio.freebee.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanralio.freebee.R;
import com.lanralio.freebee.views.CalendarPickerHorView;
import com.lanralio.freebee.views.CircleAnimatorView;
import com.github.mikephil.charting.charts.BarChart;

public class MainSleepFragment$$ViewInjector<T extends com.lanralio.freebee.fragments.MainSleepFragment> implements ButterKnife.Injector<T> {
  /**
   * Each field takes two calls: first locate the view by id, then cast it to the field's declared
   * type. findRequiredView does not return a missing view as null; it reports it using the field
   * description.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.surface_circle_canvas, "field 'mCircleAnimator'");
    target.mCircleAnimator = finder.castView(view, R.id.surface_circle_canvas, "field 'mCircleAnimator'");
    view = finder.findRequiredView(source, R.id.view_date_picker, "field 'mDatePicker'");
    target.mDatePicker = finder.castView(view, R.id.view_date_picker, "field 'mDatePicker'");
    view = finder.findRequiredView(source, R.id.text_sleep_value, "field 'mTextSleepValue'");
    target.mTextSleepValue = finder.castView(view, R.id.text_sleep_value, "field 'mTextSleepValue'");
    view = finder.findRequiredView(source, R.id.text_sleep_goal, "field 'mTextSleepGoal'");
    target.mTextSleepGoal = finder.castView(view, R.id.text_sleep_goal, "field 'mTextSleepGoal'");
    view = finder.findRequiredView(source, R.id.text_value_percent, "field 'mTextSleepPercent'");
    target.mTextSleepPercent = finder.castView(view, R.id.text_value_percent, "field 'mTextSleepPercent'");
    view = finder.findRequiredView(source, R.id.barChart, "field 'mChart'");
    target.mChart = finder.castView(view, R.id.barChart, "field 'mChart'");
    view = finder.findRequiredView(source, R.id.textViewBattery, "field 'mTextBattery'");
    target.mTextBattery = finder.castView(view, R.id.textViewBattery, "field 'mTextBattery'");
    view = finder.findRequiredView(source, R.id.imageViewBattery, "field 'mImageBattery'");
    target.mImageBattery = finder.castView(view, R.id.imageViewBattery, "field 'mImageBattery'");
  }

  /**
   * Sets to null exactly the fields that inject assigns, so no view stays referenced through the
   * fragment.
   */
  @Override public void reset(T target) {
    target.mCircleAnimator = null;
    target.mDatePicker = null;
    target.mTextSleepValue = null;
    target.mTextSleepGoal = null;
    target.mTextSleepPercent = null;
    target.mChart = null;
    target.mTextBattery = null;
    target.mImageBattery = null;
  }
}
