package com.lanralio.freebee.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.lanralio.freebee.R;

/**
 * Binds both segmented button groups and the save button of the layout to the fragment. The save
 * button gets no click binding here; the fragment attaches its own listener in onCreateView.
 */
public class UnitFragment$$ViewInjector<T extends UnitFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.seg_button_hour, "field 'mSegButHour'");
    target.mSegButHour = finder.castView(view, R.id.seg_button_hour, "field 'mSegButHour'");
    view = finder.findRequiredView(source, R.id.seg_button_unit, "field 'mSegButUnit'");
    target.mSegButUnit = finder.castView(view, R.id.seg_button_unit, "field 'mSegButUnit'");
    view = finder.findRequiredView(source, R.id.but_moving, "field 'mButMoving'");
    target.mButMoving = finder.castView(view, R.id.but_moving, "field 'mButMoving'");
  }

  @Override public void reset(T target) {
    target.mSegButHour = null;
    target.mSegButUnit = null;
    target.mButMoving = null;
  }
}
