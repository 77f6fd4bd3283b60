/*
 * Tests the in-app update flow against a local UpdateServer on port 443. setUp makes the package
 * manager report the certificate in release.crt as the installed app's signature, and copies the
 * prepared update folder into a fresh temp directory, so each test can edit version.properties or
 * the APK without touching the shared files. check starts the server on that copy, optionally
 * damages the APK, opens the update screen from the main tile and waits up to 20 seconds for an
 * outcome. Each test then reads the screen text, the intents the activity started, the content
 * provider and the app's files directory.
 */
package pl.wellenor.ochrona;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.wellenor.ochrona.stubs.UpdateServer;

/** Job 13: checking, downloading, verifying and installing an update from the stand-in on updates.example. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ApkShadows.FileData.class, ApkShadows.Signers.class, ApkShadows.Signing.class})
public class UpdateTest {
    final Application app = RuntimeEnvironment.getApplication();
    final Path stubs = Path.of(System.getProperty("stub.dir"));
    UpdateServer server;
    Path folder;
    String apk;

    /** The installed app is signed with the release key; the stand-in serves a copy of the built update. */
    @Before public void setUp() throws Exception {
        // This must be set before check launches the app, so the signature is already in place
        // when the app first asks for it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
            new Signature[]{new Signature(Files.readAllBytes(stubs.resolve("release.crt")))};
        folder = Files.createTempDirectory("update");
        // Files.list is closed by the try block; the cast lets the stream be walked with for-each.
        try (var files = Files.list(stubs.resolve("update"))) { for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, folder.resolve(f.getFileName())); }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(folder.resolve("version.properties"))) { p.load(in); }
        // The APK file name from version.properties, used to damage the file and to compare the
        // bytes handed to the installer.
        apk = p.getProperty("apk");
    }

    // server stays null if a test fails before check runs; stopping it frees port 443 for the next
    // test.
    @After public void stop() { if (server != null) server.server.stop(0); }

    /** Opens "Pobierz aktualizację" and waits for the check to end; a corrupt file changes on the server after it was announced. */
    Activity check(boolean corrupt) throws Exception {
        // UpdateServer reads version.properties and hashes the APK in its constructor, so version
        // edits must come before this line and damage after it.
        server = new UpdateServer(443, folder, stubs.resolve("server.p12").toString());
        if (corrupt) {
            byte[] bytes = Files.readAllBytes(folder.resolve(apk));
            // XOR with 0x5A changes bits of the middle byte without changing the length. For a
            // 1000-byte file, byte 500 changes, so the size still matches the announcement but the
            // SHA-256 worked out at server start does not.
            bytes[bytes.length / 2] ^= 0x5A;
            Files.write(folder.resolve(apk), bytes);
        }
        Activity main = Ui.launch();
        Ui.tap(main, "Pobierz aktualizację");
        Activity update = Ui.next(main);
        // The || short-circuits, so the retry button is looked up only while the install text is
        // absent.
        Ui.await("wynik", () -> Ui.screen(update).contains("Zainstaluj aktualizację") || Ui.find(update, "Sprawdź ponownie").isEnabled());
        return update;
    }

    @Test public void sameVersionIsReportedUpToDate() throws Exception {
        // The served versionCode drops from 29 to 28 before the server starts, and the expected
        // message shows 0.2.28.
        Files.writeString(folder.resolve("version.properties"), Files.readString(folder.resolve("version.properties")).replace("versionCode=29", "versionCode=28"));
        assertTrue(Ui.screen(check(false)).contains("Masz najnowszą wersję: 0.2.28"));
    }

    @Test public void newerVersionIsDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        Activity update = check(false);
        assertTrue(Ui.screen(update), Ui.screen(update).contains("Pobrano wersję 0.2.29. Naciśnij Zainstaluj aktualizację."));
        Ui.tap(update, "Zainstaluj aktualizację");
        // The first tap, made before the app may install packages, must lead to the
        // unknown-sources settings screen.
        Intent settings = shadowOf(update).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Only after this grant does the second tap hand the file to the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Ui.tap(update, "Zainstaluj aktualizację");
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("content://pl.wellenor.ochrona.update/update.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", app.getContentResolver().getType(install.getData()));
        // The installer can read the content URI only through this grant flag.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            // The provider must return exactly the bytes the server sent.
            assertArrayEquals(Files.readAllBytes(folder.resolve(apk)), in.readAllBytes());
        }
    }

    @Test public void corruptDownloadIsRefusedAndNothingKept() throws Exception {
        Activity update = check(true);
        assertTrue(Ui.screen(update), Ui.screen(update).contains("Plik jest uszkodzony. Spróbuj ponownie."));
        assertFalse(new File(app.getFilesDir(), "verified-update.apk").exists());
        // A failed check must leave no file at all, not just no file under the verified name.
        assertEquals(0, app.getFilesDir().list().length);
    }
}
