/*
 * Turns the booking model into org.json request payloads and reads service JSON back into model
 * objects. The booking-level builders emit one element for the outward journey and a second only
 * when a return journey exists. Each journey element wraps getJourneyInfoJSON with accommodation
 * data, and each accommodation element starts from getAccommodationInfoJSON and adds the
 * occupation, vehicle, passenger, contact or pet parts that its request kind needs. Most builders
 * catch JSONException and NullPointerException and return null, so a failing nested part shows up
 * as a missing or null piece of the tree rather than an exception. The readers accept two key
 * styles: "...Field"-suffixed keys, and the plain keys that the writers here produce.
 */
package com.daltetra.trmedit.utils;

import com.daltetra.trmedit.comm.suppliers.CommonDataSupplier;
import com.daltetra.trmedit.data.database.CommonDataLoader;
import com.daltetra.trmedit.data.model.Accommodation;
import com.daltetra.trmedit.data.model.Advantage;
import com.daltetra.trmedit.data.model.Booking;
import com.daltetra.trmedit.data.model.BookingSearch;
import com.daltetra.trmedit.data.model.ContactPerson;
import com.daltetra.trmedit.data.model.Distribution;
import com.daltetra.trmedit.data.model.Group;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.data.model.Occupation;
import com.daltetra.trmedit.data.model.Order;
import com.daltetra.trmedit.data.model.Passenger;
import com.daltetra.trmedit.data.model.PetInfo;
import com.daltetra.trmedit.data.model.PromotionCode;
import com.daltetra.trmedit.data.model.Tariff;
import com.daltetra.trmedit.data.model.Vehicle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and no state, so its methods can be called in any order from any
 * caller.
 */
public class JSONUtils {

	// Restriction filter codes sent to the service
	public static JSONArray restrictionFilters() {
		// A new array is built on each call, so a caller can append to the result without changing
		// what later callers get. The codes are sent as strings, not numbers.
		JSONArray list = new JSONArray();

		list.put("0");
		list.put("1");
		list.put("2");
		list.put("5");
		list.put("18");
		list.put("19");

		return list;
	}

	/**
	 * Gives total passengers per type, vehicles per kind and the total pet count. The cage and
	 * carrier split is added by callers that need it. A null occupation throws inside the try and
	 * gives null.
	 */
	private static JSONObject getOccupationInfoJSON(Occupation occupation) {

		try {
			JSONObject occupationJSON = new JSONObject();

			JSONObject passengersInfo = new JSONObject();
			passengersInfo.put("numAdults", occupation.getPassengerCount(Passenger.Type.ADULT));

			passengersInfo.put("numChildren", occupation.getPassengerCount(Passenger.Type.CHILD));
			passengersInfo.put("numBabies", occupation.getPassengerCount(Passenger.Type.BABY));
			occupationJSON.put("passengers", passengersInfo);

			JSONObject vehiclesInfo = new JSONObject();
			vehiclesInfo.put("numAutos", occupation.getCarCount());
			vehiclesInfo.put("numTrailers", occupation.getTrailerCount());
			vehiclesInfo.put("numMotorbikes", occupation.getMotorbikeCount());
			occupationJSON.put("vehicles", vehiclesInfo);

			occupationJSON.put("numPets", occupation.getPetCount());

			return occupationJSON;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * Splits the pet count into cages and carriers, alongside the single numPets total written by
	 * getOccupationInfoJSON.
	 */
	public static JSONObject getOccupationPetInfoJSON(Occupation occupation) {
		try {
			JSONObject petsTransportType = new JSONObject();

			petsTransportType.put("numCages", occupation.getPetCount(PetInfo.Type.CAGE));
			petsTransportType.put("numCarriers", occupation.getPetCount(PetInfo.Type.PET_CARRIER));

			return petsTransportType;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * If getOccupationInfoJSON returns null, the put on the next line throws NullPointerException.
	 * That is caught here, so the whole result is null rather than a partial object.
	 */
	public static JSONObject getOccupationJSON(BookingSearch searchData) {

		try {
			JSONObject occupationJSON = getOccupationInfoJSON(searchData.getOccupation());
			occupationJSON.put("petsTransportType", getOccupationPetInfoJSON(searchData.getOccupation()));
			return occupationJSON;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * Builds the same shape as getOccupationJSON, but from an Occupation directly. The price
	 * accommodation builder nests this under "occupation".
	 */
	private static JSONObject getOccupationPriceJSON(Occupation occupation) {
		try {
			JSONObject occupationJSON = getOccupationInfoJSON(occupation);
			occupationJSON.put("petsTransportType", getOccupationPetInfoJSON(occupation));
			return occupationJSON;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * The result is an empty array when CollectionUtils reports the list empty. A vehicle with no
	 * category makes the whole array null, and the stack trace is printed only in debug mode.
	 * Length goes under the key "large", which getVehicleSimulateJSON reads back.
	 */
	public static JSONArray getVehicleDataArray(List<Vehicle> vehicles) {

		try {
			JSONArray dataArray = new JSONArray();
			if (!CollectionUtils.isEmpty(vehicles)) {
				for (int i = 0; i < vehicles.size(); i++) {
					Vehicle vehicle = vehicles.get(i);
					JSONObject vehicleData = new JSONObject();

					vehicleData.put("type", vehicle.getCategory().getCode());
					vehicleData.put("trade", vehicle.getBrand());
					vehicleData.put("model", vehicle.getModel());
					vehicleData.put("registerNumber", vehicle.getRegistrationNumber());
					vehicleData.put("large", vehicle.getLength());
					vehicleData.put("weight", vehicle.getWeight());
					vehicleData.put("height", vehicle.getHeight());

					dataArray.put(vehicleData);
				}
			}
			return dataArray;
		} catch (JSONException e) {
			if (Settings.isDebugMode()) e.printStackTrace();
			return null;
		} catch (NullPointerException e) {
			if (Settings.isDebugMode()) e.printStackTrace();
			return null;
		}
	}

	/**
	 * Each passenger needs an identification card, otherwise the NullPointerException makes the
	 * whole array null. Dates are written in the day/month/year shape of getDateJSON, and postCode
	 * is always an empty string.
	 */
	private static JSONArray getPassengerDataArray(Booking booking, List<Passenger> passengers) {

		try {
			JSONArray dataArray = new JSONArray();
			for (int i = 0; i < passengers.size(); i++) {
				Passenger passenger = passengers.get(i);
				JSONObject passengerData = new JSONObject();
				passengerData.put("firstName", passenger.getName());
				passengerData.put("lastName1", passenger.getFirstSurname());
				passengerData.put("lastName2", passenger.getSecondSurname());
				passengerData.put("gender", passenger.getGender());
				passengerData.put("ageCategory", passenger.getType().toString());
				passengerData.put("nationality", passenger.getNationality());
				// Document type "C1" is sent as "C"
				passengerData.put("docType", (passenger.getIdentificationCard().getDocumentType().equals("C1")) ? "C" : passenger.getIdentificationCard().getDocumentType());
				passengerData.put("docNumber", passenger.getIdentificationCard().getReferenceNumber());
				passengerData.put("docEndDate", getDateJSON(passenger.getIdentificationCard().getExpirationDate()));
				passengerData.put("birthDate", getDateJSON(passenger.getBirthDate()));
				// Municipality is sent only when the booking has the resident advantage and a
				// municipality is set. For example, resident advantage with a null municipality
				// gives "". The family document below follows the same rule with the family
				// advantage.
				passengerData.put("city", ((booking.hasResidentAdvantage()) && (passenger.getMunicipality() != null)) ? passenger.getMunicipality() : "");
				passengerData.put("familyDocNumber", ((booking.hasFamilyAdvantage()) && (passenger.getExtendedFamilyDocument() != null)) ? passenger.getExtendedFamilyDocument() : "");
				passengerData.put("postCode", "");
				passengerData.put("isBuyer", passenger.getIsBuyer());

				dataArray.put(passengerData);
			}
			return dataArray;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * The Calendar uses the default time zone. Calendar.setTime throws on a null date, so a null
	 * date returns null.
	 */
	public static JSONObject getDateJSON(Date date) {

		try {
			Calendar calendar = Calendar.getInstance();

			calendar.setTime(date);
			JSONObject dateJSON = new JSONObject();

			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// Calendar months are zero-based, so a Calendar value of 2 is written as month 3.
			int month = calendar.get(Calendar.MONTH) + 1;
			int year = calendar.get(Calendar.YEAR);

			// Day and month go through StringUtils.leadingZeroes with width 2, while the year is
			// written as its plain digits. jsonToDateNoField reads these same keys back.
			dateJSON.put("day", StringUtils.leadingZeroes(day, 2));
			dateJSON.put("month", StringUtils.leadingZeroes(month, 2));
			dateJSON.put("year", String.valueOf(year));

			return dateJSON;
		} catch (JSONException e) {
			if (Settings.isDebugMode()) e.printStackTrace();
			return null;
		} catch (NullPointerException e) {
			if (Settings.isDebugMode()) e.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses the 24-hour HOUR_OF_DAY, so 9:05 in the evening becomes hour 21 and minutes 5, each
	 * passed through leadingZeroes with width 2. A null date returns null.
	 */
	public static JSONObject getTimeJSON(Date date) {

		try {
			Calendar calendar = Calendar.getInstance();

			calendar.setTime(date);
			JSONObject dateJSON = new JSONObject();

			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);

			dateJSON.put("hour", StringUtils.leadingZeroes(hour, 2));
			dateJSON.put("minutes", StringUtils.leadingZeroes(minute, 2));

			return dateJSON;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * The marketing choice goes through Utils.getMarketingValue. A null contact or identification
	 * card makes the whole result null.
	 */
	private static JSONObject getContactPersonJSON(ContactPerson contact) {
		try {
			JSONObject contactData = new JSONObject();

			contactData.put("name", contact.getName());
			contactData.put("lastName1", contact.getFirstSurname());
			contactData.put("lastName2", contact.getSecondSurname());
			contactData.put("docType", contact.getIdentificationCard().getDocumentType());
			contactData.put("docNumber", contact.getIdentificationCard().getReferenceNumber());
			contactData.put("prefix", contact.getPrefix());
			contactData.put("postCode", contact.getPostCode());
			contactData.put("telephone", contact.getMobilePhone());
			contactData.put("email", contact.getEmail());
			contactData.put("allowReceiveInformation", Utils.getMarketingValue(contact.getMarketing()));
			contactData.put("isBuyer", contact.getIsBuyer());
			return contactData;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	public static JSONObject getTotalPriceBreakdownJSON(Booking booking) {
		try {
			JSONObject pricesData = new JSONObject();

			// The outward journey must have a selected distribution and tariff. With no return
			// journey, an empty Tariff is combined in, so the totals come from the outward journey
			// alone.
			Tariff tariff = booking.getJourney(Journey.Direction.OUTWARD).getSelectedDistribution().getSelectedTariff();
			Tariff tariffReturn = booking.hasJourney(Journey.Direction.RETURN) ? booking.getJourney(Journey.Direction.RETURN).getSelectedDistribution().getSelectedTariff() : new Tariff();
			Tariff totalTariff = Tariff.combineTariffs(tariff, tariffReturn);

			// Multiplying by 100, rounding and dividing by 100 keeps two decimals. For example,
			// 19.996 becomes 1999.6, rounds to 2000 and ends as 20.0.
			pricesData.put("passengers", Math.round(totalTariff.getPrice("passengers").getPrice() * 100.0f) / 100.f);
			pricesData.put("vehicles", Math.round(totalTariff.getPrice("vehicles").getPrice() * 100.0f) / 100.f);
			pricesData.put("babies", Math.round(totalTariff.getPrice("babies").getPrice() * 100.0f) / 100.f);
			// The pet amount comes from the booking, not from the combined tariff.
			pricesData.put("pets", Math.round(booking.getPetPriceAmount() * 100.0f) / 100.f);

			return pricesData;
		} catch (JSONException |NullPointerException e){
			return null;

		}

	}

	/**
	 * "code" holds getType and "code2" holds getCode.
	 */
	private static JSONObject getAccommodationInfoJSON(Accommodation accommodation) {
		try {
			JSONObject accommodationData = new JSONObject();
			accommodationData.put("code", accommodation.getType());
			accommodationData.put("code2", accommodation.getCode());
			accommodationData.put("use", accommodation.getUse());
			accommodationData.put("category", accommodation.getCategory());
			accommodationData.put("profile", accommodation.getProfile());
			// The tariff code is filled only when a tariff is selected and Settings.fillTariffCode
			// is on. In every other case it is an empty string.
			String tariffCode = (accommodation.getSelectedTariff() != null) && Settings.fillTariffCode ? accommodation.getSelectedTariff().getCode() : "";
			accommodationData.put("tariffCode", tariffCode);
			JSONArray advantages = new JSONArray();
			// Only advantage codes are sent. A null advantage list gives an empty array.
			if (accommodation.getAdvantages() != null) {
				for (int i = 0; i < accommodation.getAdvantages().size(); i++) {
					advantages.put(accommodation.getAdvantages().get(i).getCode());
				}
			}
			accommodationData.put("advantages", advantages);
			return accommodationData;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	private static JSONObject getAccommodationTicketsJSON(Booking booking, Accommodation accommodation) {
		try {
			JSONObject accommodationData = getAccommodationInfoJSON(accommodation);
			Occupation occupation = accommodation.getOccupation();
			accommodationData.put("occupation", getOccupationInfoJSON(occupation));
			// Passengers come from the booking's own occupation, not from this accommodation's. So
			// every accommodation of the distribution carries the full passenger list and the same
			// contact. Vehicles and pets come from the accommodation's own occupation.
			accommodationData.put("passengers", getPassengerDataArray(booking, booking.getOccupation().getPassage().getPassengers()));
			accommodationData.put("vehicles", getVehicleDataArray(occupation.getPassage().getVehicles()));
			accommodationData.put("contact", getContactPersonJSON(booking.getContactPerson()));
			accommodationData.put("petsTransportType", getOccupationPetInfoJSON(occupation));
			return accommodationData;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * Leaves out passengers and contact. The pet split goes under the singular key
	 * "petTransportType", unlike the "petsTransportType" written by the other builders.
	 */
	private static JSONObject getAccommodationPromotionCodeJSON(Accommodation accommodation) {

		try {
			JSONObject accommodationData = getAccommodationInfoJSON(accommodation);

			Occupation occupation = accommodation.getOccupation();
			accommodationData.put("occupation", getOccupationInfoJSON(occupation));
			accommodationData.put("vehicles", getVehicleDataArray(occupation.getPassage().getVehicles()));
			accommodationData.put("petTransportType", getOccupationPetInfoJSON(occupation));

			return accommodationData;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * Here the pet split sits inside "occupation", through getOccupationPriceJSON. Vehicles go
	 * under "vehiclesData" rather than "vehicles".
	 */
	private static JSONObject getAccommodationPriceJSON(Accommodation accommodation) {
		try {
			JSONObject accommodationData = getAccommodationInfoJSON(accommodation);
			Occupation occupation = accommodation.getOccupation();
			accommodationData.put("occupation", getOccupationPriceJSON(occupation));
			accommodationData.put("vehiclesData", getVehicleDataArray(occupation.getPassage().getVehicles()));
			return accommodationData;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * Writes the pet split at accommodation level, next to a plain occupation.
	 * getJourneyPricePetsJSON feeds it a one-pet accommodation.
	 */
	private static JSONObject getAccommodationPricePetsJSON(Accommodation accommodation) {
		try {
			JSONObject accommodationData = getAccommodationInfoJSON(accommodation);
			Occupation occupation = accommodation.getOccupation();
			accommodationData.put("occupation", getOccupationInfoJSON(occupation));
			accommodationData.put("vehiclesData", getVehicleDataArray(occupation.getPassage().getVehicles()));
			accommodationData.put("petsTransportType", getOccupationPetInfoJSON(occupation));
			return accommodationData;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * Accommodations are added in index order, and one that fails adds a null element. A null
	 * distribution returns null.
	 */
	private static JSONObject getDistributionPriceJSON(Distribution distribution) {
		JSONObject pricesData = new JSONObject();
		try {
			JSONArray accommodationsData = new JSONArray();
			for (int i = 0; i < distribution.size(); i++) {

				accommodationsData.put(getAccommodationPriceJSON(distribution.getAccommodation(i)));
			}
			pricesData.put("accommodations", accommodationsData);
			return pricesData;
		} catch (JSONException | NullPointerException jsonException) {
			return null;
		}
	}

	/**
	 * This method has no try block, so a null distribution throws to the caller.
	 * getJourneyPromotionCodeJSON catches that and returns null.
	 */
	private static JSONArray getDistributionPromotionCodeJSON(Distribution distribution) {

		JSONArray accommodationsData = new JSONArray();
		for (int i = 0; i < distribution.size(); i++) {

			accommodationsData.put(getAccommodationPromotionCodeJSON(distribution.getAccommodation(i)));
		}
		return accommodationsData;
	}

	/**
	 * Also has no try block. getJourneyTicketsJSON catches a NullPointerException raised here.
	 */
	private static JSONArray getDistributionTicketsJSON(Booking booking, Distribution distribution) {

		JSONArray accommodationsData = new JSONArray();
		for (int i = 0; i < distribution.size(); i++) {

			accommodationsData.put(getAccommodationTicketsJSON(booking, distribution.getAccommodation(i)));
		}
		return accommodationsData;
	}

	/**
	 * "open" is always the string "false". The departure is split into separate date and time
	 * objects, and the "outward" keys are used for return journeys too. A missing route or
	 * schedule returns null, with a stack trace in debug mode.
	 */
	private static JSONObject getJourneyInfoJSON(Journey journey) {

		try {
			JSONObject journeyInfoJSON = new JSONObject();

			journeyInfoJSON.put("open", "false");
			journeyInfoJSON.put("from", journey.getRoute().getOrigin());
			journeyInfoJSON.put("to", journey.getRoute().getDestination());
			journeyInfoJSON.put("outwardDate", getDateJSON(journey.getSchedule().getDeparture()));
			journeyInfoJSON.put("outwardTime", getTimeJSON(journey.getSchedule().getDeparture()));

			return journeyInfoJSON;
		} catch (JSONException e) {
			if (Settings.isDebugMode()) e.printStackTrace();
			return null;
		} catch (NullPointerException e) {
			if (Settings.isDebugMode()) e.printStackTrace();
			return null;
		}
	}

	/**
	 * Adds one entry for every distribution of the journey, not just the selected one. Ticket and
	 * promotion requests send only the selected distribution.
	 */
	private static JSONObject getJourneyPriceJSON(Journey journey) {
		try {
			JSONObject journeyInfoJSON = getJourneyInfoJSON(journey);
			JSONArray distributionsJSON = new JSONArray();

			for (int i = 0; i < journey.getDistributions().size(); i++) {
				distributionsJSON.put(getDistributionPriceJSON(journey.getDistributions().get(i)));
			}

			journeyInfoJSON.put("distributions", distributionsJSON);
			return journeyInfoJSON;
		} catch (JSONException | NullPointerException e) {
			return null;
		}

	}

	private static JSONObject getJourneyPricePetsJSON(Journey journey, PetInfo.Type petTransportType) {
		try {
			JSONObject journeyInfoJSON = getJourneyInfoJSON(journey);
			JSONArray accommodationsJSON = new JSONArray();
			// Placeholder accommodation holding a single pet of the requested transport type
			Accommodation accommodation = new Accommodation();
			// The new accommodation's occupation gets a count of 1 for the requested transport
			// type. So the request prices exactly one pet of that type on this journey.
			accommodation.getOccupation().setPetCount(petTransportType, 1);
			accommodationsJSON.put(getAccommodationPricePetsJSON(accommodation));
			// The single accommodation is still wrapped in an array, under the key
			// "accommodation".
			journeyInfoJSON.put("accommodation", accommodationsJSON);
			return journeyInfoJSON;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	private static JSONObject getJourneyTicketsJSON(Booking booking, Journey journey) {

		try {
			JSONObject journeyInfoJSON = getJourneyInfoJSON(journey);

			// Ship code and name are added only when the journey has a ship. Otherwise the keys
			// are left out.
			if (journey.getShip() != null) {
				journeyInfoJSON.put("shipCode", journey.getShip().getCode());
				journeyInfoJSON.put("shipName", journey.getShip().getName());
			}

			// Only the selected distribution is sent. A null selection throws inside
			// getDistributionTicketsJSON and the journey becomes null.
			journeyInfoJSON.put("accommodations", getDistributionTicketsJSON(booking, journey.getSelectedDistribution()));

			return journeyInfoJSON;
		} catch (JSONException e) {
			if (Settings.isDebugMode()) e.printStackTrace();
			return null;
		} catch (NullPointerException e) {
			if (Settings.isDebugMode()) e.printStackTrace();
			return null;
		}
	}

	/**
	 * Looks up the journey itself from the direction. For a missing journey, getJourneyInfoJSON
	 * returns null and the put below throws, so null is returned.
	 */
	private static JSONObject getJourneyPromotionCodeJSON(Booking booking, Journey.Direction direction) {
		try {
			Journey journey = booking.getJourney(direction);
			JSONObject journeyData = getJourneyInfoJSON(journey);
			journeyData.put("accommodation", getDistributionPromotionCodeJSON(journey.getSelectedDistribution()));
			return journeyData;
		} catch (JSONException | NullPointerException e) {
			return null;
		}

	}

	/**
	 * The outward element is always appended, even when its builder returned null. The return
	 * element is appended only when hasJourney reports one, so the array holds one or two entries.
	 */
	public static JSONArray getBookingPriceJSON(Booking booking) {

		JSONArray bookingJSON = new JSONArray();
		bookingJSON.put(getJourneyPriceJSON(booking.getJourney(Journey.Direction.OUTWARD)));
		if (booking.hasJourney(Journey.Direction.RETURN))
			bookingJSON.put(getJourneyPriceJSON(booking.getJourney(Journey.Direction.RETURN)));
		return bookingJSON;
	}

	/**
	 * Uses the same outward-then-optional-return order as getBookingPriceJSON, pricing one pet of
	 * the given transport type on each journey.
	 */
	public static JSONArray getBookingPricePetsJSON(Booking booking, PetInfo.Type petTransportType) {
		JSONArray bookingJSON = new JSONArray();
		bookingJSON.put(getJourneyPricePetsJSON(booking.getJourney(Journey.Direction.OUTWARD), petTransportType));
		if (booking.hasJourney(Journey.Direction.RETURN))
			bookingJSON.put(getJourneyPricePetsJSON(booking.getJourney(Journey.Direction.RETURN), petTransportType));
		return bookingJSON;
	}

	/**
	 * getSimulateStyleJSON reuses this array as the ticket's journeys.
	 */
	public static JSONArray getBookingTicketsJSON(Booking booking) {

		JSONArray bookingJSON = new JSONArray();
		bookingJSON.put(getJourneyTicketsJSON(booking, booking.getJourney(Journey.Direction.OUTWARD)));
		if (booking.hasJourney(Journey.Direction.RETURN))
			bookingJSON.put(getJourneyTicketsJSON(booking, booking.getJourney(Journey.Direction.RETURN)));
		return bookingJSON;
	}

	/**
	 * Passes the direction rather than the journey, because getJourneyPromotionCodeJSON looks the
	 * journey up itself.
	 */
	public static JSONArray getBookingPromotionCodeJSON(Booking booking) {

		JSONArray journeysJSON = new JSONArray();
		journeysJSON.put(getJourneyPromotionCodeJSON(booking, Journey.Direction.OUTWARD));
		if (booking.hasJourney(Journey.Direction.RETURN))
			journeysJSON.put(getJourneyPromotionCodeJSON(booking, Journey.Direction.RETURN));
		return journeysJSON;
	}

	/**
	 * Only JSONException is caught here, so a null promotion code throws NullPointerException to
	 * the caller. getPromotionCode reads the same three keys back.
	 */
	public static JSONObject getPromotionCodeJSON(PromotionCode promotionCode) {
		try {
			JSONObject json = new JSONObject();

			json.put("code", promotionCode.getCode());
			json.put("name", promotionCode.getDescription());
			json.put("generatedCode", promotionCode.getGeneratedCode());

			return json;
		} catch (JSONException e) {
			return null;
		}

	}

	public static JSONObject getTrackingJSON(Order order) {
		// Departures are formatted as a 14-digit timestamp in the default time zone. The order,
		// booking and outward locators are read before the try, so a null order throws to the
		// caller.
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		Booking booking = order.getBooking();
		List<Locator> locators = order.getLocators(Journey.Direction.OUTWARD);

		String sessionID = order.getNumber();
		try {
			Journey journeyOutward = booking.getJourney(Journey.Direction.OUTWARD);
			Journey journeyReturn = booking.getJourney(Journey.Direction.RETURN);
			// Ancillary amounts are summed: first the outward journey, then the return journey's
			// amount is added when one exists.
			float ancillariesHiredPrice = journeyOutward.getAncillariesPriceAmount();

			JSONObject tracking = new JSONObject();
			tracking.put("idsales", sessionID);
			tracking.put("amount", booking.getPrice());
			tracking.put("journeyOutbound", journeyOutward.getRoute().getDescription());
			tracking.put("dateDeparture", timeFormat.format(journeyOutward.getSchedule().getDeparture()));
			// A return journey is detected by a non-null lookup here, not by hasJourney. Without
			// one, both return keys are sent as empty strings.
			if (journeyReturn != null) {
				tracking.put("journeyReturn", journeyReturn.getRoute().getDescription());
				tracking.put("dateReturn", timeFormat.format(journeyReturn.getSchedule().getDeparture()));
				ancillariesHiredPrice += journeyReturn.getAncillariesPriceAmount();
			} else {
				tracking.put("journeyReturn", "");
				tracking.put("dateReturn", "");
			}
			tracking.put("numPassengersAdults", booking.getPassengerCount(Passenger.Type.ADULT));
			tracking.put("numPassengersChildren", booking.getPassengerCount(Passenger.Type.CHILD));
			tracking.put("numPassengersBabies", booking.getPassengerCount(Passenger.Type.BABY));
			tracking.put("zipCode", booking.getContactPerson().getPostCode());
			tracking.put("petPrice", booking.getPetPriceAmount());
			tracking.put("insurancePrice", booking.getInsurancePrice());
			tracking.put("ancillairesPrice", ancillariesHiredPrice);
			tracking.put("source", "ANDROID_APP");
			tracking.put("environment", Settings.getNetworkEnvironment().toString());
			// A resident code is sent only when the booking's advantages map has a "Resident"
			// entry with a selected item. Otherwise "" is sent.
			Advantage residentAdvantage = null;
			if ((booking.getAdvantages() != null) && (booking.getAdvantages().get("Resident") != null))
				residentAdvantage = booking.getAdvantages().get("Resident").getSelectedItem();

			tracking.put("residentCondition", (residentAdvantage != null) ? residentAdvantage.getCode() : "");
			JSONArray locatorsInfo = new JSONArray();
			// Only outward locators are listed. Null locators give an empty bookingNumbers array.
			if (locators != null) {
				for (int i = 0; i < locators.size(); i++) {
					locatorsInfo.put(locators.get(i).getCode());
				}
			}
			tracking.put("bookingNumbers", locatorsInfo);

			return tracking;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}

	///////////////// JSON READER >

	public static Date getDate(JSONObject dateField, JSONObject timeField) {

		// Starts from the current date and time. The date parts are replaced only when dateField
		// is given, and the time parts only when timeField is given.
		try {
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hours = calendar.get(Calendar.HOUR_OF_DAY);
			int minutes = calendar.get(Calendar.MINUTE);

			if (dateField != null) {
				// A missing key gives an empty string, which Integer.parseInt rejects. Any failure
				// returns the current Date rather than null.
				day = Integer.parseInt(dateField.optString("dayField"));
				month = Integer.parseInt(dateField.optString("monthField"));
				year = Integer.parseInt(dateField.optString("yearField"));
			}
			if (timeField != null) {
				hours = Integer.parseInt(timeField.optString("hourField"));
				minutes = Integer.parseInt(timeField.optString("minutesField"));
			}


			// Seconds and milliseconds stay those of the current time. The lenient Calendar rolls
			// out-of-range values forward, so day 31 of month 2 lands in early March.
			calendar.set(year, month - 1, day, hours, minutes);

			return calendar.getTime();
		} catch (Exception exception) {
			return new Date();
		}
	}

	/**
	 * Missing keys become empty strings through optString. A null JSON object throws to the
	 * caller.
	 */
	public static PromotionCode getPromotionCode(JSONObject promotionCodeJSON) {
		PromotionCode promotionCode = new PromotionCode();
		promotionCode.setCode(promotionCodeJSON.optString("code"));
		promotionCode.setDescription(promotionCodeJSON.optString("name"));
		promotionCode.setGeneratedCode(promotionCodeJSON.optString("generatedCode"));
		return promotionCode;
	}

	private static float getTariffAmount(JSONObject rateException, String field) {
		return StringUtils.toFloat(rateException.optString(field));
	}

	/**
	 * The Tariff is obtained from CommonDataSupplier by codeField, and its prices are filled from
	 * this object. Passengers and babies each take three amounts (base, rates, fee fields).
	 * Vehicles take one amount, with zeros in the other two places.
	 */
	public static Tariff getTariff(JSONObject rateException) {
		if (rateException == null) return null;
		Tariff tariff = CommonDataSupplier.getTariff(rateException.optString("codeField"));

		tariff.addPrice("passengers", getTariffAmount(rateException, "passengersField"),
				getTariffAmount(rateException, "ratesField"),
				getTariffAmount(rateException, "feeField"));

		tariff.addPrice("babies", getTariffAmount(rateException, "babiesField"),
				getTariffAmount(rateException, "babiesRatesField"),
				getTariffAmount(rateException, "babiesFeeField"));

		tariff.addPrice("vehicles", getTariffAmount(rateException, "vehiclesField"), 0, 0);

		// Each restriction string is mapped through CommonDataLoader.getRestriction. An absent
		// array gives an empty restriction list rather than leaving the previous filters in place.
		JSONArray restrictions = rateException.optJSONArray("restrictionsField");
		List<Tariff.Restriction> list = new ArrayList<>();
		if (restrictions != null) {
			for (int i = 0; i < restrictions.length(); i++) {
				list.add(CommonDataLoader.getRestriction(restrictions.optString(i)));
			}
		}

		tariff.setRestrictionFilters(list);

		return tariff;
	}


	///////////////// JSON GET FIELDS >

	public static Vehicle getVehicle(JSONObject data) {

		// Reads the "...Field" keys. The height goes into the category's minimum height, not the
		// vehicle's own height.
		Vehicle.Category category = new Vehicle.Category();
		category.setCode(data.optString("typeField"));
		category.setDescription(Vehicle.getCategoryDescription(category.getCode(), null));
		// Commas become dots, so "4,5" parses as 4.5. An empty or unparsable value gives 0.
		String heightString = data.optString("heightField").replace(",", ".");
		try {
			category.setMinHeight(Float.parseFloat(heightString));
		} catch (Exception exception) {
			category.setMinHeight(0);
		}

		Vehicle vehicle = new Vehicle(category);

		String lengthString = data.optString("largeField").replace(",", ".");
		try {
			vehicle.setLength(Float.parseFloat(lengthString));
		} catch (Exception exception) {
			vehicle.setLength(0);
		}

		// Weight

		String weight = data.optString("weightField", "");
		// Weight is set only when the value is non-empty and parses as an integer. Otherwise the
		// vehicle keeps the weight it was constructed with.
		if (weight.length() > 0)
			try {
				vehicle.setWeight(Integer.parseInt(weight));
			} catch (Exception exception) {
			}

		// Registration number
		vehicle.setRegistrationNumber(data.optString("registerNumberField", ""));

		// Brand
		vehicle.setBrand(data.optString("tradeField", ""));

		// Model
		vehicle.setModel(data.optString("modelField", ""));

		return vehicle;
	}

	/**
	 * Reads the plain keys that getVehicleDataArray writes (type, trade, model, registerNumber,
	 * large, weight, height), so it takes back that method's output.
	 */
	public static Vehicle getVehicleSimulateJSON(JSONObject data) {

		Vehicle.Category category = new Vehicle.Category();
		category.setCode(data.optString("type"));
		category.setMinHeight(StringUtils.toFloat(data.optString("height").replace(",", ".")));
		category.setMinHeight(StringUtils.toFloat(data.optString("height").replace(",", ".")));
		Vehicle vehicle = new Vehicle(category);
		// The length has no fallback, so a non-numeric or missing "large" throws
		// NumberFormatException to the caller.
		vehicle.setLength(Float.parseFloat(data.optString("large").replace(",", ".")));

		// Registration number
		vehicle.setRegistrationNumber(data.optString("registerNumber", ""));

		// Brand
		vehicle.setBrand(data.optString("trade", ""));

		// Model
		vehicle.setModel(data.optString("model", ""));

		// The same height value is used for both the category minimum and the vehicle height.
		vehicle.setHeight(StringUtils.toFloat(data.optString("height").replace(",", ".")));

		//Weight
		vehicle.setWeight(data.optInt("weight", 0));

		return vehicle;
	}

	/**
	 * isNull is true both for an absent key and for a JSON null, so either one returns the
	 * fallback rather than a coerced value.
	 */
	public static String optString(JSONObject json, String key, String fallback) {
		if (json.isNull(key)) {
			return fallback;
		} else {
			return json.optString(key, fallback);
		}
	}

	/**
	 * When the key holds a value, fallback.booleanValue() is called, so the fallback must not be
	 * null in that case. For an absent or null key, the fallback is returned as it is, even if
	 * null.
	 */
	public static Boolean optBoolean(JSONObject json, String key, Boolean fallback) {
		if (json.isNull(key)) {
			return fallback;
		} else {
			return json.optBoolean(key, fallback.booleanValue());
		}
	}

	/**
	 * Falls back both for an absent key and for JSON null. A value that cannot be coerced to an
	 * int is handled by optInt itself.
	 */
	public static int optInt(JSONObject json, String key, int fallback) {
		if (json.isNull(key)) {
			return fallback;
		} else {
			return json.optInt(key, fallback);
		}
	}

	/**
	 * Same rule as optInt, for long values.
	 */
	public static long optLong(JSONObject json, String key, long fallback) {
		if (json.isNull(key)) {
			return fallback;
		} else {
			return json.optLong(key, fallback);
		}
	}

	public static Date jsonToDate(JSONObject dateField, JSONObject timeField) throws JSONException {
		// Parsed as yyyy-MM-dd-HH-mm
		Date dateDep = null;
		try {
			// The fields are joined as year-month-day-hour-minute. SimpleDateFormat ignores the
			// pattern's digit counts when parsing numbers, so month "3" and day "7" parse like
			// "03" and "07". A parse failure returns null, but a null dateField or timeField
			// throws to the caller.
			dateDep = new SimpleDateFormat("yyyy-MM-dd-HH-mm").parse(dateField.optString("yearField").concat("-").concat(dateField.optString("monthField")).concat("-").concat(dateField.optString("dayField").concat("-").concat(timeField.optString("hourField")).concat("-").concat(timeField.optString("minutesField"))));

		} catch (ParseException e) {
			if (Settings.isDebugMode()) e.printStackTrace();
		}

		return dateDep;
	}

	public static Date jsonToDate(JSONObject dateField) {
		// Parsed as yyyy-MM-dd at midnight
		Date dateDep = null;
		try {
			// The time is fixed at "00-00", so the result is midnight in the default time zone. It
			// returns null on a parse failure.
			dateDep = new SimpleDateFormat("yyyy-MM-dd-HH-mm").parse(dateField.optString("yearField").concat("-").concat(dateField.optString("monthField")).concat("-").concat(dateField.optString("dayField")).concat("-").concat("00").concat("-").concat("00"));

		} catch (ParseException e) {
			if (Settings.isDebugMode()) e.printStackTrace();
		}

		return dateDep;
	}

	public static Date jsonToDateNoField(JSONObject dateField, JSONObject timeField) throws JSONException {
		// Parsed as yyyy-MM-dd-HH-mm
		Date dateDep = null;
		try {
			// Reads the plain keys written by getDateJSON and getTimeJSON. That makes it the
			// reader for journey dates built in this class.
			dateDep = new SimpleDateFormat("yyyy-MM-dd-HH-mm").parse(dateField.optString("year").concat("-").concat(dateField.optString("month")).concat("-").concat(dateField.optString("day").concat("-").concat(timeField.optString("hour")).concat("-").concat(timeField.optString("minutes"))));

		} catch (ParseException e) {
			if (Settings.isDebugMode()) e.printStackTrace();
		}

		return dateDep;
	}

	public static Date getDateFromSimulateJSON(JSONObject data) throws JSONException {
		// Parsed as yyyy-MM-dd
		Date dateDep = null;
		try {
			// Reads plain year, month and day keys into a date at midnight in the default time
			// zone. It returns null if parsing fails.
			dateDep = new SimpleDateFormat("yyyy-MM-dd").parse(data.optString("year").concat("-").concat(data.optString("month")).concat("-").concat(data.optString("day")));

		} catch (ParseException e) {
			if (Settings.isDebugMode()) e.printStackTrace();
		}

		return dateDep;
	}

	/**
	 * The result has the shape {"ticket": {...}}. The ticket holds empty-string fields, the
	 * journeys from getBookingTicketsJSON and a nested payment object. JSONException propagates
	 * rather than turning into null.
	 */
	public static JSONObject getSimulateStyleJSON(Booking booking) throws JSONException {

		JSONObject jsonData = new JSONObject();

		// Ticket >

		JSONObject tracking = new JSONObject();
		tracking.put("ticketNumber", "");
		tracking.put("bookingNumber", "");
		tracking.put("linkedTicketNumber", "");
		tracking.put("currency", "");
		tracking.put("ticketPrice", "");
		tracking.put("totalPrice", "");
		tracking.put("additionalInfo", "");
		tracking.put("comments", "");
		tracking.put("journeys", JSONUtils.getBookingTicketsJSON(booking));

		// < Ticket

		// Payment >

		JSONObject payment = new JSONObject();
		// The payment type "*P" and order number "DUMMY" are fixed literals, and every other
		// payment field is an empty string.
		payment.put("type", "*P");
		payment.put("discountType", "");
		payment.put("discount", "");
		payment.put("cardNumber", "");
		payment.put("orderNumber", "DUMMY");

		// < Payment

		tracking.put("payment", payment);

		// The payment is nested inside the ticket object, not beside it.
		jsonData.put("ticket", tracking);

		return jsonData;
	}

}
