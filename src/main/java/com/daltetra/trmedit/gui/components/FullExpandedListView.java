/*
 * A ListView that, when its parent sets no height limit, measures every adapter row and takes
 * their summed height plus vertical padding, so all rows show without inner scrolling; other
 * height modes keep ListView's own measurement.
 */
package com.daltetra.trmedit.gui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class FullExpandedListView extends ListView {
    public FullExpandedListView(Context context) {
        super(context);
    }

    public FullExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullExpandedListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int specHeight = MeasureSpec.getMode(heightMeasureSpec);
        int listHeight = getPaddingTop() + getPaddingBottom();

        int width = MeasureSpec.getSize(widthMeasureSpec);

        if (specHeight == MeasureSpec.UNSPECIFIED) {
            ListAdapter adapter = getAdapter();
            if (adapter != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    View v = adapter.getView(i, null, this);
                    // Rows are fresh views measured at up to the list's width with free height;
                    // three 50 px rows and no padding give 150.
                    v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
                    listHeight += v.getMeasuredHeight();
                }
            }

            setMeasuredDimension(width, listHeight);
        }
    }
}
