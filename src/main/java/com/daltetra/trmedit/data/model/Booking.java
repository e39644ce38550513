/*
 * Models a ferry-style booking: up to two journeys keyed by direction, a shared occupation
 * (passengers, vehicles, contact person), pet transport info, advantage groups, an insurance
 * breakdown and a promotion code. A booking is built from a search (fromBookingSearch), from a
 * simulate response (fromSimulateJSON) or from a stored booking JSON (the JSON constructor). Most
 * pricing, supplement and tariff methods read the selected distribution of the outward journey,
 * and also the return journey when one exists, so an outward journey must be set before they are
 * called. Pet methods report zero or unavailable until updatePetInfo fills petsInfo. Insurance
 * amounts stay empty until setInsurancePrice is called, and they count toward getPrice only while
 * hasInsurance is true.
 */
package com.daltetra.trmedit.data.model;

import com.daltetra.trmedit.data.database.CommonDataLoader;
import com.daltetra.trmedit.utils.CollectionUtils;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Valuable is met through getPrice and hasPrice; Comparable orders bookings by expiry and journeys
 * for sorted lists.
 */
public class Booking implements Serializable, Valuable, Comparable<Booking> {
    /**
     * The three SUPPLEMENT_ keys name the groups in the map from getSupplements; the insurance key
     * is also the code, description and group code of the insurance ancillary.
     */
    public static final String SUPPLEMENT_TARIFFS = "_TARIFFS";
    public static final String SUPPLEMENT_INSURANCE = "_INSURANCE";
    public static final String SUPPLEMENT_PETS = "_PETS";
    public static final float TICKET_PRICE_ACCEPTABLE_DIFFERENCE = 0.05F;
    private static final long serialVersionUID = -6557630528019007824L;
    /**
     * Holds one insurance amount per list entry. It is null until setInsurancePrice runs, and both
     * getInsurancePrice overloads treat null as no insurance.
     */
    private List<Float> insuranceBreakdown;

    private Occupation occupation;
    /**
     * Built lazily by getInsuranceAncillary and then cached, so its price is the insurance total
     * at the time of the first call.
     */
    private Ancillary insuranceAncillary = null;
    /**
     * OUTWARD is expected by most methods and RETURN is optional; hasJourney tests for a key
     * mapped to a non-null value.
     */
    private HashMap<Journey.Direction, Journey> journeys;
    private String bookingNumber;
    /**
     * Filled only by updatePetInfo with CAGE and PET_CARRIER entries; the pet getters fall back to
     * 0 or false while an entry is missing.
     */
    private HashMap<PetInfo.Type, PetInfo> petsInfo;
    private PromotionCode promotionCode = null;
    /**
     * Keyed by super-group name such as "Resident" or "Family"; each group's selected item marks
     * the advantage that applies.
     */
    private HashMap<String, Group<Advantage>> advantages;
    private String name;

    /**
     * Separate from insuranceBreakdown: the breakdown can hold amounts while this flag keeps them
     * out of getPrice.
     */
    private boolean hasInsurance = false;

    //Campos para reservas favoritas
    private String alias, idFavRoute, tagFavRoute;

    /**
     * Every collection and holder is created here except advantages, which stays null until
     * setAdvantages receives a non-null map.
     */
    public Booking() {
        super();
        petsInfo = new HashMap<>();
        journeys = new HashMap<>();
        promotionCode = new PromotionCode();
        occupation = new Occupation();
    }

    /**
     * Builds an unpriced booking from search criteria; each requested direction gets a journey
     * with one distribution holding one accommodation.
     */
    public static Booking fromBookingSearch(BookingSearch bookingSearch) {
        Booking res = new Booking();

        res.clearPromotionCode();
        // The active promotion's code is stored as the generated code, or an empty string when the
        // promotion setting is off.
        res.setPromotionCode(Settings.isActivePromotionEnabled() ? Settings.getActivePromotionCode() : "");
        res.setName(bookingSearch.getName());
        res.getOccupation().addOccupation(bookingSearch.getOccupation());
        res.setAdvantages(bookingSearch.getAdvantages());

        // The journey, its accommodation and the booking all receive the same search occupation,
        // and the accommodation carries the search's selected advantages.
        if (bookingSearch.hasRoute(Journey.Direction.OUTWARD)) {
            Journey goingJourney = new Journey();
            goingJourney.setRoute(bookingSearch.getRoute(Journey.Direction.OUTWARD));
            Schedule goingSchedule = new Schedule();
            goingSchedule.setDeparture(bookingSearch.getDate(Journey.Direction.OUTWARD));
            goingJourney.setSchedule(goingSchedule);
            goingJourney.setOccupation(bookingSearch.getOccupation());
            Accommodation goingAccommodation = new Accommodation();
            goingAccommodation.setAdvantages(bookingSearch.getSelectedAdvantages());
            goingAccommodation.setOccupation(bookingSearch.getOccupation());
            Distribution distribution = new Distribution();
            distribution.addAccommodation(goingAccommodation);

            goingJourney.addDistribution(distribution);
            // Index 0 selects the single distribution added on the line above.
            goingJourney.setSelectedDistribution(0);

            res.setJourney(Journey.Direction.OUTWARD, goingJourney);
        }
        if (bookingSearch.hasRoute(Journey.Direction.RETURN)) {
            Journey returnJourney = new Journey();
            returnJourney.setRoute(bookingSearch.getRoute(Journey.Direction.RETURN));
            Schedule returnSchedule = new Schedule();
            returnSchedule.setDeparture(bookingSearch.getDate(Journey.Direction.RETURN));
            returnJourney.setSchedule(returnSchedule);
            returnJourney.setOccupation(bookingSearch.getOccupation());

            Accommodation returnAccommodation = new Accommodation();
            returnAccommodation.setAdvantages(bookingSearch.getSelectedAdvantages());
            returnAccommodation.setOccupation(bookingSearch.getOccupation());
            Distribution returnDistribution = new Distribution();
            returnDistribution.addAccommodation(returnAccommodation);

            returnJourney.addDistribution(returnDistribution);
            returnJourney.setSelectedDistribution(0);

            res.setJourney(Journey.Direction.RETURN, returnJourney);
        }
        res.setAdvantages(bookingSearch.getAdvantages());

        return res;
    }

    /**
     * Rebuilds a booking for a favourite route from a simulate response: journeys come from
     * ticket.journeys, and passengers, advantages and contact come from the first accommodation of
     * the outward journey.
     */
    public static Booking fromSimulateJSON(JSONObject jsonObject, String alias, String idFavRoute) throws JSONException {
        Booking res = new Booking();
        res.setAlias(alias);
        res.setIdFavRoute(idFavRoute);

        JSONArray journeysJSON = jsonObject.getJSONObject("ticket").getJSONArray("journeys");
        // Entry 0 is always the outward journey; getJSONObject throws JSONException when the array
        // is empty.
        res.setJourney(Journey.Direction.OUTWARD, Journey.fromJSONSimulate(journeysJSON.getJSONObject(0)));

        // A second entry becomes the return journey; any entries after it are ignored.
        if (journeysJSON.length() > 1)
            res.setJourney(Journey.Direction.RETURN, Journey.fromJSONSimulate(journeysJSON.getJSONObject(1)));

        JSONObject accommodation = journeysJSON.getJSONObject(0).optJSONArray("accommodations").getJSONObject(0);

        // The full advantage catalogue for the current language and the outward route is loaded
        // first, then the codes in the response mark items as selected.
        res.setAdvantages(CommonDataLoader.getAdvantages(Settings.getLanguageCode(), res.getJourney(Journey.Direction.OUTWARD).getRoute()));

        JSONArray advantagesJSON = accommodation.optJSONArray("advantages");

        if (advantagesJSON != null)
            for (int i = 0; i < advantagesJSON.length(); i++) {
                String advantageCode = advantagesJSON.getString(i);
                // getAdvantages copies only the map, so the groups changed below are the same
                // objects the booking holds.
                Map<String, Group<Advantage>> advantageList = res.getAdvantages();
                for (String advantageKey : advantageList.keySet()) {
                    Group<Advantage> group = advantageList.get(advantageKey);
                    // Each group whose items contain the code gets that item selected, so a code
                    // shared by several groups selects in all of them.
                    for (Advantage advantageItem : group) {
                        if (advantageCode.equals(advantageItem.getCode()))
                            group.setSelectedItem(advantageItem);
                    }
                }
            }

        JSONObject occupationJSON = accommodation.getJSONObject("occupation");
        JSONObject passengersJSON = occupationJSON.getJSONObject("passengers");

        // getInt throws JSONException when any of the three count keys is missing.
        res.getOccupation().setPassengerCount(Passenger.Type.ADULT, passengersJSON.getInt("numAdults"));
        res.getOccupation().setPassengerCount(Passenger.Type.CHILD, passengersJSON.getInt("numChildren"));
        res.getOccupation().setPassengerCount(Passenger.Type.BABY, passengersJSON.getInt("numBabies"));
        // Vehicles are taken from the outward journey parsed by fromJSONSimulate and added to the
        // booking's own occupation.
        res.getOccupation().getPassage().addVehicles(res.getJourney(Journey.Direction.OUTWARD).getOccupation().getPassage().getVehicles());


        JSONObject contactPerson = accommodation.optJSONObject("contact");
        if (contactPerson != null) {
            ContactPerson cp = new ContactPerson();
            cp.setName(contactPerson.optString("name"));
            cp.setFirstSurname(contactPerson.optString("lastName1"));
            cp.setSecondSurname(contactPerson.optString("lastName2"));

            IDCard idCard = new IDCard();
            idCard.setDocumentType(contactPerson.optString("docType"));
            idCard.setReferenceNumber(contactPerson.optString("docNumber"));
            cp.setIdentificationCard(idCard);

            cp.setMobilePhone(contactPerson.optString("telephone"));
            cp.setPrefix(contactPerson.optString("prefix"));
            cp.setEmail(contactPerson.optString("email"));
            cp.setPostCode(contactPerson.optString("postCode"));
            cp.setIsBuyer(contactPerson.optString("isBuyer"));
            // An empty second surname marks the contact as having only a first surname.
            if (StringUtils.isEmpty(cp.getSecondSurname())) {
                cp.setHasOnlyFirstName(true);
            }

            // False keeps the contact out of the passenger list; with true the first adult
            // passenger would be updated from it.
            res.setContactPerson(cp, false);
        }

        return res;
    }

    /**
     * Maps journeysField entry 0 to OUTWARD and entry 1 to RETURN, ignoring any later entries;
     * each Journey also receives the whole root object.
     */
    private HashMap<Journey.Direction, Journey> parseJourneys(JSONObject jo, JSONObject bookingField) throws JSONException {
        HashMap<Journey.Direction, Journey> journeys = new HashMap<>();
        JSONArray journeysArray = bookingField.getJSONArray("journeysField");

        if (journeysArray != null) {
            if (journeysArray.length() > 0) {
                Journey journey = new Journey(jo, journeysArray.getJSONObject(0));
                journeys.put(Journey.Direction.OUTWARD, journey);
            }
            if (journeysArray.length() > 1) {
                Journey journey = new Journey(jo, journeysArray.getJSONObject(1));
                journeys.put(Journey.Direction.RETURN, journey);
            }
        }

        return journeys;
    }

    /**
     * Reads booking.bookingField; only the booking number and the journeys are set here, and every
     * other field keeps its declared default.
     */
    public Booking(JSONObject jo) throws JSONException {
        super();

        JSONObject booking = jo.getJSONObject("booking");
        JSONObject bookingField = booking.getJSONObject("bookingField");

        // optString yields an empty string rather than throwing when the key is absent.
        bookingNumber = booking.optString("bookingNumberField");

        journeys = parseJourneys(jo, bookingField);
    }

    public void setJourney(Journey.Direction direction, Journey journey) {
        journeys.put(direction, journey);
    }

    public String getBookingNumber() {
        return bookingNumber;
    }

    public void setBookingNumber(String bookingNumber) {
        this.bookingNumber = bookingNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Journey getJourney(Journey.Direction direction) {
        return journeys.get(direction);
    }

    public boolean hasJourney(Journey.Direction direction) {
        return getJourney(direction) != null;
    }

    /**
     * Copies the contact's details into the first adult passenger; nothing happens when there is
     * no contact or no adult.
     */
    private void setContactPersonAsPassenger() {
        if (getOccupation().getContactPerson() != null) {
            List<Passenger> paxList = getPassengerList(Passenger.Type.ADULT);
            if (!CollectionUtils.isEmpty(paxList)) {
                paxList.get(0).updateContact(getOccupation().getContactPerson());
            }
        }
    }

    /**
     * Ceiling of seats divided by four: 9 seats gives 9 / 4 = 2 with remainder 1, so 3
     * accommodations; 8 gives 2 and 0 gives 0.
     */
    public int getAccommodationCount() {
        // 4 plazas por acomodación
        int accommodations = getPassengerSeatCount() / 4;
        return getPassengerSeatCount() % 4 != 0 ? accommodations + 1 : accommodations;
    }

    public int getPassengerCount(Passenger.Type paxType) {
        return occupation.getPassengerCount(paxType);
    }

    public int getPassengerSeatCount() {
        return occupation.getPassengerSeatCount();
    }

    public List<Passenger> getPassengerList(Passenger.Type paxType) {
        return occupation.getPassage().getPassengers(paxType);
    }

    public List<Passenger> getPassengerList() {
        return occupation.getPassage().getPassengers();
    }

    /**
     * Returns the first passenger of that type that isNamed accepts, or null when none matches.
     */
    public Passenger getPassenger(Passenger.Type paxType, String name) {
        List<Passenger> paxList = getPassengerList(paxType);
        for (Passenger passenger : paxList) {
            if (passenger.isNamed(name)) {
                return passenger;
            }
        }
        return null;
    }

    /**
     * Crea un duplicado del listado mediante un constructor de copia para evitar el compartimiento de referencias
     * @return Duplicado del listado de vehículos
     */
    public List<Vehicle> getVehicles() {
        return new ArrayList<>(occupation.getPassage().getVehicles());
    }

    /**
     * Matches the registration number ignoring case and returns the first hit, or null.
     */
    public Vehicle getVehicle(String licensePlate) {
        for (Vehicle vehicle : occupation.getPassage().getVehicles()) {
            if (vehicle.getRegistrationNumber().equalsIgnoreCase(licensePlate)) {
                return vehicle;
            }
        }
        return null;
    }

    /**
     * A null or empty list leaves the current vehicles in place, so this method cannot clear them.
     */
    public void setVehicles(List<Vehicle> list) {
        if (!CollectionUtils.isEmpty(list)) {
            occupation.getPassage().clearVehicles();
            occupation.getPassage().addVehicles(list);
        }
    }

    /**
     * Returns the live map, unlike getAdvantages, so changes made through it alter this booking.
     */
    public Map<String, Group<Advantage>> getAdvantagesOriginal() {
        return advantages;
    }

    /**
     * Shallow copy: callers may add or remove keys freely, but changes to a group reach this
     * booking.
     */
    public Map<String, Group<Advantage>> getAdvantages() {
        if (advantages == null) {
            return null;
        }
        return new HashMap<>(advantages);
    }

    /**
     * Selected advantages from all groups.
     *
     * @return all selected advantages.
     */
    public List<Advantage> getSelectedAdvantages(){
        List<Advantage> list = new ArrayList<>();
        Group<Advantage> group;
        Advantage advantage;
        for(String key : advantages.keySet()){
            group = advantages.get(key);
            advantage = group.getSelectedItem();
            if(advantage != null){
                list.add(advantage);
            }
        }
        return list;
    }

    /**
     * A null map is ignored and keeps the previous groups; otherwise the map is copied shallowly.
     */
    public void setAdvantages(Map<String, Group<Advantage>> advantageGroups) {
        if (advantageGroups == null) {
            return;
        }
        advantages = new HashMap<>(advantageGroups);
    }

    public boolean hasResidentAdvantage() {
        return hasAdvantage("Resident");
    }

    public boolean hasFamilyAdvantage() {
        return hasAdvantage("Family");
    }

    /**
     * True only when the named group exists and has a selected item.
     */
    private boolean hasAdvantage(String superGroupName) {
        if (advantages == null || StringUtils.isEmpty(superGroupName)) {
            return false;
        }
        Group<Advantage> group = advantages.get(superGroupName);
        return group != null && group.getSelectedItem() != null;
    }

    /**
     * The zone comes from the outward journey; an empty string is returned when there is none.
     */
    public String getResidentZone() {
        return hasJourney(Journey.Direction.OUTWARD) ? getJourney(Journey.Direction.OUTWARD).getZone() : "";
    }

    public PetInfo getPetInfo(PetInfo.Type type) {
        return petsInfo.get(type);
    }

    /**
     * 0 while updatePetInfo has not produced an entry for the type.
     */
    public int getPetAmount(PetInfo.Type type) {
        PetInfo petInfo = getPetInfo(type);
        return petInfo != null ? petInfo.getAmount() : 0;
    }

    public int getPetLimit(PetInfo.Type type) {
        PetInfo petInfo = getPetInfo(type);
        return petInfo != null ? petInfo.getLimit() : 0;
    }

    /**
     * Replaces both entries with values computed by PetInfo from this booking's current state, so
     * it must run before the pet setters and getters do anything.
     */
    public void updatePetInfo() {
        petsInfo.put(PetInfo.Type.CAGE, PetInfo.getPetInfo(this, PetInfo.Type.CAGE));
        petsInfo.put(PetInfo.Type.PET_CARRIER, PetInfo.getPetInfo(this, PetInfo.Type.PET_CARRIER));
    }

    public int getPetAmount() {
        return getPetAmount(PetInfo.Type.CAGE) + getPetAmount(PetInfo.Type.PET_CARRIER);
    }

    public void clearPetAmount() {
        setPetAmount(PetInfo.Type.CAGE, 0);
        setPetAmount(PetInfo.Type.PET_CARRIER, 0);
    }

    /**
     * No effect when the type has no entry yet; the same holds for setPetPrice and disablePetInfo.
     */
    public void setPetAmount(PetInfo.Type type, int value) {
        PetInfo petInfo = getPetInfo(type);
        if (petInfo != null) {
            petInfo.setAmount(value);
        }
    }

    public void setPetPrice(PetInfo.Type type, Tariff.AccountablePrice priceAmount) {
        PetInfo petInfo = getPetInfo(type);
        if (petInfo != null) {
            petInfo.setPriceAmount(priceAmount);
        }
    }

    public void disablePetInfo(PetInfo.Type type) {
        PetInfo petInfo = getPetInfo(type);
        if (petInfo != null) {
            petInfo.disable();
        }
    }

    public boolean isPetTransportTypeAvailable(PetInfo.Type type) {
        PetInfo petInfo = getPetInfo(type);
        return petInfo != null && petInfo.isAvailable();
    }

    /**
     * Returns NaN when hasPrice is false. Each journey price is rounded to cents, pets are added
     * and the sum is rounded, then insurance is added only if hasInsurance, and the sum is rounded
     * again. Example: outward 10.004 gives round(1000.4)/100 = 10.00, return 5.126 gives 5.13,
     * pets 2.50 gives 17.63, insurance 1.20 gives 18.83.
     */
    @Override
    public float getPrice() {
        // Zero here, so adding it inside the roundings leaves the values unchanged.
        float threshold = 0.0F;

        if (!hasPrice()) {
            return Float.NaN;
        }

        float priceGoing = 0;
        float priceReturn = 0;
        if (getJourney(Journey.Direction.OUTWARD) != null && getJourney(Journey.Direction.OUTWARD).hasPrice()) {
            priceGoing = getJourney(Journey.Direction.OUTWARD).getPrice();
            priceGoing = (threshold + Math.round(priceGoing * 100)) / 100F;
        }

        if (getJourney(Journey.Direction.RETURN) != null && getJourney(Journey.Direction.RETURN).hasPrice()) {
            priceReturn = getJourney(Journey.Direction.RETURN).getPrice();
            priceReturn = (threshold + Math.round(priceReturn * 100)) / 100F;
        }

        float total;
        total = priceGoing + priceReturn;
        total = total + getPetPriceAmount();
        total = Math.round(total * 100) / 100.0F;
        total = (hasInsurance ? total + getInsurancePrice() : total);

        //Se redondea a 2 decimales
        total = (threshold + Math.round(total * 100)) / 100f;
        total = Math.round(total * 100) / 100.0F;

        return total;
    }

    @Override
    public boolean hasPrice() {
        // The outward journey must exist and be priced; the return journey is checked only when
        // present.
        return getJourney(Journey.Direction.OUTWARD) != null && getJourney(Journey.Direction.OUTWARD).hasPrice() && (!hasJourney(Journey.Direction.RETURN) || getJourney(Journey.Direction.RETURN).hasPrice());
    }

    /**
     * Uses the selected distributions' prices rather than Journey.getPrice and leaves insurance
     * out; pets are included. The outward amount is rounded to cents before the return amount is
     * added.
     */
    public float getTicketPriceAmount() {
        float total = 0.0F;
        if (hasJourney(Journey.Direction.OUTWARD)) {
            total = getJourney(Journey.Direction.OUTWARD).getSelectedDistribution().getPrice();
            total = Math.round((total + 0) * 100) / 100F;
        }

        if (hasJourney(Journey.Direction.RETURN)) {
            total = Math.round((total + getJourney(Journey.Direction.RETURN).getSelectedDistribution().getPrice()) * 100) / 100F;
        }

        total = total + getPetPriceAmount();
        total = Math.round(total * 100) / 100.0F;
        total = Math.round(total * 100) / 100.0F;
        return total;

    }

    /**
     * Gives one entry per accommodation in the outward selected distribution, adding the return
     * accommodation at the same index. A NullPointerException, such as with no outward journey,
     * yields an empty list.
     */
    public List<Float> getInsuranceBasePrice() {
        try {
            List<Float> insurance = new ArrayList<>();
            Distribution goingDistribution = getJourney(Journey.Direction.OUTWARD).getSelectedDistribution();
            Distribution returnDistribution = hasJourney(Journey.Direction.RETURN) ? getJourney(Journey.Direction.RETURN).getSelectedDistribution() : null;

            if (goingDistribution != null) {
                for (int i = 0; i < goingDistribution.size(); i++) {
                    float accommodationInsurance = goingDistribution.getAccommodation(i).getInsuranceBasePrice();
                    if (returnDistribution != null) {
                        accommodationInsurance += returnDistribution.getAccommodation(i).getInsuranceBasePrice();
                    }
                    insurance.add(accommodationInsurance);
                }
            }

            return insurance;
        }
        catch (NullPointerException e){
            return new ArrayList<>();
        }
    }

    /**
     * Computed only when the index is within insuranceBreakdown, so setInsurancePrice must have
     * run; otherwise, or on a NullPointerException, it returns 0.
     */
    public float getInsuranceBasePrice(int index) {
        float accommodationInsurance = 0.0F;
        try {
            if(CollectionUtils.isInBounds(index, insuranceBreakdown)) {
                Distribution goingDistribution = getJourney(Journey.Direction.OUTWARD).getSelectedDistribution();
                Distribution returnDistribution = hasJourney(Journey.Direction.RETURN) ? getJourney(Journey.Direction.RETURN).getSelectedDistribution() : null;

                if (goingDistribution != null) {
                    accommodationInsurance = goingDistribution.getAccommodation(index).getInsuranceBasePrice();
                    if (returnDistribution != null) {
                        accommodationInsurance += returnDistribution.getAccommodation(index).getInsuranceBasePrice();
                    }
                }
            }
        }
        catch (NullPointerException e){
            accommodationInsurance = 0.0F;
        }
        return accommodationInsurance;
    }

    /**
     * Both pet entries must exist: if either is missing the NullPointerException is caught and 0
     * is returned, even when the other has a price.
     */
    public float getPetPriceAmount() {
        try {
            PetInfo cage = getPetInfo(PetInfo.Type.CAGE);
            PetInfo pets = getPetInfo(PetInfo.Type.PET_CARRIER);

            return cage.getPrice() + pets.getPrice();
        } catch (NullPointerException e) {
            return 0.0F;
        }
    }

    public float getPetUnitaryPriceAmount(PetInfo.Type type){
        PetInfo petInfo = getPetInfo(type);
        // 0 when no entry exists for the type.
        return  petInfo != null ? petInfo.getUnitaryPriceAmount() : 0.0f;
    }

    public ContactPerson getContactPerson() {
        return getOccupation().getContactPerson();
    }

    /**
     * Stores the contact on the occupation and, when asked, also copies it into the first adult
     * passenger.
     */
    public void setContactPerson(ContactPerson contactPerson, boolean setAsPassenger) {
        getOccupation().setContactPerson(contactPerson);
        if (setAsPassenger){
            setContactPersonAsPassenger();
        }
    }

    /**
     * Sums the breakdown whatever hasInsurance is; a null or empty breakdown gives 0.
     */
    public float getInsurancePrice() {
        float insurance = 0;
        if (!CollectionUtils.isEmpty(insuranceBreakdown)) {
            for (float kk : insuranceBreakdown) {
                insurance += kk ;
            }
        }
        return insurance;
    }

    public List<Float> getInsuranceBreakdown() {
        return insuranceBreakdown;
    }

    /**
     * 0 for a null or empty breakdown or an index outside it.
     */
    public float getInsurancePrice(int index) {
        return (!CollectionUtils.isEmpty(insuranceBreakdown) && CollectionUtils.isInBounds(index, insuranceBreakdown)) ? insuranceBreakdown.get(index) : 0.0f;
    }

    /**
     * Always creates a new list that copies the argument's values, so later changes to the
     * argument don't reach the booking; null or empty leaves an empty breakdown.
     */
    public void setInsurancePrice(List<Float> insurance) {
        insuranceBreakdown = new ArrayList<>();
        if (!CollectionUtils.isEmpty(insurance)) {
            insuranceBreakdown.addAll(insurance);
        }
    }

    public boolean hasInsurance() {
        return hasInsurance;
    }

    public void setHasInsurance(boolean insurance) {
        hasInsurance = insurance;
    }

    /**
     * The price is fixed when the ancillary is first built; later calls to setInsurancePrice don't
     * update the cached instance.
     */
    public Ancillary getInsuranceAncillary(){
        if(insuranceAncillary == null){
            insuranceAncillary = new Ancillary();
            insuranceAncillary.setCode(SUPPLEMENT_INSURANCE);
            insuranceAncillary.setDescription(SUPPLEMENT_INSURANCE);
            insuranceAncillary.setGroupCode(SUPPLEMENT_INSURANCE);
            insuranceAncillary.setPrice(getInsurancePrice());
        }
        return insuranceAncillary;
    }

    public boolean hasSupplements() {
        // True when either pet type is available or insurance is chosen; insurance amounts alone
        // don't count.
        return isPetTransportTypeAvailable(PetInfo.Type.CAGE) || isPetTransportTypeAvailable(PetInfo.Type.PET_CARRIER) || hasInsurance;
    }

    /**
     * Lists the restriction codes of the outward selected tariff; any null along that chain gives
     * an empty array.
     */
    public JSONArray getRestrictions() {
        try {
            List<Tariff.Restriction> restrictions = getJourney(Journey.Direction.OUTWARD).getSelectedDistribution().getSelectedTariff().getRestrictionFilters();
            JSONArray restrictionsArray = new JSONArray();
            for (int i = 0; i < restrictions.size(); i++) {
                restrictionsArray.put(restrictions.get(i).getCode());
            }
            return restrictionsArray;
        }
        catch (NullPointerException e){
            return new JSONArray();
        }
    }

    /**
     * First restriction code of the outward selected tariff, or an empty string when there is none
     * or a null occurs along the chain.
     */
    public String getRestriction() {
        String restrictionCode = "";
        try {
            List<Tariff.Restriction> restrictions = getJourney(Journey.Direction.OUTWARD).getSelectedDistribution().getSelectedTariff().getRestrictionFilters();
            if (restrictions.size() > 0) {
                restrictionCode = restrictions.get(0).getCode();
            }
        }
        catch (NullPointerException e){
        }

        return restrictionCode;
    }

    /**
     * Builds the choice groups shown to the user. The tariffs group holds the flexibilities shared
     * with the return distribution when one exists, and selects the outward tariff's first
     * restriction, which must exist. The insurance group always starts with a null ancillary at
     * position 0. The pets group is added only when it gains an option.
     */
    public Map<String, Group<Supplement>> getSupplements() {
        Map<String, Group<Supplement>> groups = new HashMap<>();

        Group<Supplement> flexibilityGroup = new Group<>();
        flexibilityGroup.setName(SUPPLEMENT_TARIFFS);
        Distribution goingDistribution = getJourney(Journey.Direction.OUTWARD).getSelectedDistribution();
        flexibilityGroup.addAll(hasJourney(Journey.Direction.RETURN) ? goingDistribution.getTariffFlexibility(getJourney(Journey.Direction.RETURN).getSelectedDistribution()) : goingDistribution.getTariffFlexibility());
        flexibilityGroup.setSelectedItem(goingDistribution.getSelectedTariff().getRestrictionFilters().get(0));
        groups.put(SUPPLEMENT_TARIFFS, flexibilityGroup);

        Group<Supplement> insuranceGroup = new Group<>();
        insuranceGroup.setName(SUPPLEMENT_INSURANCE);
        insuranceGroup.add(Ancillary.nullAncillary());
        insuranceGroup.setSelectedPosition(0);

        if (getInsurancePrice() > 0.0f) {
            insuranceAncillary = getInsuranceAncillary();
            insuranceGroup.add(insuranceAncillary);
            // Position 1 is the insurance ancillary added just above; position 0 is the null
            // ancillary meaning no insurance.
            insuranceGroup.setSelectedPosition(hasInsurance ? 1 : 0);
        }

        groups.put(SUPPLEMENT_INSURANCE, insuranceGroup);

        Group<Supplement> petGroup = new Group<>();
        petGroup.setName(SUPPLEMENT_PETS);
        petGroup.add(Ancillary.nullAncillary());

        if (isPetTransportTypeAvailable(PetInfo.Type.PET_CARRIER)) {
            PetInfo pc = getPetInfo(PetInfo.Type.PET_CARRIER);
            petGroup.add(pc);
            // Position 1 selects the pet carrier when any carriers are booked; otherwise the null
            // option stays selected.
            petGroup.setSelectedPosition(pc.getAmount() == 0 ? 0 : 1);
        }

        if (isPetTransportTypeAvailable(PetInfo.Type.CAGE)) {
            PetInfo pc = getPetInfo(PetInfo.Type.CAGE);
            PetInfo pca = getPetInfo(PetInfo.Type.PET_CARRIER);
            petGroup.add(pc);
            // A booked carrier keeps the carrier selection; otherwise booked cages select the cage
            // option just appended. Example: carrier available with amount 0 and cage amount 2
            // gives options [none, carrier, cage], so the selector is 3 - 1 = 2.
            int selector = (pca.getAmount() != 0 ? petGroup.getSelectedPosition() : (pc.getAmount() != 0 ? petGroup.size() - 1 : 0));
            petGroup.setSelectedPosition(selector);
        }

        // Size 1 means only the null option is present, so no pet group is offered.
        if (petGroup.size() > 1) groups.put(SUPPLEMENT_PETS, petGroup);

        return groups;
    }

    /**
     * A distribution is accepted when there is no opposite journey or the opposite selected
     * distribution is compatible with it. On acceptance both directions are switched to their
     * first common flexibility, which must exist. On refusal it returns false and nothing changes.
     */
    public boolean setSelectedDistribution(Journey.Direction direction, Distribution distribution) {
        Journey otherJourney = getJourney(direction.getOpposite());
        boolean isCompatible = otherJourney == null || otherJourney.getSelectedDistribution().isCompatible(distribution);
        if (isCompatible) {
            getJourney(direction).setSelectedDistribution(distribution);
            if (otherJourney != null) {
                // The opposite tariff is reset before the common flexibilities are computed
                // against it.
                otherJourney.getSelectedDistribution().resetSelectedTariff();

                List<Tariff.Restriction> compatibleFlexibilities = distribution.getTariffFlexibility(otherJourney.getSelectedDistribution());
                getJourney(direction).getSelectedDistribution().setSelectedTariff(compatibleFlexibilities.get(0));
                otherJourney.getSelectedDistribution().setSelectedTariff(compatibleFlexibilities.get(0));
            }
        }
        return isCompatible;
    }

    /**
     * The same restriction is applied to both directions so their tariffs stay matched.
     */
    public void setSelectedTariff(Tariff.Restriction restriction) {
        getJourney(Journey.Direction.OUTWARD).getSelectedDistribution().setSelectedTariff(restriction);
        if (hasJourney(Journey.Direction.RETURN)) {
            getJourney(Journey.Direction.RETURN).getSelectedDistribution().setSelectedTariff(restriction);
        }
    }

    public PromotionCode getPromotionCode() {
        return promotionCode;
    }

    /**
     * Code and description are cleared, and only the generated code is set.
     */
    public void setPromotionCode(String generatedCode) {
        clearPromotionCode();
        promotionCode.setGeneratedCode(generatedCode);
    }

    /**
     * Copies the values into the existing holder so the promotionCode field keeps the same
     * instance; null is ignored.
     */
    public void setPromotionCode(PromotionCode promotionCode) {
        if (promotionCode == null) {
            return;
        }
        this.promotionCode.setCode(promotionCode.getCode());
        this.promotionCode.setDescription(promotionCode.getDescription());
        this.promotionCode.setGeneratedCode(promotionCode.getGeneratedCode());
    }

    public void clearPromotionCode() {
        promotionCode.setCode("");
        promotionCode.setDescription("");
        promotionCode.setGeneratedCode("");
    }

    public boolean hasPromotionCode() {
        // Only the generated code matters; code and description are not checked.
        return !StringUtils.isEmpty(promotionCode.getGeneratedCode());
    }

    public boolean hasExpired() {
        // Expired when the outward journey has expired and the return journey is absent or has
        // expired too; an outward journey is required.
        return getJourney(Journey.Direction.OUTWARD).hasExpired() && (getJourney(Journey.Direction.RETURN) == null || getJourney(Journey.Direction.RETURN).hasExpired());
    }

    public boolean equalJourneys(Booking booking) {
        boolean isEqualGoing = getJourney(Journey.Direction.OUTWARD).equals(booking.getJourney(Journey.Direction.OUTWARD));
        // With no return journey on this booking, the return parts match only if the other booking
        // has none either.
        boolean isEqualReturn = (!hasJourney(Journey.Direction.RETURN)) ? !booking.hasJourney(Journey.Direction.RETURN) : getJourney(Journey.Direction.RETURN).equals(booking.getJourney(Journey.Direction.RETURN));

        return isEqualGoing && isEqualReturn;
    }

    public Occupation getOccupation() {
        return occupation;
    }

    public void setOccupation(Occupation occupation) {
        this.occupation = occupation;
    }

    public void distributePassage() {
        // Both directions get the same occupation and the same cage and carrier counts, split
        // across each selected distribution.
        getJourney(Journey.Direction.OUTWARD).getSelectedDistribution().distributePassage(getOccupation());
        getJourney(Journey.Direction.OUTWARD).getSelectedDistribution().distributePets(getPetAmount(PetInfo.Type.CAGE), getPetAmount(PetInfo.Type.PET_CARRIER));
        if (hasJourney(Journey.Direction.RETURN)) {
            getJourney(Journey.Direction.RETURN).getSelectedDistribution().distributePassage(getOccupation());
            getJourney(Journey.Direction.RETURN).getSelectedDistribution().distributePets(getPetAmount(PetInfo.Type.CAGE), getPetAmount(PetInfo.Type.PET_CARRIER));
        }
    }

    /**
     * Ordering rules: a null argument sorts after this booking, and a booking with no outward
     * journey sorts last. Unexpired bookings come before expired ones. Unexpired bookings sort
     * ascending by outward journey, then by return journey. When the outward journeys tie and only
     * this booking has no return journey, it sorts first. The extreme return values are only meaningful
     * by their sign.
     */
    @Override
    public int compareTo(Booking booking) {
        if (booking == null) {
            // This booking sorts before a null argument.
            return Integer.MIN_VALUE;
        }

        if (getJourney(Journey.Direction.OUTWARD) == null) {
            return booking.getJourney(Journey.Direction.OUTWARD) == null ? 0 : Integer.MAX_VALUE;
        }

        if (booking.getJourney(Journey.Direction.OUTWARD) == null) {
            return Integer.MIN_VALUE;
        }

        if (hasExpired() != booking.hasExpired()) {
            return hasExpired() ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        }

        // Las reservas caducadas se ordenan de más reciente a más antigua
        if (hasExpired()) {
            int goingComparison = booking.getJourney(Journey.Direction.OUTWARD).compareTo(getJourney(Journey.Direction.OUTWARD));
            if (goingComparison == 0) {
                // When the outward journeys tie, a booking with no return journey sorts first, in
                // the same way as the unexpired branch below.
                if (getJourney(Journey.Direction.RETURN) == null) {
                    return booking.getJourney(Journey.Direction.RETURN) == null ? 0 : Integer.MIN_VALUE;
                }

                if (booking.getJourney(Journey.Direction.RETURN) == null) {
                    return Integer.MAX_VALUE;
                }

                return (booking.getJourney(Journey.Direction.RETURN).compareTo(getJourney(Journey.Direction.RETURN)));
            }

            return goingComparison;
        }

        // Unexpired bookings sort ascending, soonest outward journey first, unlike the reversed
        // order of the expired branch.
        int goingComparison = getJourney(Journey.Direction.OUTWARD).compareTo(booking.getJourney(Journey.Direction.OUTWARD));
        if (goingComparison == 0) {
            if (getJourney(Journey.Direction.RETURN) == null) {
                return booking.getJourney(Journey.Direction.RETURN) == null ? 0 : Integer.MIN_VALUE;
            }

            if (booking.getJourney(Journey.Direction.RETURN) == null) {
                return Integer.MAX_VALUE;
            }

            return (getJourney(Journey.Direction.RETURN).compareTo(booking.getJourney(Journey.Direction.RETURN)));

        }
        return goingComparison;
    }

    /**
     * Alias and favourite route id are set by fromSimulateJSON; the tag is set only through its
     * setter.
     */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getIdFavRoute() {
        return idFavRoute;
    }

    public void setIdFavRoute(String idFavRoute) {
        this.idFavRoute = idFavRoute;
    }

    public String getTagFavRoute() {
        return tagFavRoute;
    }

    public void setTagFavRoute(String tagFavRoute) {
        this.tagFavRoute = tagFavRoute;
    }
}
