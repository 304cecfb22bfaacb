/*
 * Flattens groups into adapter positions: each group takes one header position followed by
 * getChildrenCount(group) child positions. locate() walks the groups to turn a position back into
 * a group and child index, and both getItemViewType and onBindViewHolder use it to choose header
 * or child handling. The subclass is asked for counts on every call, so its data must change only
 * together with a notify call.
 */
package com.zentaria.caa.ipebg.eprotal.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.foxcoon.view.viewholder.BaseViewHolder;

/**
 * RecyclerView adapter over groups: each group is one header row followed by its child rows.
 * Subclasses say how many groups and children there are, create the two row views and bind them.
 */
public abstract class GroupedRecyclerViewAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * View types returned by getItemViewType; onCreateViewHolder uses createHeaderView for
     * TYPE_HEADER and createChildView for any other type.
     */
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_CHILD = 2;

    public interface OnHeaderClickListener {
        void onHeaderClick(GroupedRecyclerViewAdapter adapter, BaseViewHolder holder, int groupPosition);
    }

    protected Context mContext;
    private OnHeaderClickListener mOnHeaderClickListener;

    public GroupedRecyclerViewAdapter(Context context) {
        this.mContext = context;
    }

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract View createHeaderView(ViewGroup parent);

    public abstract View createChildView(ViewGroup parent);

    public abstract void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition);

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        this.mOnHeaderClickListener = listener;
    }

    /**
     * Group and child index of an adapter position; the child index is -1 for a header row.
     */
    private int[] locate(int position) {
        // Example: group 0 has 2 children and group 1 has 0. For position 2, stepping past header
        // 0 leaves 1, which is below 2, so the result is (0, 1). For position 3, 2 is not below 2,
        // which leaves 0, so the result is group 1's header (1, -1).
        int count = getGroupCount();
        for (int group = 0; group < count; group++) {
            if (position == 0) {
                return new int[]{group, -1};
            }
            position--;
            int children = getChildrenCount(group);
            if (position < children) {
                return new int[]{group, position};
            }
            position -= children;
        }
        // Reached only for positions at or past getItemCount.
        throw new IndexOutOfBoundsException("no row at this position");
    }

    @Override
    public int getItemCount() {
        int total = 0;
        int count = getGroupCount();
        for (int group = 0; group < count; group++) {
            // One header per group plus its children; the example above gives 3 + 1 = 4.
            total += 1 + getChildrenCount(group);
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? TYPE_HEADER : TYPE_CHILD;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new BaseViewHolder(createHeaderView(parent));
        }
        return new BaseViewHolder(createChildView(parent));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        int[] location = locate(position);
        final int groupPosition = location[0];
        if (location[1] < 0) {
            onBindHeaderViewHolder(holder, groupPosition);
            // groupPosition is fixed at bind time, but the listener field is read at click time,
            // so a listener set later still works.
            holder.itemView.setOnClickListener(v -> {
                if (mOnHeaderClickListener != null) {
                    mOnHeaderClickListener.onHeaderClick(this, holder, groupPosition);
                }
            });
        } else {
            onBindChildViewHolder(holder, groupPosition, location[1]);
        }
    }
}
