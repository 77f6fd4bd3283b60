/*
 * Stand-in for the protection service (not the real one): a small HTTPS server on loopback.
 *   POST {address}/api/enroll  {"code": ...}  -> for the code it was started with: {"id": "SC-" + 10 hex, "token": 32 hex}
 *   POST {address}/api/report  Bearer token   -> only a token it issued (else 401); keeps the event, answers {}
 * Start, after mvn test-compile (which makes the certificate):
 *   java -cp target/test-classes pl.wellenor.ochrona.stubs.ProtectionServer [port=8443] [code=123456] [keystore=target/stubs/server.p12]
 * then type https://localhost:8443/ochrona in "Konfiguracja serwisu" with that code.
 */
package pl.wellenor.ochrona.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ProtectionServer {
    public final HttpsServer server;
    /** The report bodies received, oldest first: kind, event_id, occurred_at, position, battery. */
    public final List<String> reports = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();
    private final String code;
    private final SecureRandom random = new SecureRandom();

    public ProtectionServer(int port, String code, String keystore) throws Exception {
        this.code = code;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(keystore)));
        server.createContext("/", this::handle);
        server.start();
    }

    static SSLContext tls(String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    public int port() { return server.getAddress().getPort(); }

    private void handle(HttpExchange x) throws java.io.IOException {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), path = x.getRequestURI().getPath();
        int status = 404; String answer = "{}";
        if (!"POST".equals(x.getRequestMethod())) status = 405;
        else if (path.endsWith("/api/enroll")) {
            Matcher m = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
            if (m.find() && m.group(1).equals(code)) {
                byte[] id = new byte[5], token = new byte[16];
                random.nextBytes(id); random.nextBytes(token);
                String issued = HexFormat.of().formatHex(token);
                synchronized (this) { tokens.add(issued); }
                status = 200; answer = "{\"id\":\"SC-" + HexFormat.of().withUpperCase().formatHex(id) + "\",\"token\":\"" + issued + "\"}";
            } else status = 403;
        } else if (path.endsWith("/api/report")) {
            String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
            synchronized (this) {
                if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) status = 401;
                else { status = 200; reports.add(body); System.out.println("report: " + body); }
            }
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    public static void main(String[] args) throws Exception {
        ProtectionServer s = new ProtectionServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443, args.length > 1 ? args[1] : "123456",
            args.length > 2 ? args[2] : "target/stubs/server.p12");
        System.out.println("Protection stand-in: https://localhost:" + s.port() + "/ochrona, code " + s.code);
    }
}
