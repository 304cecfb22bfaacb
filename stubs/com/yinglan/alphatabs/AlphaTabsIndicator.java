// Stand-in for AlphaTabsIndicator of the AlphaTabs library (com.yinglan.alphatabs), which is not
// served. Written from the app's callers (MainActivity and its layout).
package com.yinglan.alphatabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of AlphaTabView children, one per page. Tapping a tab, setTabCurrenItem or a page change
 * of the bound ViewPager selects that tab; the listener hears every change of the current tab.
 */
public class AlphaTabsIndicator extends LinearLayout {

    public interface OnTabChangedListner {
        void onTabSelected(int tabNum);
    }

    private final List<AlphaTabView> tabViews = new ArrayList<>();
    private ViewPager viewPager;
    private OnTabChangedListner listener;
    private int currentItem = -1;

    public AlphaTabsIndicator(Context context) {
        super(context);
    }

    public AlphaTabsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaTabsIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The tabs are the direct AlphaTabView children, in layout order; the first starts selected.
        tabViews.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AlphaTabView) {
                final int index = tabViews.size();
                tabViews.add((AlphaTabView) child);
                child.setOnClickListener(v -> setTabCurrenItem(index));
            }
        }
        if (!tabViews.isEmpty()) {
            markSelected(0);
            currentItem = 0;
        }
    }

    /**
     * Binds the pager: page changes select the matching tab, and tab selections turn the pager.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        if (viewPager.getAdapter() != null) {
            select(viewPager.getCurrentItem());
        }
    }

    public void setOnTabChangedListner(OnTabChangedListner listener) {
        this.listener = listener;
    }

    /**
     * Selects tab {@code tabItem}; with a pager bound, the pager is turned (without scrolling) and
     * its page change selects the tab.
     */
    public void setTabCurrenItem(int tabItem) {
        if (viewPager != null) {
            viewPager.setCurrentItem(tabItem, false);
        } else {
            select(tabItem);
        }
    }

    private void select(int tabItem) {
        if (tabItem < 0 || tabItem >= tabViews.size() || tabItem == currentItem) {
            return;
        }
        markSelected(tabItem);
        currentItem = tabItem;
        if (listener != null) {
            listener.onTabSelected(tabItem);
        }
    }

    private void markSelected(int tabItem) {
        for (int i = 0; i < tabViews.size(); i++) {
            tabViews.get(i).setSelected(i == tabItem);
        }
    }
}
