/*
 * Stand-in backend (see StubServer): the new API's profile save, over the Accounts store.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.util.Map;

import stub.server.StubServer.Call;
import stub.server.StubServer.Handler;
import stub.server.StubServer.Reply;

final class Profiles {

    private Profiles() {
    }

    static void register(Map<String, Handler> routes) {
        routes.put("POST /v1/User/CreateProfile", Profiles::createProfile);
    }

    /**
     * User.toJSONObject() of the Bearer token's account → its keys replace the stored profile's
     * (mail and id stay the account's), so the next GetProfile returns them; 401 without a session.
     */
    private static Reply createProfile(Call call) {
        JsonObject account = StubServer.accounts.byToken(call.token);
        if (account == null) {
            return Reply.error(401, "InvalidToken");
        }
        JsonObject profile;
        synchronized (account) {
            profile = account.getAsJsonObject("profile");
            call.body.entrySet().stream().filter(e -> !e.getKey().equals("email") && !e.getKey().equals("id"))
                    .forEach(e -> profile.add(e.getKey(), e.getValue()));
        }
        return Reply.ok(profile.deepCopy());
    }
}
