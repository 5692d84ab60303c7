/*
 * Stand-in for the licence server that the usage report talks to. It can't be had here, so this
 * small HTTP server on 127.0.0.1, at the port its caller gives, refuses every licence: each
 * "/track" request gets {"authorized":false}. It keeps the queries it was asked, in order.
 */
package licenseserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseServerStandIn {

    private final HttpServer server;
    private final List<String> queries = new CopyOnWriteArrayList<>();

    public LicenseServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/track", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = "{\"authorized\":false}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public List<String> getQueries() {
        return queries;
    }

    public void stop() {
        server.stop(0);
    }
}
