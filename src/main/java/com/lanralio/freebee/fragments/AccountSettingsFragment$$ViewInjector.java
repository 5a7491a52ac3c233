/*
 * Binds AccountSettingsFragment's name field, email field and save button from the given source,
 * throwing with the quoted field description if any id is missing. No click handler is attached
 * here; the fragment sets the button's listener itself. reset clears all three fields.
 */
package com.lanralio.freebee.fragments;

import android.view.View;

import com.lanralio.freebee.R;

public class AccountSettingsFragment$$ViewInjector<T extends AccountSettingsFragment> implements butterknife.ButterKnife.Injector<T> {
  @Override public void inject(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edit_name, "field 'mEditName'");
    target.mEditName = finder.castView(view, R.id.edit_name, "field 'mEditName'");
    view = finder.findRequiredView(source, R.id.edit_email, "field 'mEditEmail'");
    target.mEditEmail = finder.castView(view, R.id.edit_email, "field 'mEditEmail'");
    view = finder.findRequiredView(source, R.id.but_moving, "field 'mButMoving'");
    target.mButMoving = finder.castView(view, R.id.but_moving, "field 'mButMoving'");
  }

  @Override public void reset(T target) {
    target.mEditName = null;
    target.mEditEmail = null;
    target.mButMoving = null;
  }
}
