/*
 * Stand-in for the SDK's back end (not the real service): a small HTTPS server on 127.0.0.1 and a
 * free port, with a self-signed certificate made at start that this JVM then trusts. It gunzips
 * each JSON body, keeps what it received per path, and answers like the back end:
 *   /intf/a/1/new        success, a userId assigned per deviceId, the campaign from the referrer
 *   /intf/a/1/log        success (or the status set with refuseWith)
 *   /intf/a/1/fcmtoken   success
 *   /intf/a/1/updategaid success
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class BackendStub {
    private static final String PATH = "/intf/a/1/";
    private final HttpsServer server;
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, Integer> campaignIds = new HashMap<>();
    private int logStatus = 200;

    public BackendStub() throws Exception {
        char[] pass = "backend".toCharArray();
        File store = File.createTempFile("backend", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "backend", "-keypass", "backend")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make the certificate");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("backend", keys.getCertificate("backend"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The base URL to store as the SDK's base-URL setting. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers later /log uploads with this HTTP status. */
    public synchronized void refuseWith(int status) {
        logStatus = status;
    }

    /** The JSON bodies received at PATH + name (new, log, fcmtoken, updategaid), oldest first. */
    public synchronized List<JSONObject> received(String name) {
        return new ArrayList<>(received.getOrDefault(name, new ArrayList<>()));
    }

    /** Waits up to the given seconds until count bodies have arrived at name. */
    public List<JSONObject> await(String name, int count, int seconds) throws InterruptedException {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (received(name).size() < count && System.nanoTime() < end) {
            Thread.sleep(100);
        }
        return received(name);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        InputStream body = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.transferTo(bytes);
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            json.put("query", exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                received.computeIfAbsent(name, k -> new ArrayList<>()).add(json);
                if (name.equals("log")) {
                    status = logStatus;
                }
                reply.put("success", status == 200);
                if (name.equals("new")) {
                    register(json, reply);
                }
            }
        } catch (Exception e) {
            status = 400;
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private void register(JSONObject request, JSONObject reply) throws Exception {
        String deviceId = request.getJSONObject("user").optString("deviceId");
        String userId = userIds.computeIfAbsent(deviceId, k -> "U" + (1000 + userIds.size()));
        reply.put("userId", userId);
        JSONObject referrer = request.optJSONObject("referrer");
        String campaign = referrer == null ? "" : referrer.optString("utm_campaign");
        if (!campaign.isEmpty()) {
            reply.put("name", campaign);
            reply.put("campaignId", campaignIds.computeIfAbsent(campaign, k -> 100 + campaignIds.size()));
            String channel = referrer.optString("utm_source");
            reply.put("channel", channel);
            reply.put("channelId", campaignIds.computeIfAbsent("channel:" + channel, k -> 100 + campaignIds.size()));
            reply.put("publisher", referrer.optString("utm_medium"));
        }
    }
}
