// Stand-in for the Dordezo ad-game server (the real one is not rebuilt): a local HTTP server that answers the SDK from the data files in stubs/dordezo-server.
package com.dordezo.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the SDK's endpoints under {@link #url()} (POST init, play, evaluate, error; each answer
 * carries a Timestamp header), the media under /media/ and records the tracking hits under /track/.
 * play answers with the data file of the chosen game type (system property dordezo.server.gameType,
 * default BlockGame, or {@link #setGameType}), with {base} replaced by the server's address and
 * fresh game and result ids; with no game type it answers 404 NO_ADS_AVAILABLE. The data folder is
 * the system property dordezo.server.data, default stubs/dordezo-server.
 */
public class DordezoStandInServer {
    private final File dataDir;
    private volatile String gameType = System.getProperty("dordezo.server.gameType", "BlockGame");
    private final Set<String> disabledAppKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private final List<String> trackingHits = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public DordezoStandInServer() {
        this(new File(System.getProperty("dordezo.server.data", "stubs/dordezo-server")));
    }

    public DordezoStandInServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", exchange -> {
            try {
                handleApi(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, null);
            }
        });
        server.createContext("/media/", this::handleMedia);
        server.createContext("/track/", this::handleTracking);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base the SDK posts to (value for the system property dordezo.api.url). */
    public String url() {
        return base() + "/api/";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The game type served by play (a GameType name), or null for none. */
    public void setGameType(String gameType) {
        this.gameType = gameType;
    }

    /** Init for this publisher app key is refused (403 PUBLISHER_APP_NOT_ENABLED). */
    public void disableApp(String publisherAppKey) {
        disabledAppKeys.add(publisherAppKey);
    }

    /** The request bodies received at an endpoint (init, play, evaluate, error), in order. */
    public List<String> received(String endpoint) {
        return received.computeIfAbsent(endpoint, k -> new CopyOnWriteArrayList<>());
    }

    /** The tracking urls called (path and query after /track/), in order. */
    public List<String> trackingHits() {
        return trackingHits;
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/api/".length());
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        received(endpoint).add(body);
        String appKey = exchange.getRequestHeaders().getFirst("Publisher-App-Key");

        if (appKey == null || appKey.isEmpty()) {
            send(exchange, 400, error("MISSING_HEADER"));
        } else if (disabledAppKeys.contains(appKey)) {
            send(exchange, 403, error("PUBLISHER_APP_NOT_ENABLED"));
        } else if (endpoint.equals("init")) {
            String deviceId = exchange.getRequestHeaders().getFirst("Device-Id");
            JsonObject response = new JsonObject();
            response.addProperty("deviceId", deviceId == null || deviceId.isEmpty() ? UUID.randomUUID().toString() : deviceId);
            response.addProperty("cacheAds", true);
            response.addProperty("cacheMaxBytes", 50L * 1024 * 1024);
            response.addProperty("cacheMaxMillis", 7L * 24 * 60 * 60 * 1000);
            send(exchange, 200, response.toString());
        } else if (endpoint.equals("play")) {
            String type = gameType;
            File file = new File(dataDir, type + ".json");
            if (type == null || !file.isFile()) {
                send(exchange, 404, error("NO_ADS_AVAILABLE"));
                return;
            }
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", base());
            JsonObject play = JsonParser.parseString(json).getAsJsonObject();
            JsonObject gameDto = play.getAsJsonObject("gameDto");
            gameDto.addProperty("id", UUID.randomUUID().toString());
            gameDto.addProperty("validUntil", System.currentTimeMillis() + 60 * 60 * 1000);
            play.getAsJsonObject("gameResultDto").addProperty("id", UUID.randomUUID().toString());
            send(exchange, 200, play.toString());
        } else if (endpoint.equals("evaluate") || endpoint.equals("error")) {
            send(exchange, 204, null);
        } else {
            send(exchange, 405, error("UNKNOWN"));
        }
    }

    private void handleMedia(HttpExchange exchange) throws IOException {
        File file = new File(new File(dataDir, "media"), new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private void handleTracking(HttpExchange exchange) throws IOException {
        trackingHits.add(exchange.getRequestURI().getRawPath().substring("/track/".length())
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private static String error(String reason) {
        JsonObject body = new JsonObject();
        body.addProperty("reason", reason);
        return body.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Timestamp", String.valueOf(System.currentTimeMillis()));
        exchange.getResponseHeaders().set("Request-Id", UUID.randomUUID().toString());
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
