/*
 * Lists consecutive years for a picker and maps a year back to its row position.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.daltetra.trmedit.R;

public class YearAdapter extends ArrayAdapter<Integer> {

    public YearAdapter(final Context appContext, int startYear, int endYear) {
        super(appContext, R.layout.item_generic_coded_item);
        // Both ends are included, and a startYear above endYear leaves the adapter empty.
        for (int i = startYear; i <= endYear; i++) {
            this.add(i);
        }
    }

    public int getYearPosition(int year) {
        // The position is the offset from the first year, e.g. start 1990 and year 2000 give 10,
        // and years outside the range give -1. getItem(0) needs at least one year in the adapter.
        int startYear = this.getItem(0);
        int endYear = this.getItem(this.getCount() - 1);
        return (year < startYear || year > endYear) ? -1 : year - startYear;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View item = this.getView(position, convertView, parent);
        item.setBackgroundResource(R.drawable.selector_item_bg);

        return item;
    }

}
