/*
 * Stand-in for the organisers' events server, which cannot be reached here: the events API at
 * https://events-app.example/app_events_api.php and https://tour-events.example/app_events_api.php,
 * one in-memory store behind both. GET answers {"events": [...]}; POST with a JSON event that has a
 * title gives it the next id, stores it and answers {"id": N}; any other body gets 400. It listens
 * with TLS on 127.0.0.1:443; the run maps both host names there and trusts its certificate through
 * system properties (see pom.xml), so the URLs in the app stay as they are. add and event let tests
 * and the start change the store as the organisers' website would.
 */
package de.dorsano.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EventsApiServer {
    private final Map<Integer, JSONObject> events = new TreeMap<>();
    private final HttpsServer server;
    private int lastId;

    private EventsApiServer() throws Exception {
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/app_events_api.php", this::handle);
    }

    public static EventsApiServer start() throws Exception {
        EventsApiServer stub = new EventsApiServer();
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Stores the event under the next id and returns that id.
     */
    public synchronized int add(JSONObject event) throws Exception {
        event.put("id", ++lastId);
        events.put(lastId, event);
        return lastId;
    }

    /**
     * The stored event itself, so a change to it changes what the API serves.
     */
    public synchronized JSONObject event(int id) {
        return events.get(id);
    }

    private void handle(HttpExchange exchange) {
        int status = 200;
        String body;
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                JSONObject event = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (event.optString("title").trim().isEmpty()) throw new IllegalArgumentException("title missing");
                body = new JSONObject().put("id", add(event)).toString();
            } else {
                synchronized (this) {
                    body = new JSONObject().put("events", new JSONArray(events.values())).toString();
                }
            }
        } catch (Exception unreadable) {
            status = 400;
            body = new JSONObject(Map.of("error", String.valueOf(unreadable.getMessage()))).toString();
        }
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception ignored) {
            // The client went away; there is nobody left to answer.
        } finally {
            exchange.close();
        }
    }
}
