/*
 * Stand-in backend (see StubServer): the old JourneyAvailability.svc GetDaysWithAvailabilityDetailed,
 * a route's sailings day by day over a range of dates, from Sailings. Days before today and
 * sailings already gone are not offered; days without sailings are left out.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;

import stub.server.StubServer.Call;
import stub.server.StubServer.Handler;
import stub.server.StubServer.Reply;

final class Timetables {

    private Timetables() {
    }

    static void register(Map<String, Handler> routes) {
        routes.put("POST JourneyAvailability.svc/GetDaysWithAvailabilityDetailed", Timetables::detailed);
    }

    /** {from, to, initialDate, endDate} (dates as {day, month, year}) → the days and their sailings. */
    private static Reply detailed(Call call) {
        String from = call.body.get("from").getAsString();
        String to = call.body.get("to").getAsString();
        LocalDateTime now = LocalDateTime.now();
        // Sailings' arrival is on the departure port's clock; the timetable gives the arrival port's.
        long offset = gmt(from) - gmt(to);
        JsonArray days = new JsonArray();
        for (LocalDate day = Sailings.date(call.body.getAsJsonObject("initialDate")); !day.isAfter(Sailings.date(call.body.getAsJsonObject("endDate")));
                day = day.plusDays(1)) {
            JsonArray sailings = new JsonArray();
            for (Sailings.Sailing sailing : Sailings.on(from, to, day)) {
                if (sailing.departure.isAfter(now)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("journeyCodeField", sailing.code);
                    item.addProperty("shipCodeField", sailing.ship);
                    item.add("outwardDateField", Sailings.dateField(sailing.departure.toLocalDate()));
                    item.add("outwardTimeField", timeField(sailing.departure));
                    item.add("arriveDateField", Sailings.dateField(sailing.arrival.minusHours(offset).toLocalDate()));
                    item.add("arriveTimeField", timeField(sailing.arrival.minusHours(offset)));
                    sailings.add(item);
                }
            }
            if (sailings.size() > 0) {
                JsonObject list = new JsonObject();
                list.add("dayWithAvailability", sailings);
                JsonObject availability = new JsonObject();
                availability.addProperty("code", 0);
                availability.add("response", list);
                JsonObject item = new JsonObject();
                item.add("outwardDateField", Sailings.dateField(day));
                item.add("dayWithAvailability", availability);
                days.add(item);
            }
        }
        JsonObject outward = new JsonObject();
        outward.add("AvOutwardDates", days);
        JsonArray all = new JsonArray();
        all.add(outward);
        JsonObject response = new JsonObject();
        response.add("daysWithAvailability", all);
        return Reply.old(response);
    }

    private static long gmt(String port) {
        return StubServer.data.find("ports", port).get("gmt").getAsLong();
    }

    private static JsonObject timeField(LocalDateTime time) {
        JsonObject json = new JsonObject();
        json.addProperty("hourField", String.valueOf(time.getHour()));
        json.addProperty("minutesField", String.valueOf(time.getMinute()));
        return json;
    }
}
