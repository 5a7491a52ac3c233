/*
 * Looks up the version text and the settings list by id in source and stores each, cast to its
 * field's type, in the target fragment; reset sets both fields back to null.
 */
package com.lanralio.freebee.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.lanralio.freebee.R;

/**
 * Binds the version text and the settings list of the layout to the fragment.
 */
public class SettingsFragment$$ViewInjector<T extends SettingsFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted field name is the description findRequiredView reports when the id is not found
    // in source.
    view = finder.findRequiredView(source, R.id.textViewVersion, "field 'tvVersion'");
    target.tvVersion = finder.castView(view, R.id.textViewVersion, "field 'tvVersion'");
    view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
    target.listView = finder.castView(view, R.id.listView, "field 'listView'");
  }

  @Override public void reset(T target) {
    target.tvVersion = null;
    target.listView = null;
  }
}
