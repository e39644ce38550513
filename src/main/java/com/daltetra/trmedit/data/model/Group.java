package com.daltetra.trmedit.data.model;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A named list of options with at most one selected, kept as a position. Position -1 means
 * nothing is selected, and getSelectedItem then returns null.
 */
public class Group<T> extends AbstractCollection<T> implements Serializable {

    private static final long serialVersionUID = -6342129957218361842L;

    private String name = "";
    private List<T> items = new ArrayList<>();
    private int selectedPosition = -1;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The live list, so sorting it reorders the group. The selected position is not moved.
     */
    public List<T> getItems() {
        return items;
    }

    public T get(int position) {
        return items.get(position);
    }

    public int indexOf(T item) {
        return items.indexOf(item);
    }

    public void replace(int position, T item) {
        items.set(position, item);
    }

    @Override
    public boolean add(T item) {
        return items.add(item);
    }

    @Override
    public void clear() {
        items.clear();
        selectedPosition = -1;
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public T getSelectedItem() {
        return selectedPosition >= 0 && selectedPosition < items.size() ? items.get(selectedPosition) : null;
    }

    /**
     * Selects the first equal item; an item not in the group (or null) clears the selection.
     */
    public void setSelectedItem(T item) {
        selectedPosition = items.indexOf(item);
    }

    /**
     * Selecting the selected item again clears the selection; any other item becomes selected.
     */
    public void toggleSelectedItem(T item) {
        int position = items.indexOf(item);
        selectedPosition = (position == selectedPosition) ? -1 : position;
    }
}
