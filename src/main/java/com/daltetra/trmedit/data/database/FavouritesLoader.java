/*
 * Saves and restores named favourite booking searches spread over four tables that share the name
 * column: one passenger row with the stored date and counts, one port row per direction, vehicle
 * rows ordered by position, and selected advantage rows. getFavouriteBookingSearch rebuilds a
 * BookingSearch from all four, resolving routes through JourneyLoader and vehicle categories and
 * advantages through CommonDataLoader. storeFavouriteRoute replaces every row for a name inside
 * one transaction, and removeFavouriteRoute deletes them. The list methods take names from the
 * passenger table and load each search in full.
 */
package com.daltetra.trmedit.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.daltetra.trmedit.data.model.Advantage;
import com.daltetra.trmedit.data.model.BookingSearch;
import com.daltetra.trmedit.data.model.Group;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.Route;
import com.daltetra.trmedit.data.model.Vehicle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FavouritesLoader {

    // ************************************************************************************************
    // INIT
    // ************************************************************************************************

    public static void initialize(Context context) {
        // Shares the helper with the other loaders; this must run before any query below.
        DatabaseManager.initialize(context);
    }

    // ************************************************************************************************
    // LOAD
    // ************************************************************************************************

    public static List<BookingSearch> getFavouriteBookingSearchList() {

        SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
        // storeFavouriteRoute writes one passenger row per name, so this table serves as the list
        // of saved favourites.
        SQLiteCursor cursor = (SQLiteCursor)db.rawQuery("SELECT " + Fields.NAME + " FROM " + Tables.ROUTES_PASSENGERS, null);

        List<BookingSearch> list = new ArrayList<BookingSearch>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BookingSearch booking = getFavouriteBookingSearch(cursor.getString(cursor.getColumnIndex(Fields.NAME)));
            if (booking != null)
                list.add(booking);
            cursor.moveToNext();
        }

        cursor.close();
        // Sorting uses BookingSearch's own ordering, so the result does not keep the table's row
        // order.
        Collections.sort(list);
        return list;

    }

    public static List<BookingSearch> getRecentFavouriteBookingSearchList() {

        SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();

        // The three newest favourites by stored date are picked here; fewer are returned if fewer
        // exist.
        SQLiteCursor cursor = (SQLiteCursor)db.rawQuery("SELECT " + Fields.NAME +
                " FROM " + Tables.ROUTES_PASSENGERS + " ORDER BY " + Fields.DATE + " DESC LIMIT 3",
                null);

        List<BookingSearch> list = new ArrayList<BookingSearch>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            BookingSearch booking = getFavouriteBookingSearch(cursor.getString(cursor.getColumnIndex(Fields.NAME)));
            if (booking != null)
                list.add(booking);
            cursor.moveToNext();
        }

        cursor.close();
        // The picks are re-sorted by BookingSearch's ordering, so the final list is not in date
        // order.
        Collections.sort(list);
        return list;

    }

    /**
     * Issues four reads keyed by name and fills one BookingSearch; it expects a passenger row for
     * the name, since that cursor is read at its first row without a check.
     */
    public static BookingSearch getFavouriteBookingSearch(String name){

        BookingSearch search = new BookingSearch();
        SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();

        String query = " WHERE " + Fields.NAME + "=?";
        String queryPassengers = "SELECT * FROM " + Tables.ROUTES_PASSENGERS + query;
        String queryPorts = "SELECT * FROM " + Tables.ROUTES_PORTS + query;
        String queryVehicles = "SELECT * FROM " + Tables.ROUTES_VEHICLES + query + " ORDER BY " + Fields.POSITION;

        SQLiteCursor cursor;

        // Passengers
        cursor = (SQLiteCursor)db.rawQuery(queryPassengers, new String[] { name });
        cursor.moveToFirst();

        search.setName(cursor.getString(cursor.getColumnIndex(Fields.NAME)));
        Date date = new Date();
        // Stored seconds are scaled back to milliseconds, e.g. 1700 becomes 1,700,000 ms.
        date.setTime(cursor.getLong(cursor.getColumnIndex(Fields.DATE)) * 1000);
        search.setStoredDate(date);

        search.setPassengerCount(Passenger.Type.ADULT, cursor.getInt(cursor.getColumnIndex(Fields.ADULTS)));
        search.setPassengerCount(Passenger.Type.CHILD, cursor.getInt(cursor.getColumnIndex(Fields.CHILDREN)));
        search.setPassengerCount(Passenger.Type.BABY, cursor.getInt(cursor.getColumnIndex(Fields.BABIES)));

        cursor.close();

        // Routes
        cursor = (SQLiteCursor)db.rawQuery(queryPorts, new String[] { name });
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            int colDirection = cursor.getColumnIndex(Fields.DIRECTION);
            int colOrigin = cursor.getColumnIndex(Fields.ORIGIN);
            int colDestination = cursor.getColumnIndex(Fields.DESTINATION);

            // Each port row gives one direction; the route is looked up from its origin and
            // destination codes rather than stored whole.
            Route route = JourneyLoader.getRoute(cursor.getString(colOrigin), cursor.getString(colDestination));
            search.setRoute(Journey.Direction.getDirection(cursor.getString(colDirection)), route);

            cursor.moveToNext();

        }

        // The type is derived, not stored: a RETURN port row makes it a round trip, otherwise it
        // is one way.
        BookingSearch.Type type = search.hasRoute(Journey.Direction.RETURN) ? BookingSearch.Type.ROUND_TRIP : BookingSearch.Type.ONE_WAY;
        search.setType(type);

        cursor.close();

        // Vehicles
        cursor = (SQLiteCursor)db.rawQuery(queryVehicles, new String[] { name });
        List<Vehicle> vehicles = new ArrayList<Vehicle>();
        // The ORDER BY position in the vehicle query restores the order the vehicles had when
        // saved.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            int colCategory = cursor.getColumnIndex(Fields.CATEGORY);
            int colHeight = cursor.getColumnIndex(Fields.HEIGHT);
            int colLength = cursor.getColumnIndex(Fields.LENGTH);

            // The saved height is the category's minimum height, which together with the code
            // selects the category again.
            Vehicle vehicle = new Vehicle(CommonDataLoader.getVehicleCategory(
                    cursor.getString(colCategory),
                    cursor.getFloat(colHeight)
            ));
            vehicle.setLength(cursor.getFloat(colLength));
            vehicles.add(vehicle);
            cursor.moveToNext();

        }

        cursor.close();
        search.setVehicles(vehicles);

        // Advantages
        Map<String, Group<Advantage>> allAdvantages = CommonDataLoader.getAdvantages(search.getRoute(Journey.Direction.OUTWARD));
        search.setAdvantages(allAdvantages);

        // Selected Advantages
        cursor = (SQLiteCursor)db.query(
                Tables.ROUTES_ADVANTAGES,
                null,
                Fields.NAME + "=?",
                new String[]{
                        name
                },
                null, null, null
        );
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            int colType = cursor.getColumnIndex(Fields.TYPE);
            int colCode = cursor.getColumnIndex(Fields.CODE);

            // Only code and type are saved, so each selected advantage is rebuilt from those two
            // values.
            Advantage advantage = new Advantage(cursor.getString(colCode));
            advantage.setType(cursor.getString(colType));
            search.setSelectedAdvantage(advantage);

            cursor.moveToNext();
        }

        cursor.close();

        return search;

    }

    // ************************************************************************************************
    // SAVE
    // ************************************************************************************************

    private static ContentValues encodeRoute(String name, Journey.Direction direction, Route route) {

        ContentValues cv = new ContentValues();
        cv.put(Fields.NAME, name);
        // The direction is saved in its string form and read back with
        // Journey.Direction.getDirection, so the two must map to each other.
        cv.put(Fields.DIRECTION, direction.toString());
        cv.put(Fields.ORIGIN, route.getOrigin());
        cv.put(Fields.DESTINATION, route.getDestination());

        return cv;

    }

    private static void insertRecords(SQLiteDatabase db, List<ContentValues> records, String table) {
        // Inserts run synchronously on the given database, so they join any transaction the caller
        // has open, unlike DatabaseManager.storeRecords.
        for (ContentValues record : records)
            db.insert(table, null, record);
    }

    public static boolean storeFavouriteRoute(BookingSearch bookingSearch) {

        // Deletion and the inserts below run synchronously in one transaction.
        SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
        db.beginTransaction();
        try {
        // Deleting all rows for this name first makes saving under an existing name overwrite that
        // favourite instead of adding a second set of rows.
        removeFavouriteRoute(bookingSearch);

        List<ContentValues> ports = new ArrayList<ContentValues>();

        ContentValues cv;

        // Passengers
        cv = new ContentValues();
        cv.put(Fields.NAME, bookingSearch.getName());
        // The date is kept in whole seconds, e.g. 1,700,500 ms is stored as 1700 and read back as
        // 1,700,000 ms.
        cv.put(Fields.DATE, bookingSearch.getStoredDate().getTime() / 1000);
        cv.put(Fields.ADULTS, bookingSearch.getPassengerCount(Passenger.Type.ADULT));
        cv.put(Fields.CHILDREN, bookingSearch.getPassengerCount(Passenger.Type.CHILD));
        cv.put(Fields.BABIES, bookingSearch.getPassengerCount(Passenger.Type.BABY));
        db.insert(Tables.ROUTES_PASSENGERS, null, cv);

        // Route
        ports.add(encodeRoute(bookingSearch.getName(), Journey.Direction.OUTWARD, bookingSearch.getRoute(Journey.Direction.OUTWARD)));
        // A one-way search stores only its OUTWARD row, which is what makes it load back as one
        // way.
        if (!bookingSearch.isOneWay())
            ports.add(encodeRoute(bookingSearch.getName(), Journey.Direction.RETURN, bookingSearch.getRoute(Journey.Direction.RETURN)));
        insertRecords(db, ports, Tables.ROUTES_PORTS);

        // Vehicles
        List<ContentValues> vehicles = new ArrayList<ContentValues>();
        List<Vehicle> allVehicles = bookingSearch.getVehicles();
        for (int i = 0; i < allVehicles.size(); i++) {

            Vehicle vehicle = allVehicles.get(i);

            cv = new ContentValues();
            cv.put(Fields.NAME, bookingSearch.getName());
            // The list index is stored so the load can sort the vehicles back into this order.
            cv.put(Fields.POSITION, i);
            cv.put(Fields.CATEGORY, vehicle.getCategory().getCode());
            cv.put(Fields.HEIGHT, vehicle.getCategory().getMinHeight());
            cv.put(Fields.LENGTH, vehicle.getLength());

            vehicles.add(cv);

        }
        insertRecords(db, vehicles, Tables.ROUTES_VEHICLES);

        // Advantages
        List<ContentValues> advantages = new ArrayList<ContentValues>();
        List<Advantage> selectedAdvantages = bookingSearch.getSelectedAdvantages();
        for (int i = 0; i < selectedAdvantages.size(); i++) {

            Advantage advantage = selectedAdvantages.get(i);
            cv = new ContentValues();
            cv.put(Fields.NAME, bookingSearch.getName());
            cv.put(Fields.TYPE, advantage.getType());
            cv.put(Fields.CODE, advantage.getCode());
            advantages.add(cv);

        }

        insertRecords(db, advantages, Tables.ROUTES_ADVANTAGES);
        db.setTransactionSuccessful();
        } finally {
            // Ending without setTransactionSuccessful rolls back, so a failure anywhere above also
            // undoes the deletion and the old favourite survives.
            db.endTransaction();
        }

        // Failures surface as exceptions, so whenever this method returns normally the value is
        // true.
        return true;

    }

    public static void removeFavouriteRoute(BookingSearch bookingSearch) {

        if (bookingSearch == null)
            return;

        SQLiteDatabase db = DatabaseManager.manager().getReadableDatabase();
        String query = " WHERE " + Fields.NAME + "=?";
        Object[] args = new Object[] { bookingSearch.getName() };
        // These deletes have no transaction of their own: called from storeFavouriteRoute they run
        // inside its transaction, called alone each one commits separately.
        db.execSQL("DELETE FROM " + Tables.ROUTES_PASSENGERS + query, args);
        db.execSQL("DELETE FROM " + Tables.ROUTES_PORTS + query, args);
        db.execSQL("DELETE FROM " + Tables.ROUTES_VEHICLES + query, args);
        db.execSQL("DELETE FROM " + Tables.ROUTES_ADVANTAGES + query, args);

    }

    // ************************************************************************************************
    // FIELDS
    // ************************************************************************************************

    private class Tables {

        private static final String ROUTES_ADVANTAGES = "FavouriteRoutesAdvantages";
        private static final String ROUTES_PASSENGERS = "FavouriteRoutesPassengers";
        private static final String ROUTES_PORTS = "FavouriteRoutesPorts";
        private static final String ROUTES_VEHICLES = "FavouriteRoutesVehicles";

    }

    private class Fields {

        /**
         * Column names shared by the four tables; name is the key that ties a favourite's rows
         * together in all of them.
         */
        private static final String ADULTS = "adult";
        private static final String BABIES = "baby";
        private static final String CATEGORY = "category";
        private static final String CHILDREN = "child";
        private static final String CODE = "code";
        private static final String DATE = "date";
        private static final String DESTINATION = "destination";
        private static final String DIRECTION = "direction";
        private static final String HEIGHT = "height";
        private static final String LENGTH = "length";
        private static final String NAME = "name";
        private static final String ORIGIN = "origin";
        private static final String POSITION = "position";
        private static final String TYPE = "type";

    }

}
