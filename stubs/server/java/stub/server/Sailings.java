/*
 * Stand-in backend (see StubServer): the sailings of the data files ("sailings": route, ship,
 * weekdays 1 = Monday .. 7 = Sunday, departure time, duration) laid out on real dates.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

final class Sailings {

    /** One sailing on one date; code is the journey code the services hand out for it. */
    static final class Sailing {
        final JsonObject def;
        final String from;
        final String to;
        final String ship;
        final LocalDateTime departure;
        final LocalDateTime arrival;
        final String code;

        Sailing(JsonObject def, LocalDate day) {
            this.def = def;
            from = def.get("from").getAsString();
            to = def.get("to").getAsString();
            ship = def.get("ship").getAsString();
            departure = day.atTime(LocalTime.parse(def.get("departure").getAsString()));
            String[] duration = def.get("duration").getAsString().split(":");
            arrival = departure.plusHours(Integer.parseInt(duration[0])).plusMinutes(Integer.parseInt(duration[1]));
            code = from + to + departure.format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
        }
    }

    private Sailings() {
    }

    /** The sailings from one port to another on that day, by departure time. */
    static List<Sailing> on(String from, String to, LocalDate day) {
        List<Sailing> found = new ArrayList<>();
        for (JsonElement item : StubServer.data.list("sailings")) {
            JsonObject def = item.getAsJsonObject();
            if (def.get("from").getAsString().equals(from) && def.get("to").getAsString().equals(to)) {
                for (JsonElement weekday : def.getAsJsonArray("weekdays")) {
                    if (weekday.getAsInt() == day.getDayOfWeek().getValue()) {
                        found.add(new Sailing(def, day));
                    }
                }
            }
        }
        found.sort((a, b) -> a.departure.compareTo(b.departure));
        return found;
    }

    /** A date as the app sends it: {day, month, year}. */
    static LocalDate date(JsonObject json) {
        return LocalDate.of(json.get("year").getAsInt(), json.get("month").getAsInt(), json.get("day").getAsInt());
    }

    /** A date as the old services answer it: {dayField, monthField, yearField}. */
    static JsonObject dateField(LocalDate date) {
        JsonObject json = new JsonObject();
        json.addProperty("dayField", String.valueOf(date.getDayOfMonth()));
        json.addProperty("monthField", String.valueOf(date.getMonthValue()));
        json.addProperty("yearField", String.valueOf(date.getYear()));
        return json;
    }

    /** The sailing a journey code names, or null. */
    static Sailing byCode(String code) {
        if (code == null || code.length() != 18) {
            return null;
        }
        LocalDateTime at = LocalDateTime.parse(code.substring(6), DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
        for (Sailing sailing : on(code.substring(0, 3), code.substring(3, 6), at.toLocalDate())) {
            if (sailing.departure.equals(at)) {
                return sailing;
            }
        }
        return null;
    }
}
