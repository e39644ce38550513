/*
 * Stand-in backend (see StubServer): the prices of booking steps 1 and 2. Fares per route and
 * accommodation under the tariffs (Prices.svc GetBasePrices and GetUpsellingPrices v2), with the
 * discounts of the advantages and the promotion code asked; pet prices per ship
 * (Prices.svc GetFilteredByRestrictions); cancellation insurance
 * (Insurance.svc GetPrice v2). All from the data files' fares, accommodationOffers, fareTariffs,
 * advantageDiscounts, vehicleFares, promotions, shipServices and insurance.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.Map;

import stub.server.Sailings.Sailing;
import stub.server.StubServer.Call;
import stub.server.StubServer.Handler;
import stub.server.StubServer.Reply;

/**
 * Stateless: every handler reads StubServer.data afresh on each call, so a change to the data
 * shows in the next request.
 */
final class BookingPrices {

    private BookingPrices() {
    }

    /**
     * Keys are the HTTP method and path joined by a space; both price routes share one handler and
     * differ only in the upselling flag.
     */
    static void register(Map<String, Handler> routes) {
        routes.put("POST Prices.svc/GetBasePrices", call -> prices(call, false));
        routes.put("POST Prices.svc/GetUpsellingPrices", call -> prices(call, true));
        routes.put("POST Prices.svc/GetFilteredByRestrictions", BookingPrices::pets);
        routes.put("POST Insurance.svc/GetPrice", BookingPrices::insurance);
    }

    /**
     * {RestrictionSelected, promotion?, journeys:[{from,to,outwardDate,outwardTime,distributions:
     * [{accommodations:[{code,use,category,profile,advantages,occupation,vehiclesData}]}]}]} →
     * journeys[] in the same
     * order and shape, each accommodation with its tariffData: {response:{filteredByRestrictions:
     * [{accommodationsField:[{tariffsField}],Promotion?}]}} or, for a promotion code refused,
     * {code}: 2701 unknown, 2703 expired (blocking), 2707 not for this route's zone (non-blocking).
     * Base prices give the tariff of the restriction selected (the cheapest when none is);
     * upselling prices give that tariff and every dearer one. A promotion's discounted tariff has
     * a code of its own, the tariff's and the promotion's ("PRO-P015"), which the ticket carries.
     */
    private static Reply prices(Call call, boolean upselling) {
        // An absent promotion stays null, and tariffData then skips every promotion step.
        JsonObject promotion = call.body.has("promotion") ? call.body.getAsJsonObject("promotion") : null;
        JsonElement restriction = call.body.get("RestrictionSelected");
        JsonObject selected = null;
        // Picks the tariff. The first one whose restrictions hold RestrictionSelected wins at
        // once, even if it is dearer. Until then the lowest factor seen is kept, and strict <
        // keeps the earliest of equal factors. An absent RestrictionSelected matches no list, so
        // the cheapest wins. Example: factors 1.0, 0.8 and 1.3, with the match on the third, give
        // 1.3.
        for (JsonElement element : StubServer.data.list("fareTariffs")) {
            JsonObject def = element.getAsJsonObject();
            if (def.getAsJsonArray("restrictions").contains(restriction)) {
                selected = def;
                break;
            }
            if (selected == null || def.get("factor").getAsDouble() < selected.get("factor").getAsDouble()) {
                selected = def;
            }
        }
        JsonArray journeys = new JsonArray();
        for (JsonElement element : call.body.getAsJsonArray("journeys")) {
            JsonObject asked = element.getAsJsonObject();
            Sailing sailing = BookingSailings.sailing(asked);
            // One unknown sailing turns the whole reply into this error and drops the journeys
            // already priced.
            if (sailing == null) {
                return oldError(404, "No such sailing");
            }
            JsonArray distributions = new JsonArray();
            for (JsonElement distribution : asked.getAsJsonArray("distributions")) {
                JsonArray accommodations = new JsonArray();
                for (JsonElement item : distribution.getAsJsonObject().getAsJsonArray("accommodations")) {
                    JsonObject accommodation = item.getAsJsonObject();
                    JsonObject priced = new JsonObject();
                    // Echoes the accommodation's identity so each priced item can be paired with
                    // the one sent. Journeys and distributions keep the request's order but carry
                    // no from or to.
                    for (String key : new String[]{"code", "use", "category", "profile"}) {
                        priced.add(key, accommodation.get(key));
                    }
                    priced.add("tariffData", tariffData(sailing, accommodation, promotion, selected, upselling));
                    accommodations.add(priced);
                }
                JsonObject priced = new JsonObject();
                priced.add("accommodations", accommodations);
                distributions.add(priced);
            }
            JsonObject journey = new JsonObject();
            journey.add("distributions", distributions);
            journeys.add(journey);
        }
        JsonObject response = new JsonObject();
        response.add("journeys", journeys);
        return Reply.old(response);
    }

    private static JsonObject tariffData(Sailing sailing, JsonObject accommodation, JsonObject promotion,
                                         JsonObject selected, boolean upselling) {
        JsonObject tariffData = new JsonObject();
        // The zone is taken from the departure port only. It serves both the promotion's zone
        // check and the zone-bound advantages.
        String zone = StubServer.data.find("ports", sailing.from).get("zone").getAsString();
        String generated = promotion == null ? "" : promotion.get("generatedCode").getAsString();
        JsonObject promo = null;
        double promoDiscount = 0;
        if (!generated.isEmpty()) {
            // There is no break, so when several promotions share a generatedCode, the last one in
            // the data wins.
            for (JsonElement element : StubServer.data.list("promotions")) {
                if (element.getAsJsonObject().get("generatedCode").getAsString().equals(generated)) {
                    promo = element.getAsJsonObject();
                }
            }
            // The checks run in this order, so an unknown code never reaches the date test. The
            // date test compares the departure's local date, so a sailing on the until day itself
            // still passes. A refused code leaves tariffData holding only code, so each
            // accommodation of that journey carries the same refusal.
            int refused = promo == null ? 2701
                    : sailing.departure.toLocalDate().isAfter(LocalDate.parse(promo.get("until").getAsString())) ? 2703
                    : !promo.getAsJsonArray("zones").contains(new JsonPrimitive(zone)) ? 2707 : 0;
            if (refused != 0) {
                tariffData.addProperty("code", refused);
                return tariffData;
            }
            promoDiscount = promo.get("discount").getAsDouble();
        }

        JsonArray tariffs = new JsonArray();
        String code = CommonData.accommodationCode(accommodationOf(accommodation));
        JsonObject offer = StubServer.data.find("accommodationOffers", code);
        // The accommodation is offered only if the ship lists it. An advantage bound to another
        // zone also clears offered. Either way the item gets an empty tariffsField rather than an
        // error.
        boolean offered = StubServer.data.find("shipServices", sailing.ship).getAsJsonArray("accommodations")
                .contains(new JsonPrimitive(code));
        // Discounts multiply rather than add. Example: a promotion of 0.10 and one advantage of
        // 0.50 give 0.9 × 0.5 = 0.45 of the price.
        double discount = 1 - promoDiscount;
        for (JsonElement advantage : accommodation.getAsJsonArray("advantages")) {
            JsonObject def = StubServer.data.find("advantages", advantage.getAsString());
            offered &= !def.has("zone") || def.get("zone").getAsString().equals(zone);
            discount *= 1 - StubServer.data.root.getAsJsonObject("advantageDiscounts")
                    .get(advantage.getAsString()).getAsDouble();
        }
        // Upselling keeps each tariff whose factor is at least the selected one's, so tariffs of
        // equal factor come too. The output follows the data's order, not price order. The == test
        // needs data.list to return the same objects here as when selected was picked.
        double least = selected.get("factor").getAsDouble();
        for (JsonElement element : StubServer.data.list("fareTariffs")) {
            JsonObject def = element.getAsJsonObject();
            if (offered && (def == selected || upselling && def.get("factor").getAsDouble() >= least)) {
                tariffs.add(tariff(def, sailing, offer, accommodation, discount, promo));
            }
        }

        // Each accommodation thus gets exactly one filteredByRestrictions entry, holding exactly
        // one accommodationsField entry.
        JsonObject accommodationField = new JsonObject();
        accommodationField.add("tariffsField", tariffs);
        JsonArray accommodationsField = new JsonArray();
        accommodationsField.add(accommodationField);
        JsonObject filtered = new JsonObject();
        filtered.add("accommodationsField", accommodationsField);
        // A promotion is named only when it passed every check, since a refused one returned
        // earlier.
        if (promo != null) {
            JsonObject applied = new JsonObject();
            applied.add("code", promo.get("code"));
            applied.add("name", promo.get("name"));
            applied.add("generatedCode", promo.get("generatedCode"));
            filtered.add("Promotion", applied);
        }
        JsonArray filteredByRestrictions = new JsonArray();
        filteredByRestrictions.add(filtered);
        JsonObject response = new JsonObject();
        response.add("filteredByRestrictions", filteredByRestrictions);
        tariffData.add("response", response);
        return tariffData;
    }

    /**
     * One accommodation under one tariff: passengers = (adults + children × childShare) × (route
     * fare + per-person supplement) + per-cabin supplement, times the tariff's factor and the
     * discounts, with port taxes per seat as rates and the accommodation fee; babies at babyFare;
     * vehicles at their category's fare.
     */
    private static JsonObject tariff(JsonObject def, Sailing sailing, JsonObject offer, JsonObject accommodation,
                                     double discount, JsonObject promo) {
        Data data = StubServer.data;
        JsonObject fare = fare(sailing);
        JsonObject passengers = accommodation.getAsJsonObject("occupation").getAsJsonObject("passengers");
        int adults = passengers.get("numAdults").getAsInt();
        int children = passengers.get("numChildren").getAsInt();
        // Example: 2 adults and 1 child with childShare 0.5, seat 40, perPerson 10 and perCabin 30
        // give 2.5 × 50 + 30 = 155. Factor 1.2 and discount 0.45 then give 83.7 before
        // BookingSailings.money.
        double base = (adults + children * data.root.get("childShare").getAsDouble())
                * (fare.get("seat").getAsDouble() + offer.get("perPerson").getAsDouble())
                + offer.get("perCabin").getAsDouble();
        double vehicles = 0;
        JsonArray vehiclesData = accommodation.getAsJsonArray("vehiclesData");
        // An absent vehiclesData counts as no vehicles. Each vehicle adds the fare of its type,
        // which must appear in vehicleFares.
        for (JsonElement vehicle : vehiclesData == null ? new JsonArray() : vehiclesData) {
            String category = vehicle.getAsJsonObject().get("type").getAsString();
            vehicles += data.root.getAsJsonObject("vehicleFares").get(category).getAsDouble();
        }
        JsonObject tariff = new JsonObject();
        tariff.addProperty("codeField",
                def.get("code").getAsString() + (promo == null ? "" : "-" + promo.get("code").getAsString()));
        // Only the passenger part gets the tariff factor and the discounts. Rates, fee, babies and
        // vehicles are the same under every tariff.
        tariff.addProperty("passengersField", BookingSailings.money(base * def.get("factor").getAsDouble() * discount));
        // Port taxes count adults and children only; babies pay none.
        tariff.addProperty("ratesField", BookingSailings.money((adults + children) * fare.get("taxes").getAsDouble()));
        tariff.addProperty("feeField", BookingSailings.money(data.root.get("accommodationFee").getAsDouble()));
        tariff.addProperty("babiesField",
                BookingSailings.money(passengers.get("numBabies").getAsInt() * data.root.get("babyFare").getAsDouble()));
        tariff.addProperty("babiesRatesField", "0.00");
        tariff.addProperty("babiesFeeField", "0.00");
        tariff.addProperty("vehiclesField", BookingSailings.money(vehicles));
        tariff.add("restrictionsField", def.get("restrictions"));
        return tariff;
    }

    /** The route fare of a sailing (fares are the same both ways). */
    private static JsonObject fare(Sailing sailing) {
        // The first entry whose between holds both ports, in either order, is used.
        for (JsonElement element : StubServer.data.list("fares")) {
            JsonArray between = element.getAsJsonObject().getAsJsonArray("between");
            if (between.contains(new JsonPrimitive(sailing.from)) && between.contains(new JsonPrimitive(sailing.to))) {
                return element.getAsJsonObject();
            }
        }
        // This is not caught here, so a route with no fare leaves the handler by exception instead
        // of through oldError.
        throw new IllegalStateException("no fare for " + sailing.from + "-" + sailing.to);
    }

    /** The accommodation of the data files a priced one names by type, category, profile and use. */
    private static JsonObject accommodationOf(JsonObject asked) {
        for (JsonElement element : StubServer.data.list("accommodations")) {
            JsonObject def = element.getAsJsonObject();
            // The data's type is matched against the request's code. Each comparison is between
            // JSON values, so a number 1 and a string "1" differ. A key missing from the request
            // matches nothing and ends in the exception below.
            if (def.get("type").equals(asked.get("code")) && def.get("category").equals(asked.get("category"))
                    && def.get("profile").equals(asked.get("profile")) && def.get("use").equals(asked.get("use"))) {
                return def;
            }
        }
        throw new IllegalArgumentException("no such accommodation: " + asked);
    }

    /**
     * {journeys:[{from,to,outwardDate,outwardTime,accommodation:[{petsTransportType}]}]} →
     * filteredByRestrictions[] per journey: one tariff per accommodation priced at the ship's cage
     * and pet-carrier prices (0 on a ship without that service).
     */
    private static Reply pets(Call call) {
        JsonArray journeys = new JsonArray();
        for (JsonElement element : call.body.getAsJsonArray("journeys")) {
            JsonObject asked = element.getAsJsonObject();
            Sailing sailing = BookingSailings.sailing(asked);
            if (sailing == null) {
                return oldError(404, "No such sailing");
            }
            JsonObject services = StubServer.data.find("shipServices", sailing.ship);
            JsonArray accommodations = new JsonArray();
            // The request key is the singular accommodation. There is one tariff per entry, in
            // request order.
            for (JsonElement item : asked.getAsJsonArray("accommodation")) {
                JsonObject pets = item.getAsJsonObject().getAsJsonObject("petsTransportType");
                JsonObject tariff = new JsonObject();
                // Example: 1 cage at 25 and 2 carriers at 10 give 45.
                tariff.addProperty("petsField", BookingSailings.money(
                        pets.get("numCages").getAsInt() * services.get("cage").getAsDouble()
                        + pets.get("numCarriers").getAsInt() * services.get("carrier").getAsDouble()));
                tariff.addProperty("petsRatesField", "0.00");
                tariff.addProperty("petsFeeField", "0.00");
                JsonArray tariffs = new JsonArray();
                tariffs.add(tariff);
                JsonObject accommodation = new JsonObject();
                accommodation.add("tariffsField", tariffs);
                accommodations.add(accommodation);
            }
            JsonObject journey = new JsonObject();
            journey.add("accommodationsField", accommodations);
            journeys.add(journey);
        }
        JsonObject response = new JsonObject();
        // Unlike prices, filteredByRestrictions here holds one entry per journey, each with
        // accommodationsField directly and no journeys wrapper.
        response.add("filteredByRestrictions", journeys);
        return Reply.old(response);
    }

    /** {amounts[],currency} → responseV2.price[]: each amount times the rate, at least the minimum. */
    private static Reply insurance(Call call) {
        // An empty amounts array is not refused; it gives an empty price list.
        if (!call.body.has("amounts")) {
            return oldError(400, "No amounts");
        }
        JsonObject insurance = StubServer.data.root.getAsJsonObject("insurance");
        JsonArray prices = new JsonArray();
        for (JsonElement amount : call.body.getAsJsonArray("amounts")) {
            // Example: with rate 0.05 and minimum 12, an amount of 200 gives 12, because 10 is
            // below the minimum, and 350 gives 17.5.
            double price = Math.max(insurance.get("minimum").getAsDouble(),
                    amount.getAsDouble() * insurance.get("rate").getAsDouble());
            // Rounds to cents as a JSON number: 17.456 gives 17.46.
            prices.add(Math.round(price * 100) / 100.0);
        }
        JsonObject price = new JsonObject();
        price.add("price", prices);
        JsonObject response = new JsonObject();
        response.add("responseV2", price);
        return Reply.old(response);
    }

    /** An old service's refusal: CommListener reports code and msg. */
    private static Reply oldError(int code, String message) {
        // Built with Reply.ok rather than Reply.old, so the given code only fills the body's code
        // field next to msg; nothing shown here sets an HTTP status from it.
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("msg", message);
        return Reply.ok(json);
    }
}
