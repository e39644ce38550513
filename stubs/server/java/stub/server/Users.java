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
