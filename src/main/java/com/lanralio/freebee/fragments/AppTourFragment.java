/*
 * Shows an app tour as a ViewPager of coloured placeholder pages, plus a menu button that posts
 * OPEN_MENU on the default EventBus. onCreateView inflates the layout, injects the views and then
 * sets TourPagerAdapter. The adapter builds one centred white TextView per entry of PAGE_COLORS,
 * labelled with its 1-based page number. The title id is put in the info map by the constructor,
 * so onAttachGetInfo can return it before any view exists.
 */
package com.lanralio.freebee.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.lanralio.freebee.Common;
import com.lanralio.freebee.R;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * App tour: swipeable placeholder pages and a menu button. MainActivity hides the toolbar for
 * this screen, so the button is the way back to the drawer.
 */
public class AppTourFragment extends Fragment implements IFragmentInfoProvider {

    /**
     * One placeholder page per background colour.
     */
    private static final int[] PAGE_COLORS = {R.color.theme_light_blue, R.color.theme_dark_gray,
            R.color.theme_dark_blue};

    @InjectView(R.id.pager_app_tour)
    ViewPager mPagerTour;

    /**
     * Keyed by IFragmentInfoProvider constants; onAttachGetInfo hands out this same map rather
     * than a copy.
     */
    private final HashMap<Integer, Object> mInfo = new HashMap<Integer, Object>();

    public AppTourFragment() {
        super();
        mInfo.put(IFragmentInfoProvider.INFO_TITLE_TEXT, R.string.app_tour);
    }

    public static AppTourFragment newInstance() {
        return new AppTourFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app_tour, container, false);
        // Must run before the adapter is set, because mPagerTour stays null until injection.
        ButterKnife.inject(this, rootView);

        mPagerTour.setAdapter(new TourPagerAdapter());

        return rootView;
    }

    /**
     * MainActivity toggles the drawer on OPEN_MENU (-72).
     */
    @OnClick(R.id.but_app_tour_menu)
    protected void menuOnClick() {
        // Only what is set on the pooled message; subscribers tell it apart by that code alone.
        Message msg = Message.obtain();
        msg.what = Common.EventMsgId.MainThread.OPEN_MENU;
        EventBus.getDefault().post(msg);
    }

    @Override
    public HashMap<Integer, Object> onAttachGetInfo() {
        return mInfo;
    }

    private class TourPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The page count follows the colour table, so there are three pages at positions 0 to
            // 2.
            return PAGE_COLORS.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so an identity check pairs it with what
            // instantiateItem returned.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView page = new TextView(container.getContext());
            page.setGravity(Gravity.CENTER);
            page.setTextSize(32);
            page.setTextColor(Color.WHITE);
            page.setBackgroundResource(PAGE_COLORS[position]);
            // position + 1 gives a 1-based label, e.g. position 0 is shown as page 1. getString is
            // the fragment's, so the fragment must still be attached.
            page.setText(getString(R.string.app_tour_page, position + 1));
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added; a page swiped back into range is built
            // again from scratch.
            container.removeView((View) object);
        }
    }
}
