/*
 * Binds the six view fields of MainSwimFragment to views found by id in an inflated layout, and
 * clears them again. ButterKnife.inject calls inject with the fragment and its root view, and
 * reset sets the same fields back to null so the fragment stops holding those views.
 */
package com.lanralio.freebee.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanralio.freebee.R;
import com.lanralio.freebee.views.CalendarPickerHorView;
import com.github.mikephil.charting.charts.BarChart;

// Generated code from Butter Knife. Do not modify!
public class MainSwimFragment$$ViewInjector<T extends com.lanralio.freebee.fragments.MainSwimFragment> implements ButterKnife.Injector<T> {
  /**
   * Each field is looked up as a required view, so a layout lacking any of these ids fails here
   * instead of leaving a null field; castView then converts the view to the field's declared type.
   */
  @Override public void inject(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.view_date_picker, "field 'mViewDatePicker'");
    target.mViewDatePicker = finder.castView(view, R.id.view_date_picker, "field 'mViewDatePicker'");
    view = finder.findRequiredView(source, R.id.img_operation_chooser, "field 'mImgOperationChooser'");
    target.mImgOperationChooser = finder.castView(view, R.id.img_operation_chooser, "field 'mImgOperationChooser'");
    view = finder.findRequiredView(source, R.id.text_run_value_percent, "field 'mTextStepsValue'");
    target.mTextStepsValue = finder.castView(view, R.id.text_run_value_percent, "field 'mTextStepsValue'");
    view = finder.findRequiredView(source, R.id.barChart, "field 'mChart'");
    target.mChart = finder.castView(view, R.id.barChart, "field 'mChart'");
    view = finder.findRequiredView(source, R.id.textViewBattery, "field 'mTextBattery'");
    target.mTextBattery = finder.castView(view, R.id.textViewBattery, "field 'mTextBattery'");
    view = finder.findRequiredView(source, R.id.imageViewBattery, "field 'mImageBattery'");
    target.mImageBattery = finder.castView(view, R.id.imageViewBattery, "field 'mImageBattery'");
  }

  /**
   * Undoes inject field by field and releases nothing else.
   */
  @Override public void reset(T target) {
    target.mViewDatePicker = null;
    target.mImgOperationChooser = null;
    target.mTextStepsValue = null;
    target.mChart = null;
    target.mTextBattery = null;
    target.mImageBattery = null;
  }
}
