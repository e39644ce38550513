/*
 * Stand-in backend (see StubServer): the reference lists. Old CommonData.svc services (one list
 * each, under the key CommonDataSupplier reads, plus GetMD5: an MD5 per service over the JSON it
 * serves) and the new API's /v1/Ports and /v1/Prefix, all built from the data files in the request's
 * language.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import stub.server.StubServer.Call;
import stub.server.StubServer.Handler;
import stub.server.StubServer.Reply;

final class CommonData {

    private static final String[] SERVICES = {
        "GetVehicles", "GetGenders", "GetDocumentTypes", "GetPorts", "GetCountries", "GetShips", "GetTariffs",
        "GetPayments", "GetValidJourneysMigration", "GetAdvantages", "GetAccommodations", "GetMunicipalities",
        "GetAccommodationDetail", "GetRestrictions"
    };

    private CommonData() {
    }

    static void register(Map<String, Handler> routes) {
        routes.put("POST CommonData.svc/GetMD5", CommonData::md5);
        for (String service : SERVICES) {
            routes.put("POST CommonData.svc/" + service, call -> Reply.old(response(service, call.lang)));
        }
        routes.put("GET /v1/Ports", CommonData::ports);
        routes.put("GET /v1/Prefix", CommonData::prefixes);
    }

    private static Reply md5(Call call) throws Exception {
        JsonArray list = new JsonArray();
        for (String service : SERVICES) {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(response(service, call.lang).toString().getBytes(StandardCharsets.UTF_8));
            JsonObject method = new JsonObject();
            method.addProperty("name", service);
            method.addProperty("md5", String.format("%032x", new BigInteger(1, digest)));
            JsonObject item = new JsonObject();
            item.add("method", method);
            list.add(item);
        }
        return Reply.old(list);
    }

    /** What a service answers inside "response". */
    private static JsonObject response(String service, String lang) {
        Data data = StubServer.data;
        JsonObject response = new JsonObject();
        JsonArray list = new JsonArray();
        switch (service) {
            case "GetVehicles":
                for (JsonElement element : data.root.getAsJsonObject("vehicles").getAsJsonArray("categories")) {
                    JsonObject category = element.getAsJsonObject();
                    JsonObject item = coded(category.get("code").getAsString(), Data.text(category, "description", lang));
                    item.add("minLength", category.get("minLength"));
                    item.add("maxLength", category.get("maxLength"));
                    item.addProperty("minHeightField", category.get("minHeight").getAsString());
                    list.add(item);
                }
                response.add("vehicles", list);
                break;
            case "GetGenders":
                response.add("genders", codedList(data.list("genders"), lang));
                break;
            case "GetDocumentTypes":
                response.add("documentTypes", codedList(data.list("documentTypes"), lang));
                break;
            case "GetCountries":
                response.add("countries", codedList(data.list("countries"), lang));
                break;
            case "GetTariffs":
                response.add("tariffs", codedList(data.list("tariffs"), lang));
                break;
            case "GetPayments":
                response.add("payments", codedList(data.list("payments"), lang));
                break;
            case "GetPorts":
                for (JsonElement element : data.list("ports")) {
                    JsonObject port = element.getAsJsonObject();
                    JsonObject item = new JsonObject();
                    item.add("codeField", port.get("code"));
                    item.add("nameField", port.get("name"));
                    item.add("GMT", port.get("gmt"));
                    list.add(item);
                }
                response.add("ports", list);
                break;
            case "GetShips":
                for (JsonElement element : data.list("ships")) {
                    JsonObject ship = element.getAsJsonObject();
                    JsonObject item = coded(ship.get("code").getAsString(), ship.get("name").getAsString());
                    item.add("typeField", ship.get("type"));
                    list.add(item);
                }
                response.add("ships", list);
                break;
            case "GetValidJourneysMigration":
                for (JsonElement element : data.list("routes")) {
                    JsonObject route = element.getAsJsonObject();
                    JsonArray between = route.getAsJsonArray("between");
                    list.add(journey(route, between.get(0).getAsString(), between.get(1).getAsString()));
                    list.add(journey(route, between.get(1).getAsString(), between.get(0).getAsString()));
                }
                JsonObject migration = new JsonObject();
                migration.add("journeys", list);
                response.add("responseMigration", migration);
                break;
            case "GetAdvantages":
                for (JsonElement element : data.list("advantages")) {
                    JsonObject advantage = element.getAsJsonObject();
                    JsonObject item = coded(advantage.get("code").getAsString(), Data.text(advantage, "description", lang));
                    item.add("sourceField", advantage.get("type"));
                    list.add(item);
                }
                response.add("advantages", list);
                break;
            case "GetAccommodations":
                for (JsonElement element : data.list("accommodations")) {
                    JsonObject accommodation = element.getAsJsonObject();
                    JsonObject item = coded(accommodationCode(accommodation), Data.text(accommodation, "description", lang));
                    item.add("categoryField", accommodation.get("category"));
                    item.add("typeField", accommodation.get("type"));
                    item.add("profileField", accommodation.get("profile"));
                    item.add("useField", accommodation.get("use"));
                    list.add(item);
                }
                response.add("accommodations", list);
                break;
            case "GetAccommodationDetail":
                for (JsonElement element : data.list("accommodations")) {
                    JsonObject accommodation = element.getAsJsonObject();
                    JsonObject item = new JsonObject();
                    item.addProperty("codeField", accommodationCode(accommodation));
                    item.addProperty("nameField", Data.text(accommodation, "description", lang));
                    list.add(item);
                }
                response.add("accommodations", list);
                break;
            case "GetMunicipalities":
                for (JsonElement element : data.list("municipalities")) {
                    JsonObject municipality = element.getAsJsonObject();
                    JsonObject item = coded(municipality.get("code").getAsString(), municipality.get("name").getAsString());
                    item.add("zoneField", municipality.get("zone"));
                    list.add(item);
                }
                response.add("municipalities", list);
                break;
            case "GetRestrictions":
                for (JsonElement element : data.list("restrictions")) {
                    JsonObject restriction = element.getAsJsonObject();
                    JsonObject item = coded(restriction.get("code").getAsString(), Data.text(restriction, "description", lang));
                    item.addProperty("nameField", Data.text(restriction, "name", lang));
                    list.add(item);
                }
                response.add("tariffRestrictions", list);
                break;
            default:
                throw new IllegalArgumentException(service);
        }
        return response;
    }

    /**
     * A route one way, as Gson reads it into the app's Route: its zone is the first port's, its
     * advantages those of that zone plus those of no zone.
     */
    private static JsonObject journey(JsonObject route, String origin, String destination) {
        Data data = StubServer.data;
        JsonObject from = data.find("ports", origin);
        String zone = data.find("ports", route.getAsJsonArray("between").get(0).getAsString()).get("zone").getAsString();
        JsonArray advantages = new JsonArray();
        for (JsonElement element : data.list("advantages")) {
            JsonObject advantage = element.getAsJsonObject();
            if (!advantage.has("zone") || advantage.get("zone").getAsString().equals(zone)) {
                advantages.add(advantage.get("code"));
            }
        }
        JsonObject item = new JsonObject();
        item.addProperty("originField", origin);
        item.addProperty("destinationField", destination);
        item.addProperty("descriptionField", from.get("name").getAsString() + " - "
                + data.find("ports", destination).get("name").getAsString());
        item.add("minAgeField", (route.has("babyAge") ? route : data.root).get("babyAge"));
        item.add("maxAgeField", (route.has("childAge") ? route : data.root).get("childAge"));
        item.addProperty("zoneField", zone);
        item.add("advantagesField", advantages);
        return item;
    }

    /** The code the app builds in Accommodation.getCode: type, category (not for seats, "B"), profile, use. */
    static String accommodationCode(JsonObject accommodation) {
        String type = accommodation.get("type").getAsString();
        return type + (type.equals("B") ? "" : accommodation.get("category").getAsString())
                + accommodation.get("profile").getAsString() + accommodation.get("use").getAsString();
    }

    private static JsonObject coded(String code, String description) {
        JsonObject item = new JsonObject();
        item.addProperty("codeField", code);
        item.addProperty("descriptionField", description);
        return item;
    }

    private static JsonArray codedList(JsonArray items, String lang) {
        JsonArray list = new JsonArray();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            list.add(coded(item.get("code").getAsString(), Data.text(item, "description", lang)));
        }
        return list;
    }

    private static Reply ports(Call call) {
        JsonArray list = new JsonArray();
        for (JsonElement element : StubServer.data.list("ports")) {
            JsonObject port = element.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("id", port.get("code"));
            item.add("name", port.get("name"));
            item.add("hasPDF417", port.get("hasPDF417"));
            list.add(item);
        }
        JsonObject json = new JsonObject();
        json.add("puertos", list);
        return Reply.ok(json);
    }

    /** Phone prefixes, one per country of the data files, named in the request's language. */
    private static Reply prefixes(Call call) {
        JsonArray list = new JsonArray();
        JsonArray countries = StubServer.data.list("countries");
        for (int i = 0; i < countries.size(); i++) {
            JsonObject country = countries.get(i).getAsJsonObject();
            String prefix = country.get("prefix").getAsString();
            JsonObject item = new JsonObject();
            item.add("codigoPais", country.get("code"));
            item.addProperty("prefijo", prefix);
            item.addProperty("formatoCorto", "+" + prefix);
            item.addProperty("displayName", Data.text(country, "description", call.lang) + " (+" + prefix + ")");
            item.addProperty("idioma", call.lang);
            item.addProperty("orden", String.valueOf(i + 1));
            list.add(item);
        }
        JsonObject json = new JsonObject();
        json.add("prefixs", list);
        return Reply.ok(json);
    }
}
