/*
 * Binds the sign-up screen's views to the activity's fields. inject looks up the back button, the
 * page counter and the title by id, each lookup required to succeed, and routes the back button's
 * clicks to backButOnClick. reset clears the same three fields.
 */
package com.lanralio.freebee;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class SignUpActivity$$ViewInjector<T extends SignUpActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.but_back, "field 'vButBack' and method 'backButOnClick'");
    target.vButBack = finder.castView(view, R.id.but_back, "field 'vButBack'");
    // Clicks pass through the debouncing listener, which filters rapid repeated taps before
    // calling backButOnClick on the target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.backButOnClick();
      }
    });
    view = finder.findRequiredView(source, R.id.text_page_counter, "field 'vTextPageCounter'");
    target.vTextPageCounter = finder.castView(view, R.id.text_page_counter, "field 'vTextPageCounter'");
    view = finder.findRequiredView(source, R.id.text_sign_up_title, "field 'textViewTitle'");
    target.textViewTitle = finder.castView(view, R.id.text_sign_up_title, "field 'textViewTitle'");
  }

  @Override public void reset(T target) {
    target.vButBack = null;
    target.vTextPageCounter = null;
    target.textViewTitle = null;
  }
}
