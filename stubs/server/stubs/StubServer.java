package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote servers that the app and its vendor libraries call. One HTTP server on
 * 127.0.0.1 port 80 serves every host; the JVM reaches it through stubs/hosts
 * (-Djdk.net.hosts.file), and each request is handed to the stand-in registered for its Host
 * header. Tests start it in-process; `main` runs it alone.
 */
public final class StubServer {

    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();

    private static HttpServer sServer;

    static {
        // Each stand-in registers the hosts it answers for, one line each.
        UpdateStandIn.register();
        register("config.example", new ConfigStandIn());
        for (String host : com.privonix.smartdns.SmartDns.DEFAULT_HTTP_DNS_ADDR) register(host, new HttpDnsStandIn());
        for (String host : StoreStandIn.HOSTS) register(host, new StoreStandIn());
        register("stats.example", new StatsStandIn());
        for (String host : WebStandIn.HOSTS) register(host, WebStandIn.INSTANCE);
    }

    private StubServer() {
    }

    /** Registers the stand-in that answers for a host name. */
    public static void register(String host, HttpHandler handler) {
        HOSTS.put(host, handler);
    }

    public static synchronized void start() throws IOException {
        if (sServer != null) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        server.createContext("/", StubServer::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        sServer = server;
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        HttpHandler handler = HOSTS.get(host);
        try {
            if (handler == null) {
                send(exchange, 404, "text/plain", ("no stand-in for host " + host).getBytes("UTF-8"));
            } else {
                handler.handle(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends a whole answer; an empty body is sent with no length. */
    public static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in servers on 127.0.0.1:80 for " + HOSTS.keySet());
        Thread.currentThread().join();
    }
}
