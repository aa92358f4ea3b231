// Stand-in for the ATG ad server (not rebuilt): serves the config, ad lists, VAST, media and pages from this folder, and records every request.
package atgserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local HTTP server on 127.0.0.1 and a free port. A file of the data folder is served under its
 * own path, with "{base}" in .xml and .html files replaced by url(). "/adlist" is the ad server:
 * with a "fmt" parameter it answers the banner list, else the interstitial list (files chosen
 * with serveBannerList / serveInterstitialList). Any other path is a tracking pixel: 200, empty.
 */
public class AtgServer {
    private final File dir;
    private HttpServer server;
    private ExecutorService executor;
    private final List<String> requests = new ArrayList<>();
    private volatile String bannerList = "banners.xml";
    private volatile String interstitialList = "interstitials.xml";

    public AtgServer() {
        this(new File("stubs/atgserver"));
    }

    public AtgServer(File dir) {
        this.dir = dir;
    }

    /** Runs the stand-in until stopped; prints the value for -Datg.config.url. */
    public static void main(String[] args) throws IOException {
        AtgServer server = new AtgServer(new File(args.length > 0 ? args[0] : "stubs/atgserver")).start();
        System.out.println("atg.config.url=" + server.configUrl());
    }

    public AtgServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The config URL to give the SDK (system property atg.config.url). */
    public String configUrl() {
        return url() + "/config.xml";
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public void serveBannerList(String fileName) {
        bannerList = fileName;
    }

    public void serveInterstitialList(String fileName) {
        interstitialList = fileName;
    }

    /** Every request so far, as path?query, in order of arrival. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests whose path starts with the given prefix. */
    public List<String> requests(String pathPrefix) {
        List<String> found = new ArrayList<>();
        for (String request : requests()) {
            if (request.startsWith(pathPrefix)) found.add(request);
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (requests) {
            requests.add(query == null ? path : path + "?" + query);
        }

        String name = path.substring(1);
        if (name.equals("adlist")) {
            name = query != null && query.matches("(.*&)?fmt=.*") ? bannerList : interstitialList;
        }
        File file = new File(dir, name);

        byte[] body = new byte[0];
        if (!name.isEmpty() && !name.contains("..") && file.isFile() && !name.endsWith(".java")) {
            body = Files.readAllBytes(file.toPath());
            if (name.endsWith(".xml") || name.endsWith(".html")) {
                body = new String(body, StandardCharsets.UTF_8).replace("{base}", url()).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(name));
        }

        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }
}
