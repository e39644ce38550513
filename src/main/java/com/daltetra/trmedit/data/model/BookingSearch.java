/*
 * Holds a saved or in-progress booking search: the trip type, a route and a date for each journey
 * direction, passenger, pet and vehicle occupation, and one selected advantage per advantage type.
 * It can be seeded from an existing booking or journey, keeping only the day of each departure.
 * Setters cascade resets: changing the trip type, an outward route or a date drops dependent
 * return data, and a new outward route also clears the outward date and all advantages. Searches
 * are ordered newest stored first, then by name.
 */
package com.daltetra.trmedit.data.model;

import com.daltetra.trmedit.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BookingSearch implements Serializable, Comparable<BookingSearch> {

    private static final long serialVersionUID = 8059224350740269401L;
    /**
     * These limits are fallbacks used only when no outward route is set; otherwise the route's own
     * limits apply.
     */
    private static final int CHILD_MAX_AGE = 13;
    private static final int BABY_MAX_AGE = 2;

    public static enum Type {
        ONE_WAY, ROUND_TRIP;

        public static Type getType(int id) {
            // Only id 1 maps to ROUND_TRIP; every other id, including 0 and negative values, gives
            // ONE_WAY.
            return id == 1 ? ROUND_TRIP : ONE_WAY;
        }
    }

    private String alias;
    private String name;
    /**
     * Stored time in milliseconds; the default 0 sorts after every later stored date in compareTo.
     */
    private long storedDate;
    private Type type;
    private HashMap<Journey.Direction, Route> routes;
    /**
     * Day of travel in milliseconds for each direction; hasDate treats a value of 0 or less as
     * absent.
     */
    private HashMap<Journey.Direction, Long> dates;
    private Occupation occupation;

    /**
     * Advantage groups keyed by the string from Advantage.getType, each group holding one
     * selection.
     */
    private HashMap<String, Group<Advantage>> advantages;

    public BookingSearch() {
        name = "";
        storedDate = 0;
        type = Type.ROUND_TRIP;
        routes = new HashMap<>();
        dates = new HashMap<>();
        advantages = new HashMap<>();

        occupation = new Occupation();
        // The default search is one adult and no caged pets.
        setPassengerCount(Passenger.Type.ADULT, 1);
        occupation.setPetCount(PetInfo.Type.CAGE, 0);
    }

    public BookingSearch(Booking book) {
        this();

        Calendar gc = Calendar.getInstance();

        // The booking's own name wins; otherwise the outward route description names the search,
        // so an outward journey must exist.
        name = !StringUtils.isEmpty(book.getName()) ? book.getName() : book.getJourney(Journey.Direction.OUTWARD).getRoute().getDescription();

        // Whether the booking has a return journey decides the trip type, and isOneWay then guards
        // the return copy below.
        type = book.hasJourney(Journey.Direction.RETURN) ? Type.ROUND_TRIP : Type.ONE_WAY;

        routes.put(Journey.Direction.OUTWARD, book.getJourney(Journey.Direction.OUTWARD).getRoute());
        gc.setTimeInMillis(book.getJourney(Journey.Direction.OUTWARD).getSchedule().getDeparture().getTime());
        // Keeps only the day in local time by zeroing hour, minute and second; the millisecond
        // field stays as in the departure.
        gc.set(Calendar.HOUR_OF_DAY, 0);
        gc.set(Calendar.MINUTE, 0);
        gc.set(Calendar.SECOND, 0);
        dates.put(Journey.Direction.OUTWARD, gc.getTimeInMillis());

        if (!isOneWay()) {
            routes.put(Journey.Direction.RETURN, book.getJourney(Journey.Direction.RETURN).getRoute());
            gc.setTimeInMillis(book.getJourney(Journey.Direction.RETURN).getSchedule().getDeparture().getTime());
            gc.set(Calendar.HOUR_OF_DAY, 0);
            gc.set(Calendar.MINUTE, 0);
            gc.set(Calendar.SECOND, 0);
            dates.put(Journey.Direction.RETURN, gc.getTimeInMillis());
        }

        // Counts go through setPassengerCount so that a change in adults also trims vehicles.
        for (Passenger.Type type : Passenger.Type.values())
            setPassengerCount(type, book.getPassengerCount(type));
        // The booking's occupation is added onto the default one built by this().
        occupation.addOccupation(book.getOccupation());

        advantages.putAll(book.getAdvantages());
    }

    public BookingSearch(Journey journey) {
        this();

        Calendar gc = Calendar.getInstance();

        routes.put(Journey.Direction.OUTWARD, journey.getRoute());
        gc.setTimeInMillis(journey.getSchedule().getDeparture().getTime());
        gc.set(Calendar.HOUR_OF_DAY, 0);
        gc.set(Calendar.MINUTE, 0);
        gc.set(Calendar.SECOND, 0);
        dates.put(Journey.Direction.OUTWARD, gc.getTimeInMillis());
    }

    public BookingSearch(JSONObject json) {
    }

    public boolean isOneWay() {
        return type == Type.ONE_WAY;
    }

    public boolean hasRoute(Journey.Direction direction) {
        return routes.get(direction) != null;
    }

    public boolean hasDate(Journey.Direction direction) {
        return dates.get(direction) != null && dates.get(direction) > 0;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        // Switching type in either direction discards the return route and date; setting the same
        // type keeps them.
        if (this.type != type) {
            this.type = type;

            routes.remove(Journey.Direction.RETURN);
            dates.remove(Journey.Direction.RETURN);
        }
    }

    public Route getRoute(Journey.Direction direction) {
        return routes.get(direction);
    }

    public void setRoute(Journey.Direction direction, Route route) {
        Route currentRoute = routes.get(direction);
        // Setting an equal route changes nothing, but any different route clears the return date.
        if (currentRoute == null || !currentRoute.equals(route)) {
            routes.put(direction, route);

            dates.remove(Journey.Direction.RETURN);

            if (direction == Journey.Direction.OUTWARD) {
                // A new outward route names an unnamed search, which requires route to be non-null
                // here. It also clears the return route, the outward date and all advantages.
                if (StringUtils.isEmpty(name))
                    name = route.getDescription();

                routes.remove(Journey.Direction.RETURN);
                dates.remove(Journey.Direction.OUTWARD);

                advantages = new HashMap<>();
            }
        }
    }

    public Date getDate(Journey.Direction direction) {
        Long dateMillis = dates.get(direction);
        return dateMillis != null ? new Date(dateMillis) : null;
    }

    public void setDate(Journey.Direction direction, Date date) {
        Date currentDate = getDate(direction);
        if (currentDate == null || !currentDate.equals(date)) {
            // Any date change clears the return date first, so setting the outward date drops the
            // return one, while setting RETURN then stores the new value. A null date removes the
            // entry.
            dates.remove(Journey.Direction.RETURN);

            if (date == null)
                dates.remove(direction);
            else
                dates.put(direction, date.getTime());
        }
    }

    public int getPassengerCount(Passenger.Type type) {
        return occupation.getPassengerCount(type);
    }

    public int getPassengerTotal() {
        // Only adults and children are counted; any other passenger type is left out of the total.
        return getPassengerCount(Passenger.Type.ADULT) + getPassengerCount(Passenger.Type.CHILD);
    }

    public int getPassengerLimit(Passenger.Type type) {
        return occupation.getPassengerLimit(type);
    }

    public void setPassengerCount(Passenger.Type type, int value) {
        if (getPassengerCount(type) != value) {
            occupation.setPassengerCount(type, value);

            // Vehicles are removed from the end until there are no more than the adults; for
            // example, 3 vehicles with adults set to 1 keeps only the first vehicle.
            if (type == Passenger.Type.ADULT)
                while (occupation.getVehicleCount() > value)
                    occupation.getPassage().removeVehicle(occupation.getVehicleCount() - 1);
        }
    }

    public int getBabyAgeLimit() {
        Route outwardRoute = routes.get(Journey.Direction.OUTWARD);
        return outwardRoute != null ? outwardRoute.getBabyAgeLimit() : BABY_MAX_AGE;
    }

    public int getChildAgeLimit() {
        Route outwardRoute = routes.get(Journey.Direction.OUTWARD);
        return outwardRoute != null ? outwardRoute.getChildAgeLimit() : CHILD_MAX_AGE;
    }

    public ArrayList<Vehicle> getVehicles() {
        // The cast requires the passage to return an ArrayList; any other List type throws
        // ClassCastException.
        return (ArrayList<Vehicle>) occupation.getPassage().getVehicles();
    }

    public void setVehicles(List<Vehicle> vehicles) {
        // Replaces the vehicle list rather than appending to it.
        occupation.getPassage().clearVehicles();
        occupation.getPassage().addVehicles(vehicles);
    }

    public Map<String, Group<Advantage>> getAdvantages() {
        return advantages;
    }

    public List<Advantage> getSelectedAdvantages() {
        List<Advantage> advantages = new ArrayList<>();
        Advantage advantage;

        // Iterates in HashMap order, so the order of the result is not fixed; groups with nothing
        // selected are skipped.
        for (String key : this.advantages.keySet()) {
            advantage = this.advantages.get(key).getSelectedItem();

            if (advantage != null)
                advantages.add(advantage);
        }

        return advantages;
    }

    public void setSelectedAdvantage(Advantage advantage) {
        Group<Advantage> advantages0 = this.advantages.get(advantage.getType());
        // An advantage whose type has no group is ignored.
        if (advantages0 != null)
            advantages0.setSelectedItem(advantage);
    }

    public void setAdvantages(Map<String, Group<Advantage>> advantages) {
        this.advantages.clear();
        this.advantages.putAll(advantages);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStoredDate() {
        Date date = new Date();
        date.setTime(storedDate);
        return date;
    }

    public void setStoredDate(Date date) {
        storedDate = date.getTime();
    }

    @Override
    public int compareTo(BookingSearch another) {
        // Newer stored dates come first. With equal dates, an empty name sorts after a non-empty
        // one, two empty names compare equal, and otherwise names compare alphabetically.
        if (storedDate != another.storedDate)
            return Long.compare(another.storedDate, storedDate);
        boolean empty = StringUtils.isEmpty(name), anotherEmpty = StringUtils.isEmpty(another.name);
        return empty || anotherEmpty ? Boolean.compare(empty, anotherEmpty) : name.compareTo(another.name);
    }

    @Override
    public String toString() {
        return getName();
    }

    public Occupation getOccupation() {
        return occupation;
    }

    public void setOccupation(Occupation occupation) {
        this.occupation = occupation;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
