/*
 * Builds an order from server JSON by grouping its tickets into locators for each journey
 * direction. The constructor and orderFromBookingInfo read the "Field"-suffixed booking payload
 * through updateLocators, while fromFavRoutesJSON reads the favourite-route payload with a Booking
 * supplied by the caller. In both paths, a leg's direction comes from comparing its from/to route
 * with the booking's outward route. Tickets are filed under one Locator per booking number and
 * direction. Each accommodation gathers its passengers, vehicles and pet counts. Equality, hashing
 * and ordering depend on the number alone.
 */
package com.daltetra.trmedit.data.model;

import com.daltetra.trmedit.data.database.CommonDataLoader;
import com.daltetra.trmedit.utils.JSONUtils;
import com.daltetra.trmedit.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order implements Serializable, Comparable<Order> {

    private static final long serialVersionUID = -7770076876072840892L;

    /**
     * Starts as an empty string, so equals, hashCode and compareTo can run on an order that has
     * not been filled yet.
     */
    private String number = "";

    /**
     * Holds the locators for each direction. A direction that has no key makes getLocators return
     * null, and isCancelled counts such a direction as cancelled.
     */
    private Map<Journey.Direction, List<Locator>> locators;

    private Booking booking;


    /**
     * Creates the map up front so that setLocators and addLocators can put into it without a null
     * check. The number stays "" and booking stays null.
     */
    public Order() {
        this.locators = new HashMap<Journey.Direction, List<Locator>>();
    }

    /**
     * @param bookingData JSONObject
     * @throws JSONException si hay algún error en el formato del JSON
     */
    public Order(JSONObject bookingData) throws JSONException {
        this();
        // "bookingData" must be present, or bookings is null and the loop throws. Each element
        // overwrites number, booking and locators, so only the last element's values remain. With
        // an empty array, number stays "", booking stays null and locators stays empty.
        JSONArray bookings = bookingData.optJSONArray("bookingData");
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject bookingObject = bookings.optJSONObject(i);
            this.number = bookingObject.getString("bookingNumber");

            // Booking has to be assigned before updateLocators runs, because that method reads the
            // booking's outward route, its insurance flag and its journeys.
            this.booking = new Booking(bookingObject);
            // A new map for each element drops the locators built from the previous element.
            this.locators = new HashMap<Journey.Direction, List<Locator>>();

            JSONObject tickets = bookingObject.getJSONObject("tickets");

            this.updateLocators(tickets.getJSONArray("ticketsField"));
        }
    }

    /**
     * Does the same work as one pass of the constructor loop, on a single booking object. A
     * missing "bookingNumber", "tickets" or "ticketsField" key throws JSONException.
     */
    public static Order orderFromBookingInfo(JSONObject booking) throws JSONException {
        Order order = new Order();

        order.number = booking.getString("bookingNumber");
        order.booking = new Booking(booking);
        order.locators = new HashMap<Journey.Direction, List<Locator>>();

        JSONObject tickets = booking.getJSONObject("tickets");

        order.updateLocators(tickets.getJSONArray("ticketsField"));
        return order;
    }

    /**
     * Creates one Ticket for every journey entry of every ticket, so a ticket that has an outward
     * and a return journey produces two Ticket objects, one per direction. Precondition: booking
     * is set and has an outward journey.
     */
    private void updateLocators(JSONArray ticketsField) throws JSONException {

        // Keyed by booking number within each direction, so tickets that share a booking number
        // end up on the same Locator. Because these are HashMaps, the resulting lists do not keep
        // the JSON order.
        Map<Journey.Direction, Map<String, Locator>> locatorsMap = new HashMap<Journey.Direction, Map<String, Locator>>();
        locatorsMap.put(Journey.Direction.OUTWARD, new HashMap<String, Locator>());
        locatorsMap.put(Journey.Direction.RETURN, new HashMap<String, Locator>());

        Route outwardRoute = booking.getJourney(Journey.Direction.OUTWARD).getRoute();

        for ( int i = 0; i < ticketsField.length(); i++ ) {
            JSONObject ticketField = ticketsField.getJSONObject( i );
            JSONArray journeysField = ticketField.optJSONArray("journeysField");

            if (journeysField != null) {
                for ( int j = 0; j < journeysField.length(); j ++ ) {
                    JSONObject firstJourneyField = journeysField.optJSONObject( j );

                    Route route = new Route(firstJourneyField.optString("fromField"),
                            firstJourneyField.optString("toField"));
                    Journey.Direction dir;
                    // Every route that is not equal to the outward one, as Route.equals judges it,
                    // counts as RETURN. For example, with outward A→B, a leg B→A becomes RETURN
                    // and a leg A→B becomes OUTWARD.
                    if (route.equals(outwardRoute)) {
                        dir = Journey.Direction.OUTWARD;
                    } else {
                        dir = Journey.Direction.RETURN;
                    }

                    // The booking number comes from the ticket, not the journey, so all journeys
                    // of a ticket share it.
                    String bookingNumber = ticketField.optString("bookingNumberField");
                    Locator locator = locatorsMap.get(dir).get(bookingNumber);
                    if (locator == null) {
                        locator = new Locator();
                        locator.setCode(bookingNumber);
                        locatorsMap.get(dir).put(bookingNumber, locator);
                    }

                    Ticket ticket = new Ticket();
                    ticket.setCode(ticketField.optString("ticketNumberField"));

                    // The insurance flag comes from the booking as a whole and is the same for
                    // every ticket.
                    ticket.setInsurance(booking.hasInsurance());

                    Distribution distribution = new Distribution();

                    JSONArray accommodations = firstJourneyField.optJSONArray("accommodationsField");
                    if (accommodations != null) {
                        for ( int k = 0; k < accommodations.length(); k++ ) {
                            JSONObject acc = accommodations.optJSONObject(k);

                            String code = acc.optString("codeField");
                            String use = acc.optString("useField");
                            String category = acc.optString("categoryField");

                            Accommodation accommodation = new Accommodation();
                            accommodation.setCategory(category);
                            // The profile is fixed, and setCode composes the code from type, use,
                            // category and that profile. The description lookup below uses the
                            // composed code.
                            accommodation.setProfile("G");
                            accommodation.setType(code);
                            accommodation.setUse(use);
                            accommodation.setCode(code, use, category, "G");
                            accommodation.setDescription(CommonDataLoader.getAccommodationName(accommodation.getCode()));

                            Occupation occupation = new Occupation();

                            JSONArray passengers = acc.optJSONArray("passengersField");
                            // "passengersField" must be present; optJSONArray returns null when it
                            // is missing, and length() would then throw.
                            for ( int l = 0; l < passengers.length(); l++ ) {
                                JSONObject passenger =  passengers.optJSONObject(l);

                                // Called with this leg's route before each Passenger is created
                                // and filed into the occupation's passage.
                                Passenger.Type.updateLimits(route);

                                Passenger p = new Passenger();

                                p.setName(       passenger.optString("firstNameField", ""));
                                p.setFirstSurname(passenger.optString("lastName1Field", ""));
                                p.setSecondSurname(passenger.optString("lastName2Field", ""));
                                // Marked as having only a first name whenever the second surname
                                // is empty.
                                p.setHasOnlyFirstName( StringUtils.isEmpty(p.getSecondSurname()) );

                                IDCard idCard = new IDCard();
                                idCard.setDocumentType(passenger.optString("docTypeField", "D"));
                                idCard.setReferenceNumber(passenger.optString("docNumberField",""));
                                idCard.setExpirationDate(JSONUtils.getDate(passenger.optJSONObject("docEndDateField"), null));
                                p.setIdentificationCard(idCard);

                                p.setGender(passenger.optString("genderField", "V"));
                                p.setBirthDate(JSONUtils.getDate(passenger.optJSONObject("birthDateField"), null));
                                p.setNationality(passenger.optString("nationalityField",""));

                                p.setMunicipality(passenger.optString("cityField", ""));

                                // The resident zone is set only when a city is given, and its
                                // value comes from the route's zone, not from the city.
                                if (!StringUtils.isEmpty(p.getMunicipality())) {
                                    p.setResidentZone(route.getZone());
                                }

                                p.setExtendedFamilyDocument(passenger.optString("familyDocNumberField", ""));
                                // The family advantage is on exactly when a family document number
                                // was supplied.
                                p.setHasExtendedFamilyAdvantage(!StringUtils.isEmpty(p.getExtendedFamilyDocument()));

                                occupation.getPassage().addPassenger(p);
                            }

                            // Counts are taken from the per-type lists that Passage filed the
                            // passengers into. fromFavRoutesJSON instead reads its counts from the
                            // JSON.
                            for (Passenger.Type type: Passenger.Type.values()) {
                                occupation.setPassengerCount(type, occupation.getPassage().getPassengers(type).size());
                            }


                            JSONArray vehicles = acc.optJSONArray("vehiclesField");
                            // "vehiclesField" must be present, in the same way as
                            // "passengersField".
                            for (int l = 0; l < vehicles.length(); l++) {
                                JSONObject v = vehicles.optJSONObject(l);

                                occupation.getPassage().addVehicle(JSONUtils.getVehicle(v));
                            }

                            // "petsTransportTypeField" must be present; optInt returns 0 when a
                            // count key is missing.
                            occupation.setPetCount(PetInfo.Type.CAGE, acc.optJSONObject("petsTransportTypeField").optInt("numCagesField"));
                            occupation.setPetCount(PetInfo.Type.PET_CARRIER, acc.optJSONObject("petsTransportTypeField").optInt("numCarriersField"));

                            accommodation.setOccupation(occupation);

                            distribution.addAccommodation(accommodation);
                        }
                    }

                    ticket.setDistribution(distribution);
                    // booking.getJourney(dir) is dereferenced, so the booking must have a journey
                    // for every direction a leg is classified into.
                    ticket.setAncillaries(booking.getJourney(dir).getSelectedAncillaries());

                    locator.addTicket(ticket);
                }
            }
        }

        // The outward list is always set, even when empty. Return locators are kept only when the
        // booking has a return journey; otherwise they are discarded.
        setLocators(Journey.Direction.OUTWARD, new ArrayList<>(locatorsMap.get(Journey.Direction.OUTWARD).values()));
        if (booking.hasJourney(Journey.Direction.RETURN)) {
            setLocators(Journey.Direction.RETURN, new ArrayList<>(locatorsMap.get(Journey.Direction.RETURN).values()));
        }
    }

    /**
     * Same grouping as updateLocators, but for one "ticket" object whose booking and ticket
     * numbers sit at the top level of apiResponse. Dates come from getDateFromSimulateJSON,
     * passenger types from "ageCategory", counts from the occupation object, and advantages are
     * read as well.
     */
    public static Order fromFavRoutesJSON(JSONObject apiResponse, Booking booking) throws  JSONException  {
        Map<Journey.Direction, Map<String, Locator>> locatorsMap = new HashMap<>();
        locatorsMap.put(Journey.Direction.OUTWARD, new HashMap<String, Locator>());
        locatorsMap.put(Journey.Direction.RETURN, new HashMap<String, Locator>());

        Route outwardRoute = booking.getJourney(Journey.Direction.OUTWARD).getRoute();
        // "ticket" must be present, or the next line dereferences null.
        JSONObject ticket = apiResponse.optJSONObject("ticket");
        JSONArray journeys = ticket.optJSONArray("journeys");
        if (journeys != null) {
            for (int j = 0; j < journeys.length(); j++) {
                JSONObject firstJourney = journeys.optJSONObject(j);
                Route route = new Route(firstJourney.optString("from"), firstJourney.optString("to"));
                Journey.Direction dir;
                if (route.equals(outwardRoute)) {
                    dir = Journey.Direction.OUTWARD;
                } else {
                    dir = Journey.Direction.RETURN;
                }

                // The booking number is the same for every journey, so each direction gets at most
                // one Locator, which collects one Ticket per journey.
                String bookingNumber = apiResponse.optString("bookingNumber");
                Locator locator = locatorsMap.get(dir).get(bookingNumber);
                if (locator == null) {
                    locator = new Locator();
                    locator.setCode(bookingNumber);
                    locatorsMap.get(dir).put(bookingNumber, locator);
                }

                Ticket t = new Ticket();
                t.setCode(apiResponse.optString("ticketNumber"));

                t.setInsurance(booking.hasInsurance());

                Distribution distribution = new Distribution();
                JSONArray accommodations = firstJourney.optJSONArray("accommodations");
                if (accommodations != null) {
                    for (int k = 0; k < accommodations.length(); k++) {
                        JSONObject acc = accommodations.optJSONObject(k);

                        String code = acc.optString("code");
                        String use = acc.optString("use");
                        String category = acc.optString("category");

                        Accommodation accommodation = new Accommodation();
                        accommodation.setCategory(category);
                        accommodation.setProfile("G");
                        accommodation.setType(code);
                        accommodation.setUse(use);
                        accommodation.setCode(code, use, category, "G");
                        accommodation.setDescription(CommonDataLoader.getAccommodationName( accommodation.getCode() ));

                        Occupation occupation = new Occupation();
                        JSONArray passengersJson = acc.optJSONArray("passengers");
                        for (int l = 0; l < passengersJson.length(); l++) {
                            JSONObject passenger = passengersJson.optJSONObject(l);

                            Passenger.Type.updateLimits(route);
                            Passenger p = new Passenger();

                            p.setName( passenger.optString("firstName", ""));
                            p.setFirstSurname(passenger.optString("lastName1", ""));
                            p.setSecondSurname(passenger.optString("lastName2", ""));
                            p.setHasOnlyFirstName( StringUtils.isEmpty(p.getSecondSurname()) );

                            IDCard idCard = new IDCard();
                            idCard.setDocumentType(passenger.optString("docType", "D"));
                            idCard.setReferenceNumber(passenger.optString("docNumber",""));
                            idCard.setExpirationDate(JSONUtils.getDateFromSimulateJSON(passenger.optJSONObject("docEndDate")));
                            p.setIdentificationCard(idCard);

                            p.setGender(passenger.optString("gender", "V"));
                            p.setBirthDate(JSONUtils.getDateFromSimulateJSON(passenger.optJSONObject("birthDate")));
                            p.setNationality(passenger.optString("nationality",""));
                            p.setMunicipality(passenger.optString("city", ""));

                            // A missing category defaults to "A", which maps to ADULT. A value
                            // outside B, M and A leaves the type as the Passenger constructor set
                            // it.
                            String category1 = passenger.optString("ageCategory", "A");

                            switch (category1) {
                                case "B":
                                    p.setType(Passenger.Type.BABY);
                                    break;
                                case "M":
                                    p.setType(Passenger.Type.CHILD);
                                    break;
                                case "A":
                                    p.setType(Passenger.Type.ADULT);
                                    break;
                            }

                            if (!StringUtils.isEmpty(p.getMunicipality())) {
                                p.setResidentZone(route.getZone());
                            }

                            p.setExtendedFamilyDocument(passenger.optString("familyDocNumber", ""));
                            p.setHasExtendedFamilyAdvantage(!StringUtils.isEmpty(p.getExtendedFamilyDocument()));
                            occupation.getPassage().addPassenger(p);
                        }

                        // The counts come from the JSON occupation, not from the passengers added
                        // above, so they can differ from the list sizes. Missing keys throw
                        // JSONException.
                        occupation.setPassengerCount(Passenger.Type.ADULT, acc.getJSONObject("occupation").getJSONObject("passengers").getInt("numAdults"));
                        occupation.setPassengerCount(Passenger.Type.CHILD, acc.getJSONObject("occupation").getJSONObject("passengers").getInt("numChildren"));
                        occupation.setPassengerCount(Passenger.Type.BABY, acc.getJSONObject("occupation").getJSONObject("passengers").getInt("numBabies"));

                        JSONArray vehicles = acc.optJSONArray("vehicles");
                        for (int l = 0; l < vehicles.length(); l++) {
                            JSONObject v = vehicles.optJSONObject(l);
                            occupation.getPassage().addVehicle(JSONUtils.getVehicleSimulateJSON(v));
                        }

                        occupation.setPetCount(PetInfo.Type.CAGE, acc.optJSONObject("petsTransportType").optInt("numCages"));
                        occupation.setPetCount(PetInfo.Type.PET_CARRIER, acc.optJSONObject("petsTransportType").optInt("numCarriers"));

                        accommodation.setOccupation(occupation);

                        // Advantages are optional; each array entry becomes one Advantage, built
                        // from its name.
                        JSONArray advantages = acc.optJSONArray("advantages");
                        if (advantages != null) {
                            for (int a = 0; a < advantages.length(); a++) {
                                String advName = advantages.getString(a);
                                accommodation.addAvantaje(new Advantage(advName));
                            }
                        }

                        distribution.addAccommodation(accommodation);
                    }
                }

                t.setDistribution(distribution);
                t.setAncillaries(booking.getJourney(dir).getSelectedAncillaries());

                locator.addTicket(t);
            }

        }

        // The favourite's id is the number, so orders of different favourites are told apart.
        Order order = new Order();
        order.setNumber(booking.getIdFavRoute());
        order.setBooking(booking);
        order.setLocators(Journey.Direction.OUTWARD, new ArrayList<>(locatorsMap.get(Journey.Direction.OUTWARD).values()));
        if (booking.hasJourney(Journey.Direction.RETURN)) {
            order.setLocators(Journey.Direction.RETURN, new ArrayList<>(locatorsMap.get(Journey.Direction.RETURN).values()));
        }

        return order;
    }

    public Booking getBooking() {
        return booking;
    }

    public void setBooking(Booking booking) {
        this.booking = booking;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Replaces the list for the direction and stores the caller's list itself, not a copy.
     */
    public void setLocators(Journey.Direction direction, List<Locator> locators) {
        this.locators.put(direction, locators);
    }

    /**
     * Wrapped in an ArrayList because Arrays.asList is fixed-size, and addLocators may store this
     * list and later call addAll on it.
     */
    public void addLocator(Journey.Direction direction, Locator l) {
        if (l == null) return;
        addLocators(direction, new ArrayList<>(Arrays.asList(l)));
    }

    /**
     * Appends to the existing list, which must therefore be modifiable. If the direction has no
     * list yet, the caller's list is stored as-is, so later additions for that direction change
     * it.
     */
    public void addLocators(Journey.Direction direction, List<Locator> l) {
        if (l == null) return;
        if (this.locators.get(direction) != null) {
            this.locators.get(direction).addAll(l);
        } else {
            this.locators.put(direction, l);
        }
    }

    /**
     * Returns the stored list itself, or null when the direction was never set.
     */
    public List<Locator> getLocators(Journey.Direction direction) {
        return this.locators.get(direction);
    }

    /**
     * Removal relies on Locator.equals, and nothing happens if the direction has no list.
     */
    public void removeLocator(Journey.Direction direction, Locator locator) {
        if (locator == null) return;
        if (this.locators.get(direction) != null) {
            this.locators.get(direction).remove(locator);
        }
    }

    /**
     * A cancelled order never counts as expired. Otherwise, an order with no booking counts as
     * expired.
     */
    public boolean isExpired() {
        if (isCancelled()) {
            return false;
        }

        return booking == null || booking.hasExpired();
    }

    /**
     * True only when every locator in both directions is cancelled. A missing or empty direction
     * counts as cancelled, so an order with no locators at all is cancelled. For example, outward
     * [cancelled, active] gives false.
     */
    public boolean isCancelled() {
        boolean out = true, ret = true;
        if (this.getLocators(Journey.Direction.OUTWARD) != null) {
            for (Locator l : this.getLocators(Journey.Direction.OUTWARD)) {
                out = out && l.isCancelled();
            }
        } else {
            out = true;
        }

        if (this.getLocators(Journey.Direction.RETURN) != null) {
            for (Locator l : this.getLocators(Journey.Direction.RETURN)) {
                ret = ret && l.isCancelled();
            }
        } else {
            ret = true;
        }

        return out && ret;
    }

    @Override
    public boolean equals(Object obj) {
        // Two orders with the same number are equal whatever their locators or booking hold, which
        // matches hashCode.
        if (obj instanceof Order) {
            return this.number.equals(((Order) obj).number);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.number.hashCode();
    }

    @Override
    public int compareTo(Order another) {
        // A null argument makes this order sort first, and a null own number makes it sort last.
        // Otherwise the order is plain string order, so "100" comes before "99" because '1' < '9'.
        if (another == null) return Integer.MIN_VALUE;
        if (this.number == null) return Integer.MAX_VALUE;

        return this.number.compareTo(another.number);
    }
}
