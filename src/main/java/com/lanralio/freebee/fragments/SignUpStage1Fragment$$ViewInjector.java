/*
 * Binds the first sign-up screen's views into a SignUpStage1Fragment and wires its next button.
 * inject looks up each view by id in source, casts it into the matching target field, and attaches
 * a debounced click listener that calls nextButOnClick with the clicked view. reset sets the five
 * view fields back to null but leaves the listener on the button.
 */
package com.lanralio.freebee.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lanralio.freebee.R;

public class SignUpStage1Fragment$$ViewInjector<T extends SignUpStage1Fragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error quoting the description string when the id is absent
    // from source, so a layout lacking any of these views stops injection.
    view = finder.findRequiredView(source, R.id.edit_name, "field 'vEditName'");
    target.vEditName = finder.castView(view, R.id.edit_name, "field 'vEditName'");
    view = finder.findRequiredView(source, R.id.edit_email, "field 'vEditEmail'");
    target.vEditEmail = finder.castView(view, R.id.edit_email, "field 'vEditEmail'");
    view = finder.findRequiredView(source, R.id.edit_password, "field 'vEditPassword'");
    target.vEditPassword = finder.castView(view, R.id.edit_password, "field 'vEditPassword'");
    view = finder.findRequiredView(source, R.id.edit_password_confirm, "field 'vEditPasswordConfirm'");
    target.vEditPasswordConfirm = finder.castView(view, R.id.edit_password_confirm, "field 'vEditPasswordConfirm'");
    view = finder.findRequiredView(source, R.id.text_error_account_info, "field 'vTextErrorAccountInfo'");
    target.vTextErrorAccountInfo = finder.castView(view, R.id.text_error_account_info, "field 'vTextErrorAccountInfo'");
    view = finder.findRequiredView(source, R.id.but_next, "method 'nextButOnClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.nextButOnClick(p0);
      }
    });
  }

  @Override public void reset(T target) {
    target.vEditName = null;
    target.vEditEmail = null;
    target.vEditPassword = null;
    target.vEditPasswordConfirm = null;
    target.vTextErrorAccountInfo = null;
  }
}
