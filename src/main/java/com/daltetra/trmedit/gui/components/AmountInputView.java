/*
 * A compound counter widget: an inflated layout shows a number between a minus and a plus image,
 * with an optional title above. XML attributes set the count colour, the bounds, the starting
 * amount and whether the buttons start hidden. Minus and plus clicks step the amount by one inside
 * the bounds through setAmount, which also refreshes the text and decides which buttons show.
 * Tapping the number slides the buttons out or back in. An OnAmountInputListener hears value
 * changes and each collapse or expand phase, and the shared amount, bounds and expanded flag
 * together decide what is visible.
 */
package com.daltetra.trmedit.gui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltetra.trmedit.R;

public class AmountInputView extends LinearLayout {

    public TextView countView;

    public ImageView minusButton;
    public ImageView plusButton;

    public TextView titleView;

    /**
     * Starts at -1 so the first setAmount call in setupComponent sees a change for any default
     * other than -1.
     */
    private int amount = -1;
    private int minimum = 0;
    /**
     * Bounds are inclusive: the minus button shows only above minimum and the plus button only
     * below maximum.
     */
    private int maximum = 10;

    /**
     * When false, tapping the count does nothing; collapse and expand can still be called
     * directly.
     */
    private boolean collapsable = true;
    /**
     * Flips only in hideButtons and showButtons, so during an animated collapse or expand it keeps
     * the old state until the animation ends.
     */
    private boolean expanded = true;

    /**
     * Only rightIn and rightOut get listeners; they play on the minus button, so the end of its
     * animation alone decides when the state flips, while leftIn and leftOut just move the plus
     * button alongside.
     */
    private Animation rightIn;
    private Animation leftIn;
    private Animation rightOut;
    private Animation leftOut;

    private OnAmountInputListener listener;

    public AmountInputView(Context context) {
        super(context);
        setupComponent(null);
    }

    public AmountInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupComponent(attrs);
    }

    public AmountInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupComponent(attrs);
    }

    private void setupComponent(AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater
                .from(getContext())
                .inflate(R.layout.view_input_amount, this);

        countView = findViewById(R.id.amount_countTextView);
        minusButton = findViewById(R.id.amount_minusButton);
        plusButton = findViewById(R.id.amount_plusButton);
        titleView = findViewById(R.id.amount_titleTextView);

        int defaultAmount = 0;

        // Without attributes, as when built from code, the bounds stay 0 to 10 and the amount
        // starts at 0.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AmountInputView);

            // Indices into R.styleable.AmountInputView
            int countColour = a.getInt(5, 0);
            // 0 is the fallback for a missing attribute, so the layout's own count colour is kept.
            if (countColour != 0) {
                countView.setTextColor(countColour);
            }

            minimum = a.getInt(4, 0);
            maximum = a.getInt(3, 10);
            // Read after minimum so a missing default amount starts at the configured minimum; the
            // value is not clamped into the bounds here.
            defaultAmount = a.getInt(2, minimum);

            collapsable = a.getBoolean(0, true);
            // An initial expanded value of false hides the buttons at once; this works before the
            // animations are loaded because the non-animated path does not use them.
            if (!a.getBoolean(1, true)) {
                collapse(false);
            }

            String title = a.getString(6);

            // The title row leaves the layout when no title attribute is given; setTitle only
            // changes the text, not this visibility.
            findViewById(R.id.amount_titleTextView).setVisibility(title != null ? VISIBLE : GONE);

            if (title != null) {
                titleView.setText(title);
            }

            // Returns the TypedArray to the system for reuse, so it must come after the last read.
            a.recycle();
        }

        rightIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_fade_right_in);
        leftIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_fade_left_in);
        rightOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_fade_right_out);
        leftOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_fade_left_out);

        rightIn.setAnimationListener(animListenerIn);
        rightOut.setAnimationListener(animListenerOut);

        minusButton.setOnClickListener(v -> {
                    // Clamped at minimum: with minimum 0 and amount 0, max(0, -1) gives 0, so
                    // setAmount sees no change and fires no listener.
                    int nextAmount = Math.max(minimum, amount - 1);
                    setAmount(nextAmount);
                }
        );

        plusButton.setOnClickListener(v -> {
                    // With maximum 10 and amount 10, min(10, 11) stays 10 and nothing is reported.
                    int nextAmount = Math.min(maximum, amount + 1);
                    setAmount(nextAmount);
                }
        );

        countView.setOnClickListener(v -> {
            if (!collapsable) return;

            if (isExpanded()) {
                collapse(true);
            } else {
                expand(true);
            }
        });

        // Runs last so the text and button visibility reflect the attribute bounds and any initial
        // collapse; no listener can be set yet, so no change event fires.
        setAmount(defaultAmount);
    }

    public int getAmount() {
        return amount;
    }

    /**
     * Stores the value as given, without checking the bounds, and notifies the listener only on an
     * actual change; the text and both buttons are refreshed on every call. A button is enabled by
     * the bounds but shown only while expanded, so a collapsed view keeps both hidden.
     */
    public void setAmount(int amount) {
        if (amount != this.amount) {
            int previousAmount = this.amount;
            this.amount = amount;

            if (listener != null) {
                listener.onValueChanged(this, previousAmount, this.amount);
            }
        }

        countView.setText(String.valueOf(this.amount));

        boolean enabled = this.amount > minimum;
        minusButton.setEnabled(enabled);
        minusButton.setVisibility(isExpanded() && enabled ? VISIBLE : INVISIBLE);

        enabled = this.amount < maximum;
        plusButton.setEnabled(enabled);
        plusButton.setVisibility(isExpanded() && enabled ? VISIBLE : INVISIBLE);
    }

    public int getMinimum() {
        return minimum;
    }

    /**
     * Raising the minimum pulls the amount up with it: minimum 3 with amount 1 sets the amount to
     * 3 and reports onValueChanged(1, 3). Lowering it keeps the amount but may reveal the minus
     * button.
     */
    public void setMinimum(int minimum) {
        this.minimum = minimum;
        setAmount(Math.max(this.amount, this.minimum));
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum(int maximum) {
        // Mirrors setMinimum: lowering maximum below the amount pulls the amount down to it.
        this.maximum = maximum;
        setAmount(Math.min(this.amount, this.maximum));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int title) {
        setTitle(getContext().getString(title));
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public OnAmountInputListener getOnAmountInputListener() {
        return listener;
    }

    public void setOnAmountInputListener(OnAmountInputListener listener) {
        this.listener = listener;
    }

    /**
     * Returns early when already collapsed. The animated path calls onCollapsing now and
     * onCollapsed when rightOut ends; the direct path reports only onCollapsed.
     */
    public void collapse(boolean animate) {
        if (!isExpanded()) return;
        if (minusButton == null || plusButton == null) return;

        if (animate) {
            minusButton.startAnimation(rightOut);
            plusButton.startAnimation(leftOut);
            if (listener != null) {
                listener.onCollapsing(AmountInputView.this);
            }
        } else {
            hideButtons();
        }
    }

    /**
     * The reverse of collapse: onExpanding at the start, then onExpanded once rightIn ends and
     * showButtons runs.
     */
    public void expand(boolean animate) {
        if (isExpanded()) return;
        if (minusButton == null || plusButton == null) return;

        if (animate) {
            minusButton.startAnimation(rightIn);
            plusButton.startAnimation(leftIn);
            if (listener != null) {
                listener.onExpanding(AmountInputView.this);
            }
        } else {
            showButtons();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    private void hideButtons() {
        minusButton.setVisibility(View.INVISIBLE);
        plusButton.setVisibility(View.INVISIBLE);
        expanded = false;
        if (listener != null) {
            listener.onCollapsed(AmountInputView.this);
        }
    }

    private void showButtons() {
        // Visibility follows the bounds as well as the expanded state, so a button at its limit
        // stays hidden after expanding.
        minusButton.setVisibility(amount > minimum ? View.VISIBLE : View.INVISIBLE);
        plusButton.setVisibility(amount < maximum ? View.VISIBLE : View.INVISIBLE);
        expanded = true;
        if (listener != null) {
            listener.onExpanded(AmountInputView.this);
        }
    }

    /**
     * Attached only to rightOut, so hideButtons runs once per animated collapse.
     */
    private Animation.AnimationListener animListenerOut = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            hideButtons();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animation.AnimationListener animListenerIn = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            showButtons();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * onExpanding and onCollapsing fire only for animated changes; onExpanded and onCollapsed fire
     * for both animated and direct ones.
     */
    public interface OnAmountInputListener {
        void onExpanding(AmountInputView view);

        void onExpanded(AmountInputView view);

        void onCollapsing(AmountInputView view);

        void onCollapsed(AmountInputView view);

        void onValueChanged(AmountInputView view, int previousValue, int currentValue);
    }

}
