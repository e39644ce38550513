/*
 * A radio button that takes its typeface from the shared FontManager, reading the CustomTextView
 * attribute set: a font style of 1 loads the bold asset, any other value or none the regular one.
 */
package com.daltetra.trmedit.gui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.utils.FontManager;

public class CustomRadioButton extends AppCompatRadioButton {

    public CustomRadioButton(Context context) {
        super(context);
        setupComponent(null);
    }

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupComponent(attrs);
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupComponent(attrs);
    }

    private void setupComponent(AttributeSet attrs) {
        // This setup has no edit-mode check, so FontManager is also asked for fonts in the layout
        // editor; without attributes the superclass typeface is kept.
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
