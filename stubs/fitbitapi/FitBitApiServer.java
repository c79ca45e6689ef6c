/*
 * Imitates the FitBit Web API for tests: the constructor loads the activity catalogue, indexes
 * each activity id, including those in nested subcategories, to its name, and starts the server,
 * then every request passes through handle. handle answers 503 while the outage switch is on, then
 * 401 unless the bearer token came from issueToken, since no OAuth expiry or scopes are checked
 * here. Valid activity posts are recorded in order, numbered from one, and echoed back as an
 * activityLog that loggedActivities hands to tests as a copy.
 */
package fitbitapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the FitBit Web API, which can't be reached here: a small server on this machine
 * that knows the tokens it issued, logs activities posted to /1/user/-/activities.json and serves
 * the activity catalogue (activities.json beside this file) on /1/activities.json. Point the app
 * at it with the system property fitbit.address set to {@link #address()}.
 */
public class FitBitApiServer implements HttpHandler {
    private final HttpServer server;
    private final JsonObject catalogue;
    private final Map<String, String> activityNames = new HashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<JsonObject> loggedActivities = new CopyOnWriteArrayList<>();
    private volatile boolean outage;

    public FitBitApiServer() throws IOException {
        try (InputStream in = FitBitApiServer.class.getResourceAsStream("activities.json")) {
            catalogue = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement category : catalogue.getAsJsonArray("categories")) {
            collectActivities(category.getAsJsonObject());
        }
        // Binds the loopback address on a free port picked by the system and speaks plain HTTP,
        // where the real API is a fixed HTTPS host, so address must be read after construction.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    private void collectActivities(JsonObject category) {
        for (JsonElement activity : category.getAsJsonArray("activities")) {
            JsonObject a = activity.getAsJsonObject();
            activityNames.put(a.get("id").getAsString(), a.get("name").getAsString());
        }
        if (category.has("subCategories")) {
            for (JsonElement sub : category.getAsJsonArray("subCategories")) {
                collectActivities(sub.getAsJsonObject());
            }
        }
    }

    /** Scheme, host and port of this server, e.g. http://127.0.0.1:40123. */
    public String address() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Issues a new access token, as FitBit's sign-in does. */
    public String issueToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return token;
    }

    /** What the server has logged, oldest first, each as the activityLog it answered with. */
    public List<JsonObject> loggedActivities() {
        return new ArrayList<>(loggedActivities);
    }

    /** While on, every request is answered 503, as during FitBit's maintenance. */
    public void setOutage(boolean outage) {
        this.outage = outage;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (outage) {
            respond(exchange, 503, errors("system", null, "The API is down for maintenance."));
        } else if (authorization == null || !authorization.startsWith("Bearer ")
                || !tokens.contains(authorization.substring("Bearer ".length()))) {
            respond(exchange, 401, errors("invalid_token", null, "Access token invalid: " + authorization));
        } else if ("GET".equals(method) && "/1/activities.json".equals(path)) {
            respond(exchange, 200, catalogue);
        } else if ("POST".equals(method) && "/1/user/-/activities.json".equals(path)) {
            logActivity(exchange);
        } else {
            respond(exchange, 404, errors("not_found", null, method + " " + path + " is not served."));
        }
    }

    private void logActivity(HttpExchange exchange) throws IOException {
        Map<String, String> params = parameters(exchange.getRequestURI().getRawQuery());
        try (InputStream body = exchange.getRequestBody()) {
            params.putAll(parameters(IOUtils.toString(body, StandardCharsets.UTF_8)));
        }
        String activityId = params.get("activityId");
        String name = activityId != null ? activityNames.get(activityId) : params.get("activityName");
        String invalid = name == null || name.isEmpty() ? (activityId != null ? "activityId" : "activityName")
                : activityId == null && !isNumber(params.get("manualCalories")) ? "manualCalories"
                : !matches("yyyy-MM-dd", params.get("date")) ? "date"
                : !matches("HH:mm", params.get("startTime")) ? "startTime"
                : !isNumber(params.get("durationMillis")) ? "durationMillis" : null;
        if (invalid != null) {
            respond(exchange, 400, errors("validation", invalid, "Missing or invalid " + invalid + "."));
            return;
        }
        JsonObject log = new JsonObject();
        log.addProperty("logId", loggedActivities.size() + 1);
        if (activityId != null) {
            log.addProperty("activityId", Long.parseLong(activityId));
        } else {
            log.addProperty("calories", Long.parseLong(params.get("manualCalories")));
        }
        log.addProperty("name", name);
        log.addProperty("startDate", params.get("date"));
        log.addProperty("startTime", params.get("startTime"));
        log.addProperty("duration", Long.parseLong(params.get("durationMillis")));
        loggedActivities.add(log);
        JsonObject response = new JsonObject();
        response.add("activityLog", log);
        respond(exchange, 201, response);
    }

    private static boolean isNumber(String value) {
        return value != null && value.matches("\\d{1,18}");
    }

    private static boolean matches(String pattern, String value) {
        if (value == null || value.length() != pattern.length()) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            format.parse(value);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    private static Map<String, String> parameters(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static JsonObject errors(String type, String field, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorType", type);
        error.addProperty("fieldName", field);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.addProperty("success", false);
        body.add("errors", errors);
        return body;
    }

    private static void respond(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
