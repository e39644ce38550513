/*
 * Lets a user check in for a booking by entering a numeric locator, an identity document and a
 * direction, then runs two chained network calls and stores the results locally. onCreateView
 * builds the form, and the check-in button runs hasValidData and then, when it returns no errors,
 * callApi. callApi fetches the booking as an Order and, when the response code is 0, hands it to
 * doChecking, which posts a check-in for the chosen journey's origin and destination. On success
 * processDoChecking saves the returned PDF, locators and QR entries in Realm, then the order is
 * stored and the listener is told. The direction spinner's visibility is state shared between the
 * form and validation.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.aeat.valida.Validador;
import com.android.volley.Request;
import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.network.NetworkManagerNewApi;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.data.database.Realm.LocatorRealm;
import com.daltetra.trmedit.data.database.Realm.ManchaRealm;
import com.daltetra.trmedit.data.database.Realm.PDFRealm;
import com.daltetra.trmedit.data.database.Realm.RealmManager;
import com.daltetra.trmedit.data.database.SavedBookingsLoader;
import com.daltetra.trmedit.data.model.CodedItem;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.gui.adapters.CodedItemArrayAdapter;
import com.daltetra.trmedit.gui.components.CustomEditText;
import com.daltetra.trmedit.gui.components.CustomTextView;
import com.daltetra.trmedit.utils.AlertError;
import com.daltetra.trmedit.utils.CustomJsonObjectRequest;
import com.daltetra.trmedit.utils.MyProgressDialog;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for checking in with a booking found by its locator. The result reaches the host only
 * through CallbacksListener, so the host must register one before the user can press the button.
 */
public class CheckInOtherBookingsFragment extends Fragment {

    public static final String TAG = "CheckInOtherBookingsFragment";

    /**
     * Locator input. It must parse as an int, and its text is read again when each request is
     * built.
     */
    private CustomEditText reference;
    /**
     * Identity document input. It is upper-cased only for validation and is sent as typed.
     */
    private CustomEditText documentNumber;
    /**
     * Starts GONE and becomes VISIBLE only once the prompt is tapped, so its visibility doubles as
     * the "direction chosen" flag that hasValidData reads.
     */
    private Spinner direction;
    private CodedItemArrayAdapter<CodedItem> directionAdapter;
    private CustomTextView directionPrompt;
    private CallbacksListener listener;

    /**
     * Outcome channel for the check-in. onCheckingSucces receives the locator text, and
     * onCheckingFail receives either a user-facing message or an empty string when no specific
     * message applies.
     */
    public interface CallbacksListener {
        void onExteralBookingSucces();
        void onCheckingSucces(String bookingNumber);
        void onCheckingFail(String message);

    }

    /**
     * Must be called before a check-in response arrives, because doChecking copies the current
     * listener when it sends the request.
     */
    public void setCallbacksListener(CallbacksListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_check_in_other_bookings, container, false);
        reference = v.findViewById(R.id.other_bookings_reference);
        documentNumber = v.findViewById(R.id.other_bookings_identity_document);
        direction = v.findViewById(R.id.other_bookings_going_return);

        // Codes "1" and "2" are what callApi sends as text and doChecking sends as an integer;
        // doChecking treats "1" as the outward journey and any other code as the return journey.
        if (direction != null) {
            ArrayList<CodedItem> data = new ArrayList<>();
            CodedItem temp = new CodedItem();
            temp.setCode("1");
            temp.setDescription(getString(R.string.booking_confirmation_departure));
            data.add(temp);

            temp = new CodedItem();
            temp.setCode("2");
            temp.setDescription(getString(R.string.booking_confirmation_return));
            data.add(temp);

            directionAdapter = new CodedItemArrayAdapter<CodedItem>(getActivity(), data);
            direction.setAdapter(directionAdapter);
        }

        directionPrompt = v.findViewById(R.id.other_bookings_going_return_prompt);
        // Tapping the prompt swaps it for the spinner and opens the dropdown. From then on the
        // spinner stays visible, so keeping the default first item (departure) still counts as a
        // choice.
        directionPrompt.setOnClickListener(clicked -> {
            directionPrompt.setVisibility(View.GONE);
            direction.setVisibility(View.VISIBLE);
            direction.performClick();
        });

        CustomTextView checkInButton = v.findViewById(R.id.other_bookings_check_in_button);
        if (checkInButton != null) {
            // All validation errors are collected first and shown together in one message; the
            // network call happens only when the list is empty.
            checkInButton.setOnClickListener(v1 -> {
                ArrayList<String> errors = hasValidData();
                if (errors.size() == 0) {
                    callApi();
                } else {
                    AlertError.showErrorMessage((AppCompatActivity) getActivity(), errors, false);
                }
            });
        }


        return v;
    }

    /**
     * Checks every field and returns one message per problem, with an empty list meaning the form
     * may be submitted. For example, an empty locator with a valid document and no chosen
     * direction yields two messages.
     */
    private ArrayList<String> hasValidData() {
        ArrayList<String> errors = new ArrayList<>();
        String s = reference.getText().toString();

        if (StringUtils.isEmpty(s)) {
            errors.add(getString(R.string.other_bookings_locator_empty));
        }

        // The numeric test is Integer.valueOf, so "00123" passes while "12A" or "12 3" add the
        // not-numeric message. The empty case is skipped here so it gets only the empty message.
        if (!StringUtils.isEmpty(s)) {
            try {
                Integer.valueOf(s);
            } catch (NumberFormatException nfe) {
                errors.add(getString(R.string.other_bookings_locator_not_numeric));
            }
        }

        if (StringUtils.isEmpty(documentNumber.getText().toString())) {
            errors.add(getString(R.string.other_bookings_dni_empty));
        }

        // The document is upper-cased before Validador.checkNif, so a lower-case trailing letter
        // is accepted, and any result of zero or below counts as invalid.
        if (!StringUtils.isEmpty(documentNumber.getText().toString()) && (new Validador().checkNif(documentNumber.getText().toString().toUpperCase()) <= 0)) {
            errors.add(getString(R.string.other_bookings_dni_not_valid));
        }

        // The prompt is still shown, so no direction was chosen
        if (direction.getVisibility() == View.GONE) {
            errors.add(getString(R.string.other_bookings_direction_empty));
        }

        return errors;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * First of the two calls: it asks GetExternalBookingList for the booking matching locator,
     * document and direction. The Order it gets back supplies the route that doChecking needs.
     */
    private void callApi() {

        MyProgressDialog dialog = new MyProgressDialog(getActivity());
        dialog.show();

        Map<String, String> params = new HashMap<>();
        params.put("BookingNumber", reference.getText().toString());
        params.put("IdDocNumber", documentNumber.getText().toString());
        // Direction goes out as the text code here, while doChecking sends the same code as an
        // integer.
        params.put("Direction", ((CodedItem) direction.getSelectedItem()).getCode());

        CustomJsonObjectRequest jor = new CustomJsonObjectRequest(URLList.getUrlEndpointNewApi("/v1/Booking/GetExternalBookingList"), new JSONObject(params),
                object -> {
                    if (object != null) {
                        try {
                            // Only code 0 continues. The Order is built from the whole response
                            // object, and a JSONException from building it or from doChecking
                            // lands in the catch below.
                            if (object.getInt("code") == 0) {
                                Order order = new Order(object);
                                doChecking(order);
                            } else {
                                AlertError.showErrorMessage((AppCompatActivity) getActivity(), R.string.error_generic_operation, true);
                            }

                            // Dismissed after doChecking has queued its request, so by this point
                            // the second call's own progress dialog is already showing.
                            dialog.dismiss();
                        } catch (JSONException e) {
                            dialog.dismiss();
                            if (Settings.isDebugMode()) e.printStackTrace();
                            AlertError.showErrorMessage((AppCompatActivity) getActivity(), R.string.error_generic_operation, true);
                        }
                    }
                },
                error -> {
                    dialog.dismiss();
                    AlertError.showErrorMessage((AppCompatActivity) getActivity(), R.string.error_generic_operation, true);
                }
        );

        NetworkManagerNewApi.addToRequestQueue(jor);
    }


    /**
     * Second call: it posts a one-item CheckInList for the chosen direction, taking From and To
     * from that journey's route in the Order fetched by callApi. It reports to the listener in
     * every response branch, and the Order is stored only when the server reports code 0.
     */
    public void doChecking(Order order) throws JSONException {
        // This local shadows the spinner field and holds the selected code, "1" or "2".
        String direction = ((CodedItem) this.direction.getSelectedItem()).getCode();
        JSONArray checkInList = new JSONArray();
        JSONObject jsonRequest = new JSONObject();
        JSONObject checkInItem = new JSONObject();

        checkInItem.put("BookingNumber", reference.getText().toString());
        checkInItem.put("IdDocNumber", documentNumber.getText().toString());
        checkInItem.put("Direction", Integer.valueOf(direction));
        // Code "1" selects the outward journey; every other code selects the return journey. The
        // same choice is repeated in the success branch so the stored records match the leg that
        // was sent.
        if (direction.equals("1")) {
            checkInItem.put("From", order.getBooking().getJourney(Journey.Direction.OUTWARD).getRoute().getOrigin());
            checkInItem.put("To", order.getBooking().getJourney(Journey.Direction.OUTWARD).getRoute().getDestination());
        } else {
            checkInItem.put("From", order.getBooking().getJourney(Journey.Direction.RETURN).getRoute().getOrigin());
            checkInItem.put("To", order.getBooking().getJourney(Journey.Direction.RETURN).getRoute().getDestination());
        }

        checkInList.put(checkInItem);
        jsonRequest.put("CheckInList", checkInList);
        // The listener is copied now, so all callbacks for this request go to whichever listener
        // was set when it was sent.
        CallbacksListener l = listener;

        final MyProgressDialog dialog = new MyProgressDialog(getActivity());
        dialog.show();


        CustomJsonObjectRequest jor = new CustomJsonObjectRequest(Request.Method.POST, URLList.getUrlEndpointNewApi("/v1/Checkin/DoCheckin"), jsonRequest,
                response -> {
                    try {
                        // A response without an "error" object makes optJSONObject return null, so
                        // the next line throws and the catch reports failure with an empty
                        // message.
                        JSONObject error = response.optJSONObject("error");
                        int code = error.optInt("errorCode");


                        // Each known non-zero code logs a short debug text and passes the listener
                        // a fixed message for the user, and many codes share the same text. Any
                        // code not listed falls to default with an empty message.
                        switch (code) {
                            case 0:
                                // The listener hears of success only after the PDF, locators,
                                // codes and order are stored. If storing throws, the catch below
                                // reports a failure instead.
                                if (direction.equals("1")) processDoChecking(response, checkInList, Journey.Direction.OUTWARD);
                                else processDoChecking(response, checkInList, Journey.Direction.RETURN);


                                SavedBookingsLoader.storeOrder(order);
                                l.onCheckingSucces(reference.getText().toString());
                                break;
                            case 36: //Billete no encontrado
                                Settings.logDebug("Billete no encontrado");
                                l.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                                break;

                            case 49:
                                Settings.logDebug("Bonificación de residencia no verificada");
                                l.onCheckingFail("Los datos de residencia no han sido verificados telemáticamente. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                                break;

                            case 123: //Pase Familiar
                                Settings.logDebug("Pase familia en ventanilla");
                                l.onCheckingFail("El billete con \"Pase Familia\" no permite check in online. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                                break;
                            case 131:
                                Settings.logDebug("Cupón ya embarcado");
                                l.onCheckingFail("Tarjetas de embarque ya emitidas. Por favor, diríjase a las oficinas del puerto.");
                                break;

                            case 307:
                                Settings.logDebug("Acomodación insuficiente");
                                l.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                                break;

                            case 457: //Existen demasiados pasajeros en la reserva
                                Settings.logDebug("Existen demasiados pasajeros en la reserva");
                                l.onCheckingFail("No se permite check in para reservas de grupos. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                                break;

                            case 512:
                                Settings.logDebug("Tarifa no permitida");
                                l.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                                break;

                            case 528: //Check In bloqueado
                                Settings.logDebug("Check In bloqueado");
                                l.onCheckingFail("En estos momentos no se puede realizar el check in. Por favor, inténtelo de nuevo más tarde o diríjase  a las oficinas del puerto.");
                                break;

                            case 531: //No encontrado
                                Settings.logDebug("No se encontró el registro");
                                l.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                                break;

                            case 649:
                                Settings.logDebug("Billete anulado");
                                l.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                                break;

                            case 660:
                                Settings.logDebug("La reserva está cancelada");
                                l.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                                break;

                            case 668: //Recoger documento
                                Settings.logDebug("Recoger documento");
                                l.onCheckingFail("Los datos de residencia no han sido verificados telemáticamente. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                                break;

                            case 674: //DNI duplicado
                                Settings.logDebug("DNI duplicado");
                                l.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                                break;

                            case 735:
                                Settings.logDebug("Embarque no inicializado");
                                l.onCheckingFail("En estos momentos no se puede realizar el check in. Por favor, inténtelo de nuevo más tarde o diríjase  a las oficinas del puerto.");
                                break;

                            case 739:
                                Settings.logDebug("Camarote inexistente");
                                l.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor,  póngase en contacto con nosotros o diríjase a las oficinas del puerto.");
                                break;

                            case 744: //Espacio disponible insuficiente
                                Settings.logDebug("Espacio disponible insuficiente");
                                l.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor,  póngase en contacto con nosotros o diríjase a las oficinas del puerto.");
                                break;

                            case 752: //Embaque cerrado
                                Settings.logDebug("Embaque cerrado");
                                l.onCheckingFail("En estos momentos no se puede realizar el check in. Por favor, inténtelo de nuevo más tarde o diríjase  a las oficinas del puerto.");
                                break;

                            case 818: //Error de conectividad
                                Settings.logDebug("Error de conectividad");
                                l.onCheckingFail("En estos momentos no se puede realizar el check in. Por favor, inténtelo de nuevo más tarde o diríjase  a las oficinas del puerto.");
                                break;

                            case 819: //Error de conectividad
                                Settings.logDebug("Error de conectividad");
                                l.onCheckingFail("En estos momentos no se puede realizar el check in. Por favor, inténtelo de nuevo más tarde o diríjase  a las oficinas del puerto.");
                                break;

                            case 2007: // Error identificación de usuario
                                Settings.logDebug("Error de identificación de usuario");
                                l.onCheckingFail("En estos momentos no se puede realizar el check in. Por favor, inténtelo de nuevo más tarde o diríjase  a las oficinas del puerto.");
                                break;

                            case 2018: // Trayecto no válido
                                Settings.logDebug("Trayecto no válido");
                                l.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                                break;


                            case 2019: // Origen y destino no coinciden
                                Settings.logDebug("Origen y destino no coinciden");
                                l.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                                break;

                            case 2020: // No camarotes compartidos
                                Settings.logDebug("No camarotes compartidos");
                                l.onCheckingFail("No se permite check in para camarotes compartidos. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                                break;


                            case 2022: //NUm Doc no encontrado
                                Settings.logDebug("Num Doc no encontrado");
                                l.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                                break;

                            case 2026: //Bonificación militar
                                Settings.logDebug("Bonificación militar");
                                l.onCheckingFail("No se permite check in para pasajeros con bonificación militar. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                                break;

                            case 2100: //Error validación de entrada
                                Settings.logDebug("Error validación de entrada");
                                l.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor, diríjase a las oficinas del puerto.");
                                break;

                            case 2296: //No se han encontrado billetes
                                Settings.logDebug("No se han encontrado billetes");
                                l.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor,  póngase en contacto con nosotros o diríjase a las oficinas del puerto.");
                                break;

                            case 2298: // No coinciden datos de reserva y billete de IDA
                                Settings.logDebug("No coinciden datos de reserva y billete de IDA");
                                l.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor,  póngase en contacto con nosotros o diríjase a las oficinas del puerto.");
                                break;

                            case 2299: // No coinciden datos de reserva y billete de VUELTA
                                Settings.logDebug("No coinciden datos de reserva y billete de VUELTA");
                                l.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor,  póngase en contacto con nosotros o diríjase a las oficinas del puerto.");
                                break;


                            case 2308: //Datos erróneos de acomodación
                                Settings.logDebug("Datos erróneos en la acomodación");
                                l.onCheckingFail("No se puede realizar el check in con los datos introducidos. Por favor,  póngase en contacto con nosotros o diríjase a las oficinas del puerto.");
                                break;

                            case 2309: // No se permite para billetes OPEN de bebes
                                Settings.logDebug("No se permite para billetes OPEN de bebes");
                                l.onCheckingFail("No se permite check in para billetes OPEN de bebé. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                                break;

                            case 2998:
                                Settings.logDebug("No se han encontrado embarques abiertos");
                                l.onCheckingFail("No hay trayectos disponibles para emitir la tarjeta de embarque OPEN. Por favor, obtenga sus tarjetas de embarque en las oficinas del puerto.");
                                break;
                            case 2999:
                                Settings.logDebug("Error durante la generación de tarjetas");
                                l.onCheckingFail("En estos momentos no se puede realizar el check in. Por favor, inténtelo de nuevo más tarde o diríjase  a las oficinas del puerto.");
                                break;

                            case 9999:
                                Settings.logDebug("Error durante la generación de tarjetas");
                                l.onCheckingFail("En estos momentos no se puede realizar el check in. Por favor, inténtelo de nuevo más tarde o diríjase  a las oficinas del puerto.");
                                break;
                            default:
                                l.onCheckingFail("");
                                break;
                        }
                    } catch (Exception e) {
                        if (Settings.isDebugMode()) e.printStackTrace();
                        l.onCheckingFail("");
                    } finally {
                        dialog.dismiss();
                    }
                },
                error -> {
                    dialog.dismiss();
                    Settings.logDebug(CustomJsonObjectRequest.getStringErrorMessage(error));
                    l.onCheckingFail("");
                });
        NetworkManagerNewApi.addToRequestQueue(jor);
    }

    /**
     * Stores the check-in results in Realm. One PDF record is keyed by the current time in
     * milliseconds, one LocatorRealm per booking in checkInList points back to that PDF through
     * pdfId, and one ManchaRealm is written per entry in "urlmancha". Direction is saved as the
     * enum ordinal, so reordering Journey.Direction changes what the stored values mean.
     */
    private void processDoChecking(JSONObject response, JSONArray checkInList, Journey.Direction direction) throws JSONException {

        String pdfStream = response.optString("filestream");
        // The same timestamp is the PDF id and each locator's pdfId, which is what joins a locator
        // to its boarding-pass PDF.
        long id = new Date().getTime();


        Realm realm = Realm.getDefaultInstance();
        try {
            // Each record is committed in its own transaction. If a later step throws, records
            // committed before it stay saved.
            realm.beginTransaction();
            PDFRealm pdf = new PDFRealm();
            pdf.setId(id);
            pdf.setDirection(direction.ordinal());
            pdf.setPdfBase64(pdfStream);
            realm.insertOrUpdate(pdf);
            realm.commitTransaction();
            Settings.logDebug("Realm, PDFRealm saved");

            for (int i = 0; i < checkInList.length(); i++) {
                // Any existing locator for this booking and direction is deleted first, so a
                // repeated check-in leaves one locator per booking and direction, pointing at the
                // newest PDF.
                RealmManager.deleteLocatorRealm(checkInList.getJSONObject(i).optString("BookingNumber"), direction.ordinal());
                realm.beginTransaction();
                LocatorRealm locatorRealm = new LocatorRealm();
                locatorRealm.setLocator(checkInList.getJSONObject(i).optString("BookingNumber"));
                locatorRealm.setDirection(direction.ordinal());
                locatorRealm.setPdfId(id);
                realm.insertOrUpdate(locatorRealm);
                realm.commitTransaction();
                Settings.logDebug("Realm, LocatorRealm saved");
            }

            // getJSONArray throws when "urlmancha" is missing. The PDF and locators are already
            // committed by then, and doChecking's catch reports a failure.
            JSONArray jMancha = response.getJSONArray("urlmancha");

            for (int i = 0; i < jMancha.length(); i++) {
                JSONObject manchaObject = jMancha.getJSONObject(i);
                realm.beginTransaction();
                ManchaRealm manchaRealm = new ManchaRealm();
                manchaRealm.setTicketNumber(manchaObject.optString("ticketNumber"));
                manchaRealm.setDirection(direction.ordinal());
                // The "ancyllary" object is saved as its JSON text, and the base64 QR data from
                // "qrStream" is stored next to it, keyed by ticket number.
                manchaRealm.setJsonData(manchaObject.optJSONObject("ancyllary").toString());
                manchaRealm.setManchaBase64(manchaObject.optString("qrStream"));
                realm.insertOrUpdate(manchaRealm);
                realm.commitTransaction();
                Settings.logDebug("Realm, ManchaRealm succes");
            }
        } finally {
            // If an exception left a transaction open, it is cancelled before the Realm instance
            // is closed, because Realm does not allow a transaction to be left open when its
            // instance closes.
            if (realm.isInTransaction()) realm.cancelTransaction();
            realm.close();
        }
    }
}
