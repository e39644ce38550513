/*
 * Renders the calendar's weekday header cells with Caldroid's default style and then switches each
 * cell's text to the Bliss2B font.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltetra.trmedit.utils.FontManager;
import com.roomorama.caldroid.WeekdayArrayAdapter;

import java.util.ArrayList;

/**
 * Weekday header of the calendar grids: Caldroid's weekday cells in the app's font.
 */
public class DateSelectionWeekAdapter extends WeekdayArrayAdapter {

    public DateSelectionWeekAdapter(Context context, int textViewResourceId, ArrayList<String> weekdays) {
        // The Caldroid default style is passed here for every instance, so callers cannot choose a
        // different one.
        super(context, textViewResourceId, weekdays, com.caldroid.R.style.CaldroidDefault);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast relies on the superclass returning a TextView for each cell.
        TextView textView = (TextView) super.getView(position, convertView, parent);
        // The typeface is asked from FontManager on each call, including for recycled cells.
        textView.setTypeface(FontManager.manager().getFont("fonts/Bliss2B.otf"));
        return textView;
    }
}
