/*
 * Stand-in backend (see StubServer): the web's privacy-terms page
 * (<web>/<lang>/api/privacyterms?url=/<lang>/app/<Page>), from the data files' "privacyTerms" by page.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import stub.server.StubServer.Call;
import stub.server.StubServer.Handler;
import stub.server.StubServer.Reply;

final class PrivacyTerms {

    private PrivacyTerms() {
    }

    static void register(Map<String, Handler> routes) {
        routes.put("GET /web/privacyterms", PrivacyTerms::page);
    }

    /** {data: {privacyTitle, blocks[{title, description, hasLink, link}]}} in the call's language; 404 for an unknown page. */
    private static Reply page(Call call) {
        JsonElement url = call.body.get("url");
        String name = url == null ? "" : url.getAsString().substring(url.getAsString().lastIndexOf('/') + 1);
        JsonObject page = StubServer.data.root.getAsJsonObject("privacyTerms").getAsJsonObject(name);
        if (page == null) {
            return Reply.error(404, "No such page: " + name);
        }
        JsonArray blocks = new JsonArray();
        for (JsonElement item : page.getAsJsonArray("blocks")) {
            JsonObject block = item.getAsJsonObject();
            JsonObject out = new JsonObject();
            out.addProperty("title", Data.text(block, "title", call.lang));
            out.addProperty("description", Data.text(block, "description", call.lang));
            out.addProperty("hasLink", block.has("link"));
            if (block.has("link")) {
                out.addProperty("link", block.get("link").getAsString());
            }
            blocks.add(out);
        }
        JsonObject data = new JsonObject();
        data.addProperty("privacyTitle", Data.text(page, "privacyTitle", call.lang));
        data.add("blocks", blocks);
        JsonObject json = new JsonObject();
        json.add("data", data);
        return Reply.ok(json);
    }
}
