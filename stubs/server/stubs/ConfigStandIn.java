package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the online-configuration server (config.example) that
 * com.yy.hiidostatis.defs.ConfigAPI reads through GeneralConfigTool.
 * A POST of a JSON object to a path with parameters makes the stand-in hold it for that path and
 * those parameters (in any order); a GET answers the object held, or 404. For api/getOnlineConfig
 * the object held for appkey=K is K's online parameters, and a GET answers
 * {"onlineParams": ...} with them, or with {} for an appkey that has none.
 */
final class ConfigStandIn implements HttpHandler {

    private static final String ONLINE_CONFIG = "/api/getOnlineConfig";

    private final Map<String, String> held = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String[] params = query == null ? new String[0] : query.split("&");
        Arrays.sort(params);
        String key = path + "?" + String.join("&", params);
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStream in = exchange.getRequestBody()) {
                held.put(key, new String(in.readAllBytes(), "UTF-8"));
            }
            StubServer.send(exchange, 204, "text/plain", new byte[0]);
        } else if (ONLINE_CONFIG.equals(path)) {
            String online = held.getOrDefault(key, "{}");
            StubServer.send(exchange, 200, "application/json",
                    ("{\"onlineParams\":" + online + "}").getBytes("UTF-8"));
        } else if (held.containsKey(key)) {
            StubServer.send(exchange, 200, "application/json", held.get(key).getBytes("UTF-8"));
        } else {
            StubServer.send(exchange, 404, "text/plain", ("no config held for " + key).getBytes("UTF-8"));
        }
    }
}
