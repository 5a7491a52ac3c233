package com.lanralio.freebee;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

// Generated code from Butter Knife. Do not modify!
public class BluetoothScanningActivity$$ViewInjector<T extends com.lanralio.freebee.BluetoothScanningActivity> implements ButterKnife.Injector<T> {
  /**
   * Binds each injected field by view id. A missing view or a wrong type fails with an error
   * naming the field. Because this class assigns the fields directly, they must stay non-private
   * in the activity.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.list_view_scanned_device, "field 'mListScannedDevice'");
    target.mListScannedDevice = (ListView) finder.castView(view, R.id.list_view_scanned_device, "field 'mListScannedDevice'");
    view = (View) finder.findRequiredView(source, R.id.layout_bt_scan_refresher, "field 'mLayoutSwipeRefresh'");
    target.mLayoutSwipeRefresh = (SwipeRefreshLayout) finder.castView(view, R.id.layout_bt_scan_refresher, "field 'mLayoutSwipeRefresh'");
    view = (View) finder.findRequiredView(source, R.id.layout_chosen_product, "field 'mLayoutProductChosen'");
    // No cast here, because the field is declared as a plain View.
    target.mLayoutProductChosen = view;
    view = (View) finder.findRequiredView(source, R.id.img_product_chosen, "field 'mImgProductChosen'");
    target.mImgProductChosen = (ImageView) finder.castView(view, R.id.img_product_chosen, "field 'mImgProductChosen'");
    view = (View) finder.findRequiredView(source, R.id.text_product_chosen, "field 'mTextProductChosen'");
    target.mTextProductChosen = (TextView) finder.castView(view, R.id.text_product_chosen, "field 'mTextProductChosen'");
    view = (View) finder.findRequiredView(source, R.id.text_product_chosen_address, "field 'mTextProductChosenAddress'");
    target.mTextProductChosenAddress = (TextView) finder.castView(view, R.id.text_product_chosen_address, "field 'mTextProductChosenAddress'");
    view = (View) finder.findRequiredView(source, R.id.text_connect_title, "field 'mTextTitle'");
    target.mTextTitle = (TextView) finder.castView(view, R.id.text_connect_title, "field 'mTextTitle'");
    view = (View) finder.findRequiredView(source, R.id.but_ask_buy, "field 'mBtnBuy'");
    target.mBtnBuy = (Button) finder.castView(view, R.id.but_ask_buy, "field 'mBtnBuy'");
    view = (View) finder.findRequiredView(source, R.id.text_connect_find, "field 'vTextFind'");
    target.vTextFind = (TextView) finder.castView(view, R.id.text_connect_find, "field 'vTextFind'");
  }

  /**
   * Clears every injected reference so the views can be released. This must list the same fields
   * as inject.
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
