package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.gui.adapters.FavouriteRoutesNewAdapter;
import com.daltetra.trmedit.utils.CollectionUtils;

import java.util.List;

/**
 * Fragment for the favourite routes list, handles the edit mode to remove routes from the list.
 */
public class FavouriteRoutesFragment extends EditableListFragment {

	@SuppressWarnings("unused")
	public static final String TAG = "FavouriteRoutesFragment";

	/** Reference to the view switcher. */
	private ViewSwitcher viewSwitcher;

	/** Reference to the favourite routes list view. */
	private ListView favouriteRoutesListView;

	/**
	 * Null until setRoutesList receives a non-empty list.
	 */
	public FavouriteRoutesNewAdapter favouriteRoutesAdapter;

	/**
	 * The loading view.
	 */
	private View loadingView;

	/**
	 * The listener for this fragment.
	 */
	private CallbacksListener listener;

	/**
	 * Interface to be implemented by the listener to know about relevant user
	 * interaction.
	 */
	public interface CallbacksListener {
		/**
		 * Called when user selects a route.
		 *
		 * @param order The order that was selected.
		 */
		void onSearchSelected(Order order, int position);

		/**
		 * Called when user press find routes button.
		 */
		void onRoutesRequested();

		/**
		 * Called when user press make booking.
		 */
		void onMakeBookingRequested();
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		View view = layoutInflater.inflate(R.layout.fragment_favourite_routes, viewGroup, false);

		// Get references.
		viewSwitcher = findViewById(view, R.id.favourite_routes_switcher);
		favouriteRoutesListView = findViewById(view, R.id.favourite_routes_listView);

		// Loading view.
		loadingView = view.findViewById(R.id.favourite_routes_loadingView);

		// Buttons on empty screen.
		view.findViewById(R.id.favourite_routes_findRoutesButton).setOnClickListener(v -> {
			if (listener != null) {
				listener.onRoutesRequested();
			}
		});
		view.findViewById(R.id.favourite_routes_makeBookingButton).setOnClickListener(v -> {
			if (listener != null) {
				listener.onMakeBookingRequested();
			}
		});

		// Configure list view.
		favouriteRoutesListView.setOnItemClickListener((parent, v, position, id) -> {
			if (listener == null) {
				return;
			}
			// The list only has items once setRoutesList has set this adapter, so it is non-null
			// here.
			Order order = favouriteRoutesAdapter.getItem(position);
			// In edit mode a tap does not open the route.
			if (!isEditMode()) {
				listener.onSearchSelected(order, position);
			}
		});
		// A view made again (back from a route's summary) shows the routes already loaded.
		if (favouriteRoutesAdapter != null && favouriteRoutesAdapter.getCount() > 0) {
			loadingView.setVisibility(View.GONE);
			viewSwitcher.showNext();
			favouriteRoutesListView.setAdapter(favouriteRoutesAdapter);
		}
		return view;
	}

	/**
	 * Unchecked cast: the assigned variable's type decides T, and a wrong type fails with
	 * ClassCastException at the assignment.
	 */
	@SuppressWarnings("unchecked")
	private <T> T findViewById(View view, int id) {
		return (T) view.findViewById(id);
	}

	/**
	 * @return The current callbacks listener.
	 */
	public CallbacksListener getCallbacksListener() {
		return listener;
	}

	/**
	 * Sets the callbacks listener to be notified upon relevant user interaction.
	 *
	 * @param listener The new listener.
	 */
	public void setCallbacksListener(CallbacksListener listener) {
		this.listener = listener;
	}

	/**
	 * Hides the initial loading message.
	 *
	 * @param animate If we should use a fading out animation or just hide it.
	 */
	private void hideLoadingMessage(boolean animate) {
		// Does nothing before onCreateView has run.
		if (loadingView == null)
			return;

		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// With animation the view is hidden only when the fade ends; without it, at once.
				loadingView.setVisibility(View.GONE);
			}
		});
		if (animate) {
			loadingView.startAnimation(animation);
		} else {
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets a list of routes to be shown. If the current view is not displaying them (empty view) this will also update
	 * the view.
	 *
	 * @param routesList The new list of routes.
	 */
	public void setRoutesList(List<Order> routesList) {
		hideLoadingMessage(true);
		// An empty list changes nothing, so the current view and adapter stay as they are.
		if (!CollectionUtils.isEmpty(routesList)) {
			// Switch from the empty view to the list if needed.
			if (viewSwitcher.getDisplayedChild() == 0) {
				viewSwitcher.showNext();
			}

			// A new adapter replaces the old one on every call.
			favouriteRoutesAdapter = new FavouriteRoutesNewAdapter(getContext(), routesList);
			favouriteRoutesListView.setAdapter(favouriteRoutesAdapter);
		}
	}

	/**
	 * Requires an earlier non-empty setRoutesList, since the adapter is used without a null check.
	 * Removing the last route switches back to the empty view.
	 */
	public void removeReload(Order orderToRemove) {
		hideLoadingMessage(true);
		favouriteRoutesAdapter.remove(orderToRemove);

		if (favouriteRoutesAdapter.getCount() == 0) {
			viewSwitcher.showPrevious();
		}
	}
}
