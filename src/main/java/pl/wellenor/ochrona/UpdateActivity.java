/*
 * Shows an update screen built in code, then checks for and downloads a newer version of this app
 * on a background thread. The worker reads a small JSON description from the update server. If it
 * names a higher versionCode, the worker streams the APK into a temporary file while hashing it.
 * It then checks the size, SHA-256, package name, version and signing certificate, and only then
 * renames the file to verified-update.apk. The busy flag allows one check at a time, and ready
 * switches the main button from re-checking to installing. Worker results reach the views only
 * through ui().
 */
package pl.wellenor.ochrona;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class UpdateActivity extends Activity {
    /**
     * Prefix for both the version JSON and the APK; connect() rejects any address outside this
     * host and path prefix, so BASE must stay within them.
     */
    static final String BASE = "https://updates.example/ochrona/aktualizacja/";
    TextView status;
    ProgressBar progress;
    Button action;
    /**
     * Set in check() and cleared in the worker's finally block through ui(), so a second tap
     * cannot start a parallel download.
     */
    boolean busy;
    /**
     * True only after a download has passed every check; it decides whether the action button
     * installs or checks again.
     */
    boolean ready;
    /**
     * Volatile because the download thread polls it between chunks; onDestroy sets it so that loop
     * aborts and ui() drops late posts.
     */
    volatile boolean closed;
    /**
     * Replaced only by renaming a temporary file that passed all checks, so a half-downloaded or
     * unverified APK never sits under this name.
     */
    File verified;
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        verified = new File(getFilesDir(), "verified-update.apk");
        // Converts 16 dp to pixels for the padding; for example, density 2.0 gives 32 px.
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); int p=(int)(16*getResources().getDisplayMetrics().density); r.setPadding(p,p,p,p);
        TextView t = new TextView(this); t.setText("Aktualizacja Ochrona i SOS"); t.setTextSize(23); r.addView(t);
        status = new TextView(this); status.setTextSize(18); status.setPadding(0,p,0,p); r.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); r.addView(progress);
        action = new Button(this); action.setText("Sprawdź ponownie"); r.addView(action);
        // One button serves both roles, chosen by ready at the moment of the tap.
        action.setOnClickListener(v -> { if (ready) install(); else check(); });
        Button back = new Button(this); back.setText("Wróć"); r.addView(back); back.setOnClickListener(v -> finish());
        // A check starts as soon as the screen opens.
        setContentView(r); check();
    }
    /**
     * Posts to the main thread and skips the action once the activity is closed or finishing, so
     * late worker results never touch dead views.
     */
    void ui(Runnable action) { runOnUiThread(() -> { if (!closed && !isFinishing()) action.run(); }); }
    void message(final String value) { ui(() -> status.setText(value)); }

    /** Łączy się tylko z serwerem aktualizacji, przekierowania obsługuje ręcznie (najwyżej 5). */
    static HttpsURLConnection connect(String address) throws Exception {
        // Each pass makes one request, so at most five requests are made and a chain must reach a
        // 200 within four redirects.
        for (int redirects = 0; redirects < 5; redirects++) {
            URL url = new URL(address);
            // Every address is validated before connecting, including each redirect target: https,
            // one of the two hosts, and the update path prefix.
            if (!url.getProtocol().equals("https") || (!url.getHost().equals("updates.example") && !url.getHost().equals("www.updates.example")) || !url.getPath().startsWith("/ochrona/aktualizacja/"))
                throw new IOException("Nieprawidłowy adres aktualizacji.");
            HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
            // Automatic redirects are off so each hop goes through the check above; caching is off
            // so a stale version file is not served.
            c.setConnectTimeout(15000); c.setReadTimeout(25000); c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setRequestProperty("Cache-Control", "no-cache");
            int code = c.getResponseCode();
            if (code == 200) return c;
            String next = c.getHeaderField("Location"); c.disconnect();
            // Only 300–308 with a Location header counts as a redirect; any other non-200 code,
            // such as 204 or 404, ends the attempt.
            if (code < 300 || code > 308 || next == null) throw new IOException("Serwer aktualizacji jest niedostępny (HTTP " + code + ").");
            // A relative Location is resolved against the current URL; for example, a next value
            // of "x.json" stays under the same directory.
            address = new URL(url, next).toString();
        }
        throw new IOException("Nieprawidłowe przekierowania serwera.");
    }

    void check() {
        if (busy) return;
        busy = true; ready = false; action.setEnabled(false); progress.setIndeterminate(true); status.setText("Sprawdzanie wersji…");
        new Thread(() -> {
            // The name is unique per run; the finally block deletes it, and after a successful
            // rename that delete finds nothing.
            File temporary = new File(getFilesDir(), "update-" + System.nanoTime() + ".part");
            try {
                // The timestamp makes each request URL distinct, so no intermediary returns an
                // older answer.
                HttpsURLConnection c = connect(BASE + "sos-update.json?t=" + System.currentTimeMillis());
                ByteArrayOutputStream information = new ByteArrayOutputStream();
                // Reading stops with an error once more than 65536 bytes arrive, which bounds
                // memory for the version file.
                try (InputStream in = c.getInputStream()) { byte[] b = new byte[4096]; int n; while ((n = in.read(b)) != -1) { information.write(b,0,n); if (information.size() > 65536) throw new IOException("Nieprawidłowa informacja o wersji."); } }
                finally { c.disconnect(); }
                JSONObject o = new JSONObject(information.toString("UTF-8"));
                // Any missing key makes getLong or getString throw, which lands in the catch block
                // below.
                long latest = o.getLong("versionCode"); String newName = o.getString("versionName"); String sha256 = o.getString("sha256"); String apkName = o.getString("apk");
                PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), 0);
                // The APK name pattern admits only letters, digits and dots, so BASE + apkName
                // stays a single file under the update path.
                if (!o.getString("package").equals(getPackageName()) || latest <= 0 || !sha256.matches("[a-fA-F0-9]{64}") || !apkName.matches("WelleNor_Ochrona_SOS_[0-9.]+\\.apk")) throw new IOException("Nieprawidłowa informacja o aktualizacji.");
                // Returning here still runs the finally block, which re-enables the button and
                // deletes the unused temporary file.
                if (latest <= installed.getLongVersionCode()) { message("Masz najnowszą wersję: " + installed.versionName); return; }
                // Size must be between 1 byte and 100 MiB (104857600 bytes); it drives both the
                // overrun check and the percentage.
                long expectedSize = o.getLong("size"); if (expectedSize < 1 || expectedSize > 100L * 1024 * 1024) throw new IOException("Nieprawidłowy rozmiar aktualizacji.");
                message("Pobieranie wersji " + newName + "…"); ui(() -> { progress.setIndeterminate(false); progress.setProgress(0); });
                c = connect(BASE + apkName);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream in = c.getInputStream(); OutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[32768]; long pos = 0; int lastPercent = -1; int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (closed) throw new IOException("Przerwano pobieranie.");
                        // Checked before writing, so the file never grows past the announced size.
                        pos += n; if (pos > expectedSize) throw new IOException("Nieprawidłowy rozmiar pliku.");
                        output.write(buffer,0,n); digest.update(buffer,0,n);
                        // The product is computed in long; for example, 5,000,000 of 20,000,000
                        // bytes gives 25.
                        int percent = (int)(pos * 100 / expectedSize);
                        // Posts only when the whole percent changes, so about 101 UI updates at
                        // most, however many chunks arrive.
                        if (percent != lastPercent) { lastPercent = percent; ui(() -> progress.setProgress(percent)); }
                    }
                    // Catches a stream that ended early, which the overrun check cannot see.
                    if (pos != expectedSize) throw new IOException("Pobieranie nie zostało ukończone.");
                } finally { c.disconnect(); }
                // Builds a lowercase hex digest; the comparison below ignores case because the
                // JSON value may use uppercase.
                StringBuilder calculated = new StringBuilder(); for (byte b : digest.digest()) calculated.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                if (!calculated.toString().equalsIgnoreCase(sha256)) throw new IOException("Plik jest uszkodzony. Spróbuj ponownie.");
                PackageInfo downloaded = getPackageManager().getPackageArchiveInfo(temporary.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
                // The archive must parse and match the JSON's package, versionCode and
                // versionName, and must carry signing info.
                if (downloaded == null || !getPackageName().equals(downloaded.packageName) || downloaded.getLongVersionCode() != latest || !newName.equals(downloaded.versionName) || downloaded.signingInfo == null) throw new IOException("Nieprawidłowy pakiet aplikacji.");
                Signature[] signers = downloaded.signingInfo.getApkContentsSigners();
                // Exactly one signer is accepted, and the installed app must hold that same
                // certificate.
                if (signers.length != 1 || !getPackageManager().hasSigningCertificate(getPackageName(), signers[0].toByteArray(), 0)) throw new IOException("Podpis aktualizacji nie pasuje do aplikacji.");
                // Checked again so a screen closed during verification does not replace the stored
                // file.
                if (closed) throw new IOException("Przerwano pobieranie.");
                // The old file is removed first because renameTo does not overwrite an existing
                // file.
                if (verified.exists() && !verified.delete()) throw new IOException("Nie można przygotować aktualizacji.");
                if (!temporary.renameTo(verified)) throw new IOException("Nie można zapisać aktualizacji.");
                // ready is set on the main thread, the same thread that reads it in the click
                // handler.
                ui(() -> { ready = true; action.setText("Zainstaluj aktualizację"); status.setText("Pobrano wersję " + newName + ". Naciśnij Zainstaluj aktualizację."); });
            } catch (Exception e) {
                // The exception text is appended so the user sees which check failed.
                message("Nie udało się sprawdzić lub pobrać aktualizacji. Sprawdź internet i spróbuj ponownie.\n" + (e.getMessage() == null ? "" : e.getMessage()));
            } finally { temporary.delete(); ui(() -> { busy = false; action.setEnabled(true); progress.setIndeterminate(false); }); }
        }, "SOS-update").start();
    }

    void install() {
        try {
            // Without install permission, this opens the unknown-sources settings for this
            // package; ready stays true, so pressing the button again after returning retries.
            if (!getPackageManager().canRequestPackageInstalls()) {
                status.setText("Zezwól na instalowanie aktualizacji z tej aplikacji, wróć tutaj i naciśnij Zainstaluj aktualizację.");
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
                return;
            }
            // The installer opens the APK through this content URI.
            Uri content = Uri.parse("content://pl.wellenor.ochrona.update/update.apk");
            Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ClipData carries the same URI, so the read grant covers it alongside the data field.
            install.setClipData(ClipData.newRawUri("Aktualizacja SOS", content));
            startActivity(install);
        } catch (Exception e) { status.setText("Nie można otworzyć instalatora: " + e.getMessage()); }
    }
    /**
     * Sets closed before teardown so the worker stops at its next chunk and ui() ignores its
     * remaining posts.
     */
    @Override protected void onDestroy() { closed = true; super.onDestroy(); }
}
