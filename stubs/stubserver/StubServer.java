/*
 * Stand-in for the game's resource server and event server (outside servers that can't be had
 * here), on 127.0.0.1 at a free port. It serves the files of one folder by their path (the pack
 * info JSON, the game package zip, the client APK) and, at EVENT_PATH, takes the event reports:
 * it checks the sign against the MD5 of the salt and ts, keeps the events of a well signed report
 * and answers {"code":200}, or {"code":403} for a wrong sign.
 */
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StubServer {
    public static final String EVENT_PATH = "/Api/Common/Event/sub";

    private final File root;
    private final String signSalt;
    private final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public StubServer(File root, String signSalt) {
        this.root = root;
        this.signSalt = signSalt;
    }

    public StubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath();
                    if (EVENT_PATH.equals(path)) {
                        takeEvents(exchange);
                    } else {
                        serveFile(exchange, path);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The events of every well signed report, in the order received. */
    public List<Map<String, Object>> getEvents() {
        return events;
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    @SuppressWarnings("unchecked")
    private void takeEvents(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String ts = query.get("ts");
        boolean signed = ts != null && md5(signSalt + ts).equals(query.get("sign"));
        if (signed && query.get("list") != null) {
            events.addAll(new Gson().fromJson(query.get("list"), List.class));
        }
        send(exchange, 200, ("{\"code\":" + (signed ? 200 : 403) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
