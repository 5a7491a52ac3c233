/*
 * Binds VersionFragment's version text view and clears it again: inject finds the required view by
 * id, failing with a message naming tvVersion if absent, then casts and assigns it; reset sets it
 * to null.
 */
package com.lanralio.freebee.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.lanralio.freebee.R;

public class VersionFragment$$ViewInjector<T extends VersionFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.textViewVersion, "field 'tvVersion'");
    target.tvVersion = finder.castView(view, R.id.textViewVersion, "field 'tvVersion'");
  }

  @Override public void reset(T target) {
    target.tvVersion = null;
  }
}
