// Stand-in for the key server of the offline tills, on the JDK alone. It issues an open key for a
// till, remembers the till as open with that key, checks a close request's open key against it and
// issues a close key. Requests and replies are form-encoded (code, desc, key, display).
// Start: java stubs/server/keyserver/KeyServer.java [port]  (8765, as assets/settings.properties says)
package keyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class KeyServer {
    private final Map<String, String> openKeys = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        KeyServer keys = new KeyServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/open", exchange -> reply(exchange, keys::open));
        server.createContext("/close", exchange -> reply(exchange, keys::close));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Key server stand-in listening on http://127.0.0.1:" + port + "/");
    }

    private String[] open(Map<String, String> request) {
        String missing = missing(request, "client", "co", "branch", "till", "cashier");
        if (missing != null) return new String[]{"1", "Missing " + missing};
        String key = key("OPEN", request);
        openKeys.put(till(request), key);
        return new String[]{"0", "Till " + request.get("till") + " is open", key, display(key)};
    }

    private String[] close(Map<String, String> request) {
        String missing = missing(request, "client", "co", "branch", "till", "open_key");
        if (missing != null) return new String[]{"1", "Missing " + missing};
        String till = till(request);
        if (!openKeys.containsKey(till))
            return new String[]{"2", "Till " + request.get("till") + " is not open"};
        if (!openKeys.remove(till, request.get("open_key")))
            return new String[]{"3", "Wrong open key for till " + request.get("till")};
        String key = key("CLOSE", request);
        return new String[]{"0", "Till " + request.get("till") + " is closed", key, display(key)};
    }

    private static String missing(Map<String, String> request, String... names) {
        for (String name : names)
            if (request.getOrDefault(name, "").trim().isEmpty()) return name;
        return null;
    }

    private static String till(Map<String, String> request) {
        return request.get("client") + "/" + request.get("co") + "/" + request.get("branch") + "/" + request.get("till");
    }

    /** Sixteen upper-case hex digits of a digest of the request and the time it came. */
    private static String key(String kind, Map<String, String> request) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String text = kind + request + System.nanoTime();
            StringBuilder key = new StringBuilder();
            for (byte b : digest.digest(text.getBytes(StandardCharsets.UTF_8))) key.append(String.format("%02X", b));
            return key.substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String display(String key) {
        return "<b>" + String.join("-", key.split("(?<=\\G.{4})")) + "</b>";
    }

    private static void reply(HttpExchange exchange, Function<Map<String, String>, String[]> action) throws IOException {
        Map<String, String> request = new TreeMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) request.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        String[] answer = action.apply(request);
        String[] names = {"code", "desc", "key", "display"};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < answer.length; i++)
            text.append(i > 0 ? "&" : "").append(names[i]).append('=').append(URLEncoder.encode(answer[i], StandardCharsets.UTF_8));
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
