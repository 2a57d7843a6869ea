package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.zalsaza.bs2.util.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the object store that com.zalsaza.bs2 talks to, on the hosts <bucket>.store.example,
 * <bucket>.dl.store.example and <bucket>.ul.store.example of the app's bucket (Config.BUCKET).
 * Each request carries Authorization "accessKey:signature:expires", the signature being the Base64
 * HMAC-SHA1, keyed with the key's secret, of "method\nbucket\nname\nexpires"; others get 403.
 * PUT stores the object, GET answers it whole or its inclusive Range "a-b", DELETE removes it.
 */
public final class StoreStandIn implements HttpHandler {

    public static final String[] HOSTS = {
        Config.BUCKET + "." + Config.BS2_HOST, Config.BUCKET + "." + Config.DL_HOST, Config.BUCKET + "." + Config.UL_HOST};

    /** Access key to its secret. */
    static final Map<String, String> KEYS = Collections.singletonMap(Config.ACCESS_KEY, Config.ACCESS_SECRET);

    /** "bucket/name" to the object's bytes. */
    public static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String bucket = host.substring(0, host.indexOf('.'));
        String method = exchange.getRequestMethod();
        String name = exchange.getRequestURI().getPath().substring(1);
        if (!signed(exchange.getRequestHeaders().getFirst("Authorization"), method, bucket, name)) {
            send(exchange, 403, "signature does not match".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String key = bucket + "/" + name;
        byte[] object = OBJECTS.get(key);
        if (method.equals("PUT")) {
            OBJECTS.put(key, exchange.getRequestBody().readAllBytes());
            send(exchange, 200, new byte[0]);
        } else if (object == null) {
            send(exchange, 404, ("no object " + key).getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("DELETE")) {
            OBJECTS.remove(key);
            send(exchange, 200, new byte[0]);
        } else if (!method.equals("GET")) {
            send(exchange, 405, new byte[0]);
        } else {
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range == null) {
                send(exchange, 200, object);
                return;
            }
            String[] bounds = range.replace("bytes=", "").split("-");
            int first = Integer.parseInt(bounds[0].trim());
            int last = Math.min(Integer.parseInt(bounds[1].trim()), object.length - 1);
            if (first > last) {
                send(exchange, 416, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + object.length);
            send(exchange, 206, Arrays.copyOfRange(object, first, last + 1));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        StubServer.send(exchange, status, "application/octet-stream", body);
    }

    private static boolean signed(String authorization, String method, String bucket, String name) {
        String[] parts = authorization == null ? new String[0] : authorization.split(":");
        String secret = parts.length == 3 ? KEYS.get(parts[0]) : null;
        if (secret == null) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = mac.doFinal((method + "\n" + bucket + "\n" + name + "\n" + parts[2]).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(expected).equals(parts[1]);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
