package com.daltetra.trmedit.gui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.utils.FontManager;

/**
 * Component to represent a view with two labels and two images.
 */
public class TwoLineView extends LinearLayout {

    private Viewholder holder;

    public TwoLineView(Context context) {
        super(context);
        this.setupComponent(null);
    }

    public TwoLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupComponent(attrs);
    }

    public TwoLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setupComponent(attrs);
    }

    /**
     * Inflate the component and the images.
     */
    private void setupComponent(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.item_two_line, this, true);

        holder = new Viewholder();
        holder.topText = (TextView) findViewById(R.id.two_lines_top);
        holder.bottomText = (TextView) findViewById(R.id.two_lines_bottom);
        holder.leftImage = (ImageView) findViewById(R.id.two_lines_left);
        holder.rightImage = (ImageView) findViewById(R.id.two_lines_right);

        // Skipped in the layout editor and when built from code. Labels and images then keep the
        // inflated layout's defaults.
        if (!isInEditMode() && attrs != null) {
            // Indices into R.styleable.TwoLineView
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.TwoLineView);

            String topString = attributes.getString(8);
            String bottomString = attributes.getString(2);

            // The top line reads its colour from index 6 and its size from 7, with the text colour
            // default. The bottom line reads index 0 and index 1, with the subtext default.
            int topColor = attributes.getColor(6, getContext().getResources().getColor(R.color.default_text_color));
            int bottomColor = attributes.getColor(0, getContext().getResources().getColor(R.color.default_subtext_color));

            // getDimension returns pixels, and setTextSize(float) treats its value as sp, so the
            // value is divided by density. For example, 24px at density 2.0 gives 12 sp, which is
            // 24px again at a font scale of 1.
            float topSize = attributes.getDimension(7, getContext().getResources().getDimension(R.dimen.text_medium)) / getContext().getResources().getDisplayMetrics().density;
            float bottomSize = attributes.getDimension(1, getContext().getResources().getDimension(R.dimen.text_medium)) / getContext().getResources().getDisplayMetrics().density;

            boolean customFont = attributes.getBoolean(5, false);

            holder.topText.setTextColor(topColor);
            holder.bottomText.setTextColor(bottomColor);

            holder.topText.setTextSize(topSize);
            holder.bottomText.setTextSize(bottomSize);

            if (customFont) {
                holder.topText.setTypeface(FontManager.manager().getFont("fonts/Bliss2B.otf"));
            }

            // Uses the setters so a missing or empty attribute hides the label.
            setTopText(topString);
            setBottomText(bottomString);

            // A missing drawable attribute hides that image.
            setLeftDrawable(attributes.getDrawable(3));
            setRightDrawable(attributes.getDrawable(4));

            attributes.recycle();
        }
    }

    /**
     * Return the text of the top {@link TextView}.
     *
     * @return String containing the title
     */
    public String getTopText() {
        return holder.topText.getText().toString();
    }

    /**
     * Set the top text label. If text is null, the view will disappear
     *
     * @param text String to set
     */
    public void setTopText(String text) {
        // A null text keeps the old text but hides the view, and getTopText still returns it. An
        // empty string is set and also hidden.
        if (text != null) {
            holder.topText.setText(text);
        }
        holder.topText.setVisibility(text != null && !text.equals("") ? View.VISIBLE : View.GONE);
    }

    public void setTopGravity(int gravity) {
        holder.topText.setGravity(gravity);
    }

    /**
     * Return the text of the bottom {@link TextView}.
     *
     * @return String containing the subtitle
     */
    public String getBottomText() {
        return holder.bottomText.getText().toString();
    }

    /**
     * Set the bottom text label. If text is null, the view will disappear
     *
     * @param text String to set
     */
    public void setBottomText(String text) {
        // Same null and empty handling as setTopText.
        if (text != null) {
            holder.bottomText.setText(text);
        }
        holder.bottomText.setVisibility(text != null && !text.equals("") ? View.VISIBLE : View.GONE);
    }

    public void setBottomGravity(int gravity) {
        holder.bottomText.setGravity(gravity);
    }


    /**
     * Set the drawable for the left side of the view.
     *
     * @param drawable Drawable to set
     */
    public void setLeftDrawable(Drawable drawable) {
        holder.leftImage.setImageDrawable(drawable);
        holder.leftImage.setVisibility((drawable != null) ? View.VISIBLE : View.GONE);
    }

    /**
     * Set the drawable for the right side of the view.
     *
     * @param drawable Drawable to set
     */
    public void setRightDrawable(Drawable drawable) {
        holder.rightImage.setImageDrawable(drawable);
        holder.rightImage.setVisibility((drawable != null) ? View.VISIBLE : View.GONE);
    }

    /**
     * Expects a colour resource id, which is resolved here.
     */
    public void setTopTextColor(int color) {
        holder.topText.setTextColor(getResources().getColor(color));
    }

    /**
     * Expects a colour resource id, which is resolved here.
     */
    public void setBottomTextColor(int color) {
        holder.bottomText.setTextColor(getResources().getColor(color));
    }

    private class Viewholder {
        public TextView topText;
        public TextView bottomText;
        public ImageView leftImage;
        public ImageView rightImage;
    }
}
