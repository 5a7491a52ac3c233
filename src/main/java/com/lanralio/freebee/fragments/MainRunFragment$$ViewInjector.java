/*
 * Binds the six view fields of MainRunFragment to views found by id in an inflated layout, and
 * clears them again in reset.
 */
package com.lanralio.freebee.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.lanralio.freebee.R;

/**
 * ButterKnife.inject(this, rootView) in the fragment reaches this injector, with the fragment as
 * target and its root view as source.
 */
public class MainRunFragment$$ViewInjector<T extends com.lanralio.freebee.fragments.MainRunFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {

        View view;
        // findRequiredView looks the id up in source and throws, naming the quoted field, when the
        // view is absent; castView then casts it to the field's type.
        view = finder.findRequiredView(source, R.id.view_date_picker, "field 'mViewDatePicker'");
        target.mViewDatePicker = finder.castView(view, R.id.view_date_picker, "field 'mViewDatePicker'");
        view = finder.findRequiredView(source, R.id.img_operation_chooser, "field 'mImgOperationChooser'");
        target.mImgOperationChooser = finder.castView(view, R.id.img_operation_chooser, "field 'mImgOperationChooser'");
        view = finder.findRequiredView(source, R.id.text_run_value_percent, "field 'mTextStepsValue'");
        target.mTextStepsValue = finder.castView(view, R.id.text_run_value_percent, "field 'mTextStepsValue'");
        view = finder.findRequiredView(source, R.id.barChart, "field 'mChart'");
        target.mChart = finder.castView(view, R.id.barChart, "field 'mChart'");
        view = finder.findRequiredView(source, R.id.textViewBattery, "field 'mTextBattery'");
        target.mTextBattery = finder.castView(view, R.id.textViewBattery, "field 'mTextBattery'");
        view = finder.findRequiredView(source, R.id.imageViewBattery, "field 'mImageBattery'");
        target.mImageBattery = finder.castView(view, R.id.imageViewBattery, "field 'mImageBattery'");
    }

    @Override public void reset(T target) {

        // Nulls every bound field so the fragment holds no views once reset has run.
        target.mViewDatePicker = null;
        target.mImgOperationChooser = null;
        target.mTextStepsValue = null;
        target.mChart = null;
        target.mTextBattery = null;
        target.mImageBattery = null;
    }
}
