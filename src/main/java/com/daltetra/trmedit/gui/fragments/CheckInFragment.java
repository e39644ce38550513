/*
 * Lists the user's saved bookings for check-in in an expandable list whose groups are kept open,
 * with a loading view shown until setBookingList supplies data. A ViewSwitcher shows its first
 * child while there are no bookings and the list once there are; removeBooking switches back when
 * the last one goes. Child clicks, removal requests and the make-booking and other-bookings
 * buttons go to the host set through setCallbacksListener. The edit mode inherited from
 * EditableListFragment is passed on to the adapter and blocks selection.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ViewSwitcher;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.RecordedBooking;
import com.daltetra.trmedit.gui.adapters.SavedBookingsAdapter;
import com.daltetra.trmedit.gui.components.CustomTextView;
import com.daltetra.trmedit.utils.CollectionUtils;

import java.util.List;

public class CheckInFragment extends EditableListFragment implements SavedBookingsAdapter.ItemRemoveListener {
    public static final String TAG = "CheckInFragment";
    public interface CallbacksListener {
        void onBookingSelected4Cheking(RecordedBooking recordedBooking);
        void onBookingRemoved(RecordedBooking recordedBooking);
        void onBookingRequested();
        void onGoOtherBookingForm();
    }
    /**
     * Set from outside; each handler copies it to a local first and does nothing, or falls back,
     * when it is null.
     */
    private CallbacksListener listener;
    private SavedBookingsAdapter savedBookingsAdapter;
    private ExpandableListView savedBookingsListView;
    private View loadingView;
    private ViewSwitcher viewSwitcher;

    private CustomTextView othersBookings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_check_in, container, false);

        viewSwitcher = findViewById(v, R.id.saved_bookings_switcher);
        savedBookingsListView = findViewById(v, R.id.saved_bookings_listView);
        loadingView = v.findViewById(R.id.saved_bookings_loadingView);
        othersBookings = v.findViewById(R.id.check_in_other_bookings_button);
        v.findViewById(R.id.saved_bookings_makeBookingButton).setOnClickListener( view -> {
            CheckInFragment.CallbacksListener l = listener;
            if (l != null) l.onBookingRequested();
        });
        // Expanding the group again inside the collapse callback keeps every group open.
        savedBookingsListView.setOnGroupCollapseListener(groupPosition -> {
            // Ignora seguir colapsando
            savedBookingsListView.expandGroup(groupPosition);
        });

        // When a host is set the click is consumed even in edit mode, where no booking is
        // selected; without a host it returns false so the list handles the click itself.
        savedBookingsListView.setOnChildClickListener((parent, view, groupPosition, childPosition, id) -> {
            CheckInFragment.CallbacksListener l = listener;
            if (l != null) {
                RecordedBooking recordedBooking = savedBookingsAdapter.getItem(groupPosition, childPosition);
                if (!isEditMode())
                    l.onBookingSelected4Cheking(recordedBooking);
                return true;
            } else
                return false;
        });

        if (othersBookings != null)
            othersBookings.setOnClickListener(view -> {
                CheckInFragment.CallbacksListener l = listener;
                if (l != null) l.onGoOtherBookingForm();
            });

        return v;
    }

    /**
     * Casts the found view to whatever type the assignment expects; a mismatched type fails at the
     * assignment with a ClassCastException.
     */
    private <T extends View> T findViewById(View view, int id) {
        return (T) view.findViewById(id);
    }

    public CallbacksListener getCallbacksListener() {
        return listener;
    }

    public void setCallbacksListener(CallbacksListener l) {
        listener = l;
    }

    /**
     * Does nothing before the loading view or the activity exist. With animate the fade runs and
     * the view is set GONE in onAnimationEnd, since an animation alone does not change visibility;
     * without animate the view goes GONE at once.
     */
    private void hideLoadingMessage(boolean animate) {
        if (loadingView != null && getActivity() != null) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            if (animate)
                loadingView.startAnimation(anim);
            else
                loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty list only hides the loader and leaves the switcher and any earlier adapter
     * as they are. Otherwise the switcher moves from child 0 to the list, a new adapter replaces
     * the old one and every group is expanded.
     */
    public void setBookingList(List<RecordedBooking> bookings) {
        hideLoadingMessage(true);
        if (!CollectionUtils.isEmpty(bookings)) {
            if (viewSwitcher.getDisplayedChild() == 0)
                viewSwitcher.showNext();
            savedBookingsAdapter = new SavedBookingsAdapter(getActivity(), bookings, this);
            savedBookingsListView.setAdapter(savedBookingsAdapter);
            for (int grpPos = 0; grpPos < savedBookingsAdapter.getGroupCount(); grpPos++)
                savedBookingsListView.expandGroup(grpPos);

        }
    }

    @Override
    public void setEditMode(boolean editMode) {
        super.setEditMode(editMode);
        if (savedBookingsAdapter != null)
            savedBookingsAdapter.setEditMode(editMode);
    }

    /**
     * Requires setBookingList to have created the adapter first. Returns the remaining count, and
     * when it reaches 0 the switcher goes back to its first child.
     */
    public int removeBooking(RecordedBooking recordedBooking) {
        savedBookingsAdapter.remove(recordedBooking);
        if (savedBookingsAdapter.getCount() == 0)
            viewSwitcher.showPrevious();
        return savedBookingsAdapter.getCount();
    }

    @Override
    public void onRemoveRequested(RecordedBooking item) {
        CallbacksListener l = listener;
        if (l != null)
            l.onBookingRemoved(item);
        else
            removeBooking(item);
    }

}
