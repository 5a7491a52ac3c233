/*
 * Injects the end-time and result texts into the fragment and wires four buttons to its pick end
 * time, start, cancel and get handlers. Each handler sits behind a debouncing listener, so a
 * repeat tap made right after the first is dropped. reset clears only the two text fields; the
 * buttons keep their listeners because they are not stored in fields.
 */
package com.lanralio.freebee.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lanralio.freebee.R;

/**
 * Binds the end time and result texts and the four buttons of the layout to the fragment.
 */
public class EventStartFragment$$ViewInjector<T extends EventStartFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.text_event_end_time, "field 'mTextEndTime'");
    target.mTextEndTime = finder.castView(view, R.id.text_event_end_time, "field 'mTextEndTime'");
    view = finder.findRequiredView(source, R.id.text_event_result, "field 'mTextResult'");
    target.mTextResult = finder.castView(view, R.id.text_event_result, "field 'mTextResult'");
    // A missing button id fails the whole inject call, including the text fields bound above.
    view = finder.findRequiredView(source, R.id.but_event_end_time, "method 'pickEndTimeOnClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.pickEndTimeOnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.but_event_start, "method 'startOnClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.startOnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.but_event_cancel, "method 'cancelOnClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.cancelOnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.but_event_get, "method 'getOnClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.getOnClick();
        }
      });
  }

  /**
   * Run when the fragment's view is torn down, so the texts are not held once the layout is gone.
   */
  @Override public void reset(T target) {
    target.mTextEndTime = null;
    target.mTextResult = null;
  }
}
