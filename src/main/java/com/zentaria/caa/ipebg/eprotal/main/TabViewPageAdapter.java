/*
 * Pager adapter that serves fragments from a list: the page count is the list size, and each
 * position returns the fragment at that index.
 */
package com.zentaria.caa.ipebg.eprotal.main;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class TabViewPageAdapter extends FragmentPagerAdapter {

    public List<Fragment> fragments;

    public TabViewPageAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);

        // Keeps the caller's list itself, so the list's order sets the page order.
        this.fragments =  fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
