package top.fenvivex.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the app's two servers, https://backend.example and https://updates.example, which
 * can't be had here: one HTTPS server of the JDK on 127.0.0.1:443 (stubs/hosts points both names
 * here, stubs/stand-in.p12 holds its key and is the trust store). For backend.example, GET
 * /api/auth/google/config gives a client id, POST /api/auth/google turns a non-empty credential
 * into a session cookie, and any other /api/ path or /app echoes the request as JSON. For
 * updates.example, /api/app-update publishes the APK given to publish() with its size and SHA-256,
 * and /descargar/android serves that file as it is now.
 */
public final class StandIn {
    private static final String PASSWORD = "fenvivex";
    /** What /api/app-update answers under "android"; a test may change it. */
    public static JSONObject release;
    private static File apk;
    private static HttpsServer server;

    private StandIn() {}

    /** stubs/stand-in.p12: the server's key, which also signs the update. */
    public static KeyStore keys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/stand-in.p12")) {
            keys.load(input, PASSWORD.toCharArray());
        }
        return keys;
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys(), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandIn::handle);
        server.start();
        publish(new File("target/update.apk"));
    }

    /** Publishes file as version 1.0.1 (versionCode 2), the version aapt.sh gives the update. */
    public static void publish(File file) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        StringBuilder sha256 = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) sha256.append(String.format(Locale.ROOT, "%02x", value & 255));
        apk = file;
        release = new JSONObject().put("appId", "top.fenvivex.android").put("url", "/descargar/android").put("version", "1.0.1")
            .put("versionCode", 2).put("revision", 1).put("size", data.length).put("sha256", sha256.toString());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (host != null && host.startsWith("updates.example")) {
                if (path.equals("/api/app-update")) send(exchange, 200, new JSONObject().put("android", release).toString());
                else if (path.equals("/descargar/android")) {
                    exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                    byte[] data = Files.readAllBytes(apk.toPath());
                    exchange.sendResponseHeaders(200, data.length);
                    exchange.getResponseBody().write(data);
                } else send(exchange, 404, "{\"error\":\"No encontrado\"}");
            } else if (path.equals("/api/auth/google/config")) send(exchange, 200, "{\"clientId\":\"fenvivex-stand-in.apps.googleusercontent.com\"}");
            else if (path.equals("/api/auth/google")) {
                if (new JSONObject(new String(body, StandardCharsets.UTF_8)).optString("credential").isEmpty()) send(exchange, 401, "{\"error\":\"Google no aceptó la cuenta.\"}");
                else {
                    exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/; Secure; HttpOnly");
                    send(exchange, 200, "{\"ok\":true}");
                }
            } else if (path.startsWith("/api/") || path.equals("/app")) {
                JSONObject headers = new JSONObject();
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) headers.put(header.getKey().toLowerCase(Locale.ROOT), String.join(", ", header.getValue()));
                send(exchange, 200, new JSONObject().put("method", exchange.getRequestMethod()).put("path", path).put("headers", headers)
                    .put("body", new String(body, StandardCharsets.UTF_8)).toString());
            } else send(exchange, 404, "{\"error\":\"No encontrado\"}");
        } catch (Exception error) {
            send(exchange, 400, "{\"error\":\"Solicitud inválida\"}");
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
    }
}
