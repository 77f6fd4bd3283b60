package pl.wellenor.ochrona;

import android.app.Activity;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.wellenor.ochrona.stubs.ProtectionServer;
import pl.wellenor.ochrona.stubs.UpdateServer;

/**
 * The start command (README): starts the app under Robolectric as the launcher would, with the
 * stand-ins running, and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test public void start() throws Exception {
        String stubs = System.getProperty("stub.dir");
        try { new ProtectionServer(8443, "123456", stubs + "/server.p12"); System.out.println("Serwis (stand-in): https://localhost:8443/ochrona, kod 123456"); }
        catch (java.io.IOException e) { System.out.println("Port 8443 zajęty: " + e.getMessage()); }
        try { new UpdateServer(443, Path.of(stubs, "update"), stubs + "/server.p12"); System.out.println("Aktualizacje i mapa (stand-in): updates.example, tile.openstreetmap.org"); }
        catch (java.io.IOException e) { System.out.println("Port 443 zajęty: " + e.getMessage()); }
        Activity screen = Ui.launch();
        System.out.println("\n== " + screen.getClass().getSimpleName() + " ==\n" + Ui.screen(screen));
    }
}
