/*
 * Binds views from the activity's layout to its annotated fields, and clears them again. inject
 * looks up each required view by resource id in the source, casts it to the field's declared type
 * and assigns it to the target. reset sets the same nine fields back to null. Butter Knife calls
 * inject from its inject entry point, so the activity's content view must already be set.
 */
package com.lanralio.freebee;

import android.view.View;

import butterknife.ButterKnife;

// Generated code from Butter Knife. Do not modify!
public class BluetoothScanningActivity$$ViewInjector<T extends com.lanralio.freebee.BluetoothScanningActivity> implements ButterKnife.Injector<T> {
  /**
   * Each lookup is required. The quoted description names the field that the finder reports when
   * the id is absent from the source.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list_view_scanned_device, "field 'mListScannedDevice'");
    target.mListScannedDevice = finder.castView(view, R.id.list_view_scanned_device, "field 'mListScannedDevice'");
    view = finder.findRequiredView(source, R.id.layout_bt_scan_refresher, "field 'mLayoutSwipeRefresh'");
    target.mLayoutSwipeRefresh = finder.castView(view, R.id.layout_bt_scan_refresher, "field 'mLayoutSwipeRefresh'");
    view = finder.findRequiredView(source, R.id.layout_chosen_product, "field 'mLayoutProductChosen'");
    // No cast is needed here because the field is declared as a plain View.
    target.mLayoutProductChosen = view;
    view = finder.findRequiredView(source, R.id.img_product_chosen, "field 'mImgProductChosen'");
    target.mImgProductChosen = finder.castView(view, R.id.img_product_chosen, "field 'mImgProductChosen'");
    view = finder.findRequiredView(source, R.id.text_product_chosen, "field 'mTextProductChosen'");
    target.mTextProductChosen = finder.castView(view, R.id.text_product_chosen, "field 'mTextProductChosen'");
    view = finder.findRequiredView(source, R.id.text_product_chosen_address, "field 'mTextProductChosenAddress'");
    target.mTextProductChosenAddress = finder.castView(view, R.id.text_product_chosen_address, "field 'mTextProductChosenAddress'");
    view = finder.findRequiredView(source, R.id.text_connect_title, "field 'mTextTitle'");
    target.mTextTitle = finder.castView(view, R.id.text_connect_title, "field 'mTextTitle'");
    view = finder.findRequiredView(source, R.id.but_ask_buy, "field 'mBtnBuy'");
    target.mBtnBuy = finder.castView(view, R.id.but_ask_buy, "field 'mBtnBuy'");
    view = finder.findRequiredView(source, R.id.text_connect_find, "field 'vTextFind'");
    target.vTextFind = finder.castView(view, R.id.text_connect_find, "field 'vTextFind'");
  }

  /**
   * After reset, the target's view fields are null, so no code may touch them until inject runs
   * again.
   */
  @Override public void reset(T target) {
    target.mListScannedDevice = null;
    target.mLayoutSwipeRefresh = null;
    target.mLayoutProductChosen = null;
    target.mImgProductChosen = null;
    target.mTextProductChosen = null;
    target.mTextProductChosenAddress = null;
    target.mTextTitle = null;
    target.mBtnBuy = null;
    target.vTextFind = null;
  }
}
