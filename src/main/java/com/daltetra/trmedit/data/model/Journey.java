/*
 * Models one journey on a route, with its schedule, ship, passenger occupation, the distributions
 * of accommodations offered for it and optional groups of ancillaries. Instances come from the
 * no-arg constructor, from a logic JSON object through the two-argument constructor, or from
 * fromJSONSimulate, which also builds one Distribution of Accommodations, each with its own
 * Occupation. Route, schedule and ship make up identity for equals and hashCode, and ordering is
 * by schedule and then route. The price adds the selected distribution's price to the selected
 * ancillaries, each scaled by the passenger seat count and rounded to cents. getSupplements turns
 * distributions and ancillaries into named supplement groups.
 */
package com.daltetra.trmedit.data.model;

import com.daltetra.trmedit.data.database.CommonDataLoader;
import com.daltetra.trmedit.data.database.JourneyLoader;
import com.daltetra.trmedit.utils.CollectionUtils;
import com.daltetra.trmedit.utils.JSONUtils;
import com.daltetra.trmedit.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class describing a Journey.
 */
public class Journey
    implements Serializable, Valuable, Comparable<Journey> {

  private static final long serialVersionUID = -4883837952253256549L;

  public static final String SUPPLEMENT_DISTRIBUTION = "ACCOMMODATION";

  /**
   * Ancillary groups keyed by type code. This stays null until setAncillaries is called, so the
   * methods that iterate it check for null first.
   */
  private Map<String, Group<Ancillary>> ancillaries;
  private String                        code;
  private String                        details;
  private Occupation                    occupation;
  private Route                         route;
  private Schedule                      schedule;
  /**
   * Set from numPetsField in updateOccupation. Any value above zero makes hasCagesAvailable true.
   */
  private int                           cagesLimit;
  private Ship                          ship;
  private int                           stopOvers;

  /**
   * Offered distributions plus a selected position. sortDistributions reorders this group in
   * place, which changes which item get(0) returns.
   */
  private Group<Distribution>   distributions;

  /**
   * Only this constructor creates an empty Occupation. A Journey built by the JSON constructor
   * needs setOccupation before its ancillaries are priced, because getAncillariesPriceAmount reads
   * the seat count from it.
   */
  public Journey() {
    distributions = new Group<>();
    occupation = new Occupation();
  }

  /**
   * Reads the "...Field" keys of logic. The four date and time objects are required, since
   * getJSONObject throws JSONException when one is absent. Unlike the no-arg constructor,
   * occupation stays null here.
   */
  public Journey(JSONObject jsonObject, JSONObject logic) throws
          JSONException {
    distributions = new Group<>();
    // optString returns an empty string for a missing key, so the route lookup receives "" rather
    // than null.
    setRoute(JourneyLoader.getRoute(logic.optString("fromField"),
            logic.optString("toField")));

    // A missing key falls back to "0". Non-numeric text makes Integer.valueOf throw
    // NumberFormatException.
    setStopOvers(Integer.valueOf(logic.optString("stopsoversField", "0")));

    JSONObject outwardDate = logic.getJSONObject("outwardDateField");
    JSONObject outwardTime = logic.getJSONObject("outwardTimeField");
    JSONObject arriveDate = logic.getJSONObject("arriveDateField");
    JSONObject arriveTime = logic.getJSONObject("arriveTimeField");

    // Each date object is merged with its matching time object into the departure and arrival
    // instants that go into Schedule.
    Date outwardDateJSON = JSONUtils.jsonToDate(outwardDate, outwardTime);
    Date arriveDateJSON = JSONUtils.jsonToDate(arriveDate, arriveTime);

    setSchedule(new Schedule(outwardDateJSON, arriveDateJSON));

    setShip(CommonDataLoader.getShip(logic.optString("shipCodeField")));
  }

  /**
   * Reads keys without the Field suffix. Missing dates fall back to epoch zero instead of failing.
   * Every entry of the accommodations array goes into one Distribution, which becomes the
   * journey's only distribution. The journey-level occupation stays the empty one from the no-arg
   * constructor; passengers, vehicles and pets are stored in each accommodation's own Occupation.
   */
  public static Journey fromJSONSimulate (JSONObject jsonObject)
          throws JSONException {
    Journey journey = new Journey();
    Route route = JourneyLoader.getRoute(jsonObject.optString("from"),
            jsonObject.optString("to"));
    journey.setRoute(route);

    Date outwardDateJSON;
    // Epoch-zero fallback used when outwardDate is absent. In that case outwardTime is read but
    // ignored.
    Date outwardDate = new Date(0);
    JSONObject outwardJson = jsonObject.optJSONObject("outwardDate");
    JSONObject outwardTime = jsonObject.optJSONObject("outwardTime");
    JSONObject arriveJson = jsonObject.optJSONObject("arriveDate");
    JSONObject arriveTime = jsonObject.optJSONObject("arriveTime");

    if ( outwardJson != null ) {
      outwardDateJSON = JSONUtils.jsonToDateNoField (outwardJson, outwardTime);
    } else {
      outwardDateJSON = outwardDate;
    }

    Date arriveDate = new Date(0);
    Date arriveDateJSON;
    if (arriveJson != null) {
      arriveDateJSON = JSONUtils.jsonToDateNoField(arriveJson, arriveTime);
    } else {
      arriveDateJSON = arriveDate;
    }

    journey.setSchedule(new Schedule(outwardDateJSON, arriveDateJSON));

    journey.setShip(CommonDataLoader.getShip(jsonObject.optString("shipCode")));
    Distribution distribution = new Distribution();

    JSONArray jsonAccommodations =
            jsonObject.optJSONArray("accommodations");
    if (jsonAccommodations != null) {
      for (int i = 0; i < jsonAccommodations.length(); i++) {
        // optJSONObject yields null for an element that is not an object, so every array entry
        // must be an object for the reads below to work.
        JSONObject accommodation = jsonAccommodations.optJSONObject(i);
        String codeAccommodation = accommodation.optString("code");
        String useAccommodation = accommodation.optString("use");
        String categoryAccommodation =
                accommodation.optString("category");

        Accommodation acc = new Accommodation();
        acc.setCategory(categoryAccommodation);
        // The profile is fixed to "G" and the type reuses the code value. setCode receives the
        // same four parts, and its combined code is the key used to look up the description.
        acc.setProfile("G");
        acc.setType(codeAccommodation);
        acc.setUse(useAccommodation);
        acc.setCode(codeAccommodation, useAccommodation, categoryAccommodation, "G");
        acc.setDescription(CommonDataLoader.getAccommodationName(acc.getCode()));

        Occupation occupation = new Occupation();

        JSONArray passengersJson =
                accommodation.optJSONArray("passengers");

        if (passengersJson != null) {

          for (int j = 0; j < passengersJson.length(); j++) {
            JSONObject jsonPassenger = passengersJson.optJSONObject(j);

            // Passenger type limits are recomputed from this route before each Passenger is
            // created.
            Passenger.Type.updateLimits(route);
            Passenger passenger = new Passenger();

            passenger.setName(jsonPassenger.optString("firstName", ""));
            passenger.setFirstSurname(jsonPassenger.optString("lastName1", ""));
            passenger.setSecondSurname(jsonPassenger.optString("lastName2", ""));
            // With the "" default, a missing lastName2 counts as empty and marks the passenger as
            // having only a first name.
            passenger.setHasOnlyFirstName(StringUtils.isEmpty(passenger.getSecondSurname()));

            IDCard identificationCard = new IDCard();
            // A missing docType defaults to "D", which both IDCard.checkDNI and isResident accept.
            identificationCard.setDocumentType(jsonPassenger.optString("docType", "D"));
            identificationCard.setReferenceNumber(jsonPassenger.optString("docNumber", ""));
            identificationCard.setExpirationDate(JSONUtils.getDate(jsonPassenger.optJSONObject("docEndDate"),
                    null));
            passenger.setIdentificationCard(identificationCard);

            passenger.setGender(jsonPassenger.optString("gender", "V"));

            Date birthDateJSON;
            JSONObject birthDate = jsonPassenger.optJSONObject("birthDate");
            birthDateJSON = JSONUtils.getDate(birthDate, null);
            passenger.setBirthDate(birthDateJSON);
            passenger.setNationality(jsonPassenger.optString("nationality", ""));
            passenger.setMunicipality(jsonPassenger.optString("city", ""));

            // Only passengers with a non-empty city get the route's zone as their resident zone.
            if (!StringUtils.isEmpty(passenger.getMunicipality())) {
              passenger.setResidentZone(route.getZone());
            }

            passenger.setExtendedFamilyDocument(jsonPassenger.optString("familyDocNumber", ""));
            // The advantage flag follows from whether a family document number is present; a
            // missing key gives "" and therefore false.
            passenger.setHasExtendedFamilyAdvantage(!StringUtils.isEmpty(passenger.getExtendedFamilyDocument()));

            occupation.getPassage().addPassenger(passenger);

          }
        }


        // Passenger counts come from the numeric totals, not from the size of the passengers
        // array, so the two can differ. getJSONObject and getInt throw JSONException if
        // occupation, passengers or a count key is missing.
        occupation.setPassengerCount(Passenger.Type.ADULT,
                accommodation.getJSONObject("occupation").getJSONObject("passengers").getInt("numAdults"));

        occupation.setPassengerCount(Passenger.Type.CHILD,
                accommodation.getJSONObject("occupation").getJSONObject("passengers").getInt("numChildren"));

        occupation.setPassengerCount(Passenger.Type.BABY,
                accommodation.getJSONObject("occupation").getJSONObject("passengers").getInt("numBabies"));

        JSONArray vehiclesJson =
                accommodation.optJSONArray("vehicles");

        if (vehiclesJson != null) {
          for (int k = 0; k < vehiclesJson.length(); k++) {
            JSONObject jsonId = vehiclesJson.optJSONObject(k);
            // Vehicles here are read with getVehicleSimulateJSON, while the Field-suffixed readers
            // below use getVehicle.
            occupation.getPassage().addVehicle(JSONUtils.getVehicleSimulateJSON(jsonId));
          }
        }

        // optInt gives 0 for a missing count, but the petsTransportType object itself must be
        // present.
        occupation.setPetCount(PetInfo.Type.CAGE,
                accommodation.optJSONObject("petsTransportType").optInt("numCages"));

        occupation.setPetCount(PetInfo.Type.PET_CARRIER,
                accommodation.optJSONObject("petsTransportType").optInt("numCarriers"));

        acc.setOccupation(occupation);
        distribution.addAccommodation(acc);

      }
    }
    // The distribution is added even when no accommodations were read, so after this call the
    // group holds at least one item.
    journey.addDistribution(distribution);


    return journey;
  }

  /**
   * Replaces all distributions with one built from Field-suffixed keys. Unlike fromJSONSimulate,
   * each accommodation yields exactly one passenger, read from a passengersField object rather
   * than an array. Passenger counts are recomputed from the Passage by type instead of being read
   * as totals.
   */
  private void updateDistribution(JSONObject jsonObject) {

    // A new group drops earlier distributions and any selection.
    distributions = new Group<>();
    Distribution distribution = new Distribution();

    JSONArray jsonAccommodations =
            jsonObject.optJSONArray("accommodationsField");

    if (jsonAccommodations != null) {
      for (int i = 0; i < jsonAccommodations.length(); i++) {
        JSONObject accommodation = jsonAccommodations.optJSONObject(i);
        String codeAccommodation = accommodation.optString( "codeField");
        String useAccommodation = accommodation.optString( "useField");
        String categoryAccommodation =
                accommodation.optString("categoryField");

        Accommodation acc = new Accommodation();
        acc.setCategory(categoryAccommodation);
        acc.setProfile("G");
        acc.setType(codeAccommodation);
        acc.setUse(useAccommodation);
        acc.setCode(codeAccommodation, useAccommodation, categoryAccommodation, "G");
        acc.setDescription(CommonDataLoader.getAccommodationName(acc.getCode()));

        Occupation occupation = new Occupation();
        JSONObject jsonObj = accommodation.optJSONObject("occupationField");
        JSONObject jsonPassenger = jsonObj.optJSONObject("passengersField");

        Passenger.Type.updateLimits(getRoute());
        Passenger passenger = new Passenger();

        passenger.setName(jsonPassenger.optString("firstNameField", ""));
        passenger.setFirstSurname(jsonPassenger.optString("lastName1Field", ""));
        passenger.setSecondSurname(jsonPassenger.optString("lastName2Field", ""));
        passenger.setHasOnlyFirstName(StringUtils.isEmpty(passenger.getSecondSurname()));
        Date birthDateJSON;
        JSONObject birthDate = jsonPassenger.optJSONObject("birthDateField");
        birthDateJSON = JSONUtils.getDate(birthDate, null);
        passenger.setBirthDate(birthDateJSON);

        occupation.getPassage().addPassenger(passenger);

        // Each type's count is the size of the Passage list for that type, so the counts match the
        // passengers actually added.
        for (Passenger.Type passengerType : Passenger.Type.values()) {
          int quantity = occupation.getPassage().getPassengers(passengerType).size();
          occupation.setPassengerCount(passengerType, quantity);
        }


        JSONArray vehiclesJson =
                accommodation.optJSONArray("vehiclesField");

        // vehiclesField must be present, because its length is read with no null check.
        for (int k = 0; k < vehiclesJson.length(); k++) {
          JSONObject jsonId = vehiclesJson.optJSONObject(k);
          occupation.getPassage().addVehicle(JSONUtils.getVehicle(jsonId));
        }

        occupation.setPetCount(PetInfo.Type.CAGE,
                accommodation.optJSONObject("petsTransportTypeField").optInt("numCagesField"));
        occupation.setPetCount(PetInfo.Type.PET_CARRIER,
                accommodation.optJSONObject("petsTransportTypeField").optInt("numCarriersField"));

        acc.setOccupation(occupation);
        distribution.addAccommodation(acc);
      }
    }
    addDistribution(distribution);
  }

  /**
   * Splits ancillaries by ticket. Tickets whose couponTypeField is "I" go into one map and all
   * others into a second; each map is keyed by ticket number and holds that ticket's Ancillary
   * list.
   */
  private void updateAncillaries(JSONObject jsonObject) {
    Map<String, List<Ancillary>> ancillaries = new HashMap<>();
    Map<String, List<Ancillary>> uniqueAncillaries = new HashMap<>();

    JSONObject ancilJson = jsonObject.optJSONObject("ancillaries");

    // Parsing runs only when the ancillaries object exists and its errorField reports code 0. Once
    // ancilJson exists, errorField must exist too.
    if ( ancilJson != null && ancilJson.optJSONObject("errorField").optInt("errorCode") == 0 ) {
      JSONArray jsonTickets =
              ancilJson.optJSONArray("infoSaleTicketsField");

      if (jsonTickets != null) {
        for (int i = 0; i < jsonTickets.length(); i++) {
          JSONObject jsonTicket = jsonTickets.optJSONObject(i);
          String isAlreadyIssued =
                  jsonTicket.optString("couponTypeField");
          Map<String, List<Ancillary>> hashAncillaries = null;
          if (isAlreadyIssued.equals("I")) {
            hashAncillaries = ancillaries;
          } else {
            hashAncillaries = uniqueAncillaries;
          }
          String ticketNumber = jsonTicket.optString("ticketNumberField");
          List<Ancillary> spread =
                  new ArrayList<>();
          JSONArray jsonAncillaries =
                  jsonTicket.optJSONArray("infoSaleAncillariesField");

          if (jsonAncillaries != null) {
            for (int j = 0; j < jsonAncillaries.length(); j++) {
              JSONObject jsonAncillary = jsonAncillaries.optJSONObject(j);
              Ancillary ancillary = new Ancillary();
              ancillary.setCode(jsonAncillary.optString("ancillaryCodeField"));
              // The description is filled from the same code field as the code.
              ancillary.setDescription(jsonAncillary.optString("ancillaryCodeField"));
              ancillary.setGroupCode(jsonAncillary.optString("ancillaryGroupCodeField"));
              spread.add(ancillary);
            }

          }

          // A repeated ticket number replaces the earlier list in the same map.
          hashAncillaries.put(ticketNumber, spread);

        }

      }
    }
  }


  /**
   * Builds a new Occupation from a passenger confirmation object, sets cagesLimit and then
   * replaces the current occupation. passengersField, vehiclesField, petsTransportTypeField and
   * occupationField must all be present.
   */
  private void updateOccupation(JSONObject passengersAddConfirmationJSON) {
    Occupation occupation = new Occupation();
    JSONArray jsonPassengers =
            passengersAddConfirmationJSON.optJSONArray("passengersField");

    for (int j = 0; j < jsonPassengers.length(); j++) {
      JSONObject jsonPassenger = jsonPassengers.optJSONObject(j);

      Passenger.Type.updateLimits(getRoute());
      Passenger passenger = new Passenger();

      passenger.setName(jsonPassenger.optString("firstNameField", ""));
      passenger.setFirstSurname(jsonPassenger.optString("lastName1Field", ""));
      passenger.setSecondSurname(jsonPassenger.optString("lastName2Field", ""));
      passenger.setHasOnlyFirstName(StringUtils.isEmpty(passenger.getSecondSurname()));
      Date birthDateJSON;
      JSONObject birthDate = jsonPassenger.optJSONObject("birthDateField");
      birthDateJSON = JSONUtils.getDate(birthDate, null);
      passenger.setBirthDate(birthDateJSON);

      occupation.getPassage().addPassenger(passenger);

    }

    // Counts per type are taken from the passengers just added, not from totals in the input.
    for (Passenger.Type passengerType : Passenger.Type.values()) {
      int quantity = occupation.getPassage().getPassengers(passengerType).size();
      occupation.setPassengerCount(passengerType, quantity);
    }

    JSONArray jsonVehicles =
            passengersAddConfirmationJSON.optJSONArray("vehiclesField");
    for (int k = 0; k < jsonVehicles.length(); k++) {
      JSONObject jsonId = jsonVehicles.optJSONObject(k);
      occupation.getPassage().addVehicle(JSONUtils.getVehicle(jsonId));
    }

    occupation.setPetCount(PetInfo.Type.CAGE,
            passengersAddConfirmationJSON.optJSONObject("petsTransportTypeField").optInt("numCagesField"));
    occupation.setPetCount(PetInfo.Type.PET_CARRIER,
            passengersAddConfirmationJSON.optJSONObject("petsTransportTypeField").optInt("numCarriersField"));

    // numPetsField arrives as text, and Integer.parseInt throws NumberFormatException if it is
    // empty or non-numeric. Because this runs before setOccupation, a failure here leaves the
    // previous occupation in place.
    setCagesLimit(Integer.parseInt(passengersAddConfirmationJSON.
            optJSONObject("occupationField").optString("numPetsField")));

    setOccupation(occupation);
  }

  public Route getRoute() {
    return route;
  }

  public void setRoute(Route route) {
    this.route = route;
  }

  public boolean hasRoute() {
    return route != null;
  }

  public String getZone() {
    // Without a route the zone is the empty string.
    return hasRoute() ? getRoute().getZone() : "";
  }

  public Schedule getSchedule() {
    return schedule;
  }

  public void setSchedule(Schedule schedule) {
    this.schedule = schedule;
  }

  public boolean hasSchedule() {
    return schedule != null;
  }

  public boolean hasExpired() {
    // A journey without a schedule counts as expired.
    return schedule == null || schedule.hasExpired();
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public Ship getShip() {
    return ship;
  }

  public void setShip(Ship ship) {
    this.ship = ship;
  }

  public void addDistribution(Distribution distribution) {
    distributions.add(distribution);
  }

  public Distribution getSelectedDistribution() {
    return distributions.getSelectedItem();
  }

  public void setSelectedDistribution(Distribution distribution) {
    // The previously selected distribution's tariff is reset before the selection moves, so a
    // distribution must already be selected.
    getSelectedDistribution().resetSelectedTariff();
    distributions.setSelectedItem(distribution);
  }

  public void setSelectedDistribution(int position) {
    // Unlike the overload above, selecting by position does not reset the old selection's tariff.
    distributions.setSelectedPosition(position);
  }

  /**
   * Linear search by exact accommodation-code string. Empty or null codes return null without
   * scanning, and when codes repeat the first match wins.
   */
  public Distribution getDistribution(String accomodationCodes) {
    if(StringUtils.isEmpty(accomodationCodes)) return null;
    if (distributions == null) return null;
    for (int i = 0; i < distributions.size(); i++)
      if (accomodationCodes.equals(distributions.get(i).getAccommodationCodes()))
        return distributions.get(i);
    return null;
  }

  public Group<Distribution> getDistributionsGroup() {
    return distributions;
  }

  public List<Distribution> getDistributions() {
    return distributions.getItems();
  }

  public boolean hasDistributions() {
    return !CollectionUtils.isEmpty(distributions);
  }

  public void sortDistributions() {
    // Sorts the backing list in place by ascending minimum price. Float.compare places NaN after
    // every other value.
    Collections.sort(distributions.getItems(), new Comparator<Distribution>() {
      @Override
      public int compare(Distribution d1, Distribution d2) {
        return Float.compare(d1.getMinimumPriceAmount(), d2.getMinimumPriceAmount());
      }
    });
  }

  public Occupation getOccupation() {
    return occupation;
  }

  public void setOccupation(Occupation occupation) {
    this.occupation = occupation;
  }

  public void setSelectedAncillary(String ancillaryTypeCode, Ancillary selectedAncillary) {
    if ( ancillaries != null ) {
      Group<Ancillary> group = ancillaries.get( ancillaryTypeCode );
      if ( group != null ) {
        group.setSelectedItem( selectedAncillary );
      }
    }
  }

  public void setAncillaries(Map<String,Group<Ancillary>> ancillaries){
    this.ancillaries = ancillaries;
  }

  public Map<String,Group<Ancillary>> getAncillaries(){
    return ancillaries;
  }

  public List<String> getAncillaryGroups() {
    // Returns a new list, so callers may change it. Its order follows the map's key iteration
    // order.
    List<String> groups = new ArrayList<>();
    if ( ancillaries != null ) {
      if ( ancillaries.keySet() != null ) {
        groups.addAll(ancillaries.keySet());
      }
    }
    return groups;
  }

  public List<Ancillary> getSelectedAncillaries() {
    List<Ancillary> selected = new ArrayList<>();
    if ( ancillaries != null ) {
      Group<Ancillary> groupAncillary;
      for (String ancillariesName : ancillaries.keySet()) {
        groupAncillary = ancillaries.get( ancillariesName );
        // Only positions above 0 count, so an item at position 0 or an unset negative position is
        // never returned. For example, groups at positions 0, 2 and 1 give two ancillaries.
        if ( groupAncillary.getSelectedPosition() > 0 ) {
          selected.add(groupAncillary.getSelectedItem() );
        }
      }
    }
    return selected;
  }

  public Map<String,Group<Supplement>> getSupplements(){
    Map<String,Group<Supplement>> supplements = new HashMap<>();

    // Junto en un grupo de suplementos las distribuciones con tarifas de precio mínimo creciente
    Group<Supplement> accommodationSupplementGroup = new Group<>();
    // The result depends on the current order of distributions. For example, minimum prices 50,
    // 40, 60, 60, 70 keep 50, 60 and 70, because a value is kept only when it is strictly above
    // the last one kept.
    Distribution lastAdded = null;
    for ( int i = 0; i < distributions.size(); i++ ) {
      Distribution newDistribution = distributions.get(i);
      if (newDistribution.hasTariffs() && (lastAdded == null
              || newDistribution.getMinimumPriceAmount() > lastAdded.getMinimumPriceAmount())){
        accommodationSupplementGroup.add(newDistribution);
        lastAdded = newDistribution;
      }
    }
    // Position 0 is selected by default in this group and in each ancillary group below.
    accommodationSupplementGroup.setSelectedPosition(0);
    accommodationSupplementGroup.setName(SUPPLEMENT_DISTRIBUTION);
    supplements.put(SUPPLEMENT_DISTRIBUTION, accommodationSupplementGroup);

    //Creo un grupo de suplementos para cada tipo de ancillary
    if ( ancillaries != null ) {
      for ( String ancillaryTypeCode : ancillaries.keySet()) {
        Group<Supplement> ancillarySupplementGroup = new Group<>();
        Group<Ancillary> ancillaryGroup = ancillaries.get(ancillaryTypeCode);
        for ( int i = 0; i < ancillaryGroup.size(); i++ ) {
          // Each Ancillary is cast to Supplement, which only succeeds when the ancillaries are
          // Supplements.
          ancillarySupplementGroup.add( (Supplement)ancillaryGroup.get(i) );
        }
        ancillarySupplementGroup.setSelectedPosition(0);
        ancillarySupplementGroup.setName(ancillaryTypeCode);
        supplements.put(ancillaryTypeCode, ancillarySupplementGroup);
      }
    }

    return supplements;
  }

  public int getStopOvers() {
    return stopOvers;
  }

  public void setStopOvers(int stopOvers) {
    this.stopOvers = stopOvers;
  }

  public boolean before(Journey journey) {
    // Compares departures only. The result is false when this schedule or the other journey is
    // null, and the other journey must have a schedule.
    return schedule != null && journey != null &&
        schedule.getDeparture().before(journey.getSchedule().getDeparture());
  }

  public boolean after(Journey journey) {
    return schedule != null && journey != null &&
        schedule.getDeparture().after(journey.getSchedule().getDeparture());
  }

  public long getDuration() {
    // Without a schedule the result is Long.MAX_VALUE. Otherwise the route must be set; for
    // example, a 7,200,000 ms schedule with a GMT difference of -1 gives 3,600,000.
    if (schedule == null) return Long.MAX_VALUE;
    // GMT difference is in hours
    return schedule.getDuration() + route.getGMTDifference() * 3600000;
  }

  public String getDetails() {
    return details;
  }

  public void setDetails(String details) {
    this.details = details;
    // The literal text "null" becomes a real null. The argument itself must be non-null, because
    // equals is called on it.
    if(details.equals("null")) this.details = null;
  }

  public int getCagesLimit() {
    return cagesLimit;
  }

  public void setCagesLimit(int cagesLimit) {
    this.cagesLimit = cagesLimit;
  }

  public boolean hasCagesAvailable() {
    return cagesLimit > 0;
  }

  public float getAncillariesPriceAmount(){
    float amount=0;
    List<Ancillary> selectedAncillaries = getSelectedAncillaries();
    for (Ancillary a : selectedAncillaries){
      // Each selected ancillary's price times the seat count is rounded to cents, then the running
      // total is rounded again. For example, price 12.345 with 2 seats gives 2469 / 100 = 24.69.
      amount = (float) Math.round((amount + (float) Math.round(a.getPrice()*occupation.getPassengerSeatCount()*100)/100)*100) /100;
    }
    return amount;
  }

  @Override
  public float getPrice() {
    if (distributions!=null && distributions.getSelectedItem()!=null
            && distributions.getSelectedItem().hasPrice()){
      // The result is NaN unless a selected distribution has a price. Otherwise the sum is rounded
      // to cents; for example, 100.0 plus 24.69 gives 124.69.
      return (float) Math.round((distributions.getSelectedItem().getPrice() + getAncillariesPriceAmount())* 100) / 100;
    } else return Float.NaN;
  }

  @Override
  public boolean hasPrice() {
    // A NaN price fails the greater-than-zero test, so only finite positive prices count. getPrice
    // is recomputed for each test.
    return getPrice()!= Float.NaN && getPrice()>0 && getPrice()<Float.POSITIVE_INFINITY;
  }

  public void clearPrice(){
    if (distributions!=null){
      for (int i=0; i<distributions.size(); i++){
        distributions.get(i).clearTariffs();
      }
      // Unlike clearTariffs, this also drops the selection by setting the position to -1.
      distributions.setSelectedPosition(-1);
    }
  }

  public void clearTariffs(){
    if (distributions!=null){
      for (int i=0; i<distributions.size(); i++){
        distributions.get(i).clearTariffs();
      }
    }
  }

  public float getMinimumPriceAmount() {
    // As a side effect, sorts the distributions in place before reading the first one. The group
    // must not be empty.
    sortDistributions();
    return distributions.get(0).getMinimumPriceAmount();
  }

  @Override
  public boolean equals(Object object) {
    if (object == null) return false;
    boolean equals = false;
    if (object instanceof Journey) {
      Journey journey = (Journey) object;
      // Uses the same three fields as hashCode. route, schedule and ship must be set on this
      // instance.
      if (route.equals(journey.route) && schedule.equals(journey.schedule) &&
          ship.equals(journey.ship)) {
        equals = true;
      }
    }
    return equals;
  }

  @Override
  public int hashCode() {
    return Objects.hash(route, schedule, ship);
  }

  @Override
  public int compareTo(Journey journey) {
    if (journey==null) return Integer.MIN_VALUE;
    int scheduleDifference = schedule.compareTo(journey.schedule);
    // Journeys with the same schedule fall back to route order.
    if (scheduleDifference==0) return route.compareTo(journey.route);
    return scheduleDifference;
  }

  public enum Direction {
    OUTWARD, RETURN;

    public static Direction getDirection(int ordinal) {
      // Any ordinal other than 1, including values out of range, maps to OUTWARD.
      return ordinal == 1 ? RETURN : OUTWARD;
    }

    public static Direction getDirection(String direction) {
      // Only the exact text "RETURN" maps to RETURN; anything else, lowercase included, gives
      // OUTWARD. direction must be non-null.
      return !direction.equals(RETURN.toString()) ? OUTWARD : RETURN;
    }

    public Direction getOpposite(){
      return this == OUTWARD ? RETURN : OUTWARD;
    }
  }

}
