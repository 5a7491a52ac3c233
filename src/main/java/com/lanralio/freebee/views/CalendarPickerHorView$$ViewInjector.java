/*
 * Binds the date text of a CalendarPickerHorView and sends clicks on both the next and the
 * previous buttons to butOnClick, which tells them apart by the clicked view's id; reset clears
 * only the text field and leaves the click listeners in place.
 */
package com.lanralio.freebee.views;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lanralio.freebee.R;

public class CalendarPickerHorView$$ViewInjector<T extends CalendarPickerHorView> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_date, "field 'mTextDate'");
    target.mTextDate = finder.castView(view, R.id.text_date, "field 'mTextDate'");
    view = finder.findRequiredView(source, R.id.but_next_date, "method 'butOnClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          // p0 is the clicked button, passed on so that butOnClick can switch on its id.
          target.butOnClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.but_prev_date, "method 'butOnClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.butOnClick(p0);
        }
      });
  }

  @Override public void reset(T target) {
    target.mTextDate = null;
  }
}
