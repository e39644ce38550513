/*
 * An ExpandableListView that, when its parent sets no height limit, measures itself tall enough
 * for every group row plus every row of each expanded group, so the whole list is laid out at once
 * instead of scrolling inside a bounded height. Under exact or at-most height specs it keeps the
 * size ExpandableListView chose.
 */
package com.daltetra.trmedit.gui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class FullExpandedExpandableListView extends ExpandableListView {
    public FullExpandedExpandableListView(Context context) {
        super(context);
    }

    public FullExpandedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullExpandedExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Holds the height mode, not a size; only UNSPECIFIED triggers the full-height sum.
        int specHeight = MeasureSpec.getMode(heightMeasureSpec);
        int listHeight = getPaddingTop() + getPaddingBottom();

        int width = MeasureSpec.getSize(widthMeasureSpec);

        if (specHeight == MeasureSpec.UNSPECIFIED) {
            ExpandableListAdapter adapter = getExpandableListAdapter();
            if (adapter != null) {
                // Each row is built fresh from the adapter with no recycled view and measured at
                // up to the list's width with free height. For example, padding 8 and 8 with two
                // 48 px groups, the first expanded with three 40 px children, gives 16 + 96 + 120
                // = 232.
                int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    View v = adapter.getGroupView(i, isGroupExpanded(i), null, this);
                    v.measure(childWidth, MeasureSpec.UNSPECIFIED);
                    listHeight += v.getMeasuredHeight();

                    if (isGroupExpanded(i)) {
                        int children = adapter.getChildrenCount(i);
                        for (int c = 0; c < children; c++) {
                            v = adapter.getChildView(i, c, c == children - 1, null, this);
                            v.measure(childWidth, MeasureSpec.UNSPECIFIED);
                            listHeight += v.getMeasuredHeight();
                        }
                    }
                }
            }

            setMeasuredDimension(width, listHeight);
        }
    }
}
