/*
 * Stand-in backend (see StubServer): the old Fleet.svc services. GetFleet lists the ships of the
 * "fleet" data with their section (the app's fleet_sections); GetShip answers one ship's figures,
 * on-board services and gallery (images this server serves) as rows of a search result.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import stub.server.StubServer.Call;
import stub.server.StubServer.Handler;
import stub.server.StubServer.Reply;

final class Fleet {

    private Fleet() {
    }

    static void register(Map<String, Handler> routes) {
        routes.put("POST Fleet.svc/GetFleet", Fleet::fleet);
        routes.put("POST Fleet.svc/GetShip", Fleet::ship);
    }

    private static Reply fleet(Call call) {
        JsonArray entries = new JsonArray();
        for (JsonElement element : StubServer.data.list("fleet")) {
            JsonObject ship = element.getAsJsonObject();
            JsonObject code = new JsonObject();
            code.add("Value", ship.get("ship"));
            JsonObject properties = new JsonObject();
            properties.add("ShipCode", code);
            properties.addProperty("Title", name(ship));
            properties.add("FleedType", ship.get("section"));
            JsonObject content = new JsonObject();
            content.add("properties", properties);
            JsonObject entry = new JsonObject();
            entry.add("content", content);
            entries.add(entry);
        }
        JsonObject response = new JsonObject();
        response.add("entry", entries);
        return Reply.old(response);
    }

    /** {shipCode} → one row of cells (Key, Value.Text[0]); an unknown ship gives no rows. */
    private static Reply ship(Call call) {
        String code = call.body.get("shipCode").getAsString();
        JsonArray rows = new JsonArray();
        for (JsonElement element : StubServer.data.list("fleet")) {
            JsonObject ship = element.getAsJsonObject();
            if (ship.get("ship").getAsString().equals(code)) {
                JsonArray cells = new JsonArray();
                cell(cells, "TotalLength", ship.get("length").getAsString());
                cell(cells, "Breadth", ship.get("breadth").getAsString());
                cell(cells, "Depth", ship.get("depth").getAsString());
                cell(cells, "CapacityLineal", ship.get("lineal").getAsString());
                cell(cells, "Speed", ship.get("speed").getAsString());
                cell(cells, "EnginePower", ship.get("power").getAsString());
                cell(cells, "CapacityPassengers", ship.get("passengers").getAsString());
                cell(cells, "CapacityVehicles", ship.get("vehicles").getAsString());
                JsonArray services = new JsonArray();
                for (JsonElement service : ship.getAsJsonArray("services")) {
                    JsonObject item = new JsonObject();
                    item.addProperty("title", Data.text(StubServer.data.find("serviceTypes", service.getAsString()), "title", call.lang));
                    item.add("imageUrl", service);
                    services.add(item);
                }
                cell(cells, "OnBoardServices", services.toString());
                JsonArray gallery = new JsonArray();
                for (JsonElement image : ship.getAsJsonArray("gallery")) {
                    String name = image.getAsString();
                    JsonObject item = new JsonObject();
                    item.addProperty("linkUrl", "<a href=\"" + StubServer.imageUrl(name) + "\">/images/" + name + "</a>");
                    gallery.add(item);
                }
                cell(cells, "ImageGallery", gallery.toString());
                JsonObject row = new JsonObject();
                row.add("Cells", cells);
                rows.add(row);
            }
        }
        JsonObject table = new JsonObject();
        table.add("Rows", rows);
        JsonObject relevant = new JsonObject();
        relevant.add("Table", table);
        JsonObject primary = new JsonObject();
        primary.add("RelevantResults", relevant);
        JsonObject response = new JsonObject();
        response.add("PrimaryQueryResult", primary);
        return Reply.old(response);
    }

    /** The ship's own name in the fleet data, else its name in the reference list of ships. */
    private static String name(JsonObject ship) {
        return ship.has("name") ? ship.get("name").getAsString()
                : StubServer.data.find("ships", ship.get("ship").getAsString()).get("name").getAsString();
    }

    private static void cell(JsonArray cells, String key, String text) {
        JsonArray texts = new JsonArray();
        texts.add(text);
        JsonObject value = new JsonObject();
        value.add("Text", texts);
        JsonObject cell = new JsonObject();
        cell.addProperty("Key", key);
        cell.add("Value", value);
        cells.add(cell);
    }
}
