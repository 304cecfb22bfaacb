/*
 * Builds a centred header holding a single TextView with 16 dp vertical padding, which
 * SmartRefreshLayout drives through the RefreshHeader callbacks. onStateChanged maps refresh
 * states to prompt text, onFinish shows the outcome and sets how long it stays, and
 * setPrimaryColors recolours the background and the text. The drag, release and animation
 * callbacks are empty, so the header shows progress only as text changes, and the Translate style
 * moves it with the pulled content.
 */
package com.zentaria.caa.ipebg.eprotal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshKernel;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;

/**
 * Pull-down header for SmartRefreshLayout: one line of text telling the pull, release and
 * refreshing states.
 */
public class RefreshHeaderView extends LinearLayout implements RefreshHeader {

    /**
     * The only child view; every state callback writes its text.
     */
    private final TextView titleText;

    public RefreshHeaderView(Context context) {
        this(context, null);
    }

    public RefreshHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // 16 dp converted to pixels, e.g. 48 px at density 3.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        setPadding(0, padding, 0, padding);
        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Starts with the same pull prompt that onStateChanged sets for None and
        // PullDownToRefresh.
        titleText.setText("下拉刷新");
        addView(titleText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @NonNull
    @Override
    public View getView() {
        // The header is this layout itself, so the refresh layout adds it as is.
        return this;
    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // Translate makes the header slide in with the pulled content instead of staying fixed
        // behind it.
        return SpinnerStyle.Translate;
    }

    @Override
    public void setPrimaryColors(int... colors) {
        // The first colour fills the background and the second colours the text. A shorter array
        // leaves the rest unchanged, and an empty array changes nothing.
        if (colors.length > 0) {
            setBackgroundColor(colors[0]);
        }
        if (colors.length > 1) {
            titleText.setTextColor(colors[1]);
        }
    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        // The text reports whether the refresh that just ended succeeded or failed.
        titleText.setText(success ? "刷新完成" : "刷新失败");
        // Milliseconds the finished text stays before the header closes.
        return 500;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState,
                               @NonNull RefreshState newState) {
        // None and PullDownToRefresh share the pull prompt, ReleaseToRefresh asks the user to let
        // go, and RefreshReleased and Refreshing both show the in-progress text. Any other state,
        // such as the finish state, keeps the current text, so the result set by onFinish stays
        // visible until the state returns to None.
        switch (newState) {
            case None:
            case PullDownToRefresh:
                titleText.setText("下拉刷新");
                break;
            case ReleaseToRefresh:
                titleText.setText("释放立即刷新");
                break;
            case RefreshReleased:
            case Refreshing:
                titleText.setText("正在刷新...");
                break;
            default:
                break;
        }
    }
}
