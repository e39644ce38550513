/*
 * Array adapter for coded items that can find a position by item code and gives drop-down rows a
 * selector background.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.CodedItem;

import java.util.List;

public class CodedItemArrayAdapter<T extends CodedItem> extends ArrayAdapter<T> {

    List<T> items;

    public CodedItemArrayAdapter(Context context, List<T> items) {
        // getItems later returns this same list argument.
        super(context, R.layout.item_generic_coded_item, items);

        this.items = items;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows reuse the normal row view and change only its background.
        View popupView = getView(position, convertView, parent);
        popupView.setBackgroundResource(R.drawable.selector_item_bg);

        return popupView;
    }

    public List<T> getItems() {
        return items;
    }

    public int getPosition(String code) {
        // Integer.MIN_VALUE means not found; it is also the result for an empty adapter or for a
        // null or empty code. The first matching position wins.
        int position = Integer.MIN_VALUE;

        if(!isEmpty() && code != null && !code.equals("")) {
            for(int i = 0 ; i < getCount() ; i ++) {
                if(code.equals(getItem(i).getCode())) {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }
}
