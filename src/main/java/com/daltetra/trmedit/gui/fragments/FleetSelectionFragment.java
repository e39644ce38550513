/*
 * Shows a ship list for each fleet area picked in a radio group, together with an image and promo
 * text for that area. onCreateView reads the area titles from a string array resource, passes them
 * to UtilsSupplier.fetchFleetList, and builds one adapter per title from the returned map. Radio
 * changes and the end of the fetch both go through updateFleetList, which records the checked
 * button's index and fades out the list and promo container. Only the promo fade-out carries a
 * listener; when it ends, the image, text and adapter are swapped for that index and both views
 * fade back in. Taps on list rows pass the Ship at that row to the CallbacksListener.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.suppliers.UtilsSupplier;
import com.daltetra.trmedit.data.model.Ship;
import com.daltetra.trmedit.gui.adapters.FleetSelectionAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FleetSelectionFragment extends ListFragment {
	public static final String TAG = "FleetSelectionFragment";

	/**
	 * Indexed by selectedAreaPosition, so the order must match the radio buttons and the
	 * fleet_sections array; an index of four or more throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] imageResources = {
		R.drawable.img_fleet_high_speed_static,
		R.drawable.img_fleet_ferry_static,
		R.drawable.img_fleet_superferry_static,
		R.drawable.img_fleet_freighter_static
	};
	private static final int[] promoResources = {
		R.string.fleet_high_speed_promo,
		R.string.fleet_ferry_promo,
		R.string.fleet_superferry_promo,
		R.string.fleet_freighter_promo
	};
	
	/**
	 * Static, so all instances share it and each onCreateView replaces it; it turns a position
	 * into the key used in fleetListAdapters.
	 */
	private static String[] sectionTitles = null;
	
	private LinearLayout fleetPromoContainer;
	private ImageView fleetImageView;
	private TextView promoTextView;
	private RadioGroup fleetRadioGroup;
	private ListView fleetListView;
	private HashMap<String, FleetSelectionAdapter> fleetListAdapters;
	private CallbacksListener listener;
	private Animation fadeIn;
	private Animation fadeOut;
	/**
	 * Loaded separately from fadeOut so that only the promo container's fade-out triggers the
	 * content swap; the list's fade-out ends without a second swap.
	 */
	private Animation fadeOutNotif;
	/**
	 * Child index of the checked radio button, set in updateFleetList and read both when the swap
	 * runs and when a row is clicked.
	 */
	private int selectedAreaPosition;
	
	private Animation.AnimationListener animListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {}
		@Override
		public void onAnimationRepeat(Animation animation) {}
		@Override
		public void onAnimationEnd(Animation animation) {
			// Runs after the promo container has faded out, so the content changes while it is
			// hidden; if the fetch has not filled the map yet, get returns null and the list gets
			// no adapter.
			fleetImageView.setImageResource(imageResources[selectedAreaPosition]);
			promoTextView.setText(promoResources[selectedAreaPosition]);
			fleetListView.setAdapter(fleetListAdapters.get(sectionTitles[selectedAreaPosition]));

			// The same fadeIn instance is started on both views so they reappear together.
			fleetPromoContainer.startAnimation(fadeIn);
			fleetListView.startAnimation(fadeIn);
		}
	};

/************************************** Life cycle **************************************/
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fleet_selection, container, false);
		
		fleetRadioGroup = findViewById(view, R.id.fleet_selector_fleetRadioGroup);
		fleetPromoContainer = findViewById(view, R.id.fleet_selector_promoContainer);
		fleetImageView = findViewById(view, R.id.fleet_selector_ferryImageView);
		promoTextView = findViewById(view, R.id.fleet_selector_promoTextView);
		fleetListView = findViewById(view, android.R.id.list);
		
		fleetListAdapters = new HashMap<String, FleetSelectionAdapter>();
		
		// Load animations //
		fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		fadeOutNotif = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		
		fadeOutNotif.setAnimationListener(animListener);

		// Set up listeners //
		fleetRadioGroup.setOnCheckedChangeListener((group, checkedId) -> updateFleetList());
		
		// The titles serve both as the fetch argument and as the keys of the returned map and of
		// fleetListAdapters.
		sectionTitles = getActivity().getResources().getStringArray(R.array.fleet_sections);
		
		// The result is cast to a map from area title to ship list; every title gets an adapter,
		// even one the map holds no list for, since get then returns null.
		UtilsSupplier.fetchFleetList(sectionTitles, new BaseCommListener() {
			@Override
			public void onCommSuccess(Object data) {
				@SuppressWarnings("unchecked")
				Map<String, List<Ship>> fleetList = (Map<String, List<Ship>>)data;
				
				for (String area: sectionTitles) {
					fleetListAdapters.put(area, new FleetSelectionAdapter(getActivity(), fleetList.get(area)));
				}
				
				// Needed because a radio button may already be checked before the data arrives;
				// with none checked, updateFleetList animates nothing.
				updateFleetList();
			}
		});
		
		return view;
	}
	
/************************************** Getters/setters **************************************/

	public CallbacksListener getCallbacksListener() {
		return listener;
	}
	
	public void setCallbacksListener(CallbacksListener callbacksListener) {
		this.listener = callbacksListener;
	}
	
/************************************** Utilities **************************************/
	
	private <T> T findViewById(View view, int id) {
		return (T)view.findViewById(id);
	}
	
/************************************** Data loading/display **************************************/
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
		if (listener != null) {
		    // Uses the adapter of the area currently shown, so position refers to a row in that
		    // area's list.
		    listener.onShipSelected(fleetListAdapters.get(sectionTitles[selectedAreaPosition]).getItem(position));
		}
	}

/************************************** Internal communication **************************************/
	
	private void updateFleetList() {
		if (fleetRadioGroup != null) {
			int checkedId = fleetRadioGroup.getCheckedRadioButtonId();
			
			if (checkedId != RadioGroup.NO_ID) {
				View checkedView = fleetRadioGroup.findViewById(checkedId);
				// indexOfChild counts every child of the group, so any non-button child placed
				// before the buttons shifts the index; checking the third button gives 2, which
				// selects the superferry image, promo and third title.
				selectedAreaPosition = fleetRadioGroup.indexOfChild(checkedView);
				
				fleetListView.startAnimation(fadeOut);
				fleetPromoContainer.startAnimation(fadeOutNotif);
			}
		}
	}

/************************************** Callbacks Listener **************************************/

	public interface CallbacksListener {
		void onShipSelected(Ship ship);
	}
}
