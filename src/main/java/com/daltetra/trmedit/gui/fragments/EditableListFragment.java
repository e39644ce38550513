package com.daltetra.trmedit.gui.fragments;

import androidx.fragment.app.Fragment;

/**
 * Base for list screens with an edit mode, switched from the action bar. Subclasses that react to
 * the switch override setEditMode and call super.
 */
public abstract class EditableListFragment extends Fragment {

    private boolean editMode = false;

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }
}
