/*
 * Sends purchase-funnel events to Firebase Analytics, one per step, built either from a search in
 * progress or from a booking. Each public entry point builds a Bundle of string parameters
 * (language, route codes and names, dates and times, region, occupancy counts, resident and family
 * discounts, accommodation, price and order id), then maps the step string to an event name. The
 * two bundle builders fill the same keys; the search version sends empty accommodation and order
 * id values and an empty price, because a search carries none of them.
 */
package com.daltetra.trmedit.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.daltetra.trmedit.data.model.Advantage;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.BookingSearch;
import com.daltetra.trmedit.data.model.Distribution;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Occupation;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.Route;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AnalyticsManager {

    static final String TAG = "[AnalyticsManager]";

    /**
     * The step is a string such as "1" to "6"; it chooses the event name and is also stored under
     * PasoProcesoCompra.
     */
    public static void sendEvent(Context context, BookingSearch search, String step) {
        Log.d(TAG, "sendEvent");

        // getInstance returns the app-wide analytics instance for this context.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = setBundle(search, step);
        firebaseLogEvent(step, firebaseAnalytics, bundle);

    }


    public static void sendEventBooking(Context context, Booking booking, String step) {
        Log.d(TAG, "sendEventBooking");

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle =setBundleBooking(booking, step);
        firebaseLogEvent(step, firebaseAnalytics, bundle);

    }

    private static void firebaseLogEvent(String step,
                                         FirebaseAnalytics firebaseAnalytics,
                                         Bundle bundle) {
        // Steps "1" to "5" map to stepNEvent, and "6" maps to the purchase-completed event. Any
        // other value logs noStepEvent with no parameters, so the built bundle is dropped.
        switch (step) {
            case "1":
                firebaseAnalytics.logEvent("step1Event", bundle);
                break;
            case "2":
                firebaseAnalytics.logEvent("step2Event", bundle);
                break;
            case "3":
                firebaseAnalytics.logEvent("step3Event", bundle);
                break;
            case "4":
                firebaseAnalytics.logEvent("step4Event", bundle);
                break;
            case "5":
                firebaseAnalytics.logEvent("step5Event", bundle);
                break;
            case "6":
                firebaseAnalytics.logEvent("compraRealizadaEvent", bundle);
                break;
            default:
                firebaseAnalytics.logEvent("noStepEvent", null);
                break;
        }
    }

    private static Bundle setBundle(BookingSearch search, String step) {
        Bundle bundle = new Bundle();
        // The outward route and date are used without null checks, so the search must have them.
        // The return values are optional, and their keys are omitted when they are null.
        Route outwardRoute = search.getRoute(Journey.Direction.OUTWARD);
        Route returnRoute = search.getRoute(Journey.Direction.RETURN);
        Date outwardDate = search.getDate(Journey.Direction.OUTWARD);
        Date returnDate = search.getDate(Journey.Direction.RETURN);
        Occupation numOccupation = search.getOccupation();
        List<Advantage> advantageList = search.getSelectedAdvantages();

        bundle.putString("Idioma", Locale.getDefault().getLanguage());
        bundle.putString("RutaIdaCodigo", routeCode(outwardRoute));
        if (returnRoute != null) {
            bundle.putString("RutaVueltaCodigo", routeCode(returnRoute));
            bundle.putString("RutaVuelta", routeString(returnRoute));
        }
        bundle.putString("RutaIda", routeString(outwardRoute));
        bundle.putString("FechaIda", dateTravel(outwardDate));
        if (returnDate != null) {
            bundle.putString("FechaVuelta", dateTravel(returnDate));
            bundle.putString("HoraVuelta", hourTravel(returnDate));
        }
        bundle.putString("HoraIda", hourTravel(outwardDate));
        bundle.putString("RegionRuta", region(outwardRoute));
        // Counts are sent as strings; for example, 2 adults, 1 child and 0 babies give Adultos
        // "2", Ninos "1", Bebes "0" and Pasajes "3".
        bundle.putString("Vehiculo", String.valueOf(numOccupation.getVehicleCount()));
        bundle.putString("Residente", isResident(advantageList));
        // TipoFamilia is added only when a Family advantage is selected, and it then carries that
        // advantage's description.
        if (haveFamilyDiscount(advantageList))
            bundle.putString("TipoFamilia", typeFamily(advantageList));
        // A search has no accommodation chosen, so both keys are sent empty.
        bundle.putString("Acomodacion", "");
        bundle.putString("AcomodacionCodigo", "");
        bundle.putString("Mascotas", String.valueOf(numOccupation.getPetCount()));
        bundle.putString("Ninos", String.valueOf(numOccupation.getPassengerCount(Passenger.Type.CHILD)));
        bundle.putString("Bebes", String.valueOf(numOccupation.getPassengerCount(Passenger.Type.BABY)));
        bundle.putString("Adultos", String.valueOf(numOccupation.getPassengerCount(Passenger.Type.ADULT)));
        // Importe is omitted at step "1"; at later steps a search sends it empty.
        if (!step.equals("1")) bundle.putString("Importe", "");
        bundle.putString("Pasajes",
                String.valueOf(numOccupation.getPassengerCount(Passenger.Type.CHILD)
                        + numOccupation.getPassengerCount(Passenger.Type.BABY)
                        + numOccupation.getPassengerCount(Passenger.Type.ADULT)));
        bundle.putString("OrderId", "");
        bundle.putString("PasoProcesoCompra", step);
        return bundle;
    }

    private static Bundle setBundleBooking(Booking booking, String step) {
        Bundle bundle = new Bundle();
        // The outward journey must exist; the optional return journey supplies both the return
        // route and the return departure.
        Route outwardRoute = booking.getJourney(Journey.Direction.OUTWARD).getRoute();
        Route returnRoute = null;

        Date outwardDate = null, returnDate = null;
        if(booking.getJourney(Journey.Direction.RETURN) != null){
            returnRoute = booking.getJourney(Journey.Direction.RETURN).getRoute();
            returnDate = booking.getJourney(Journey.Direction.RETURN).getSchedule().getDeparture();
        }
        outwardDate = booking.getJourney(Journey.Direction.OUTWARD).getSchedule().getDeparture();

        Occupation numOccupation = booking.getOccupation();
        List<Advantage> advantageList = booking.getSelectedAdvantages();

        bundle.putString("Idioma", Locale.getDefault().getLanguage());
        bundle.putString("RutaIdaCodigo", routeCode(outwardRoute));
        if (returnRoute != null) {
            bundle.putString("RutaVueltaCodigo", routeCode(returnRoute));
            bundle.putString("RutaVuelta", routeString(returnRoute));
        }
        bundle.putString("RutaIda", routeString(outwardRoute));
        bundle.putString("FechaIda", dateTravel(outwardDate));
        if (returnDate != null) {
            bundle.putString("FechaVuelta", dateTravel(returnDate));
            bundle.putString("HoraVuelta", hourTravel(returnDate));
        }
        bundle.putString("HoraIda", hourTravel(outwardDate));
        bundle.putString("RegionRuta", region(booking.getJourney(Journey.Direction.OUTWARD).getRoute()));
        bundle.putString("Vehiculo", String.valueOf(numOccupation.getVehicleCount()));
        bundle.putString("Residente", isResident(advantageList));
        if (haveFamilyDiscount(advantageList))
            bundle.putString("TipoFamilia", typeFamily(advantageList));
        // Outward and return values are joined by "-"; a booking with no return journey gives
        // "<outward>-".
        bundle.putString("Acomodacion", accomodation(booking.getJourney(Journey.Direction.OUTWARD))
                + "-" + accomodation(booking.getJourney(Journey.Direction.RETURN)));
        bundle.putString("AcomodacionCodigo", accomodationCode(booking.getJourney(Journey.Direction.OUTWARD))
                + "-" + accomodationCode(booking.getJourney(Journey.Direction.RETURN)));
        bundle.putString("Mascotas", String.valueOf(numOccupation.getPetCount()));
        bundle.putString("Ninos", String.valueOf(numOccupation.getPassengerCount(Passenger.Type.CHILD)));
        bundle.putString("Bebes", String.valueOf(numOccupation.getPassengerCount(Passenger.Type.BABY)));
        bundle.putString("Adultos", String.valueOf(numOccupation.getPassengerCount(Passenger.Type.ADULT)));
        // The price is sent as String.valueOf output, unformatted, from step "2" onward.
        if (!step.equals("1")) bundle.putString("Importe", String.valueOf(booking.getPrice()));
        bundle.putString("Pasajes",
                String.valueOf(numOccupation.getPassengerCount(Passenger.Type.CHILD)
                        + numOccupation.getPassengerCount(Passenger.Type.BABY)
                        + numOccupation.getPassengerCount(Passenger.Type.ADULT)));
        // A null booking number is sent as an empty string.
        bundle.putString("OrderId", booking.getBookingNumber()!=null?booking.getBookingNumber():"");
        bundle.putString("PasoProcesoCompra", step);
        return bundle;
    }

    private static String routeCode(Route route) {
        return route.getOrigin() + "-" + route.getDestination();
    }

    private static String routeString(Route route) {
        return route.getOriginName() + "-" + route.getDestinationName();
    }

    private static String dateTravel(Date travelDate) {
        // A new formatter is created per call because SimpleDateFormat instances are not
        // thread-safe; it uses the default time zone and gives day/month/four-digit year.
        return new SimpleDateFormat("dd/MM/yyyy").format(travelDate);
    }

    private static String hourTravel(Date travelDate) {
        // Gives 24-hour hours and minutes, such as "18:05".
        return new SimpleDateFormat("HH:mm").format(travelDate);
    }

    /**
     * Returns "1" if any selected advantage has type exactly "Resident", otherwise "0"; the
     * comparison is case-sensitive.
     */
    private static String isResident(List<Advantage> list) {
        for (int i = 0; i < list.size(); i++) {
            Advantage advantage = list.get(i);
            if (advantage.getType().equals("Resident")) {
                return "1";
            }
        }
        return "0";
    }

    private static boolean haveFamilyDiscount(List<Advantage> list) {
        for (int i = 0; i < list.size(); i++) {
            Advantage advantage = list.get(i);
            if (advantage.getType().equals("Family")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the description of the first Family advantage, or "" if there is none; it is only
     * called after haveFamilyDiscount has found one.
     */
    private static String typeFamily(List<Advantage> list) {
        for (int i = 0; i < list.size(); i++) {
            Advantage advantage = list.get(i);
            if (advantage.getType().equals("Family")) {
                return advantage.getDescription();
            }
        }
        return "";
    }

    private static String region(Route route) {
        // Two zone codes map to named regions; every other zone reports "Mediterráneo".
        switch (route.getZone()) {
            case "ZOCANARI":
                return "Canarias";
            case "ZOESTREC":
                return "Sur-Estrecho";
            default:
                return "Mediterráneo";
        }
    }

    private static String accomodation(Journey journey) {
        // A missing journey, such as no return trip, gives "".
        return journey != null ? journey.getSelectedDistribution().getDescription() : "";
    }

    /**
     * Unlike accomodation, this method also handles a journey with no selected distribution,
     * returning "" in that case.
     */
    private static String accomodationCode(Journey journey) {
        String accomodationCode = "";
        if(journey != null){
            Distribution distribution = journey.getSelectedDistribution();
            if(distribution != null){
                accomodationCode = distribution.getAccommodationCodes();
            }
        }
        return accomodationCode;
    }


}
