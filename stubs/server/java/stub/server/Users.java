/*
 * Stand-in backend (see StubServer): the new API's /v1/User services, over the Accounts store.
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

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
        routes.put("POST /v1/User/Register", Users::registerAccount);
        routes.put("POST /v1/User/RememberPassword", Users::rememberPassword);
        routes.put("POST /v1/User/ChangePassword", Users::changePassword);
        routes.put("POST /v1/User/Logout", Users::logout);
    }

    /**
     * {name, user, pass, confirmpass, marketingoption} → a new account and {token, userId}; a mail
     * in use answers 400 UserNameAlreadyExist, passwords that differ 400 PasswordNotEqual.
     */
    private static Reply registerAccount(Call call) {
        String email = text(call.body, "user");
        String password = text(call.body, "pass");
        if (password == null || !password.equals(text(call.body, "confirmpass"))) {
            return Reply.error(400, "PasswordNotEqual");
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("name", text(call.body, "name"));
        profile.addProperty("marketingOption", text(call.body, "marketingoption"));
        String token = StubServer.accounts.register(email, password, profile);
        if (token == null) {
            return Reply.error(400, "UserNameAlreadyExist");
        }
        JsonObject json = new JsonObject();
        json.addProperty("token", token);
        json.addProperty("userId", StubServer.accounts.byToken(token).get("id").getAsString());
        return Reply.ok(json);
    }

    /**
     * {mailToSend} → the account gets a new generated password (the real service mails it) and
     * {} is answered; an unknown mail answers 400 with code "3".
     */
    private static Reply rememberPassword(Call call) {
        JsonObject account = StubServer.accounts.byEmail(text(call.body, "mailToSend"));
        if (account == null) {
            JsonObject json = new JsonObject();
            json.addProperty("code", "3");
            json.addProperty("message", "UserNotFound");
            return new Reply(400, json);
        }
        StubServer.accounts.setPassword(account, "Nueva" + UUID.randomUUID().toString().substring(0, 6));
        return Reply.ok(new JsonObject());
    }

    /**
     * {oldpass, password, confirmpass} with the Bearer token → {error: {code: "0"}, token: a new
     * one}; a wrong current password answers 400 PasswordIncorrect, a new one that breaks the rules
     * (6+ characters, a lower- and an upper-case letter, both fields equal) 400 PasswordNotValid.
     */
    private static Reply changePassword(Call call) {
        JsonObject account = StubServer.accounts.byToken(call.token);
        if (account == null) {
            return Reply.error(401, "InvalidToken");
        }
        String password = text(call.body, "password");
        if (!account.get("password").getAsString().equals(text(call.body, "oldpass"))) {
            return Reply.error(400, "PasswordIncorrect");
        }
        if (password == null || !password.matches("(?=.*[a-z])(?=.*[A-Z]).{6,}")
                || !password.equals(text(call.body, "confirmpass"))) {
            return Reply.error(400, "PasswordNotValid");
        }
        StubServer.accounts.setPassword(account, password);
        JsonObject error = new JsonObject();
        error.addProperty("code", "0");
        JsonObject json = new JsonObject();
        json.add("error", error);
        json.addProperty("token", StubServer.accounts.renew(call.token));
        return Reply.ok(json);
    }

    /** Ends the Bearer token's session when one is sent (an unknown one gets 401) and answers {}. */
    private static Reply logout(Call call) {
        if (call.token != null && !StubServer.accounts.revoke(call.token)) {
            return Reply.error(401, "InvalidToken");
        }
        return Reply.ok(new JsonObject());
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

    private static String text(JsonObject body, String key) {
        return text(body, key, key);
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
