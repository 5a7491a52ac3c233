package com.lanralio.freebee.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.lanralio.freebee.R;

/**
 * Binds the activity-goal list of the layout to the fragment.
 */
public class ActivityFragment$$ViewInjector<T extends ActivityFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails if the id is absent from the layout.
    view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
    target.listView = finder.castView(view, R.id.listView, "field 'listView'");
  }

  @Override public void reset(T target) {
    target.listView = null;
  }
}
