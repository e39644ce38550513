/*
 * Stand-in backend (see StubServer): the sailing side of booking steps 1 and 2. The sailings of
 * one day with the accommodations that fit the occupation asked
 * (JourneyAvailability.svc GetDayWithAvailabilityAndAccommodations v2) and the on-board services a
 * ship sells (Ancillary.svc Get), from the sailings and "shipServices" of the data files.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stub.server.Sailings.Sailing;
import stub.server.StubServer.Call;
import stub.server.StubServer.Handler;
import stub.server.StubServer.Reply;

/**
 * Answers two POST routes from the data files. The first lists one day's sailings between two
 * ports, skipping those that have already departed. Each sailing carries one distribution per ship
 * accommodation whose capacity lets the asked adults and children be split so that every room has
 * an adult. The second lists a ship's on-board service groups, with per-language texts and prices
 * rounded to two decimals. register puts both handlers in the route map. The package-visible
 * helpers read request dates, sailing codes and data records.
 */
final class BookingSailings {

    private BookingSailings() {
    }

    static void register(Map<String, Handler> routes) {
        routes.put("POST JourneyAvailability.svc/GetDayWithAvailabilityAndAccommodations", BookingSailings::day);
        routes.put("POST Ancillary.svc/Get", BookingSailings::onBoard);
    }

    /**
     * {journeys:[{from,to,outwardDate,occupation}]} → responseV2.dayWithAvailability: the sailings
     * of that day not yet gone, each with one distribution per accommodation of its ship that
     * holds the adults and children (every cabin with an adult) and its kennels as numPetsField.
     */
    private static Reply day(Call call) {
        JsonObject asked = call.body.getAsJsonArray("journeys").get(0).getAsJsonObject();
        JsonObject passengers = asked.getAsJsonObject("occupation").getAsJsonObject("passengers");
        int adults = passengers.get("numAdults").getAsInt();
        int children = passengers.get("numChildren").getAsInt();
        JsonArray list = new JsonArray();
        for (Sailing sailing : Sailings.on(asked.get("from").getAsString(), asked.get("to").getAsString(),
                date(asked.getAsJsonObject("outwardDate")))) {
            if (sailing.departure.isBefore(LocalDateTime.now())) {
                continue;
            }
            JsonObject services = StubServer.data.find("shipServices", sailing.ship);
            JsonArray distributions = new JsonArray();
            for (JsonElement code : services.getAsJsonArray("accommodations")) {
                JsonObject offer = StubServer.data.find("accommodationOffers", code.getAsString());
                List<int[]> rooms = split(adults, children, offer.get("capacity").getAsInt());
                if (rooms != null) {
                    distributions.add(distribution(code.getAsString(), rooms, services, call.lang));
                }
            }
            JsonObject item = new JsonObject();
            item.addProperty("journeyCodeField", sailing.code);
            item.addProperty("journeyDetails", String.format(Data.text(StubServer.data.root, "journeyDetails", call.lang),
                    name("ports", sailing.from), name("ports", sailing.to), name("ships", sailing.ship)));
            item.addProperty("shipCodeField", sailing.ship);
            item.add("outwardDateField", dateJson(sailing.departure.toLocalDate()));
            item.add("outwardTimeField", timeJson(sailing.departure.toLocalTime()));
            item.add("arriveDateField", dateJson(sailing.arrival.toLocalDate()));
            item.add("arriveTimeField", timeJson(sailing.arrival.toLocalTime()));
            item.add("distributions", distributions);
            list.add(item);
        }
        JsonObject days = new JsonObject();
        days.add("dayWithAvailability", list);
        JsonObject response = new JsonObject();
        response.add("responseV2", days);
        return Reply.old(response);
    }

    /**
     * Adults and children over as few accommodations of that capacity as hold them, one adult in
     * each first, then the other adults and the children in order; null when there are fewer
     * adults than accommodations.
     */
    static List<int[]> split(int adults, int children, int capacity) {
        int rooms = (adults + children + capacity - 1) / capacity;
        if (rooms == 0 || rooms > adults) {
            return null;
        }
        List<int[]> split = new ArrayList<>();
        int adultsLeft = adults - rooms;
        int childrenLeft = children;
        for (int i = 0; i < rooms; i++) {
            int more = Math.min(adultsLeft, capacity - 1);
            adultsLeft -= more;
            int minors = Math.min(childrenLeft, capacity - 1 - more);
            childrenLeft -= minors;
            split.add(new int[]{1 + more, minors});
        }
        return split;
    }

    private static JsonObject distribution(String code, List<int[]> rooms, JsonObject services, String lang) {
        JsonObject def = accommodation(code);
        JsonArray accommodations = new JsonArray();
        for (int[] room : rooms) {
            JsonObject item = new JsonObject();
            item.add("codeField", def.get("type"));
            item.add("useField", def.get("use"));
            item.add("categoryField", def.get("category"));
            item.add("profileField", def.get("profile"));
            item.addProperty("numAdultsDistribution", room[0]);
            item.addProperty("numChildrenDistribution", room[1]);
            item.addProperty("accommodationDetails", Data.text(def, "description", lang));
            JsonObject occupation = new JsonObject();
            occupation.addProperty("numPetsField", services.get("kennels").getAsString());
            item.add("occupationField", occupation);
            accommodations.add(item);
        }
        JsonObject distribution = new JsonObject();
        distribution.add("accommodations", accommodations);
        return distribution;
    }

    /** The accommodation of the data files with that code (as CommonData hands it out), or null. */
    static JsonObject accommodation(String code) {
        for (JsonElement element : StubServer.data.list("accommodations")) {
            if (CommonData.accommodationCode(element.getAsJsonObject()).equals(code)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * {shipCode} → ancillaries[]: the ship's on-board service groups, each with its dates and
     * services (times of day, web and on-board prices, VAT), in the request's language.
     */
    private static Reply onBoard(Call call) {
        JsonObject services = StubServer.data.find("shipServices", call.body.get("shipCode").getAsString());
        JsonArray groups = new JsonArray();
        for (JsonElement code : services == null ? new JsonArray() : services.getAsJsonArray("onBoard")) {
            JsonObject def = StubServer.data.find("onBoardGroups", code.getAsString());
            JsonArray items = new JsonArray();
            for (JsonElement element : def.getAsJsonArray("items")) {
                JsonObject service = element.getAsJsonObject();
                JsonObject item = new JsonObject();
                item.add("codeField", service.get("code"));
                item.addProperty("titleField", Data.text(service, "title", call.lang));
                item.addProperty("subtitleField", Data.text(service, "subtitle", call.lang));
                item.add("startTimeField", timeJson(LocalTime.parse(service.get("from").getAsString())));
                item.add("finishTimeField", timeJson(LocalTime.parse(service.get("until").getAsString())));
                item.add("startDateField", dateJson(LocalDate.parse(def.get("from").getAsString())));
                item.add("finishDateField", dateJson(LocalDate.parse(def.get("until").getAsString())));
                item.addProperty("webPriceField", money(service.get("web").getAsDouble()));
                item.addProperty("boardPriceField", money(service.get("board").getAsDouble()));
                item.addProperty("ivaField", service.get("iva").getAsString());
                items.add(item);
            }
            JsonObject group = new JsonObject();
            group.add("codeField", def.get("code"));
            group.addProperty("titleField", Data.text(def, "title", call.lang));
            group.add("startDateField", dateJson(LocalDate.parse(def.get("from").getAsString())));
            group.add("finishDateField", dateJson(LocalDate.parse(def.get("until").getAsString())));
            group.add("ancillariesField", items);
            groups.add(group);
        }
        JsonObject response = new JsonObject();
        response.add("ancillaries", groups);
        return Reply.old(response);
    }

    /** The sailing a priced journey of a request names: from, to, outwardDate and outwardTime. */
    static Sailing sailing(JsonObject journey) {
        JsonObject time = journey.getAsJsonObject("outwardTime");
        LocalDateTime at = date(journey.getAsJsonObject("outwardDate"))
                .atTime(time.get("hour").getAsInt(), time.get("minutes").getAsInt());
        return Sailings.byCode(journey.get("from").getAsString() + journey.get("to").getAsString()
                + at.format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")));
    }

    /** A request's {day, month, year}. */
    static LocalDate date(JsonObject date) {
        return LocalDate.of(date.get("year").getAsInt(), date.get("month").getAsInt(), date.get("day").getAsInt());
    }

    static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", Math.round(amount * 100) / 100.0);
    }

    private static String name(String list, String code) {
        return StubServer.data.find(list, code).get("name").getAsString();
    }

    private static JsonObject dateJson(LocalDate date) {
        JsonObject json = new JsonObject();
        json.addProperty("dayField", date.getDayOfMonth());
        json.addProperty("monthField", date.getMonthValue());
        json.addProperty("yearField", date.getYear());
        return json;
    }

    private static JsonObject timeJson(LocalTime time) {
        JsonObject json = new JsonObject();
        json.addProperty("hourField", time.getHour());
        json.addProperty("minutesField", time.getMinute());
        return json;
    }
}
