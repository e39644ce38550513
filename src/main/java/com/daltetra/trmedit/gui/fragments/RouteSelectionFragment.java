/*
 * Lets the user pick a route by sea area. A radio group selects one of three zone codes, and
 * changing it fades out the map image and the list. When the image fade-out ends, the fragment
 * shows that zone's map and asks BookingSupplier for its routes. If a departure route comes in the
 * arguments, return routes for it are requested instead of outward ones, and its zone's button is
 * preselected. updateRouteList writes selectedAreaPosition before the animations, and animListener
 * reads it later. A tapped route goes to the CallbacksListener, or to a migration dialog.
 */
package com.daltetra.trmedit.gui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.ListFragment;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.suppliers.BookingSupplier;
import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.gui.adapters.RouteSelectionAdapter;

import java.util.List;

public class RouteSelectionFragment extends ListFragment {

	public final static String TAG = "__ROUTE_SELECTION_ACTIVITY";
	public final static String ARGS_DEPARTURE_ROUTE = "__departure_route";

	/**
	 * Zone codes sent to BookingSupplier. Index i here, image i in imageResources and child i of
	 * the area radio group must describe the same area, since one selectedAreaPosition indexes all
	 * three.
	 */
	private static final String[] zones = { "ZOMEDITE", "ZOESTREC", "ZOCANARI" };
	private final static int[] imageResources = {
		R.drawable.img_mediterranean_map_static,
		R.drawable.img_southern_straits_map_static,
		R.drawable.img_canary_islands_map_static
	};

	private class Viewholder {
		public ImageView areaImageView;
		public RadioGroup areaRadioGroup;
		public ListView areaListView;
		public ProgressBar progressBar;
	}

	private Viewholder holder;
	private Route departureRoute;
	private CallbacksListener listener;

	private Animation fadeOutNotif;
	private Animation fadeOut;
	private Animation fadeIn;

	/**
	 * Index of the checked radio button within its group. updateRouteList writes it and the image
	 * fade-out end handler reads it.
	 */
	private int selectedAreaPosition;

	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_route_selection, container, false);
		
		if (getArguments() != null)
			departureRoute = (Route) getArguments().get(ARGS_DEPARTURE_ROUTE);

		holder = new Viewholder();
		holder.areaImageView = findViewById(rootView, R.id.route_selector_areaImageView);
		holder.areaRadioGroup = findViewById(rootView, R.id.route_selector_areaRadioGroup);
		holder.areaListView = findViewById(rootView, android.R.id.list);
		holder.progressBar = findViewById(rootView, R.id.route_selector_progressBar);
		
		fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		// A separate fade-out instance carries the listener, so only the image's fade-out end
		// starts the fetch. The list uses the plain fadeOut, which triggers nothing.
		fadeOutNotif = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		fadeOutNotif.setAnimationListener(animListener);

		// Every change of the checked button reloads the list, including the setChecked calls
		// below.
		holder.areaRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				updateRouteList();
			}
		});
		
		// Initialize list data. Either outward routes in a predefined zone or the return of a preselected outward route.
		if (departureRoute != null) {
			// Select current outward route area
			if (departureRoute.getZone() != null) {
				// Linear search for the departure zone among the codes. A zone equal to zones[2]
				// stops at 2 and checks the third radio button.
				selectedAreaPosition = 0;
				while (!departureRoute.getZone().equals(zones[selectedAreaPosition]))
					selectedAreaPosition++;
				
				((RadioButton) holder.areaRadioGroup.getChildAt(selectedAreaPosition)).setChecked(true);
			}
			else {
				((RadioButton) holder.areaRadioGroup.getChildAt(0)).setChecked(true);
			}
		}
		
        return rootView;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back to the fragment fetches the current area's routes
		// again.
		updateRouteList();
	}

	public CallbacksListener getCallbacksListener() {
		return listener;
	}

	public void setCallbacksListener(CallbacksListener listener) {
		this.listener = listener;
	}

	@SuppressWarnings("unchecked")
	private <T> T findViewById(View rootView, int id) {
	    return (T) rootView.findViewById(id);
	}

	private Animation.AnimationListener animListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationEnd(Animation animation) {
			holder.areaImageView.setImageResource(imageResources[selectedAreaPosition]);
			// Clears the old routes, so the list stays empty while the new request runs or if it
			// fails.
			holder.areaListView.setAdapter(null);
			
			// With a departure route, the request asks for that route's returns within the
			// selected zone.
			if (departureRoute != null)
				BookingSupplier.fetchRoutesReturn(departureRoute, zones[selectedAreaPosition], routeListener);
			else
				BookingSupplier.fetchRoutesOutward(zones[selectedAreaPosition], routeListener);
			
			holder.areaImageView.startAnimation(fadeIn);
			holder.areaListView.startAnimation(fadeIn);
		}
	};
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		if (listener != null)
		{
			Route route = ((RouteSelectionAdapter) l.getAdapter()).getItem(position);
			
			int migration = route.checkMigration();
			Log.d("onListItemClick", "MIGRATION route->" + migration);
			
			// Only a migration value of 2 holds back the selection and shows the dialog. 0, 1 and
			// any other value pass the route straight to the listener.
			switch (migration)
			{
				case 0:
					listener.onRouteSelected(route);
					break;

				case 1:
					listener.onRouteSelected(route);
					break;

				case 2:
					showDialogWMigrated(route);
					break;

				default:
					listener.onRouteSelected(route);
					break;
			}
		}
	}
	
	private void showDialogWMigrated(Route route)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(route.getMigrationMessage())
				.setTitle(route.getTitleMigrationMessage());

		// The cancel button is added only when the route supplies its text; otherwise the dialog
		// has just the positive button.
		if (route.getButtonCancel() != null)
		{
			builder.setNegativeButton(route.getButtonCancel(), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});
		}
		
		builder.setPositiveButton(route.getButtonAcept(), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Opens the route's migration link with the view action. On this path the route is
				// never reported to the listener.
				Intent intent = new Intent(
						"android.intent.action.VIEW",
						Uri.parse(route.getMigrationMessageLink()));

				startActivity(intent);
				dialog.dismiss();
			}
		});

		// Not cancelable, so back presses and outside touches leave the dialog open until a button
		// is pressed.
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
	    
	    dialog.show();
	}

	private BaseCommListener routeListener = new BaseCommListener() {
		@Override
		public void onCommStart() {
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.areaListView.setVisibility(View.GONE);
		}

		@Override
		public void onCommError(int status, String errorMessage) {
			// On failure the list is shown again, empty because onAnimationEnd cleared its
			// adapter.
			holder.progressBar.setVisibility(View.GONE);
			holder.areaListView.setVisibility(View.VISIBLE);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onCommSuccess(Object result) {
			holder.progressBar.setVisibility(View.GONE);
			holder.areaListView.setVisibility(View.VISIBLE);

			// Results that arrive after the fragment is detached are dropped, since the adapter
			// needs the activity as context.
			if (getActivity() != null)
				holder.areaListView.setAdapter(new RouteSelectionAdapter(getActivity(), (List<Route>) result));

		}
	};

	private void updateRouteList() {
		
		// holder stays null until onCreateView runs, so earlier calls do nothing.
		if (holder != null) {
			// Load the selected region
			int checkedRadioButtonId = holder.areaRadioGroup.getCheckedRadioButtonId();
			// -1 means no button is checked, for example with no departure route before the user
			// picks an area; nothing is loaded then.
			if (checkedRadioButtonId != -1) {
				View radioButton = holder.areaRadioGroup.findViewById(checkedRadioButtonId);
				selectedAreaPosition = holder.areaRadioGroup.indexOfChild(radioButton);
				// Both views fade out together, but the fetch waits for the image's fadeOutNotif
				// to end.
				holder.areaListView.startAnimation(fadeOut);
				holder.areaImageView.startAnimation(fadeOutNotif);
			}
		}
	}

	public interface CallbacksListener {
		public void onRouteSelected(Route route);
	}
}
