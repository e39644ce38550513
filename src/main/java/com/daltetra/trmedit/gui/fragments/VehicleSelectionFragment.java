/*
 * Builds and drives a form for up to two vehicles, keeping a list of Vehicle objects in step with
 * category buttons, brand and model auto-complete fields, length and height spinners, an
 * additional-size checkbox and a motorbike-type radio group. onCreateView copies the vehicle list
 * from the arguments. It also starts a chained download of brand lists per category when the
 * activity's static flag says they are not loaded yet, then binds each present vehicle slot
 * through setVehicleData. Listeners installed there write each user choice straight into vehicles,
 * while fetchModels and processModelList fill model suggestions from the server and derive length,
 * height and weight from the chosen model. The firstVehicleCategory and secondVehicleCategory
 * strings are shared state that decide which buttons the second slot may use and how many vehicles
 * are allowed; the host reads the result through hasValidData and getSelectedVehicles.
 */
package com.daltetra.trmedit.gui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.data.database.CommonDataLoader;
import com.daltetra.trmedit.data.model.Vehicle;
import com.daltetra.trmedit.data.model.VehicleModel;
import com.daltetra.trmedit.gui.activities.VehicleSelectionActivity;
import com.daltetra.trmedit.gui.components.AmountInputView;
import com.daltetra.trmedit.gui.components.CustomCheckBox;
import com.daltetra.trmedit.gui.components.CustomTextView;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.MyProgressDialog;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to define the form part for <b>VEHICLE SELECTION</b> section.
 *
 */
public class VehicleSelectionFragment extends Fragment {

    /**
     * TAG identifies the fragment; both ARGS keys must be present in the arguments bundle before
     * onCreateView runs, which reads the serialized vehicle list and the adult count from them.
     */
    public static final String TAG = "__VEHICLE_SELECTION_ACTIVITY";
    public static final String ARGS_VEHICLE_LIST = "__args_vehicle_list";
    public static final String ARGS_ADULT_COUNT = "__args_adult_count";

    /**
     * Category codes stored on Vehicle.Category and sent as TypeField to the vehicle endpoints;
     * the click listener in setVehicleData assigns one of these per button, and brand suggestions
     * are looked up in Vehicle.vehiclesBrand by the same code.
     */
    private static final String VEHICLE_CATEGORY_TOURISM = "CAR";
    private static final String VEHICLE_CATEGORY_TRAILER = "REM";
    private static final String VEHICLE_CATEGORY_TRAILER_LESS_2_METERS = "REMV";
    private static final String VEHICLE_CATEGORY_TRAILER_MORE_2_METERS = "REMX";
    private static final String VEHICLE_CATEGORY_TOURISM_LESS_2_METERS = "CARV";
    private static final String VEHICLE_CATEGORY_TOURISM_MORE_2_METERS = "CARX";
    private static final String VEHICLE_CATEGORY_CARAVAN = "CRV";
    private static final String VEHICLE_CATEGORY_WAGON = "FUR";
    private static final String VEHICLE_CATEGORY_MOTORCYCLE_1 = "M1";
    private static final String VEHICLE_CATEGORY_MOTORCYCLE_2 = "M2";
    private static final String VEHICLE_CATEGORY_MOTORCYCLE_3 = "M3";
    private static final String VEHICLE_CATEGORY_AUTOCARAVAN = "MHO";

    /**
     * Same strings as the codes above, used for startsWith comparisons against the stored category
     * strings when highlighting buttons and when deciding which buttons to enable.
     */
    private static final String VIEW_CATEGORY_TOURISM = "CAR";
    private static final String VIEW_CATEGORY_TRAILER = "REM";
    private static final String VIEW_CATEGORY_CARAVAN = "CRV";
    private static final String VIEW_CATEGORY_WAGON = "FUR";
    private static final String VIEW_CATEGORY_MOTORCYCLE_M1 = "M1";
    private static final String VIEW_CATEGORY_MOTORCYCLE_M2 = "M2";
    private static final String VIEW_CATEGORY_MOTORCYCLE_M3 = "M3";
    private static final String VIEW_CATEGORY_AUTOCARAVAN = "MHO";

    /**
     * Integer tags set on the six category buttons in setVehicleData; the click listener and
     * selectButton switch on the tag to know which button they handle, so each button must carry
     * its tag before selectButton is called on it.
     */
    private static final int VIEW_CATEGORY_TOURISM_INDEX = 0;
    private static final int VIEW_CATEGORY_CARAVAN_INDEX = 1;
    private static final int VIEW_CATEGORY_WAGON_INDEX = 2;
    private static final int VIEW_CATEGORY_MOTORCYCLE_INDEX = 3;
    private static final int VIEW_CATEGORY_AUTOCARAVAN_INDEX = 4;
    private static final int VIEW_CATEGORY_TRAILER_INDEX = 5;

    /** Length intervals */
    private static final float intervalLength = 0.5f;
    /**
     * Spinner entries for the height choice, rebuilt from string resources in onCreateView before
     * any slot is bound; in the height listener position 0 stores a height of 0.1 and position 1 a
     * height of 2.1.
     */
    private static String[] HEIGHTS;

    /** Indicates the current first category of vehicle */
    private String firstVehicleCategory = "";

    /** Indicates the current second category of vehicle */
    private String secondVehicleCategory = "";

    /**
     * dialogFragment is created only in showError; progressDialog is shown while brand or model
     * lists are being fetched and is dismissed from the request callbacks.
     */
    private ErrorDialogFragment dialogFragment;
    private MyProgressDialog progressDialog;

    /** Vehicle amount input field */
    private AmountInputView vehicleAmountInputView;
    /**
     * Container views for slot 0 and slot 1; each holds its own copies of the buttons and fields
     * that setVehicleData looks up by id.
     */
    private LinearLayout firstVehicleView;
    private LinearLayout secondVehicleView;

    /** List storing vehicle objects incorporating data from all vehicle related fields */
    List<Vehicle> vehicles;
    /**
     * Categories with their minimum and maximum lengths for the current language, loaded in
     * onCreateView; getArrayLengthCategory searches it to build length spinner entries, so it must
     * be set before any slot is bound.
     */
    List<Vehicle.Category> listVehicleCategory;

    /** Text watchers currently attached to each vehicle's brand and model fields */
    private final TextWatcher[] brandWatchers = new TextWatcher[2];
    /**
     * Both arrays are indexed by vehicle slot (0 or 1); keeping the attached watcher lets
     * setVehicleData and processModelList remove it before attaching a new one, so a rebind does
     * not leave two watchers writing to the same vehicle.
     */
    private final TextWatcher[] modelWatchers = new TextWatcher[2];

    /** Holds the adult count */
    private int adultCount = 1;
    /**
     * Builds view and state in a fixed order: HEIGHTS and listVehicleCategory must be ready before
     * loadData binds the slots, since setVehicleData builds the height adapter and the length
     * spinner from them. The vehicle list is copied into a new ArrayList, so adding or removing
     * entries here leaves the list in the arguments bundle untouched, though the Vehicle objects
     * themselves are shared. A missing ARGS_ADULT_COUNT yields 0 from getInt, and then none of the
     * single-adult rules apply.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_vehicle_selection, container, false);

        // Bind views
        progressDialog = new MyProgressDialog(getActivity());
        // Start a request to fetch the most common part to be able to show up the details for each vehicle
        if (!VehicleSelectionActivity.vehiclesListLoaded) {
            // The brand download happens once per process: fetchVehicles sets the static flag only
            // after all ten type requests succeed, so a failed chain is retried the next time the
            // fragment is created.
            progressDialog.show();
            fetchVehicles(0);
        }
        // HEIGHTS is static but refreshed here from resources, so it follows the current language
        // before any slot binds it.
        HEIGHTS = new String[]{getString(R.string.form_vehicle_length_less_2_meters), getString(R.string.form_vehicle_length_more_2_meters)};
        // Create vehicle list
        vehicles = new ArrayList<>((List<Vehicle>) getArguments().getSerializable(ARGS_VEHICLE_LIST));
        adultCount = getArguments().getInt(ARGS_ADULT_COUNT);
        vehicleAmountInputView = (AmountInputView) view.findViewById(R.id.vehicle_selection_amount);
        firstVehicleView = ((LinearLayout)view.findViewById(R.id.vehicle_selection_vehicle1));
        secondVehicleView = ((LinearLayout)view.findViewById(R.id.vehicle_selection_vehicle2));
        // Both slot views share one item layout, so the header title is found by the same id in
        // each and numbered 1 and 2.
        CustomTextView vehicleCategory1 = (CustomTextView) firstVehicleView.findViewById(R.id.vehicle_selection_item_title);
        CustomTextView vehicleCategory2 = (CustomTextView) secondVehicleView.findViewById(R.id.vehicle_selection_item_title);
        // Set header number
        vehicleCategory1.setText(String.format(getActivity().getString(R.string.vehicle_category_header_format), 1));
        vehicleCategory2.setText(String.format(getActivity().getString(R.string.vehicle_category_header_format), 2));

        // Starts the counter at the number of vehicles passed in; resetViews below may lower the
        // shown amount to 1 and sets the maximum.
        vehicleAmountInputView.setAmount(vehicles.size());
        vehicleAmountInputView.setOnAmountInputListener(new AmountInputView.OnAmountInputListener() {
            @Override
            public void onExpanding(AmountInputView busAmountInputView) { }

            @Override
            public void onExpanded(AmountInputView busAmountInputView) { }

            @Override
            public void onCollapsing(AmountInputView busAmountInputView) { }

            @Override
            public void onCollapsed(AmountInputView busAmountInputView) { }

            @Override
            public void onValueChanged(AmountInputView roomAmountInputView, int oldAmount, int newAmount) {
                // Keeps vehicles the same length as the counter one step at a time: an increase
                // appends a blank Vehicle and fills its default category (slot 0 gets tourism,
                // slot 1 caravan or tourism depending on adult count), while a decrease drops the
                // last entry. resetViews then reapplies slot visibility and the maximum.
                if (newAmount != oldAmount) {
                    if (newAmount > oldAmount) {
                        vehicles.add(new Vehicle());
                        if (newAmount == 1) {

                            loadDataFirstCategory();

                        } else if (newAmount == 2) {

                            loadDataSecondCategory();

                        } // end of IF-ELSE
                    } else {
                        // Only the last vehicle is removed, so reducing from 2 to 1 keeps the
                        // first vehicle's data intact.
                        vehicles.remove(vehicles.size() - 1);
                        if (vehicles.size() > 1) {
                            secondVehicleCategory = "";
                            if (vehicles.size() > 0) {
                                firstVehicleCategory = "";
                            }
                        }
                    }
                    resetViews();
                }
            }
        });
        // Loaded before loadData because binding a slot may build a length spinner from these
        // categories.
        listVehicleCategory = CommonDataLoader.getVehicleCategories(Settings.getLanguageCode());
        resetViews();
        loadData();

        return view;
    }

    /**
     * Binds slot 0 when at least one vehicle exists and slot 1 when two exist; entries beyond the
     * second are not bound, as only two slot views exist.
     */
    private void loadData(){

        if (vehicles.size() > 0) {

            loadDataFirstCategory();
        }
        if (vehicles.size() > 1) {

            loadDataSecondCategory();

        } // end of IF

    } // end of loadData


    private void loadDataFirstCategory(){

        // Takes the stored code as the slot's current category; an empty code means a fresh
        // vehicle, which is given the tourism code and description before binding so that the
        // tourism button shows as selected.
        firstVehicleCategory = vehicles.get(0).getCategory().getCode();
        if(StringUtils.isEmpty(firstVehicleCategory)){
            firstVehicleCategory = VIEW_CATEGORY_TOURISM;
            vehicles.get(0).getCategory().setCode(VIEW_CATEGORY_TOURISM);
            vehicles.get(0).getCategory().setDescription(getString(R.string.form_vehicle_tourism));

        }
        setVehicleData(0, firstVehicleView);

    } // end of loadDataFirstCategory


    private void loadDataSecondCategory(){

        // Works like slot 0, but a fresh second vehicle defaults to caravan when there is a single
        // adult, because setVehicleData then disables every button except caravan and trailer;
        // with more adults it defaults to tourism.
        secondVehicleCategory = vehicles.get(1).getCategory().getCode();
        if(secondVehicleCategory.equals("")){
            if(adultCount == 1){
                secondVehicleCategory = VIEW_CATEGORY_CARAVAN;
                vehicles.get(1).getCategory().setCode(VIEW_CATEGORY_CARAVAN);
                vehicles.get(1).getCategory().setDescription(getString(R.string.form_vehicle_caravan));

            } else {
                secondVehicleCategory = VIEW_CATEGORY_TOURISM;
                vehicles.get(1).getCategory().setCode(VIEW_CATEGORY_TOURISM);
                vehicles.get(1).getCategory().setDescription(getString(R.string.form_vehicle_tourism));
            }

        } // end of IF
        setVehicleData(1, secondVehicleView);
    }

    /**
     * This method is responsible for initialising necessary views for the fragment.
     */
    private void resetViews() {
        // Computes the counter limit from the first slot's category only: a motorbike with exactly
        // one adult allows one vehicle, anything else allows two. A temporary Category is built
        // just to ask isMotorbike about firstVehicleCategory. Example: with a category that
        // isMotorbike reports as a motorbike, adultCount 1 and two vehicles, the counter shows 1
        // with maximum 1. The list keeps both entries and the second slot stays visible, since
        // visibility follows vehicles.size(), but getSelectedVehicles returns only the first.
        Vehicle.Category vehicleCategory = new Vehicle.Category();

        vehicleCategory.setCode(firstVehicleCategory);
        // A single adult travelling by motorcycle can take only one vehicle.
        int maximum = vehicleCategory.isMotorbike() && adultCount == 1 ? 1 : 2;
        int amount;
        // Clamp the shown amount to the maximum
        if (maximum == 1 && vehicles.size() == 2) {
            amount = 1;
        }else{
            amount = vehicles.size();
        }
        // setAmount runs before setMaximum, so the amount is already within the new limit when the
        // limit drops to 1.
        vehicleAmountInputView.setAmount(amount);
        vehicleAmountInputView.setMaximum(maximum);

        // Slot visibility follows the list size, not the clamped amount.
        firstVehicleView.setVisibility(vehicles.size() > 0 ? View.VISIBLE : View.GONE);
        secondVehicleView.setVisibility(vehicles.size() > 1 ? View.VISIBLE : View.GONE);

    } // end of resetViews


    /**
     * This method is responsible for initialising default vehicle type values.
     *
     * @param vehicleView View object containing data of the current vehicle
     */
    private void setVehicleData(final int index, final View vehicleView) {

        // Type
        final Button tourism = (Button) vehicleView.findViewById(R.id.vehicle_selection_item_tourism);
        final Button caravan = (Button) vehicleView.findViewById(R.id.vehicle_selection_item_caravan);
        final Button wagon = (Button) vehicleView.findViewById(R.id.vehicle_selection_item_wagon);
        final Button motorcycle = (Button) vehicleView.findViewById(R.id.vehicle_selection_item_motorcycle);
        final Button autocaravan = (Button) vehicleView.findViewById(R.id.vehicle_selection_item_autocaravan);
        final Button trailer = (Button) vehicleView.findViewById(R.id.vehicle_selection_item_trailer);

        // Set corresponding tags
        tourism.setTag(VIEW_CATEGORY_TOURISM_INDEX);
        caravan.setTag(VIEW_CATEGORY_CARAVAN_INDEX);
        wagon.setTag(VIEW_CATEGORY_WAGON_INDEX);
        motorcycle.setTag(VIEW_CATEGORY_MOTORCYCLE_INDEX);
        autocaravan.setTag(VIEW_CATEGORY_AUTOCARAVAN_INDEX);
        trailer.setTag(VIEW_CATEGORY_TRAILER_INDEX);

        // Fields
        final AutoCompleteTextView trademark = (AutoCompleteTextView) vehicleView.findViewById(R.id.vehicle_selection_item_trademark);
        final AutoCompleteTextView model = (AutoCompleteTextView) vehicleView.findViewById(R.id.vehicle_selection_item_model);
        final CustomCheckBox height = (CustomCheckBox) vehicleView.findViewById(R.id.vehicle_selection_item_has_additional_size);
        final CustomTextView length = (CustomTextView) vehicleView.findViewById(R.id.vehicle_selection_length_prompt);
        final Spinner lengthSpinner = (Spinner) vehicleView.findViewById(R.id.vehicle_selection_lenght_spinner);

        final CustomTextView heightLabel = (CustomTextView) vehicleView.findViewById(R.id.vehicle_selection_height_prompt);
        final Spinner heightSpinner = (Spinner) vehicleView.findViewById(R.id.vehicle_selection_height_spinner);

        // Motorbike Type Group
        final RadioGroup motorbikeGroup = (RadioGroup) vehicleView.findViewById(R.id.vehicle_selection_motorbike_type);
        final TextView motorbikeTitle = (TextView) vehicleView.findViewById(R.id.vehicle_selection_motorbike_title);

        // setVehicleData is called again for slots that are already bound (slot 1 is rebound
        // whenever slot 0 changes category), so each listener below replaces the previous one: the
        // setOn... listeners overwrite, and the brand watcher is removed explicitly because
        // addTextChangedListener accumulates.
        String brand = vehicles.get(index).getBrand();

        // The old watcher must come off before setText, otherwise restoring the stored brand would
        // fire it and wipe the model, length, height and weight that are being restored.
        if (brandWatchers[index] != null) {
            trademark.removeTextChangedListener(brandWatchers[index]);
        }

        // Set brand
        if (brand != null && vehicles.get(index).getBrand().length() > 0) {
            trademark.setText(vehicles.get(index).getBrand());
        } else {
            trademark.setText("");
        }

        // Set with custom brands
        trademark.setTag(vehicles.get(index).getCategory().getCode());
        setTrademarksInTextView(trademark, vehicles.get(index).getCategory().getCode()) ;
        brandWatchers[index] = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { /* NO-OP */ }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { /* NO-OP */ }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any brand edit invalidates the model-derived data: the model adapter and text
                // are cleared and length and height go to -1, so hasValidData fails until a model
                // and length are set again. An edit that empties the field keeps the previous
                // brand on the Vehicle, since only non-empty text is stored.
                if (editable.length() > 0) {
                    vehicles.get(index).setBrand(editable.toString());
                }

                model.setAdapter(null);
                model.setText("");
                vehicles.get(index).setModel("");
                vehicles.get(index).setLength(-1);
                vehicles.get(index).setHeight(-1);
                vehicles.get(index).setWeight(0);

                enableLenghtSelector("",false, length, lengthSpinner, index);

            }
        };
        trademark.addTextChangedListener(brandWatchers[index]);

        if (vehicles.get(index).getModel() != null && vehicles.get(index).getModel().length() > 0) {
            model.setText(vehicles.get(index).getModel());
        } else {
            model.setText("");
        }
        // Each time the model field gains focus, the model list is requested again for the brand
        // currently typed and the category held in the trademark tag; the request callbacks in
        // fetchModels dismiss the dialog.
        model.setOnFocusChangeListener((view, b) -> {
            if (b) {
                progressDialog.show();
                fetchModels(vehicleView, (String) trademark.getTag(), index);
            }// end of IF
        });


        length.setText(R.string.vehicle_details_length);
        // Tapping the length prompt swaps it for the spinner and opens its dropdown at once
        // through performClick; the selection listener is installed here, on the tap, rather than
        // at bind time.
        length.setOnClickListener(view -> {
            view.setVisibility(View.GONE);
            lengthSpinner.setVisibility(View.VISIBLE);
            lengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    String item = (String) adapterView.getItemAtPosition(pos);
                    // Entries come from String.valueOf on floats and use a dot, but a comma is
                    // replaced first so that a comma-decimal entry also parses; for example, "4,5"
                    // becomes 4.5.
                    vehicles.get(index).setLength(Float.valueOf(item.replace(",",".")));
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) { /* NO-OP */ }
            });
            lengthSpinner.requestFocus();
            lengthSpinner.performClick();
        });
        // The showLengthSelector flag, written by enableLenghtSelector, records whether this slot
        // was showing the length prompt. A rebind restores it, using the stored length as prompt
        // text, or the default label when the length is zero or negative. Otherwise the selector
        // is hidden and checkModel asks the server whether the stored model is known, reopening
        // the selector if it is not.
        if(vehicles.get(index).isShowLengthSelector()){
            String vehicleTypeCategory = vehicles.get(index).getCategory().getCode();
            enableLenghtSelector(vehicleTypeCategory, true, length, lengthSpinner, index);
            if (vehicles.get(index).getLength() <= 0){
                length.setText(getString(R.string.vehicle_details_length));
            }else{
                length.setText(String.valueOf(vehicles.get(index).getLength()));
            }

        }else{
            enableLenghtSelector(vehicles.get(index).getCategory().getCode(), false, length, lengthSpinner, index);
            checkModel(vehicleView, index);
        } // end of if

        // The height spinner is bound to HEIGHTS with the standard dropdown layout; both the
        // prompt and the spinner start hidden on each bind.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_generic_coded_item, HEIGHTS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        heightSpinner.setAdapter(adapter);
        heightLabel.setText(R.string.form_vehicle_height);
        heightLabel.setVisibility(View.GONE);
        heightSpinner.setVisibility(View.GONE);

        heightLabel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                heightSpinner.setVisibility(View.VISIBLE);
                heightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                        // Position 0 of HEIGHTS stores 0.1 and offers the additional-size
                        // checkbox; any other position stores 2.1 and hides it.
                        if (pos == 0) {
                            vehicles.get(index).setHeight(0.1f);
                            enableAdditionalSizeCheckbox(true, height, index);
                        } else {
                            vehicles.get(index).setHeight(2.1f);
                            enableAdditionalSizeCheckbox(false, height, index);

                        } // end of else
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });
                heightSpinner.requestFocus();
                heightSpinner.performClick();

            } // end of onClick
        });// end of height label


        // The checkbox stores the same two heights as the height spinner: checked gives 2.1 and
        // unchecked gives 0.1, while hasAdditionalSize mirrors the box. getSelectedVehicles
        // applies 2.1 again to checked vehicles when it reads them.
        height.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if(isChecked){
                vehicles.get(index).setHeight(2.1f);
            }else{
                vehicles.get(index).setHeight(0.1f);
            }
            vehicles.get(index).setHasAdditionalSize(isChecked);
        });

        // Checkbox state on bind: the remembered showHeightCheckbox flag takes priority and
        // restores the checked state; otherwise tourism and trailer show the checkbox, checked
        // when the stored height exceeds 2, and every other category hides it.
        if(vehicles.get(index).isShowHeightCheckbox()){
            enableAdditionalSizeCheckbox(true, height, index);
            height.setChecked(vehicles.get(index).getHasAdditionalSize());

        } else if (vehicles.get(index).getCategory().getCode().equals(VEHICLE_CATEGORY_TOURISM) || vehicles.get(index).getCategory().getCode().equals(VEHICLE_CATEGORY_TRAILER)){
            enableAdditionalSizeCheckbox(true, height, index);
            if(vehicles.get(index).getHeight() > 2){
                height.setChecked(true);

            } // end of IF

        }else {

            enableAdditionalSizeCheckbox(false, height, index);

        }

        // Translates the checked radio id into the stored code: vehicle_selection_bike_250_500
        // gives M2, vehicle_selection_bike_over_500 gives M3, and any other id gives M1. The radio
        // choice therefore overwrites the category code itself rather than a separate field.
        motorbikeGroup.setOnCheckedChangeListener((radioGroup, i) -> {
            if (i == R.id.vehicle_selection_bike_250_500) {
                vehicles.get(index).getCategory().setCode(VIEW_CATEGORY_MOTORCYCLE_M2);
            } else if (i == R.id.vehicle_selection_bike_over_500) {
                vehicles.get(index).getCategory().setCode(VIEW_CATEGORY_MOTORCYCLE_M3);
            } else {
                vehicles.get(index).getCategory().setCode(VIEW_CATEGORY_MOTORCYCLE_M1);
            } // end of IF-ELSE

        });

        // The code is read before enableMotorbikeTypeRadioGroup because enabling the group checks
        // vehicle_selection_bike_less_250, and through the listener above that can overwrite a
        // stored M2 or M3 with M1; the saved copy is then used to re-check the matching option.
        String storedMotorbikeCode = vehicles.get(index).getCategory().getCode();
        enableMotorbikeTypeRadioGroup(vehicles.get(index).getCategory().isMotorbike(), motorbikeGroup, motorbikeTitle);

        if (vehicles.get(index).getCategory().isMotorbike()) {
            switch (storedMotorbikeCode) {
                case VEHICLE_CATEGORY_MOTORCYCLE_2:
                    motorbikeGroup.check(R.id.vehicle_selection_bike_250_500);
                    break;

                case VEHICLE_CATEGORY_MOTORCYCLE_3:
                    motorbikeGroup.check(R.id.vehicle_selection_bike_over_500);
                    break;

                default:
                    motorbikeGroup.check(R.id.vehicle_selection_bike_less_250);
                    break;

            } // end of switch

        } // end of IF

        // Set listener
        final View.OnClickListener categoryListener = new View.OnClickListener() {
            // Handles a tap on any of this slot's six buttons: the tag picks the code and
            // description, the slot's Vehicle gets a fresh Category, and the brand and model
            // fields are cleared. The default branch is reached only for an unexpected tag and
            // falls back to tourism.
            @Override
            public void onClick(View view) {
                String category;
                String categoryId;
                switch ((int) view.getTag()) {
                    case VIEW_CATEGORY_TOURISM_INDEX:
                        category = getString(R.string.form_vehicle_tourism);
                        categoryId = VEHICLE_CATEGORY_TOURISM;
                        break;

                    case VIEW_CATEGORY_TRAILER_INDEX:
                        category = getString(R.string.form_vehicle_trailer);
                        categoryId = VEHICLE_CATEGORY_TRAILER;
                        break;

                    case VIEW_CATEGORY_CARAVAN_INDEX:
                        category = getString(R.string.form_vehicle_caravan);
                        categoryId = VEHICLE_CATEGORY_CARAVAN;
                        break;

                    case VIEW_CATEGORY_WAGON_INDEX:
                        category = getString(R.string.form_vehicle_wagon);
                        categoryId = VEHICLE_CATEGORY_WAGON;
                        break;

                    case VIEW_CATEGORY_MOTORCYCLE_INDEX:
                        category = getString(R.string.form_vehicle_motorcycle);
                        categoryId = VEHICLE_CATEGORY_MOTORCYCLE_1;
                        break;

                    case VIEW_CATEGORY_AUTOCARAVAN_INDEX:
                        category = getString(R.string.form_vehicle_autocaravan);
                        categoryId = VEHICLE_CATEGORY_AUTOCARAVAN;
                        break;

                    default:
                        category = getString(R.string.form_vehicle_tourism);
                        categoryId = VEHICLE_CATEGORY_TOURISM;
                        break;

                } // end of switch

                // Set object
                Vehicle.Category vehicleCategory = new Vehicle.Category();

                vehicleCategory.setCode(categoryId);
                vehicleCategory.setDescription(category);
                vehicles.get(index).setCategory(vehicleCategory);
                trademark.setTag(categoryId);
                trademark.setText("");
                model.setText("");
                enableLenghtSelector("",false, length, lengthSpinner, index);

                // Only tourism and trailer offer the additional-size checkbox; other categories
                // hide it.
                if (categoryId.equals(VEHICLE_CATEGORY_TOURISM) || categoryId.equals(VEHICLE_CATEGORY_TRAILER)){
                    enableAdditionalSizeCheckbox(true, height, index);
                    vehicles.get(index).setHeight(0.f);
                } else if (categoryId.equals(VEHICLE_CATEGORY_CARAVAN) || categoryId.equals(VEHICLE_CATEGORY_AUTOCARAVAN) || categoryId.equals(VEHICLE_CATEGORY_WAGON)){
                    enableAdditionalSizeCheckbox(false, height, index);
                    vehicles.get(index).setHeight(2.1f);

                } else {
                    enableAdditionalSizeCheckbox(false, height, index);
                    vehicles.get(index).setHeight(0.f);
                } // end of If-Else


                // Shows the motorbike-type group only for the motorcycle button, whose code is M1;
                // showing the group also checks vehicle_selection_bike_less_250.
                enableMotorbikeTypeRadioGroup(categoryId.equals(VEHICLE_CATEGORY_MOTORCYCLE_1), motorbikeGroup, motorbikeTitle);
                // These lines run after trademark.setText("") has already fired the brand watcher,
                // which set length and height to -1, so the values left on the vehicle are these:
                // empty brand and model, length, height and weight 0, and no additional size.
                vehicles.get(index).setBrand("");
                vehicles.get(index).setModel("");
                vehicles.get(index).setLength(0);
                vehicles.get(index).setHeight(0);
                vehicles.get(index).setWeight(0);
                vehicles.get(index).setHasAdditionalSize(false);
                // When the new code starts with the slot's current category string, button
                // highlighting and shared state stay as they were. For example, slot 0 at "CAR"
                // tapping tourism again yields "CAR", which matches, so only the vehicle reset
                // above takes effect.
                if (categoryId.startsWith(index == 0 ? firstVehicleCategory : secondVehicleCategory)) {
                    // Don't modify anything
                } else {

                    // Highlights the tapped button by prefix match on the new code.
                    selectButton(tourism, categoryId.startsWith(VIEW_CATEGORY_TOURISM));
                    selectButton(caravan, categoryId.startsWith(VIEW_CATEGORY_CARAVAN));
                    selectButton(wagon, categoryId.startsWith(VIEW_CATEGORY_WAGON));
                    selectButton(motorcycle, categoryId.startsWith(VIEW_CATEGORY_MOTORCYCLE_M1));
                    selectButton(autocaravan, categoryId.startsWith(VIEW_CATEGORY_AUTOCARAVAN));
                    selectButton(trailer, categoryId.startsWith(VIEW_CATEGORY_TRAILER));

                    if(categoryId.startsWith(VIEW_CATEGORY_TOURISM) || categoryId.startsWith(VIEW_CATEGORY_TRAILER)){

                        vehicles.get(index).setHasNormalLength(true);
                        vehicles.get(index).setHasAdditionalSize(false);

                    } // end of IF

                    if (categoryId.startsWith(VIEW_CATEGORY_MOTORCYCLE_M1)){

                        enableMotorbikeTypeRadioGroup(true, motorbikeGroup, motorbikeTitle);
                    } // end of IF

                    // Hides the length selector for the new category and clears the prompt; it
                    // reappears once a model is typed that the server does not know, or whose
                    // length is zero or less.
                    enableLenghtSelector(categoryId, false, length, lengthSpinner, index);
                    length.setText("");
                    vehicles.get(index).setLength(0f);

                    // Custom
                    setTrademarksInTextView(trademark, categoryId) ;

                    // A change in slot 0 rebinds slot 1, because the buttons slot 1 may use depend
                    // on firstVehicleCategory, and reruns resetViews, because a motorbike with one
                    // adult lowers the vehicle maximum to 1. A change in slot 1 only records the
                    // code.
                    if (index == 0) {
                        firstVehicleCategory = categoryId;

                        if (vehicles.size() > 1) {
                            setVehicleData(1, secondVehicleView);
                        }
                        resetViews();
                    } else if (index == 1) {
                        secondVehicleCategory = categoryId;
                    }
                } // end of if-else
            }
        };

        tourism.setOnClickListener(categoryListener);
        caravan.setOnClickListener(categoryListener);
        wagon.setOnClickListener(categoryListener);
        motorcycle.setOnClickListener(categoryListener);
        autocaravan.setOnClickListener(categoryListener);
        trailer.setOnClickListener(categoryListener);


        // category ends up as the code whose button is highlighted: the first slot's for index 0,
        // the second slot's for index 1.
        String category = firstVehicleCategory;

        // Slot 0 can never pick caravan or trailer; all other types are enabled.
        if(index == 0) {
            caravan.setEnabled(false);
            trailer.setEnabled(false);

            tourism.setEnabled(true);
            wagon.setEnabled(true);
            motorcycle.setEnabled(true);
            autocaravan.setEnabled(true);

        }else if (index == 1){

            // Slot 1 may be caravan or trailer only when slot 0 is tourism, wagon or autocaravan.
            // If it is not, and slot 1 currently holds caravan or trailer, only the highlight
            // string falls back to tourism; the Vehicle object keeps its stored code.
            boolean isEnabled = firstVehicleCategory.startsWith(VIEW_CATEGORY_TOURISM) || firstVehicleCategory.startsWith(VIEW_CATEGORY_WAGON) || firstVehicleCategory.startsWith(VIEW_CATEGORY_AUTOCARAVAN);
            caravan.setEnabled(isEnabled);
            trailer.setEnabled(isEnabled);

            if(!isEnabled && (secondVehicleCategory.startsWith(VIEW_CATEGORY_CARAVAN) || secondVehicleCategory.startsWith(VIEW_CATEGORY_TRAILER))){
                secondVehicleCategory = VIEW_CATEGORY_TOURISM;
            } // end of IF

            category  = secondVehicleCategory;

            if(adultCount == 1){
                // With just one adult, the second vehicle can only be a caravan or a trailer.
                tourism.setEnabled(false);
                wagon.setEnabled(false);
                motorcycle.setEnabled(false);
                autocaravan.setEnabled(false);

            } else{

                tourism.setEnabled(true);
                wagon.setEnabled(true);
                motorcycle.setEnabled(true);
                autocaravan.setEnabled(true);

            } // end of else

        } // end of else if

        // Highlighting is applied after the enabled flags because selectButton styles an
        // unselected button as disabled or normal according to isEnabled. Motorcycle is
        // highlighted for any of M1, M2 or M3.
        selectButton(tourism, category.startsWith(VIEW_CATEGORY_TOURISM));
        selectButton(caravan, category.startsWith(VIEW_CATEGORY_CARAVAN));
        selectButton(wagon, category.startsWith(VIEW_CATEGORY_WAGON));
        selectButton(motorcycle, category.startsWith(VIEW_CATEGORY_MOTORCYCLE_M1) || category.startsWith(VIEW_CATEGORY_MOTORCYCLE_M2) || category.startsWith(VIEW_CATEGORY_MOTORCYCLE_M3) );
        selectButton(autocaravan, category.startsWith(VIEW_CATEGORY_AUTOCARAVAN));
        selectButton(trailer, category.startsWith(VIEW_CATEGORY_TRAILER));

    } // end of setVehicleData


    private void setTrademarksInTextView(AutoCompleteTextView editTextView, String category){
        // The adapter is built from the brand list that fetchVehicles stored under this category
        // code.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_generic_coded_item, Vehicle.vehiclesBrand.get(category));
        editTextView.setAdapter(adapter);
    }


    /**
     * Provides the category codes that belong to the given view category.
     *
     * @param category View category code
     * @return The list of category codes
     */
    private List<String> getVehicleCategories(String category){
        // Maps a view code to the codes it covers: the motorcycle code expands to M1, M2 and M3;
        // caravan, wagon, autocaravan and trailer map to themselves; any other value, tourism
        // included, maps to tourism alone.
        switch (category) {
            case VEHICLE_CATEGORY_CARAVAN:
                return Collections.singletonList(VEHICLE_CATEGORY_CARAVAN);

            case VEHICLE_CATEGORY_WAGON:
                return Collections.singletonList(VEHICLE_CATEGORY_WAGON);

            case VEHICLE_CATEGORY_MOTORCYCLE_1:
                return Arrays.asList(new String[]{VEHICLE_CATEGORY_MOTORCYCLE_1, VEHICLE_CATEGORY_MOTORCYCLE_2, VEHICLE_CATEGORY_MOTORCYCLE_3});

            case VEHICLE_CATEGORY_AUTOCARAVAN:
                return Collections.singletonList(VEHICLE_CATEGORY_AUTOCARAVAN);

            case VEHICLE_CATEGORY_TRAILER:
                return Arrays.asList(new String[]{VEHICLE_CATEGORY_TRAILER});

            default:
                return Arrays.asList(new String[]{VEHICLE_CATEGORY_TOURISM});

        } // end of switch
    } // end of getVehicleCategories


    /**
     * Sets different background colour and font colour for selected buttons.
     *
     * @param button Button object
     * @param selected Indicates if the button has been selected or not
     */
    private void selectButton(Button button, boolean selected) {
        // The button's parent must be a RelativeLayout; a sibling tagged "overlay", if present, is
        // shown only for an unselected disabled button. The integer tag set in setVehicleData
        // picks the pressed or default icon, which is drawn on the left of the button.
        Drawable icon;
        button.setSelected(selected);
        RelativeLayout vehicleHead = (RelativeLayout) button.getParent();
        View overlay = vehicleHead.findViewWithTag("overlay");

        if (button.isSelected()) {
            button.setBackgroundResource(R.drawable.vehicle_type_button_selected);
            button.setTextColor(getResources().getColor(R.color.color_ffffff));
            if(overlay != null){
                overlay.setVisibility(View.GONE);
            }
            switch ((int) button.getTag()){
                case VIEW_CATEGORY_TOURISM_INDEX:
                    icon = getResources().getDrawable(R.drawable.img_turismo_pressed);
                    break;

                case VIEW_CATEGORY_TRAILER_INDEX:
                    icon = getResources().getDrawable(R.drawable.img_remolque_pressed);
                    break;

                case VIEW_CATEGORY_CARAVAN_INDEX:
                    icon = getResources().getDrawable(R.drawable.img_caravana_pressed);
                    break;

                case VIEW_CATEGORY_WAGON_INDEX:
                    icon = getResources().getDrawable(R.drawable.img_furgoneta_pressed);
                    break;

                case VIEW_CATEGORY_MOTORCYCLE_INDEX:
                    icon = getResources().getDrawable(R.drawable.img_moto_pressed);
                    break;

                case VIEW_CATEGORY_AUTOCARAVAN_INDEX:
                    icon = getResources().getDrawable(R.drawable.img_autocaravana_pressed);
                    break;

                default:
                    icon = getResources().getDrawable(R.drawable.img_remolque_pressed);
                    break;

            } // end of switch
        } else {
            // An unselected button is styled according to its enabled state, so setEnabled must
            // already have run for the final look to be right.
            if(button.isEnabled()) {
                button.setBackgroundResource(R.drawable.vehicle_type_button);
                button.setTextColor(getResources().getColor(R.color.color_666666));
                if(overlay != null){
                    overlay.setVisibility(View.GONE);
                }
            }else{
                button.setBackgroundResource(R.drawable.vehicle_type_button_disabled);
                button.setTextColor(getResources().getColor(R.color.color_bcbcbc));
                if(overlay != null){
                    overlay.setVisibility(View.VISIBLE);
                }
            }
            switch ((int) button.getTag()){
                case VIEW_CATEGORY_TOURISM_INDEX:
                    icon = getResources().getDrawable(R.drawable.img_turismo_default);
                    break;

                case VIEW_CATEGORY_TRAILER_INDEX:
                    icon = getResources().getDrawable(R.drawable.img_remolque_default);
                    break;

                case VIEW_CATEGORY_CARAVAN_INDEX:
                    icon = getResources().getDrawable(R.drawable.img_caravana_default);
                    break;

                case VIEW_CATEGORY_WAGON_INDEX:
                    icon = getResources().getDrawable(R.drawable.img_furgoneta_default);
                    break;

                case VIEW_CATEGORY_MOTORCYCLE_INDEX:
                    icon = getResources().getDrawable(R.drawable.img_moto_default);
                    break;

                case VIEW_CATEGORY_AUTOCARAVAN_INDEX:
                    icon = getResources().getDrawable(R.drawable.img_autocaravana_default);
                    break;

                default:
                    icon = getResources().getDrawable(R.drawable.img_remolque_default);
                    break;

            } // end of switch
        }
        button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

    } // end of selectButton


    /**
     * This method is responsible for providing the vehicle list.
     *
     * @return The list of vehicles
     */
    public ArrayList<Vehicle> getSelectedVehicles() {
        // Counts by the amount shown in the input rather than by vehicles.size(), so when
        // resetViews has clamped the amount to 1 only the first vehicle is returned. The returned
        // list holds the same Vehicle objects as vehicles, so the height rewrite below changes
        // them in place.
        ArrayList<Vehicle> selectedVehicleList = new ArrayList<>();
        int amount = vehicleAmountInputView.getAmount();

        if (amount > 0) {
            selectedVehicleList.add(vehicles.get(0));

            if (amount > 1) {
                selectedVehicleList.add(vehicles.get(1));
            }
        }

        // Vehicles flagged with additional size are returned with height 2.1, whatever their
        // height field held before.
        for (Vehicle vehicle : selectedVehicleList) {
            if(vehicle.getHasAdditionalSize()) {
                vehicle.setHeight(2.1f);
            }
        }

        if(Settings.isDebugMode()){
            for (Vehicle vehicle : selectedVehicleList){
                Settings.logDebug(vehicle.toString());
            }
        }

        return selectedVehicleList;

    } // end of getSelectedVehicles

    private void translateVehicleData(int index){

        vehicles.get(index).getCategory().setDescription(vehicles.get(index).getCategory().getDescription());
    }

    private void fetchModels(final View vehicleView, String type, final int index) {

        final AutoCompleteTextView brand = (AutoCompleteTextView) vehicleView.findViewById(R.id.vehicle_selection_item_trademark);
        final AutoCompleteTextView modelTextView = (AutoCompleteTextView) vehicleView.findViewById(R.id.vehicle_selection_item_model);

        // The body filters by brand and type with the same RangeField values as the brand request;
        // the brand goes through JSONObject.quote, so quotes in user text are escaped, and a null
        // type falls back to tourism.
        String params = "{\"RangeField\":{ \"FirstField\":\"1\", \"LastField\":\"0\"},\"ParamsField\":{ \"brandField\":" + JSONObject.quote(brand.getText().toString()) + ", \"TypeField\":\"" + (type != null ? type:VEHICLE_CATEGORY_TOURISM) + "\"}}";
        CustomJsonObjectRequest vehicleRequest = null;
        try {

            vehicleRequest = new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/Vehicles/GetVehiclesModels"),
                    new JSONObject(params),
                    (Response.Listener<JSONObject>) response -> {
                        // Success dismisses the dialog and installs the model list; an error only
                        // dismisses the dialog, leaving the model adapter as it was.
                        progressDialog.dismiss();
                        //Give to the user the capability to write a model. If is new some fields have to be modified
                        processModelList(vehicleView, modelTextView, response, index);
                    }, error -> progressDialog.dismiss());

        } catch (JSONException e) {
            // If the body cannot be parsed, the dialog is dismissed and processModelList is still
            // called, with a null response.
            if (Settings.isDebugMode()) {
                e.printStackTrace();
            }
            progressDialog.dismiss();
            //Give to the user the capability to write a model. If is new some fields have to be modified
            processModelList(vehicleView, modelTextView, null, index);

        } // end of Try-Catch
        NetworkManagerNewApi.addToRequestQueue(vehicleRequest);

    } // end of fetchModels

    /**
     * Runs only when both brand and model are stored. It asks for the brand's models in the slot's
     * category; if none has a name equal to the stored model, it shows the length selector with
     * the stored length as prompt text, treating the model as user-entered. A match changes
     * nothing.
     */
    private void checkModel(final View vehicleView, final int index) {

        final Vehicle vehicle = vehicles.get(index);
        final String brand = vehicle.getBrand();
        final String model = vehicle.getModel();
        final String currentVehicleCategory = vehicle.getCategory().getCode();
        if (!StringUtils.isEmpty(brand) && !StringUtils.isEmpty(model)) {
            CustomJsonObjectRequest vehicleRequest =  null;
            String params = "{\"RangeField\":{ \"FirstField\":\"1\", \"LastField\":\"0\"},\"ParamsField\":{ \"brandField\":" + JSONObject.quote(brand) + ", \"TypeField\":\"" + currentVehicleCategory + "\"}}";
            try {

                vehicleRequest = new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/Vehicles/GetVehiclesModels"),
                        new JSONObject(params),
                        (Response.Listener<JSONObject>) response -> {

                            try {
                                boolean found = false;
                                JSONArray json = response.getJSONArray("vehiclesModelsField");
                                for (int i = 0; i < json.length(); i++) {
                                    // The comparison is exact and case-sensitive on nameField.
                                    if (json.getJSONObject(i).getString("nameField").equals(model)) {
                                        found = true;
                                        break;
                                    }
                                }
                                // The views are looked up again from vehicleView inside the
                                // callback, since only the slot view is captured.
                                if(!found) {
                                    CustomTextView length = (CustomTextView) vehicleView.findViewById(R.id.vehicle_selection_length_prompt);
                                    Spinner lengthSpinner = (Spinner) vehicleView.findViewById(R.id.vehicle_selection_lenght_spinner);
                                    length.setText(String.valueOf(vehicles.get(index).getLength()));
                                    enableLenghtSelector(currentVehicleCategory, true, length, lengthSpinner, index);
                                }

                            } catch (JSONException e) {

                                if(Settings.isDebugMode()){
                                    e.printStackTrace();
                                }
                            } // Try-Catch

                        }, error -> progressDialog.dismiss());

            } catch (JSONException e) {
                if (Settings.isDebugMode()) {
                    e.printStackTrace();
                }

            } // end of Try-Catch
            NetworkManagerNewApi.addToRequestQueue(vehicleRequest);

        } // end of IF
    } // end of checkModel

    /**
     * Builds the model suggestions and installs a watcher that derives the vehicle's dimensions
     * from the typed model. The watcher is attached before the list is filled but reads models
     * only when the text changes, so later typing sees every parsed entry. A parse failure part
     * way through keeps the entries parsed so far and installs no adapter.
     */
    private void processModelList(View vehicleView, AutoCompleteTextView modelTextView, JSONObject response, int index ) {

        List<VehicleModel> models = new ArrayList<>();
        final CustomTextView length = (CustomTextView) vehicleView.findViewById(R.id.vehicle_selection_length_prompt);
        final Spinner lengthSpinner = (Spinner) vehicleView.findViewById(R.id.vehicle_selection_lenght_spinner);
        final CustomCheckBox checkAdditionalSize = (CustomCheckBox) vehicleView.findViewById(R.id.vehicle_selection_item_has_additional_size);

        if (modelWatchers[index] != null) {
            modelTextView.removeTextChangedListener(modelWatchers[index]);
        }
        modelWatchers[index] = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { /* NO-OP */ }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { /* NO-OP */ }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text leaves the previous model on the Vehicle, though the lookup below
                // still runs with the empty value.
                if (editable.length() > 0) {
                    vehicles.get(index).setModel(editable.toString());
                }
                VehicleModel foundModel;
                String value = editable.toString();

                float valueLength;
                float valueHeight;

                foundModel = findModelInList(models, value);

                // An unmatched name is treated as a new vehicle: the length selector opens for the
                // category and length is -1 until a value is picked. Motorbikes skip both
                // selectors, with length and height 0; tourism and trailer get height 0 and an
                // unchecked, visible checkbox; other categories get height 2.1.
                if(foundModel == null){

                    vehicles.get(index).setIsNewCar(true);
                    length.setText(getString(R.string.vehicle_details_length));
                    enableLenghtSelector(vehicles.get(index).getCategory().getCode(), true, length, lengthSpinner, index);
                    vehicles.get(index).setLength(-1f);

                    if(vehicles.get(index).getCategory().isMotorbike()){

                        vehicles.get(index).setHeight(0.f);
                        vehicles.get(index).setLength(0.f);
                        enableLenghtSelector("",false, length, lengthSpinner, index);
                        enableAdditionalSizeCheckbox(false, checkAdditionalSize, index);


                    } else if (vehicles.get(index).getCategory().getCode().equals(VEHICLE_CATEGORY_TOURISM) || vehicles.get(index).getCategory().getCode().equals(VEHICLE_CATEGORY_TRAILER)){

                        vehicles.get(index).setHeight(0.f);
                        checkAdditionalSize.setChecked(false);
                        enableAdditionalSizeCheckbox(true, checkAdditionalSize, index);

                    }else{
                        vehicles.get(index).setHeight(2.1f);
                    } // end of IF-ELSE


                    vehicles.get(index).setWeight(0);
                    vehicles.get(index).setHasAdditionalSize(false);
                    vehicles.get(index).setHasNormalLength(true);

                } else{

                    vehicles.get(index).setIsNewCar(false);
                    // Server values may use a comma decimal, which is turned into a dot before
                    // parsing; for example, "4,25" becomes 4.25.
                    valueLength = Float.parseFloat(foundModel.getLength().replace(',','.'));

                    // A positive catalogue length is taken as is and hides the selector; zero or
                    // less opens the selector so the user supplies the length.
                    if (valueLength > 0) {
                        vehicles.get(index).setLength(valueLength);
                        enableLenghtSelector("", false, length, lengthSpinner, index);

                    } else {

                        length.setText(getString(R.string.vehicle_details_length));
                        enableLenghtSelector(vehicles.get(index).getCategory().getCode(), true, length, lengthSpinner, index);

                    } // end of IF -Else


                    // A positive height below 2 offers the unchecked checkbox, and 2 or more hides
                    // it. Example: "1,5" parses to 1.5, which is stored and shows the checkbox
                    // unchecked; "2,3" is stored as 2.3 and hides it.
                    valueHeight = Float.parseFloat(foundModel.getHeight().replace(',','.'));
                    if (valueHeight > 0) {
                        vehicles.get(index).setHeight(valueHeight);
                        if (vehicles.get(index).getHeight() < 2) {
                            checkAdditionalSize.setChecked(false);
                            enableAdditionalSizeCheckbox(true, checkAdditionalSize, index);

                        }else{
                            enableAdditionalSizeCheckbox(false, checkAdditionalSize, index);
                        } // end of else

                        } else{

                            // Without a catalogue height, the height is filled by category: 0.1
                            // for motorbikes with both selectors hidden, 0.1 with the checkbox
                            // offered for tourism and trailer, and 2.1 for the rest.
                            if(vehicles.get(index).getCategory().isMotorbike()){
                                // Motorbikes without a known height get a nominal low height
                                vehicles.get(index).setHeight(0.1f);
                                enableLenghtSelector("",false, length, lengthSpinner, index);
                                enableAdditionalSizeCheckbox(false, checkAdditionalSize, index);

                            } else if (vehicles.get(index).getCategory().getCode().equals(VEHICLE_CATEGORY_TOURISM) || vehicles.get(index).getCategory().getCode().equals(VEHICLE_CATEGORY_TRAILER)){

                                vehicles.get(index).setHeight(0.1f);
                                checkAdditionalSize.setChecked(false);
                                enableAdditionalSizeCheckbox(true, checkAdditionalSize, index);

                            }else{

                                vehicles.get(index).setHeight(2.1f);

                            } // End of if else

                        }
                        // Weight must be an integer string; it is parsed only in the matched-model
                        // branch, while an unmatched name resets weight to 0.
                        vehicles.get(index).setWeight(Integer.parseInt(foundModel.getWeight()));

                    } // end of ELSE

                } // end of afterTextChaged
        };
        modelTextView.addTextChangedListener(modelWatchers[index]);

        try {
            JSONArray json = response.getJSONArray("vehiclesModelsField");
            for (int i = 0; i < json.length(); i++) {
                JSONObject aux = json.getJSONObject(i);
                // Each element must carry nameField, lengthField, heightField and weightField, or
                // the loop stops at the first element missing one.
                models.add(new  VehicleModel(aux.getString("nameField"), aux.getString("lengthField"), aux.getString("heightField"), aux.getString("weightField") ));

            } // end of For

            // ArrayAdapter shows each VehicleModel through its toString.
            ArrayAdapter<VehicleModel> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_generic_coded_item, models);
            modelTextView.setAdapter(adapter);

        } catch (JSONException e) {

            e.printStackTrace();
        } // Try-Catch

    } // end of processModelList

    /**
     * Returns the first entry whose name equals value exactly, or null for an empty list or no
     * match; the empty-list check only returns early, since the loop would also give null.
     */
    private VehicleModel findModelInList(List<VehicleModel> models, String value){
        VehicleModel foundModel = null;

        if(models.size() == 0){

            return null;

        } // end of IF

        for(VehicleModel model : models){

            if(model.getName().equals(value)){

                foundModel = model;
                break;

            } // end of IF

        } // end of for
        return foundModel;

    } // end of findModelInList

    /**
     * Shows or hides the length prompt for a slot and records the choice in the Vehicle's
     * showLengthSelector flag, which setVehicleData reads on rebind. Activating shows the prompt
     * rather than the spinner; the spinner appears when the prompt is tapped. runOnUiThread runs
     * the body at once when called on the UI thread and posts it otherwise.
     */
    private void enableLenghtSelector(final String vehicleCategory, final boolean activate, final CustomTextView length, final Spinner lengthSpinner, final int index){

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(activate) {

                    length.setVisibility(View.VISIBLE);
                    lengthSpinner.setVisibility(View.GONE);

                    // Entries come from the category's length range in listVehicleCategory; a code
                    // not found there yields an empty spinner.
                    String[] arraySpinner = getArrayLengthCategory(vehicleCategory);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_generic_coded_item, arraySpinner);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    lengthSpinner.setAdapter(adapter);
                    Vehicle vehicle = vehicles.get(index);
                    // Preselects the first entry within 0.25 (intervalLength minus 0.25) of the
                    // stored length. Example: stored length 3.6 against entries 3.0, 3.5 and 4.0
                    // gives differences 0.6, 0.1 and 0.4, so 3.5 at position 1 is selected. A
                    // length of -1 matches nothing and leaves the default selection.
                    for (int i = 0; i < arraySpinner.length; i++) {
                        float current = vehicle.getLength() - Float.parseFloat(arraySpinner[i]);
                        float absCurrent = Math.abs(current);
                        if(absCurrent < (intervalLength - 0.25f)){
                            lengthSpinner.setSelection(i);
                            break;
                        }
                    } // end of for
                } else {

                    length.setVisibility(View.GONE);
                    lengthSpinner.setVisibility(View.GONE);
                }

                // Recorded on every call so that setVehicleData can tell, on rebind, whether to
                // restore the prompt.
                vehicles.get(index).setShowLengthSelector(activate);

            } // end of run
        });
    } // end of enableLenghtSelector

    /**
     * Shows or hides the additional-size checkbox and records the choice in showHeightCheckbox,
     * which setVehicleData uses to restore the checkbox on rebind.
     */
    private void enableAdditionalSizeCheckbox(final boolean activate, final CustomCheckBox checkAdditionalSize, final int index){

        getActivity().runOnUiThread(() -> {

            if(activate){
                checkAdditionalSize.setVisibility(View.VISIBLE);
            }else{
                checkAdditionalSize.setVisibility(View.GONE);
            } // end of IF

            vehicles.get(index).setShowHeightCheckbox(activate);

        }); // end of UI Thread
    }// end of enableAdditionalSizeCheckbox

    /**
     * Enabling also checks vehicle_selection_bike_less_250, so with the group listener from
     * setVehicleData installed the slot's code can become M1; disabling only hides the group and
     * its title, leaving the code as it is.
     */
    private void enableMotorbikeTypeRadioGroup(final boolean enabled, final RadioGroup motorbikeGroup, final TextView motorbikeTitle){

        getActivity().runOnUiThread(() -> {

            if(enabled) {
                motorbikeGroup.check(R.id.vehicle_selection_bike_less_250);
                motorbikeGroup.setVisibility(View.VISIBLE);
                motorbikeTitle.setVisibility(View.VISIBLE);

            }else{
                motorbikeGroup.setVisibility(View.GONE);
                motorbikeTitle.setVisibility(View.GONE);

            }// end of IF Else
        });

    }// end of enableMotorbikeTypeRadioGroup

    /**
     * Validates by vehicles.size(), not by the amount shown; with no vehicles the form counts as
     * valid. Each vehicle is checked by the private overload.
     */
    public boolean hasValidData() {

        boolean validState = false;

        if(vehicles.size() > 1){

            // Both vehicles must have valid data
            validState = hasValidData(vehicles.get(0)) && hasValidData(vehicles.get(1));

        }else if(vehicles.size() > 0){
            // Just one vehicle must have valid data
            validState = hasValidData(vehicles.get(0));

        }else{
            // No vehicles, nothing to validate
            validState = true;

        } // end of if-else-if


        return validState;
    } // end of hasValidData


    /**
     * A vehicle is valid when brand and model are non-empty and length and height are not
     * negative. Zero passes, so a motorbike stored with length 0 and height 0 is valid, while the
     * -1 set by the brand watcher or for an unknown model fails until a value is supplied.
     */
    private boolean hasValidData(Vehicle vehicle) {

        if (StringUtils.isEmpty(vehicle.getBrand())) {
            return false;
        } else if (StringUtils.isEmpty(vehicle.getModel())) {
            return false;
        } else if (vehicle.getLength() < 0) {
            return false;
        } else if (vehicle.getHeight() < 0) {
            return false;
        } else {
            return true;
        }

    } // end of Has Valid Data

    /**
     * Linear search for the entry whose code equals vehicleCategory exactly; the spinner range
     * runs from its minimum to its maximum length in steps of intervalLength, and no match gives
     * an empty array.
     */
    private String[] getArrayLengthCategory(String vehicleCategory){
        for (int i = 0; i <  listVehicleCategory.size(); i++) {
            Vehicle.Category category = listVehicleCategory.get(i);
            if(category.getCode().equals(vehicleCategory)){

                return generateStringArray(category.getMinLength(), category.getMaxLength(), intervalLength);

            } // end of IF
        } // end of for
        return new String[0];
    } // end of getArrayLengthCategory

    /**
     * Lists min, min+interval and so on up to and including max, stepping by repeated float
     * addition. Example: min 4.0, max 5.0 and interval 0.5 give "4.0", "4.5" and "5.0"; a min
     * greater than max gives an empty array. With interval 0.5 and a min that is a multiple of
     * 0.5, each sum is exact in float, so max itself is reached.
     */
    private String[] generateStringArray(float min, float max, float interval){

        float acum = min;
        List<Float> arrayFloat = new ArrayList<>();
        while(acum <= max){
            arrayFloat.add(acum);
            acum += interval;

        } // end of while

        String[] values = new String[arrayFloat.size()];
        for(int i=0; i < arrayFloat.size(); i++){
            values[i] = String.valueOf(arrayFloat.get(i));
        }
        return values;

    } // end of generateStringArray

    /**
     * Downloads brand lists one type at a time: each success stores the list with
     * Vehicle.generateBrandList and then requests the next index, so the ten requests run one
     * after another. Index 10 ends the chain by dismissing the dialog and setting the activity's
     * static flag. An error shows the error dialog and stops the chain, leaving the flag unset.
     */
    private void fetchVehicles(final int index) {

        if(index >= 10){

            progressDialog.dismiss();
            VehicleSelectionActivity.vehiclesListLoaded = true;

        }else{
            // The order fixes which type each index requests; the list has ten entries, and the
            // bound of 10 above must match its size.
            List<String> type = new ArrayList<>();
            type.add("CAR");
            type.add("BUS");
            type.add("FUR");
            type.add("MHO");
            type.add("M1");
            type.add("M2");
            type.add("M3");
            type.add("M4");
            type.add("REM");
            type.add("CRV");

            // The body filters only by TypeField, with the same RangeField values used by the
            // model requests.
            String params = "{ \"RangeField\": {\"FirstField\": \"1\", \"LastField\": \"0\" }, \"ParamsField\": { \"TypeField\": \""+ type.get(index) +"\" }}";
            CustomJsonObjectRequest vehicleRequest = null;
            try {
                vehicleRequest = new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/Vehicles/GetVehiclesBrands"),
                        new JSONObject(params),
                        (Response.Listener<JSONObject>) response -> {
                            Settings.logDebug(response.toString());
                            Vehicle.generateBrandList(type.get(index), response);
                            fetchVehicles(index + 1);
                        }, error -> showError());

            } catch (JSONException e) {

                e.printStackTrace();
            } // end of Try-Catch
            NetworkManagerNewApi.addToRequestQueue(vehicleRequest);

        } // End of IF-ELSE

    } // end of fetchVehicles

    /**
     * Shows the error dialog through a transaction only while a FragmentManager is available;
     * commitAllowingStateLoss lets the commit go through even after the host has saved its state,
     * where commit would throw. The progress dialog is hidden either way.
     */
    private void showError() {

        // Show dialog
        dialogFragment = ErrorDialogFragment.newInstance(getString(R.string.error_first_common_data_failed));
        dialogFragment.setOnDismissListener(() -> {});
        if (getFragmentManager() != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(dialogFragment, "ErrorDialogFragment");
            ft.commitAllowingStateLoss();
        }
        progressDialog.hide();

    }
} // end of VehicleSelectionFragment
