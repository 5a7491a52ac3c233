/*
 * Binds AboutUsFragment's views from a root view or activity: each required id is looked up and
 * cast into its field, failing with the quoted field description if it is missing. The feedback
 * button gets a debounced click listener that ignores rapid repeat taps and calls feedbackOnClick.
 * reset nulls both fields so the views can be released.
 */
package com.lanralio.freebee.fragments;

import android.view.View;

import com.lanralio.freebee.R;

public class AboutUsFragment$$ViewInjector<T extends AboutUsFragment> implements butterknife.ButterKnife.Injector<T> {
  @Override public void inject(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.textView4, "field 'mTvMailTitle'");
    target.mTvMailTitle = finder.castView(view, R.id.textView4, "field 'mTvMailTitle'");
    view = finder.findRequiredView(source, R.id.but_feedback, "field 'mButFeedback' and method 'feedbackOnClick'");
    target.mButFeedback = finder.castView(view, R.id.but_feedback, "field 'mButFeedback'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.feedbackOnClick();
        }
      });
  }

  @Override public void reset(T target) {
    target.mTvMailTitle = null;
    target.mButFeedback = null;
  }
}
