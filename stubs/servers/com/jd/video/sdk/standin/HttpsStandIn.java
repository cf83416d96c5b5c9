/*
 * Stand-in for the HTTPS side of the chat server (chat.example/locate) and of the live server
 * (live.example/l/getParam, a file to download, l/monitorUp), for the tests and the example. It
 * serves on 127.0.0.1:443 with the key of the trust store that the JVM is given, and keeps each
 * speed report it receives for a reader.
 */
package com.jd.video.sdk.standin;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HttpsStandIn {
    /** The file that getParam's url names: a few hundred KB, made once. */
    private static final byte[] DOWNLOAD = new byte[400 * 1024];

    static {
        for (int i = 0; i < DOWNLOAD.length; i++) {
            DOWNLOAD[i] = (byte) (i * 31);
        }
    }

    /** What locate answers: by default the chat server's address. */
    public volatile String locate;
    /** What getParam answers: whether to download and report, and the seconds between reports. */
    public volatile int androidOpen = 1;
    public volatile int time = 1;
    public final AtomicInteger paramRequests = new AtomicInteger();
    public final AtomicInteger downloads = new AtomicInteger();
    /** Each monitorUp report's form fields. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    private HttpsStandIn(int webSocketPort) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        locate = "{\"tcp\":[{\"ips\":[\"127.0.0.1\"],\"port\":\"" + webSocketPort + "\"}]}";
        server.createContext("/locate", exchange -> answer(exchange, locate));
        server.createContext("/l/getParam", exchange -> {
            paramRequests.incrementAndGet();
            answer(exchange, "{\"url\":\"https://live.example/l/speedtest\",\"android_open\":" + androidOpen
                    + ",\"time\":" + time + "}");
        });
        server.createContext("/l/speedtest", exchange -> {
            downloads.incrementAndGet();
            send(exchange, DOWNLOAD);
        });
        server.createContext("/l/monitorUp", exchange -> {
            Map<String, String> report = new HashMap<>();
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : form.split("&")) {
                String[] pair = field.split("=", 2);
                report.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            reports.add(report);
            answer(exchange, "{\"code\":0}");
        });
        server.start();
    }

    /** Serves on 127.0.0.1:443; locate names the chat server's WebSocket port. */
    public static HttpsStandIn start(int webSocketPort) throws Exception {
        return new HttpsStandIn(webSocketPort);
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
