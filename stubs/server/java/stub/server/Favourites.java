/*
 * Stand-in backend (see StubServer): the account's favourite routes, kept in memory:
 * /v1/User/SetFavoriteRoute, GetAllFavoriteRoute and DeleteFavoriteRoute/{id}.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stub.server.StubServer.Call;
import stub.server.StubServer.Handler;
import stub.server.StubServer.Reply;

final class Favourites {

    /** Per account id: {id, alias, bookingJson (the route as JSON text), tag}. */
    private static final Map<String, List<JsonObject>> byAccount = new HashMap<>();
    private static int lastId;

    private Favourites() {
    }

    static void register(Map<String, Handler> routes) {
        synchronized (Favourites.class) {
            byAccount.clear();
        }
        routes.put("POST /v1/User/SetFavoriteRoute", Favourites::set);
        routes.put("GET /v1/User/GetAllFavoriteRoute", Favourites::all);
        routes.put("DELETE /v1/User/DeleteFavoriteRoute/{id}", Favourites::delete);
    }

    private static List<JsonObject> of(JsonObject account) {
        return byAccount.computeIfAbsent(account.get("id").getAsString(), k -> new ArrayList<>());
    }

    /** {alias, favoriteRoute, tag} → the stored favourite; 400 without an alias or a route. */
    private static synchronized Reply set(Call call) {
        JsonObject account = StubServer.accounts.byToken(call.token);
        if (account == null) {
            return Reply.error(401, "InvalidToken");
        }
        JsonElement alias = call.body.get("alias");
        JsonElement route = call.body.get("favoriteRoute");
        if (alias == null || alias.isJsonNull() || alias.getAsString().isEmpty() || route == null || !route.isJsonObject()) {
            return Reply.error(400, "InvalidFavoriteRoute");
        }
        JsonObject favourite = new JsonObject();
        favourite.addProperty("id", String.valueOf(++lastId));
        favourite.addProperty("alias", alias.getAsString());
        favourite.addProperty("bookingJson", route.toString());
        favourite.addProperty("tag", call.body.has("tag") ? call.body.get("tag").getAsString() : "");
        of(account).add(favourite);
        return Reply.ok(favourite);
    }

    private static synchronized Reply all(Call call) {
        JsonObject account = StubServer.accounts.byToken(call.token);
        if (account == null) {
            return Reply.error(401, "InvalidToken");
        }
        JsonArray list = new JsonArray();
        of(account).forEach(list::add);
        return Reply.ok(list);
    }

    /** Removes the account's favourite with the path's id; 404 when it has none such. */
    private static synchronized Reply delete(Call call) {
        JsonObject account = StubServer.accounts.byToken(call.token);
        if (account == null) {
            return Reply.error(401, "InvalidToken");
        }
        return of(account).removeIf(f -> f.get("id").getAsString().equals(call.id))
                ? Reply.ok(new JsonObject()) : Reply.error(404, "FavoriteRouteNotFound");
    }
}
