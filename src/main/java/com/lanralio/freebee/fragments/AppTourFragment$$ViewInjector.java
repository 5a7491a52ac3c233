/*
 * Injects the tour pager into the fragment and wires the menu button to menuOnClick through a
 * debouncing listener, which drops a repeat tap made right after the first; reset clears only the
 * pager, since the button is not kept in a field.
 */
package com.lanralio.freebee.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lanralio.freebee.R;

/**
 * Binds the tour pager and the menu button of the layout to the fragment.
 */
public class AppTourFragment$$ViewInjector<T extends AppTourFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pager_app_tour, "field 'mPagerTour'");
    target.mPagerTour = finder.castView(view, R.id.pager_app_tour, "field 'mPagerTour'");
    // The description string goes into the error raised when the id is absent from the layout.
    view = finder.findRequiredView(source, R.id.but_app_tour_menu, "method 'menuOnClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.menuOnClick();
        }
      });
  }

  @Override public void reset(T target) {
    target.mPagerTour = null;
  }
}
