/*
 * Shows a read-only summary of a stored Order passed in the fragment arguments: the outward
 * journey always, the return journey only when the booking has one, each with its locators. The
 * MODE argument decides what the delete button does, and the buy-again button hands the same Order
 * back through CallbacksListener. Deleting a favourite route sends a DELETE request through the
 * shared Volley queue while a progress dialog blocks the screen, and reports the deleted Order to
 * the listener on success.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.gui.adapters.LocatorSummaryFavoriteRoutesAdapter;
import com.daltetra.trmedit.gui.components.CustomTextView;
import com.daltetra.trmedit.utils.AlertError;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.MyProgressDialog;
import com.daltetra.trmedit.utils.Settings;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;

public class BookingSummaryDelBuyAgainFragment extends Fragment {

    public static final String TAG = "BookingSummaryFavoriteRouteFragment";

    /**
     * Values for the MODE argument; only MODE_FAVORITE_ROUTE is compared against, and any other
     * value takes the saved-booking delete path.
     */
    public static final String MODE_FAVORITE_ROUTE = "__args_mode_favorite_route";
    public static final String MODE_SAVED_BOOKING = "__args_mode_saved_booking";
    public static final String MODE = "__args_mode";
    public static final String ARGS_FAVVORITE_LIST_POSITION = "__args_favorite_list_position";
    public static final String ARGS_FORM_BOOKING = "__args_form_booking";

    LinearLayout headerView;
    LinearLayout summaryContainer;
    CustomTextView buyButton;
    CustomTextView delButton;
    LinearLayout delNewButton;

    String mode;
    /**
     * List position read from the arguments; Bundle.getInt gives 0 when the key is absent.
     */
    public int position;
    Booking booking;
    Order order;
    List<Locator> locatorsOutwardsList, locatorsReturnList;

    private CallbacksListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_booking_summary_del_buyagain, container, false);

        // The arguments must hold a Serializable Order under ARGS_FORM_BOOKING; the booking, both
        // locator lists and the displayed journeys all come from it.
        mode = getArguments().getString(MODE);
        position = getArguments().getInt(ARGS_FAVVORITE_LIST_POSITION);

        order = (Order) getArguments().getSerializable(ARGS_FORM_BOOKING);

        booking = order.getBooking();

        locatorsOutwardsList = order.getLocators(Journey.Direction.OUTWARD);
        locatorsReturnList = order.getLocators(Journey.Direction.RETURN);

        Journey outwardJourney = booking.getJourney(Journey.Direction.OUTWARD);
        headerView = view.findViewById(R.id.booking_summary_header);
        summaryContainer = view.findViewById(R.id.booking_summary_buttonContainer);
        delNewButton = view.findViewById(R.id.booking_summary_del_new);

        delButton = view.findViewById(R.id.booking_summary_remove_button);
        // Each button is wired only when the inflated layout contains it, so layouts without a
        // remove or buy button still work.
        if(delButton!=null) {
            delButton.setOnClickListener(v -> {
                if (mode.equals(MODE_FAVORITE_ROUTE)){
                    deleteFavoriteRoute();
                }else{
                    deleteSavedBooking();
                }

            });
        }

        buyButton = view.findViewById(R.id.booking_summary_buy_again_button);
        if(buyButton!=null) {
            buyButton.setOnClickListener(v -> {
                // Buying again hands the unchanged Order to the listener, which must be set before
                // the user taps.
                listener.buyAgain(order);
            });
        }

        Viewholder viewholder = new Viewholder();
        viewholder.route = view.findViewById(R.id.booking_summary_departure_route);
        viewholder.date = view.findViewById(R.id.booking_summary_departure_date);
        viewholder.ship = view.findViewById(R.id.booking_summary_departure_ship);
        viewholder.locators = view.findViewById(R.id.booking_summary_deplocators_list);

        displayJourneyInfo(viewholder, outwardJourney, locatorsOutwardsList);

        // Return views stay in their layout state unless a return journey exists; when it does,
        // both the journey block and its locator list are shown and filled through a fresh
        // Viewholder.
        if(booking.hasJourney(Journey.Direction.RETURN)) {

            view.findViewById(R.id.booking_summary_return_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.booking_summary_retlocators_container).setVisibility(View.VISIBLE);

            Journey returnJourney = booking.getJourney(Journey.Direction.RETURN);
            viewholder = new Viewholder();
            viewholder.route = view.findViewById(R.id.booking_summary_return_route);
            viewholder.date = view.findViewById(R.id.booking_summary_return_date);
            viewholder.ship = view.findViewById(R.id.booking_summary_return_ship);
            viewholder.locators = view.findViewById(R.id.booking_summary_retlocators_list);

            displayJourneyInfo(viewholder, returnJourney, locatorsReturnList);
        }

        return view;
    }

    private void deleteFavoriteRoute(){
        MyProgressDialog progressDialog = new MyProgressDialog(getActivity());
        progressDialog.show();

        // The favourite route id from the booking is appended as a path segment to the delete
        // endpoint, with an empty JSON body.
        CustomJsonObjectRequest request =  new CustomJsonObjectRequest(Request.Method.DELETE,
                URLList.getUrlEndpointNewApi("/v1/User/DeleteFavoriteRoute").concat("/").concat(booking.getIdFavRoute()),
                new JSONObject(), (Response.Listener<JSONObject>) response -> {

            // The dialog is dismissed on both outcomes before anything else, so a failure never
            // leaves the screen blocked.
            progressDialog.dismiss();
            listener.onDeletedFavoriteRoute(order);


        }, error -> {
            progressDialog.dismiss();
            Settings.logDebug(CustomJsonObjectRequest.getStringErrorMessage(error));
            // Errors are logged with the request's message and the user sees only a generic
            // operation error.
            AlertError.showErrorMessage((AppCompatActivity) getActivity(), R.string.error_generic_operation, true);
        });

        NetworkManagerNewApi.addToRequestQueue(request);
    }

    private void deleteSavedBooking() {
    }


    /**
     * Auxiliar method to update components with journeys info.
     *
     * @param viewholder viewholder.
     * @param journey    Journey.
     * @param locators   Locators of the journey.
     */
    private void displayJourneyInfo(Viewholder viewholder, Journey journey, List<Locator> locators) {

        viewholder.route.setText(journey.getRoute().getDescription());

        // A departure time of 0 ms is treated as no date and shows a blank field; other times use
        // the pattern day/month/year - hour:minute in the default locale and time zone.
        if(journey.getSchedule().getDeparture().getTime() != 0)
            viewholder.date.setText(new SimpleDateFormat("dd'/'MM'/'yyyy' - 'HH':'mm").format(journey.getSchedule().getDeparture()));
        else
            viewholder.date.setText("");

        viewholder.ship.setText(journey.getShip().getName());

        // The locator list for this direction is shown in an expandable list through its own
        // adapter.
        LocatorSummaryFavoriteRoutesAdapter locatorSummaryAdapter = new LocatorSummaryFavoriteRoutesAdapter(getActivity(), locators);
        viewholder.locators.setAdapter(locatorSummaryAdapter);


    }

    /**
     * Retrieve callbacks listener.
     *
     * @return Callback listener.
     */
    public CallbacksListener getCallbacksListener() {
        return listener;
    }

    /**
     * Set listener for callbacks.
     *
     * @param listener Listener.
     */
    public void setCallbacksListener(CallbacksListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the four views for one journey direction so displayJourneyInfo can fill outward and
     * return blocks the same way.
     */
    private static class Viewholder {
        public TextView route;
        public TextView date;
        public TextView ship;
        public ExpandableListView locators;
    }

    /**
     * Callbacks.
     */
    public interface CallbacksListener {
        /**
         * Host contract: deletion and buy-again both hand over the whole Order rather than an id.
         */
        void onDeletedFavoriteRoute(Order order);
        void buyAgain(Order order);
        void onDeleteSavedBooking(Order order);
    }


}
