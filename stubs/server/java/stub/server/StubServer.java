/*
 * Stand-in for the app's backend: one local HTTPS server that answers the old services
 * (<base>/MobileMW/<Service>.svc/<lang>/v<n>/<Method>, always POST) and the new API
 * (<base>/api/<lang>/v1/...) and the web's pages (<base>/<lang>/api/<page>?..., routed as "GET /web/<page>"
 * with the query's parameters in the body), computing each answer from the data files and the state the calls build.
 * Unknown paths answer 404.
 *
 * Start (from Java, e.g. a test or the start command): String base = StubServer.start(); it loads
 * every stubs/server/data/*.json (one object each, their keys merged; folder overridable with
 * -Dstub.server.dir) and keystore.p12, listens on a
 * free port and returns "https://127.0.0.1:<port>". Point the app at it with
 * System.setProperty("trmedit.server", base). Stop with StubServer.stop().
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final Pattern OLD_PATH = Pattern.compile("/MobileMW/(\\w+\\.svc)/(\\w+)/v(\\d+)/(\\w+)");
    private static final Pattern NEW_PATH = Pattern.compile("/api/(\\w+)(/v1/.+)");
    private static final Pattern WEB_PATH = Pattern.compile("/(\\w+)/api/(\\w+)");

    /** A handler answers one "METHOD key" route; see Call for the request as it arrives. */
    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /**
     * One request: lang is the language segment ("cat" of the new API is read as "ca"), version
     * the old API's v<n> (1 for the new API), token the Bearer token or null.
     */
    static final class Call {
        final String lang;
        final int version;
        final JsonObject body;
        final String token;
        /** The last path segment when the route was registered as ".../{id}". */
        String id;

        Call(String lang, int version, JsonObject body, String token) {
            this.lang = lang.equals("cat") ? "ca" : lang;
            this.version = version;
            this.body = body;
            this.token = token;
        }
    }

    static final class Reply {
        final int status;
        final JsonElement json;

        Reply(int status, JsonElement json) {
            this.status = status;
            this.json = json;
        }

        static Reply ok(JsonElement json) {
            return new Reply(200, json);
        }

        /** The old services' envelope: CommListener reads "code" (0 is success) and "response". */
        static Reply old(JsonElement response) {
            JsonObject json = new JsonObject();
            json.addProperty("code", 0);
            json.add("response", response);
            return ok(json);
        }

        /** A new-API error: the app reads the status and "message". */
        static Reply error(int status, String message) {
            JsonObject json = new JsonObject();
            json.addProperty("message", message);
            return new Reply(status, json);
        }
    }

    private static HttpsServer server;
    private static Path dir;
    private static String base;
    private static ExecutorService executor;
    private static final Map<String, Handler> routes = new HashMap<>();
    /** How many requests each route ("METHOD key", as registered) has answered since start. */
    private static final Map<String, Integer> served = new ConcurrentHashMap<>();
    static Data data;
    static Accounts accounts;

    private StubServer() {
    }

    public static synchronized String start() throws Exception {
        stop();
        dir = Paths.get(System.getProperty("stub.server.dir", "stubs/server"));
        JsonObject root = new JsonObject();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir.resolve("data"), "*.json")) {
            for (Path file : files) {
                JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet()
                        .forEach(e -> root.add(e.getKey(), e.getValue()));
            }
        }
        data = new Data(root);
        accounts = new Accounts(data.root.getAsJsonArray("accounts"));
        routes.clear();
        served.clear();
        CommonData.register(routes);
        Users.register(routes);
        PrivacyTerms.register(routes);
        Profiles.register(routes);
        Search.register(routes);
        Vehicles.register(routes);
        Timetables.register(routes);
        Fleet.register(routes);
        Coupons.register(routes);
        BookingSailings.register(routes);
        BookingPrices.register(routes);
        Bookings.register(routes);
        Favourites.register(routes);
        CheckIns.register(routes);
        Payments.register(routes);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("keystore.p12").toFile())) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        // the host's TLS provider at start (under Robolectric: Conscrypt unless conscryptMode=OFF);
        // the JDK's TLS stops working once Conscrypt is put first, so start the server after that
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::dispatch);
        server.createContext("/images/", StubServer::image);
        // the old API's answers name images by a path under its own base (GetHomeImages)
        server.createContext("/MobileMW/images/", StubServer::image);
        // the old services hand out image paths under their own base
        server.createContext("/MobileMW/Data/Images/", StubServer::image);
        server.createContext("/Payment/", BankPage::page);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    /** The address of an image file of stubs/server/images, which the server hands out itself. */
    static String imageUrl(String name) {
        return base + "/images/" + name;
    }

    /** The address of a path on this server. */
    static String url(String path) {
        return base + path;
    }

    /** The handler of a route, for a service that asks another one of this server. */
    static Handler route(String key) {
        return routes.get(key);
    }

    private static void image(HttpExchange exchange) throws IOException {
        Path file = dir.resolve("images").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The number of requests a route has answered, e.g. served("POST CommonData.svc/GetPorts"). */
    public static int served(String route) {
        return served.getOrDefault(route, 0);
    }

    /** The accounts and session tokens of the running server (a test logs in through it). */
    public static Accounts accounts() {
        return accounts;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            String query = exchange.getRequestURI().getQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] param = pair.split("=", 2);
                body.addProperty(param[0], param.length > 1 ? param[1] : "");
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            String key = null;
            Call call = null;
            Matcher old = OLD_PATH.matcher(path);
            Matcher neu = NEW_PATH.matcher(path);
            Matcher web = WEB_PATH.matcher(path);
            if (old.matches()) {
                key = old.group(1) + "/" + old.group(4);
                call = new Call(old.group(2), Integer.parseInt(old.group(3)), body, token);
            } else if (neu.matches()) {
                key = neu.group(2);
                call = new Call(neu.group(1), 1, body, token);
            } else if (web.matches()) {
                key = "/web/" + web.group(2);
                call = new Call(web.group(1), 1, body, token);
            }
            Handler handler = key == null ? null : routes.get(exchange.getRequestMethod() + " " + key);
            if (handler == null && key != null && key.lastIndexOf('/') > 0) {
                handler = routes.get(exchange.getRequestMethod() + " " + key.substring(0, key.lastIndexOf('/')) + "/{id}");
                call.id = key.substring(key.lastIndexOf('/') + 1);
            }
            reply = handler == null ? Reply.error(404, "No such service: " + exchange.getRequestMethod() + " " + path)
                    : handler.handle(call);
            served.merge(exchange.getRequestMethod() + " " + key, 1, Integer::sum);
        } catch (Exception e) {
            reply = Reply.error(500, e.toString());
        }
        byte[] bytes = reply.json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
