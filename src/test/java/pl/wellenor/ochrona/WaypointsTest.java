/*
 * Tests the field-points screen through the Ui helpers. Before each test, location permissions are
 * granted, GPS is enabled, a rotation-vector sensor is added, and the points activity is opened
 * from the main screen's tile. Positions arrive only through fix, which moves the main looper's
 * clock on one second and then sends a GPS fix with 5 m accuracy. save and menu chain the taps in
 * the order the dialogs appear. Tests check WaypointStore, the preferences from State.p, dialogs,
 * toasts, the rotation of the first ImageView and the SMS manager for subscription 3; one test
 * also serves map tiles from UpdateServer on port 443.
 */
package pl.wellenor.ochrona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import pl.wellenor.ochrona.stubs.UpdateServer;

/** Job 14: field points, from the tile "Punkty terenowe". */
@RunWith(RobolectricTestRunner.class)
public class WaypointsTest {
    final Application app = RuntimeEnvironment.getApplication();
    LocationManager locations;
    Activity points;

    @Before public void open() {
        // Granted before the activity starts, so both permissions are already held when it first
        // runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = app.getSystemService(LocationManager.class);
        // Ui.fix builds fixes from GPS_PROVIDER, so that provider is enabled here.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Without this sensor, getDefaultSensor(TYPE_ROTATION_VECTOR) in the compass test would
        // give no sensor to send events for.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        Activity main = Ui.launch();
        Ui.tap(main, "Punkty terenowe");
        points = Ui.next(main);
    }

    /** A GPS fix, a second after the last one (the screen asks for one a second). */
    void fix(double lat, double lon) { Ui.later(1000); shadowOf(locations).simulateLocation(Ui.fix(lat, lon, 5)); Ui.idle(); }

    /**
     * Fills the save dialog in order: it types the name, clicks the parent of the view labelled
     * "Punkt" rather than the label itself, idles so what that click opens is showing, picks the
     * category, then saves.
     */
    void save(String name, String category) {
        Ui.tap(points, "Zapisz punkt w tym miejscu");
        Ui.type(points, "Nazwa punktu", name);
        ((View) Ui.find(points, "Punkt").getParent()).performClick();
        Ui.idle();
        Ui.tap(points, category);
        Ui.tap(points, "Zapisz");
    }

    /**
     * The trailing newline makes find match only a list entry that starts with the name and a line
     * break, not a view whose whole text is the name, such as the category "Dom".
     */
    void menu(String name) { Ui.tap(points, "Zapisane punkty"); Ui.tap(points, name + "\n"); }

    @Test public void pointIsSavedWithTheCurrentFixOnly() throws Exception {
        Ui.tap(points, "Zapisz punkt w tym miejscu");
        // Saving before any fix must give the no-position dialog.
        assertTrue(Ui.dialog().startsWith("Brak pozycji GPS"));
        Ui.tap(points, "OK");
        // That attempt must store no point.
        assertEquals(0, WaypointStore.all(app).length());
        fix(52.2297, 21.0122);
        save("Źródło", "Szlak");
        JSONObject point = WaypointStore.all(app).getJSONObject(0);
        assertEquals("Źródło", point.getString("name"));
        assertEquals("Szlak", point.getString("category"));
        assertEquals(52.2297, point.getDouble("lat"), 1e-9);
        // The accuracy of 5 comes from the fix helper.
        assertEquals(5, point.getDouble("accuracy"), 1e-6);
        // created is a millisecond timestamp and must fall within the last minute.
        assertTrue(System.currentTimeMillis() - point.getLong("created") < 60000);
        // Unparsable JSON under waypoints_v1 must make all() give an empty array, not throw.
        State.p(app).edit().putString("waypoints_v1", "{zepsute").commit();
        assertEquals(0, WaypointStore.all(app).length());
    }

    @Test public void savedPointsListOpensTheMenuWhoseDeleteRemovesThePoint() {
        Ui.tap(points, "Zapisane punkty");
        // With no saved points, the list is replaced by this toast.
        assertEquals("Nie zapisano jeszcze żadnego punktu.", ShadowToast.getTextOfLatestToast());
        fix(52.2297, 21.0122);
        save("Dom", "Dom");
        menu("Dom");
        assertTrue(Ui.dialog().contains("Prowadź do punktu\nWyślij SMS\nUsuń punkt"));
        Ui.tap(points, "Usuń punkt");
        assertEquals(0, WaypointStore.all(app).length());
    }

    @Test public void compassGuidesByDistanceDirectionAndHeading() {
        fix(52.2297, 21.0122);
        save("Dom", "Dom");
        fix(52.2197, 21.0122);
        menu("Dom");
        Ui.tap(points, "Prowadź do punktu");
        Ui.tap(points, "KOMPAS");
        // The point sits 0.01° of latitude north of the current fix, about 1.11 km, so the bearing
        // is 0° (N).
        assertTrue(Ui.screen(points), Ui.screen(points).contains("Dom\nOdległość: 1.11 km\nKierunek: 0° N"));
        // While guiding, the save button is hidden; it comes back after "Zakończ prowadzenie".
        assertFalse(Ui.screen(points).contains("Zapisz punkt w tym miejscu"));
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // Facing east: a rotation of -90° about the vertical axis.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
            .setValues(new float[]{0, 0, (float) -Math.sin(Math.PI / 4), (float) Math.cos(Math.PI / 4)}).build());
        // With the point due north and the heading 90° east, the arrow must turn 0 − 90 = −90°,
        // within 0.5°.
        assertEquals(-90, Ui.first(points.getWindow().getDecorView(), ImageView.class).getRotation(), 0.5);
        Ui.tap(points, "Zakończ prowadzenie");
        assertTrue(Ui.screen(points).contains("Zapisz punkt w tym miejscu"));
    }

    /**
     * The server answers any /{z}/{x}/{y}.png path with one plain PNG and counts each in
     * tilesServed; finally stops it so port 443 is free again.
     */
    @Test public void carAndMapGuidanceShowTheStandInTiles() throws Exception {
        UpdateServer tiles = new UpdateServer(443, Path.of(System.getProperty("stub.dir"), "update"), System.getProperty("stub.dir") + "/server.p12");
        try {
            fix(52.2297, 21.0122);
            Ui.tap(points, "Samochód");
            Ui.tap(points, "Zapisz samochód");
            // The car option pre-fills the name field with "Samochód".
            assertEquals("Samochód", Ui.field(points, "Nazwa punktu").getText().toString());
            Ui.tap(points, "Zapisz");
            assertEquals("Samochód", WaypointStore.all(app).getJSONObject(0).getString("category"));
            fix(52.2287, 21.0122);
            Ui.tap(points, "Samochód");
            // A fix 0.001° of latitude south of the car must read about 111 m here.
            assertTrue(Ui.dialog(), Ui.dialog().contains("Samochód\n") && Ui.dialog().contains("Odległość: 111 m   GPS ±5 m"));
            fix(52.2277, 21.0122);
            // At 0.002° south the distance must read 223 m, about twice the last value.
            assertTrue(Ui.dialog(), Ui.dialog().contains("Odległość: 223 m"));
            NativeMapView map = Ui.first(Ui.dialogs().get(0), NativeMapView.class);
            // The view gets a 600 by 600 size and is drawn once, so the map has an area to fill
            // with tiles.
            map.layout(0, 0, 600, 600);
            map.draw(new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)));
            // The map's private tiles map is read by reflection, so the test can wait until tiles
            // have actually arrived.
            Field loaded = NativeMapView.class.getDeclaredField("tiles");
            loaded.setAccessible(true);
            Map<?, ?> shown = (Map<?, ?>) loaded.get(map);
            // The wait needs both a tile request on the server and a non-empty map, checked for up
            // to 20 seconds.
            Ui.await("kafelki mapy", () -> tiles.tilesServed.get() > 0 && !shown.isEmpty());
        } finally { tiles.server.stop(0); }
    }

    @Test public void pointIsSentBySmsToANewNumberOrFromTheLibrary() {
        // Subscription 3 is made active and saved as "sim", so the assertions below read the SMS
        // manager for id 3.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(3).buildSubscriptionInfo());
        State.p(app).edit().putInt("sim", 3).commit();
        fix(52.2297, 21.0122);
        save("Dom", "Dom");
        menu("Dom");
        Ui.tap(points, "Wyślij SMS");
        Ui.tap(points, "Z kontaktów");
        // With an empty library, "Z kontaktów" shows only this notice.
        assertTrue(Ui.dialog().startsWith("Kontakty\nBiblioteka numerów jest pusta."));
        Ui.tap(points, "OK");
        menu("Dom");
        Ui.tap(points, "Wyślij SMS");
        Ui.tap(points, "Na numer");
        Ui.type(points, "Nazwa odbiorcy", "Anna");
        Ui.type(points, "Numer z prefiksem", "600");
        // Ticking this before sending must add the recipient to the library.
        Ui.tap(points, "Zapisz w bibliotece numerów");
        Ui.tap(points, "Wyślij");
        // "600" has no country prefix, so sending is refused.
        assertTrue(Ui.dialog().startsWith("Podaj numer z prefiksem kraju"));
        Ui.tap(points, "OK");
        Ui.type(points, "Numer z prefiksem", "+48 600-100-200");
        Ui.tap(points, "Wyślij");
        // SEND_SMS is not held yet, so sending asks for it with request code 32.
        assertEquals(32, shadowOf(points).getLastRequestedPermission().requestCode);
        Ui.tap(points, "OK");
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // After the grant, the same send goes through.
        Ui.tap(points, "Wyślij");
        // The typed number is stored without spaces or dashes: "+48 600-100-200" becomes
        // "+48600100200".
        assertEquals("+48600100200", shadowOf(SmsManager.getSmsManagerForSubscriptionId(3)).getLastSentMultipartTextMessageParams().getDestinationAddress());
        String text = String.join("", shadowOf(SmsManager.getSmsManagerForSubscriptionId(3)).getLastSentMultipartTextMessageParams().getParts());
        // The text gives the coordinates with six decimals, both on their own and in a map link.
        assertTrue(text, text.startsWith("Punkt: Dom (Dom)\n52.229700,21.012200\nhttps://maps.google.com/?q=52.229700,21.012200"));
        // Library entries are kept in a string set as name|number.
        assertEquals(Set.of("Anna|+48600100200"), State.p(app).getStringSet("point_contacts", null));

        // Clearing the last message means the check below can only pass if a new SMS was sent.
        shadowOf(SmsManager.getSmsManagerForSubscriptionId(3)).clearLastSentMultipartTextMessageParams();
        menu("Dom");
        Ui.tap(points, "Wyślij SMS");
        Ui.tap(points, "Z kontaktów");
        // Library entries are listed as "name — number", and tapping one sends to that number
        // without the number form.
        Ui.tap(points, "Anna — +48600100200");
        assertEquals("+48600100200", shadowOf(SmsManager.getSmsManagerForSubscriptionId(3)).getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test public void numberLibraryAddsListsAndDeletesAfterConfirmation() {
        Ui.tap(points, "Biblioteka numerów");
        Ui.tap(points, "Kontakty");
        assertTrue(Ui.dialog().contains("Brak zapisanych kontaktów"));
        Ui.tap(points, "OK");
        Ui.tap(points, "Biblioteka numerów");
        Ui.tap(points, "Dodaj nowy kontakt");
        Ui.type(points, "Nazwa odbiorcy", "Jan");
        Ui.type(points, "Numer z prefiksem", "+48600100300");
        Ui.tap(points, "Zapisz");
        assertEquals(Set.of("Jan|+48600100300"), State.p(app).getStringSet("point_contacts", null));
        Ui.tap(points, "Biblioteka numerów");
        Ui.tap(points, "Kontakty");
        Ui.tap(points, "Jan — +48600100300");
        // Tapping a contact in the library asks for confirmation before anything is removed.
        assertTrue(Ui.dialog().contains("Usunąć ten kontakt z biblioteki numerów?"));
        Ui.tap(points, "Usuń");
        // Only after "Usuń" must the entry be gone from the set.
        assertFalse(State.p(app).getStringSet("point_contacts", Set.of()).contains("Jan|+48600100300"));
    }
}
