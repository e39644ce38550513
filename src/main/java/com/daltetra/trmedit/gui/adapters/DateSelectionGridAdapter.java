/*
 * Styles Caldroid calendar cells for choosing a route date, combining the calendar's range and
 * disabled-date rules with a list of route dates that tells which days have seats. A date passed
 * under SELECTED_DATE in the extra data takes the place of today as the red-bordered day. Until
 * setAvailableDates supplies a list, every in-month day within range is greyed. After that, days
 * with seats are selectable and days without seats show the unavailable image.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.RouteDate;
import com.daltetra.trmedit.utils.FontManager;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CellView;

import hirondelle.date4j.DateTime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DateSelectionGridAdapter extends CaldroidGridAdapter {	

	/**
	 * Key in the extra data map under which the constructor looks for a DateTime to mark.
	 */
	public final static String SELECTED_DATE = "__selected_date";

	private DateTime selectedDate;
    private int disabledColor, enabledColor;
    private List<RouteDate> availableDates;
    
	public DateSelectionGridAdapter(Context context, int month, int year, Map<String, Object> caldroidData, HashMap<String, Object> extraData) {
		super(context, month, year, caldroidData, extraData);
		            
        disabledColor = context.getResources().getColor(R.color.color_cccccc);
        enabledColor = context.getResources().getColor(R.color.color_000000);
        
        // Without extra data, or without this key, selectedDate stays null and the real today is
        // marked.
        if (extraData != null) {
        	selectedDate = (DateTime)extraData.get(SELECTED_DATE);
        }
	}


	@Override
    protected void customizeTextView(int position, CellView cellView) {
        cellView.setTypeface(FontManager.manager().getFont("fonts/Bliss2R.otf"));
        cellView.setTextColor(enabledColor);

        DateTime dateTime = datetimeList.get(position);

        int focusedMonth = this.month;

        if (dateTime.getMonth() != focusedMonth) {
            cellView.setTextColor(disabledColor);
            int bg = (dateTime.equals(getToday())) ? R.drawable.red_border_gray_bg : R.color.color_f1f1f1;
            cellView.setBackgroundResource(bg);
        } else if ((minDateTime != null && dateTime.lt(minDateTime))
                || (maxDateTime != null && dateTime.gt(maxDateTime))
                || (disableDates != null && disableDatesMap.containsKey(dateTime))) {
            cellView.setTextColor(disabledColor);
            int bg = (dateTime.equals(getToday())) ? R.drawable.red_border_gray_bg : R.color.color_f1f1f1;
            cellView.setBackgroundResource(bg);
        } else {
            // No list yet, so days within range look like disabled ones.
            if (availableDates == null) {
                cellView.setTextColor(disabledColor);
                int bg = (dateTime.equals(getToday())) ? R.drawable.red_border_gray_bg : R.color.color_f1f1f1;
                cellView.setBackgroundResource(bg);
            } else {
                RouteDate routeDate = null;

                // There is no break, so if several route dates equal this day, the last one is
                // used.
                for (RouteDate rd : availableDates) {
                    if (rd.equals(dateTime)) {
                        routeDate = rd;
                    }
                }

                cellView.setTextColor(enabledColor);

                // A day within range that has no route date keeps black text but gets the grey
                // background.
                if (routeDate == null) {
                    int bg = (dateTime.equals(getToday())) ? R.drawable.red_border_gray_bg : R.color.color_f1f1f1;
                    cellView.setBackgroundResource(bg);
                } else {
                    // A route date with seats gets the selectable background, or the red border
                    // when it is the marked day; without seats it gets the unavailable image, or
                    // the grey red-bordered look when it is marked.
                    if (routeDate.hasAvailableSeats()) {
                        int bg = (dateTime.equals(getToday())) ? R.drawable.red_border : R.drawable.selector_item_bg;
                        cellView.setBackgroundResource(bg);
                    } else {
                        int bg = (dateTime.equals(getToday())) ? R.drawable.red_border_gray_bg : R.drawable.img_calendar_unavailable_static;
                        cellView.setBackgroundResource(bg);
                    }
                }
            }
        }

        cellView.setText(dateTime.getDay().toString());
    }

	@Override
    protected DateTime getToday() {
        
		return (selectedDate == null) ? super.getToday() : selectedDate;
    }

	public void setAvailableDates(List<RouteDate> availableDates) {
		this.availableDates = availableDates;

		// Tells the grid its data is no longer valid, so the cells are styled again against the
		// new list.
		notifyDataSetInvalidated();
	}
}
