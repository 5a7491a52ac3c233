package com.lanralio.freebee;

import android.view.View;

import butterknife.ButterKnife;

/**
 * Binds the lap list and the close button of the activity's content view. The close button gets
 * no click binding here; the activity attaches its own listener in onCreate.
 */
public class LapInfoActivity$$ViewInjector<T extends LapInfoActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view, "field 'mListLaps'");
    target.mListLaps = finder.castView(view, R.id.list_view, "field 'mListLaps'");
    view = finder.findRequiredView(source, R.id.button_close, "field 'mBtnClose'");
    target.mBtnClose = finder.castView(view, R.id.button_close, "field 'mBtnClose'");
  }

  @Override public void reset(T target) {
    target.mListLaps = null;
    target.mBtnClose = null;
  }
}
