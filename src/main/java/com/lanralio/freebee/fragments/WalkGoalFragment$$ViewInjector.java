/*
 * Looks up the views of a WalkGoalFragment layout by id, stores the seek bar and the goal text in
 * the fragment's fields, and routes taps on the set-goal button to setGoalOnClick; reset clears
 * the two fields again.
 */
package com.lanralio.freebee.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lanralio.freebee.R;

public class WalkGoalFragment$$ViewInjector<T extends WalkGoalFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.seek_bar_walk_goal, "field 'mSeekBarWalkGoal'");
    target.mSeekBarWalkGoal = finder.castView(view, R.id.seek_bar_walk_goal, "field 'mSeekBarWalkGoal'");
    view = finder.findRequiredView(source, R.id.text_goal_number, "field 'mTextGoalNumber'");
    target.mTextGoalNumber = finder.castView(view, R.id.text_goal_number, "field 'mTextGoalNumber'");
    view = finder.findRequiredView(source, R.id.but_set_goal, "method 'setGoalOnClick'");
    // The debouncing listener ignores further taps until the current one has been handled, so a
    // quick double tap calls setGoalOnClick once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.setGoalOnClick();
        }
      });
  }

  @Override public void reset(T target) {
    target.mSeekBarWalkGoal = null;
    target.mTextGoalNumber = null;
  }
}
