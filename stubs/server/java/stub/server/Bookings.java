/*
 * Stand-in backend (see StubServer): the bookings store. It holds the bookings made elsewhere (the
 * data files' "bookings", as at a ticket office) and those other handlers add through add(), which
 * accounts they belong to, and answers the account's trips (GetProfile's "bookings"), the old
 * Booking.svc/GetBooking and /v1/User/DeleteBooking from them.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stub.server.Sailings.Sailing;
import stub.server.StubServer.Call;
import stub.server.StubServer.Handler;
import stub.server.StubServer.Reply;

/**
 * Keeps bookings in two static maps guarded by the class lock: trips by locator in insertion
 * order, and locator lists by lower-cased email. register clears both, reloads the data files'
 * "bookings" through add, and routes GetBooking and DeleteBooking. add turns each journey into a
 * sailing, either by its code or as the first sailing within 14 days from today plus inDays. It
 * numbers any ticket not given as the locator plus a two-digit index. bookingData builds the
 * nested reply, repeating every sailing under each passenger's ticket. DeleteBooking only takes
 * locators out of the account's list, so trip() still finds them.
 */
final class Bookings {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** One booking (locator): its sailings in travel order, one accommodation, passengers with their tickets. */
    static final class Trip {
        final String locator;
        final List<Sailing> sailings = new ArrayList<>();
        final JsonObject accommodation;
        final JsonArray passengers;

        Trip(String locator, JsonObject accommodation, JsonArray passengers) {
            this.locator = locator;
            this.accommodation = accommodation;
            this.passengers = passengers;
        }
    }

    private static final Map<String, Trip> byLocator = new LinkedHashMap<>();
    private static final Map<String, List<String>> locatorsByEmail = new HashMap<>();

    private Bookings() {
    }

    static void register(Map<String, Handler> routes) {
        synchronized (Bookings.class) {
            byLocator.clear();
            locatorsByEmail.clear();
        }
        for (JsonElement item : StubServer.data.list("bookings")) {
            JsonObject booking = item.getAsJsonObject();
            add(booking.has("account") ? booking.get("account").getAsString() : null, booking);
        }
        routes.put("POST Booking.svc/GetBooking", Bookings::getBooking);
        routes.put("POST /v1/User/DeleteBooking", Bookings::deleteBooking);
    }

    /**
     * Adds a booking, and puts it in the trips of the account with that email (none when null):
     * {locator, journeys: [{code: a journey code of Sailings} or {from, to, inDays: the first
     * sailing on or after today + inDays}], accommodation: {type, category, profile, use} as in
     * "accommodations", passengers: [{firstName, lastName1, lastName2, docType, docNumber,
     * docEndDate, birthDate ("dd/MM/yyyy"), gender, nationality, ticket (optional: locator + number)}]}.
     */
    static synchronized void add(String email, JsonObject booking) {
        String locator = booking.get("locator").getAsString();
        Trip trip = new Trip(locator, booking.getAsJsonObject("accommodation"),
                booking.getAsJsonArray("passengers").deepCopy());
        for (JsonElement element : booking.getAsJsonArray("journeys")) {
            JsonObject journey = element.getAsJsonObject();
            trip.sailings.add(journey.has("code") ? Sailings.byCode(journey.get("code").getAsString())
                    : firstSailing(journey.get("from").getAsString(), journey.get("to").getAsString(),
                            LocalDate.now().plusDays(journey.get("inDays").getAsInt())));
        }
        for (int i = 0; i < trip.passengers.size(); i++) {
            JsonObject passenger = trip.passengers.get(i).getAsJsonObject();
            if (!passenger.has("ticket")) {
                passenger.addProperty("ticket", locator + String.format("%02d", i + 1));
            }
        }
        byLocator.put(locator, trip);
        if (email != null) {
            locatorsByEmail.computeIfAbsent(email.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(locator);
        }
    }

    private static Sailing firstSailing(String from, String to, LocalDate day) {
        for (int i = 0; i < 14; i++) {
            List<Sailing> found = Sailings.on(from, to, day.plusDays(i));
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        throw new IllegalArgumentException("no sailing " + from + "-" + to + " near " + day);
    }

    static synchronized Trip trip(String locator) {
        return byLocator.get(locator);
    }

    /** The account's trips as GetProfile lists them: [{locator}]. */
    static synchronized JsonArray ofAccount(String email) {
        JsonArray list = new JsonArray();
        for (String locator : locatorsByEmail.getOrDefault(email.toLowerCase(Locale.ROOT), new ArrayList<>())) {
            JsonObject item = new JsonObject();
            item.addProperty("locator", locator);
            list.add(item);
        }
        return list;
    }

    /** {bookingNumbers: [...]} → {bookingData: [one entry per known locator]} in the old envelope. */
    private static Reply getBooking(Call call) {
        JsonArray list = new JsonArray();
        JsonArray numbers = call.body.getAsJsonArray("bookingNumbers");
        for (JsonElement number : numbers == null ? new JsonArray() : numbers) {
            Trip trip = trip(number.getAsString());
            if (trip != null) {
                list.add(bookingData(trip));
            }
        }
        JsonObject response = new JsonObject();
        response.add("bookingData", list);
        return Reply.old(response);
    }

    /** {Bookings: [locators]}: takes them out of the session's account's trips; 401 without a session. */
    private static Reply deleteBooking(Call call) {
        JsonObject account = StubServer.accounts.byToken(call.token);
        if (account == null) {
            return Reply.error(401, "InvalidToken");
        }
        synchronized (Bookings.class) {
            List<String> locators = locatorsByEmail.get(account.get("email").getAsString().toLowerCase(Locale.ROOT));
            for (JsonElement locator : call.body.getAsJsonArray("Bookings")) {
                if (locators != null) {
                    locators.remove(locator.getAsString());
                }
            }
        }
        return Reply.ok(new JsonObject());
    }

    static JsonObject bookingData(Trip trip) {
        JsonArray journeys = new JsonArray();
        for (Sailing sailing : trip.sailings) {
            journeys.add(journeyField(sailing));
        }
        JsonObject bookingField = new JsonObject();
        bookingField.add("journeysField", journeys);
        JsonObject booking = new JsonObject();
        booking.add("errorField", error("errorCodeField"));
        booking.addProperty("bookingNumberField", trip.locator);
        booking.add("bookingField", bookingField);

        JsonArray tickets = new JsonArray();
        for (JsonElement element : trip.passengers) {
            JsonObject passenger = element.getAsJsonObject();
            JsonArray ticketJourneys = new JsonArray();
            for (Sailing sailing : trip.sailings) {
                JsonObject journey = new JsonObject();
                journey.addProperty("fromField", sailing.from);
                journey.addProperty("toField", sailing.to);
                JsonArray accommodations = new JsonArray();
                accommodations.add(accommodationField(trip.accommodation, passenger));
                journey.add("accommodationsField", accommodations);
                ticketJourneys.add(journey);
            }
            JsonObject ticket = new JsonObject();
            ticket.addProperty("bookingNumberField", trip.locator);
            ticket.addProperty("ticketNumberField", passenger.get("ticket").getAsString());
            ticket.add("journeysField", ticketJourneys);
            tickets.add(ticket);
        }
        JsonObject ticketsField = new JsonObject();
        ticketsField.add("errorField", error("errorCodeField"));
        ticketsField.add("ticketsField", tickets);

        JsonObject ancillaries = new JsonObject();
        ancillaries.add("errorField", error("errorCode"));
        ancillaries.add("infoSaleTicketsField", new JsonArray());
        JsonObject insurance = new JsonObject();
        insurance.add("errorField", error("errorCodeField"));

        JsonObject data = new JsonObject();
        data.addProperty("bookingNumber", trip.locator);
        data.add("booking", booking);
        data.add("ancillaries", ancillaries);
        data.add("insurance", insurance);
        data.add("tickets", ticketsField);
        return data;
    }

    private static JsonObject error(String key) {
        JsonObject error = new JsonObject();
        error.addProperty(key, 0);
        return error;
    }

    private static JsonObject journeyField(Sailing sailing) {
        JsonObject journey = new JsonObject();
        journey.addProperty("fromField", sailing.from);
        journey.addProperty("toField", sailing.to);
        journey.addProperty("shipCodeField", sailing.ship);
        journey.addProperty("stopsoversField", "0");
        journey.add("outwardDateField", dateField(sailing.departure.toLocalDate()));
        journey.add("outwardTimeField", timeField(sailing.departure));
        journey.add("arriveDateField", dateField(sailing.arrival.toLocalDate()));
        journey.add("arriveTimeField", timeField(sailing.arrival));
        return journey;
    }

    private static JsonObject accommodationField(JsonObject accommodation, JsonObject passenger) {
        JsonObject person = new JsonObject();
        person.add("firstNameField", passenger.get("firstName"));
        person.add("lastName1Field", passenger.get("lastName1"));
        person.add("lastName2Field", passenger.get("lastName2"));
        person.add("docTypeField", passenger.get("docType"));
        person.add("docNumberField", passenger.get("docNumber"));
        person.add("docEndDateField", dateField(LocalDate.parse(passenger.get("docEndDate").getAsString(), DAY)));
        person.add("birthDateField", dateField(LocalDate.parse(passenger.get("birthDate").getAsString(), DAY)));
        person.add("genderField", passenger.get("gender"));
        person.add("nationalityField", passenger.get("nationality"));
        JsonArray passengers = new JsonArray();
        passengers.add(person);
        JsonObject pets = new JsonObject();
        pets.addProperty("numCagesField", 0);
        pets.addProperty("numCarriersField", 0);
        JsonObject item = new JsonObject();
        item.add("codeField", accommodation.get("type"));
        item.add("useField", accommodation.get("use"));
        item.add("categoryField", accommodation.get("category"));
        item.add("passengersField", passengers);
        item.add("vehiclesField", new JsonArray());
        item.add("petsTransportTypeField", pets);
        return item;
    }

    static JsonObject dateField(LocalDate day) {
        JsonObject date = new JsonObject();
        date.addProperty("dayField", String.format("%02d", day.getDayOfMonth()));
        date.addProperty("monthField", String.format("%02d", day.getMonthValue()));
        date.addProperty("yearField", String.valueOf(day.getYear()));
        return date;
    }

    private static JsonObject timeField(LocalDateTime at) {
        JsonObject time = new JsonObject();
        time.addProperty("hourField", String.format("%02d", at.getHour()));
        time.addProperty("minutesField", String.format("%02d", at.getMinute()));
        return time;
    }
}
