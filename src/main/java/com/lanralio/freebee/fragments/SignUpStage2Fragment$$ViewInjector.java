/*
 * Binds SignUpStage2Fragment's three radio groups and three picker views from the inflated layout
 * and wires four debounced click listeners. The birthday, height and weight views all call
 * propertyFieldsOnClick with the clicked view, which it tells apart by id. The moving button calls
 * movingNextOnClick and is not kept in a field. reset nulls the six fields and leaves the
 * listeners in place.
 */
package com.lanralio.freebee.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lanralio.freebee.R;

public class SignUpStage2Fragment$$ViewInjector<T extends SignUpStage2Fragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.seg_button_gender, "field 'mSegButGender'");
    target.mSegButGender = finder.castView(view, R.id.seg_button_gender, "field 'mSegButGender'");
    view = finder.findRequiredView(source, R.id.seg_button_hand, "field 'mSegButHand'");
    target.mSegButHand = finder.castView(view, R.id.seg_button_hand, "field 'mSegButHand'");
    view = finder.findRequiredView(source, R.id.seg_button_unit, "field 'mSegButUnit'");
    target.mSegButUnit = finder.castView(view, R.id.seg_button_unit, "field 'mSegButUnit'");
    view = finder.findRequiredView(source, R.id.but_picker_date_of_birth, "field 'mButBirthday' and method 'propertyFieldsOnClick'");
    // castView takes its result type from the assigned field, so mButBirthday and mButWeight need
    // Button views while mButHeight only needs a TextView.
    target.mButBirthday = finder.castView(view, R.id.but_picker_date_of_birth, "field 'mButBirthday'");
    // The listener is set on the view just cast, and passing it on as p0 is what lets the shared
    // handler switch on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.propertyFieldsOnClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.but_picker_height, "field 'mButHeight' and method 'propertyFieldsOnClick'");
    target.mButHeight = finder.castView(view, R.id.but_picker_height, "field 'mButHeight'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.propertyFieldsOnClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.but_picker_weight, "field 'mButWeight' and method 'propertyFieldsOnClick'");
    target.mButWeight = finder.castView(view, R.id.but_picker_weight, "field 'mButWeight'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.propertyFieldsOnClick(p0);
      }
    });
    // Only the click is bound for this id; a missing view still fails the injection.
    view = finder.findRequiredView(source, R.id.but_moving, "method 'movingNextOnClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.movingNextOnClick();
      }
    });
  }

  @Override public void reset(T target) {
    target.mSegButGender = null;
    target.mSegButHand = null;
    target.mSegButUnit = null;
    target.mButBirthday = null;
    target.mButHeight = null;
    target.mButWeight = null;
  }
}
