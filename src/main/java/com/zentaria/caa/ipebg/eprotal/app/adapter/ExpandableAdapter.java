/*
 * Feeds GroupedRecyclerViewAdapter from a list of ExpandableGroupEntity: each group yields one
 * bold TextView header and, only while its expand flag is set, one row per ChildEntity. Each child
 * row is a nested four-column RecyclerView whose CommonAppAdapter gets the child's AppInfo list
 * and the item listener. The flags live on the entities themselves, so expandGroup, collapseGroup
 * and setEditMode change the caller's objects and then redraw the whole list.
 */
package com.zentaria.caa.ipebg.eprotal.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.foxcoon.view.viewholder.BaseViewHolder;
import com.zentaria.baselib.bean.AppInfo;
import com.zentaria.caa.ipebg.eprotal.listener.OnItemLoadListener;
import com.zentaria.caa.ipebg.eprotal.listener.OnTitleListener;
import com.zentaria.http.bean.ChildEntity;
import com.zentaria.http.bean.ExpandableGroupEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * App groups that fold: the header shows the group text, and while the group is expanded each of
 * its ChildEntity rows shows its apps as a grid bound by CommonAppAdapter.
 */
public class ExpandableAdapter extends GroupedRecyclerViewAdapter {

    /**
     * Number of columns in each nested app grid.
     */
    private static final int SPAN_COUNT = 4;

    private List<ExpandableGroupEntity> mGroups;
    private final OnItemLoadListener<AppInfo> listener;
    private final OnTitleListener titleListener;

    public ExpandableAdapter(Context context, List<ExpandableGroupEntity> groups,
                             OnItemLoadListener<AppInfo> listener, OnTitleListener titleListener) {
        super(context);
        // A null list becomes empty, so the group count is 0 and no NullPointerException is
        // thrown.
        this.mGroups = groups == null ? new ArrayList<>() : groups;
        this.listener = listener;
        this.titleListener = titleListener;
    }

    public void setGroups(List<ExpandableGroupEntity> groups) {
        this.mGroups = groups == null ? new ArrayList<>() : groups;
        notifyDataSetChanged();
    }

    /**
     * Shows (edit mode) or hides the add/remove mark on every app.
     */
    public void setEditMode(boolean editMode) {
        // Groups or children with a null list are skipped; AppInfo.isAdd becomes 1 in edit mode
        // and 0 otherwise, and the full redraw lets each grid rebind with the new mark.
        for (ExpandableGroupEntity group : mGroups) {
            if (group.getChildren() == null) continue;
            for (ChildEntity child : group.getChildren()) {
                if (child.getChildren() == null) continue;
                for (AppInfo info : child.getChildren()) {
                    info.setIsAdd(editMode ? 1 : 0);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Group positions are indexes into mGroups; an index outside it throws from List.get.
     */
    public boolean isExpand(int groupPosition) {
        return mGroups.get(groupPosition).isExpand();
    }

    public void expandGroup(int groupPosition) {
        mGroups.get(groupPosition).setExpand(true);
        notifyDataSetChanged();
    }

    public void collapseGroup(int groupPosition) {
        mGroups.get(groupPosition).setExpand(false);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ExpandableGroupEntity group = mGroups.get(groupPosition);
        // A collapsed group, or one without children, contributes only its header row.
        if (!group.isExpand() || group.getChildren() == null) {
            return 0;
        }
        return group.getChildren().size();
    }

    @Override
    public View createHeaderView(ViewGroup parent) {
        TextView header = new TextView(parent.getContext());
        // 12 dp of padding, converted to pixels for this screen's density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                parent.getResources().getDisplayMetrics());
        header.setPadding(padding, padding, padding, padding);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return header;
    }

    @Override
    public View createChildView(ViewGroup parent) {
        RecyclerView grid = new RecyclerView(parent.getContext());
        grid.setLayoutManager(new GridLayoutManager(parent.getContext(), SPAN_COUNT));
        // Nested scrolling is off, so a drag on a grid scrolls the outer list instead.
        grid.setNestedScrollingEnabled(false);
        grid.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return grid;
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {
        ((TextView) holder.itemView).setText(mGroups.get(groupPosition).getText());
    }

    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {
        // The group's children list is never null here, because getChildrenCount returns 0 for a
        // null list and no child row is then bound.
        ChildEntity child = mGroups.get(groupPosition).getChildren().get(childPosition);
        // A null app list shows an empty grid; a new CommonAppAdapter is set on every bind.
        List<AppInfo> apps = child.getChildren() == null ? new ArrayList<>() : child.getChildren();
        ((RecyclerView) holder.itemView).setAdapter(new CommonAppAdapter(apps, listener));
    }
}
