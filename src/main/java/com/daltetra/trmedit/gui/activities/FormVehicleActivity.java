/*
 * Opens a vehicle form for the Vehicle passed in the EXTRA_FORM_OBJECT extra and titles the action
 * bar from that vehicle. A FormVehicleFragment is looked up by a fixed tag, so one restored by the
 * fragment manager is reused instead of being added twice. The back and save buttons call the
 * fragment's cancel and accept methods, and the fragment answers through a listener. On completion
 * the vehicle is stored and returned with RESULT_OK; on dismissal the activity finishes with
 * RESULT_CANCELED.
 */
package com.daltetra.trmedit.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.suppliers.UtilsSupplier;
import com.daltetra.trmedit.data.model.Vehicle;
import com.daltetra.trmedit.gui.fragments.FormObjectFragment;
import com.daltetra.trmedit.gui.fragments.FormVehicleFragment;
import com.daltetra.trmedit.utils.FormError;

/**
 * This is the activity for vehicle form.
 */
public class FormVehicleActivity extends TrasmediterraneaActivity {

    /**
     * Extra which holds the object to be edited.
     */
    public static final String EXTRA_FORM_OBJECT = "__EXTRA_FORM_OBJECT";

    /**
     * Extra used to return the filled form object.
     */
    public static final String EXTRA_FORM_RESULT = "__EXTRA_FORM_RESULT";
    /**
     * Assigned further down in onCreate. The action bar lambdas read this field only when clicked,
     * so by then they see the assigned fragment.
     */
    FormVehicleFragment formFragment;

    ////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_frame);

        // Get the object to be edited by the form
        Vehicle vehicle = (Vehicle) getIntent().getSerializableExtra(EXTRA_FORM_OBJECT);

        // Initialize the action bar
        setActionBarTitle(vehicle.getFormTitle());
        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, v -> formFragment.cancelForm());
        setActionBarView(ActionBarPosition.RIGHT, R.layout.action_bar_save, v -> formFragment.acceptForm());

        // Create the fragment with the form
        formFragment = (FormVehicleFragment) getSupportFragmentManager().findFragmentByTag("__FORM_VEHICLE_FRAGMENT");
        // A restored fragment is already attached and already has its arguments, so only the
        // listener is set again.
        boolean restoredFragment = formFragment != null;
        if (!restoredFragment) {
            formFragment = new FormVehicleFragment();
        }
        // The listener is set in both branches because it is a new object bound to this activity
        // instance.
        formFragment.setListener(new FormObjectFragment.FormListener<Vehicle>() {
            @Override
            public void onFormValidationError(FormError errorType) {
                showErrorMessage(R.string.error_vehicle_form_validation);
            }

            @Override
            public void onFormCompleted(Vehicle result) {
                // Save the data
                UtilsSupplier.storeVehicle(result, null);

                // Return the form result
                Intent data = new Intent();
                // The caller reads the completed vehicle back from EXTRA_FORM_RESULT in its result
                // handling.
                data.putExtra(EXTRA_FORM_RESULT, result);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onFormDismissed() {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Arguments and the replace transaction are only for a new fragment, so a restored one is
        // not added twice.
        if (!restoredFragment) {
            // Set the arguments to the fragment
            Bundle vehicleFragmentArguments = new Bundle();
            vehicleFragmentArguments.putSerializable("__args_form_object", vehicle);
            formFragment.setArguments(vehicleFragmentArguments);

            // Show the fragment
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.single_frame_content, formFragment, "__FORM_VEHICLE_FRAGMENT")
                    .commit();
        }
    }

}
