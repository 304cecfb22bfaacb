// Stand-in for AlphaTabView of the AlphaTabs library (com.yinglan.alphatabs), which is not served.
// Written from the app's callers (MainActivity and its layout).
package com.yinglan.alphatabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One tab of an AlphaTabsIndicator: a text view (text, colours and compound icons come from the
 * layout) whose selected state marks the current tab, so state-list colours and drawables follow
 * it.
 */
public class AlphaTabView extends TextView {

    public AlphaTabView(Context context) {
        super(context);
    }

    public AlphaTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
