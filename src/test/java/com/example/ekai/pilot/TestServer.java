/*
 * An in-process HttpServer on a free localhost port stands in for the game server, and the
 * constructor points both Declare server addresses at it, so app code under test reaches it. Tests
 * fill replies, files and codes before triggering requests and read requests and bodies
 * afterwards. The collections are concurrent because the server's handler thread writes them while
 * the test thread reads them. waitFor joins the two sides by idling the Robolectric main looper
 * between polls; stop must be called to release the port.
 */
package com.example.ekai.pilot;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.ekai.pilot.include.Declare;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The game server inside a test: answers API.php?action=X with the reply set for X (SessionCheck
 * answers flag 1 unless set), serves the files set by path, and records each request.
 */
public class TestServer {
    /**
     * Keyed by action name; an action with no entry is answered with "{}".
     */
    public final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Keyed by the path without its leading slash, such as "f/w.png".
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The HTTP status an action answers with, 200 unless set. */
    public final Map<String, Integer> codes = new ConcurrentHashMap<>();
    /** Each request: its query string, then "|" and the body when there is one. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Keyed by action; a later non-empty body for the same action replaces the earlier one.
     */
    public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        replies.put("SessionCheck", "{\"flag\":\"1\"}");
        // Port 0 lets the system choose a free port; url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = readAll(exchange.getRequestBody());
            byte[] out;
            int code = 200;
            if (path.equals("/API.php")) {
                // Keeps the run of letters after "action=", so
                // "user_name=a&action=RankdList&type=0" gives "RankdList"; a query without
                // "action=" is left whole.
                String action = query.replaceAll(".*\\baction=([A-Za-z]+).*", "$1");
                requests.add(query);
                if (body.length > 0) {
                    bodies.put(action, body);
                }
                String reply = replies.get(action);
                // Status codes apply only to API calls; files always answer 200 or 404.
                code = codes.getOrDefault(action, 200);
                out = (reply == null ? "{}" : reply).getBytes(StandardCharsets.UTF_8);
            } else {
                // Any other path is looked up as a file; an unknown one leaves out null and gets a
                // 404.
                out = files.get(path.substring(1));
            }
            if (out == null) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(code, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
            exchange.close();
        });
        server.start();
        // Both server settings get the same base, so either route in the app reaches this server.
        Declare.setServer1(url());
        Declare.setServer_url(url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The first recorded request of the action, or null. */
    public String request(String action) {
        for (String r : requests) {
            // The action must be followed by "&" or end the string, so asking for "Rank" does not
            // match "action=RankdList&type=0".
            if (r.contains("action=" + action + "&") || r.endsWith("action=" + action)) {
                return r;
            }
        }
        return null;
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is wall-clock time, ten seconds from now.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every task queued on the main looper, where background work hands results back,
            // before checking the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // Sleeps 20 ms between polls to give background threads time to progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
