/*
 * Lists any FormObject subtype as text, putting each item's toString() into android.R.id.text1 of
 * item_generic_coded_item. Drop-down rows reuse that same view with a white background.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.FormObject;

import java.util.List;

public class FormObjectHistoryAdapter<T extends FormObject> extends ArrayAdapter<T> {
    public FormObjectHistoryAdapter(Context context, List<T> items) {
        super(context, R.layout.item_generic_coded_item, android.R.id.text1, items);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Builds the same row as the collapsed view, then forces a white background for the popup
        // list.
        View v = this.getView(position, convertView, parent);
        v.setBackgroundResource(R.color.color_ffffff);
        return v;
    }
}
