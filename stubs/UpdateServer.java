/*
 * Stand-in for the update server and the map tile server (not the real ones), on loopback HTTPS.
 *   /ochrona/aktualizacja/sos-update.json  package, versionCode, versionName, apk from version.properties in the
 *                                          folder; size and sha256 worked out from the APK file when the server starts
 *   /ochrona/aktualizacja/{apk}            the APK file, read anew on every request
 *   /{z}/{x}/{y}.png                       a plain PNG tile (no map is rendered)
 * The app fixes the hosts updates.example and tile.openstreetmap.org: the JVM that runs it maps them to 127.0.0.1
 * with -Djdk.net.hosts.file=stubs/hosts and trusts the certificate with -Djavax.net.ssl.trustStore.
 * Start (as root, for port 443), after mvn test-compile:
 *   java -cp target/test-classes pl.wellenor.ochrona.stubs.UpdateServer [port=443] [folder=target/stubs/update] [keystore=target/stubs/server.p12]
 */
package pl.wellenor.ochrona.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Properties;

import javax.imageio.ImageIO;

public final class UpdateServer {
    public final HttpsServer server;
    private final Path folder;
    private final String information;
    private final byte[] tile;
    /** How many map tiles were served. */
    public final java.util.concurrent.atomic.AtomicInteger tilesServed = new java.util.concurrent.atomic.AtomicInteger();

    public UpdateServer(int port, Path folder, String keystore) throws Exception {
        this.folder = folder;
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(folder.resolve("version.properties").toFile())) { p.load(in); }
        byte[] apk = Files.readAllBytes(folder.resolve(p.getProperty("apk")));
        information = "{\"package\":\"" + p.getProperty("package") + "\",\"versionCode\":" + p.getProperty("versionCode")
            + ",\"versionName\":\"" + p.getProperty("versionName") + "\",\"size\":" + apk.length
            + ",\"sha256\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk))
            + "\",\"apk\":\"" + p.getProperty("apk") + "\"}";
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE8EDD9)); g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(0x9FB39A)); g.drawRect(0, 0, 255, 255);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        tile = png.toByteArray();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ProtectionServer.tls(keystore)));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().getPath();
        byte[] out = null; String type = "application/octet-stream";
        if (path.equals("/ochrona/aktualizacja/sos-update.json")) { out = information.getBytes(StandardCharsets.UTF_8); type = "application/json"; }
        else if (path.matches("/ochrona/aktualizacja/[A-Za-z0-9_.]+\\.apk") && Files.isRegularFile(folder.resolve(path.substring(22))))
            out = Files.readAllBytes(folder.resolve(path.substring(22)));
        else if (path.matches("/[0-9]+/[0-9]+/[0-9]+\\.png")) { out = tile; type = "image/png"; tilesServed.incrementAndGet(); }
        x.getResponseHeaders().set("Content-Type", type);
        if (out == null) x.sendResponseHeaders(404, -1);
        else { x.sendResponseHeaders(200, out.length); x.getResponseBody().write(out); }
        x.close();
    }

    public static void main(String[] args) throws Exception {
        new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 443, Path.of(args.length > 1 ? args[1] : "target/stubs/update"),
            args.length > 2 ? args[2] : "target/stubs/server.p12");
        System.out.println("Update and tile stand-in on https://127.0.0.1:" + (args.length > 0 ? args[0] : "443"));
    }
}
