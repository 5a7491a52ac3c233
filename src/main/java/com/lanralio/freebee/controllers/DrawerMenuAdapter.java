/*
 * Supplies the eight rows of a navigation drawer list. A shared Guava table, keyed by row position
 * and by an image or text column, holds a drawable id and a string id for each row. getView
 * inflates or reuses a row view and fills its icon and label from that table. The constructor
 * fills the table, so it must run before any row is drawn. ViewHolder caches the two child views
 * on the row view's tag, so recycled rows skip the findViewById lookups.
 */
package com.lanralio.freebee.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanralio.freebee.R;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

public class DrawerMenuAdapter extends BaseAdapter {
    private static final String ITEM_COLUMN_IMG_KEY = "img";
    private static final String ITEM_COLUMN_TEXT_KEY = "text";
    /**
     * Must equal the number of PositionId rows written in the constructor; a larger count would
     * make getView ask for a cell the table lacks, whose null id cannot be unboxed to an int.
     */
    private static final int ITEM_COUNT = 8;
    /**
     * Static, so every adapter instance shares one table; each constructor run writes the same
     * sixteen cells again, and put replaces an existing cell, so the table stays at eight rows of
     * two columns.
     */
    private static final Table<Integer, String, Integer> mItemData = HashBasedTable.create();

    Context mContext;
    private LayoutInflater mInflater;

    public DrawerMenuAdapter(Context c) {
        mContext = c;
        // The inflater comes from the context given here and is reused for every row inflated in
        // getView.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mItemData.put(PositionId.MAIN_BOARD, ITEM_COLUMN_IMG_KEY, R.drawable.menubar_icon1);
        mItemData.put(PositionId.MAIN_BOARD, ITEM_COLUMN_TEXT_KEY, R.string.main_board);
        mItemData.put(PositionId.ACTIVITY_GOAL, ITEM_COLUMN_IMG_KEY, R.drawable.menubar_icon2);
        mItemData.put(PositionId.ACTIVITY_GOAL, ITEM_COLUMN_TEXT_KEY, R.string.activity_goal);
        mItemData.put(PositionId.EVENT, ITEM_COLUMN_IMG_KEY, R.drawable.menubar_icon3);
        mItemData.put(PositionId.EVENT, ITEM_COLUMN_TEXT_KEY, R.string.event);
        mItemData.put(PositionId.SETTING, ITEM_COLUMN_IMG_KEY, R.drawable.menubar_icon4);
        mItemData.put(PositionId.SETTING, ITEM_COLUMN_TEXT_KEY, R.string.setting);
        mItemData.put(PositionId.LOCATOR, ITEM_COLUMN_IMG_KEY, R.drawable.menubar_icon5);
        mItemData.put(PositionId.LOCATOR, ITEM_COLUMN_TEXT_KEY, R.string.smart_calibrate);
        mItemData.put(PositionId.APP_TOUR, ITEM_COLUMN_IMG_KEY, R.drawable.menubar_icon6);
        mItemData.put(PositionId.APP_TOUR, ITEM_COLUMN_TEXT_KEY, R.string.app_tour);
        mItemData.put(PositionId.ABOUT_US, ITEM_COLUMN_IMG_KEY, R.drawable.menubar_icon7);
        mItemData.put(PositionId.ABOUT_US, ITEM_COLUMN_TEXT_KEY, R.string.about_us);
        mItemData.put(PositionId.SHOP_FREEBEE, ITEM_COLUMN_IMG_KEY, R.drawable.menubar_icon8);
        mItemData.put(PositionId.SHOP_FREEBEE, ITEM_COLUMN_TEXT_KEY, R.string.shop_freebee);
    }

    @Override
    public int getCount() {
        return ITEM_COUNT;
    }

    @Override
    public Object getItem(int position) {
        // Returns the table row for the position as a map from the two column keys to resource
        // ids; for example, position 2 maps img to the third icon and text to the event string. A
        // position with no row yields an empty map.
        return mItemData.row(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since the table's rows are fixed and never reorder.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled view without a ViewHolder tag cannot be refilled through cached views, so a
        // fresh row is inflated instead of casting a null tag.
        if (v == null || v.getTag() == null) {
            // attachToRoot is false because the adapter view adds the returned row itself; the
            // parent is still passed so the row's layout params are resolved against it.
            v = mInflater.inflate(R.layout.layout_item_drawer_menu, parent, false);
            ImageView img = v.findViewById(R.id.img_drawer_item_icon);
            TextView txt = v.findViewById(R.id.text_drawer_item_text);
            img.setImageResource(mItemData.get(position, ITEM_COLUMN_IMG_KEY));
            txt.setText(mItemData.get(position, ITEM_COLUMN_TEXT_KEY));
            ViewHolder viewHolder = new ViewHolder(img, txt);
            // Tagging the holder lets the else branch reuse the two child views when this row is
            // recycled.
            v.setTag(viewHolder);
        } else {
            ViewHolder viewHolder = (ViewHolder) v.getTag();
            // A recycled row still shows the icon and label of the position it last displayed, so
            // both are overwritten here.
            viewHolder.imgView.setImageResource(mItemData.get(position, ITEM_COLUMN_IMG_KEY));
            viewHolder.textView.setText(mItemData.get(position, ITEM_COLUMN_TEXT_KEY));
        }

        return v;
    }

    /**
     * Holds the icon and label views of one inflated row and is stored as that row's tag.
     */
    private class ViewHolder{
        public ImageView imgView;
        public TextView textView;

        public ViewHolder(ImageView img, TextView text){
            imgView = img;
            textView = text;
        }
    }

    /**
     * Row positions in display order; each constant is both the table's row key and the list
     * position passed to getView, so they must run 0 to ITEM_COUNT minus one without gaps.
     */
    public static final class PositionId {
        public static final int MAIN_BOARD = 0;
        public static final int ACTIVITY_GOAL = 1;
        public static final int EVENT = 2;
        public static final int SETTING = 3;
        public static final int LOCATOR = 4;
        public static final int APP_TOUR = 5;
        public static final int ABOUT_US = 6;
        public static final int SHOP_FREEBEE = 7;
    }


}
