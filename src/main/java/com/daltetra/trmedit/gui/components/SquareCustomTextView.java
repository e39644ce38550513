/*
 * Makes a CustomTextView square by measuring and sizing it from its width alone, with the height
 * taking no part.
 */
package com.daltetra.trmedit.gui.components;

import android.content.Context;
import android.util.AttributeSet;

public class SquareCustomTextView extends CustomTextView {

    public SquareCustomTextView(Context context) {
        super(context);
    }

    public SquareCustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareCustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec goes in twice, so the height is measured under the width's limits and the
        // parent's height spec is ignored.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        // The width is reported as both new dimensions, so size-dependent logic in the parent
        // class sees a square.
        super.onSizeChanged(w, w, oldw, oldh);
    }
}
