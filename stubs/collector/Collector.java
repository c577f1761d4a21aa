/*
 * Stand-in for the collector server that the SDK reports to, which this project can't have. It
 * answers config requests and stores uploads as the SDK's senders send them, over HTTP, or HTTPS
 * when given a keystore. JDK and Gson only; the tests run it in-process.
 *
 * java collector.Collector <port> [--keystore <file> --storepass <password>] [--rol N] [--rolt N] [--pause N]
 */
package collector;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Collector {
    private final HttpServer server;
    private final String scheme;
    private final int rol;
    private final int rolt;
    private final int pause;
    private final Map<String, String> keysByToken = new ConcurrentHashMap<>();
    private final List<JsonObject> reports = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger refused = new AtomicInteger();

    private Collector(HttpServer server, String scheme, int rol, int rolt, int pause) {
        this.server = server;
        this.scheme = scheme;
        this.rol = rol;
        this.rolt = rolt;
        this.pause = pause;
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Listens on loopback at port (0: any free one); HTTPS when keystore is not null.
     */
    public static Collector start(int port, String keystore, String storepass, int rol, int rolt, int pause) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (keystore == null) {
            return new Collector(HttpServer.create(address, 0), "http", rol, rolt, pause);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, storepass.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, storepass.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return new Collector(server, "https", rol, rolt, pause);
    }

    public String url(String path) {
        return scheme + "://localhost:" + server.getAddress().getPort() + path;
    }

    public List<JsonObject> reports() {
        return reports;
    }

    /** Uploads refused for an unknown key. */
    public int refused() {
        return refused.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, error("POST only"));
            } else if (path.endsWith("/config")) {
                config(exchange);
            } else if (path.endsWith("/upload")) {
                upload(exchange);
            } else {
                respond(exchange, 404, error("no such path: " + path));
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, error("bad request: " + e));
        } finally {
            exchange.close();
        }
    }

    private void config(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonElement token = request.getAsJsonObject("h").get("tk");
        if (token == null || !request.has("cr")) {
            respond(exchange, 400, error("config request without token or cr"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("key", keysByToken.computeIfAbsent(token.getAsString(), t -> UUID.randomUUID().toString().replace("-", "")));
        answer.addProperty("endpoint", url("/upload"));
        // protocol type * 10 + carrier type (0: unknown)
        answer.addProperty("protocol", String.valueOf("https".equals(scheme) ? 20 : 10));
        answer.addProperty("rol", rol);
        answer.addProperty("rolt", rolt);
        answer.addProperty("pause", pause);
        respond(exchange, 200, answer);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String key = query != null && query.startsWith("key=") ? query.substring(4) : "";
        // The SDK sends its key joined to its session id: key_session
        if (!keysByToken.containsValue(key.split("_")[0])) {
            refused.incrementAndGet();
            respond(exchange, 403, error("unknown key"));
            return;
        }
        String form = URLDecoder.decode(new String(body(exchange), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        String json = new String(Base64.getDecoder().decode(form), StandardCharsets.UTF_8);
        JsonArray d = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("udr").getAsJsonArray("d");
        String brKey = exchange.getRequestHeaders().getFirst("brkey");
        for (JsonElement element : d) {
            JsonObject report = element.getAsJsonObject();
            reports.add(report);
            System.out.println("report key=" + key + " brkey=" + brKey + " crashType=" + report.get("crashType")
                + " description=" + report.get("description"));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("count", d.size());
        respond(exchange, 200, answer);
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Br-Content-Encoding"))) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                return in.readAllBytes();
            }
        }
        return body;
    }

    private static void respond(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Br-Accept-Encoding"))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                gzip.write(bytes);
            }
            bytes = out.toByteArray();
            exchange.getResponseHeaders().set("Br-Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: collector.Collector <port> [--keystore <file> --storepass <password>] [--rol N] [--rolt N] [--pause N]");
            System.exit(2);
        }
        Map<String, String> options = new ConcurrentHashMap<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        Collector collector = start(Integer.parseInt(args[0]), options.get("--keystore"), options.get("--storepass"),
            Integer.parseInt(options.getOrDefault("--rol", "0")), Integer.parseInt(options.getOrDefault("--rolt", "0")),
            Integer.parseInt(options.getOrDefault("--pause", "0")));
        System.out.println("Collector listening at " + collector.url("/config") + " and " + collector.url("/upload"));
    }
}
