// Stand-in for the taxi service's backend server (not rebuilt): a small HTTP server on localhost
// that answers the app's calls, computed from the users, drivers, vehicle types and coupons of a
// JSON data file (stubs/backend-data.json). Access tokens it hands out are not checked later.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer {
    /** The port of the backend_url and directions_url settings. */
    public static final int PORT = 8765;
    public static final File DATA = new File("stubs/backend-data.json");
    /** How near a driver must be for its vehicle type to be available. */
    private static final double NEAR_METRES = 10000;
    private static HttpServer running;

    private final JsonObject data;

    private BackendServer(JsonObject data) {
        this.data = data;
    }

    /**
     * Starts the server on localhost, once; a port already taken is taken to be this server.
     */
    public static synchronized void startOnce() throws IOException {
        if (running != null) {
            return;
        }
        BackendServer backend = new BackendServer(new Gson().fromJson(
                new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8), JsonObject.class));
        try {
            running = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            return;
        }
        running.createContext("/", backend::handle);
        running.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonElement answer;
        if (path.length == 2 && path[1].equals("nearLocation")) {
            double latitude = Double.parseDouble(query.get("latitude"));
            double longitude = Double.parseDouble(query.get("longitude"));
            answer = path[0].equals("drivers")
                    ? drivers(latitude, longitude, Double.parseDouble(query.get("radius")), query.get("status"), Integer.parseInt(query.get("limit")))
                    : vehicleTypes(latitude, longitude);
        } else if (path.length == 2 && path[0].equals("users") && path[1].startsWith("login")) {
            JsonObject body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
            String idField = path[1].equals("loginFacebook") ? "facebookId" : "googleId";
            JsonObject user = find("users", idField, body.get(idField).getAsString());
            answer = user == null ? null : login(user);
            if (answer == null) {
                send(exchange, 401, "{\"error\":\"unknown account\"}");
                return;
            }
        } else if (path.length == 3 && path[0].equals("users")) {
            JsonObject user = find("users", "id", path[1]);
            answer = user == null ? null : user.get(path[2]);
        } else if (path.length == 3 && path[0].equals("coupons") && path[2].equals("check")) {
            answer = find("coupons", "code", path[1]);
        } else if (path.length == 1 && path[0].equals("directions")) {
            answer = directions(query.get("origin").split(","), query.get("destination").split(","));
        } else {
            answer = null;
        }
        if (answer == null) {
            send(exchange, 404, "{\"error\":\"not found\"}");
        } else {
            send(exchange, 200, answer.toString());
        }
    }

    /** Drivers of the status within radius metres, nearest first, at most limit of them. */
    private JsonArray drivers(double latitude, double longitude, double radius, String status, int limit) {
        List<JsonObject> near = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("drivers")) {
            JsonObject driver = element.getAsJsonObject();
            if (driver.get("status").getAsString().equals(status) && distance(driver, latitude, longitude) <= radius) {
                near.add(driver);
            }
        }
        near.sort(Comparator.comparingDouble(driver -> distance(driver, latitude, longitude)));
        JsonArray answer = new JsonArray();
        for (JsonObject driver : near.subList(0, Math.min(limit, near.size()))) {
            JsonObject gps = new JsonObject();
            gps.add("latitude", driver.get("latitude"));
            gps.add("longitude", driver.get("longitude"));
            JsonObject vehicle = new JsonObject();
            vehicle.add("vehicleType", driver.get("vehicleType"));
            vehicle.add("gps", gps);
            vehicle.add("bearing", driver.get("bearing"));
            JsonObject item = new JsonObject();
            item.add("id", driver.get("id"));
            item.add("status", driver.get("status"));
            item.add("activeVehicleId", driver.get("vehicleId"));
            item.add("activeVehicle", vehicle);
            answer.add(item);
        }
        return answer;
    }

    /** Every vehicle type, "available" when an available driver of it is near. */
    private JsonObject vehicleTypes(double latitude, double longitude) {
        Set<JsonElement> near = new HashSet<>();
        for (JsonElement driver : drivers(latitude, longitude, NEAR_METRES, "available", Integer.MAX_VALUE)) {
            near.add(driver.getAsJsonObject().getAsJsonObject("activeVehicle").get("vehicleType"));
        }
        JsonArray types = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("vehicleTypes")) {
            JsonObject type = element.getAsJsonObject().deepCopy();
            type.addProperty("availability", near.contains(type.get("id")) ? "available" : "unavailable");
            types.add(type);
        }
        JsonObject answer = new JsonObject();
        answer.add("vehicleTypes", types);
        return answer;
    }

    private static JsonObject login(JsonObject user) {
        JsonObject answer = new JsonObject();
        answer.addProperty("id", UUID.randomUUID().toString());
        answer.add("user", user);
        return answer;
    }

    /** The route as two steps: along the longitude to the destination's latitude, then along it. */
    private static JsonObject directions(String[] origin, String[] destination) {
        // The route comes only from the two coordinate pairs in the query, with no road data, so
        // any origin and destination give the same two straight steps. A real directions service
        // gives a route along roads instead.
        String[][] points = {origin, {destination[0], origin[1]}, destination};
        JsonArray steps = new JsonArray();
        for (int i = 0; i < 2; i++) {
            JsonObject step = new JsonObject();
            step.add("start_location", location(points[i]));
            step.add("end_location", location(points[i + 1]));
            steps.add(step);
        }
        JsonObject leg = new JsonObject();
        leg.add("steps", steps);
        JsonObject route = new JsonObject();
        route.add("legs", new JsonArray());
        route.getAsJsonArray("legs").add(leg);
        JsonObject answer = new JsonObject();
        answer.add("routes", new JsonArray());
        answer.getAsJsonArray("routes").add(route);
        return answer;
    }

    private static JsonObject location(String[] latLng) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", Double.parseDouble(latLng[0]));
        location.addProperty("lng", Double.parseDouble(latLng[1]));
        return location;
    }

    private JsonObject find(String collection, String field, String value) {
        for (JsonElement element : data.getAsJsonArray(collection)) {
            JsonElement candidate = element.getAsJsonObject().get(field);
            if (candidate != null && candidate.getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** Great-circle distance in metres. */
    private static double distance(JsonObject driver, double latitude, double longitude) {
        double lat1 = Math.toRadians(latitude);
        double lat2 = Math.toRadians(driver.get("latitude").getAsDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(driver.get("longitude").getAsDouble() - longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
