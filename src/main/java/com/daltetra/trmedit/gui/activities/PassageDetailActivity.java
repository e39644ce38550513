/*
 * Collects passenger, vehicle and contact details for a booking and takes it through payment to
 * the booking summary. onCreate fills the booking's passage with passengers from an optional
 * favorite-route extra, adds blank passengers up to the count for each type, titles the vehicles,
 * and then loads the contact form fragment, whose callbacks come back here. Editing a passenger or
 * vehicle opens a form activity for result, and the result is copied into the remembered selected
 * object; insurance and payment gateway results also come back through onActivityResult.
 * Continuing simulates the booking and opens the payment gateway. On success it chains server
 * calls that save the payment result, the ancillaries and the resident check before the summary
 * opens.
 */
package com.daltetra.trmedit.gui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.CommListener;
import com.daltetra.trmedit.comm.OverrideResponseListener;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.comm.suppliers.BookingSupplier;
import com.daltetra.trmedit.comm.suppliers.FavoriteRouteDataSupplier;
import com.daltetra.trmedit.comm.suppliers.UserInfoSupplier;
import com.daltetra.trmedit.comm.suppliers.UtilsSupplier;
import com.daltetra.trmedit.data.model.Accommodation;
import com.daltetra.trmedit.data.model.Advantage;
import com.daltetra.trmedit.data.model.ContactPerson;
import com.daltetra.trmedit.data.model.CreateBookinCall;
import com.daltetra.trmedit.data.model.Distribution;
import com.daltetra.trmedit.data.model.FormObject;
import com.daltetra.trmedit.data.model.Group;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.TPVParams;
import com.daltetra.trmedit.data.model.Ticket;
import com.daltetra.trmedit.data.model.User;
import com.daltetra.trmedit.data.model.Vehicle;
import com.daltetra.trmedit.gui.fragments.ContactInfoFormContactData;
import com.daltetra.trmedit.gui.fragments.FormContactInfoFragment;
import com.daltetra.trmedit.gui.fragments.LoginDialogFragment;
import com.daltetra.trmedit.gui.fragments.RegistrationDialogFragment;
import com.daltetra.trmedit.gui.fragments.WebViewFragment;
import com.daltetra.trmedit.utils.AnalyticsManager;
import com.daltetra.trmedit.utils.BasicNameValuePair;
import com.daltetra.trmedit.utils.CollectionUtils;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.MyProgressDialog;
import com.daltetra.trmedit.utils.Session;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;
import com.daltetra.trmedit.utils.salesforce.SalesforceTagsManager;
import com.salesforce.marketingcloud.MarketingCloudSdk;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassageDetailActivity extends PaymentBreakdownActivity
        implements FormContactInfoFragment.CallbacksListener,
        ContactInfoFormContactData.CallbacksListener,
        LoginDialogFragment.CallbacksListener,
        RegistrationDialogFragment.CallbacksListener {
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them, and
     * REQUEST_INSURANCE is also kept in the requestCode field so that updateBooking knows an
     * insurance choice is pending.
     */
    private static final int REQUEST_PASSENGER = 100;
    private static final int REQUEST_VEHICLE = 110;
    private static final int REQUEST_PAYMENT_GATEWAY = 120;
    private static final int REQUEST_INSURANCE = 230;


    /**
     * The contact form fragment that loadFormContactInfoFragment creates; most callbacks and
     * result handlers call into it, so they expect onCreate to have run first.
     */
    private FormContactInfoFragment fragment;
    /**
     * Set by onFormObjectSelected and read back in onActivityResult, where the edited passenger or
     * vehicle is copied into it with getContents.
     */
    private FormObject selectedObject;
    /**
     * Filled only when saveTPVResults succeeds; openBookingSummary and createBooking read it, so
     * they must run after that assignment.
     */
    private Order order;
    private DrawerLayout drawer;
    /**
     * Starts true, is replaced by onPrivacyAuthorizationChanged, and is sent with the payment
     * results in saveTPVResults.
     */
    private boolean userAuthorizationPrivacy = true;
    /**
     * The latest insurance choice; updateBooking copies it into the booking only once requestCode
     * equals REQUEST_INSURANCE.
     */
    private boolean selectedAcceptance = false;
    /**
     * Kept apart from the onActivityResult parameter of the same name, which is why that method
     * writes this.requestCode.
     */
    private int requestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Cargo el drawer

        drawer = (DrawerLayout) findViewById(R.id.price_drawer_drawer);

        // Favorite-route passengers grouped by type; all three lists are created up front so the
        // add and get calls below find a list for ADULT, CHILD and BABY.
        HashMap<Passenger.Type, List<Passenger>> favPassengers = new HashMap<>();

        favPassengers.put(Passenger.Type.ADULT, new ArrayList<Passenger>());
        favPassengers.put(Passenger.Type.CHILD, new ArrayList<Passenger>());
        favPassengers.put(Passenger.Type.BABY, new ArrayList<Passenger>());

        // The extra holds a list of orders; only their outward locators are walked, and each
        // passenger of each accommodation is filed under its own type.
        if(getIntent().hasExtra("__extra_favorite_route")){
            orderListFavoriteRoute = (List<Order>) getIntent().getSerializableExtra("__extra_favorite_route");
            for(Order o : orderListFavoriteRoute){
                List<Locator> locators = o.getLocators(Journey.Direction.OUTWARD);
                for (Locator locator : locators) {
                    for (Ticket tiket : locator.getTickets()) {
                        for (Accommodation accommodation : tiket.getDistribution().getAccommodations()) {
                            for (Passenger passenger : accommodation.getOccupation().getPassage().getPassengers()) {
                                favPassengers.get(passenger.getType()).add(passenger);
                            }
                        }
                    }
                }
            }
            // Only the first order of the list supplies the contact person, and only when its
            // booking has an occupation.
            if(orderListFavoriteRoute.get(0).getBooking().getOccupation() != null)
                booking.setContactPerson(orderListFavoriteRoute.get(0).getBooking().getContactPerson(), false);
        } else {
            // Cleared when there is no extra, so the inherited field does not keep an earlier
            // list.
            orderListFavoriteRoute = null;
        }

        //Completo el resto de pasajeros necesarios
        String numberFormat = "";
        // For each type with a requested count, favorite passengers are used first and blank ones
        // fill the rest. For example, with 2 adults requested and 1 favorite adult, the first loop
        // adds the favorite (titled with index 1 if it has no name) and the second loop adds a new
        // adult titled with String.format(numberFormat, 2).
        for (Passenger.Type type : Passenger.Type.values()) {
            if (booking.getPassengerCount(type) > 0) {
                switch (type) {
                    case ADULT:
                        numberFormat = getString(R.string.passenger_details_adult_id);
                        break;
                    case CHILD:
                        numberFormat = getString(R.string.passenger_details_child_id);
                        break;
                    case BABY:
                        numberFormat = getString(R.string.passenger_details_baby_id);
                        break;
                }
                int passengerCount = booking.getPassengerCount(type);
                int i;
                // Stops at the smaller of the requested count and the number of favorites, so
                // extra favorites of a type are dropped.
                for (i = 0; i < passengerCount && i < favPassengers.get(type).size(); ++i) {
                    if(StringUtils.isEmpty(favPassengers.get(type).get(i).getName())){
                        favPassengers.get(type).get(i).setFormTitle(String.format(numberFormat, i + 1));
                    }
                    booking.getOccupation().getPassage().addPassenger(favPassengers.get(type).get(i));
                }

                // Carries on from where the favorites loop stopped, so form title numbers continue
                // without a gap.
                for (; i < passengerCount; ++i) {
                    Passenger passenger = new Passenger();
                    passenger.setType(type);
                    passenger.setFormTitle(String.format(numberFormat, i + 1));
                    // New passengers take the booking's current family and resident advantages;
                    // onResidentAdvantageUpdated changes the resident zone later if the advantage
                    // changes.
                    passenger.setHasExtendedFamilyAdvantage(booking.hasFamilyAdvantage());
                    if (booking.hasResidentAdvantage()) {
                        passenger.setResidentZone(booking.getResidentZone());
                    }
                    booking.getOccupation().getPassage().addPassenger(passenger);
                }
            }
        }

        setActionBarTitle(R.string.action_bar_title_passage_details);
        //Completo el número de vehículos necesario
        String format;
        // Vehicles are numbered from 1 in list order; an empty or null vehicle list leaves no
        // titles set.
        int id = 1;
        if (!CollectionUtils.isEmpty(booking.getVehicles())) {
            format = getString(R.string.vehicle_details_id);
            for (Vehicle vehicle : booking.getVehicles()) {
                vehicle.setFormTitle(String.format(format, id++));
            }
        }


        loadFormContactInfoFragment();
    }

    /**
     * Replaces the content container with a new contact form built from the booking and its
     * contact person, and records it in the back stack under the same name as its tag. It then
     * sets the back button to finish the activity, sets the right button to open or close the
     * price drawer on the right edge, and starts the base price fetch.
     */
    private void loadFormContactInfoFragment() {
        fragment = new FormContactInfoFragment();
        fragment.setFormContactInfoListener(this);
        Bundle arguments = new Bundle();
        arguments.putSerializable("__args_form_booking", booking);
        arguments.putSerializable("__args_form_object", booking.getContactPerson());
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.price_drawer_content_container, fragment, "FormContactInfoFragment")
                .addToBackStack("FormContactInfoFragment")
                .commit();
        // Called right after the commit so the form does not show its loading state while it is
        // idle.
        fragment.hideLoadingMessage(false);

        setActionBarView(
                ActionBarPosition.LEFT,
                R.layout.action_bar_back,
                new ActionBarHandler() {
                    @Override
                    public void handleClick(View v) {
                        finish();
                    }
                }
        );

        setActionBarView(
                ActionBarPosition.RIGHT,
                R.layout.action_bar_price_summary,
                view -> {
                    if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                        drawer.closeDrawer(Gravity.RIGHT);
                    } else {
                        drawer.openDrawer(Gravity.RIGHT);
                    }
                }
        );

        setupActionBarViews();

        // Starts the chained price requests; the progress dialog stays up until the upselling step
        // ends or either request fails.
        updateBasePrice();
        super.enableRightView(true);
    }

    @Override
    public void onBackPressed() {
        // On the contact form, finish is requested, but the code still goes on to pop the back
        // stack below.
        if (getCurrentFragmentTag().equals("FormContactInfoFragment")) finish();

        super.onBackPressed();
        // After the pop, if the contact form tag is on top again, the back and drawer buttons
        // taken over by onEditPersonalData are put back and the breakdown is refreshed.
        switch (getCurrentFragmentTag()) {
            case "FormContactInfoFragment":

                //Add action bar
                setActionBarView(
                        ActionBarPosition.LEFT,
                        R.layout.action_bar_back,
                        new ActionBarHandler() {
                            @Override
                            public void handleClick(View v) {
                                finish();
                            }
                        }
                );

                setActionBarView(
                        ActionBarPosition.RIGHT,
                        R.layout.action_bar_price_summary,
                        view -> {
                            if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                                drawer.closeDrawer(Gravity.RIGHT);
                            } else {
                                drawer.openDrawer(Gravity.RIGHT);
                            }
                        }
                );

                setupActionBarViews();

                updateBreakdown();

                super.enableRightView(true);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the soft keyboard only when a view has focus, since getCurrentFocus supplies the
        // window token.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // Shows a payment error deferred by onActivityResult; onActivityResult runs before
        // onResume on return, and the flag is cleared so the message appears once.
        if(showError){
            showErrorMessage(R.string.error_payment_gateway);
            showError = false;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Insurance counts as accepted only on RESULT_OK; cancelling the conditions screen or any
        // other result counts as declined.
        if(requestCode == REQUEST_INSURANCE) {
            selectedAcceptance = (resultCode == RESULT_OK);
            this.requestCode = REQUEST_INSURANCE;
            if(fragment != null) fragment.setInsuranceAccepted(selectedAcceptance);
            updateBreakdown();
        }else if(requestCode == REQUEST_PAYMENT_GATEWAY) {
            // A null intent only puts back the back button and hides the loading state without an
            // error. A non-OK result with data sets showError, so onResume reports it.
            if(data != null) {
                String url = data.getStringExtra("__EXTRA_URL");
                TPVParams tpvParams = (TPVParams) data.getSerializableExtra("__EXTRA_TPV_PARAMS");
                if (resultCode == RESULT_OK) {
                    // Sends analytics step "5" before the success chain; step "4" is sent after
                    // simulation and step "6" when the summary opens.
                    AnalyticsManager.sendEventBooking(this, booking, "5");
                    fragment.showLoadingMessage(R.string.loading_booking_confirmation, false);
                    finishBookingSuccess(url, tpvParams);
                } else {
                    setActionBarView(
                            ActionBarPosition.LEFT,
                            R.layout.action_bar_back,
                            view -> finish()
                    );
                    fragment.hideLoadingMessage(false);
                    showError = true;
                }
            } else {
                setActionBarView(
                        ActionBarPosition.LEFT,
                        R.layout.action_bar_back,
                        view -> finish()
                );
                fragment.hideLoadingMessage(false);
            }
        }else if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PASSENGER) {
                // The form activity returns its edited object under the same key for both
                // passengers and vehicles, and getContents copies it into the object that was
                // selected.
                Passenger passenger = (Passenger) data.getSerializableExtra("__EXTRA_FORM_RESULT");
                selectedObject.getContents(passenger);
                fragment.updatePassageList(booking);
                FavoriteRouteDataSupplier.alias = null;
                fragment.disableFavStart();
            } else if (requestCode == REQUEST_VEHICLE) {
                Vehicle vehicle = (Vehicle) data.getSerializableExtra("__EXTRA_FORM_RESULT");
                selectedObject.getContents(vehicle);
                fragment.updateVehicleList(booking);
                FavoriteRouteDataSupplier.alias = null;
                fragment.disableFavStart();

            }
            fragment.disableFavStart();
        }

    }

    /**
     * Hook inherited from the parent activity; before any insurance choice is made, requestCode is
     * 0 and the booking's insurance flag is left alone.
     */
    @Override
    protected void updateBooking() {
        if(requestCode == REQUEST_INSURANCE){
            booking.setHasInsurance(selectedAcceptance);
        }
    }

    @Override
    public void onContactIsPassenger() {
        booking.setContactPerson(fragment.getFormObject(), true);
        fragment.updatePassageList(booking);
    }

    @Override
    public void onCopyProfileonPassenger() {
        copyProfileToPassenger();
    }

    /**
     * Copies the logged-in user's profile into the first passenger and writes it back at index 0,
     * so the booking needs at least one passenger. Municipality and the large family document are
     * copied only when the matching advantage is on; with no user, nothing changes.
     */
    public void copyProfileToPassenger(){
        User user = Session.getCurrentUser();
        if (user != null) {
            Passenger passenger = booking.getPassengerList().get(0);
            passenger.setName(user.getName());//Campo a copiar
            passenger.setFirstSurname(user.getFirstSurname());
            passenger.setSecondSurname(user.getSecondSurname());
            passenger.setHasOnlyFirstName(user.hasOnlyFirstName());
            passenger.setIdentificationCard(user.getIdentificationCard());
            passenger.setGender(user.getGender());
            passenger.setBirthDate(user.getBirthDate());
            passenger.setNationality(user.getNationality());
            if (booking.hasResidentAdvantage()) passenger.setMunicipality(user.getMunicipality());//Campo a copiar si tiene ventaja residente;
            if (booking.hasFamilyAdvantage()) passenger.setExtendedFamilyDocument(user.getDocumentNumberLargeFamily());//Campo a copiar si tiene ventaja familia numerosa

            booking.getOccupation().getPassage().setPassenger(passenger, 0);
            fragment.updatePassageList(booking);
        }
    }

    @Override
    public void onFormObjectSelected(FormObject selectedObject) {
        this.selectedObject = selectedObject;
        if (selectedObject instanceof Passenger) {
            Intent intent = new Intent(this, FormPassengerActivity.class);
            intent.putExtra("__EXTRA_FORM_OBJECT", (Passenger) selectedObject);
            intent.putExtra("__EXTRA_FORM_BOOKING", booking);
            startActivityForResult(intent, REQUEST_PASSENGER);
        } else if (selectedObject instanceof Vehicle) {
            Intent intent = new Intent(this, FormVehicleActivity.class);
            intent.putExtra("__EXTRA_FORM_OBJECT", (Vehicle) selectedObject);
            startActivityForResult(intent, REQUEST_VEHICLE);
        }
    }

    @Override
    public void onContactInfoUpdated(ContactPerson contactPerson) {
        booking.setContactPerson(contactPerson, false);
    }

    @Override
    public void onFormError(int messageId) {
        showErrorMessage(messageId);
    }

    @Override
    public void onDisclaimerInfoRequested() {
        WebViewFragment
                .newInstanceURL(UtilsSupplier.getDisclaimerInfoURL())
                .show(getSupportFragmentManager(), "__WEB_VIEW_ACTIVITY");
    }

    @Override
    public void onMobilePhoneInfoRequested() {
        WebViewFragment
                .newInstanceHTML(getString(R.string.info_mobile_phone))
                .show(getSupportFragmentManager(), "__WEB_VIEW_ACTIVITY");
    }

    @Override
    public void onContinuePressed() {
        fragment.disableFavStart();
        setActionBarView(ActionBarPosition.LEFT, null, null);
        fragment.showLoadingMessage(R.string.loading_payment_gateway, true);

        // The passengers are distributed over the booking before the simulation, so the request
        // sees the final allocation.
        booking.distributePassage();
        // Keeps the activity for the analytics call inside the anonymous listener, where this
        // refers to the listener.
        final PassageDetailActivity activity = this;

        BookingSupplier.simulateBooking(
                booking,
                new BaseCommListener() {
                    @Override
                    public void onCommError(int errorCode, String errorMessage) {
                        setActionBarView(
                                ActionBarPosition.LEFT,
                                R.layout.action_bar_back,
                                view -> finish()
                        );
                        fragment.hideLoadingMessage(true);
                        // Code -1024 maps to the payment gateway message and -1 to the generic
                        // message; any other code shows the server's own errorMessage text.
                        if (errorCode == -1024) { // ERROR EN EL PAGO
                            showErrorMessage(R.string.error_payment_gateway);
                        } else if (errorCode == -1) { // ERROR GENERICO
                            showErrorMessage(R.string.error_generic_operation);
                        } else { // ERROR ENVIADO
                            showErrorMessage(errorMessage);
                        }

                    }

                    @Override
                    public void onCommSuccess(Object result) {

                        AnalyticsManager.sendEventBooking(activity, booking, "4");

                        // The gateway result comes back in onActivityResult under
                        // REQUEST_PAYMENT_GATEWAY.
                        Intent intent = new Intent(PassageDetailActivity.this, PaymentGatewayActivity.class);
                        intent.putExtra("__extra_booking", booking);
                        startActivityForResult(intent, REQUEST_PAYMENT_GATEWAY);
                    }
                }
        );
    }

    /**
     * Splits the query of a URL into name and value pairs at '&' and then at the first '='. For
     * example, "?a=1&b=&c=x=y" gives (a,1), (b,"") and (c,"x=y"). An empty URL, a URL with no
     * query or a malformed URL gives an empty mutable list, which callers then append to.
     */
    protected static List<BasicNameValuePair> getURLParams(String ur){
        if(StringUtils.isEmpty(ur)) return new ArrayList<>();
        try {
            // The query is checked for emptiness first, because the tokenizer loop below calls
            // nextToken before hasMoreTokens.
            if(StringUtils.isEmpty(new URL(ur).getQuery())) return new ArrayList<>();
            StringTokenizer tokenizer = new StringTokenizer(new URL(ur).getQuery(), "&");
            List<BasicNameValuePair> params = new ArrayList<>();
            int idx;
            do {
                String token = tokenizer.nextToken();
                idx = token.indexOf('=');
                // A trailing '=' means an empty value; otherwise the value is everything after the
                // first '=', found by pre-incrementing idx past it.
                if (idx == token.length() - 1) {
                    params.add(new BasicNameValuePair(
                            token.substring(0, idx),
                            ""
                    ));
                } else {
                    params.add(new BasicNameValuePair(
                            token.substring(0, idx),
                            token.substring(++idx)
                    ));
                }
            } while (tokenizer.hasMoreTokens());
            return params;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Adds the gateway order number as Ds_Order to the parsed gateway parameters, records the
     * purchase tags, and then gets the marketing SDK asynchronously. The SDK's device id continues
     * the flow in finishBookingSuccesWithCarnivalTags.
     */
    private void finishBookingSuccess(String url, TPVParams params) {
        List<BasicNameValuePair> urlParams = getURLParams(url);
        urlParams.add(new BasicNameValuePair("Ds_Order", params.getOrderNumber()));

        SalesforceTagsManager.addTagStaticFinishBuy(booking);
        SalesforceTagsManager.addTagVariable(booking, "compra");

        MarketingCloudSdk.requestSdk(
                sdk -> finishBookingSuccesWithCarnivalTags(
                        urlParams,
                        params,
                        sdk.getRegistrationManager().getDeviceId())
        );
    }

    /**
     * Saves the payment results with the current user's id, the device id and the privacy consent.
     * On success it stores the returned order, stamps it with the gateway order number, and then
     * saves the ancillaries and checks the resident condition one after the other. Only after the
     * last step does it disable the promotion code, open the summary and register the booking.
     */
    private void finishBookingSuccesWithCarnivalTags(
            List<BasicNameValuePair> urlParams,
            TPVParams params,
            String deviceId) {
        final String id = Session.getCurrentUser().getId();
        BookingSupplier.saveTPVResults(
                booking,
                urlParams,
                id,
                deviceId,
                userAuthorizationPrivacy,
                new BaseCommListener() {
                    @Override
                    public void onCommSuccess(Object result) {
                        order = (Order) result;
                        order.setNumber(params.getOrderNumber());
                        BookingSupplier.saveAncillariesSale(order, new OverrideResponseListener() {
                            @Override
                            protected void overrideResponse() {
                                BookingSupplier.checkResidentCondition(order, new OverrideResponseListener() {
                                    @Override
                                    protected void overrideResponse() {
                                        // The promotion code call uses an empty listener, so its
                                        // outcome does not hold up the summary.
                                        BookingSupplier.disablePromotionCode(booking, new BaseCommListener());
                                        openBookingSummary();
                                        createBooking();
                                    }
                                });
                            }
                        });

                    }

                    @Override
                    public void onCommError(int errorCode, String errorMessage) {
                        // On failure, the back button and the form come back with the payment
                        // gateway error.
                        setActionBarView(
                                ActionBarPosition.LEFT,
                                R.layout.action_bar_back,
                                view -> finish()
                        );
                        fragment.hideLoadingMessage(true);
                        showErrorMessage(R.string.error_payment_gateway);
                    }
                }
        );
    }
    /**
     * Holds the same closing steps as the innermost step of the success chain: disable the
     * promotion code, open the summary and register the booking; a failure puts back the back
     * button and shows the payment error.
     */
    private CommListener completeProcessListener = new BaseCommListener() {
        @Override
        public void onCommSuccess(Object result) {
            BookingSupplier.disablePromotionCode(booking, new BaseCommListener());
            openBookingSummary();
            createBooking();
        }

        @Override
        public void onCommError(int errorCode, String errorMessage) {
            setActionBarView(
                    ActionBarPosition.LEFT,
                    R.layout.action_bar_back,
                    view -> finish()
            );
            fragment.hideLoadingMessage(true);
            showErrorMessage(R.string.error_payment_gateway);
        }
    };

    /**
     * Reports a failed payment with the gateway parameters plus Ds_Order; both callbacks are
     * empty, so the result does not affect the screen.
     */
    private void finishBookingFailure(String url, TPVParams params) {
        List<BasicNameValuePair> urlParams = getURLParams(url);
        urlParams.add(
                new BasicNameValuePair("Ds_Order", params.getOrderNumber()));

        BookingSupplier.saveTPVFailure(urlParams, new BaseCommListener(){
            @Override
            public void onCommSuccess(Object result) {
            }
            @Override
            public void onCommError(int errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Sends analytics step "6", stores the order locally, and opens the summary with both the
     * booking and the order.
     */
    private void openBookingSummary() {
        AnalyticsManager.sendEventBooking(this, booking, "6");
        UserInfoSupplier.storeOrder(order, null);
        Intent intent = new Intent(this, BookingSummaryActivity.class);
        intent.putExtra("__extra_booking", booking);
        intent.putExtra("__EXTRA_DEPARTURE_LOCATORS", order);
        startActivity(intent);
    }

    /**
     * Set when the gateway returns a non-OK result with data, and used and cleared in onResume.
     */
    private boolean showError = false;

    /**
     * Registers each outward locator of the saved order with the user endpoint. The departure time
     * comes from the return journey if there is one, or else from the outward journey, and stays 0
     * if neither exists. The response is ignored and errors are only logged at debug level.
     */
    private void createBooking(){
        List<CreateBookinCall> bookinCalls = new ArrayList<>();
        Long departureDate = 0L;
        Journey jp = booking.getJourney(Journey.Direction.RETURN);
        if (jp != null){
            departureDate = jp.getSchedule().getLongDeparture();
        }else {
            jp = booking.getJourney(Journey.Direction.OUTWARD);
            if (jp != null) {
                departureDate = jp.getSchedule().getLongDeparture();
            }
        }
        try {
            JSONArray json = new JSONArray();
            List<Locator> locators = order.getLocators(Journey.Direction.OUTWARD);
            for (Locator l : locators) {
                // Each locator becomes one entry with fixed true and false flags and the shared
                // departure time; all entries go under the "Bookings" key.
                CreateBookinCall aux = new CreateBookinCall(l.getCode(), true, false, departureDate);
                json.put(aux.toJSONObject());
            }

            JSONObject jsonCall = new JSONObject();
            jsonCall.put("Bookings", json);
            NetworkManagerNewApi.addToRequestQueue(
                    new CustomJsonObjectRequest(
                            URLList.getUrlEndpointNewApi("/v1/User/CreateBooking"),
                            jsonCall,
                            (Response.Listener<JSONObject>) response -> {},
                            error -> Settings.logDebug(CustomJsonObjectRequest.getStringErrorMessage(error))
                    )
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onPrivacyAuthorizationChanged(boolean userAuthorization) {
        // Read only when the payment results are saved, so a change made after that point has no
        // effect on that call.
        userAuthorizationPrivacy = userAuthorization;
    }

    /**
     * Opens the contact data editor on top of the contact form. It uses add rather than replace,
     * so the form stays underneath and a back press shows it again.
     */
    @Override
    public void onEditPersonalData(ContactPerson contactPerson, boolean contactPerson1) {
        //Cambio el action bar y arranco el nuevo fragment

        booking.setContactPerson(contactPerson, contactPerson1);

        ContactInfoFormContactData contactInfoFormContactData = new ContactInfoFormContactData();
        contactInfoFormContactData.setFormContactInfoListener(this);
        Bundle arguments = new Bundle();
        arguments.putSerializable("__args_form_booking", booking);
        arguments.putSerializable("__args_form_object", booking.getContactPerson());
        contactInfoFormContactData.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.price_drawer_content_container, contactInfoFormContactData, "FormContactInfoFragment")
                .addToBackStack("ContactInfoFormContactData")
                .commit();

        //Cargo el action bar necesario

        setActionBarView(
                ActionBarPosition.LEFT,
                R.layout.action_bar_back,
                view -> onBackPressed()
        );

        // Save runs the editor's own form check, and the inherited right view is disabled while
        // the editor is open.
        setActionBarView(
                ActionBarPosition.RIGHT,
                R.layout.action_bar_save,
                view -> contactInfoFormContactData.checkForm()
        );

        super.enableRightView(false);
    }

    @Override
    public void onExitContactData(ContactPerson contactPerson) {
        onBackPressed();
        FormContactInfoFragment cf = (FormContactInfoFragment) getCurrentFragment();
        cf.getFormObject().getContents(contactPerson);
        cf.displayFormObjectPublic();
        FavoriteRouteDataSupplier.alias = null;
        cf.disableFavStart();
    }

    /**
     * Copies the contact fields into the session user and posts the whole user to the profile
     * endpoint. Session.setCurrentUser runs only on a successful response, and a JSONException
     * from building the body is printed only in debug mode.
     */
    private void updateProfile(ContactPerson person) {
        try {
            User user = Session.getCurrentUser();
            user.setName(person.getName());
            user.setFirstSurname(person.getFirstSurname());
            user.setSecondSurname(person.getSecondSurname());
            user.setHasOnlyFirstName(person.hasOnlyFirstName());
            user.setPhoneNumber(person.getMobilePhone());
            user.setPostalCode(person.getPostCode());

            NetworkManagerNewApi.addToRequestQueue(
                    new CustomJsonObjectRequest(
                            URLList.getUrlEndpointNewApi("/v1/User/CreateProfile"),
                            user.toJSONObject(),
                            (Response.Listener<JSONObject>) response -> {
                                Settings.logDebug("Profile updated with contact data");
                                Session.setCurrentUser(user);
                            },
                            error -> {
                                Settings.logDebug("Error updating profile with contact data");
                                Settings.logDebug(CustomJsonObjectRequest.getStringErrorMessage(error));
                            }
                    )
            );
        } catch (JSONException e) {
            if (Settings.isDebugMode()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-reads the login state, runs the fragment's onResume again, and redisplays its form object
     * so data from the newly logged-in user shows.
     */
    @Override
    public void onLoginSuccess() {
        fragment.checkLogin();
        fragment.onResume();
        fragment.displayFormObjectPublic();
    }

    @Override
    public void onRegistrationSuccess() {
        fragment.checkLogin();
    }

    @Override
    public void onInsuranceAccepted(boolean accepted) {
        if(!accepted){
            selectedAcceptance = accepted;
            requestCode = REQUEST_INSURANCE;
            updateBreakdown();
            if(fragment != null) fragment.setInsuranceAccepted(selectedAcceptance);
        } else {
            Intent intent = new Intent(this, InsuranceConditionsActivity.class);
            intent.putExtra("__EXTRA_URL", UtilsSupplier.getInsuranceDetailsURL());
            startActivityForResult(intent, REQUEST_INSURANCE);
            Log.e("DSerer", "ssdss");
        }
    }

    @Override
    public void onLoadComplete() {
        updateBreakdown();
    }

    /**
     * Sets or clears the resident zone on every passenger, and sets the logged-in user's
     * municipality on the first passenger. It then rebuilds the advantages of each accommodation
     * in both journeys from the selected item of each booking advantage group, and fetches the
     * price again.
     */
    @Override
    public void onResidentAdvantageUpdated() {
        List<Passenger> passengerList = booking.getPassengerList();
        for (int i = 0, size = passengerList.size(); i < size; ++i) {
            Passenger passenger = passengerList.get(i);
            if (booking.hasResidentAdvantage()) {
                passenger.setResidentZone(booking.getResidentZone());
            } else {
                passenger.setResidentZone(null);
            }
            booking.getOccupation().getPassage().setPassenger(passenger, i);
        }

        User user = Session.getCurrentUser();
        // The first-passenger update and the passage list refresh happen only when a user is
        // logged in.
        if (user != null) {
            Passenger passenger = passengerList.get(0);
            if (booking.hasResidentAdvantage()) {
                passenger.setMunicipality(user.getMunicipality());
            } else {
                passenger.setMunicipality(null);
            }

            booking.getOccupation().getPassage().setPassenger(passenger, 0);
            fragment.updatePassageList(booking);
        }


        Journey outwardJourney = booking.getJourney(Journey.Direction.OUTWARD);
        Journey returnJourney = booking.getJourney(Journey.Direction.RETURN);

        if (outwardJourney != null) {
            for (Distribution distribution : outwardJourney.getDistributionsGroup()) {
                for (Accommodation accommodation : distribution.getAccommodations()) {
                    // Clearing first means repeated updates do not pile up advantages; groups with
                    // no selected item add nothing.
                    accommodation.getAdvantages().clear();
                    for (Group<Advantage> group : booking.getAdvantages().values()) {
                        if (group.getSelectedItem() != null) {
                            accommodation.addAvantaje(group.getSelectedItem());
                        }
                    }
                }
            }
        }

        if (returnJourney != null) {
            for (Distribution distribution : returnJourney.getDistributionsGroup()) {
                for (Accommodation accommodation : distribution.getAccommodations()) {
                    accommodation.getAdvantages().clear();
                    for (Group<Advantage> group : booking.getAdvantages().values()) {
                        if (group.getSelectedItem() != null) {
                            accommodation.addAvantaje(group.getSelectedItem());
                        }
                    }
                }
            }
        }


        updateBasePrice();
    }

    /**
     * Fetches the base price and then the upselling price with the device ANDROID_ID. The progress
     * dialog shows when the first request starts and is dismissed on upselling success or on an
     * error from either request.
     */
    private void updateBasePrice(){
        final MyProgressDialog pg = new MyProgressDialog(this);
        final String udid = android.provider.Settings.Secure.getString(
                PassageDetailActivity.this.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID
        );

        BookingSupplier.fetchPriceBase(booking, udid, true, new BaseCommListener(){

            @Override
            public void onCommStart() {
                super.onCommStart();
                pg.show();
            }

            @Override
            public void onCommSuccess(Object result) {
                // Success does not dismiss the dialog here, because the upselling request takes
                // the dialog and dismisses it itself.
                updatePriceUpselling(udid, pg);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                pg.dismiss();
            }

            @Override
            public void onCommError(int errorCode, String errorMessage) {
                super.onCommError(errorCode, errorMessage);
                pg.dismiss();
            }
        });
    }

    private void updatePriceUpselling(String udid, MyProgressDialog pg){
        BookingSupplier.fetchPriceUpselling(booking, udid, true, new BaseCommListener(){
            @Override
            public void onCommStart() {
                super.onCommStart();
            }

            @Override
            public void onCommSuccess(Object result) {
                // Refreshes the shared ancillaries in the form before the dialog closes.
                fragment.updateCommonAncillaries();
                pg.dismiss();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                pg.dismiss();
            }

            @Override
            public void onCommError(int errorCode, String errorMessage) {
                super.onCommError(errorCode, errorMessage);
                pg.dismiss();

            }
        });
    }

    @Override
    public void onExtendedFamilyDisclaimerRequested(boolean isExtendedFamily) {
    }
}
