/*
 * Edits the details of one vehicle. setupForm binds the length, registration number and weight
 * inputs, each with its blank-field message. displayFormObject fills the category, brand and model
 * labels and the inputs from the Vehicle model, choosing a category label and icon from the
 * category code prefix and the height. loadHistory asks for saved vehicles that match the category
 * and length.
 */
package com.daltetra.trmedit.gui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.CommListener;
import com.daltetra.trmedit.comm.suppliers.UtilsSupplier;
import com.daltetra.trmedit.data.model.Vehicle;

/**
 * Fragmento que ofrecera un formulario para la edicion de los datos de un vehiculo
 */
public class FormVehicleFragment extends FormObjectFragment<Vehicle> {

    public static final String TAG = "__FORM_VEHICLE_FRAGMENT";

    private static final String VEHICLE_LESS_THAN_2_METERS = "V";
    private static final String VEHICLE_MORE_THAN_2_METERS = "X";
    private static final String VEHICLE_CATEGORY_MOTORCYCLE = "M1";
    private static final String VEHICLE_CATEGORY_WAGON = "FUR";
    /**
     * The CAR, REM, CRV and MHO codes are matched as prefixes in displayFormObject, so any code
     * starting with one of them gets that category's label and icon.
     */
    private static final String VEHICLE_CATEGORY_TOURISM = "CAR";
    private static final String VEHICLE_CATEGORY_TRAILER = "REM";
    private static final String VEHICLE_CATEGORY_CARAVAN = "CRV";
    private static final String VEHICLE_CATEGORY_AUTOCARAVAN = "MHO";

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstance) {
        return inflater.inflate(R.layout.fragment_vehicle_form, container, false);
    }

    @Override
    protected void setupForm() {
        // Only these three inputs are bound to the model; category, brand and model are only
        // written to their views in displayFormObject.
        setFormTextComponent(R.id.vehicle_form_length, "length", getString(R.string.error_vehicle_details_length_blank));
        setFormTextComponent(R.id.vehicle_form_registration_number, "registrationNumber",
                getString(R.string.error_vehicle_details_registration_number_blank));
        setFormTextComponent(R.id.vehicle_form_weight, "weight", getString(R.string.error_vehicle_details_weight_blank));
    }

    @Override
    protected void displayFormObject() {
        Drawable image;
        TextView vehicleCategoryEditText = (TextView) getFormView().findViewById(R.id.vehicle_form_category);
        TextView brandEditText = (TextView) getFormView().findViewById(R.id.vehicle_form_brand);
        TextView modelEditText = (TextView) getFormView().findViewById(R.id.vehicle_form_model);

        // The category description set here is always replaced below, because every branch writes
        // its own fixed label.
        vehicleCategoryEditText.setText(getFormObject().getCategory().getDescription());
        brandEditText.setText(getFormObject().getBrand());
        modelEditText.setText(getFormObject().getModel());

        // Tourism and trailer labels split on height, and only a height strictly above 2.0 gets
        // the taller label: 2.3 gives the more-than-2-meters text, while exactly 2.0 gives the
        // less-than text. Motorbikes are detected through isMotorbike, not a code prefix. Anything
        // unmatched gets the tourism icon with the wagon label.
        if (getFormObject().getCategory().getCode().startsWith(VEHICLE_CATEGORY_TOURISM)) {
            image = getResources().getDrawable(R.drawable.img_turismo_default);
            if(getFormObject().getHeight() > 2.0) {
                vehicleCategoryEditText.setText(getResources().getString(R.string.vehicle_tourism_more_than_2_meters));
            } else {
                vehicleCategoryEditText.setText(getResources().getString(R.string.vehicle_tourism_less_than_2_meters));
            }
        } else if (getFormObject().getCategory().getCode().startsWith(VEHICLE_CATEGORY_TRAILER)) {
            image = getResources().getDrawable(R.drawable.img_remolque_default);
            if(getFormObject().getHeight() > 2.0) {
                vehicleCategoryEditText.setText(getResources().getString(R.string.vehicle_trailer_more_than_2_meters));
            } else {
                vehicleCategoryEditText.setText(getResources().getString(R.string.vehicle_trailer_less_than_2_meters));
            }

        } else if (getFormObject().getCategory().getCode().startsWith(VEHICLE_CATEGORY_AUTOCARAVAN)) {
            image = getResources().getDrawable(R.drawable.img_autocaravana_default);
            vehicleCategoryEditText.setText(getResources().getString(R.string.vehicle_autocaravan));
        } else if (getFormObject().getCategory().getCode().startsWith(VEHICLE_CATEGORY_CARAVAN)) {
            image = getResources().getDrawable(R.drawable.img_caravana_default);
            vehicleCategoryEditText.setText(getResources().getString(R.string.vehicle_caravan));
        } else if (getFormObject().getCategory().isMotorbike()) {
            image = getResources().getDrawable(R.drawable.img_moto_default);
            vehicleCategoryEditText.setText(getResources().getString(R.string.vehicle_motorcycle));
        } else {
            image = getResources().getDrawable(R.drawable.img_turismo_default);
            vehicleCategoryEditText.setText(getResources().getString(R.string.vehicle_wagon));
        }
        // The icon is drawn at its intrinsic size to the left of the category text.
        vehicleCategoryEditText.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);

        TextView editText = (TextView) getFormView().findViewById(R.id.vehicle_form_length);
        // Motorbikes hide the length input. For other vehicles a known nonzero length is shown and
        // locked, while a zero length leaves the field editable and untouched.
        if (editText != null) {
            if (getFormObject().getCategory().isMotorbike()) {
                editText.setVisibility(View.GONE);
            } else if (getFormObject().getLength() != 0) {
                editText.setText(String.valueOf(getFormObject().getLength()));
                editText.setEnabled(false);
            }
        }

        editText = (TextView) getFormView().findViewById(R.id.vehicle_form_weight);
        // A zero weight counts as unknown and leaves whatever the field already holds.
        if (editText != null && getFormObject().getWeight() != 0) {
            editText.setText(String.valueOf(getFormObject().getWeight()));
        }

        editText = (TextView) getFormView().findViewById(R.id.vehicle_form_registration_number);
        editText.setText(getFormObject().getRegistrationNumber());

    }

    @Override
    protected void loadHistory(CommListener commListener) {
        // Passes the category together with the current length, which is the value the form treats
        // as unset when it is zero.
        UtilsSupplier.fetchVehicleList(getFormObject().getCategory(), getFormObject().getLength(), commListener);
    }

}
