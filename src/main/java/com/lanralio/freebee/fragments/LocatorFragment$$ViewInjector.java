package com.lanralio.freebee.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.lanralio.freebee.R;

/**
 * Binds the set button, the on/off group and the description text of the layout to the fragment.
 * The set button gets no click binding here; the fragment attaches its own listener.
 */
public class LocatorFragment$$ViewInjector<T extends LocatorFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.but_set, "field 'mBtnLocator'");
    target.mBtnLocator = finder.castView(view, R.id.but_set, "field 'mBtnLocator'");
    view = finder.findRequiredView(source, R.id.seg_button_locator, "field 'mSegLocatorToggle'");
    target.mSegLocatorToggle = finder.castView(view, R.id.seg_button_locator, "field 'mSegLocatorToggle'");
    view = finder.findRequiredView(source, R.id.text_locator_description, "field 'mTextDescription'");
    target.mTextDescription = finder.castView(view, R.id.text_locator_description, "field 'mTextDescription'");
  }

  @Override public void reset(T target) {
    target.mBtnLocator = null;
    target.mSegLocatorToggle = null;
    target.mTextDescription = null;
  }
}
