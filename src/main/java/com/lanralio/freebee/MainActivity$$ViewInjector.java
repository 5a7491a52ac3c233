/*
 * Binds MainActivity's layout views and two click handlers into the activity's fields through
 * ButterKnife's Injector contract. inject resolves each view id in source with the Finder and
 * casts it to the type of its field. It stores the result on the target and, for the collapse and
 * expand buttons, installs listeners that call back into the activity. reset clears every field
 * that inject filled. Each lookup passes a description naming the field (and method, when one is
 * bound) so that the Finder can report which binding lacks its view.
 */
package com.lanralio.freebee;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * T may be MainActivity or a subclass; the fields are assigned directly, so every bound field in
 * the activity must be non-private.
 */
public class MainActivity$$ViewInjector<T extends com.lanralio.freebee.MainActivity> implements ButterKnife.Injector<T> {
  /**
   * When MainActivity calls ButterKnife.inject(this), the activity is both target and source, so
   * views are looked up in its content view; this only finds them after setContentView has run.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.but_arrow_up, "field 'mImgArrowUp'");
    target.mImgArrowUp = finder.castView(view, R.id.but_arrow_up, "field 'mImgArrowUp'");
    view = finder.findRequiredView(source, R.id.toolbar_main, "field 'mToolbarMain'");
    target.mToolbarMain = finder.castView(view, R.id.toolbar_main, "field 'mToolbarMain'");
    view = finder.findRequiredView(source, R.id.toolbar_title, "field 'mToolbarTitle'");
    target.mToolbarTitle = finder.castView(view, R.id.toolbar_title, "field 'mToolbarTitle'");
    view = finder.findRequiredView(source, R.id.img_top_square, "field 'mImgTopBarSquare'");
    target.mImgTopBarSquare = finder.castView(view, R.id.img_top_square, "field 'mImgTopBarSquare'");
    view = finder.findRequiredView(source, R.id.img_top_bar_collapse, "field 'mImgTopBarCollapse'");
    target.mImgTopBarCollapse = finder.castView(view, R.id.img_top_bar_collapse, "field 'mImgTopBarCollapse'");
    // mButTopBarCollapse is declared as a plain View, so the found view is stored without a cast,
    // and the same view gets the click listener below.
    view = finder.findRequiredView(source, R.id.but_top_bar_collapse, "field 'mButTopBarCollapse' and method 'collapseButOnClick'");
    target.mButTopBarCollapse = view;
    // DebouncingOnClickListener filters rapid repeat clicks before calling doClick; the clicked
    // view p0 is ignored and the activity method takes no arguments.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.collapseButOnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.pager_main, "field 'mPagerMain'");
    target.mPagerMain = finder.castView(view, R.id.pager_main, "field 'mPagerMain'");
    // The description names both the field and expandButOnClick, because this one lookup serves
    // the cast field and the listener attached to the uncast view.
    view = finder.findRequiredView(source, R.id.but_expand, "field 'mButExpand' and method 'expandButOnClick'");
    target.mButExpand = finder.castView(view, R.id.but_expand, "field 'mButExpand'");
    // The listener goes on the same view object just cast into mButExpand, so the button and the
    // click handler always refer to one view.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.expandButOnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.indicator_pager, "field 'mIndicatorPager'");
    target.mIndicatorPager = finder.castView(view, R.id.indicator_pager, "field 'mIndicatorPager'");
    view = finder.findRequiredView(source, R.id.layout_main_fragment_holder, "field 'mFragmentHolder'");
    target.mFragmentHolder = finder.castView(view, R.id.layout_main_fragment_holder, "field 'mFragmentHolder'");
    view = finder.findRequiredView(source, R.id.drawer_main, "field 'mDrawer'");
    target.mDrawer = finder.castView(view, R.id.drawer_main, "field 'mDrawer'");
    // Stored uncast as a View; the activity searches it for the drawer list and passes it to the
    // DrawerLayout's open and close calls.
    view = finder.findRequiredView(source, R.id.layout_main_drawer, "field 'mDrawerLayoutRoot'");
    target.mDrawerLayoutRoot = view;
    view = finder.findRequiredView(source, R.id.text_drawer_account_name, "field 'mTextDrawerAccountName'");
    target.mTextDrawerAccountName = finder.castView(view, R.id.text_drawer_account_name, "field 'mTextDrawerAccountName'");
    view = finder.findRequiredView(source, R.id.text_drawer_account_email, "field 'mTextDrawerAccountEmail'");
    target.mTextDrawerAccountEmail = finder.castView(view, R.id.text_drawer_account_email, "field 'mTextDrawerAccountEmail'");
    view = finder.findRequiredView(source, R.id.img_drawer_product_img, "field 'mImgDrawerProduct'");
    target.mImgDrawerProduct = finder.castView(view, R.id.img_drawer_product_img, "field 'mImgDrawerProduct'");
    view = finder.findRequiredView(source, R.id.text_drawer_product_name, "field 'mTextDrawerProduct'");
    target.mTextDrawerProduct = finder.castView(view, R.id.text_drawer_product_name, "field 'mTextDrawerProduct'");
    view = finder.findRequiredView(source, R.id.buttonShare, "field 'mImageBtnShare'");
    target.mImageBtnShare = finder.castView(view, R.id.buttonShare, "field 'mImageBtnShare'");
    view = finder.findRequiredView(source, R.id.buttonShareSmall, "field 'mImageBtnShareSmall'");
    target.mImageBtnShareSmall = finder.castView(view, R.id.buttonShareSmall, "field 'mImageBtnShareSmall'");
    view = finder.findRequiredView(source, R.id.buttonBack, "field 'mImageBtnBack'");
    target.mImageBtnBack = finder.castView(view, R.id.buttonBack, "field 'mImageBtnBack'");
    view = finder.findRequiredView(source, R.id.buttonReload, "field 'mImageBtnReload'");
    target.mImageBtnReload = finder.castView(view, R.id.buttonReload, "field 'mImageBtnReload'");
    view = finder.findRequiredView(source, R.id.buttonReloadSmall, "field 'mImageBtnReloadSmall'");
    target.mImageBtnReloadSmall = finder.castView(view, R.id.buttonReloadSmall, "field 'mImageBtnReloadSmall'");
    view = finder.findRequiredView(source, R.id.buttonBackBig, "field 'mImageBtnBackBig'");
    target.mImageBtnBackBig = finder.castView(view, R.id.buttonBackBig, "field 'mImageBtnBackBig'");
  }

  /**
   * Sets every field from inject back to null, covering all 22 fields. The click listeners stay on
   * the views themselves, because only the activity's references are dropped.
   */
  @Override public void reset(T target) {
    target.mImgArrowUp = null;
    target.mToolbarMain = null;
    target.mToolbarTitle = null;
    target.mImgTopBarSquare = null;
    target.mImgTopBarCollapse = null;
    target.mButTopBarCollapse = null;
    target.mPagerMain = null;
    target.mButExpand = null;
    target.mIndicatorPager = null;
    target.mFragmentHolder = null;
    target.mDrawer = null;
    target.mDrawerLayoutRoot = null;
    target.mTextDrawerAccountName = null;
    target.mTextDrawerAccountEmail = null;
    target.mImgDrawerProduct = null;
    target.mTextDrawerProduct = null;
    target.mImageBtnShare = null;
    target.mImageBtnShareSmall = null;
    target.mImageBtnBack = null;
    target.mImageBtnReload = null;
    target.mImageBtnReloadSmall = null;
    target.mImageBtnBackBig = null;
  }
}
