/*
 * Fills a drop-down with the twelve month names, formatted by SimpleDateFormat "MMMM" in the
 * default locale, from January to December. Each drop-down row reuses the normal row view with a
 * selector background.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.daltetra.trmedit.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MonthAdapter extends ArrayAdapter<String> {

    public MonthAdapter(Context context) {
        super(context, R.layout.item_generic_coded_item);

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM");

        // One Calendar is reused for all twelve months; only the month, and for February the day,
        // are changed.
        for (int month = 0; month <= 11; month++) {
            cal.set(Calendar.MONTH, month);

            // For February the day of month is set to 28, or 29 in a year with more than 365 days.
            // That day also carries into March to December, so a starting day of 31 cannot roll
            // any later month into the next one.
            if(month == 1) {
                if(cal.getActualMaximum(Calendar.DAY_OF_YEAR) > 365) {
                    cal.set(Calendar.DAY_OF_MONTH, 29);
                    cal.set(Calendar.MONTH, month);
                } else {
                    cal.set(Calendar.DAY_OF_MONTH, 28);
                    cal.set(Calendar.MONTH, month);
                }
            }

            add(sdf.format(cal.getTime()));
        }
    }

    /**
     * The drop-down row is the same view as the closed spinner row, with the selector drawable as
     * its background.
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = getView(position, convertView, parent);
        view.setBackgroundResource(R.drawable.selector_item_bg);
        return view;
    }
}
