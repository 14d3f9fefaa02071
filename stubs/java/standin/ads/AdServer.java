// Stand-in for the ad server behind io.norsalix: serves the ad JSON it is given and records the
// event strings the app sends.
package standin.ads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * GET /ads answers the ad JSON as given ({"ads": [...]} as NorsalixInternal reads it). POST
 * /events records the body, one event string a request. Point the app at it with
 * System.setProperty("norsalix.ad.url", server.getUrl()).
 */
public class AdServer {
    private HttpServer server;
    private volatile String adsJson;
    private final List<String> events = new ArrayList<>();

    public AdServer(String adsJson) {
        setAds(adsJson);
    }

    public void setAds(String adsJson) {
        this.adsJson = adsJson;
    }

    /**
     * Port 0 takes a free port; getPort tells which.
     */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/ads", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, 200, "application/json; charset=utf-8", adsJson);
            }
        });
        server.createContext("/events", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String event = read(exchange.getRequestBody());
                synchronized (events) {
                    events.add(event);
                }
                System.out.println("[ad server] event " + event);
                answer(exchange, 200, "text/plain; charset=utf-8", "ok");
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    /**
     * The events received so far, in the order they came.
     */
    public List<String> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
