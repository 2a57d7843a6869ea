package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the HTTP-DNS servers that com.privonix.smartdns asks (SmartDns.DEFAULT_HTTP_DNS_ADDR):
 * a POST of "dn=<host>" to /d is answered with the host's addresses in TABLE, one a line, and
 * with nothing for a host not in it.
 */
public final class HttpDnsStandIn implements HttpHandler {

    /** Host name to its addresses: the object store's hosts are on this machine. */
    public static final Map<String, List<String>> TABLE = new ConcurrentHashMap<>();

    static {
        for (String host : StoreStandIn.HOSTS) {
            TABLE.put(host, Collections.singletonList("127.0.0.1"));
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!exchange.getRequestURI().getPath().equals("/d") || !form.startsWith("dn=")) {
            StubServer.send(exchange, 400, "text/plain", "expected a POST of dn=<host> to /d".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String> ips = TABLE.getOrDefault(form.substring(3).trim().toLowerCase(), Collections.emptyList());
        StubServer.send(exchange, 200, "text/plain", String.join("\n", ips).getBytes(StandardCharsets.UTF_8));
    }
}
