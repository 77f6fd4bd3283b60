/*
 * Screen for saving GPS positions as named waypoints and using them. While resumed it listens for
 * GPS fixes, keeps the latest one in current, and passes each fix to the open map and to compass
 * guidance. Saving goes through a dialog into WaypointStore, and the menu for each point hands it
 * to WaypointMapMode, sends it by SMS or deletes it. Compass guidance turns the needle by the
 * bearing to the target minus the heading from the rotation-vector sensor. Recipients are stored
 * as "label|number" strings in a set under "point_contacts".
 */
package pl.wellenor.ochrona;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Punkty terenowe: zapis pozycji z nazwą i kategorią, lista punktów, prowadzenie kompasem lub na
 * mapie, pozycja samochodu, wysyłanie punktu SMS-em i biblioteka numerów.
 */
public class WaypointsActivity extends Activity implements LocationListener, SensorEventListener {
    /**
     * Order matters: saveDialog preselects index 1 for car saves, and the selected string itself
     * is stored as the point's category.
     */
    static final String[] CATEGORIES = {"Punkt", "Samochód", "Dom", "Parking", "Szlak", "Inne"};
    private LocationManager locationManager;
    private SensorManager sensors;
    /**
     * Copy of the last GPS fix, null until the first one arrives; saving refuses without it and
     * guidance shows a waiting line.
     */
    private Location current;
    private LinearLayout navigation;
    private FrameLayout dial;
    private ImageView needle;
    private TextView navigationText;
    /**
     * navigationTarget is non-null exactly while compass guidance runs; it is set in
     * startNavigation and cleared in stopNavigation. mapTarget is the point last given to showMap.
     */
    private JSONObject navigationTarget, mapTarget;
    /**
     * The view returned by NativeMapDialog.show; updateMap writes to it only while it is visible.
     */
    private NativeMapView map;
    /**
     * Kept so the form is dismissed from sendNewPointRecipient only after the number passes
     * validation.
     */
    private AlertDialog recipientDialog;
    /**
     * Device azimuth in degrees, from -180 to 180, taken from the rotation-vector sensor; it stays
     * 0 until the first sensor event.
     */
    private float heading;

    /**
     * Rounds dp to pixels; for example, at density 2.0, dp(58) is 116 px.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    void message(String text) { new AlertDialog.Builder(this).setMessage(text).setPositiveButton("OK", null).show(); }
    boolean permission(String name) { return checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED; }
    TextView text(LinearLayout parent, String value, int sp) {
        TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(Color.WHITE); t.setGravity(Gravity.CENTER);
        // The view is returned as well as added, so callers such as the guidance text can keep a
        // reference to it.
        parent.addView(t); return t;
    }
    Button button(LinearLayout parent, String label, int color, View.OnClickListener listener) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false); b.setTextSize(18); b.setTextColor(Color.WHITE);
        // Clearing the tint list lets the shape's own colour show instead of the theme tint.
        b.setBackgroundTintList(null); b.setBackground(TileHome.shape(this, color, 12)); b.setOnClickListener(listener);
        // Every button fills the width at a fixed 58 dp height, with 5 dp above and below.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)); p.setMargins(0, dp(5), 0, dp(5)); parent.addView(b, p); return b;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        locationManager = getSystemService(LocationManager.class);
        sensors = getSystemService(SensorManager.class);
        getWindow().setStatusBarColor(TileHome.BG);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(8), dp(12), dp(8)); root.setBackgroundColor(TileHome.BG);
        ScrollView scroll = new ScrollView(this); scroll.addView(root); setContentView(scroll);
        text(root, "Punkty terenowe i powrót", 22);
        // The guidance panel comes first: NavigationLayout hides every view after it while guiding.
        navigation = new LinearLayout(this); navigation.setOrientation(LinearLayout.VERTICAL); navigation.setVisibility(View.GONE);
        root.addView(navigation);
        dial = new FrameLayout(this);
        needle = new ImageView(this);
        // Arrow drawn in a 100×100 space with its tip at (50,4) and its base from (42,50) to
        // (58,50), so it points up from the centre, and rotating the view turns it.
        Path arrow = new Path(); arrow.moveTo(50, 4); arrow.lineTo(58, 50); arrow.lineTo(42, 50); arrow.close();
        ShapeDrawable shape = new ShapeDrawable(new PathShape(arrow, 100, 100)); shape.getPaint().setColor(Color.WHITE);
        needle.setImageDrawable(shape);
        dial.addView(needle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        CompassStyle.install(dial, needle);
        navigation.addView(dial, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(300)));
        navigationText = text(navigation, "", 18);
        button(navigation, "Zakończ prowadzenie", 0xFFB63845, v -> stopNavigation());
        button(root, "Zapisz punkt w tym miejscu", 0xFF008B99, v -> saveDialog(false));
        button(root, "Zapisane punkty", 0xFF0879B9, new WaypointListButton(this));
        button(root, "Samochód", 0xFF125DB0, v -> CarNavigation.open(this));
        button(root, "Biblioteka numerów", 0xFF42564F, new WaypointContactsButton(this));
        button(root, "Wróć", 0xFF42564F, v -> finish());
    }

    @Override protected void onResume() {
        super.onResume();
        if (!permission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Request code 31 is checked in onRequestPermissionsResult. No updates are requested
            // on this pass; onResume runs again after the permission dialog closes, and then it
            // subscribes.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 31);
            return;
        }
        // GPS only, at most one fix per second and no minimum distance, delivered on the main
        // looper so onLocationChanged can update views directly.
        try { locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper()); }
        catch (Exception e) { Toast.makeText(this, "GPS niedostępny: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
        // Guidance that was running before a pause listens to the compass again, because onPause
        // removed the sensor listener.
        if (navigationTarget != null) listenHeading();
    }

    @Override protected void onPause() {
        super.onPause();
        // Both listeners are removed while paused, so current keeps the last fix from before the
        // pause.
        locationManager.removeUpdates(this);
        sensors.unregisterListener(this);
    }

    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // The permission itself is checked rather than the results array, so only a missing
        // fine-location grant shows the message, whatever happened to the coarse one.
        if (code == 31 && !permission(Manifest.permission.ACCESS_FINE_LOCATION))
            message("Bez zgody na lokalizację nie można zapisywać punktów ani prowadzić do nich.");
    }

    /**
     * Stores a copy of the fix, then updates the map and the guidance panel.
     */
    @Override public void onLocationChanged(Location location) { current = new Location(location); updateMap(); updateNavigation(); }
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    /** Saves the current GPS position under a name and a category; car saves go to "Samochód". */
    void saveDialog(boolean car) {
        if (!permission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 31);
            return;
        }
        // Without a fix there is nothing to save, so the dialog is not opened.
        if (current == null) { message("Brak pozycji GPS. Wyjdź na otwartą przestrzeń, poczekaj na ustalenie pozycji i spróbuj ponownie."); return; }
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(16), dp(8), dp(16), dp(8));
        EditText name = new EditText(this); name.setHint("Nazwa punktu"); name.setSingleLine(true); layout.addView(name);
        CategoryTiles category = new CategoryTiles(this);
        category.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, CATEGORIES));
        // Index 1 is "Samochód" in CATEGORIES.
        category.setSelection(car ? 1 : 0); layout.addView(category);
        if (car) name.setText("Samochód");
        new AlertDialog.Builder(this).setTitle(car ? "Zapisz samochód" : "Zapisz punkt").setView(layout).setNegativeButton("Anuluj", null)
            .setPositiveButton("Zapisz", (d, w) -> {
                // Trims, then collapses each run of control or whitespace characters into one
                // space, so "  Stary\n\tdąb " becomes "Stary dąb".
                String label = name.getText().toString().trim().replaceAll("[\\p{Cntrl}\\s]+", " ");
                String kind = category.getSelectedItem().toString();
                try {
                    // An empty name falls back to the category, so an empty name with "Parking" is
                    // saved as "Parking". current is read when Zapisz is tapped, so a fix that
                    // arrived while the dialog was open is the one saved.
                    WaypointStore.add(this, label.isEmpty() ? kind : label, kind, current);
                    Toast.makeText(this, "Zapisano punkt: " + (label.isEmpty() ? kind : label), Toast.LENGTH_LONG).show();
                } catch (Exception e) { message("Nie zapisano punktu: " + e.getMessage()); }
            }).show();
    }

    void pointMenu(String id) {
        // The point is read from the store again, so a point deleted in the meantime gets a
        // message instead of a menu.
        JSONObject point = WaypointStore.find(this, id);
        if (point == null) { Toast.makeText(this, "Punkt nie istnieje.", Toast.LENGTH_SHORT).show(); return; }
        ChoiceTiles.show(this, point.optString("name"), new String[]{"Prowadź do punktu", "Wyślij SMS", "Usuń punkt"}, (d, w) -> {
            // Choices follow the label order: 0 guides, 1 sends an SMS, and any other index
            // deletes.
            if (w == 0) WaypointMapMode.show(this, id, point);
            else if (w == 1) ChoiceTiles.send(this, point);
            else { WaypointStore.delete(this, id); Toast.makeText(this, "Usunięto punkt: " + point.optString("name"), Toast.LENGTH_SHORT).show(); }
        });
    }

    /** Compass guidance: the panel covers the buttons below it until it is stopped. */
    void startNavigation(String id) {
        navigationTarget = WaypointStore.find(this, id);
        // An unknown id leaves the panel hidden and navigationTarget null.
        if (navigationTarget == null) return;
        navigation.setVisibility(View.VISIBLE);
        NavigationLayout.setActive(navigation, true);
        listenHeading();
        // Fills the panel at once instead of waiting for the next fix or sensor event.
        updateNavigation();
    }

    void listenHeading() {
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Without this sensor the heading keeps its last value, 0 if it was never set, and the
        // needle then turns by the bearing alone.
        if (rotation != null) sensors.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
    }

    void stopNavigation() {
        navigationTarget = null;
        // Removes this listener from every sensor it was registered for.
        sensors.unregisterListener(this);
        NavigationLayout.setActive(navigation, false);
        navigation.setVisibility(View.GONE);
    }

    @Override public void onSensorChanged(SensorEvent event) {
        float[] matrix = new float[9], orientation = new float[3];
        SensorManager.getRotationMatrixFromVector(matrix, event.values);
        SensorManager.getOrientation(matrix, orientation);
        // orientation[0] is the azimuth in radians from -π to π, so heading ranges from -180 to
        // 180 degrees, 0 when the top of the device faces north.
        heading = (float) Math.toDegrees(orientation[0]);
        updateNavigation();
    }
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    void updateNavigation() {
        if (navigationTarget == null) return;
        String name = navigationTarget.optString("name");
        // With no fix, only the name and a waiting line are shown, and the needle keeps its
        // previous angle.
        if (current == null) { navigationText.setText(name + "\nOczekiwanie na pozycję GPS…"); return; }
        float[] result = new float[2];
        // result[0] is the distance in metres, and result[1] is the initial bearing in degrees
        // from -180 to 180.
        Location.distanceBetween(current.getLatitude(), current.getLongitude(), navigationTarget.optDouble("lat"), navigationTarget.optDouble("lon"), result);
        // Moves the bearing into 0..360; for example, -90 becomes 270.
        float bearing = (result[1] + 360) % 360;
        String[] sides = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Below 1000 m it shows whole metres, such as 742 m; above that it shows km with two
        // decimals and a dot, so 1534 m becomes 1.53 km.
        String distance = result[0] < 1000 ? Math.round(result[0]) + " m" : String.format(Locale.US, "%.2f km", result[0] / 1000);
        // The side is the nearest 45° sector: 100° gives round(2.22)=2, which is E, and 350° gives
        // round(7.78)=8, which %8 wraps to N.
        navigationText.setText(name + "\nOdległość: " + distance + "\nKierunek: " + Math.round(bearing) + "° " + sides[Math.round(bearing / 45) % 8] + "   GPS ±" + Math.round(current.getAccuracy()) + " m");
        // Target bearing minus device heading: a target at 90° with the device facing 30° turns
        // the needle 60° clockwise.
        needle.setRotation(bearing - heading);
    }

    /** Opens the point on the native map; GPS fixes then follow it there. */
    void showMap(JSONObject point) { mapTarget = point; map = null; initMapTarget(); updateMap(); }

    /** Opens the map for the current target unless it is already open. */
    void initMapTarget() {
        // Opens a map only when a target exists and no map is held or the held one is no longer
        // visible.
        if (mapTarget != null && (map == null || map.getVisibility() != View.VISIBLE)) map = NativeMapDialog.show(this, mapTarget);
    }

    /** Pushes the latest fix to the open map. */
    void updateMap() {
        if (map != null && map.getVisibility() == View.VISIBLE && current != null)
            map.setCurrent(current.getLatitude(), current.getLongitude(), current.getAccuracy());
    }

    /** Recipient form. With a point it sends it; without one it only adds the number to the library. */
    void showNewPointRecipient(JSONObject point) {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(16), dp(8), dp(16), dp(8));
        EditText name = new EditText(this); name.setHint("Nazwa odbiorcy"); name.setSingleLine(true); layout.addView(name);
        EditText phone = new EditText(this); phone.setHint("Numer z prefiksem kraju, np. +48…"); phone.setInputType(InputType.TYPE_CLASS_PHONE); layout.addView(phone);
        // With a point the box starts unchecked and is shown. Without a point it is never added to
        // the form but stays checked, so the number is always saved.
        CheckBox save = new CheckBox(this); save.setText("Zapisz w bibliotece numerów"); save.setChecked(point == null);
        if (point != null) layout.addView(save);
        WaypointRecipientSend send = new WaypointRecipientSend(this, point, name, phone, save);
        // The positive listener is null here, because the real handler is attached after the
        // dialog is shown.
        recipientDialog = new AlertDialog.Builder(this).setTitle(point == null ? "Nowy kontakt" : "Wyślij punkt na numer").setView(layout)
            .setNegativeButton("Anuluj", null).setPositiveButton(point == null ? "Zapisz" : "Wyślij", null).create();
        // Replacing the button's listener after show keeps the form open when the number is wrong.
        recipientDialog.setOnShowListener(d -> recipientDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> send.onClick(recipientDialog, AlertDialog.BUTTON_POSITIVE)));
        recipientDialog.show();
    }

    void sendNewPointRecipient(JSONObject point, EditText name, EditText phone, CheckBox save) {
        String number = Policy.phone(phone.getText().toString().trim());
        // An empty or invalid number shows a message and leaves the form open for correction.
        if (number.isEmpty() || !Policy.validContact(number)) { message("Podaj numer z prefiksem kraju, np. +48600100200."); return; }
        // With SMS permission missing, nothing is saved and the form stays open; smsAllowed has
        // already asked for the permission.
        if (point != null && !smsAllowed()) return;
        if (save.isChecked()) {
            // '|' is replaced by a space as well, because it separates the label from the number
            // in the stored entry.
            String label = name.getText().toString().trim().replaceAll("[\\p{Cntrl}\\s|]+", " ");
            // The set is copied because a set returned by SharedPreferences.getStringSet must not
            // be modified.
            Set<String> contacts = new HashSet<>(State.p(this).getStringSet("point_contacts", new HashSet<>()));
            // An empty label makes the number its own label, as in "+48600100200|+48600100200"; an
            // identical entry added again leaves the set unchanged.
            contacts.add((label.isEmpty() ? number : label) + "|" + number);
            State.p(this).edit().putStringSet("point_contacts", contacts).commit();
        }
        recipientDialog.dismiss();
        if (point != null) sendPoint(point, number);
        else Toast.makeText(this, "Zapisano kontakt " + number, Toast.LENGTH_SHORT).show();
    }

    void pointRecipientChosen(JSONObject point, String[] entries, int which) {
        // The number is everything after the last '|', which works because saved labels never
        // contain '|'.
        if (smsAllowed()) sendPoint(point, entries[which].substring(entries[which].lastIndexOf('|') + 1));
    }

    void pointContactChosen(String[] entries, int which) {
        new AlertDialog.Builder(this).setTitle(entries[which].replace("|", " — ")).setMessage("Usunąć ten kontakt z biblioteki numerów?")
            .setNegativeButton("Anuluj", null).setPositiveButton("Usuń", new WaypointContactDelete(this, entries[which])).show();
    }

    void deletePointContact(String entry) {
        Set<String> contacts = new HashSet<>(State.p(this).getStringSet("point_contacts", new HashSet<>()));
        // Removal needs the exact stored entry, label included.
        contacts.remove(entry);
        State.p(this).edit().putStringSet("point_contacts", contacts).commit();
        Toast.makeText(this, "Usunięto kontakt", Toast.LENGTH_SHORT).show();
    }

    void showPointContacts() { LibraryContacts.show(this); }

    /**
     * Returns false after requesting the permission with code 32 and telling the user to try
     * again; nothing resends automatically, because onRequestPermissionsResult handles only code
     * 31.
     */
    boolean smsAllowed() {
        if (permission(Manifest.permission.SEND_SMS)) return true;
        requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 32);
        message("Zezwól na wysyłanie SMS, a potem wyślij punkt ponownie.");
        return false;
    }

    /** Sends the point's name and coordinates with a map link through the SIM chosen in the SOS settings. */
    void sendPoint(JSONObject point, String number) {
        // Six decimals with a dot regardless of locale, for example 50.000000,20.000000; the same
        // string is reused in the map link.
        String coordinates = String.format(Locale.US, "%.6f,%.6f", point.optDouble("lat"), point.optDouble("lon"));
        String text = "Punkt: " + point.optString("name") + " (" + point.optString("category") + ")\n" + coordinates
            + "\nhttps://maps.google.com/?q=" + coordinates + "\n\nSystem Pomocy WelleNor";
        try {
            // A stored subscription id of 0 or more selects that SIM, and the default of -1 uses
            // the default SMS manager.
            int sim = State.p(this).getInt("sim", -1);
            SmsManager sms = sim >= 0 ? SmsManager.getSmsManagerForSubscriptionId(sim) : SmsManager.getDefault();
            // The text is split into SMS-sized parts and sent without sent or delivered callbacks,
            // so the toast means the message was handed over, not delivered.
            sms.sendMultipartTextMessage(number, null, sms.divideMessage(text), null, null);
            Toast.makeText(this, "Wysłano punkt na numer " + number, Toast.LENGTH_LONG).show();
        } catch (Exception e) { message("Nie wysłano SMS: " + e.getMessage()); }
    }
}
