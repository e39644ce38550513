/*
 * Stand-in backend (see StubServer): what the home search form asks. The return routes of a
 * route (CommonData.svc/GetInverseJourneys), the days a route sails
 * (JourneyAvailability.svc/GetDaysWithAvailability), the home slideshow
 * (MobileData.svc/GetHomeImages) and the discounts that can't go together
 * (CommonData.svc/GetAdvantageRestrictions), from the data files and the sailings.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;

import stub.server.StubServer.Call;
import stub.server.StubServer.Handler;
import stub.server.StubServer.Reply;

final class Search {

    private Search() {
    }

    static void register(Map<String, Handler> routes) {
        routes.put("POST CommonData.svc/GetInverseJourneys", Search::inverseJourneys);
        routes.put("POST JourneyAvailability.svc/GetDaysWithAvailability", Search::daysWithAvailability);
        routes.put("POST MobileData.svc/GetHomeImages", Search::homeImages);
        routes.put("POST CommonData.svc/GetAdvantageRestrictions", Search::advantageRestrictions);
    }

    /** → homeImages: the slideshow's files, as paths under the old API's base that the server serves. */
    private static Reply homeImages(Call call) {
        JsonArray images = new JsonArray();
        for (JsonElement name : StubServer.data.list("homeImages")) {
            images.add("images\\" + name.getAsString());
        }
        JsonObject response = new JsonObject();
        response.add("homeImages", images);
        return Reply.old(response);
    }

    /**
     * {origin, destination} → advantageRestrictions: the pairs of discounts that can't go together
     * in the zone of the route's origin.
     */
    private static Reply advantageRestrictions(Call call) {
        String zone = StubServer.data.find("ports", call.body.get("origin").getAsString()).get("zone").getAsString();
        JsonArray list = new JsonArray();
        for (JsonElement element : StubServer.data.list("advantageRestrictions")) {
            JsonObject restriction = element.getAsJsonObject();
            if (restriction.get("zone").getAsString().equals(zone)) {
                JsonObject item = new JsonObject();
                item.add("codeAdvantage1Field", restriction.getAsJsonArray("advantages").get(0));
                item.add("codeAdvantage2Field", restriction.getAsJsonArray("advantages").get(1));
                list.add(item);
            }
        }
        JsonObject response = new JsonObject();
        response.add("advantageRestrictions", list);
        return Reply.old(response);
    }

    /**
     * {origin, destination} → journeys[0].inversesField: every route of the data files that leaves
     * from where this one arrives.
     */
    private static Reply inverseJourneys(Call call) {
        String origin = call.body.get("origin").getAsString();
        String destination = call.body.get("destination").getAsString();
        JsonArray inverses = new JsonArray();
        for (JsonElement element : StubServer.data.list("routes")) {
            JsonArray between = element.getAsJsonObject().getAsJsonArray("between");
            for (int i = 0; i < 2; i++) {
                if (between.get(i).getAsString().equals(destination)) {
                    JsonObject inverse = new JsonObject();
                    inverse.addProperty("originField", destination);
                    inverse.add("destinationField", between.get(1 - i));
                    inverses.add(inverse);
                }
            }
        }
        JsonObject journey = new JsonObject();
        journey.addProperty("originField", origin);
        journey.addProperty("destinationField", destination);
        journey.add("inversesField", inverses);
        JsonArray journeys = new JsonArray();
        journeys.add(journey);
        JsonObject response = new JsonObject();
        response.add("journeys", journeys);
        return Reply.old(response);
    }

    /**
     * {from, to, initialDate, endDate} → daysWithAvailability[0].avOutwardDatesField: one entry per
     * day of the range with a sailing, available while one of that day's sailings has yet to leave.
     */
    private static Reply daysWithAvailability(Call call) {
        String from = call.body.get("from").getAsString();
        String to = call.body.get("to").getAsString();
        LocalDate end = Sailings.date(call.body.getAsJsonObject("endDate"));
        LocalDateTime now = LocalDateTime.now();
        JsonArray days = new JsonArray();
        for (LocalDate day = Sailings.date(call.body.getAsJsonObject("initialDate")); !day.isAfter(end); day = day.plusDays(1)) {
            boolean sails = false;
            boolean available = false;
            for (Sailings.Sailing sailing : Sailings.on(from, to, day)) {
                sails = true;
                available |= sailing.departure.isAfter(now);
            }
            if (sails) {
                JsonObject item = new JsonObject();
                item.add("outwardDateField", Sailings.dateField(day));
                item.addProperty("isAvailableField", available);
                days.add(item);
            }
        }
        JsonObject route = new JsonObject();
        route.add("avOutwardDatesField", days);
        JsonArray list = new JsonArray();
        list.add(route);
        JsonObject response = new JsonObject();
        response.add("daysWithAvailability", list);
        return Reply.old(response);
    }

}
