/*
 * Turns booking-flow requests into asynchronous calls and maps their JSON responses onto the app's
 * model objects. Route lists are read through JourneyLoader on an AsyncTask, and return routes
 * fall back to a NetworkManager request whose answer is stored locally and then read back. Every
 * other operation hands NetworkManager a BaseCommListener that wraps the caller's CommListener and
 * overrides either processResult, to convert the raw response, or onCommSuccess, to apply the
 * response to a Booking and choose between success and an error code. Pricing calls change the
 * Booking and Journey objects passed in rather than returning new ones, and the payment step
 * builds an Order around that same Booking.
 */
package com.daltetra.trmedit.comm.suppliers;

import android.os.AsyncTask;
import android.util.Log;

import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.CommListener;
import com.daltetra.trmedit.comm.network.NetworkManager;
import com.daltetra.trmedit.data.database.CommonDataLoader;
import com.daltetra.trmedit.data.database.JourneyLoader;
import com.daltetra.trmedit.data.model.Accommodation;
import com.daltetra.trmedit.data.model.Ancillary;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.BookingSearch;
import com.daltetra.trmedit.data.model.Distribution;
import com.daltetra.trmedit.data.model.Group;
import com.daltetra.trmedit.data.model.IDCard;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.data.model.Occupation;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.PetInfo;
import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.data.model.RouteDate;
import com.daltetra.trmedit.data.model.Schedule;
import com.daltetra.trmedit.data.model.Tariff;
import com.daltetra.trmedit.data.model.Ticket;
import com.daltetra.trmedit.utils.BasicNameValuePair;
import com.daltetra.trmedit.utils.JSONUtils;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields; each method starts one request and reports only through the given
 * CommListener, so calls depend on each other only through the Booking, Journey or Order objects
 * they share.
 */
public class BookingSupplier {

    /**
     * Reads the outward routes of a zone from JourneyLoader off the main thread. AsyncTask runs
     * onPreExecute and onPostExecute on the UI thread and doInBackground on a worker thread, so
     * the listener sees onCommStart before the database is read and the result after it. A null
     * list from the loader is reported as error -1 with a null message, while an empty list is
     * still a success.
     */
    public static void fetchRoutesOutward(final String zone, final CommListener listener) {
        new AsyncTask<Void, Void, List<Route>>() {

            @Override
            protected List<Route> doInBackground(Void... unused) {
                return JourneyLoader.getRoutesInArea(zone);
            }

            @Override
            protected void onPreExecute() {
                if (listener != null) listener.onCommStart();
            }

            @Override
            protected void onPostExecute(List<Route> results) {
                // With a null listener the query still runs but its result is dropped.
                if (listener == null) return;
                if (results == null) listener.onCommError(-1, null);
                else
                    listener.onCommSuccess(results);
            }
        }
                .

                        execute();
    }


    /**
     * Cache-first lookup of return routes for an outward route. The local store is tried on a
     * worker thread, and only when it yields null does the UI thread start a network request. That
     * answer is written into the store and then read back, so both paths deliver routes built by
     * JourneyLoader.
     */
    public static void fetchRoutesReturn(final Route outwardRoute, final String zone, final CommListener listener) {
        new AsyncTask<Void, Void, List<Route>>() {

            @Override
            protected List<Route> doInBackground(Void... unused) {
                return JourneyLoader.getReturnRoutesInArea(outwardRoute, zone);
            }

            @Override
            protected void onPreExecute() {
                if (listener != null) listener.onCommStart();
            }

            @Override
            protected void onPostExecute(List<Route> results) {
                if (listener == null) return;
                // Null, not empty, means nothing is stored yet; an empty stored list is returned
                // as a success without touching the network.
                if (results == null) {
                    NetworkManager.manager().requestReturnRoutes(outwardRoute, new BaseCommListener(listener) {
                        @Override
                        protected Object processResult(Object response) {
                            // Return candidates are the inversesField entries of the first journey
                            // only; a response without a journeys array stores an empty list.
                            JSONObject outward = (JSONObject) response;
                            try {
                                ArrayList<JSONObject> returnJourneys = new ArrayList<>();

                                JSONArray journeys = outward.optJSONArray("journeys");
                                if (journeys != null) {
                                    // If the first entry or its inversesField is missing, the
                                    // NullPointerException is caught below and processResult
                                    // returns null.
                                    JSONObject journey = journeys.optJSONObject(0);
                                    JSONArray journeysInverses = journey.optJSONArray("inversesField");
                                    for (int i = 0; i < journeysInverses.length(); i++) {
                                        JSONObject journeyInverse = journeysInverses.optJSONObject(i);
                                        returnJourneys.add(journeyInverse);
                                    }
                                }
                                // Storing before reading fills the cache, so the next call for the
                                // same route and zone takes the local branch.
                                JourneyLoader.storeReturnRoutesInArea(outwardRoute, zone, returnJourneys);
                                List<Route> routes = JourneyLoader.getReturnRoutesInArea(outwardRoute, zone);
                                // An empty list is returned instead of null when the store still
                                // yields nothing after the write.
                                return routes == null ? new ArrayList<Route>() : routes;
                            } catch (Exception e) {
                                // Any failure while parsing, storing or reading back makes
                                // processResult return null.
                                return null;
                            }
                        }
                    });
                } else {
                    listener.onCommSuccess(results);
                }
            }
        }
                .

                        execute();
    }


    /**
     * Requests day availability for the route and day and converts each entry of the response list
     * into a RouteDate.
     */
    public static void fetchAvailableDays(Route route, Date day, final CommListener listener) {
        NetworkManager
                .

                        manager()

                .

                        requestAvailableDays(

                                route, day,

                                new

                                        BaseCommListener(listener) {

                                            @Override
                                            protected Object processResult
                                                    (Object
                                                             response) {
                                                List<JSONObject> result = (List<JSONObject>) response;
                                                List<RouteDate> routeDates = new ArrayList<RouteDate>();
                                                for (JSONObject routeDate : result) {
                                                    // Only the date part is read, so the time object
                                                    // passed to JSONUtils.getDate is null.
                                                    Date outwardDate = JSONUtils.getDate(routeDate.optJSONObject
                                                            ("outwardDateField"), null);
                                                    RouteDate date = new RouteDate(outwardDate);
                                                    // optBoolean gives false when isAvailableField is
                                                    // missing, so such a day is marked as having no
                                                    // available seats.
                                                    date.setAvailableSeats(routeDate.optBoolean("isAvailableField"));
                                                    routeDates.add(date);
                                                }
                                                return routeDates;
                                            }
                                        })

        ;
    }

    /**
     * Fetches the journeys for one direction of a search and builds Journey objects complete with
     * their distributions of accommodations. Route and occupation come from the search; code,
     * details, ship, schedule and accommodations come from the response.
     */
    public static void fetchJourneyList(final BookingSearch booking, final Journey.Direction direction,
                                        Date selectedDeparture, CommListener listener) {
        NetworkManager
                .

                        manager().requestJourneyList(2, booking,

                        direction, selectedDeparture, new

                                BaseCommListener(listener) {

                                    @Override
                                    protected Object processResult(Object response) {
                                        // A null response becomes a null result rather than an
                                        // empty list.
                                        if (response == null)
                                            return null;
                                        List<JSONObject> result = (List<JSONObject>) response;
                                        List<Journey> journeyList = new ArrayList<>();
                                        for (JSONObject journeyJSON : result) {
                                            Journey journey = new Journey();
                                            // The route comes from the search for the requested
                                            // direction, not from the response.
                                            journey.setRoute(booking.getRoute(direction));
                                            journey.setCode(journeyJSON.optString("journeyCodeField"));
                                            journey.setDetails(journeyJSON.optString("journeyDetails"));
                                            journey.setShip(CommonDataLoader.getShip(journeyJSON.optString
                                                    ("shipCodeField")));
                                            // Date and time arrive as separate JSON objects and
                                            // are combined by JSONUtils.getDate.
                                            Date outwardDate = JSONUtils.getDate(journeyJSON.optJSONObject
                                                    ("outwardDateField"), journeyJSON.optJSONObject("outwardTimeField"));
                                            Date arrivalDate = JSONUtils.getDate(journeyJSON.optJSONObject
                                                    ("arriveDateField"), journeyJSON.optJSONObject("arriveTimeField"));
                                            journey.setSchedule(new Schedule(outwardDate, arrivalDate));
                                            // The journey receives whatever
                                            // booking.getOccupation() returns, so the seat, baby
                                            // and vehicle distribution below works from the
                                            // passenger counts of the search.
                                            journey.setOccupation(booking.getOccupation());
                                            // Entries without an accommodations array are skipped,
                                            // so the journey can hold fewer distributions than the
                                            // response lists.
                                            JSONArray distributions = journeyJSON.optJSONArray("distributions");
                                            if (distributions != null)
                                                for (int i = 0; i < distributions.length(); i++) {
                                                    JSONArray accommodations = distributions.optJSONObject(i)
                                                            .optJSONArray("accommodations");
                                                    if (accommodations != null) {
                                                        Distribution distribution = new Distribution();
                                                        for (int a = 0; a < accommodations.length(); a++) {
                                                            Accommodation accommodation = new Accommodation();
                                                            JSONObject accommodationObject = accommodations.optJSONObject(a);
                                                            // The four values are stored one by one and also
                                                            // combined by setCode; updateBookingTariffs later
                                                            // finds distributions through
                                                            // journey.getDistribution with a code built from the
                                                            // same four values via Accommodation.getCode.
                                                            String code = accommodationObject.optString("codeField");
                                                            String use = accommodationObject.optString("useField");
                                                            String cat = accommodationObject.optString("categoryField");
                                                            String pro = accommodationObject.optString("profileField");
                                                            accommodation.setCategory(cat);
                                                            accommodation.setProfile(pro);
                                                            accommodation.setType(code);
                                                            accommodation.setUse(use);
                                                            accommodation.setCode(code, use, cat, pro);

                                                            // Missing count fields read as 0 through optInt.
                                                            accommodation.getOccupation().setPassengerCount(Passenger.Type.ADULT,
                                                                    accommodationObject.optInt("numAdultsDistribution"));
                                                            accommodation.getOccupation().setPassengerCount(Passenger.Type.CHILD,
                                                                    accommodationObject.optInt("numChildrenDistribution"));
                                                            accommodation.setDescription(accommodationObject.optString
                                                                    ("accommodationDetails"));
                                                            // Every accommodation receives the advantages
                                                            // selected in the search.
                                                            accommodation.setAdvantages(booking.getSelectedAdvantages());
                                                            distribution.addAccommodation(accommodation);

                                                            // Overwritten for each accommodation, so the journey
                                                            // keeps the value from the last accommodation
                                                            // processed. occupationField must be present and
                                                            // numPetsField must hold an integer string for
                                                            // Integer.parseInt.
                                                            journey.setCagesLimit(Integer.parseInt(accommodationObject.optJSONObject
                                                                    ("occupationField").optString("numPetsField")));
                                                        }
                                                        // Runs only after all accommodations are added, so
                                                        // passengers, babies and vehicles are spread over
                                                        // the complete set; seats are distributed only when
                                                        // the distribution reports isSeat.
                                                        if (distribution.isSeat())
                                                            distribution.distributeSeats(journey.getOccupation());
                                                        distribution.distributeBabies(journey.getOccupation().getPassengerCount(Passenger
                                                                .Type.BABY));
                                                        distribution.distributeVehicles(journey.getOccupation().getPassage()
                                                                .getVehicles());
                                                        journey.addDistribution(distribution);
                                                    }
                                                }
                                            journeyList.add(journey);
                                        }
                                        return journeyList;
                                    }
                                });
    }

    /**
     * Builds a map from each day in the response to the Journey objects listed for it. These
     * journeys carry route, code, ship and schedule, but no distributions, details or occupation.
     */
    public static void fetchJourneyList(final Route route, final Date startDate, CommListener listener) {
        NetworkManager
                .

                        manager().

                        requestJourneyList(

                                route, startDate,

                                new

                                        BaseCommListener(listener) {

                                            @Override
                                            protected Object processResult
                                                    (Object
                                                             response) {
                                                if (response == null)
                                                    return null;

                                                List<JSONObject> monthJourneysAvailability = (List<JSONObject>)
                                                        response;
                                                Map<Date, List<Journey>> availabilityData = new HashMap<>();
                                                try {
                                                    for (JSONObject journeyAvailability : monthJourneysAvailability) {
                                                        // The map key uses only the date part of
                                                        // outwardDateField.
                                                        Date date = JSONUtils.getDate(journeyAvailability.optJSONObject
                                                                ("outwardDateField"), null);
                                                        List<Journey> journeys = new ArrayList<>();

                                                        JSONObject dayWithAvailability = journeyAvailability.optJSONObject
                                                                ("dayWithAvailability");
                                                        // Days whose dayWithAvailability is missing or
                                                        // carries a code other than 0 get no map entry at
                                                        // all rather than an empty list.
                                                        if (dayWithAvailability != null) {
                                                            if (dayWithAvailability.optInt("code") == 0) {

                                                                // A code 0 entry without response or without its
                                                                // inner array throws NullPointerException, handled
                                                                // below.
                                                                JSONArray journeysList = dayWithAvailability.optJSONObject
                                                                        ("response").optJSONArray("dayWithAvailability");
                                                                for (int i = 0; i < journeysList.length(); i++) {
                                                                    JSONObject journeyJSON = journeysList.optJSONObject(i);
                                                                    Journey journey = new Journey();
                                                                    journey.setRoute(route);
                                                                    journey.setCode(journeyJSON.optString("journeyCodeField"));
                                                                    journey.setShip(CommonDataLoader.getShip(journeyJSON.optString
                                                                            ("shipCodeField")));
                                                                    Date outwardDate = JSONUtils.getDate(journeyJSON.optJSONObject
                                                                                    ("outwardDateField")
                                                                            , journeyJSON.optJSONObject("outwardTimeField"));
                                                                    Date arrivalDate = JSONUtils.getDate(journeyJSON.optJSONObject
                                                                                    ("arriveDateField")
                                                                            , journeyJSON.optJSONObject("arriveTimeField"));
                                                                    journey.setSchedule(new Schedule(outwardDate, arrivalDate));
                                                                    journeys.add(journey);
                                                                }
                                                                // Two entries with the same date replace each other
                                                                // in the HashMap, the later one winning.
                                                                availabilityData.put(date, journeys);
                                                            }
                                                        }
                                                    }
                                                } catch (NullPointerException e) {
                                                    // Stops at the first malformed day and returns the
                                                    // entries already collected, so callers can receive
                                                    // a partial map.
                                                    return availabilityData;
                                                }

                                                return availabilityData;
                                            }
                                        });
    }

    /**
     * Rebuilds a distribution's lookup code from a price response by joining each accommodation's
     * Accommodation.getCode result with a plus sign. For example, two accommodations whose codes
     * are X and Y give "X+Y", and a single one gives just its code. A null distribution or a
     * missing accommodations array gives an empty string. The keys read here are code, use,
     * category and profile, without the Field suffix of the journey list response.
     */
    private static String parseDistributionCode(JSONObject distribution) {
        if (distribution == null)
            return "";
        String result = "";
        String sign = "";
        JSONArray accommodations = distribution.optJSONArray("accommodations");
        if (accommodations == null)
            return "";
        for (int i = 0; i < accommodations.length(); i++) {
            JSONObject accommodation = accommodations.optJSONObject(i);
            result += sign + Accommodation.getCode(accommodation.optString("code"), accommodation.optString("use"),
                    accommodation.optString
                            ("category"), accommodation.optString("profile"));
            // sign is empty only for the first element, so the plus sign appears between codes and
            // never at the start.
            sign = "+";
        }

        return result;
    }

    /**
     * Applies a price response to the booking's journeys and returns a status code. Entry j is
     * matched to the direction from Journey.Direction.getDirection(j), each returned distribution
     * to the journey's distribution with the same code, and each returned accommodation to the
     * accommodation at the same position, so the response must follow the order in which the
     * journey was built.
     */
    private static int updateBookingTariffs(Booking booking, List<JSONObject> distributions, boolean filterCheapest) {

        // Stays -1 only when no accommodation reaches the assignments below; fetchPriceBase then
        // treats it as success through its default branch.
        int code = -1;
        for (int j = 0; j < distributions.size(); j++) {

            // Directions with no journey in the booking are skipped and keep their tariffs.
            Journey journey = booking.getJourney(Journey.Direction.getDirection(j));
            if (journey != null) {
                JSONArray distributionList = distributions.get(j).optJSONArray("distributions");
                if (distributionList != null)
                    for (int i = 0; i < distributionList.length(); i++) {
                        Distribution distribution = journey.getDistribution(parseDistributionCode(distributionList.optJSONObject
                                (i)));
                        // Returned distributions that the journey does not know are ignored.
                        if (distribution != null) {
                            JSONArray accommodations = distributionList.optJSONObject(i).optJSONArray("accommodations");
                            for (int a = 0; a < accommodations.length(); a++) {
                                JSONObject availableAccommodation = accommodations.optJSONObject(a);
                                Accommodation accommodation = distribution.getAccommodation(a);
                                // Old tariffs are cleared before parsing, so an accommodation
                                // whose answer fails to parse is left with no tariffs rather than
                                // stale ones.
                                accommodation.clearTariffs();
                                try {
                                    JSONObject response = availableAccommodation.optJSONObject("tariffData").optJSONObject
                                            ("response");
                                    if (response != null) {
                                        code = 0;
                                        // Only the first filteredByRestrictions entry and its
                                        // first accommodationsField entry are read.
                                        JSONArray tariffs = response.optJSONArray("filteredByRestrictions").optJSONObject
                                                (0).optJSONArray("accommodationsField").optJSONObject(0)
                                                .optJSONArray("tariffsField");
                                        if (tariffs != null)
                                            for (int k = 0; k < tariffs.length(); k++)
                                                accommodation.addTariff(JSONUtils.getTariff(tariffs.optJSONObject(k)));

                                        // A promotion in any accommodation's answer overwrites the
                                        // booking's promotion code, so the last one processed
                                        // wins.
                                        JSONObject promotionCode = response.optJSONArray("filteredByRestrictions").optJSONObject
                                                (0).optJSONObject("Promotion");
                                        if (promotionCode != null)
                                            booking.setPromotionCode(JSONUtils.getPromotionCode(promotionCode));

                                        // Sorting after all tariffs are added keeps each
                                        // accommodation's list ordered whatever order the response
                                        // used.
                                        accommodation.sortTariffs();
                                        code = 0;
                                    } else {
                                        // Without a response the tariffData code is kept; a later
                                        // accommodation with a response resets it to 0, and one
                                        // without replaces it. Example: first accommodation
                                        // priced, second answering 2707 ends with 2707, since 2707
                                        // is not in the early-exit list.
                                        code = availableAccommodation.optJSONObject("tariffData").optInt("code");
                                        // These codes end processing at once, leaving every later
                                        // accommodation, distribution and direction untouched.
                                        switch (code) {
                                            case 2701:
                                            case 2703:
                                            case 2704:
                                            case 2705:
                                            case 2706:
                                            case 2708:
                                            case 2712:
                                                return code;
                                        }
                                    }

                                } catch (NullPointerException e) {
                                    // A malformed accommodation is logged and skipped; the loop
                                    // goes on and code keeps its previous value.
                                    e.printStackTrace();
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Recomputed after the accommodations so the cheapest restriction
                            // reflects the newly added tariffs.
                            distribution.updateCheapestRestriction();
                            if(journey.getSelectedDistribution() != null && distribution.getMinimumPriceAmount() <
                                    journey.getSelectedDistribution().getMinimumPriceAmount())
                                Log.e("TTTTTT", "distribution.clearTariffs();");
                        }
                    }

                // Sorting and then selecting index 0 picks the first distribution in the journey's
                // sort order and replaces any earlier selection.
                if(filterCheapest) {
                    journey.sortDistributions();
                    journey.setSelectedDistribution(0);
                }
            }
        }
        return code;
    }

    /**
     * Requests base prices, applies them through updateBookingTariffs and reports the updated
     * Booking instead of the raw response. updateBookingTariffs receives the inverse of
     * filterCheapest, so journeys are re-sorted and their first distribution selected only when
     * filterCheapest is false, while filterCheapest itself goes with the request.
     */
    public static void fetchPriceBase(final Booking booking, String token, final boolean filterCheapest, CommListener
            listener) {
        // Reset before every base price request; fetchPriceUpselling leaves this setting as it is.
        Settings.fillTariffCode = false;
        NetworkManager
                .

                        manager().

                        requestPriceBase(

                                booking, token, filterCheapest,

                                new

                                        BaseCommListener(listener) {
                                            @Override
                                            public void onCommSuccess(Object result) {
                                                // Runs in the success callback, so tariffs are
                                                // already written into the booking before the
                                                // listener hears anything, error codes included.
                                                final int code = updateBookingTariffs(booking, (List<JSONObject>) result, !filterCheapest);
                                                // With no listener the booking is still updated but
                                                // nothing is reported.
                                                if (listener != null) {
                                                    // Codes in both groups reach the listener as errors
                                                    // with an empty message; every other value, 0 and -1
                                                    // included, becomes a success carrying the booking.
                                                    switch (code) {
                                                        case 2701:
                                                        case 2703:
                                                        case 2704:
                                                        case 2705:
                                                        case 2706:
                                                        case 2708:
                                                        case 2712:
                                                            listener.onCommError(code, "");
                                                            break;
                                                        case 2707:
                                                        case 101:
                                                            listener.onCommError(code, "");
                                                            break;
                                                        default:
                                                            super.onCommSuccess(booking);
                                                            break;
                                                    }
                                                }
                                            }
                                        });

    }

    /**
     * Same flow as fetchPriceBase for the upselling request, except that filterCheapest is used
     * only locally and not sent with the request, and the tariff-code setting is not reset.
     */
    public static void fetchPriceUpselling(final Booking booking, String token, final boolean filterCheapest, CommListener
            listener) {
        NetworkManager
                .

                        manager().

                        requestPriceUpselling(

                                booking, token,

                                new

                                        BaseCommListener(listener) {
                                            @Override
                                            public void onCommSuccess(Object result) {
                                                final int code = updateBookingTariffs(booking, (List<JSONObject>) result,
                                                        !filterCheapest);
                                                if (listener != null) {
                                                    // The same code groups as fetchPriceBase: the listed
                                                    // codes become errors with an empty message,
                                                    // anything else a success with the booking.
                                                    switch (code) {
                                                        case 2701:
                                                        case 2703:
                                                        case 2704:
                                                        case 2705:
                                                        case 2706:
                                                        case 2708:
                                                        case 2712:
                                                            listener.onCommError(code, "");
                                                            break;
                                                        case 2707:
                                                        case 101:
                                                            listener.onCommError(code, "");
                                                            break;
                                                        default:
                                                            super.onCommSuccess(booking);
                                                            break;
                                                    }
                                                }
                                            }
                                        });

    }

    /**
     * Prices pet transport for one PetInfo.Type and stores the result on the booking. Every tariff
     * of every accommodation of every returned journey is added into one AccountablePrice for the
     * whole booking.
     */
    public static void fetchPricePets(Booking booking, PetInfo.Type type, CommListener listener) {
        NetworkManager
                .

                        manager().

                        requestPricePets(

                                booking, type,

                                new

                                        BaseCommListener(listener) {
                                            @Override
                                            protected Object processResult(Object response) {
                                                List<JSONObject> journeys = (List<JSONObject>) response;
                                                float totalPrice = 0;
                                                float totalFees = 0;
                                                float totalRates = 0;

                                                for (int i=0;i<journeys.size();i++) {
                                                    JSONArray accommodations = journeys.get(i).optJSONArray
                                                            ("accommodationsField");
                                                    if(accommodations != null)
                                                        for (int j=0;j<accommodations.length();j++){
                                                            // A malformed accommodation entry is skipped
                                                            // silently and the totals from the others are kept.
                                                            try{
                                                                JSONArray tariffs = accommodations.optJSONObject(j).optJSONArray("tariffsField");
                                                                if(tariffs != null)
                                                                    for (int k=0;k<tariffs.length();k++){
                                                                        JSONObject tariff = tariffs.optJSONObject(k);
                                                                        // A value that StringUtils.toFloat returns as NaN
                                                                        // adds 0, so one unparseable field cannot turn a
                                                                        // total into NaN. Example: tariffs with pets 10 and
                                                                        // 5 give a totalPrice of 15.
                                                                        float pets = StringUtils.toFloat(tariff.optString("petsField"));
                                                                        float rates = StringUtils.toFloat(tariff.optString("petsRatesField"));
                                                                        float fees = StringUtils.toFloat(tariff.optString("petsFeeField"));

                                                                        totalPrice += Float.isNaN(pets) ? 0 : pets;
                                                                        totalRates += Float.isNaN(rates) ? 0 : rates;
                                                                        totalFees += Float.isNaN(fees) ? 0 : fees;
                                                                    }




                                                            } catch (NullPointerException e){
                                                            } catch (IndexOutOfBoundsException e){
                                                            }
                                                        }
                                                }

                                                // The AccountablePrice arguments are price, fees and
                                                // rates in that order.
                                                booking.setPetPrice(type, new Tariff.AccountablePrice(totalPrice, totalFees, totalRates));
                                                // The booking itself is the result handed on.
                                                return booking;
                                            }
                                        });
    }

    /**
     * Loads the ship's ancillaries and keeps only those that fit the journey, returning a map from
     * trimmed group title to a Group whose first element is the placeholder from
     * Ancillary.nullAncillary.
     */
    public static void fetchJourneyAncillaries(final Journey journey, CommListener listener) {
        NetworkManager.manager().requestShipAncillaries(journey.getShip(),
                new BaseCommListener(listener) {
                    @Override
                    protected Object processResult(Object response) {
                        if (response == null)
                            return null;
                        List<JSONObject> result = (List<JSONObject>) response;
                        Map<String, Group> ancillaries = new HashMap<>();
                        for (JSONObject ancillaryGroup : result) {
                            // a group with any malformed ancillary is skipped entirely
                            try {
                                Date startDateRange = JSONUtils.getDate(ancillaryGroup.optJSONObject("startDateField"), null);
                                Date finishDateRange = JSONUtils.getDate(ancillaryGroup.optJSONObject("finishDateField"), null);
                                // Groups whose start and finish dates do not overlap the journey
                                // schedule are dropped without reading their ancillaries.
                                if (journey.getSchedule().overlaps(new Schedule(startDateRange, finishDateRange))) {
                                    Group<Ancillary> group = new Group<>();
                                    String title = ancillaryGroup.optString("titleField").trim();
                                    group.setName(title);
                                    // The placeholder goes first, so a size above 1 later means at
                                    // least one real ancillary was accepted.
                                    group.add(Ancillary.nullAncillary());
                                    JSONArray ancillariesList = ancillaryGroup.optJSONArray("ancillariesField");
                                    for (int i = 0; i < ancillariesList.length(); i++) {
                                        JSONObject ancillaryJSON = ancillariesList.optJSONObject(i);
                                        // getInt throws JSONException for a missing hour or
                                        // minute, which the group-level catch turns into skipping
                                        // the whole group.
                                        int startHour = ancillaryJSON.optJSONObject("startTimeField").getInt("hourField");
                                        int startMinutes = ancillaryJSON.optJSONObject("startTimeField").getInt("minutesField");
                                        Date startDate = JSONUtils.getDate(ancillaryJSON.optJSONObject("startDateField"), null);
                                        // The daily window starts at the ancillary's start time on
                                        // the departure day and ends at its finish time on the
                                        // arrival day. Example: departure at 22:00, arrival next
                                        // day at 08:00, start 07:00 and finish 09:00 give a window
                                        // from 07:00 on the departure day to 09:00 on the arrival
                                        // day, which contains the whole journey.
                                        Calendar startCalendar = Calendar.getInstance();
                                        startCalendar.setTime(journey.getSchedule().getDeparture());
                                        startCalendar.set(Calendar.HOUR_OF_DAY, startHour);
                                        startCalendar.set(Calendar.MINUTE, startMinutes);

                                        int finishHour = ancillaryJSON.optJSONObject("finishTimeField").getInt("hourField");
                                        int finishMinutes = ancillaryJSON.optJSONObject("finishTimeField").getInt("minutesField");
                                        Date finishDate = JSONUtils.getDate(ancillaryJSON.optJSONObject("finishDateField"), null);
                                        Calendar finishCalendar = Calendar.getInstance();
                                        finishCalendar.setTime(journey.getSchedule().getArrival());
                                        finishCalendar.set(Calendar.HOUR_OF_DAY, finishHour);
                                        finishCalendar.set(Calendar.MINUTE, finishMinutes);

                                        Schedule availability = new Schedule(startDate, finishDate);
                                        Schedule journeySchedule = new Schedule(startCalendar.getTime(), finishCalendar.getTime());

                                        // Both checks must pass: the ancillary's date range and
                                        // its daily time window.
                                        if (journey.getSchedule().overlaps(availability) && journey.getSchedule().overlaps
                                                (journeySchedule)) {
                                            Ancillary ancillary = new Ancillary();
                                            ancillary.setGroupCode(ancillaryGroup.optString("codeField"));
                                            ancillary.setCode(ancillaryJSON.optString("codeField"));
                                            ancillary.setDescription(ancillaryJSON.optString("titleField"));
                                            ancillary.setSubtitle(ancillaryJSON.optString("subtitleField"));
                                            // The resource id is the same codeField read as an
                                            // int, so a non-numeric code gives 0 from optInt.
                                            ancillary.setResourceId(ancillaryJSON.optInt("codeField"));
                                            ancillary.setWebPrice(StringUtils.toFloat(ancillaryJSON.optString("webPriceField")));
                                            ancillary.setBoardPrice(StringUtils.toFloat(ancillaryJSON.optString("boardPriceField")));
                                            ancillary.setIva(StringUtils.toFloat(ancillaryJSON.optString("ivaField")));
                                            group.add(ancillary);
                                        }
                                    }
                                    // Only groups with at least one real ancillary are kept; a
                                    // later group with the same trimmed title replaces an earlier
                                    // one.
                                    if (group.size() > 1) {
                                        ancillaries.put(title, group);
                                    }
                                }
                            } catch (JSONException | NullPointerException e) {
                            }
                        }
                        return ancillaries;
                    }
                }
        );
    }

    /**
     * Passes the caller's listener straight through, so it receives whatever NetworkManager
     * reports with no conversion here.
     */
    public static void fetchPriceInsurance(Booking booking, CommListener listener) {
        NetworkManager.manager().requestPriceInsurance(booking, listener);
    }

    /**
     * Checks that the server's simulated ticket prices agree with the booking's price. The
     * totalPriceField of every ticket is summed and compared with booking.getTicketPriceAmount();
     * a gap above Booking.TICKET_PRICE_ACCEPTABLE_DIFFERENCE, a result that is not a JSONObject,
     * or a missing tickets array all report -1024 with a null message.
     */
    public static void simulateBooking(final Booking booking, CommListener listener) {
        NetworkManager.manager().requestSimulate(booking, new BaseCommListener(listener) {
            @Override
            public void onCommSuccess(Object result) {
                try {
                    JSONArray tickets = ((JSONObject) result).optJSONArray("tickets");
                    float total = 0;
                    for (int i = 0; i < tickets.length(); i++) {
                        String totalPrice = tickets.optJSONObject(i).optString("totalPriceField");
                        total += StringUtils.toFloat(totalPrice);
                    }
                    // Example: a booking at 120.00 and tickets summing to 119.90 differ by 0.10,
                    // which passes only when the allowed difference is at least 0.10.
                    if (Math.abs(booking.getTicketPriceAmount() - total) > Booking.TICKET_PRICE_ACCEPTABLE_DIFFERENCE) {
                        super.onCommError(-1024, null);
                    } else {
                        // Success carries an empty string, not the simulation response, so callers
                        // learn only that the prices matched.
                        super.onCommSuccess("");
                    }
                } catch (ClassCastException e) {
                    super.onCommError(-1024, null);
                } catch (NullPointerException e) {
                    super.onCommError(-1024, null);
                }
            }
        });
    }

    public static void prepareTPV(Booking booking, CommListener listener) {
    }

    /**
     * Records an accepted payment and turns the server's locators into an Order. Locators are
     * grouped per direction and per booking number; each journey entry of a locator adds one
     * Ticket, whose distribution is rebuilt from the response and whose ancillaries come from the
     * booking.
     */
    public static void saveTPVResults(final Booking booking, final List<BasicNameValuePair> responseParameters, String authorizationCode,
                                      String cardType, boolean recordedAuthorization, CommListener listener) {

        NetworkManager.manager().requestPostTpvOK(booking, responseParameters, authorizationCode, cardType, recordedAuthorization,
                new BaseCommListener(listener) {

                    @Override
                    protected Object processResult(Object response) {
                        if (response == null)
                            return null;

                        List<JSONObject> locators = (List<JSONObject>) response;
                        // Both direction maps exist up front, so results.get(direction) below
                        // never returns null.
                        Map<Journey.Direction, Map<String, Locator>> results = new HashMap<>();
                        results.put(Journey.Direction.OUTWARD, new HashMap<String, Locator>());
                        results.put(Journey.Direction.RETURN, new HashMap<String, Locator>());

                        // Read before the loop, so the booking must have an outward journey; this
                        // is outside the per-locator catch.
                        Route outwardRoute = booking.getJourney(Journey.Direction.OUTWARD).getRoute();
                        for (JSONObject locator : locators) {
                            try {
                                JSONArray journeys = locator.optJSONArray("journeysField");
                                if (journeys == null)
                                    continue;
                                for (int i = 0; i < journeys.length(); i++) {
                                    JSONObject journey = journeys.optJSONObject(i);
                                    String origin = journey.optString("fromField");
                                    String destination = journey.optString("toField");
                                    Route route = new Route(origin, destination);
                                    // Any route that does not equal the outward one is filed as
                                    // return.
                                    Journey.Direction direction = route.equals(outwardRoute) ? Journey.Direction
                                            .OUTWARD : Journey.Direction.RETURN;

                                    String bookingNumber = locator.optString("bookingNumberField");
                                    // Entries with the same booking number share one Locator,
                                    // which collects all their tickets.
                                    Locator bookingLocator = results.get(direction).get(bookingNumber);
                                    if (bookingLocator == null) {
                                        bookingLocator = new Locator();
                                        bookingLocator.setCode(bookingNumber);
                                        results.get(direction).put(bookingNumber, bookingLocator);
                                    }

                                    Ticket ticket = new Ticket();

                                    // The ticket number comes from the locator object, so every
                                    // journey entry of one locator yields tickets with the same
                                    // code.
                                    String ticketCode = locator.optString("ticketNumberField");
                                    ticket.setCode(ticketCode);
                                    ticket.setInsurance(booking.hasInsurance());
                                    Distribution distribution = new Distribution();
                                    JSONArray accommodations = journey.optJSONArray("accommodationsField");

                                    if (accommodations != null)
                                        for (int a = 0; a < accommodations.length(); a++) {
                                            JSONObject accommodationJSON = accommodations.optJSONObject(a);
                                            String code = accommodationJSON.optString("codeField");
                                            String use = accommodationJSON.optString("useField");
                                            String cat = accommodationJSON.optString("categoryField");

                                            Accommodation accommodation = new Accommodation();
                                            accommodation.setCategory(cat);
                                            // The profile is fixed to "G" rather than read from
                                            // the response, and setCode uses the same value.
                                            accommodation.setProfile("G");
                                            accommodation.setType(code);
                                            accommodation.setUse(use);

                                            accommodation.setCode(code, use, cat, "G");
                                            // The description is looked up locally from the
                                            // combined code.
                                            accommodation.setDescription(CommonDataLoader.getAccommodationName
                                                    (accommodation.getCode()));

                                            Occupation occupation = new Occupation();

                                            JSONArray passengers = accommodationJSON.optJSONArray("passengersField");
                                            // passengersField and vehiclesField must be present; a
                                            // missing one throws NullPointerException and abandons
                                            // the rest of this locator, while entries already
                                            // added, including a Locator created above, stay in
                                            // the result.
                                            for (int p = 0; p < passengers.length(); p++) {
                                                JSONObject passengerObject = passengers.optJSONObject(p);
                                                // Called before each Passenger is constructed, with
                                                // the route of this entry's direction taken from the
                                                // booking.
                                                Passenger.Type.updateLimits(booking.getJourney(direction).getRoute());
                                                Passenger passenger = new Passenger();
                                                passenger.setName(passengerObject.optString("firstNameField", ""));
                                                passenger.setFirstSurname(passengerObject.optString("lastName1Field", ""));
                                                passenger.setSecondSurname(passengerObject.optString("lastName2Field", ""));
                                                // A passenger with an empty second surname is marked
                                                // as having only a first name.
                                                passenger.setHasOnlyFirstName(StringUtils.isEmpty(passenger.getSecondSurname()));

                                                IDCard idCard = new IDCard();
                                                // Defaults apply when fields are absent: document
                                                // type "D", gender "V", and empty strings for the
                                                // text fields.
                                                idCard.setDocumentType(passengerObject.optString("docTypeField", "D"));
                                                idCard.setReferenceNumber(passengerObject.optString("docNumberField", ""));
                                                Date expirationDate = JSONUtils.getDate(passengerObject.optJSONObject("docEndDateField"),
                                                        null);
                                                idCard.setExpirationDate(expirationDate);
                                                passenger.setIdentificationCard(idCard);

                                                passenger.setGender(passengerObject.optString("genderField", "V"));
                                                Date birthDate = JSONUtils.getDate(passengerObject.optJSONObject("birthDateField"),
                                                        null);
                                                passenger.setBirthDate(birthDate);
                                                passenger.setNationality(passengerObject.optString("nationalityField", ""));
                                                passenger.setMunicipality(passengerObject.optString("cityField", ""));
                                                // A resident zone is set only when a city was sent,
                                                // and it comes from the route built from fromField
                                                // and toField.
                                                if(!StringUtils.isEmpty(passenger.getMunicipality())) passenger.setResidentZone(route.getZone());
                                                passenger.setExtendedFamilyDocument(passengerObject.optString("familyDocNumberField",
                                                        ""));
                                                // The extended family advantage follows from whether
                                                // a family document number is present.
                                                passenger.setHasExtendedFamilyAdvantage(!StringUtils.isEmpty(passenger
                                                        .getExtendedFamilyDocument
                                                                ()));
                                                occupation.getPassage().addPassenger(passenger);

                                            }

                                            // Counts come from the passengers actually added, with
                                            // one setPassengerCount for each Passenger.Type value.
                                            for (Passenger.Type type : Passenger.Type.values()) {
                                                occupation.setPassengerCount(type, occupation.getPassage().getPassengers(type).size());
                                            }

                                            JSONArray vehicles = accommodationJSON.optJSONArray("vehiclesField");
                                            for (int v = 0; v < vehicles.length(); v++) {
                                                occupation.getPassage().addVehicle(JSONUtils.getVehicle(vehicles.optJSONObject(v)));
                                            }

                                            // petsTransportTypeField must be present as well; each
                                            // count reads 0 when its own field is missing.
                                            occupation.setPetCount(PetInfo.Type.CAGE,
                                                    accommodationJSON.optJSONObject("petsTransportTypeField").optInt
                                                            ("numCagesField"));
                                            occupation.setPetCount(PetInfo.Type.PET_CARRIER,
                                                    accommodationJSON.optJSONObject("petsTransportTypeField").optInt
                                                            ("numCarriersField"));

                                            accommodation.setOccupation(occupation);
                                            distribution.addAccommodation(accommodation);

                                        }
                                    ticket.setDistribution(distribution);
                                    // Ancillaries come from the booking's journey for this
                                    // direction, not from the response.
                                    ticket.setAncillaries(booking.getJourney(direction).getSelectedAncillaries());
                                    bookingLocator.addTicket(ticket);
                                }
                            } catch (NullPointerException e) {
                            }
                        }

                        // The order wraps the same booking; locator lists are copied out of the
                        // per-direction maps, so their order follows HashMap iteration.
                        Order order = new Order();
                        order.setBooking(booking);

                        order.setLocators(Journey.Direction.OUTWARD, new ArrayList<>(results.get(Journey.Direction.OUTWARD).values()));
                        // Return locators are attached only when the booking has a return journey;
                        // entries filed as return are otherwise left out.
                        if (booking.hasJourney(Journey.Direction.RETURN)) {
                            order.setLocators(Journey.Direction.RETURN, new ArrayList<>(results.get(Journey.Direction.RETURN).values()));
                        }
                        return order;
                    }
                });
    }

    /**
     * Reports a rejected payment; the response parameters and the listener are passed on
     * unchanged.
     */
    public static void saveTPVFailure(List<BasicNameValuePair> responseParameters, CommListener listener) {

        NetworkManager.manager().requestPostTpvKO(responseParameters, listener);

    }

    /**
     * Forwards the order to the ancillary sale request with no result conversion here.
     */
    public static void saveAncillariesSale(Order order, CommListener listener) {
        NetworkManager.manager().requestSaleAncillaries(order, listener);

    }

    /**
     * Runs the resident check only for bookings with a resident advantage. Otherwise, and when the
     * order has no booking, the listener gets onCommSuccess with the same order at once, without a
     * network call; a null listener then hears nothing.
     */
    public static void checkResidentCondition(Order result, CommListener listener) {
        Booking booking = result.getBooking();
        if (booking != null && booking.hasResidentAdvantage())
            NetworkManager.manager().requestResidentCheck(result, listener);
        else if (listener != null) listener.onCommSuccess(result);

    }

    /**
     * Passes the order and listener straight to the recorded-authorization confirmation request.
     */
    public static void confirmRecordedAuthorization(Order order, CommListener listener) {
        NetworkManager.manager().requestConfirmRecordedAuthorization(order, listener);
    }

    /**
     * Passes the booking and listener straight to NetworkManager; nothing here changes the
     * booking's promotion code itself.
     */
    public static void disablePromotionCode(Booking booking, CommListener listener) {
        NetworkManager.manager().requestDisablePromotionCode(booking, listener);
    }

    /**
     * Issues the same NetworkManager request as confirmRecordedAuthorization, with the same
     * arguments.
     */
    public static void capture(Order order, CommListener listener) {
        NetworkManager.manager().requestConfirmRecordedAuthorization(order, listener);

    }

}
