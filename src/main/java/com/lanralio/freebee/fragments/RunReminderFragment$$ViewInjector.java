/*
 * Copies the views of RunReminderFragment's layout into the fragment's fields and attaches its
 * click handlers, then clears those fields again on reset. Each lookup goes through the finder as
 * a required lookup, and the description string names the field or method that wanted the view.
 * The result is cast to the field's type and assigned to the field.
 */
package com.lanralio.freebee.fragments;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lanralio.freebee.R;

public class RunReminderFragment$$ViewInjector<T extends RunReminderFragment>
  implements ButterKnife.Injector<T>
{
  /**
   * Both mask views route to the same masksOnClick, which receives the clicked view so it can tell
   * them apart by id. The set-reminder button is never stored in a field; it only gets its click
   * handler.
   */
  public void inject(ButterKnife.Finder finder, final T target, Object source)
  {
    View view = (View)finder.findRequiredView(source, R.id.view_distance_setter_mask, "field 'mMaskDistance' and method 'masksOnClick'");
    target.mMaskDistance = view;
    // The debouncing listener drops further clicks until its reset runs on the main thread, so a
    // quick double tap calls masksOnClick once.
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      public void doClick(View clickedView)
      {
        target.masksOnClick(clickedView);
      }
    });
    target.mSeekBarDistance = ((SeekBar)finder.castView((View)finder.findRequiredView(source, R.id.seek_bar_distance, "field 'mSeekBarDistance'"), R.id.seek_bar_distance, "field 'mSeekBarDistance'"));
    target.mTextDistanceValue = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.text_distance_number, "field 'mTextDistanceValue'"), R.id.text_distance_number, "field 'mTextDistanceValue'"));
    view = (View)finder.findRequiredView(source, R.id.view_time_setter_mask, "field 'mMaskTime' and method 'masksOnClick'");
    target.mMaskTime = view;
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      public void doClick(View clickedView)
      {
        target.masksOnClick(clickedView);
      }
    });
    target.mSeekBarTime = ((SeekBar)finder.castView((View)finder.findRequiredView(source, R.id.seek_bar_time, "field 'mSeekBarTime'"), R.id.seek_bar_time, "field 'mSeekBarTime'"));
    target.mTextTimeValue = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.text_time_value, "field 'mTextTimeValue'"), R.id.text_time_value, "field 'mTextTimeValue'"));
    target.mTextDistanceRange = ((TextView)finder.castView((View)finder.findRequiredView(source, R.id.text_distance_range, "field 'mTextDistanceRange'"), R.id.text_distance_range, "field 'mTextDistanceRange'"));
    ((View)finder.findRequiredView(source, R.id.but_set_reminder, "method 'setReminderOnClick'")).setOnClickListener(new DebouncingOnClickListener()
    {
      public void doClick(View clickedView)
      {
        target.setReminderOnClick();
      }
    });
  }

  /**
   * Only the fragment's seven view references are nulled; the click listeners stay on the views.
   */
  public void reset(T target)
  {
    target.mMaskDistance = null;
    target.mSeekBarDistance = null;
    target.mTextDistanceValue = null;
    target.mMaskTime = null;
    target.mSeekBarTime = null;
    target.mTextTimeValue = null;
    target.mTextDistanceRange = null;
  }
}
