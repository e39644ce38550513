/*
 * Styles Caldroid calendar cells. Days outside the focused month, outside the allowed range or in
 * the disabled set are greyed; the rest get black text and a selectable background. The day equal
 * to getToday gets a red border, and getToday returns selectedDate instead of the real today when
 * it is set.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.utils.FontManager;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CellView;

import hirondelle.date4j.DateTime;

import java.util.Map;


public class DatePickerGridAdapter extends CaldroidGridAdapter {

    private DateTime selectedDate;
    private int disabledColor, enabledColor;

    public DatePickerGridAdapter(Context context, int month, int year, Map<String, Object> caldroidData) {
        super(context, month, year, caldroidData, null);

        disabledColor = context.getResources().getColor(R.color.color_cccccc);
        enabledColor = context.getResources().getColor(R.color.color_000000);
    }

    @Override
    protected void customizeTextView(int position, CellView cellView) {
        cellView.setTypeface(FontManager.manager().getFont("fonts/Bliss2R.otf"));
        // Black is the default colour; the branches below may override it.
        cellView.setTextColor(enabledColor);

        // Get dateTime of this cell
        DateTime dateTime = datetimeList.get(position);

        int focusedMonth = this.month;

        // Leading and trailing days from neighbouring months are greyed before any range check.
        if (dateTime.getMonth() != focusedMonth) {
            cellView.setTextColor(disabledColor);
            int bg = (dateTime.equals(getToday())) ? R.drawable.red_border_gray_bg : R.color.color_f1f1f1;
            cellView.setBackgroundResource(bg);
        } else if ((minDateTime != null && dateTime.lt(minDateTime))
                || (maxDateTime != null && dateTime.gt(maxDateTime))
                || (disableDates != null && disableDatesMap.containsKey(dateTime))) {
            // A day before minDateTime, after maxDateTime or among the disabled dates gets the
            // same grey look as an outside-month day.
            cellView.setTextColor(disabledColor);
            int bg = (dateTime.equals(getToday())) ? R.drawable.red_border_gray_bg : R.color.color_f1f1f1;
            cellView.setBackgroundResource(bg);
        } else {
            cellView.setTextColor(enabledColor);
            int bg = (dateTime.equals(getToday())) ? R.drawable.red_border : R.drawable.selector_item_bg;
            cellView.setBackgroundResource(bg);
        }

        // Cells show only the day of the month.
        cellView.setText(dateTime.getDay().toString());
    }

    @Override
    protected DateTime getToday() {

        return (selectedDate == null) ? super.getToday() : selectedDate;
    }
}
