/*
 * Shows the outward and optional return journey of a booking in one of two modes. BOOKING_MODE is
 * a confirmation screen with navigation buttons. CHECKIN_MODE gives each direction a button that
 * either shows boarding cards built from stored mancha records, opens a stored PDF, or runs online
 * check-in. onCreateView reads the argument bundle, binds the views, calls updateView to choose
 * button states, and then wires the click handlers. A check-in posts the locators,
 * processDoChecking stores the returned PDF, locator links and mancha records in Realm, and
 * updateView runs again. Host navigation goes through CallbacksListener, which must be set before
 * the view is created.
 */
package com.daltetra.trmedit.gui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.comm.suppliers.UserInfoSupplier;
import com.daltetra.trmedit.data.database.Realm.LocatorRealm;
import com.daltetra.trmedit.data.database.Realm.ManchaRealm;
import com.daltetra.trmedit.data.database.Realm.PDFRealm;
import com.daltetra.trmedit.data.database.Realm.RealmManager;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.data.model.RecordedBooking;
import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.adapters.LocatorSummaryAdapter;
import com.daltetra.trmedit.gui.components.CustomTextView;
import com.daltetra.trmedit.utils.AlertError;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.MyProgressDialog;
import com.daltetra.trmedit.utils.PDFUtils;
import com.daltetra.trmedit.utils.Settings;

import io.realm.Realm;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are filled in onCreateView from the argument bundle and by view lookups, so they are
 * only usable after the view exists. updateView and the click handlers read them later.
 */
public class BookingSummaryFragment extends Fragment {

    public static final String TAG = "BookingSummaryFragment";
    /**
     * The ARGS_ keys, MODE and SUMMARY_TYPE are the argument-bundle keys the host uses;
     * onCreateView reads each one with getArguments().
     */
    public static final String ARGS_FORM_BOOKING = "__args_form_booking";
    public static final String ARGS_FORM_DEPARTURE_LOCATORS = "__args_form_departure_locators";
    public static final String ARGS_FORM_RETURN_LOCATORS = "__args_form_return_locators";
    public static final String ARGS_FORM_RECORDED_BOOKING = "__args_form_recorded_booking";
    public static final String ARGS_SHOW_CONTROLS = "__args_show_controls";
    /**
     * CHECKIN_MODE and BOOKING_MODE are the two values of the MODE argument that updateView
     * switches on.
     */
    public static final String CHECKIN_MODE = "checkinMode";
    public static final String BOOKING_MODE = "bookingMode";
    public static final String MODE = "MODE";
    public static final String SUMMARY_TYPE = "SummaryType";
    /**
     * DELETE_BUY_DISABLE and DELETE_BUY_ENABLE are the SUMMARY_TYPE values. Only
     * DELETE_BUY_ENABLE, compared ignoring case, shows the delete / buy-again row, and only in
     * check-in mode.
     */
    public static final String DELETE_BUY_DISABLE = "DeleteBuyDisable";
    public static final String DELETE_BUY_ENABLE = "DeleteBuyEnable";
    /**
     * The saved booking that the delete and buy-again buttons act on. The delete handler
     * dereferences it without a check, so that button needs a recorded booking to have been
     * passed.
     */
    RecordedBooking recordedBooking;
    /**
     * Defaults to true when there are no arguments or the flag is absent. When false it hides the
     * success text and summary container after updateView has run.
     */
    boolean showControls;
    /**
     * Must be passed: its outward journey is read immediately in onCreateView, and goSeeCards and
     * doChecking read both directions from it.
     */
    Booking booking;
    /**
     * Read both when the view is created (to decide whether the continue button stays) and on each
     * click. goSeeCards and the success path of doChecking call it without a null check.
     */
    private CallbacksListener listener;

    LinearLayout headerView;
    CustomTextView succesText;
    LinearLayout summaryContainer;
    CustomTextView continueButton;
    LinearLayout checkinsCardsButtons;
    CustomTextView doCheckinOutwardsButton;
    CustomTextView doCheckinReturnButton;
    CustomTextView seeCardsOutwardsButton;
    CustomTextView delButton;
    CustomTextView buyButton;
    CustomTextView seeCardsReturnButton;
    LinearLayout delNewButton;
    /**
     * Replaced in onCreateView by the MODE argument, which defaults to BOOKING_MODE. Any other
     * value falls into the BOOKING_MODE branch of updateView.
     */
    String mode = "";
    String summaryType;
    /**
     * Set by updateView from PDFUtils.pdfbase64FromLocator for the first locator of each
     * direction. A null value is treated as "no stored PDF" when the buttons are chosen.
     */
    String pdfPathOutwards = null;
    String pdfPathReturn = null;
    /**
     * Locator lists for each direction, taken from the arguments. doChecking sends every locator
     * in a list, while PDF lookup and the success callback use only the first.
     */
    List<Locator> locatorsOutwardsList;
    List<Locator> locatorsReturnList;
    /**
     * Lists returned by RealmManager.getTicketManchaList in check-in mode. They stay null until
     * updateView loads them, and they are handed to onSeeCards when the cards button is pressed.
     */
    List<ManchaRealm> manchasOutwardsHashMap = null;
    List<ManchaRealm> manchasReturnHashMap = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated first because every findViewById below, and updateView, depend on
        // it.
        View v = inflater.inflate(R.layout.fragment_booking_summary, container, false);
        Date dt = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(dt);
        c.add(Calendar.DATE, -2);
        c.getTime();
        // The arguments are read in a fixed order: flags and mode first, then the booking and
        // recorded booking. A missing MODE gives BOOKING_MODE and a missing SUMMARY_TYPE gives
        // DELETE_BUY_DISABLE.
        showControls = getArguments() != null ? getArguments().getBoolean(ARGS_SHOW_CONTROLS, true) : true;
        mode = getArguments().getString(MODE, BOOKING_MODE);
        summaryType = getArguments().getString(SUMMARY_TYPE, DELETE_BUY_DISABLE);
        booking = (Booking) getArguments().getSerializable(ARGS_FORM_BOOKING);
        recordedBooking = (RecordedBooking) getArguments().getSerializable(ARGS_FORM_RECORDED_BOOKING);
        Journey departureJourney = booking.getJourney(Journey.Direction.OUTWARD);

        headerView = (LinearLayout) v.findViewById(R.id.booking_summary_header);
        succesText = (CustomTextView) v.findViewById(R.id.booking_summary_success_textView);
        summaryContainer = (LinearLayout) v.findViewById(R.id.booking_summary_buttonContainer);
        continueButton = (CustomTextView) v.findViewById(R.id.booking_summary_continue);
        checkinsCardsButtons = (LinearLayout) v.findViewById(R.id.booking_summary_checkins_butttons);
        doCheckinOutwardsButton = (CustomTextView) v.findViewById(R.id.booking_summary_check_in_button_outward);
        doCheckinReturnButton = (CustomTextView) v.findViewById(R.id.booking_summary_check_in_button_return);
        seeCardsOutwardsButton = (CustomTextView) v.findViewById(R.id.booking_summary_see_passes_button_outward);
        seeCardsReturnButton = (CustomTextView) v.findViewById(R.id.booking_summary_see_passes_button_return);
        delNewButton = (LinearLayout) v.findViewById(R.id.booking_summary_del_new);
        delButton = (CustomTextView) v.findViewById(R.id.booking_summary_remove_button);
        buyButton = (CustomTextView) v.findViewById(R.id.booking_summary_buy_again_button);

        // The locator lists are loaded before updateView, because check-in mode reads them to
        // choose each direction's buttons.
        locatorsOutwardsList = (List<Locator>) getArguments().getSerializable(ARGS_FORM_DEPARTURE_LOCATORS);
        locatorsReturnList = (List<Locator>) getArguments().getSerializable(ARGS_FORM_RETURN_LOCATORS);

        // Runs after all views and lists are bound. The showControls and listener blocks further
        // down can still override visibility that updateView set, because they run later.
        updateView();

        // Both handlers are attached only if the layout has the button. Whether the row is shown
        // is decided separately by updateView.
        if (delButton != null) {
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    List<Locator> outLocators = new ArrayList<>();
                    List<Locator> retrLocators = new ArrayList<>();

                    // Collects locators of both directions from every order of the recorded
                    // booking. Return locators are added only when an order reports a non-null
                    // list.
                    for (Order order : recordedBooking.getOrders()) {
                        outLocators.addAll(order.getLocators(Journey.Direction.OUTWARD));
                        if (order.getLocators(Journey.Direction.RETURN) != null) {
                            retrLocators.addAll(order.getLocators(Journey.Direction.RETURN));
                        }
                    }

                    // The set collapses locators that are equal under Locator's equals and
                    // hashCode, so a code shared by outward and return is sent once. Set iteration
                    // order is unspecified, so the order of codes in the request is not fixed.
                    HashSet<Locator> sLocator = new HashSet<Locator>();
                    sLocator.addAll(outLocators);
                    if (!retrLocators.isEmpty()) {
                        sLocator.addAll(retrLocators);
                    }

                    JSONArray lcd = new JSONArray();

                    for (Locator locator : sLocator) {
                        lcd.put(locator.getCode());
                    }

                    // The request body is {"Bookings": [code, ...]}. A JSONException while
                    // building it is only printed, and no request is sent.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("Bookings", lcd);
                        NetworkManagerNewApi.addToRequestQueue(new CustomJsonObjectRequest(JsonObjectRequest.Method.POST, URLList.getUrlEndpointNewApi("/v1/User/DeleteBooking"), jsonObject, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The locally saved booking is removed only after the server
                                // accepts the deletion. The screen closes with a back press only
                                // when that local removal reports success.
                                UserInfoSupplier.removeSavedBooking(recordedBooking, new BaseCommListener() {
                                    @Override
                                    public void onCommSuccess(Object data) {
                                        getActivity().onBackPressed();
                                    }
                                });
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Settings.logDebug(CustomJsonObjectRequest.getStringErrorMessage(error));
                                // The fragment may be detached by the time the response arrives,
                                // so the error dialog is shown only while an activity is still
                                // attached.
                                if (getActivity() != null) {
                                    AlertError.showErrorMessage((AppCompatActivity) getActivity(), R.string.error_generic_operation, true);
                                }
                            }
                        }));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        if (buyButton != null) {
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Falls back to an empty list when there is no recorded booking, so the
                    // activity always receives the extra.
                    List<Order> tempList = new ArrayList<Order>();
                    if (recordedBooking != null) {
                        tempList = recordedBooking.getOrders();
                    }
                    Intent intent = new Intent(getActivity(), HomeBreakdownActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, an existing HomeBreakdownActivity in the task
                    // is brought forward and the activities above it are finished, instead of a
                    // second copy being stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("__extra_favorite_route", (ArrayList<Order>) tempList);
                    // The buy type travels as an enum ordinal, so the receiver must decode it with
                    // the same BuyType order.
                    intent.putExtra("__extra_buy_type",
                            BookingSummaryFavoriteRouteFragment.BuyType.SAVED_BOOKNIG.ordinal());
                    intent.putExtra("EXTRA_FROM_BUY_AGAIN", true);
                    getContext().startActivity(intent);
                }
            });
        }

        boolean disableCheckinAll = false;

        for (Locator locator : locatorsOutwardsList) {
            if (disableCheckinAll || locator.isDisabled()) {
                disableCheckinAll = true;
            }
        }

        // Each journey section has its own Viewholder, so displayJourneyInfo can fill the outward
        // and return sections from the same code.
        Viewholder vhOut = new Viewholder();
        vhOut.route = (TextView) v.findViewById(R.id.booking_summary_departure_route);
        vhOut.date = (TextView) v.findViewById(R.id.booking_summary_departure_date);
        vhOut.ship = (TextView) v.findViewById(R.id.booking_summary_departure_ship);
        vhOut.locators = (ExpandableListView) v.findViewById(R.id.booking_summary_deplocators_list);
        displayJourneyInfo(vhOut, departureJourney, locatorsOutwardsList);

        // The return section and its locator list are made visible only for bookings with a return
        // journey. Otherwise they keep the layout's default visibility.
        if (booking.hasJourney(Journey.Direction.RETURN)) {
            v.findViewById(R.id.booking_summary_return_container).setVisibility(View.VISIBLE);
            v.findViewById(R.id.booking_summary_retlocators_container).setVisibility(View.VISIBLE);
            Journey returnJourney = booking.getJourney(Journey.Direction.RETURN);

            for (Locator locator : locatorsReturnList) {
                if (disableCheckinAll || locator.isDisabled()) {
                    disableCheckinAll = true;
                }
            }
            Viewholder vhRet = new Viewholder();
            vhRet.route = (TextView) v.findViewById(R.id.booking_summary_return_route);
            vhRet.date = (TextView) v.findViewById(R.id.booking_summary_return_date);
            vhRet.ship = (TextView) v.findViewById(R.id.booking_summary_return_ship);
            vhRet.locators = (ExpandableListView) v.findViewById(R.id.booking_summary_retlocators_list);
            displayJourneyInfo(vhRet, returnJourney, locatorsReturnList);
        }

        // Runs after updateView, so it decides the final visibility of these two views at creation
        // time. A later updateView call, after a check-in, sets them again from the mode.
        if (showControls) {
            succesText.setVisibility(View.VISIBLE);
            summaryContainer.setVisibility(View.VISIBLE);
        } else {
            succesText.setVisibility(View.GONE);
            summaryContainer.setVisibility(View.GONE);
        }

        // The continue handler is attached only if a listener is already set when the view is
        // created. Otherwise the button is hidden, so a listener set afterwards cannot bring it
        // back.
        if (listener != null) {
            v.findViewById(R.id.booking_summary_continue).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onContinuePressed();
                    }
                }
            });
        } else {
            continueButton.setVisibility(View.GONE);
        }

        // The breakdown and saved-bookings handlers check the listener at click time, so they do
        // nothing without one and work with a listener set later.
        v.findViewById(R.id.booking_summary_breakdown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onBreakdownPressed();
                }
            }
        });

        v.findViewById(R.id.booking_summary_bookings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSavedBookingsPressed();
                }
            }
        });

        // The save-route button is always hidden, but its click handler is still wired to
        // onSaveRoutePressed.
        v.findViewById(R.id.booking_summary_saveRouteButton).setVisibility(View.GONE);
        v.findViewById(R.id.booking_summary_saveRouteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSaveRoutePressed();
                }
            }
        });

        return v;
    }

    /**
     * Looks up the journey for the requested direction and passes it, with the locators and mancha
     * list, to the host through onSeeCards. It relies on the listener being set.
     */
    private void goSeeCards(Journey.Direction direction, List<Locator> locatorsList, List<ManchaRealm> locatorsMap) {
        Journey journey = booking.getJourney(direction);
        listener.onSeeCards(journey, locatorsList, locatorsMap);
    }

    /**
     * Shows a dialog that cannot be cancelled and has a single OK button. On OK it hands the PDF
     * file to any viewer that handles ACTION_VIEW with application/pdf. FLAG_ACTIVITY_NO_HISTORY
     * keeps the viewer off the back stack once the user leaves it.
     */
    private void goSeePdf(final String PdfPath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.cards_pdf_advise)
                .setTitle(R.string.action_bar_title_boarding_cards);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File file = new File(PdfPath);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fills one journey section with the route description, the departure time and the ship name,
     * and attaches a LocatorSummaryAdapter for that direction's locators.
     */
    private void displayJourneyInfo(Viewholder vh, Journey journey, List<Locator> locatorList) {
        vh.route.setText(journey.getRoute().getDescription());
        // The quoted parts of the pattern are literal text, so the output is day/month/four-digit
        // year, then " - ", then 24-hour hours:minutes.
        vh.date.setText(new SimpleDateFormat("dd'/'MM'/'yyyy' - 'HH':'mm").format(journey.getSchedule().getDeparture()));
        vh.ship.setText(journey.getShip().getName());
        vh.locators.setAdapter(new LocatorSummaryAdapter(getActivity(), locatorList));
    }

    public CallbacksListener getCallbacksListener() {
        return listener;
    }

    /**
     * Must be called before the view is created for the continue button to be kept and wired. The
     * other handlers look the listener up when clicked.
     */
    public void setCallbacksListener(CallbacksListener listener) {
        this.listener = listener;
    }

    /**
     * Builds one CheckInList entry per locator of the chosen direction and posts it to the
     * check-in endpoint. The response is handled asynchronously. A JSONException can only come
     * from building the body; in that case nothing is sent and no progress dialog is shown.
     */
    public void doChecking(final Journey.Direction direction) throws JSONException {
        JSONArray ja = new JSONArray();
        // The request body uses Direction 1 for outward and 2 for return, while the stored Realm
        // records use direction.ordinal(). For example, two outward locators produce two entries,
        // both with Direction 1 and the outward route's origin and destination.
        if (direction == Journey.Direction.OUTWARD) {
            for (Locator locator : locatorsOutwardsList) {
                JSONObject jo = new JSONObject();
                jo.put("BookingNumber", locator.getCode());
                jo.put("Direction", 1);
                jo.put("From", booking.getJourney(Journey.Direction.OUTWARD).getRoute().getOrigin());
                jo.put("To", booking.getJourney(Journey.Direction.OUTWARD).getRoute().getDestination());
                ja.put(jo);
            }
        }
        if (direction == Journey.Direction.RETURN) {
            for (Locator locator : locatorsReturnList) {
                JSONObject jo = new JSONObject();
                jo.put("BookingNumber", locator.getCode());
                jo.put("Direction", 2);
                jo.put("From", booking.getJourney(Journey.Direction.RETURN).getRoute().getOrigin());
                jo.put("To", booking.getJourney(Journey.Direction.RETURN).getRoute().getDestination());
                ja.put(jo);
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("CheckInList", ja);

        // The failure branches call this captured listener, the one set when the request was made.
        // The success branch reads the field again at response time.
        final CallbacksListener listener = this.listener;
        // The progress dialog is shown before the request is queued. It is dismissed in the
        // finally block of onResponse and at the start of onErrorResponse, so it closes on every
        // outcome.
        final MyProgressDialog pg = new MyProgressDialog(getActivity());
        pg.show();


        NetworkManagerNewApi.addToRequestQueue(new CustomJsonObjectRequest(JsonObjectRequest.Method.POST, URLList.getUrlEndpointNewApi("/v1/Checkin/DoCheckin"), jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // errorCode 0 is success. org.json's optInt returns 0 when the key is missing,
                    // so a response whose error object lacks errorCode also takes the success
                    // branch.
                    switch (response.optJSONObject("error").optInt("errorCode")) {
                        case 0:
                            if (direction == Journey.Direction.OUTWARD) {
                                // The listener hears of success only after processDoChecking has
                                // stored everything. If storing throws JSONException, the catch
                                // below calls onCheckingFail instead.
                                processDoChecking(response, ja, Journey.Direction.OUTWARD);
                                BookingSummaryFragment.this.listener.onCheckingSucces(locatorsOutwardsList.get(0).getCode());
                            } else {
                                processDoChecking(response, ja, Journey.Direction.RETURN);
                                BookingSummaryFragment.this.listener.onCheckingSucces(locatorsReturnList.get(0).getCode());
                            }
                            // After storing, the button choice is recomputed from what is stored
                            // now, so the check-in button can give way to a see-cards button.
                            updateView();
                            break;
                        // Each recognised server code logs a short description and passes a fixed
                        // message for the user to onCheckingFail. Many codes share the same
                        // message.
                        case 36:
                            Settings.logDebug("Billete no encontrado");
                            listener.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                            break;
                        case 49:
                            Settings.logDebug("Bonificación de residencia no verificada");
                            listener.onCheckingFail("Los datos de residencia no han sido verificados telemáticamente. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                            break;
                        case 123:
                            Settings.logDebug("Pase familia en ventanilla");
                            listener.onCheckingFail("El billete con \"Pase Familia\" no permite check in online. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                            break;
                        case 131:
                            Settings.logDebug("Cupón ya embarcado");
                            listener.onCheckingFail("Tarjetas de embarque ya emitidas. Por favor, diríjase a las oficinas del puerto.");
                            break;
                        case 307:
                            Settings.logDebug("Acomodación insuficiente");
                            listener.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                            break;
                        case 457:
                            Settings.logDebug("Existen demasiados pasajeros en la reserva");
                            listener.onCheckingFail("No se permite check in para reservas de grupos. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                            break;
                        case 512:
                            Settings.logDebug("Tarifa no permitida");
                            listener.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                            break;
                        case 528:
                            Settings.logDebug("Check In bloqueado");
                            listener.onCheckingFail("En estos momentos no se puede realizar el check in. Por favor, inténtelo de nuevo más tarde o diríjase  a las oficinas del puerto.");
                            break;
                        case 531:
                            Settings.logDebug("No se encontró el registro");
                            listener.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                            break;
                        case 649:
                            Settings.logDebug("Billete anulado");
                            listener.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                            break;
                        case 660:
                            Settings.logDebug("La reserva está cancelada");
                            listener.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                            break;
                        case 668:
                            Settings.logDebug("Recoger documento");
                            listener.onCheckingFail("Los datos de residencia no han sido verificados telemáticamente. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                            break;
                        case 674:
                            Settings.logDebug("DNI duplicado");
                            listener.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                            break;
                        case 735:
                            Settings.logDebug("Embarque no inicializado");
                            listener.onCheckingFail("En estos momentos no se puede realizar el check in. Por favor, inténtelo de nuevo más tarde o diríjase  a las oficinas del puerto.");
                            break;
                        case 739:
                            Settings.logDebug("Camarote inexistente");
                            listener.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor,  póngase en contacto con nosotros o diríjase a las oficinas del puerto.");
                            break;
                        case 744:
                            Settings.logDebug("Espacio disponible insuficiente");
                            listener.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor,  póngase en contacto con nosotros o diríjase a las oficinas del puerto.");
                            break;
                        case 752:
                            Settings.logDebug("Embaque cerrado");
                            listener.onCheckingFail("En estos momentos no se puede realizar el check in. Por favor, inténtelo de nuevo más tarde o diríjase  a las oficinas del puerto.");
                            break;
                        case 818:
                            Settings.logDebug("Error de conectividad");
                            listener.onCheckingFail("En estos momentos no se puede realizar el check in. Por favor, inténtelo de nuevo más tarde o diríjase  a las oficinas del puerto.");
                            break;
                        case 819:
                            Settings.logDebug("Error de conectividad");
                            listener.onCheckingFail("En estos momentos no se puede realizar el check in. Por favor, inténtelo de nuevo más tarde o diríjase  a las oficinas del puerto.");
                            break;
                        case 2007:
                            Settings.logDebug("Error de identificación de usuario");
                            listener.onCheckingFail("En estos momentos no se puede realizar el check in. Por favor, inténtelo de nuevo más tarde o diríjase  a las oficinas del puerto.");
                            break;
                        case 2018:
                            Settings.logDebug("Trayecto no válido");
                            listener.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                            break;
                        case 2019:
                            Settings.logDebug("Origen y destino no coinciden");
                            listener.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                            break;
                        case 2020:
                            Settings.logDebug("No camarotes compartidos");
                            listener.onCheckingFail("No se permite check in para camarotes compartidos. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                            break;
                        case 2022:
                            Settings.logDebug("Num Doc no encontrado");
                            listener.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                            break;
                        case 2026:
                            Settings.logDebug("Bonificación militar");
                            listener.onCheckingFail("No se permite check in para pasajeros con bonificación militar. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                            break;
                        case 2100:
                            Settings.logDebug("Error validación de entrada");
                            listener.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                            break;
                        case 2296:
                            Settings.logDebug("No se han encontrado billetes");
                            listener.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor,  póngase en contacto con nosotros o diríjase a las oficinas del puerto.");
                            break;
                        case 2298:
                            Settings.logDebug("No coinciden datos de reserva y billete de IDA");
                            listener.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor,  póngase en contacto con nosotros o diríjase a las oficinas del puerto.");
                            break;
                        case 2299:
                            Settings.logDebug("No coinciden datos de reserva y billete de VUELTA");
                            listener.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor,  póngase en contacto con nosotros o diríjase a las oficinas del puerto.");
                            break;
                        case 2308:
                            Settings.logDebug("Datos erróneos en la acomodación");
                            listener.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor,  póngase en contacto con nosotros o diríjase a las oficinas del puerto.");
                            break;
                        case 2309:
                            Settings.logDebug("No se permite para billetes OPEN de bebes");
                            listener.onCheckingFail("No se permite check in para billetes OPEN de bebé. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                            break;
                        case 2998:
                            Settings.logDebug("No se han encontrado embarques abiertos");
                            listener.onCheckingFail("No hay trayectos disponibles para emitir la tarjeta de embarque OPEN. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                            break;
                        case 2999:
                            Settings.logDebug("Error durante la generación de tarjetas");
                            listener.onCheckingFail("En estos momentos no se puede realizar el check in. Por favor, inténtelo de nuevo más tarde o diríjase  a las oficinas del puerto.");
                            break;
                        case 9999:
                            Settings.logDebug("Error durante la generación de tarjetas");
                            listener.onCheckingFail("En estos momentos no se puede realizar el check in. Por favor, inténtelo de nuevo más tarde o diríjase  a las oficinas del puerto.");
                            break;
                        // Unrecognised codes reach the host with an empty message, as do JSON
                        // errors and network failures below.
                        default:
                            listener.onCheckingFail("");
                            break;
                    }
                } catch (JSONException e) {
                    if (Settings.isDebugMode()) {
                        e.printStackTrace();
                    }
                    listener.onCheckingFail("");
                } finally {
                    pg.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport failure skips processDoChecking entirely, so nothing is stored for
                // this attempt.
                pg.dismiss();
                Settings.logDebug(CustomJsonObjectRequest.getStringErrorMessage(error));
                listener.onCheckingFail("");
            }
        }));
    }

    /**
     * Saves one PDFRealm record for the whole check-in, then one LocatorRealm per locator sent and
     * one ManchaRealm per returned ticket. Each record is written in its own transaction, so a
     * failure part-way keeps everything committed before it.
     */
    private void processDoChecking(JSONObject response, JSONArray ja, Journey.Direction direction) throws JSONException {

        // optString returns an empty string when filestream is absent, so a PDF record is still
        // written, with empty content.
        String filestream = response.optString("filestream");

        // The current time in milliseconds serves as the PDF id. Every LocatorRealm written below
        // stores it, and that is how each locator leads back to this PDF.
        Long pdfId = new Date().getTime();

        Realm realm = Realm.getDefaultInstance();
        try {
        realm.beginTransaction();
        PDFRealm PDFRealm = new PDFRealm();
        PDFRealm.setId(pdfId);
        PDFRealm.setDirection(direction.ordinal());
        PDFRealm.setPdfBase64(filestream);
        realm.insertOrUpdate(PDFRealm);
        realm.commitTransaction();

        Settings.logDebug("Realm, PDFRealm saved");

        for (int i = 0; i < ja.length(); i++) {
            // The RealmManager deletion call for this code and direction is made before
            // beginTransaction, while no transaction is open on this instance. The locator code is
            // read back from the request body rather than from the response.
            RealmManager.deleteLocatorRealm(ja.getJSONObject(i).optString("BookingNumber"), direction.ordinal());
            realm.beginTransaction();
            LocatorRealm locatorRealm = new LocatorRealm();
            locatorRealm.setLocator(ja.getJSONObject(i).optString("BookingNumber"));
            locatorRealm.setDirection(direction.ordinal());
            locatorRealm.setPdfId(pdfId);
            realm.insertOrUpdate(locatorRealm);
            realm.commitTransaction();

            Settings.logDebug("Realm, LocatorRealm saved");
        }

        // getJSONArray throws when urlmancha is missing or not an array. This sends control to
        // doChecking's catch after the PDF and locator records have already been committed.
        JSONArray manchaArray = response.getJSONArray("urlmancha");

        for (int ib = 0; ib < manchaArray.length(); ib++) {
            JSONObject ticketManchaItem = manchaArray.getJSONObject(ib);
            realm.beginTransaction();
            ManchaRealm manchaRealm = new ManchaRealm();
            manchaRealm.setTicketNumber(ticketManchaItem.optString("ticketNumber"));
            manchaRealm.setDirection(direction.ordinal());
            // The ancyllary object is stored as its JSON text and qrStream as the card's base64
            // image data. Both are keyed by ticket number and direction.
            manchaRealm.setJsonData(ticketManchaItem.optJSONObject("ancyllary").toString());
            manchaRealm.setManchaBase64(ticketManchaItem.optString("qrStream"));
            realm.insertOrUpdate(manchaRealm);
            realm.commitTransaction();

            Settings.logDebug("Realm, ManchaRealm succes");
        }
        } finally {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * Sets every control's visibility from mode. In check-in mode it also chooses, for each
     * direction, which button to show and what it does. It is called at view creation and again
     * after a successful check-in, and it rebinds the click handlers each time.
     */
    private void updateView() {
        switch (mode) {
            // default is placed before BOOKING_MODE, so any unknown mode gets the booking layout.
            default:
            case BOOKING_MODE:
                headerView.setVisibility(View.VISIBLE);
                succesText.setVisibility(View.VISIBLE);
                summaryContainer.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.VISIBLE);
                checkinsCardsButtons.setVisibility(View.GONE);
                doCheckinOutwardsButton.setVisibility(View.GONE);
                doCheckinReturnButton.setVisibility(View.GONE);
                seeCardsOutwardsButton.setVisibility(View.GONE);
                seeCardsReturnButton.setVisibility(View.GONE);
                delNewButton.setVisibility(View.GONE);
                break;
            // Both check-in buttons start out visible and both see-cards buttons hidden. The
            // per-direction blocks below override this only for a non-empty locator list.
            case CHECKIN_MODE:
                headerView.setVisibility(View.GONE);
                succesText.setVisibility(View.GONE);
                summaryContainer.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                checkinsCardsButtons.setVisibility(View.VISIBLE);
                doCheckinOutwardsButton.setVisibility(View.VISIBLE);
                doCheckinReturnButton.setVisibility(View.VISIBLE);
                seeCardsOutwardsButton.setVisibility(View.GONE);
                seeCardsReturnButton.setVisibility(View.GONE);

                if (summaryType.equalsIgnoreCase(DELETE_BUY_ENABLE)) {
                    delNewButton.setVisibility(View.VISIBLE);
                } else {
                    delNewButton.setVisibility(View.GONE);
                }

                // An outward list that is null or empty leaves the check-in button as set above,
                // with no handler attached in this pass.
                if (locatorsOutwardsList != null) {
                    if (locatorsOutwardsList.size() > 0) {
                        final Journey departureJourney = booking.getJourney(Journey.Direction.OUTWARD);

                        // The stored PDF is looked up by the first locator's code and the outward
                        // ordinal, matching how processDoChecking keyed its records.
                        pdfPathOutwards = PDFUtils.pdfbase64FromLocator(locatorsOutwardsList.get(0).getCode(),
                                Journey.Direction.OUTWARD.ordinal(),
                                getContext());

                        manchasOutwardsHashMap = RealmManager.getTicketManchaList(locatorsOutwardsList, Journey.Direction.OUTWARD.ordinal());
                        String originCode = departureJourney.getRoute().getOrigin();
                        // Boarding cards from the stored manchas are shown only when a list came
                        // back and the origin port passes hasPDF417Reader. Otherwise the stored
                        // PDF is offered, and with neither the check-in button is shown.
                        if (manchasOutwardsHashMap != null && RealmManager.hasPDF417Reader(originCode)) {

                            doCheckinOutwardsButton.setVisibility(View.GONE);
                            seeCardsOutwardsButton.setVisibility(View.VISIBLE);
                            seeCardsOutwardsButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goSeeCards(Journey.Direction.OUTWARD, locatorsOutwardsList, manchasOutwardsHashMap);
                                }
                            });

                        } else if (pdfPathOutwards != null) {

                            doCheckinOutwardsButton.setVisibility(View.GONE);
                            seeCardsOutwardsButton.setVisibility(View.VISIBLE);
                            seeCardsOutwardsButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goSeePdf(pdfPathOutwards);
                                }
                            });
                        } else {

                            doCheckinOutwardsButton.setVisibility(View.VISIBLE);
                            seeCardsOutwardsButton.setVisibility(View.GONE);
                            doCheckinOutwardsButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        doChecking(Journey.Direction.OUTWARD);
                                    } catch (JSONException e) {
                                        if (Settings.isDebugMode()) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }

                // Only a null return list hides both return buttons. An empty one keeps the
                // visibility set at the top of this case.
                if (locatorsReturnList != null) {
                    if (locatorsReturnList.size() > 0) {

                        final Journey returnJourney = booking.getJourney(Journey.Direction.RETURN);

                        pdfPathReturn = PDFUtils.pdfbase64FromLocator(locatorsReturnList.get(0).getCode(),
                                Journey.Direction.RETURN.ordinal(),
                                getContext());

                        // pdfMode is true when exactly one direction has a stored PDF. For
                        // example, an outward PDF and no return PDF gives true, while both or
                        // neither give false. pdfPathOutwards comes from the outward block above,
                        // or keeps its earlier value if that block was skipped.
                        boolean pdfMode = (pdfPathOutwards == null && pdfPathReturn != null) || (pdfPathOutwards != null && pdfPathReturn == null);
                        manchasReturnHashMap = RealmManager.getTicketManchaList(locatorsReturnList, Journey.Direction.RETURN.ordinal());

                        String originCode = returnJourney.getRoute().getOrigin();

                        // The return direction follows the same three-way choice as outward. In
                        // each branch, pdfMode also restyles the visible button with a white
                        // background, a leading icon and red text.
                        if (manchasReturnHashMap != null && RealmManager.hasPDF417Reader(originCode)) {
                            doCheckinReturnButton.setVisibility(View.GONE);
                            seeCardsReturnButton.setVisibility(View.VISIBLE);
                            seeCardsReturnButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goSeeCards(Journey.Direction.RETURN, locatorsReturnList, manchasReturnHashMap);
                                }
                            });
                            if (pdfMode) {
                                seeCardsReturnButton.setBackgroundResource(R.drawable.selector_white_button_bg);
                                // The getDrawable overload that takes a Theme exists only from
                                // Lollipop (API 21), so older versions use the single-argument
                                // form.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    seeCardsReturnButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.img_vertarjetas_boton_static2, getContext().getTheme()), null, null, null);
                                } else {
                                    seeCardsReturnButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.img_vertarjetas_boton_static2), null, null, null);
                                }
                                seeCardsReturnButton.setTextColor(getResources().getColor(R.color.color_f91816));
                            }
                        } else if (pdfPathReturn != null) {
                            doCheckinReturnButton.setVisibility(View.GONE);
                            seeCardsReturnButton.setVisibility(View.VISIBLE);
                            seeCardsReturnButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    goSeePdf(pdfPathReturn);
                                }
                            });
                            if (pdfMode) {
                                seeCardsReturnButton.setBackgroundResource(R.drawable.selector_white_button_bg);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    seeCardsReturnButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.img_vertarjetas_boton_static2, getContext().getTheme()), null, null, null);
                                } else {
                                    seeCardsReturnButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.img_vertarjetas_boton_static2), null, null, null);
                                }
                                seeCardsReturnButton.setTextColor(getResources().getColor(R.color.color_f91816));
                            }
                        } else {
                            doCheckinReturnButton.setVisibility(View.VISIBLE);
                            seeCardsReturnButton.setVisibility(View.GONE);
                            doCheckinReturnButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        doChecking(Journey.Direction.RETURN);
                                    } catch (JSONException e) {
                                        if (Settings.isDebugMode()) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            // Even the check-in button gets the alternate styling when pdfMode is
                            // set, that is, when only one direction has a stored PDF.
                            if (pdfMode) {
                                doCheckinReturnButton.setBackgroundResource(R.drawable.selector_white_button_bg);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    doCheckinReturnButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.img_vertarjetas_boton_static2, getContext().getTheme()), null, null, null);
                                } else {
                                    doCheckinReturnButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.img_vertarjetas_boton_static2), null, null, null);
                                }
                                doCheckinReturnButton.setTextColor(getResources().getColor(R.color.color_f91816));
                            }
                        }
                    }
                } else {
                    doCheckinReturnButton.setVisibility(View.GONE);
                    seeCardsReturnButton.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Callbacks to the hosting screen for navigation and check-in results. onCheckingSucces
     * receives the first locator code of the direction checked in, and onCheckingFail receives the
     * user message or an empty string.
     */
    public interface CallbacksListener {
        void onBreakdownPressed();

        void onSavedBookingsPressed();

        void onContinuePressed();

        void onSeeCards(Journey journey, List<Locator> locatorsList, List<ManchaRealm> locatorsMap);

        void onCheckingSucces(String locatorCode);

        void onCheckingFail(String s);

        void onSaveRoutePressed();
    }

    /**
     * Holds the four views of one journey section so displayJourneyInfo can fill the outward and
     * return sections from the same code.
     */
    private static class Viewholder {
        public TextView route;
        public TextView date;
        public TextView ship;
        public ExpandableListView locators;
    }
}
