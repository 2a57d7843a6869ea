package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the stats host that com.privonix.smartdns's SmartDnsStats posts "stats=<json>"
 * beacons to: it keeps each beacon's JSON.
 */
public final class StatsStandIn implements HttpHandler {

    public static final List<String> BEACONS = new CopyOnWriteArrayList<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!form.startsWith("stats=")) {
            StubServer.send(exchange, 400, "text/plain", "expected stats=<json>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BEACONS.add(form.substring("stats=".length()));
        StubServer.send(exchange, 200, "text/plain", new byte[0]);
    }
}
