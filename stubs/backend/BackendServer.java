// Stands in for the XMediator back end (init, waterfall, notifications, error reports) on a loopback port.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Answers the SDK's Retrofit endpoints from a data file of apps (by app key) with their partners,
 * toggles and placements. POST v1/init, v1/waterfall, v1/notify/{event} and v1/errors; an unknown
 * app key or placement gets 404, which the SDK treats as a failed request. Notifications and error
 * reports are kept so a run can print them.
 */
public final class BackendServer {

    private final HttpServer server;
    private final JsonObject apps;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> notifications = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> errorReports = Collections.synchronizedList(new ArrayList<>());

    private BackendServer(HttpServer server, JsonObject data) {
        this.server = server;
        this.apps = data.has("apps") ? data.getAsJsonObject("apps") : new JsonObject();
    }

    /** Reads the data file and starts serving on 127.0.0.1 at a free port. */
    public static BackendServer start(Path dataFile) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        BackendServer backend = new BackendServer(http, data);
        http.createContext("/v1/", backend::handle);
        http.start();
        return backend;
    }

    /** The base URL for HostSupplier.host, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** One line per request answered: method, path, app key and status. */
    public List<String> requests() {
        return snapshot(requests);
    }

    /** Each notification as {"event", "trace_id", "payload"}. */
    public List<JsonObject> notifications() {
        return snapshot(notifications);
    }

    /** Each error report received, as the SDK sent it. */
    public List<JsonObject> errorReports() {
        return snapshot(errorReports);
    }

    public void stop() {
        server.stop(0);
    }

    private static <T> List<T> snapshot(List<T> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        JsonElement answer = error("not found");
        String appKey = exchange.getRequestHeaders().getFirst("X-App-Key");
        try {
            JsonObject body = readBody(exchange);
            if (appKey == null && body.has("app")) appKey = body.getAsJsonObject("app").get("app_key").getAsString();
            JsonObject app = appKey != null && apps.has(appKey) ? apps.getAsJsonObject(appKey) : null;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = error("method not allowed");
            } else if (path.equals("/v1/init")) {
                if (app != null) {
                    status = 200;
                    answer = initResponse(app);
                } else {
                    answer = error("unknown app key: " + appKey);
                }
            } else if (path.equals("/v1/waterfall")) {
                String placementId = body.has("placement_id") ? body.get("placement_id").getAsString() : null;
                JsonObject placement = placement(app, placementId);
                if (placement != null) {
                    status = 200;
                    answer = waterfallResponse(placementId, placement, app, body);
                } else {
                    answer = error("unknown placement: " + placementId);
                }
            } else if (path.startsWith("/v1/notify/")) {
                JsonObject notification = new JsonObject();
                notification.addProperty("event", path.substring("/v1/notify/".length()));
                notification.addProperty("trace_id", exchange.getRequestHeaders().getFirst("X-Trace-Id"));
                notification.add("payload", body);
                notifications.add(notification);
                status = 200;
                answer = null;
            } else if (path.equals("/v1/errors")) {
                if (body.has("errors")) {
                    for (JsonElement report : body.getAsJsonArray("errors")) errorReports.add(report.getAsJsonObject());
                }
                status = 200;
                answer = null;
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = error("bad request: " + e);
        }
        requests.add(exchange.getRequestMethod() + " " + path + " app_key=" + appKey + " -> " + status);
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static JsonObject placement(JsonObject app, String placementId) {
        if (app == null || placementId == null || !app.has("placements")) return null;
        JsonObject placements = app.getAsJsonObject("placements");
        return placements.has(placementId) ? placements.getAsJsonObject(placementId) : null;
    }

    /** The app's entry less its placements, with a new session id. */
    private static JsonObject initResponse(JsonObject app) {
        JsonObject response = app.deepCopy();
        response.remove("placements");
        response.addProperty("session_id", UUID.randomUUID().toString());
        return response;
    }

    /**
     * The placement's instances and one instance per client bid made, each with its partner's
     * adapter class and the bid's params, highest ecpm first; instances are named after their network.
     */
    private static JsonObject waterfallResponse(String placementId, JsonObject placement, JsonObject app, JsonObject request) {
        List<JsonObject> instances = new ArrayList<>(clientBidInstances(app, request));
        if (placement.has("instances")) {
            for (JsonElement element : placement.getAsJsonArray("instances")) {
                JsonObject source = element.getAsJsonObject();
                JsonObject instance = new JsonObject();
                for (Map.Entry<String, JsonElement> field : source.entrySet()) {
                    instance.add(field.getKey().equals("network") ? "name" : field.getKey(), field.getValue());
                }
                instances.add(instance);
            }
        }
        instances.sort((a, b) -> Float.compare(ecpm(b), ecpm(a)));
        JsonArray sorted = new JsonArray();
        instances.forEach(sorted::add);
        JsonObject response = new JsonObject();
        response.addProperty("waterfall_id", placement.has("waterfall_id") ? placement.get("waterfall_id").getAsString() : placementId);
        response.addProperty("lifecycle_id", UUID.randomUUID().toString());
        response.add("instances", sorted);
        if (placement.has("auto_refresh")) response.add("auto_refresh", placement.get("auto_refresh"));
        if (placement.has("notify_params")) response.add("notify_params", placement.get("notify_params"));
        if (placement.has("viewability")) response.add("viewability", placement.get("viewability"));
        return response;
    }

    private static List<JsonObject> clientBidInstances(JsonObject app, JsonObject request) {
        List<JsonObject> instances = new ArrayList<>();
        if (!request.has("bids") || !request.getAsJsonObject("bids").has("client")) return instances;
        for (JsonElement element : request.getAsJsonObject("bids").getAsJsonArray("client")) {
            JsonObject bid = element.getAsJsonObject();
            JsonObject partner = partner(app, bid.get("partner_id").getAsString());
            if (partner == null || !bid.has("ecpm") || bid.get("ecpm").isJsonNull()) continue;
            JsonObject instance = new JsonObject();
            instance.addProperty("id", "bid-" + bid.get("partner_id").getAsString());
            instance.add("name", partner.get("name"));
            instance.add("classname", partner.get("classname"));
            instance.add("ecpm", bid.get("ecpm"));
            instance.add("params", bid.has("params") ? bid.get("params") : new JsonObject());
            instances.add(instance);
        }
        return instances;
    }

    private static JsonObject partner(JsonObject app, String partnerId) {
        if (!app.has("partners")) return null;
        for (JsonElement element : app.getAsJsonArray("partners")) {
            JsonObject partner = element.getAsJsonObject();
            if (partnerId.equals(partner.get("id").getAsString())) return partner;
        }
        return null;
    }

    private static float ecpm(JsonObject instance) {
        return instance.has("ecpm") ? instance.get("ecpm").getAsFloat() : 0f;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }
}
