/*
 * Stand-in backend (see StubServer): the contents of the data files and the lookups its handlers share.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Data {

    final JsonObject root;

    Data(JsonObject root) {
        this.root = root;
    }

    JsonArray list(String name) {
        return root.getAsJsonArray(name);
    }

    /** The entry of list name whose "code" is code, or null. */
    JsonObject find(String name, String code) {
        for (JsonElement item : list(name)) {
            if (item.getAsJsonObject().get("code").getAsString().equals(code)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * item[key] as text: a plain string, or an object by language ({"es": .., "en": ..}) read in
     * lang, else Spanish.
     */
    static String text(JsonObject item, String key, String lang) {
        JsonElement value = item.get(key);
        if (value == null || value.isJsonNull()) {
            return "";
        }
        if (value.isJsonObject()) {
            JsonObject texts = value.getAsJsonObject();
            return (texts.has(lang) ? texts.get(lang) : texts.get("es")).getAsString();
        }
        return value.getAsString();
    }
}
