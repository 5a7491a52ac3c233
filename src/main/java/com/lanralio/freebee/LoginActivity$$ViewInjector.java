/*
 * Binds LoginActivity's email field, password field and error text for ButterKnife, failing if any
 * view is missing or of the wrong type. Clicks on the back button go to backButOnClick through a
 * listener that drops rapid repeats. reset clears the three fields but leaves the listener on the
 * view.
 */
package com.lanralio.freebee;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class LoginActivity$$ViewInjector<T extends LoginActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.edit_login_email, "field 'mEditEmail'");
    target.mEditEmail = (EditText) finder.castView(view, R.id.edit_login_email, "field 'mEditEmail'");
    view = finder.findRequiredView(source, R.id.edit_login_password, "field 'mEditPassword'");
    target.mEditPassword = (EditText) finder.castView(view, R.id.edit_login_password, "field 'mEditPassword'");
    view = finder.findRequiredView(source, R.id.text_login_error_msg, "field 'mTextErrorMsg'");
    target.mTextErrorMsg = (TextView) finder.castView(view, R.id.text_login_error_msg, "field 'mTextErrorMsg'");
    // backButOnClick takes no argument, so the clicked view is not passed on.
    view = finder.findRequiredView(source, R.id.but_back, "method 'backButOnClick'");
    ((View) view).setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.backButOnClick();
        }
      });
  }

  @Override public void reset(T target) {
    target.mEditEmail = null;
    target.mEditPassword = null;
    target.mTextErrorMsg = null;
  }
}
