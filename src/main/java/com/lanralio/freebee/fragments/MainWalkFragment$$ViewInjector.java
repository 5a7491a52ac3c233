package com.lanralio.freebee.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.lanralio.freebee.R;

/**
 * Binds each injected field of MainWalkFragment to the view with the matching id in the inflated
 * layout. A missing id fails the inject call instead of leaving a null field.
 */
public class MainWalkFragment$$ViewInjector<T extends com.lanralio.freebee.fragments.MainWalkFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.view_date_picker, "field 'mDatePicker'");
    target.mDatePicker = finder.castView(view, R.id.view_date_picker, "field 'mDatePicker'");
    view = finder.findRequiredView(source, R.id.text_walk_value, "field 'mTextWalkValue'");
    target.mTextWalkValue = finder.castView(view, R.id.text_walk_value, "field 'mTextWalkValue'");
    view = finder.findRequiredView(source, R.id.text_walk_goal, "field 'mTextWalkGoal'");
    target.mTextWalkGoal = finder.castView(view, R.id.text_walk_goal, "field 'mTextWalkGoal'");
    view = finder.findRequiredView(source, R.id.text_walk_percent, "field 'mTextWalkPercent'");
    target.mTextWalkPercent = finder.castView(view, R.id.text_walk_percent, "field 'mTextWalkPercent'");
    view = finder.findRequiredView(source, R.id.textViewBattery, "field 'mTextBattery'");
    target.mTextBattery = finder.castView(view, R.id.textViewBattery, "field 'mTextBattery'");
    view = finder.findRequiredView(source, R.id.imageViewBattery, "field 'mImageBattery'");
    target.mImageBattery = finder.castView(view, R.id.imageViewBattery, "field 'mImageBattery'");
  }

  /**
   * Clears every bound field; the fragment calls this from onDestroyView.
   */
  @Override public void reset(T target) {
    target.mDatePicker = null;
    target.mTextWalkValue = null;
    target.mTextWalkGoal = null;
    target.mTextWalkPercent = null;
    target.mTextBattery = null;
    target.mImageBattery = null;
  }
}
