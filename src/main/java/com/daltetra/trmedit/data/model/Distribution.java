/*
 * Groups the accommodations that are booked together and works out combined prices, tariff choices
 * and passenger placement across them. Tariff selection lives in each accommodation.
 * getTariffFlexibility and updateCheapestRestriction select each common restriction in turn to
 * price it, and then restore or reset the selection. The cheapest restriction found is kept and
 * used by resetSelectedTariff and getMinimumPriceAmount. The distribute methods spread an
 * Occupation over the accommodations' own occupations: distributeSeats and distributeBabies set
 * counts, and distributePassage then hands out the actual Passenger objects according to those
 * counts.
 */
package com.daltetra.trmedit.data.model;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Tariff.Restriction;
import com.daltetra.trmedit.utils.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Distribution implements Serializable, Valuable, Supplement {

    private static final long serialVersionUID = -1948912136067729901L;

    /**
     * Per-accommodation cap used by distributeSeats: children are placed first, at most 3, and
     * adults then fill the places left up to 4.
     */
    public static final int ACCOMMODATION_MAX_SEATS = 4;

    private List <Accommodation> accommodations;
    /**
     * Set by updateCheapestRestriction and null before that or when no common restriction exists.
     * When set, resetSelectedTariff selects it and getMinimumPriceAmount prices with it.
     */
    private Restriction cheapestRestriction;

    public Distribution() {
        accommodations = new ArrayList<Accommodation>();
    }

    public List<Accommodation> getAccommodations() {
        return accommodations;
    }

    public int size() {
        return accommodations.size();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public Accommodation getAccommodation(int position) {
        return accommodations.get(position);
    }

    /**
     * Linear search that returns the first accommodation with a matching code, or null when none
     * matches.
     */
    public Accommodation getAccommodation(String accommodationCode) {
        for (int i=0; i< accommodations.size(); i++)
            if (accommodations.get(i).getCode().equals(accommodationCode))
                return accommodations.get(i);

        return null;
    }

    public void addAccommodation(Accommodation accommodation) {
        if (accommodation != null)
            accommodations.add(accommodation);
    }

    public boolean isSeat() {
        // True only when every accommodation is a seat; an empty distribution is not a seat.
        if (isEmpty())
            return false;

        boolean isSeat = true;
        for (int i=0; i< accommodations.size(); i++)
            isSeat = isSeat && (accommodations.get(i).isSeat());

        return isSeat;
    }

    public Occupation getOccupation() {
        // Merges each accommodation's occupation into a new Occupation; an empty distribution
        // gives null.
        if (CollectionUtils.isEmpty(accommodations))
            return null;

        Occupation occupation = new Occupation();
        for (int i=0; i< accommodations.size(); i++)
            occupation.addOccupation(accommodations.get(i).getOccupation());

        return occupation;
    }

    public void clearTariffs () {
        for (int i=0; i< accommodations.size(); i++)
            accommodations.get(i).clearTariffs();
    }

    /**
     * Once a cheapest restriction is known, resetting selects it in each accommodation instead of
     * each accommodation's own default.
     */
    public void resetSelectedTariff() {
        for (int i=0; i< accommodations.size(); i++)
            if (cheapestRestriction == null)
                accommodations.get(i).resetSelectedTariff();
            else
                accommodations.get(i).setSelectedTariff(cheapestRestriction);
    }

    public boolean hasTariffs() {
        // All or nothing: every accommodation must have tariffs, and an empty distribution has
        // none.
        if (isEmpty())
            return false;

        boolean hasTariffs = true;
        for (int i=0; i< accommodations.size(); i++)
            hasTariffs = hasTariffs && (accommodations.get(i).hasTariffs());

        return hasTariffs;
    }

    public void updateCheapestRestriction() {
        // Prices each common restriction by selecting it in every accommodation and reading
        // getPrice. Only a strictly lower price replaces the current best, so a tie keeps the
        // earlier restriction. Example: A costs 120 and B costs 95, so B is kept. The final reset
        // leaves the cheapest restriction selected.
        List<Restriction> tariffFlexibility = getTariffFlexibility();
        float minimum = Float.POSITIVE_INFINITY;

        //Cálculo del tarifario más barato
        cheapestRestriction = null;
        for (int i=0; i<tariffFlexibility.size(); i++) {
            Restriction currentRestriction = tariffFlexibility.get(i);
            setSelectedTariff(currentRestriction);
            float currentPrice = getPrice();
            if (currentPrice < minimum) {
                minimum = currentPrice;
                cheapestRestriction = currentRestriction;
            }
        }

        resetSelectedTariff();
    }

    public Restriction getCheapestRestriction() {
        return cheapestRestriction;
    }

    public float getMinimumPriceAmount() {
        // Returns +infinity when empty, so an empty distribution never looks cheapest.
        if (isEmpty())
            return Float.POSITIVE_INFINITY;

        // The distribution price is the cheapest.
        float priceAmount = 0;
        // For each accommodation, uses its tariff for the cheapest restriction when it has one,
        // and otherwise its own minimum price. Example: 40 + 55 gives 95.
        for (int i=0; i< accommodations.size(); i++) {
            if (cheapestRestriction != null && accommodations.get(i).getTariff(cheapestRestriction) != null)
                priceAmount = Math.min(Float.POSITIVE_INFINITY, priceAmount + accommodations.get(i).getTariff(cheapestRestriction).getPrice());
            else
                priceAmount = Math.min(Float.POSITIVE_INFINITY, priceAmount + accommodations.get(i).getMinimumPriceAmount());
        }

        return priceAmount;
    }

    @Override
    public float getPrice() {
        // Returns NaN when empty, so hasPrice reports false. Otherwise it sums each
        // accommodation's getPrice for the current selection.
        if (isEmpty())
            return Float.NaN;

        float priceAmount = 0;
        for (int i=0; i< accommodations.size(); i++)
            priceAmount = Math.min(Float.POSITIVE_INFINITY, priceAmount + accommodations.get(i).getPrice());

        return priceAmount;
    }

    @Override
    public boolean hasPrice() {
        return !Float.isNaN(getPrice());
    }

    public float getInsuranceBasePrice() {
        // Unlike getPrice, an empty distribution gives +infinity here.
        if (isEmpty())
            return Float.POSITIVE_INFINITY;

        float priceAmount = 0;
        for (int i=0; i< accommodations.size(); i++)
            priceAmount = Math.min(Float.POSITIVE_INFINITY, priceAmount + accommodations.get(i).getInsuranceBasePrice());

        return priceAmount;
    }

    public String getAccommodationCodes() {
        String accommodationCodes = "";
        String separator = "";

        // Joins codes with "+", so codes "A1" and "B2" give "A1+B2"; an empty distribution gives
        // "".
        for (int i=0; i< accommodations.size(); i++) {
            accommodationCodes += separator + accommodations.get(i).getCode();
            separator = "+";
        }

        return accommodationCodes;
    }

    public String getDescription() {
        // A seat distribution is described by its first accommodation only; other distributions
        // join all descriptions with " + ".
        if (isSeat()) {
            return !CollectionUtils.isEmpty(accommodations) ? accommodations.get(0).getDescription() : "";
        }

        String description = "";
        String separator = "";

        for (int i=0; i< accommodations.size(); i++) {
            description += separator + accommodations.get(i).getDescription();
            separator = " + ";
        }

        return description;
    }

    @Override
    public String getSupplementTitle() {
        return getDescription();
    }

    @Override
    public String getSupplementSubtitle() {
        return "";
    }

    @Override
    public int getSupplementIcon() {
        // An empty distribution is not a seat, so it gets the second drawable.
        if(isSeat()){
            return R.drawable.img_asiento_static;
        }else{
            return R.drawable.img_camarote_static;
        }

    }

    @Override
    public Valuable getSupplementValue() {

        // The anonymous value works out the minimum price on each call, not when it is created,
        // and always claims to have a price.
        return new Valuable(){

            public float getPrice() {
                return getMinimumPriceAmount();
            }

            public boolean hasPrice() {
                return true;
            }
        };
    }

    /**
     * Scans the list of accommodations within the <i>Distribution</i> and compiles the
     * only <i>Restrictions</i> that are common between them all.
     * @return A <i>List</i> of the restrictions in common between the accommodations that make up the Distribution.
     */
    public List<Restriction> getTariffFlexibility() {
        List<Restriction> restrictions = new ArrayList<Restriction>();

        //Get currentRestriction filter
        Tariff selectedTariff = getSelectedTariff();
        // Remembers the first restriction filter of the combined selected tariff, or null, so the
        // selection can be restored after the trial selections below.
        Restriction currentRestriction = selectedTariff == null || CollectionUtils.isEmpty(selectedTariff.getRestrictionFilters()) ? null : selectedTariff.getRestrictionFilters().get(0);

        if (!isEmpty()) {
            // Starts from the first accommodation's restrictions and narrows them with each later
            // one; an empty distribution yields an empty list.
            restrictions = getAccommodation(0).getTariffFlexibility();
            for (int i = 1; i < size(); i++)
                restrictions = CollectionUtils.getCommonItems(restrictions, getAccommodation(i).getTariffFlexibility());
        }

        //Calculate PriceIncrease
        Restriction restriction;
        // Each restriction's price increase is the price with it selected minus the minimum price,
        // for example 130 - 95 = 35. This writes into the Restriction objects themselves.
        float minimumPrice = getMinimumPriceAmount();
        for (int currentRestrictionIndex = 0; currentRestrictionIndex < restrictions.size(); currentRestrictionIndex++) {
            restriction = restrictions.get(currentRestrictionIndex);
            setSelectedTariff(restriction);
            restriction.setPriceIncrease(getPrice()-minimumPrice);
        }

        //Set currentRestriction filter
        setSelectedTariff(currentRestriction);

        return  restrictions;
    }

    /**
     * Joint version for two distributions: keeps only restrictions common to both and measures
     * each increase against the sum of both minimum prices, after trying each one in both
     * distributions. Increases set by the two single-distribution calls are overwritten. A null
     * argument gives an empty list.
     */
    public List<Restriction> getTariffFlexibility (Distribution distribution) {
        List<Restriction> jointRestrictions = new ArrayList<Restriction>();

        if (distribution != null) {
            jointRestrictions = CollectionUtils.getCommonItems(
                    getTariffFlexibility(),
                    distribution.getTariffFlexibility()
            );

            //Get currentRestriction filter
            Tariff selectedTariff = getSelectedTariff();
            Restriction currentRestriction = selectedTariff == null || CollectionUtils.isEmpty(selectedTariff.getRestrictionFilters()) ? null : selectedTariff.getRestrictionFilters().get(0);

            //Calculate PriceIncrease
            Restriction restriction;
            float minimumPrice = getMinimumPriceAmount() + distribution.getMinimumPriceAmount();
            for (int currentRestrictionIndex = 0; currentRestrictionIndex < jointRestrictions.size(); currentRestrictionIndex++) {
                restriction = jointRestrictions.get(currentRestrictionIndex);
                setSelectedTariff(restriction);
                distribution.setSelectedTariff(restriction);
                restriction.setPriceIncrease(getPrice() + distribution.getPrice() - minimumPrice);
            }

            //Set currentRestriction filter
            setSelectedTariff(currentRestriction);
            distribution.setSelectedTariff(currentRestriction);
        }

        return jointRestrictions;
    }

    public void setSelectedTariff (Restriction restriction) {
        for (int i=0; i< accommodations.size(); i++)
            accommodations.get(i).setSelectedTariff(restriction);
    }

    public void setSelectedTariff (int index) {
        for (int i=0; i< accommodations.size(); i++)
            accommodations.get(i).setSelectedTariff(index);
    }

    /**
     * Seat distributions are always compatible. Otherwise accommodations are compared by position,
     * and this distribution must not have more accommodations than the other; the other's extra
     * accommodations are not checked. The loop stops at the first mismatch.
     */
    private boolean isOccupationCompatible(Distribution distribution) {
        if (distribution == null)
            return false;

        if (isSeat() || distribution.isSeat())
            return true;

        boolean isCompatible = true;
        for(int i=0; isCompatible && i< accommodations.size(); i++)
            isCompatible = isCompatible && i < distribution.size() && getAccommodation(i).isOccupationCompatible(distribution.getAccommodation(i));

        return isCompatible;
    }

    /**
     * Needs at least one joint restriction and compatible occupations. The joint check also
     * rewrites the restrictions' price increases as a side effect.
     */
    public boolean isCompatible (Distribution distribution) {
        if (distribution == null)
            return false;

        return !(CollectionUtils.isEmpty(getTariffFlexibility(distribution))) && isOccupationCompatible(distribution);
    }

    public Tariff getSelectedTariff() {
        // Folds Tariff.combineTariffs over the accommodations, starting from null.
        Tariff selectedTariff = null;
        for (int i=0; i< accommodations.size(); i++)
            selectedTariff = Tariff.combineTariffs(selectedTariff, accommodations.get(i).getSelectedTariff());

        return selectedTariff;
    }

    public void distributeSeats (Occupation occupation) {
        if (occupation == null || CollectionUtils.isEmpty(accommodations))
            return;

        int remainingAdults = occupation.getPassengerCount(Passenger.Type.ADULT);
        int remainingMinors = occupation.getPassengerCount(Passenger.Type.CHILD);
        int seatIndex = 0;
        // The loop has no index bound, so the accommodations must be able to hold every passenger;
        // otherwise getAccommodation throws IndexOutOfBoundsException. Example: 5 adults and 2
        // children give 2 children and 2 adults to the first accommodation, then 3 adults to the
        // second.
        while (remainingAdults > 0 || remainingMinors > 0) {
            Occupation accommodationOccupation = getAccommodation(seatIndex).getOccupation();
            // Occupy the seat totally
            accommodationOccupation.setPassengerCount(Passenger.Type.CHILD, Math.min(remainingMinors, 3));
            accommodationOccupation.setPassengerCount(Passenger.Type.ADULT, Math.min(remainingAdults, ACCOMMODATION_MAX_SEATS - accommodationOccupation.getPassengerCount(Passenger.Type.CHILD)));

            remainingAdults = remainingAdults - accommodationOccupation.getPassengerCount(Passenger.Type.ADULT);
            remainingMinors = remainingMinors - accommodationOccupation.getPassengerCount(Passenger.Type.CHILD);
            seatIndex++;
        }
    }

    public void distributeBabies (int numberOfBabies) {
        if (numberOfBabies <= 0 || CollectionUtils.isEmpty(accommodations))
            return;

        int seatIndex = 0;
        int remainingBabies = numberOfBabies;
        // Each accommodation takes babies up to its own baby limit, and babies left over after the
        // last accommodation are not placed. Example: limits of 1 and 3 babies over 2
        // accommodations give 1, 1, and one left unplaced.
        while (remainingBabies > 0 && seatIndex < size()) {
            Occupation accommodationOccupation = getAccommodation(seatIndex).getOccupation();
            accommodationOccupation.setPassengerCount(Passenger.Type.BABY, Math.min(remainingBabies, accommodationOccupation.getPassengerLimit(Passenger.Type.BABY)));

            remainingBabies = remainingBabies - accommodationOccupation.getPassengerCount(Passenger.Type.BABY);
            seatIndex++;
        }
    }

    public void distributeVehicles (List<Vehicle> vehicles) {
        if (CollectionUtils.isEmpty(vehicles) || CollectionUtils.isEmpty(accommodations))
            return;

        // The first vehicle always goes to the first accommodation. A second vehicle stays there
        // when that accommodation has more than one adult or the vehicle is a trailer. Otherwise
        // it moves to the second accommodation, or stays unassigned if there is none. Beyond two
        // vehicles, only the first is placed.
        getAccommodation(0).getOccupation().getPassage().addVehicle(vehicles.get(0));
        if (vehicles.size() == 2) {
            Vehicle secondVehicle = vehicles.get(1);
            if (getAccommodation(0).getOccupation().getPassengerCount(Passenger.Type.ADULT) > 1)
                getAccommodation(0).getOccupation().getPassage().addVehicle(secondVehicle);
            else if (secondVehicle.getCategory().isTrailer())
                getAccommodation(0).getOccupation().getPassage().addVehicle(secondVehicle);
            else if (size() > 1)
                getAccommodation(1).getOccupation().getPassage().addVehicle(secondVehicle);
        }

        return;
    }

    public void distributePets (int numberOfCages, int numberOfPetCarriers) {
        if ((numberOfCages <= 0 && numberOfPetCarriers <= 0) || CollectionUtils.isEmpty(accommodations))
            return;

        int seatIndex = 0;
        int remainingCarriers = numberOfPetCarriers;

        // All cages go to the first accommodation. Pet carriers are spread by each accommodation's
        // passenger seat count: seat counts of 2 and 2 with 3 carriers give 2 and 1.
        getAccommodation(0).getOccupation().setPetCount(PetInfo.Type.CAGE, numberOfCages);

        while (remainingCarriers > 0 && seatIndex < size()) {
            Occupation accommodationOccupation = getAccommodation(seatIndex).getOccupation();
            accommodationOccupation.setPetCount(PetInfo.Type.PET_CARRIER, Math.min(remainingCarriers, accommodationOccupation.getPassengerSeatCount()));

            remainingCarriers = remainingCarriers - accommodationOccupation.getPetCount(PetInfo.Type.PET_CARRIER);
            seatIndex++;
        }
    }

    public void distributePassage (Occupation occupation) {
        // Counts of passengers already handed out, per type, used as offsets into the source
        // lists. Example: adults A to E with counts 2 and 3 give A, B to the first accommodation
        // and C, D, E to the second.
        Map<Passenger.Type, Integer> passengers = new HashMap<Passenger.Type, Integer>();
        passengers.put(Passenger.Type.ADULT, 0);
        passengers.put(Passenger.Type.CHILD, 0);
        passengers.put(Passenger.Type.BABY, 0);

        for (int i=0; i<size(); i++) {
            Occupation accommodationOccupation = getAccommodation(i).getOccupation();
            accommodationOccupation.setContactPerson(occupation.getContactPerson());
            // Clearing first lets repeated calls rebuild each passage instead of adding to it. The
            // counts must already be set and must not exceed the source passenger lists.
            accommodationOccupation.getPassage().clearPassengers();
            for (Passenger.Type type : Passenger.Type.values()) {
                List<Passenger> passageList = occupation.getPassage().getPassengers(type);
                for (int typeIndex=0; typeIndex<accommodationOccupation.getPassengerCount(type); typeIndex++)
                    accommodationOccupation.getPassage().addPassenger(passageList.get(passengers.get(type) + typeIndex));
                passengers.put(type, passengers.get(type) + accommodationOccupation.getPassengerCount(type));
            }
        }
    }

}
