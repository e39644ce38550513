/*
 * Holds the party on a booking: counts of adults, children and babies, counts of pets by carrier
 * type, the passage with its passengers and vehicles, and a contact person. It can be built empty,
 * from a booking JSON, or from a booking JSON plus a second JSON carrying pet transport data. In
 * the JSON constructors, a count that is present but not numeric reads as 0. Occupations merge by
 * summing counts and merging passages. The limit methods derive how many of each passenger type
 * may be chosen under fixed caps.
 */
package com.daltetra.trmedit.data.model;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Occupation implements Serializable {
    private static final long serialVersionUID = 6084099885940040604L;

    /**
     * These caps feed getPassengerLimit: 8 seated passengers in total, 3 children and 2 babies per
     * adult, and 4 babies overall.
     */
    private static final int PASSENGER_LIMIT = 8;
    private static final int CHILD_PER_ADULT_LIMIT = 3;
    private static final int BABY_PER_ADULT_LIMIT = 2;
    private static final int BABY_LIMIT = 4;

    /**
     * Every passenger type read must have an entry, because getPassengerCount unboxes the stored
     * value and a missing key would throw NullPointerException.
     */
    private HashMap<Passenger.Type, Integer> passengers;
    private Passage passage;
    private ContactPerson contactPerson;
    private HashMap<PetInfo.Type, Integer> pets;

    public Occupation() {
        passengers = new HashMap<>();
        // Seeding every type with 0 lets lookups and addOccupation's sums work on a fresh object.
        for (Passenger.Type type : Passenger.Type.values()){
            passengers.put(type, 0);
        }
        passage = new Passage();
        contactPerson = new ContactPerson();
        pets = new HashMap<>();
    }

    /**
     * In this strict variant getString throws JSONException when a count key is absent, though a
     * present non-numeric value still becomes 0. Pets start empty and so read as 0.
     */
    public Occupation(JSONObject json) throws JSONException {
        // Passengers
        JSONObject occupationJson = json.getJSONObject("occupation");
        JSONObject passengersJson = occupationJson.getJSONObject("passengers");
        passengers = new HashMap<>();
        passengers.put(Passenger.Type.ADULT, parseCount(passengersJson.getString("numAdults")));
        passengers.put(Passenger.Type.CHILD, parseCount(passengersJson.getString("numChildren")));
        passengers.put(Passenger.Type.BABY, parseCount(passengersJson.getString("numBabies")));

        // Passage
        passage = new Passage(json);

        // Contact Person
        contactPerson = new ContactPerson(json);

        // Pets
        pets = new HashMap<>();
    }
    /**
     * In this lenient variant missing count keys default to "0". Pet counts come from the first
     * entry of petJson's accommodations array; an absent or empty array, or a missing
     * petsTransportType, still throws JSONException.
     */
    public Occupation(JSONObject json, JSONObject petJson) throws JSONException {
        // Passengers
        JSONObject occupationJson = json.getJSONObject("occupation");
        JSONObject passengersJson = occupationJson.getJSONObject("passengers");
        passengers = new HashMap<>();
        passengers.put(Passenger.Type.ADULT, parseCount(passengersJson.optString("numAdults", "0")));
        passengers.put(Passenger.Type.CHILD, parseCount(passengersJson.optString("numChildren", "0")));
        passengers.put(Passenger.Type.BABY, parseCount(passengersJson.optString("numBabies", "0")));

        // Passage
        passage = new Passage(json);

        // Contact Person
        contactPerson = new ContactPerson(json);

        // Pets
        JSONObject petsJson =  petJson
                .getJSONArray("accommodations")
                .getJSONObject(0)
                .getJSONObject("petsTransportType");
        pets = new HashMap<>();
        pets.put(PetInfo.Type.CAGE, parseCount(petsJson.optString("numCages","0")));
        pets.put(PetInfo.Type.PET_CARRIER, parseCount(petsJson.optString("numCarriers","0")));
    }

    // Parses a numeric count, falling back to 0 when the value is missing or not a number
    private static int parseCount(String value) {
        try {
            // Integer.parseInt also throws NumberFormatException for null, so a null value maps to
            // 0 as well.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Each passenger type and pet type is summed and the other passage is merged in, while null
     * input leaves this object unchanged. Example: 2 adults plus 1 adult gives 3 adults.
     */
    public void addOccupation(Occupation occupation) {
        if(occupation==null)
            return;
        for (Passenger.Type type : Passenger.Type.values()) {
            setPassengerCount(type, getPassengerCount(type) + occupation.getPassengerCount(type));
        }
        passage.addPassage(occupation.getPassage());
        // getPetCount returns 0 for absent keys, so this sum works even when either pets map is
        // empty.
        for (PetInfo.Type type : PetInfo.Type.values()) {
            setPetCount(type, getPetCount(type) + occupation.getPetCount(type));
        }

    }
    
    // ***************
    // * Passengers  *
    // ***************
    
    public void setPassengerCount (Passenger.Type type, int count) {
        passengers.put(type, count);
    }

    public int getPassengerCount (Passenger.Type type) {
        return passengers.get(type);
    }

    public int getPassengerCount () {
        return getPassengerCount(Passenger.Type.ADULT) +
                getPassengerCount(Passenger.Type.CHILD) +
                getPassengerCount(Passenger.Type.BABY);
    }

    public int getPassengerSeatCount () {
        return getPassengerCount(Passenger.Type.ADULT) +
                getPassengerCount(Passenger.Type.CHILD);
    }

    /**
     * Example with 2 adults and 1 child: ADULT gives 8 - 1 = 7, CHILD gives min(2*3, 8-2) = 6, and
     * BABY gives min(2*2, 4) = 4. With no adults the child and baby limits are 0. Babies never
     * lower the adult or child limits.
     */
    public int getPassengerLimit (Passenger.Type type) {
        switch (type) {
            case ADULT:
                return PASSENGER_LIMIT - getPassengerCount(Passenger.Type.CHILD);
            case CHILD:
                return Math.min(getPassengerCount(Passenger.Type.ADULT) * CHILD_PER_ADULT_LIMIT, PASSENGER_LIMIT - getPassengerCount(Passenger.Type.ADULT));
            case BABY:
                return Math.min(getPassengerCount(Passenger.Type.ADULT) * BABY_PER_ADULT_LIMIT, BABY_LIMIT);
            default:
                return 0;
        }
    }

    // ************
    // * Vehicles *
    // ************
    
    public int getVehicleCount() {
        // Counts every vehicle in the passage regardless of kind, while the per-kind counts below
        // come straight from Passage.
        return passage.getVehicles().size();
    }
    public int getCarCount() {
        return passage.getCarCount();
    }
    public int getMotorbikeCount() {
        return passage.getMotorbikeCount();
    }
    public int getTrailerCount() {
        return passage.getTrailerCount();
    }
    
    // ******************
    // * Contact person *
    // ******************
    
    public ContactPerson getContactPerson() {
        return contactPerson;
    }
    public void setContactPerson(ContactPerson contactPerson) {
        this.contactPerson = contactPerson;
    }

    // ******************
    // *  Pasajes       *
    // ******************

    public Passage getPassage() {
        return passage;
    }

    public void setPassage(Passage passage) {
        this.passage = passage;
    }

    // ******************
    // *  Mascotas      *
    // ******************

    public int getPetCount(PetInfo.Type type) {
        // Unlike passenger counts, an absent pet key reads as 0 instead of failing.
        return pets.containsKey(type)?pets.get(type):0;
    }
    public int getPetCount() {
        return getPetCount(PetInfo.Type.CAGE) + getPetCount(PetInfo.Type.PET_CARRIER);
    }
    /**
     * Zeros are stored rather than keys removed; either way getPetCount then reads 0.
     */
    public void clearPetCount(){
        setPetCount(PetInfo.Type.CAGE, 0);
        setPetCount(PetInfo.Type.PET_CARRIER, 0);
    }

    public void setPetCount(PetInfo.Type type, int count) {
        pets.put(type, count);
    }

    /**
     * Only adult and child counts must match; babies, pets, vehicles and passage detail are
     * ignored, and null is never compatible. Example: 2 adults and 1 child is compatible with 2
     * adults, 1 child and 1 baby.
     */
    public boolean isCompatible(Occupation que) {

        boolean compatible = false;

        if (que == null) return compatible;
        compatible = (this.getPassengerCount(Passenger.Type.ADULT) ==  que.getPassengerCount(Passenger.Type.ADULT)) &&
                (this.getPassengerCount(Passenger.Type.CHILD) ==  que.getPassengerCount(Passenger.Type.CHILD));

        return compatible;
    }
}
