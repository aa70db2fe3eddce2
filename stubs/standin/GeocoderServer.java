// Stand-in for a reverse geocoding service: serves only the /reverse call that GeocodingClient makes.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Small HTTP server on 127.0.0.1 answering {@code GET /reverse?format=json&lat=..&lon=..} with
 * {@code {"display_name": "..."}} for the nearest place of a places file, or {@code {}} when no
 * place lies within 5 km (great-circle).
 *
 * <p>The places file holds one place per line, {@code lat,lon,address}, where the address is the
 * rest of the line and may hold commas, e.g.
 * {@code 30.2672,-97.7431,Congress Ave, Travis County, Austin, Texas, United States}.
 * Blank lines are skipped.
 */
public class GeocoderServer {
    private static final String TAG = "GeocoderServer";

    /** Farthest distance, in metres, at which a place still answers. */
    private static final double MAX_DISTANCE_METERS = 5000.0;
    private static final double EARTH_RADIUS_METERS = 6371000.0;

    private final List<Place> places = new ArrayList<>();
    private HttpServer server;

    private static class Place {
        final double lat;
        final double lon;
        final String address;

        Place(double lat, double lon, String address) {
            this.lat = lat;
            this.lon = lon;
            this.address = address;
        }
    }

    /**
     * Creates the server and loads the places file.
     *
     * @param places places file, one {@code lat,lon,address} per line
     */
    public GeocoderServer(File places) {
        List<String> lines;
        try {
            lines = Files.readAllLines(places.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + places, e);
        }
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] parts = line.split(",", 3);
            this.places.add(new Place(Double.parseDouble(parts[0].trim()),
                    Double.parseDouble(parts[1].trim()), parts[2].trim()));
        }
    }

    /**
     * Starts listening on 127.0.0.1.
     *
     * @param port the port, or 0 for any free port
     * @return the bound port
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/reverse", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** Stops the server at once. */
    public void stop() {
        server.stop(0);
    }

    /**
     * Starts the server and keeps running. Args: {@code <port> <placesFile>}.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: GeocoderServer <port> <placesFile>");
            System.exit(2);
            return;
        }
        GeocoderServer s = new GeocoderServer(new File(args[1]));
        int port = s.start(Integer.parseInt(args[0]));
        System.out.println(TAG + " listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            send(ex, 400, new JsonObject());
            return;
        }

        Place nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Place p : places) {
            double d = distanceMeters(lat, lon, p.lat, p.lon);
            if (d < nearestDistance) {
                nearest = p;
                nearestDistance = d;
            }
        }

        JsonObject answer = new JsonObject();
        if (nearest != null && nearestDistance <= MAX_DISTANCE_METERS) {
            answer.addProperty("display_name", nearest.address);
        }
        send(ex, 200, answer);
    }

    /** Great-circle distance in metres (haversine). */
    private static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
