/*
 * Holds the travellers of one occupation: passengers split into one list per Passenger.Type, plus
 * a list of vehicles with counts by vehicle category. Both constructors create a list for every
 * type, and addPassenger relies on that to file each passenger by its type. getPassengers()
 * flattens the lists in enum order.
 */
package com.daltetra.trmedit.data.model;

import com.daltetra.trmedit.utils.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Passage implements Serializable {

    private static final long serialVersionUID = 3364676720196865383L;

    /**
     * Contains one list for each Passenger.Type, created by both constructors. clearPassengers
     * empties the lists but keeps the keys.
     */
    private HashMap<Passenger.Type, List<Passenger>> passengers = new HashMap<>();

    private List<Vehicle> vehicles;


    public Passage(){
        for (Passenger.Type type: Passenger.Type.values()) {
            passengers.put(type, new ArrayList<Passenger>());
        }

        this.vehicles = new ArrayList<>();
    }

    /**
     * Reads only the first ticket, and the first accommodation of each journey. Passengers from
     * every journey are added, so a person who appears on both outward and return legs is added
     * once for each leg.
     */
    public Passage(JSONObject bookingJSON) throws JSONException {
        for (Passenger.Type type: Passenger.Type.values()) {
            passengers.put(type, new ArrayList<Passenger>());
        }

        this.vehicles = new ArrayList<>();

        JSONArray tickets = bookingJSON.getJSONArray("ticketsList");
        JSONObject ticket = tickets.getJSONObject(0);
        JSONArray journeys = ticket.getJSONArray("journeys");

        for (int j = 0; j < journeys.length(); j++) {
            JSONObject firstJourney = journeys.getJSONObject(j);

            JSONArray accommodations = firstJourney.getJSONArray("accommodations");

            JSONObject acc = accommodations.getJSONObject(0);

            JSONArray passengersArray = acc.getJSONArray("passengers");

            for (int l = 0; l < passengersArray.length(); l++) {
                JSONObject passenger = passengersArray.getJSONObject(l);
                Passenger p = new Passenger(passenger);
                this.addPassenger(p);
            }
        }
    }

    public void addPassage(Passage p) {
        if(p == null) return;

        this.addVehicles(p.getVehicles());
        this.addPassengers(p.getPassengers());
    }

    public void clearPassengers() {
        for (Passenger.Type type: this.passengers.keySet()) {
            this.passengers.get(type).clear();
        }
    }

    /**
     * p.type selects the list, so it must be one of the map's keys.
     */
    public void addPassenger(Passenger p) {
        if (p == null) return;

        this.passengers.get(p.type).add(p);
    }

    public void addPassengers(List<Passenger> l) {
        if (CollectionUtils.isEmpty(l)) return;

        for (Passenger p: l) {
            this.addPassenger(p);
        }
    }

    public List<Passenger> getPassengers(Passenger.Type type) {
        return this.passengers.get(type);
    }

    /**
     * Builds a new list in enum declaration order, holding the same Passenger objects.
     */
    public List<Passenger> getPassengers() {
        List<Passenger> pass = new ArrayList<>();
        for (Passenger.Type type: Passenger.Type.values()) {
            pass.addAll(this.getPassengers(type));
        }
        return pass;
    }

    /**
     * Replaces the first adult with a. At least one adult must be present, or remove(0) throws.
     */
    public void setPassenger(Passenger a, int i) {

        this.passengers.get(Passenger.Type.ADULT).remove(0);
        this.passengers.get(Passenger.Type.ADULT).add(0, a);
    }


    public void clearVehicles() {
        this.vehicles.clear();
    }

    public void addVehicle(Vehicle v) {
        if (v == null) return;
        this.vehicles.add(v);
    }

    public void addVehicles(List<Vehicle> vehicles) {
        if (CollectionUtils.isEmpty(vehicles)) return;

        this.vehicles.addAll(vehicles);
    }

    /**
     * Removes the vehicle only when CollectionUtils.isInBounds accepts the position; otherwise
     * nothing happens.
     */
    public void removeVehicle(int position) {
        if (CollectionUtils.isInBounds(position, this.vehicles)) {
            this.vehicles.remove(position);
        }
    }

    /**
     * Returns the live list, so changes made by callers affect this passage.
     */
    public List<Vehicle> getVehicles() {
        return this.vehicles;
    }

    /**
     * Counts vehicles that are neither trailers nor motorbikes. For example, a car, a motorbike
     * and a trailer give 1 here, 1 motorbike and 1 trailer.
     */
    public int getCarCount() {
        int count = 0;
        for (Vehicle v: this.vehicles) {
            count += v.getCategory().isTrailer() || v.getCategory().isMotorbike()? 0 : 1;
        }
        return count;
    }

    public int getMotorbikeCount() {
        int count = 0;
        for (Vehicle v: this.vehicles) {
            count += v.getCategory().isMotorbike()? 1 : 0;
        }
        return count;
    }

    public int getTrailerCount() {
        int count = 0;
        for (Vehicle v: this.vehicles) {
            count += v.getCategory().isTrailer()? 1 : 0;
        }
        return count;
    }

}
