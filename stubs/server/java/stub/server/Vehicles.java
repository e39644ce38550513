/*
 * Stand-in backend (see StubServer): the new API's /v1/Vehicles services. Brands and models of a
 * vehicle type from the data files' vehicles.brands, and the notices of models the catalogue
 * lacks (CreateMakeAndModels), kept in memory.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.server.StubServer.Call;
import stub.server.StubServer.Handler;
import stub.server.StubServer.Reply;

public final class Vehicles {

    private static final List<JsonObject> notices = new ArrayList<>();

    private Vehicles() {
    }

    static void register(Map<String, Handler> routes) {
        synchronized (notices) {
            notices.clear();
        }
        routes.put("POST /v1/Vehicles/GetVehiclesBrands", Vehicles::brands);
        routes.put("POST /v1/Vehicles/GetVehiclesModels", Vehicles::models);
        routes.put("POST /v1/Vehicles/CreateMakeAndModels", Vehicles::notice);
    }

    /** The models the app reported as new ({make, model, type}), oldest first. */
    public static List<JsonObject> notices() {
        synchronized (notices) {
            return new ArrayList<>(notices);
        }
    }

    /** {RangeField, ParamsField{TypeField}} → vehiclesBrandsField: the brands with a model of that type. */
    private static Reply brands(Call call) {
        String type = params(call).get("TypeField").getAsString();
        JsonArray list = new JsonArray();
        for (JsonElement element : StubServer.data.root.getAsJsonObject("vehicles").getAsJsonArray("brands")) {
            JsonObject brand = element.getAsJsonObject();
            if (!models(brand, type).isEmpty()) {
                JsonObject item = new JsonObject();
                item.add("nameField", brand.get("name"));
                list.add(item);
            }
        }
        JsonObject json = new JsonObject();
        json.add("vehiclesBrandsField", range(call, list));
        return Reply.ok(json);
    }

    /** {RangeField, ParamsField{brandField, TypeField}} → vehiclesModelsField: that brand's models of the type. */
    private static Reply models(Call call) {
        JsonObject params = params(call);
        String name = params.get("brandField").getAsString();
        JsonArray list = new JsonArray();
        for (JsonElement element : StubServer.data.root.getAsJsonObject("vehicles").getAsJsonArray("brands")) {
            JsonObject brand = element.getAsJsonObject();
            if (brand.get("name").getAsString().equalsIgnoreCase(name.trim())) {
                for (JsonObject model : models(brand, params.get("TypeField").getAsString())) {
                    JsonObject item = new JsonObject();
                    item.add("nameField", model.get("name"));
                    item.add("lengthField", model.get("length"));
                    item.add("heightField", model.get("height"));
                    item.add("weightField", model.get("weight"));
                    list.add(item);
                }
            }
        }
        JsonObject json = new JsonObject();
        json.add("vehiclesModelsField", range(call, list));
        return Reply.ok(json);
    }

    /** {make, model, type}: records the notice and answers it back. */
    private static Reply notice(Call call) {
        JsonObject notice = new JsonObject();
        for (String key : new String[] {"make", "model", "type"}) {
            JsonElement value = call.body.get(key);
            if (value == null || value.isJsonNull() || value.getAsString().isEmpty()) {
                return Reply.error(400, "Missing " + key);
            }
            notice.add(key, value);
        }
        synchronized (notices) {
            notices.add(notice);
        }
        return Reply.ok(notice);
    }

    private static List<JsonObject> models(JsonObject brand, String type) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : brand.getAsJsonArray("models")) {
            if (element.getAsJsonObject().get("type").getAsString().equals(type)) {
                found.add(element.getAsJsonObject());
            }
        }
        return found;
    }

    private static JsonObject params(Call call) {
        return call.body.getAsJsonObject("ParamsField");
    }

    /** RangeField {FirstField, LastField}: the 1-based first item and the last one, 0 for all that follow. */
    private static JsonArray range(Call call, JsonArray list) {
        JsonObject range = call.body.getAsJsonObject("RangeField");
        int first = Math.max(1, range.get("FirstField").getAsInt());
        int last = range.get("LastField").getAsInt();
        JsonArray page = new JsonArray();
        for (int i = first; i <= list.size() && (last == 0 || i <= last); i++) {
            page.add(list.get(i - 1));
        }
        return page;
    }
}
