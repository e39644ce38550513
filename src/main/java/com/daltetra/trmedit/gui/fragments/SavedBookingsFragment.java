/*
 * Shows the saved bookings in an expandable list whose groups are kept open. A ViewSwitcher shows
 * its first child while the list is empty and the list (second child) once it has bookings. The
 * host supplies data through setBookingList, which also hides the loading view. On each resume
 * after the first, the fragment shows that view again and asks HomeBreakdownActivity to refetch.
 * Booking taps, the make-booking button and remove requests go to the CallbacksListener. In edit
 * mode, taps select nothing, and removals are done locally when no listener is set.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.RecordedBooking;
import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.adapters.SavedBookingsAdapter;
import com.daltetra.trmedit.utils.CollectionUtils;

import java.util.List;

public class SavedBookingsFragment extends EditableListFragment implements SavedBookingsAdapter.ItemRemoveListener {

	public final static String TAG = "SavedBookingsFragment";

	private ViewSwitcher viewSwitcher;
	private ExpandableListView savedBookingsListView;
	private TextView savedBookingsInstructionsTextView;
	private CallbacksListener listener;
	private View loadingView;
	private SavedBookingsAdapter savedBookingsAdapter;
	/**
	 * True from onCreateView until the first onResume, so the first resume after the view is built
	 * doesn't refetch.
	 */
	private boolean isNew;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		isNew = true;
		View rootView = inflater.inflate(R.layout.fragment_saved_bookings, container, false);
		
		viewSwitcher = findViewById(rootView, R.id.saved_bookings_switcher);
		savedBookingsListView = findViewById(rootView, R.id.saved_bookings_listView);
		loadingView = rootView.findViewById(R.id.saved_bookings_loadingView);
		savedBookingsInstructionsTextView = findViewById(rootView, R.id.saved_bookings_instructions_textView);
		
		rootView.findViewById(R.id.saved_bookings_makeBookingButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onBookingRequested();
			}
		});
		
		savedBookingsListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int pos) {
				// Re-expands any group the user collapses, keeping every group open.
				savedBookingsListView.expandGroup(pos);
			}
		});
		
		savedBookingsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView exLv, View view, int groupPos, int childPos, long id) {
				// Returning false when there is no listener leaves the click to the list's default
				// handling.
				if (listener == null)
					return false;
				
				RecordedBooking booking = savedBookingsAdapter.getItem(groupPos, childPos);
				if (!isEditMode()) {
					listener.onBookingSelected(booking);
				}
				// The click is consumed even in edit mode, where no booking is selected.
				return true;
			}
		});
		
		return rootView;
    }
	
	@SuppressWarnings("unchecked")
	private <T> T findViewById(View rootView, int id) {
	    return (T) rootView.findViewById(id);
	}
	
	public CallbacksListener getCallbacksListener() {
		return listener;
	}

	public void setCallbacksListener(CallbacksListener listener) {
		this.listener = listener;
	}

	private void hideLoadingMessage(boolean animate) {
		if (loadingView != null && getActivity() != null) {
			// The animation is built even when animate is false; in that case the view is hidden
			// at once instead.
			Animation anim =  AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					loadingView.setVisibility(View.GONE);					
				}
			});
			
			if (animate)
				loadingView.startAnimation(anim);
			else
				loadingView.setVisibility(View.GONE);
		}
	}
	
	public void setBookingList(List<RecordedBooking> bookings) {
		hideLoadingMessage(true);
		
		// The empty-list text is set first and is replaced at the end only when bookings exist.
		savedBookingsInstructionsTextView.setText(R.string.saved_bookings_instructions_empty);
		
		if (CollectionUtils.isEmpty(bookings)) {
			// With no adapter yet, no list was ever shown, so the switcher is left untouched.
			if (savedBookingsAdapter != null) {				
				savedBookingsAdapter.clear();
				
				// Hide the listView only if not already hidden
				if (viewSwitcher.getDisplayedChild() == 1)
					viewSwitcher.showPrevious();
			}
			
			return;
		}
		
		// Show the listView only if not already shown
		if (viewSwitcher.getDisplayedChild() == 0)
			viewSwitcher.showNext();
		
		// Populate bookings list
		savedBookingsAdapter = new SavedBookingsAdapter(getActivity(), bookings, this);
		// A fresh adapter is built on each call, then every group is expanded.
		savedBookingsListView.setAdapter(savedBookingsAdapter);
        for (int i=0; i < savedBookingsAdapter.getGroupCount(); i++)
        	savedBookingsListView.expandGroup(i);
		savedBookingsInstructionsTextView.setText(R.string.saved_bookings_instructions);
	}

	@Override
	public void setEditMode(boolean editMode) {
		super.setEditMode(editMode);

		if (savedBookingsAdapter != null)
			savedBookingsAdapter.setEditMode(editMode);
	}
	
	/**
	 * Removes the booking here and returns the count left. At 0 the switcher goes back to its
	 * first child.
	 */
	public int removeBooking(RecordedBooking booking) {
		savedBookingsAdapter.remove(booking);
		
		if (savedBookingsAdapter.getCount() == 0)
			viewSwitcher.showPrevious();
		
		return savedBookingsAdapter.getCount();
	}

	@Override
	public void onRemoveRequested(RecordedBooking booking) {
		// With a listener set, removal is handed to it; otherwise the booking is removed from the
		// adapter here.
		if (listener != null)
			listener.onBookingRemoved(booking);
		else
			removeBooking(booking);
	}
	
	/**
	 * Same removal as removeBooking, without returning the remaining count.
	 */
	public void removeReload(RecordedBooking booking) {
		savedBookingsAdapter.remove(booking);
		
		if (savedBookingsAdapter.getCount() == 0)
			viewSwitcher.showPrevious();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refresh saved bookings
		if (!isNew) {
			// Shown again here; setBookingList hides it once bookings arrive.
			loadingView.setVisibility(View.VISIBLE);
			
			((HomeBreakdownActivity) getActivity()).fetchSavedBooks(this);			
		}
		else
			isNew = false;
	}
	
	public interface CallbacksListener {
		public void onBookingSelected(RecordedBooking booking);
		public void onBookingRequested();
		public void onBookingRemoved(RecordedBooking booking);
	}
}
