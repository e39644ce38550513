/*
 * Lets the user pick vehicles and returns them to the caller. The vehicle list and adult count
 * from the intent go into a VehicleSelectionFragment. Back cancels, while accept validates the
 * fragment's selection and returns it under EXTRA_SELECTED_VEHICLES with RESULT_OK. Any of the
 * first two selected vehicles marked as a new car first has its make, model and category code
 * posted to the vehicles endpoint, and the reply is only logged.
 */
package com.daltetra.trmedit.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.Response;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.data.model.Vehicle;
import com.daltetra.trmedit.gui.fragments.VehicleSelectionFragment;
import com.daltetra.trmedit.utils.AlertError;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.Settings;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class VehicleSelectionActivity extends TrasmediterraneaActivity {

    public static final String EXTRA_SELECTED_VEHICLES = "__EXTRA_SELECTED_VEHICLES";
    public static final String EXTRA_VEHICLES = "__EXTRA_VEHICLES";
    public static final String EXTRA_ADULT_COUNT = "__EXTRA_ADULT_COUNT";

    public static boolean vehiclesListLoaded = false;
    private VehicleSelectionFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_frame);
        setActionBarTitle(R.string.action_bar_title_vehicles);

        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        setActionBarView(ActionBarPosition.RIGHT, R.layout.action_bar_accept, v -> {
            // Accept cancels when there is no fragment or the fragment returns no list. An invalid
            // selection instead keeps the screen open and shows an error.
            if (fragment == null) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                ArrayList<Vehicle> vehicleList = fragment.getSelectedVehicles();

                if (vehicleList == null) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else if (fragment.hasValidData()) {
                    // Only the first two vehicles are checked; for example, with three new cars,
                    // two requests are sent and the third vehicle is returned without one.
                    if (vehicleList.size() > 0) {
                        Vehicle v1 = vehicleList.get(0);
                        if (v1.isNewCar())
                            sendMailNewCar(v1.getBrand(), v1.getModel(), v1.getCategory().getCode());
                    }

                    if (vehicleList.size() > 1) {
                        Vehicle v2 = vehicleList.get(1);
                        if (v2.isNewCar())
                            sendMailNewCar(v2.getBrand(), v2.getModel(), v2.getCategory().getCode());
                    }

                    // The list goes back as a Serializable extra. The requests for new cars are
                    // only queued, so the result does not wait for them.
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_SELECTED_VEHICLES, vehicleList);

                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    AlertError.showErrorMessage(this, R.string.error_empty_blanks, false);
                }
            }
        });

        // After recreation the fragment manager restores the fragment under this tag, so it is
        // reused rather than replaced. The accept lambda reads this field at click time, so it
        // sees the restored instance.
        fragment = (VehicleSelectionFragment) getSupportFragmentManager().findFragmentByTag("__VEHICLE_SELECTION_ACTIVITY");
        if (savedInstanceState != null && fragment != null) return;

        Bundle args = new Bundle();
        fragment = new VehicleSelectionFragment();
        //noinspection unchecked
        ArrayList<Vehicle> vehicles = (ArrayList<Vehicle>) getIntent().getSerializableExtra(EXTRA_VEHICLES);
        // The adult count defaults to 1 when the caller sent none.
        int adultCount = getIntent().getIntExtra(EXTRA_ADULT_COUNT, 1);

        args.putSerializable("__args_vehicle_list", vehicles);
        args.putInt("__args_adult_count", adultCount);
        fragment.setArguments(args);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.single_frame_content, fragment, "__VEHICLE_SELECTION_ACTIVITY")
                .commit();
    }

    private void sendMailNewCar(String brand, String model, String type) {
        HashMap<String, String> params = new HashMap<>();
        params.put("make", brand);
        params.put("model", model);
        params.put("type", type);
        // The request body is a JSON object of the three fields; success and error are both only
        // logged at debug level.
        String url = URLList.getUrlEndpointNewApi("/v1/Vehicles/CreateMakeAndModels");

        CustomJsonObjectRequest req = new CustomJsonObjectRequest(url, new JSONObject(params),
                (Response.Listener<JSONObject>) response -> Settings.logDebug(response.toString()),
                error -> Settings.logDebug(CustomJsonObjectRequest.getStringErrorMessage(error)));

        NetworkManagerNewApi.addToRequestQueue(req);
    }
}
