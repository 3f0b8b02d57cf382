// Stand-in for the push API server at https://app.service.example/push/, which can't be had here:
// api_regdev.php registers a device under a uuid and keeps its appno, type, hwid and token.
// It listens on 127.0.0.1 with the key in javax.net.ssl.keyStore; a hosts file points the name here.
package example.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushApiServer implements AutoCloseable {
    /** Each request's form fields, in the order they came. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, String>> mDevices = new ConcurrentHashMap<>();
    private final HttpsServer mServer;

    public PushApiServer(int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType"));
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/push/api_regdev.php", this::registerDevice);
        mServer.start();
    }

    /** The fields kept for a device, or null for a uuid this server did not give. */
    public Map<String, String> device(String uuid) {
        Map<String, String> device = mDevices.get(uuid);
        return device == null ? null : Collections.unmodifiableMap(device);
    }

    private void registerDevice(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        requests.add(form);

        String answer;
        if (form.get("appno") == null) {
            answer = "{\"status\":1,\"message\":\"appno is required\"}";
        } else {
            String uuid = form.get("uuid");
            if (uuid == null || !mDevices.containsKey(uuid)) {
                uuid = UUID.randomUUID().toString();
                mDevices.put(uuid, new ConcurrentHashMap<>());
            }
            mDevices.get(uuid).putAll(form);
            answer = "{\"status\":0,\"uuid\":\"" + uuid + "\"}";
        }

        exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/push");
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
