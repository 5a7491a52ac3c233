/*
 * Supplies a fixed set of three pages to a view pager. The walk, sleep and run fragments are each
 * created once in the constructor, given their own page index, and then handed back by position.
 */
package com.lanralio.freebee;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.lanralio.freebee.fragments.MainRunFragment;
import com.lanralio.freebee.fragments.MainSleepFragment;
import com.lanralio.freebee.fragments.MainWalkFragment;

public class MainFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private Fragment[] mFragments;

    private static final int FRAGMENT_NUM = 3;
    public MainFragmentPagerAdapter(FragmentManager fm){
        super(fm);
        mFragments = new Fragment[FRAGMENT_NUM];

        mFragments[0] = MainWalkFragment.newInstance(0);
        mFragments[1] = MainSleepFragment.newInstance(1);
        mFragments[2] = MainRunFragment.newInstance(2);
    }
    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 2 return null rather than indexing past the three-slot array.
        if(position>=0 && position < FRAGMENT_NUM){
            return mFragments[position];
        }else {
            return null;
        }
    }

    @Override
    public int getCount() {
        return FRAGMENT_NUM;
    }
}
