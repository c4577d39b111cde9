package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Stand-in for the SDK's server, on a free port of this machine (the JDK's built-in server).
 * POST /report checks the sign (MD5 of the fields but "sign", sorted by key as k=v joined by '&',
 * followed by the report key) and answers {"status":"ok"} or {"status":"fail"}; POST /heartbeat
 * keeps the uid and answers ok. What it got is kept in the public lists.
 */
public class SdkServerStandIn {
    public static final String REPORT_SIGN_KEY = "REPLACE_WITH_REPORT_SIGN_KEY";
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> rejectedReports = new CopyOnWriteArrayList<>();
    public final List<String> heartbeatUids = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public SdkServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/report", exchange -> {
            Map<String, String> fields = readForm(exchange);
            boolean signed = sign(fields).equals(fields.get("sign"));
            (signed ? reports : rejectedReports).add(fields);
            answer(exchange, signed ? "ok" : "fail");
        });
        server.createContext("/heartbeat", exchange -> {
            heartbeatUids.add(readForm(exchange).get("supersdk_uid"));
            answer(exchange, "ok");
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String sign(Map<String, String> fields) {
        String plain = new TreeMap<>(fields).entrySet().stream()
                .filter(e -> !e.getKey().equals("sign"))
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&")) + REPORT_SIGN_KEY;
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, String status) throws IOException {
        byte[] body = ("{\"status\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
