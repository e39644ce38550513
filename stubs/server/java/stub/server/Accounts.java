/*
 * Stand-in backend (see StubServer): the user accounts, seeded from the data files' "accounts", and the
 * session tokens issued for them, all kept in memory.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class Accounts {

    private final Map<String, JsonObject> byEmail = new HashMap<>();
    private final Map<String, String> emailByToken = new HashMap<>();

    Accounts(JsonArray seed) {
        for (JsonElement item : seed) {
            JsonObject account = item.getAsJsonObject().deepCopy();
            byEmail.put(account.get("email").getAsString().toLowerCase(Locale.ROOT), account);
        }
    }

    /** A new session token when email and password match an account, else null. */
    public synchronized String login(String email, String password) {
        JsonObject account = email == null ? null : byEmail.get(email.toLowerCase(Locale.ROOT));
        if (account == null || !account.get("password").getAsString().equals(password)) {
            return null;
        }
        return issue(account.get("email").getAsString().toLowerCase(Locale.ROOT));
    }

    /** A new account with that profile and a session token for it; null when the mail is taken. */
    synchronized String register(String email, String password, JsonObject profile) {
        String key = email.toLowerCase(Locale.ROOT);
        if (byEmail.containsKey(key)) {
            return null;
        }
        int id = byEmail.values().stream().mapToInt(a -> a.get("id").getAsInt()).max().orElse(1000) + 1;
        JsonObject account = new JsonObject();
        account.addProperty("id", String.valueOf(id));
        account.addProperty("email", email);
        account.addProperty("password", password);
        account.add("profile", profile);
        byEmail.put(key, account);
        return issue(key);
    }

    /** The account of that mail, or null. */
    synchronized JsonObject byEmail(String email) {
        return email == null ? null : byEmail.get(email.toLowerCase(Locale.ROOT));
    }

    synchronized void setPassword(JsonObject account, String password) {
        account.addProperty("password", password);
    }

    /** Ends a session; false when the token is unknown. */
    synchronized boolean revoke(String token) {
        return token != null && emailByToken.remove(token) != null;
    }

    /** Replaces a token in use by a new one; null when the token is unknown. */
    synchronized String renew(String token) {
        String email = token == null ? null : emailByToken.remove(token);
        return email == null ? null : issue(email);
    }

    /** The account a session token belongs to, or null. */
    public synchronized JsonObject byToken(String token) {
        String email = token == null ? null : emailByToken.get(token);
        return email == null ? null : byEmail.get(email);
    }

    private String issue(String email) {
        String token = UUID.randomUUID().toString().replace("-", "");
        emailByToken.put(token, email);
        return token;
    }
}
