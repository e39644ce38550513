/*
 * Stand-in backend (see StubServer): the new API's /v1/User services, over the Accounts store.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import stub.server.StubServer.Call;
import stub.server.StubServer.Handler;
import stub.server.StubServer.Reply;

final class Users {

    private Users() {
    }

    static void register(Map<String, Handler> routes) {
        routes.put("POST /v1/User/RefreshToken", Users::refreshToken);
        routes.put("POST /v1/User/Login", Users::login);
        routes.put("GET /v1/User/GetProfile", Users::getProfile);
    }

    /**
     * {User, Password} (the booking dialog sends them lower-case) → {token, userId}; wrong
     * credentials answer both empty, as the app expects.
     */
    private static Reply login(Call call) {
        String email = text(call.body, "User", "user");
        String token = StubServer.accounts.login(email, text(call.body, "Password", "password"));
        JsonObject json = new JsonObject();
        json.addProperty("token", token == null ? "" : token);
        json.addProperty("userId", token == null ? "" : StubServer.accounts.byToken(token).get("id").getAsString());
        return Reply.ok(json);
    }

    /** The profile of the Bearer token's account, with its mail and id; 401 without a session. */
    private static Reply getProfile(Call call) {
        JsonObject account = StubServer.accounts.byToken(call.token);
        if (account == null) {
            return Reply.error(401, "InvalidToken");
        }
        JsonObject json = account.getAsJsonObject("profile").deepCopy();
        json.addProperty("email", account.get("email").getAsString());
        json.addProperty("id", account.get("id").getAsString());
        json.add("bookings", Bookings.ofAccount(account.get("email").getAsString()));
        return Reply.ok(json);
    }

    private static String text(JsonObject body, String key, String otherKey) {
        JsonElement value = body.has(key) ? body.get(key) : body.get(otherKey);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** {token} → {token: a new one}; the old token stops working. An unknown token gets 401. */
    private static Reply refreshToken(Call call) {
        JsonElement token = call.body.get("token");
        String renewed = StubServer.accounts.renew(token == null || token.isJsonNull() ? null : token.getAsString());
        if (renewed == null) {
            return Reply.error(401, "InvalidToken");
        }
        JsonObject json = new JsonObject();
        json.addProperty("token", renewed);
        return Reply.ok(json);
    }
}
