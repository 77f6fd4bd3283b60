/*
 * Drives the protection feature under Robolectric through the Ui helper. Each test launches the
 * main screen, enrolls the device with a shared HTTPS server held in a static field, switches
 * protection on and then checks State, the location manager, the alarm manager and the server's
 * list of reports. The tests that call activate call enroll first. activate hands back a
 * ServiceController for ProtectionService, built from the intent the activity started, so later
 * steps can send more commands to the service or destroy it. The last two tests call Policy, State
 * and Net directly, with no UI.
 */
package pl.wellenor.ochrona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import pl.wellenor.ochrona.stubs.ProtectionServer;

/** Jobs 2 and 3: service setup, protection on and off, reports reaching the stand-in, restarts. */
@RunWith(RobolectricTestRunner.class)
public class ProtectionTest {
    /**
     * Static, so one server and its port are created on the first setUp and reused while the field
     * stays set; its report list keeps growing across tests.
     */
    static ProtectionServer server;
    final Application app = RuntimeEnvironment.getApplication();
    LocationManager locations;

    @Before public void setUp() throws Exception {
        // Port 0 is passed and the real port is read back later through port(). The second
        // argument is the same code enroll types, so only that code enrolls. If the stub.dir
        // property is unset, the path begins with "null".
        if (server == null) server = new ProtectionServer(0, "482913", System.getProperty("stub.dir") + "/server.p12");
        locations = app.getSystemService(LocationManager.class);
        // Marks GPS as enabled in the shadow, so any code that asks whether that provider is on
        // gets true.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Same host, port and path as the server, over HTTPS; the enrollment test expects exactly this
     * string to be stored as url.
     */
    String address() { return "https://localhost:" + server.port() + "/ochrona"; }

    /**
     * Waits until the open dialog contains the expected answer, then dismisses it with OK, so the
     * next call starts with no dialog open.
     */
    void connect(Activity main, String address, String code, String answer) {
        Ui.type(main, "Adres serwisu", address);
        Ui.type(main, "Kod od serwisu", code);
        Ui.tap(main, "Połącz");
        Ui.await(answer, () -> Ui.dialog().contains(answer));
        Ui.tap(main, "OK");
    }

    /**
     * Connects with the server's code over HTTPS and expects the assigned-device answer; the same
     * activity is returned for activate.
     */
    Activity enroll() {
        Activity main = Ui.launch();
        Ui.tap(main, "Ustawienia ochrony");
        Ui.tap(main, "Konfiguracja serwisu");
        connect(main, address(), "482913", "Urządzenie przypisane");
        return main;
    }

    /** Enrolls, grants what the activation chain asks for, switches on and runs the service. */
    ServiceController<ProtectionService> activate(Activity main) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Ui.tap(main, "Włącz ochronę");
        Ui.tap(main, "Aktywuj ochronę");
        // Checked before the service runs: the taps alone must record protection as on.
        assertTrue(State.enabled(app));
        // The activity only asks Android to start the service, so the test builds
        // ProtectionService from that queued intent and runs create and one startCommand with
        // start id 1.
        return Robolectric.buildService(ProtectionService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Three attempts in order: a plain HTTP address refused locally, a wrong code refused by the
     * server with HTTP 403, and the right code accepted; only the last may store a device id.
     */
    @Test public void enrollmentStoresTheDeviceOnlyForTheRightCodeOverHttps() {
        Activity main = Ui.launch();
        Ui.tap(main, "Ustawienia ochrony");
        Ui.tap(main, "Konfiguracja serwisu");
        // The form opens with a preset address, not the test server's.
        assertEquals("https://tiles.service.example/ochrona", Ui.field(main, "Adres serwisu").getText().toString());
        connect(main, "http://localhost:" + server.port() + "/ochrona", "482913", "Wpisz adres HTTPS");
        connect(main, address(), "000000", "Nie skonfigurowano: Serwer HTTP 403");
        assertEquals("", State.s(app, "device"));
        connect(main, address(), "482913", "Urządzenie przypisane");
        // The id must be SC- followed by exactly ten uppercase hex digits, e.g. SC-0A1B2C3D4E.
        assertTrue(State.s(app, "device").matches("SC-[0-9A-F]{10}"));
        assertEquals(address(), State.s(app, "url"));
        Ui.idle();
        Ui.tap(main, "Zamknij");
        // Reopening the settings must show the stored device id in the dialog.
        Ui.tap(main, "Ustawienia ochrony");
        assertTrue(Ui.dialog(), Ui.dialog().contains("Urządzenie: " + State.s(app, "device")));
    }

    @Test public void activeProtectionUploadsAPositionToTheService() throws Exception {
        Activity main = enroll();
        // Reports from earlier tests stay on the shared server, so counts and indexes are taken
        // from this baseline.
        int before = server.reports.size();
        activate(main);
        shadowOf(locations).simulateLocation(Ui.fix(52.2297, 21.0122, 6));
        // Moves the main looper clock 51 seconds forward, so the sampling and upload work
        // scheduled on it can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
        Ui.await("raport w serwisie", () -> server.reports.size() > before && State.s(app, "status").startsWith("Połączono"));
        JSONObject report = new JSONObject(server.reports.get(before));
        assertEquals("position", report.getString("kind"));
        assertEquals(52.2297, report.getJSONObject("position").getDouble("lat"), 1e-6);
        // A delivered report must leave State's queue empty.
        assertEquals(0, State.queue(app).length());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The dialog must say it is connected and show a last successful upload that is not
        // "none".
        assertTrue(Ui.dialog(), Ui.dialog().contains("Połączono z serwerem."));
        assertFalse(Ui.dialog().contains("Ostatnia udana wysyłka: brak"));

        // An event left in the queue while offline goes out when the network comes back.
        State.enqueue(app, new JSONObject().put("kind", "sos").put("event_id", "offline-sos").put("position", JSONObject.NULL), State.s(app, "generation"));
        // Calls onAvailable with a null network on every registered callback to imitate the
        // network returning; the SOS event enqueued just above must then be the next report.
        for (ConnectivityManager.NetworkCallback network : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) network.onAvailable(null);
        Ui.await("ponowienie wysyłki", () -> server.reports.size() > before + 1);
        assertEquals("offline-sos", new JSONObject(server.reports.get(before + 1)).getString("event_id"));
    }

    /**
     * Two ways to switch off: the first action of the foreground notification and the screen
     * button. Each must clear the enabled flag and leave no location listener.
     */
    @Test public void switchingOffStopsSamplingFromTheScreenAndFromTheNotification() {
        Activity main = enroll();
        ServiceController<ProtectionService> service = activate(main);
        // actions[0] is taken as the off action; the title check on the next line confirms it.
        Notification.Action off = shadowOf(service.get()).getLastForegroundNotification().actions[0];
        assertEquals("Wyłącz ochronę", off.title.toString());
        // Replays the intent saved in the action's PendingIntent as start id 2; after it the
        // service must have stopped itself.
        service.withIntent(shadowOf(off.actionIntent).getSavedIntent()).startCommand(0, 2);
        assertFalse(State.enabled(app));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Activating again with the same activity must register location listeners again.
        service = activate(main);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        Ui.tap(main, "Wyłącz ochronę");
        assertFalse(State.enabled(app));
        // The off intent the screen started is delivered as start id 3, and the listeners are
        // checked after that command.
        service.withIntent(shadowOf(main).getNextStartedService()).startCommand(0, 3);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    /**
     * A destroyed service leaves no listeners. The tick alarm must start the service with action
     * TICK, which samples again. A boot broadcast must open BootStartActivity, which starts the
     * service with FOREGROUND_BOOT and finishes.
     */
    @Test public void alarmTickAndBootStartANewSample() throws Exception {
        Activity main = enroll();
        activate(main).destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // Only alarms whose saved intent targets TickReceiver are sent; other scheduled alarms are
        // left alone.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (TickReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) alarm.operation.send();
        Ui.idle();
        // getNextStartedService removes and returns the oldest intent in the shadow's queue of
        // started services.
        Intent tick = shadowOf(app).getNextStartedService();
        assertEquals("TICK", tick.getAction());
        Robolectric.buildService(ProtectionService.class, tick).create().startCommand(0, 1);
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Ui.idle();
        Activity boot = Ui.start(shadowOf(app).getNextStartedActivity());
        assertTrue(boot instanceof BootStartActivity);
        // One second of main-looper time lets the boot activity start the service and finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("FOREGROUND_BOOT", shadowOf(app).getNextStartedService().getAction());
        assertTrue(boot.isFinishing());
    }

    /**
     * mayReport needs protection on and two equal generations that are neither empty nor null.
     */
    @Test public void reportRulesKeepGenerationsApartAndSosEventsQueued() throws Exception {
        assertTrue(Policy.mayReport(true, "g1", "g1"));
        assertFalse(Policy.mayReport(false, "g1", "g1"));
        assertFalse(Policy.mayReport(true, "g1", "g0"));
        assertFalse(Policy.mayReport(true, "", ""));
        assertFalse(Policy.mayReport(true, null, null));

        // The generation is read after switching on; switching off must later replace it.
        State.setEnabled(app, true);
        String generation = State.s(app, "generation");
        // A newer position replaces a queued position while SOS events stay, so p1, s1, p2 leave
        // s1 then p2.
        State.enqueue(app, new JSONObject().put("kind", "position").put("event_id", "p1"), generation);
        State.enqueue(app, new JSONObject().put("kind", "sos").put("event_id", "s1"), generation);
        State.enqueue(app, new JSONObject().put("kind", "position").put("event_id", "p2"), generation);
        assertEquals("[\"s1\",\"p2\"]", ids());
        // An event and an ack carrying a foreign generation change nothing in the queue.
        State.enqueue(app, new JSONObject().put("kind", "sos").put("event_id", "old"), "other");
        State.ack(app, "s1", "other");
        assertEquals("[\"s1\",\"p2\"]", ids());
        State.ack(app, "s1", generation);
        assertEquals("[\"p2\"]", ids());
        // 101 more SOS events on top of p2 leave the queue capped at 100, and the status reports
        // that SOS memory is full.
        for (int i = 0; i < 101; i++) State.enqueue(app, new JSONObject().put("kind", "sos").put("event_id", "x" + i), generation);
        assertEquals(100, State.queue(app).length());
        assertTrue(State.s(app, "status").startsWith("Pamięć zdarzeń SOS pełna"));
        // Switching off must empty the queue and replace the generation.
        State.setEnabled(app, false);
        assertEquals(0, State.queue(app).length());
        assertFalse(generation.equals(State.s(app, "generation")));
    }

    /**
     * Builds a list such as ["s1","p2"] from the queued event ids, reading State.queue afresh on
     * every step.
     */
    String ids() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < State.queue(app).length(); i++) out.append(i == 0 ? "" : ",").append('"').append(State.queue(app).optJSONObject(i).optString("event_id")).append('"');
        return out.append("]").toString();
    }

    /**
     * Net.url must trim spaces and trailing slashes, and must reject non-HTTPS, user info, a
     * query, a fragment or an empty host, each with the same message.
     */
    @Test public void serviceAddressMustBePlainHttps() throws Exception {
        assertEquals("https://h.example/ochrona", Net.url(" https://h.example/ochrona// "));
        for (String bad : new String[]{"http://h.example/o", "https://user@h.example/o", "https://h.example/o?a=1", "https://h.example/o#x", "https:///o"}) {
            // The AssertionError thrown inside try is not caught by catch (Exception), so a bad
            // address that gets accepted fails the test with that address as its message.
            try { Net.url(bad); throw new AssertionError(bad); }
            catch (Exception e) { assertEquals(bad, "Wpisz adres HTTPS, bez parametrów.", e.getMessage()); }
        }
    }
}
