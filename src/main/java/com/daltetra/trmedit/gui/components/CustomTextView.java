/*
 * A text view that takes its typeface from the shared FontManager through its own attribute set,
 * which the checkbox, edit text and radio button variants reuse: a font style of 1 loads the bold
 * asset, any other value or none the regular one.
 */
package com.daltetra.trmedit.gui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.utils.FontManager;

public class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context) {
        super(context);
        setupComponent(null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupComponent(attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupComponent(attrs);
    }

    private void setupComponent(AttributeSet attrs) {
        // In the layout editor the font lookup is skipped and the default typeface is shown.
        if (isInEditMode()) return;

        // Built from code with no attributes, the view keeps the superclass typeface.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);

            // First attribute of R.styleable.CustomTextView; 1 selects the bold font
            int fontStyle = a.getInt(0, 0);
            if (fontStyle == 1) {
                setTypeface(FontManager.manager().getFont("fonts/Bliss2B.otf"));
            } else {
                setTypeface(FontManager.manager().getFont("fonts/Bliss2R.otf"));
            }

            a.recycle();
        }
    }
}
