// Stand-in for a Traccar server: serves only the REST calls that TraccarApiClient makes.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small HTTP server on 127.0.0.1 holding devices, positions and computed attributes loaded from a
 * JSON data file of the form {@code {"devices":[...], "positions":[...], "computed":[...]}}.
 *
 * <p>Answers {@code GET /api/devices}, {@code GET|PUT /api/devices/{id}}, {@code GET /api/positions},
 * {@code GET /api/positions?deviceId={id}}, {@code GET /api/attributes/computed} and
 * {@code PUT /api/attributes/computed/{id}}. Every request needs the configured Bearer token, or in
 * Basic mode the configured username:password; otherwise 401. An unknown id or path gets 404.
 *
 * <p>Times are served exactly as written in the data file (Traccar writes
 * {@code 2024-05-01T10:00:00.000+00:00}). When the data file's modification time changes (checked
 * on each request), only the positions are reloaded from it; devices and computed attributes stay as
 * they are in memory, so changes made by PUT survive a reload.
 */
public class TraccarServer {
    private static final String TAG = "TraccarServer";

    private final File data;
    private final String token;
    private final String username;
    private final String password;

    /** Devices by id, in data file order. */
    private final Map<Long, JsonObject> devices = new LinkedHashMap<>();
    /** Latest position by device id; a later entry in the file for the same device wins. */
    private final Map<Long, JsonObject> positions = new LinkedHashMap<>();
    /** Computed attributes by id, in data file order. */
    private final Map<Long, JsonObject> computed = new LinkedHashMap<>();

    private long loadedModified;
    private HttpServer server;

    /**
     * Creates the server and loads the data file.
     *
     * @param data     JSON data file with "devices", "positions" and "computed" arrays
     * @param token    Bearer token; null selects Basic mode with username and password
     * @param username Basic mode username
     * @param password Basic mode password
     */
    public TraccarServer(File data, String token, String username, String password) {
        this.data = data;
        this.token = token;
        this.username = username;
        this.password = password;
        JsonObject root = readData();
        putAll(devices, root.getAsJsonArray("devices"), "id");
        putAll(positions, root.getAsJsonArray("positions"), "deviceId");
        putAll(computed, root.getAsJsonArray("computed"), "id");
    }

    /**
     * Starts listening on 127.0.0.1.
     *
     * @param port the port, or 0 for any free port
     * @return the bound port
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** Stops the server at once. */
    public void stop() {
        server.stop(0);
    }

    /**
     * Starts the server and keeps running.
     * Args: {@code <port> <dataFile> <token>} or {@code <port> <dataFile> <username> <password>}.
     */
    public static void main(String[] args) throws IOException {
        TraccarServer s;
        if (args.length == 3) {
            s = new TraccarServer(new File(args[1]), args[2], null, null);
        } else if (args.length == 4) {
            s = new TraccarServer(new File(args[1]), null, args[2], args[3]);
        } else {
            System.err.println("usage: TraccarServer <port> <dataFile> <token>"
                    + " | <port> <dataFile> <username> <password>");
            System.exit(2);
            return;
        }
        int port = s.start(Integer.parseInt(args[0]));
        System.out.println(TAG + " listening on 127.0.0.1:" + port);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "Unauthorized");
            return;
        }
        reloadPositionsIfChanged();

        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();

        if (method.equals("GET") && path.equals("/api/devices")) {
            send(ex, 200, values(devices).toString());
        } else if (path.startsWith("/api/devices/")) {
            Long id = parseId(path.substring("/api/devices/".length()));
            if (id == null || !devices.containsKey(id)) {
                send(ex, 404, "Device not found");
            } else if (method.equals("GET")) {
                send(ex, 200, devices.get(id).toString());
            } else if (method.equals("PUT")) {
                JsonObject body = readBody(ex);
                devices.put(id, body);
                send(ex, 200, body.toString());
            } else {
                send(ex, 404, "Not found");
            }
        } else if (method.equals("GET") && path.equals("/api/positions")) {
            if (query != null && query.startsWith("deviceId=")) {
                Long id = parseId(query.substring("deviceId=".length()));
                if (id == null || !devices.containsKey(id)) {
                    send(ex, 404, "Device not found");
                    return;
                }
                JsonArray result = new JsonArray();
                if (positions.containsKey(id)) {
                    result.add(positions.get(id));
                }
                send(ex, 200, result.toString());
            } else {
                send(ex, 200, values(positions).toString());
            }
        } else if (method.equals("GET") && path.equals("/api/attributes/computed")) {
            send(ex, 200, values(computed).toString());
        } else if (method.equals("PUT") && path.startsWith("/api/attributes/computed/")) {
            Long id = parseId(path.substring("/api/attributes/computed/".length()));
            if (id == null || !computed.containsKey(id)) {
                send(ex, 404, "Computed attribute not found");
                return;
            }
            JsonObject body = readBody(ex);
            computed.put(id, body);
            send(ex, 200, body.toString());
        } else {
            send(ex, 404, "Not found");
        }
    }

    /** Checks the Authorization header against the configured Bearer token or Basic credentials. */
    private boolean authorized(String header) {
        if (header == null) {
            return false;
        }
        if (token != null) {
            return header.equals("Bearer " + token);
        }
        String expected = Base64.getEncoder().encodeToString(
                (username + ":" + password).getBytes(StandardCharsets.UTF_8));
        return header.equals("Basic " + expected);
    }

    /** Replaces the positions with the data file's when its modification time has changed. */
    private void reloadPositionsIfChanged() {
        if (data.lastModified() == loadedModified) {
            return;
        }
        JsonObject root = readData();
        positions.clear();
        putAll(positions, root.getAsJsonArray("positions"), "deviceId");
        System.out.println(TAG + ": positions reloaded from " + data);
    }

    /** Reads and parses the data file, noting its modification time first. */
    private JsonObject readData() {
        try {
            long modified = data.lastModified();
            JsonObject root = JsonParser.parseString(
                    new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            loadedModified = modified;
            return root;
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + data, e);
        }
    }

    private static void putAll(Map<Long, JsonObject> map, JsonArray array, String idField) {
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            map.put(o.get(idField).getAsLong(), o);
        }
    }

    private static JsonArray values(Map<Long, JsonObject> map) {
        JsonArray array = new JsonArray();
        for (JsonObject o : map.values()) {
            array.add(o);
        }
        return array;
    }

    private static Long parseId(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                code == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
