/*
 * Saves booking orders into eight SQLite tables and rebuilds them as Order objects. storeOrder
 * writes one order row and one route row per direction. It then calls storeLocatorTickets for each
 * locator, which writes ticket, accommodation, passenger, vehicle, pet and ancillary rows keyed by
 * order number, direction, ticket number and accommodation index. getOrderList reads every order
 * row and calls getOrder, which reads the routes and locator rows and calls getTicketDetails for
 * each ticket to refill its distribution from the child tables. removeOrder deletes an order's
 * rows from all eight tables. Every method except initialize reaches the database through
 * DatabaseManager.manager().
 */
package com.daltetra.trmedit.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltetra.trmedit.data.model.Accommodation;
import com.daltetra.trmedit.data.model.Ancillary;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.Distribution;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.data.model.Occupation;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.PetInfo;
import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.data.model.Schedule;
import com.daltetra.trmedit.data.model.Ship;
import com.daltetra.trmedit.data.model.Ticket;
import com.daltetra.trmedit.data.model.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SavedBookingsLoader {
    /**
     * Each of the eight tables has an orderNumber column, so removeOrder can clear one order from
     * all of them with the same WHERE clause.
     */
    private class Tables {
        private final static String BOOKING_RECORDS = "SavedBookingRecords";
        private final static String BOOKING_ROUTES = "SavedBookingRoutes";
        private final static String BOOKING_LOCATORS = "SavedBookingLocators";

        private final static String BOOKING_ANCILLARIES = "SavedBookingAncillaries";

        private final static String TICKET_ACCOMMODATIONS = "SavedTicketAccommodations";
        private final static String TICKET_PASSENGERS = "SavedTicketPassengers";
        private final static String TICKET_PETS = "SavedTicketPets";
        private final static String TICKET_VEHICLES = "SavedTicketVehicles";
    }

    /**
     * The same constant is used when writing ContentValues and when reading cursor columns, so
     * each value must match the column name in the table schema.
     */
    private class Fields {
        private final static String ORDER_NUMBER = "orderNumber";
        private final static String LOCATOR_NUMBER = "locatorNumber";
        private final static String LOCATOR_STATUS = "locatorStatus";
        private final static String TICKET_NUMBER = "ticketNumber";
        private final static String TICKET_STATUS = "ticketStatus";

        private final static String CODE = "code";
        private final static String DESCRIPTION = "description";

        private final static String ORIGIN = "origin";
        private final static String DESTINATION = "destination";
        private final static String SHIP = "ship";
        private final static String DEPARTURE = "departure";

        private final static String INSURANCE = "insurance";
        private final static String DIRECTION = "direction";
        private final static String ACCOMMODATION = "accommodation";
        private final static String NAME = "name";
        private final static String TYPE = "type";
        private final static String FIRST_SURNAME = "firstSurname";
        private final static String SECOND_SURNAME = "secondSurname";

        private final static String REGISTRATION_NUMBER = "registrationNumber";
        private final static String BRAND = "brand";
        private final static String MODEL = "model";

        private final static String CAGE = "cage";
        private final static String CARRIER = "carrier";
    }

    /**
     * Sets up DatabaseManager with the context; the other methods use its singleton afterwards.
     */
    public static void initialize(Context context) {
        DatabaseManager.initialize(context);
    }

    /**
     * Builds every saved order in full, calling getOrder once per order row, then sorts the list
     * by Order's natural ordering. With many orders this runs several queries per order and
     * several more per ticket.
     */
    public static List<Order> getOrderList() {
        SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
        SQLiteCursor cursor = (SQLiteCursor) db.query(Tables.BOOKING_RECORDS, null, null, null, null, null, null);

        List<Order> orders = new ArrayList<>();

        int orderNumberIndex;
        String orderNumber;
        Order order;
        boolean hasInsurance;
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            orderNumberIndex = cursor.getColumnIndex(Fields.ORDER_NUMBER);
            // storeOrder writes insurance as 1 or 0, so only the value 1 reads back as true.
            hasInsurance = (cursor.getInt(cursor.getColumnIndex(Fields.INSURANCE)) == 1);
            order = getOrder(cursor.getString(orderNumberIndex), hasInsurance);
            if (order != null) {
                orders.add(order);
            }
            cursor.moveToNext();
        }
        cursor.close();
        Collections.sort(orders);
        return orders;
    }

    /**
     * Rebuilds a ticket's distribution and ancillaries from five tables, each filtered by the same
     * order, ticket and direction. Accommodations must be loaded first, because passenger, vehicle
     * and pet rows hold an accommodation index. That index is the position i the accommodation had
     * in the distribution when storeLocatorTickets wrote it. getAccommodation resolves it against
     * the accommodations added here in cursor order.
     */
    private static void getTicketDetails(Ticket ticket, Journey.Direction direction, String orderNumber) {
        SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
        String ticketCode = ticket.getCode();
        SQLiteCursor cursor;
        // The three placeholders are bound in the order order number, ticket code, direction.
        // Direction is compared as its toString value, which is the form storeLocatorTickets
        // writes.
        String ticketNumberClause = "orderNumber=? AND ticketNumber=? AND direction=?";
        Passenger passenger;
        Vehicle vehicle;
        Accommodation acc;
        Distribution distribution = new Distribution();
        cursor = (SQLiteCursor) db.query(Tables.TICKET_ACCOMMODATIONS, null, ticketNumberClause,
                new String[] { orderNumber, ticketCode, direction.toString() }, null, null, null, null);
        String accCode;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            acc = new Accommodation();
            accCode = cursor.getString(cursor.getColumnIndex(Fields.CODE));
            acc.setCode(accCode);
            // Only the code is stored, so the description is looked up again through
            // CommonDataLoader on each load.
            acc.setDescription(CommonDataLoader.getAccommodationName(accCode));
            distribution.addAccommodation(acc);
            cursor.moveToNext();
        }
        cursor.close();

        cursor = (SQLiteCursor) db.query(Tables.TICKET_PASSENGERS, null, ticketNumberClause,
                new String[] { orderNumber, ticketCode, direction.toString() }, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            passenger = new Passenger();
            passenger.setName(cursor.getString(cursor.getColumnIndex(Fields.NAME)));
            passenger.setFirstSurname(cursor.getString(cursor.getColumnIndex(Fields.FIRST_SURNAME)));
            passenger.setSecondSurname(cursor.getString(cursor.getColumnIndex(Fields.SECOND_SURNAME)));
            // The type was stored with toString and is mapped back to the enum through findCode.
            passenger.setType(Passenger.Type.findCode(cursor.getString(cursor.getColumnIndex(Fields.TYPE))));
            // The stored accommodation index picks the accommodation this passenger belongs to.
            // For example, index 1 adds the passenger to the second accommodation read above.
            distribution.getAccommodation(cursor.getInt(cursor.getColumnIndex(Fields.ACCOMMODATION)))
                    .getOccupation().getPassage().addPassenger(passenger);
            cursor.moveToNext();
        }
        cursor.close();

        cursor = (SQLiteCursor) db.query(Tables.TICKET_VEHICLES, null, ticketNumberClause,
                new String[] { orderNumber, ticketCode, direction.toString() }, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            vehicle = new Vehicle();
            vehicle.setRegistrationNumber(cursor.getString(cursor.getColumnIndex(Fields.REGISTRATION_NUMBER)));
            vehicle.setBrand(cursor.getString(cursor.getColumnIndex(Fields.BRAND)));
            vehicle.setModel(cursor.getString(cursor.getColumnIndex(Fields.MODEL)));
            distribution.getAccommodation(cursor.getInt(cursor.getColumnIndex(Fields.ACCOMMODATION)))
                    .getOccupation().getPassage().addVehicle(vehicle);
            cursor.moveToNext();
        }
        cursor.close();

        // storeLocatorTickets writes one pet row per accommodation, and that row holds both
        // counts.
        int cages;
        int carriers;
        cursor = (SQLiteCursor) db.query(Tables.TICKET_PETS, null, ticketNumberClause,
                new String[] { orderNumber, ticketCode, direction.toString() }, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            cages = cursor.getInt(cursor.getColumnIndex(Fields.CAGE));
            carriers = cursor.getInt(cursor.getColumnIndex(Fields.CARRIER));
            // Both counts from one row go to the same accommodation, which the row's accommodation
            // index selects.
            distribution.getAccommodation(cursor.getInt(cursor.getColumnIndex(Fields.ACCOMMODATION)))
                    .getOccupation().setPetCount(PetInfo.Type.CAGE, cages);
            distribution.getAccommodation(cursor.getInt(cursor.getColumnIndex(Fields.ACCOMMODATION)))
                    .getOccupation().setPetCount(PetInfo.Type.PET_CARRIER, carriers);
            cursor.moveToNext();
        }
        cursor.close();

        // The distribution is attached once all four child tables have filled it; ancillaries are
        // set on the ticket separately below.
        ticket.setDistribution(distribution);

        List<Ancillary> ancillaries = new ArrayList<>();
        Ancillary ancillary;
        cursor = (SQLiteCursor) db.query(Tables.BOOKING_ANCILLARIES, null, ticketNumberClause,
                new String[] { orderNumber, ticketCode, direction.toString() }, null, null, null, null);
        String ancillaryCode;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // The ancillary table keeps only the description, so the code and the description are
            // both set from that one value.
            ancillaryCode = cursor.getString(cursor.getColumnIndex(Fields.DESCRIPTION));
            ancillary = new Ancillary();
            ancillary.setCode(ancillaryCode);
            ancillary.setDescription(ancillaryCode);
            ancillaries.add(ancillary);
            cursor.moveToNext();
        }
        ticket.setAncillaries(ancillaries);
        cursor.close();
    }

    /**
     * Builds one order from its route rows and locator rows, using the insurance flag the caller
     * read from the order row. If no rows match, it still returns an Order with the number set, no
     * journeys and empty locator lists.
     */
    public static Order getOrder(String orderNumber, boolean hasInsurance) {
        Order order = new Order();
        Booking booking = new Booking();

        SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();

        SQLiteCursor cursor = (SQLiteCursor) db.query(Tables.BOOKING_ROUTES, null, Fields.ORDER_NUMBER + "=?",
                new String[] { orderNumber }, null, null, null, null);

        // The booking carries the order-level insurance flag, and each ticket below gets the same
        // flag.
        booking.setHasInsurance(hasInsurance);

        Journey.Direction direction;
        Route route;
        Schedule schedule;
        Ship ship;
        Journey journey;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            journey = new Journey();
            // storeOrder writes one route row per direction present, and setJourney stores each
            // journey under that direction.
            direction = Journey.Direction.getDirection(cursor.getString(cursor.getColumnIndex(Fields.DIRECTION)));
            // The route is rebuilt from the stored origin and destination codes through
            // JourneyLoader rather than read from this table.
            route = JourneyLoader.getRoute(cursor.getString(cursor.getColumnIndex(Fields.ORIGIN)), cursor.getString(cursor.getColumnIndex(Fields.DESTINATION)));
            schedule = new Schedule();
            // Departure is stored in whole seconds and converted back to milliseconds. For
            // example, 1700000000 becomes 1700000000000L; any milliseconds dropped on save read
            // back as zero.
            schedule.setDeparture(new Date(cursor.getLong(cursor.getColumnIndex(Fields.DEPARTURE)) * 1000L));
            // Only the ship code is stored; CommonDataLoader supplies the ship object for that
            // code.
            ship = CommonDataLoader.getShip(cursor.getString(cursor.getColumnIndex(Fields.SHIP)));
            journey.setRoute(route);
            journey.setSchedule(schedule);
            journey.setShip(ship);
            booking.setJourney(direction, journey);
            cursor.moveToNext();
        }
        cursor.close();

        // The locator table holds one row per ticket, with the locator number repeated on each, so
        // rows are grouped back into locators below.
        cursor = (SQLiteCursor) db.query(Tables.BOOKING_LOCATORS, null, Fields.ORDER_NUMBER + "=?",
                new String[] { orderNumber }, null, null, null, null);

        String locatorNumber;
        Locator locator;
        // Separate maps per direction keep an outward and a return locator with the same number as
        // two objects. Rows with the same number and direction merge into one locator.
        Map<String, Locator> outward = new HashMap<>();
        Map<String, Locator> returning = new HashMap<>();
        Map<String, Locator> locatorList;
        Ticket ticket;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            locatorNumber = cursor.getString(cursor.getColumnIndex(Fields.LOCATOR_NUMBER));
            direction = Journey.Direction.getDirection(cursor.getString(cursor.getColumnIndex(Fields.DIRECTION)));
            // Any direction other than OUTWARD is grouped with the return locators.
            locatorList = (direction == Journey.Direction.OUTWARD) ? outward : returning;
            locator = locatorList.get(locatorNumber);
            if (locator == null) {
                locator = new Locator();
                locator.setCode(locatorNumber);
                locatorList.put(locatorNumber, locator);
            }
            // Each row overwrites the cancelled flag. storeLocatorTickets writes the same locator
            // status on every ticket row, so the last row gives the same result as the first.
            locator.setCancelled(cursor.getInt(cursor.getColumnIndex(Fields.LOCATOR_STATUS)) == 1);

            ticket = new Ticket();
            ticket.setCode(cursor.getString(cursor.getColumnIndex(Fields.TICKET_NUMBER)));
            ticket.setInsurance(hasInsurance);
            ticket.setStatus(Ticket.Status.get(cursor.getString(cursor.getColumnIndex(Fields.TICKET_STATUS))));
            // Runs five more queries for this ticket before it is added to its locator.
            getTicketDetails(ticket, direction, orderNumber);
            locator.addTicket(ticket);
            cursor.moveToNext();
        }
        cursor.close();

        order.setNumber(orderNumber);
        order.setBooking(booking);
        // The lists are built from HashMap values, so their locator order does not follow
        // insertion or row order.
        order.setLocators(Journey.Direction.OUTWARD, new ArrayList<>(outward.values()));
        order.setLocators(Journey.Direction.RETURN, new ArrayList<>(returning.values()));

        return order;
    }

    /**
     * Builds the route row for one direction. Departure is divided down to whole seconds, so
     * 1700000000999 ms is stored as 1700000000.
     */
    private static ContentValues encodeJourneyDetails(String orderNumber, Journey.Direction direction, Journey journey) {
        ContentValues values = new ContentValues();

        values.put(Fields.ORDER_NUMBER, orderNumber);
        values.put(Fields.DIRECTION, direction.toString());
        values.put(Fields.ORIGIN, journey.getRoute().getOrigin());
        values.put(Fields.DESTINATION, journey.getRoute().getDestination());
        values.put(Fields.SHIP, journey.getShip().getCode());
        values.put(Fields.DEPARTURE, journey.getSchedule().getDeparture().getTime() / 1000L);

        return values;
    }

    /**
     * Collects the rows for every ticket of one locator into six lists, then writes each list to
     * its table with one storeRecords call. Lists can be empty, for example when tickets have no
     * vehicles or ancillaries.
     */
    private static void storeLocatorTickets(String orderNumber, Journey.Direction direction, Locator locator) {
        ContentValues accommodationsValues;
        List<ContentValues> accommodationsValuesList = new ArrayList<>();
        ContentValues passengersValues;
        List<ContentValues> passengersValuesList = new ArrayList<>();
        ContentValues petsValues;
        List<ContentValues> petsValuesList = new ArrayList<>();
        ContentValues vehiclesValues;
        List<ContentValues> vehiclesValuesList = new ArrayList<>();
        List<ContentValues> ticketValuesList = new ArrayList<>();
        ContentValues ancillariesValues;
        List<ContentValues> ancillariesValuesList = new ArrayList<>();

        ContentValues locatorValues;
        for (Ticket ticket : locator.getTickets()) {
            locatorValues = new ContentValues();
            locatorValues.put(Fields.ORDER_NUMBER, orderNumber);
            locatorValues.put(Fields.DIRECTION, direction.toString());
            locatorValues.put(Fields.LOCATOR_NUMBER, locator.getCode());
            locatorValues.put(Fields.TICKET_NUMBER, ticket.getCode());
            // The locator's cancelled state is repeated on every ticket row, because this table
            // has no separate row per locator.
            locatorValues.put(Fields.LOCATOR_STATUS, locator.isCancelled() ? 1 : 0);
            locatorValues.put(Fields.TICKET_STATUS, ticket.getStatus().toString());
            ticketValuesList.add(locatorValues);

            Distribution distribution = ticket.getDistribution();

            Occupation occupation;
            // The loop index i becomes the accommodation key on all child rows, so it must follow
            // the order getAccommodation uses on load.
            int accNum = distribution.size();
            Accommodation acc;
            for (int i = 0; i < accNum; i++) {
                acc = distribution.getAccommodation(i);
                accommodationsValues = new ContentValues();
                accommodationsValues.put(Fields.ORDER_NUMBER, orderNumber);
                accommodationsValues.put(Fields.DIRECTION, direction.toString());
                accommodationsValues.put(Fields.TICKET_NUMBER, ticket.getCode());
                accommodationsValues.put(Fields.ACCOMMODATION, i);
                accommodationsValues.put(Fields.CODE, acc.getCode());
                accommodationsValuesList.add(accommodationsValues);
                occupation = acc.getOccupation();
                for (Passenger passenger : occupation.getPassage().getPassengers()) {
                    passengersValues = new ContentValues();
                    passengersValues.put(Fields.ORDER_NUMBER, orderNumber);
                    passengersValues.put(Fields.DIRECTION, direction.toString());
                    passengersValues.put(Fields.TICKET_NUMBER, ticket.getCode());
                    passengersValues.put(Fields.ACCOMMODATION, i);
                    passengersValues.put(Fields.NAME, passenger.getName());
                    passengersValues.put(Fields.FIRST_SURNAME, passenger.getFirstSurname());
                    passengersValues.put(Fields.SECOND_SURNAME, passenger.getSecondSurname());
                    passengersValues.put(Fields.TYPE, passenger.getType().toString());
                    passengersValuesList.add(passengersValues);
                }
                for (Vehicle vehicle : occupation.getPassage().getVehicles()) {
                    vehiclesValues = new ContentValues();
                    vehiclesValues.put(Fields.ORDER_NUMBER, orderNumber);
                    vehiclesValues.put(Fields.DIRECTION, direction.toString());
                    vehiclesValues.put(Fields.TICKET_NUMBER, ticket.getCode());
                    vehiclesValues.put(Fields.ACCOMMODATION, i);
                    vehiclesValues.put(Fields.REGISTRATION_NUMBER, vehicle.getRegistrationNumber());
                    vehiclesValues.put(Fields.BRAND, vehicle.getBrand());
                    vehiclesValues.put(Fields.MODEL, vehicle.getModel());
                    vehiclesValuesList.add(vehiclesValues);
                }
                // A pet row is written for every accommodation, even when both counts are zero, so
                // getTicketDetails sets both counts on every accommodation.
                petsValues = new ContentValues();
                petsValues.put(Fields.ORDER_NUMBER, orderNumber);
                petsValues.put(Fields.DIRECTION, direction.toString());
                petsValues.put(Fields.TICKET_NUMBER, ticket.getCode());
                petsValues.put(Fields.ACCOMMODATION, i);
                petsValues.put(Fields.CAGE, occupation.getPetCount(PetInfo.Type.CAGE));
                petsValues.put(Fields.CARRIER, occupation.getPetCount(PetInfo.Type.PET_CARRIER));
                petsValuesList.add(petsValues);
            }
            for (Ancillary ancillary : ticket.getAncillaries()) {
                ancillariesValues = new ContentValues();
                ancillariesValues.put(Fields.ORDER_NUMBER, orderNumber);
                ancillariesValues.put(Fields.DIRECTION, direction.toString());
                ancillariesValues.put(Fields.TICKET_NUMBER, ticket.getCode());
                // Only the description is saved; the ancillary code is not stored, and
                // getTicketDetails restores it from the description.
                ancillariesValues.put(Fields.DESCRIPTION, ancillary.getDescription());
                ancillariesValuesList.add(ancillariesValues);
            }
        }

        // The tables are written in a fixed order, and each call depends only on the lists built
        // above.
        DatabaseManager.manager().storeRecords(ticketValuesList, Tables.BOOKING_LOCATORS);
        DatabaseManager.manager().storeRecords(accommodationsValuesList, Tables.TICKET_ACCOMMODATIONS);
        DatabaseManager.manager().storeRecords(passengersValuesList, Tables.TICKET_PASSENGERS);
        DatabaseManager.manager().storeRecords(petsValuesList, Tables.TICKET_PETS);
        DatabaseManager.manager().storeRecords(vehiclesValuesList, Tables.TICKET_VEHICLES);
        DatabaseManager.manager().storeRecords(ancillariesValuesList, Tables.BOOKING_ANCILLARIES);
    }

    /**
     * Writes the order row, then the route rows, then all locator data for both directions. The
     * outward journey and the outward locator list are used without checks, while the return
     * journey and return list are each checked first. The method returns true whenever it
     * completes.
     */
    public static boolean storeOrder(Order order) {
        String orderNumber = order.getNumber();
        Booking booking = order.getBooking();
        List<Locator> outward = order.getLocators(Journey.Direction.OUTWARD);
        List<Locator> returning = order.getLocators(Journey.Direction.RETURN);

        ContentValues orderNumberValues = new ContentValues();
        orderNumberValues.put(Fields.ORDER_NUMBER, orderNumber);
        // Insurance is stored as 1 or 0, matching the == 1 test in getOrderList.
        orderNumberValues.put(Fields.INSURANCE, booking.hasInsurance() ? 1 : 0);
        DatabaseManager.manager().storeRecord(orderNumberValues, Tables.BOOKING_RECORDS);

        List<ContentValues> journeyValuesList = new ArrayList<>();
        Journey journey = booking.getJourney(Journey.Direction.OUTWARD);
        journeyValuesList.add(encodeJourneyDetails(orderNumber, Journey.Direction.OUTWARD, journey));
        // A return route row is written only if the booking has a return journey, so one-way
        // orders produce a single route row.
        if (booking.hasJourney(Journey.Direction.RETURN)) {
            journey = booking.getJourney(Journey.Direction.RETURN);
            journeyValuesList.add(encodeJourneyDetails(orderNumber, Journey.Direction.RETURN, journey));
        }
        DatabaseManager.manager().storeRecords(journeyValuesList, Tables.BOOKING_ROUTES);

        for (Locator locator : outward) {
            storeLocatorTickets(orderNumber, Journey.Direction.OUTWARD, locator);
        }
        // A null return locator list is skipped, so one-way orders store outward locator data
        // only.
        if (returning != null) {
            for (Locator locator : returning) {
                storeLocatorTickets(orderNumber, Journey.Direction.RETURN, locator);
            }
        }
        return true;
    }

    /**
     * Deletes every row for the order from all eight tables. Each DELETE runs as its own
     * statement, and a null order number returns before the database is opened.
     */
    public static void removeOrder(String orderNumber) {
        if (orderNumber == null) {
            return;
        }
        SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();

        // The order number is bound as an argument rather than spliced into the statement
        String orderClause = " WHERE " + Fields.ORDER_NUMBER + "=?";
        Object[] orderArgs = new Object[] { orderNumber };
        db.execSQL("DELETE FROM " + Tables.BOOKING_RECORDS + orderClause, orderArgs);
        db.execSQL("DELETE FROM " + Tables.BOOKING_ROUTES + orderClause, orderArgs);
        db.execSQL("DELETE FROM " + Tables.BOOKING_LOCATORS + orderClause, orderArgs);
        db.execSQL("DELETE FROM " + Tables.BOOKING_ANCILLARIES + orderClause, orderArgs);

        // The ticket tables have no link to the order row other than orderNumber, so they are
        // cleared with the same clause.
        db.execSQL("DELETE FROM " + Tables.TICKET_ACCOMMODATIONS + orderClause, orderArgs);
        db.execSQL("DELETE FROM " + Tables.TICKET_PASSENGERS + orderClause, orderArgs);
        db.execSQL("DELETE FROM " + Tables.TICKET_PETS + orderClause, orderArgs);
        db.execSQL("DELETE FROM " + Tables.TICKET_VEHICLES + orderClause, orderArgs);
    }
}
