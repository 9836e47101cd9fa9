/*
 * Stand-in for the app's web API (a WordPress site that can't be had here): a small working
 * replacement on 127.0.0.1 that follows the API contract of the app. It reads its accounts and
 * profile fields from api-data.properties beside it, makes a random token per sign-in, notes when
 * /me last saw each account and keeps saved profile values in memory.
 *
 * Run alone from the project's root: java stubs/ApiStub.java [port]   (then set the app's api_base to the base it prints)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiStub {
    public static final String BASE_PATH = "/wp-json/pv-partner-matching/v1/app";

    private record Account(String name, String email, String password, String xmppPassword) {}

    private final Map<String, Account> accountsByEmail = new ConcurrentHashMap<>();
    private final List<String[]> fields = new ArrayList<>();
    private final Map<String, Account> accountsByToken = new ConcurrentHashMap<>();
    private final Map<String, Instant> lastSeen = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Double>> profileValues = new ConcurrentHashMap<>();
    private final int xmppPort;
    private HttpServer server;

    public ApiStub(Path dataFile) throws IOException {
        int port = 5222;
        for (String line : Files.readAllLines(dataFile)) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) continue;
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (key.startsWith("account.")) {
                String[] parts = value.split("\\s+");
                accountsByEmail.put(parts[0], new Account(key.substring(8), parts[0], parts[1], parts[2]));
            } else if (key.startsWith("field.")) {
                String[] parts = value.split("\\|");
                fields.add(new String[] {key.substring(6), parts[0], parts[1], parts[2], parts[3], parts[4], parts[5]});
            } else if (key.equals("xmpp.port")) {
                port = Integer.parseInt(value);
            }
        }
        xmppPort = port;
    }

    /** Starts on 127.0.0.1 (port 0: a free one) and returns the API base to give the app. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE_PATH, exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, "{\"message\":" + quote(String.valueOf(e.getMessage())) + "}");
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }


    public Instant lastSeen(String email) {
        return lastSeen.get(email);
    }

    public Map<String, Double> profileValues(String email) {
        return profileValues.computeIfAbsent(email, e -> defaults());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (route.equals("POST /login")) {
            Account account = accountsByEmail.get(stringValue(body, "email"));
            if (account == null || !account.password().equals(stringValue(body, "password"))) {
                send(exchange, 401, "{\"message\":\"Wrong e-mail or password.\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            accountsByToken.put(token, account);
            send(exchange, 200, "{\"token\":" + quote(token) + "}");
            return;
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Account account = accountsByToken.get(authorization.replaceFirst("^Bearer ", ""));
        if (account == null) {
            send(exchange, 401, "{\"message\":\"Not signed in.\"}");
            return;
        }
        switch (route) {
            case "GET /me" -> {
                lastSeen.put(account.email(), Instant.now());
                send(exchange, 200, "{\"email\":" + quote(account.email()) + ",\"name\":" + quote(account.name()) + "}");
            }
            case "GET /profile" -> send(exchange, 200, profileJson(profileValues(account.email())));
            case "POST /profile" -> {
                Matcher values = Pattern.compile("\"values\"\\s*:\\s*\\{([^}]*)}").matcher(body);
                Matcher pair = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(-?[0-9.eE+-]+)").matcher(values.find() ? values.group(1) : "");
                Map<String, Double> stored = profileValues(account.email());
                while (pair.find()) stored.put(pair.group(1), Double.parseDouble(pair.group(2)));
                send(exchange, 200, profileJson(stored));
            }
            case "GET /xmpp" -> send(exchange, 200, "{\"jid\":" + quote(account.name() + "@localhost")
                    + ",\"username\":" + quote(account.name()) + ",\"password\":" + quote(account.xmppPassword())
                    + ",\"domain\":\"localhost\",\"host\":\"127.0.0.1\",\"port\":" + xmppPort
                    + ",\"security\":\"tls\",\"signaling_namespace\":\"urn:zenrotra:call:1\",\"call_enabled\":true}");
            default -> send(exchange, 404, "{\"message\":\"Not found.\"}");
        }
    }

    private Map<String, Double> defaults() {
        Map<String, Double> values = new ConcurrentHashMap<>();
        for (String[] field : fields) values.put(field[0], Double.parseDouble(field[6]));
        return values;
    }

    private String profileJson(Map<String, Double> values) {
        StringBuilder json = new StringBuilder("{\"fields\":[");
        for (String[] field : fields) {
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"key\":").append(quote(field[0])).append(",\"type\":").append(quote(field[1]))
                .append(",\"label\":").append(quote(field[2])).append(",\"options\":[],\"rows\":0,\"readonly\":false")
                .append(",\"min\":").append(field[3]).append(",\"max\":").append(field[4])
                .append(",\"step\":").append(field[5]).append(",\"value\":").append(values.get(field[0])).append('}');
        }
        return json.append("]}").toString();
    }

    private static String stringValue(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiStub stub = new ApiStub(Path.of("stubs/api-data.properties"));
        System.out.println("API stub: api_base = " + stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }
}
