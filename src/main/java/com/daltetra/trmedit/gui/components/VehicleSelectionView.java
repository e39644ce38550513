/*
 * Lets the user pick a vehicle category and, for categories with several lengths, a length, using
 * two spinners. Both spinner handlers write into one Vehicle held by the view and pass that same
 * object to an optional listener after each change. updateVehicleCategories must supply categories
 * before setVehicle can move the spinners. Replacing the categories resets the vehicle, so
 * setVehicle should come afterwards. A category that has only one length hides the length row and
 * stores a length of 0.
 */
package com.daltetra.trmedit.gui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Vehicle;
import com.daltetra.trmedit.gui.adapters.CodedItemArrayAdapter;
import com.daltetra.trmedit.gui.adapters.VehicleLengthAdapter;

import java.util.List;

public class VehicleSelectionView extends LinearLayout {

    private Spinner categorySpinner;
    private Spinner lengthSpinner;
    private LinearLayout lengthLayout;

    private VehicleLengthAdapter lengthAdapter;
    private TextView header;
    /**
     * Null until updateVehicleCategories receives a non-empty list, and setVehicle skips spinner
     * updates while it is null.
     */
    private CodedItemArrayAdapter<Vehicle.Category> categoryAdapter;

    /**
     * May be null, in which case changes are made without notification.
     */
    private VehicleSelectionListener listener;

    /**
     * Both spinner handlers change this object in place, and getVehicle returns it, so callers
     * holding it see later edits.
     */
    private Vehicle vehicle;

    public VehicleSelectionView(Context context) {
        super(context);
        this.setupComponent();
    }

    public VehicleSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupComponent();
    }

    public VehicleSelectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setupComponent();
    }

    /**
     * Inflate the component and the spinners.
     */
    private void setupComponent() {
        this.setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_vehicle_selection, this, true);

        categorySpinner = (Spinner) findViewById(R.id.vehicle_search_typeSpinner);
        lengthSpinner = (Spinner) findViewById(R.id.vehicle_search_lengthSpinner);
        lengthLayout = (LinearLayout) findViewById(R.id.vehicle_search_lengthLayout);
        header = (TextView) findViewById(R.id.vehicle_search_header);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Vehicle.Category category = categoryAdapter.getItem(position);
                // A null item leaves the vehicle unchanged and sends no notification.
                if (category == null) {
                    return;
                }
                vehicle.setCategory(category);

                lengthLayout.setVisibility((category.hasDifferentLengths()) ? View.VISIBLE : View.GONE);

                if (category.hasDifferentLengths()) {
                    // A fresh length adapter is built for each category, because the available
                    // lengths depend on the category.
                    lengthAdapter = new VehicleLengthAdapter(getContext(), category);
                    lengthSpinner.setAdapter(lengthAdapter);
                    // The current length is selected, so a length stored by setVehicle survives
                    // the category event that follows it.
                    lengthSpinner.setSelection(lengthAdapter.getPosition(vehicle.getLength()));
                } else {
                    // Single-length categories carry no length, so any earlier one is cleared to
                    // 0.
                    vehicle.setLength(0f);
                }

                if (listener != null) {
                    listener.onVehicleSelected(vehicle);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        lengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Depends on the category handler having built lengthAdapter, which happens before
                // the length row becomes visible.
                vehicle.setLength(lengthAdapter.getItem(position));
                if (listener != null) {
                    listener.onVehicleSelected(vehicle);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //do nothing
            }
        });

        // The view starts with an empty vehicle until setVehicle or a spinner fills it.
        this.vehicle = new Vehicle();
    }

    public VehicleSelectionListener getVehicleSelectionListener() {
        return listener;
    }

    public void setVehicleSelectionListener(VehicleSelectionListener listener) {
        this.listener = listener;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        if (vehicle != null) {
            // Category and length are copied into a new object, so spinner edits change the view's
            // own vehicle and not the caller's. A null argument is ignored.
            this.vehicle = new Vehicle(vehicle.getCategory());
            this.vehicle.setLength(vehicle.getLength());

            if (categoryAdapter != null) {
                int position = categoryAdapter.getPosition(vehicle.getCategory());
                // Reselecting the current category fires no event, so the length spinner is moved here.
                if (position == categorySpinner.getSelectedItemPosition() && lengthAdapter != null
                        && this.vehicle.getCategory().hasDifferentLengths()) {
                    lengthSpinner.setSelection(lengthAdapter.getPosition(this.vehicle.getLength()));
                }
                // When the position differs, the category listener then sets the category,
                // rebuilds the length adapter and selects the copied length.
                categorySpinner.setSelection(position);
            }
        }
    }

    public void setHeader(String header) {
        this.header.setText(header);
    }

    /**
     * Update the vehicle categories.
     *
     * @param categories New categories to set
     */
    public void updateVehicleCategories(List<Vehicle.Category> categories) {
        // The adapter is replaced only for a non-empty list whose size differs from the current
        // count. For example, with 4 categories loaded, a new list of 4 is ignored, while a list
        // of 5 is applied.
        if (categories != null && categories.size() != 0 && (categoryAdapter == null || categoryAdapter.getCount() != categories.size())) {
            categoryAdapter = new CodedItemArrayAdapter<Vehicle.Category>(getContext(), categories);
            categorySpinner.setAdapter(categoryAdapter);

            // The selection made through setVehicle is discarded here, so setVehicle must be
            // called again after new categories arrive.
            this.vehicle = new Vehicle();
        }
    }

    public interface VehicleSelectionListener {
        /**
         * Receives the view's own vehicle instance, the same one getVehicle returns.
         */
        public void onVehicleSelected(Vehicle vehicle);
    }
}
