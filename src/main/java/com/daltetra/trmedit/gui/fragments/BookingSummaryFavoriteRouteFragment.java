/*
 * Shows a read-only summary of a stored booking, either a favourite route or a saved booking, and
 * lets the user delete it or buy it again. onCreateView reads the booking, the orders and the
 * locator lists from the fragment arguments. It fills the outward section and, when there is one,
 * the return section through displayJourneyInfo. The delete button picks a request by the mode
 * argument: a DELETE for a favourite route, or a POST listing locator codes for a saved booking.
 * Results go back to the host through CallbacksListener, which must be set with
 * setCallbacksListener before either button is pressed.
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
import com.android.volley.VolleyError;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.comm.suppliers.UserInfoSupplier;
import com.daltetra.trmedit.data.database.Realm.RealmManager;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.data.model.RecordedBooking;
import com.daltetra.trmedit.gui.adapters.LocatorSummaryFavoriteRoutesAdapter;
import com.daltetra.trmedit.gui.components.CustomTextView;
import com.daltetra.trmedit.utils.AlertError;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.MyProgressDialog;
import com.daltetra.trmedit.utils.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingSummaryFavoriteRouteFragment extends Fragment {
    public static final String TAG = BookingSummaryFavoriteRouteFragment.class.getSimpleName();

    /**
     * Locator lists shown under each journey; they come straight from the arguments and are handed
     * to the list adapters as they are.
     */
    List<Locator> locatorsOutwardsList;
    List<Locator> locatorsReturnList;
    /**
     * Present for favourite routes; when non-null the buy-again button treats the screen as a
     * favourite, otherwise it falls back to the orders of recordedBooking.
     */
    List<Order> orderList;
    RecordedBooking recordedBooking;
    Booking booking;
    /**
     * Expected to be ARGS_MODE_FAVORITE_ROUTE or ARGS_MODE_SAVED_BOOKING; it only decides which
     * delete request the delete button sends.
     */
    String mode;

    LinearLayout headerView;
    LinearLayout summaryContainer;

    LinearLayout delNewButton;

    CustomTextView delButton;
    CustomTextView buyButton;


    /**
     * Host callbacks, set from outside through setCallbacksListener rather than in onAttach; the
     * button handlers and the success callbacks call it directly.
     */
    private CallbacksListener listener;


    /**
     * Tells the host in buyAgainOrder which kind of source the orders came from.
     */
    public enum BuyType {FAVORITE, SAVED_BOOKNIG};

    public interface CallbacksListener {
        void onDeletedFavoriteRoute(Order order);
        void onDeleteSavedBooking(RecordedBooking recordedBooking);
        void buyAgainOrder(List<Order> orderList, BuyType buyType);
    }


    /* Arguments */
    public static final String ARGS_FORM_ORDER = "__args_form_order";
    public static final String ARGS_FORM_RECORDED_BOOKING = "__args_form_recorded_booking";
    public static final String ARGS_FORM_BOOKING = "__args_form_booking";
    public static final String ARGS_FORM_DEPARTURE_LOCATORS = "__args_form_departure_locators";
    public static final String ARGS_FORM_RETURN_LOCATORS = "__args_form_return_locators";
    public static final String ARGS_MODE = "__args_mode";
    public static final String ARGS_MODE_FAVORITE_ROUTE = "__args_mode_favorite_route";
    public static final String ARGS_MODE_SAVED_BOOKING = "__args_mode_saved_booking";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_booking_summary_favorite_route, container, false);

        // Every value is read from the arguments bundle; booking must be present because its
        // outward journey is read right away, while the other entries may be absent depending on
        // the mode.
        mode = getArguments().getString(ARGS_MODE);
        orderList = (List<Order>)getArguments().getSerializable(ARGS_FORM_ORDER);
        recordedBooking = (RecordedBooking) getArguments().getSerializable(ARGS_FORM_RECORDED_BOOKING);
        booking = (Booking) getArguments().getSerializable(ARGS_FORM_BOOKING);
        locatorsOutwardsList = (List<Locator>)getArguments().getSerializable(ARGS_FORM_DEPARTURE_LOCATORS);
        locatorsReturnList = (List<Locator>)getArguments().getSerializable(ARGS_FORM_RETURN_LOCATORS);


        Journey outwardJourney = booking.getJourney(Journey.Direction.OUTWARD);

        headerView = (LinearLayout) v.findViewById(R.id.booking_summary_header);
        summaryContainer = (LinearLayout) v.findViewById(R.id.booking_summary_buttonContainer);

        delNewButton = (LinearLayout) v.findViewById(R.id.booking_summary_del_new);

        /* Delete button */
        delButton = (CustomTextView) v.findViewById(R.id.booking_summary_remove_button);
        // The delete and buy buttons are optional in the layout, so their listeners are attached
        // only when the views are found.
        if (delButton != null)
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Equality against the two mode constants picks the request; any other mode
                    // value just logs and deletes nothing.
                    if (BookingSummaryFavoriteRouteFragment.this.mode.equals(ARGS_MODE_FAVORITE_ROUTE))
                        deleteFavoriteRoute();
                    else if (BookingSummaryFavoriteRouteFragment.this.mode.equals(ARGS_MODE_SAVED_BOOKING))
                        deleteSavedBooking();
                    else
                        Settings.logDebug(TAG + ", nothing to delete");
                }
            });

        /* Buy again */
        buyButton = (CustomTextView) v.findViewById(R.id.booking_summary_buy_again_button);
        if (buyButton != null)
            buyButton.setOnClickListener(new View.OnClickListener() {
                // The buy type depends on whether an order list was passed, not on mode: a
                // non-null orderList is bought as FAVORITE, otherwise all orders of
                // recordedBooking are bought as SAVED_BOOKNIG.
                @Override
                public void onClick(View v) {
                    // Para los saved bookings recuperamos todas las orders
                    if (orderList != null)
                        listener.buyAgainOrder(orderList, BuyType.FAVORITE);
                    else
                        listener.buyAgainOrder(recordedBooking.getOrders(), BuyType.SAVED_BOOKNIG);
                }
            });

        /* Departure */
        ViewHolder vhDep = new ViewHolder();
        vhDep.route = (TextView)v.findViewById(R.id.booking_summary_departure_route);
        vhDep.date = (TextView)v.findViewById(R.id.booking_summary_departure_date);
        vhDep.ship = (TextView)v.findViewById(R.id.booking_summary_departure_ship);
        vhDep.locators = (ExpandableListView)v.findViewById(R.id.booking_summary_deplocators_list);

        // The outward section is always filled, using the outward journey and
        // locatorsOutwardsList.
        displayJourneyInfo(vhDep, outwardJourney, locatorsOutwardsList);

        /* Return */
        if (booking.hasJourney(Journey.Direction.RETURN)) {
            v.findViewById(R.id.booking_summary_return_container).setVisibility(View.VISIBLE);
            v.findViewById(R.id.booking_summary_retlocators_container).setVisibility(View.VISIBLE);

            Journey returnJourney = booking.getJourney(Journey.Direction.RETURN);

            ViewHolder vhRet= new ViewHolder();
            vhRet.route = (TextView)v.findViewById(R.id.booking_summary_return_route);
            vhRet.date = (TextView)v.findViewById(R.id.booking_summary_return_date);
            vhRet.ship = (TextView)v.findViewById(R.id.booking_summary_return_ship);
            vhRet.locators = (ExpandableListView)v.findViewById(R.id.booking_summary_retlocators_list);

            displayJourneyInfo(vhRet, returnJourney, locatorsReturnList);
        }

        return v;
    }


    /**
     * Returns true only when RealmManager reports stored booking data for the code of every
     * outward and return locator of every order; it stops at the first missing one, and an empty
     * order list yields true.
     */
    private boolean existBookinData(List<Order> orderList) {
        for (Order order : orderList) {
            for (Locator locator : order.getLocators(Journey.Direction.OUTWARD)) {
                if (!RealmManager.existBookingData(locator.getCode())) {
                    return false;
                }
            }

            for (Locator locator : order.getLocators(Journey.Direction.RETURN)) {
                if (!RealmManager.existBookingData(locator.getCode())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Deletes a favourite route on the server; a progress dialog covers the request and is
     * dismissed on both success and error.
     */
    private void deleteFavoriteRoute() {
        final MyProgressDialog pg = new MyProgressDialog(getActivity());
        pg.show();

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pg.dismiss();

                // On success the host gets the first order of orderList, so in favourite-route
                // mode that list must hold at least one order.
                listener.onDeletedFavoriteRoute(orderList.get(0));

            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pg.dismiss();

                Settings.logDebug(CustomJsonObjectRequest.getStringErrorMessage(error));

                // Show error
                AlertError.showErrorMessage((AppCompatActivity)getActivity(), R.string.error_generic_operation, true);
            }
        };

        // The route id goes in the path, giving the endpoint followed by "/" and
        // booking.getIdFavRoute(); the request body is an empty JSON object.
        String url = URLList.getUrlEndpointNewApi("/v1/User/DeleteFavoriteRoute").concat("/").concat(booking.getIdFavRoute());

        CustomJsonObjectRequest jsonObjectRequest = new CustomJsonObjectRequest(Request.Method.DELETE, url, new JSONObject(), success, error);

        NetworkManagerNewApi.addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Deletes a saved booking on the server by sending the codes of all its locators, then removes
     * it locally through UserInfoSupplier, and only after that tells the host.
     */
    private void deleteSavedBooking() {

        List<Locator> locatorsOutward = new ArrayList<>();
        List<Locator> locatorsReturn = new ArrayList<>();

        for (Order order : recordedBooking.getOrders()) {
            // Outward locators are added for every order, while return locators are added only
            // when the order gives a non-null list for that direction.
            locatorsOutward.addAll(order.getLocators(Journey.Direction.OUTWARD));
            if (order.getLocators(Journey.Direction.RETURN) != null)
                locatorsReturn.addAll(order.getLocators(Journey.Direction.RETURN));
        }

        // The HashSet merges both directions, so locators equal under Locator's equals and
        // hashCode are sent once; two orders sharing one locator give a single code. The set's
        // iteration order, and so the array order, need not match insertion order.
        HashSet hashset = new HashSet();
        hashset.addAll(locatorsOutward);
        if (!locatorsReturn.isEmpty())
            hashset.addAll(locatorsReturn);

        JSONArray jsLocators = new JSONArray();

        for (Locator locator : (HashSet<Locator>)hashset) {
            jsLocators.put(locator.getCode());
        }

        JSONObject jsData = new JSONObject();

        // The body becomes {"Bookings": [codes]}; a JSONException here aborts the delete before
        // any request is sent.
        try {
            jsData.put("Bookings", jsLocators);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {


                // The server delete has succeeded; the local removal runs next and the host is
                // notified only from its success callback.
                UserInfoSupplier.removeSavedBooking(recordedBooking, new BaseCommListener() {
                    @Override
                    public void onCommSuccess(Object sender) {
                        listener.onDeleteSavedBooking(recordedBooking);
                    }
                });

            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is logged and shown as a generic operation error; the recorded
                // booking is left in place.
                Settings.logDebug(CustomJsonObjectRequest.getStringErrorMessage(error));

                // Show error
                AlertError.showErrorMessage((AppCompatActivity)getActivity(), R.string.error_generic_operation, true);
            }
        };

        String url = URLList.getUrlEndpointNewApi("/v1/User/DeleteBooking");

        CustomJsonObjectRequest jsonObjectRequest = new CustomJsonObjectRequest(Request.Method.POST, url, jsData, success, error);

        NetworkManagerNewApi.addToRequestQueue(jsonObjectRequest);
    }


    private static class ViewHolder {
        public TextView route;
        public TextView date;
        public TextView ship;
        public ExpandableListView locators;
    }

    /**
     * Fills one journey section with the route description, the departure date, the ship name and
     * an adapter over the given locators.
     */
    private void displayJourneyInfo(ViewHolder holder, Journey journey, List<Locator> list) {
        holder.route.setText(journey.getRoute().getDescription());

        // Por si no hay fecha aún
        if (journey.getSchedule().getDeparture().getTime() != 0 )
            holder.date.setText(new SimpleDateFormat("dd'/'MM'/'yyyy' - 'HH':'mm").format(journey.getSchedule().getDeparture()));
        else
            holder.date.setText("");

        holder.ship.setText(journey.getShip().getName());
        // A new adapter is created on each call, built over the list that came in through the
        // arguments.
        holder.locators.setAdapter(new LocatorSummaryFavoriteRoutesAdapter(getActivity(), list));
    }



    public CallbacksListener getCallbacksListener() {
        return listener;
    }

    /**
     * Supplies the host used by the button handlers and request callbacks; the fragment does not
     * take it from the attached context.
     */
    public void setCallbacksListener(CallbacksListener l) {
        listener = l;
    }
}
