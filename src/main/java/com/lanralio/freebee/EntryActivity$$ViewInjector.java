/*
 * Binds EntryActivity's views and click handling for ButterKnife. inject looks up the logo, slogan
 * and button-container views, failing if any is missing or of the wrong type. It also sends clicks
 * on the sign-up view to butsOnClick. reset clears the three view fields but leaves the listener
 * in place.
 */
package com.lanralio.freebee;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class EntryActivity$$ViewInjector<T extends EntryActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.img_logo, "field 'vImgLogo'");
    target.vImgLogo = (ImageView) finder.castView(view, R.id.img_logo, "field 'vImgLogo'");
    view = finder.findRequiredView(source, R.id.text_slogan, "field 'vTextSlogan'");
    target.vTextSlogan = (TextView) finder.castView(view, R.id.text_slogan, "field 'vTextSlogan'");
    view = finder.findRequiredView(source, R.id.layout_entry_buttons, "field 'vEntryButtons'");
    target.vEntryButtons = view;
    // The debouncing listener drops repeat clicks that arrive in quick succession. It passes the
    // clicked view on, so butsOnClick can switch on its id.
    view = finder.findRequiredView(source, R.id.but_sign_up, "method 'butsOnClick'");
    ((View) view).setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.butsOnClick(p0);
        }
      });
  }

  @Override public void reset(T target) {
    target.vImgLogo = null;
    target.vTextSlogan = null;
    target.vEntryButtons = null;
  }
}
