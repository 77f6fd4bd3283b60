/*
 * A foreground service that takes short location samples, either on a 10-minute schedule or for an
 * SOS. During a sample, sample() collects fixes through accept(), and finishSample() picks the
 * median GPS cluster, then the best network fix, then a recent last-known fix. For an SOS,
 * finishSample() also calls sendSms() before any report. Reports are queued through State and
 * uploaded by Net.flush on a single upload thread. The sampling fields (sampling, sos, event,
 * generation and the best fixes) are shared by the main-looper callbacks. Schedule timers use both
 * a Handler and an AlarmManager broadcast.
 */
package pl.wellenor.ochrona;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ProtectionService extends Service implements LocationListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Having one thread means uploads run one at a time in order. onDestroy shuts it down with
     * shutdownNow.
     */
    private final ExecutorService uploads = Executors.newSingleThreadExecutor();
    private LocationManager locationManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * True from sample() until stopSample(). It stops a scheduled or routine start from beginning
     * a second sample.
     */
    private boolean sampling;
    /**
     * Stays true through the SOS sample and its SMS sending, so a repeated SOS action is ignored
     * until both are done.
     */
    private boolean sos;
    private String event;
    /**
     * Captured when a sample starts and compared with the current stored generation in
     * finishSample. A change, or "" for an SOS started while disabled, blocks the server report.
     */
    private String generation;
    private Location bestGps;
    private Location bestNetwork;
    /**
     * Set only from last-known locations at most 2 minutes old. It is the last choice when the
     * sample produces no fresh fix.
     */
    private Location fallback;
    private Location previousGps;
    /**
     * Counts consecutive GPS fixes that lie close to the previous one, and drops back to 1 when a
     * fix jumps.
     */
    private int stableGps;
    private long sampleStarted;
    /**
     * Holds at most 30 fixes, dropping the oldest first. preciseGps clusters these.
     */
    private final ArrayList<Location> gpsSamples = new ArrayList<>();
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback connectivityCallback;
    /**
     * The Runnables are kept in fields so that removeCallbacks matches the same instances that
     * were posted.
     */
    private final Runnable finishSample = this::finishSample;
    private final Runnable startScheduledSample = this::startScheduledSample;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        locationManager = getSystemService(LocationManager.class);
        wakeLock = getSystemService(PowerManager.class).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "WelleNor:position");
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("protection", "Ochrona urządzenia i SOS", NotificationManager.IMPORTANCE_LOW));
        connectivity = getSystemService(ConnectivityManager.class);
        connectivityCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                // Fires when a default network appears, and retries only when protection is
                // enabled and the upload queue is not empty.
                if (State.enabled(ProtectionService.this) && State.queue(ProtectionService.this).length() > 0)
                    flushAsync("Internet dostępny — ponawiam wysyłanie…");
            }
        };
        // If registration fails the service still runs, but without retries on reconnect.
        try { connectivity.registerDefaultNetworkCallback(connectivityCallback); }
        catch (Exception ignored) {}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as in a sticky restart, is handled as a routine start.
        String action = intent == null ? "" : intent.getAction();
        if ("OFF".equals(action)) {
            State.setEnabled(this, false);
            cancelSchedule();
            // If an SOS is still running, sampling continues so the SMS still goes out.
            // finishSample then stops the service because protection is now disabled.
            if (!sos) { stopSample(); stopSelf(); }
            return START_NOT_STICKY;
        }
        // While disabled, only an SOS may run.
        if (!State.enabled(this) && !"SOS".equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        showNotification("SOS".equals(action) ? "SOS — ustalanie pozycji i wysyłanie SMS" : "Ochrona aktywna — lokalizacja dla serwisu");
        if (State.enabled(this)) ensureSchedule();
        if ("SOS".equals(action)) {
            // A second SOS during a running one starts nothing new.
            if (sos) return State.enabled(this) ? START_STICKY : START_NOT_STICKY;
            // A routine sample in progress is dropped and replaced by the SOS sample.
            stopSample();
            sos = true;
            event = UUID.randomUUID().toString();
            generation = State.enabled(this) ? State.s(this, "generation") : "";
            String oldSos = State.s(this, "lastSos");
            // Clears the previous event's markers for both recipient slots and publishes the new
            // id as lastSos. OverlayStatus.read waits for that change.
            State.p(this).edit().remove("sms_" + oldSos + "_0").remove("sms_" + oldSos + "_1")
                .putString("lastSos", event).apply();
            State.sosStatus(this, "Ustalam pozycję (maks. 20 s). Potem wyślę SMS.");
        } else {
            // A routine start during any sample leaves that sample running.
            if (sampling) return START_STICKY;
            sos = false;
            event = UUID.randomUUID().toString();
            generation = State.s(this, "generation");
        }
        sample();
        return State.enabled(this) ? START_STICKY : START_NOT_STICKY;
    }

    void showNotification(String text) {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, "protection")
            .setSmallIcon(R.drawable.icon)
            .setContentTitle("WelleNor — Ochrona i SOS")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(open);
        if (State.enabled(this)) {
            PendingIntent off = PendingIntent.getService(this, 2,
                new Intent(this, ProtectionService.class).setAction("OFF"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The "OFF" action is offered only while protection is enabled.
            builder.addAction(new Notification.Action.Builder(null, "Wyłącz ochronę", off).build());
        }
        // The same id, 100, is used each time, so later calls replace the one notification.
        startForeground(100, builder.build());
    }

    PendingIntent alarm() {
        // The same request code and intent are used here so that cancelAlarm matches the alarm
        // that scheduleAt set.
        return PendingIntent.getBroadcast(this, 1, new Intent(this, TickReceiver.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    void ensureSchedule() {
        long now = System.currentTimeMillis();
        long next = State.p(this).getLong("nextAttempt", 0);
        // A stored time is kept only if it is in the future and at most 11 minutes away. Otherwise
        // the next attempt is set to 10 minutes from now. Examples: now+5 min stays, while a past
        // time or now+30 min becomes now+10 min.
        scheduleAt(next <= now || next > now + 11 * 60000 ? now + 10 * 60000 : next);
    }

    void scheduleAt(long when) {
        State.nextAttempt(this, when);
        // The delay is at least 1000 ms. The handler timer and an elapsed-realtime alarm are both
        // set for it, and the stored wall-clock time decides later whether an attempt is due.
        long delay = Math.max(1000, when - System.currentTimeMillis());
        handler.removeCallbacks(startScheduledSample);
        handler.postDelayed(startScheduledSample, delay);
        getSystemService(AlarmManager.class).setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, alarm());
    }

    void startScheduledSample() {
        if (!State.enabled(this) || sampling) return;
        long now = System.currentTimeMillis();
        long scheduled = State.p(this).getLong("nextAttempt", 0);
        // The 2000 ms tolerance lets a timer that fires slightly early still count as due.
        if (scheduled > now + 2000) {
            // Not due yet: wait for the stored attempt time.
            scheduleAt(scheduled);
            return;
        }
        // The next attempt is booked before sampling, so the schedule continues whatever this
        // sample yields.
        scheduleAt(now + 10 * 60000);
        sos = false;
        event = UUID.randomUUID().toString();
        generation = State.s(this, "generation");
        State.attempt(this, "Ustalam pozycję…");
        sample();
    }

    void cancelAlarm() {
        getSystemService(AlarmManager.class).cancel(alarm());
    }

    void cancelSchedule() {
        handler.removeCallbacks(startScheduledSample);
        cancelAlarm();
    }

    boolean permitted() { return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED; }

    void sample() {
        sampling = true;
        previousGps = fallback = null;
        bestGps = bestNetwork = null;
        gpsSamples.clear();
        stableGps = 0;
        sampleStarted = System.currentTimeMillis();
        // The 70 s timeout covers the longest sample window of 50 s.
        wakeLock.acquire(70000);
        if (permitted()) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    // Last-known fixes are passed as inactive, so they can only become the
                    // fallback.
                    accept(locationManager.getLastKnownLocation(provider), false);
                    if (locationManager.isProviderEnabled(provider))
                        locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                } catch (Exception ignored) {}
            }
        }
        // The finish timer is 30 s for an SOS and 50 s for a routine sample. Without location
        // permission it is 100 ms, so finishSample runs with no fresh fix.
        handler.postDelayed(finishSample, permitted() ? (sos ? 30000 : 50000) : 100);
    }

    boolean valid(Location location) {
        // A fix passes only if its time is positive and at most 5 minutes in the future, and its
        // accuracy is finite and in (0, 1000] metres.
        return location != null && location.getTime() > 0
            && location.getTime() <= System.currentTimeMillis() + 5 * 60000L
            && location.hasAccuracy() && Float.isFinite(location.getAccuracy())
            && location.getAccuracy() > 0 && location.getAccuracy() <= 1000;
    }

    boolean better(Location candidate, Location current) {
        // A smaller accuracy radius wins, and on a tie the newer fix wins. Any candidate beats
        // null.
        return current == null
            || candidate.getAccuracy() < current.getAccuracy()
            || (candidate.getAccuracy() == current.getAccuracy() && candidate.getTime() > current.getTime());
    }

    void accept(Location location, boolean active) {
        if (!valid(location)) return;
        // Age is clamped at 0 for fixes dated slightly in the future.
        long age = Math.max(0, System.currentTimeMillis() - location.getTime());
        if (!active) {
            if (age <= 120000 && better(location, fallback)) fallback = new Location(location);
            return;
        }
        // An active fix must be dated no earlier than 2 s before the sample began and be at most
        // 15 s old.
        if (location.getTime() < sampleStarted - 2000 || age > 15000) return;
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            Location candidate = new Location(location);
            if (better(candidate, bestGps)) bestGps = candidate;
            gpsSamples.add(candidate);
            if (gpsSamples.size() > 30) gpsSamples.remove(0);
            // The threshold is the larger of 20 m and the sum of the two accuracies. Accuracies of
            // 8 m and 6 m give 20 m, and 30 m and 25 m give 55 m.
            if (previousGps != null && previousGps.distanceTo(candidate)
                    <= Math.max(20, previousGps.getAccuracy() + candidate.getAccuracy())) stableGps++;
            else stableGps = 1;
            previousGps = candidate;
        } else if (better(location, bestNetwork)) {
            bestNetwork = new Location(location);
        }
    }

    @Override public void onLocationChanged(Location location) {
        if (!sampling) return;
        accept(location, true);
        // Finish early once an accurate GPS fix has repeated stably.
        if (bestGps != null && System.currentTimeMillis() - sampleStarted >= 8000
                && bestGps.getAccuracy() <= 12 && stableGps >= 3) {
            // The timed finish is removed so that it does not run a second time. finishSample also
            // returns early once sampling is false.
            handler.removeCallbacks(finishSample);
            handler.post(finishSample);
        }
    }
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    void stopSample() {
        handler.removeCallbacks(finishSample);
        try { locationManager.removeUpdates(this); } catch (Exception ignored) {}
        sampling = false;
        // The check matters because the wake lock may already have been released by its own
        // timeout.
        if (wakeLock.isHeld()) wakeLock.release();
    }

    void finishSample() {
        if (!sampling) return;
        boolean emergency = sos;
        Location location = preciseGps();
        // This may still be null. An SOS then sends an SMS saying there is no position.
        if (location == null) location = bestNetwork != null ? bestNetwork : fallback;
        String sampleGeneration = generation;
        String sampleEvent = event;
        stopSample();
        // sos is cleared only after SMS sending, so onStartCommand ignores a new SOS until then.
        if (emergency) { sendSms(location, sampleEvent); sos = false; }
        // For example, a generation change while sampling, or an SOS started while disabled
        // (generation ""), means the sample is not queued.
        boolean mayStillReport = Policy.mayReport(State.enabled(this),
            State.s(this, "generation"), sampleGeneration);
        // An SOS is queued even without a position (position null). A routine sample is queued
        // only when it has a location.
        if (mayStillReport && (emergency || location != null)) try {
            JSONObject item = new JSONObject();
            item.put("kind", emergency ? "sos" : "position");
            item.put("event_id", sampleEvent);
            // occurred_at is given in epoch seconds.
            item.put("occurred_at", System.currentTimeMillis() / 1000);
            item.put("position", location == null ? JSONObject.NULL : State.position(location));
            item.put("battery", getSystemService(BatteryManager.class).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
            State.enqueue(this, item, sampleGeneration);
        } catch (Exception e) { State.status(this, "Nie zapisano zgłoszenia do serwera."); }
        if (State.enabled(this)) {
            if (location == null) State.status(this, "Brak świeżej pozycji. Sprawdź lokalizację i wyjdź na otwartą przestrzeń.");
            else State.status(this, "Pozycja GPS zapisana. Dokładność około " + Math.round(location.getAccuracy()) + " m.");
            // The notification goes back to the routine text after an SOS.
            showNotification("Ochrona aktywna — lokalizacja dla serwisu");
            flushAsync(location == null ? "Nie uzyskano pozycji. Następna próba pozostaje zaplanowana."
                : "Pozycja zapisana — wysyłam…");
        } else stopSelf();
    }

    Location preciseGps() {
        if (bestGps == null) return null;
        ArrayList<Location> cluster = new ArrayList<>();
        // For a best fix of 5 m, samples within 40 m of it with accuracy of 35 m or better are
        // kept. For 20 m, the limits are 60 m and 40 m.
        float corridor = Math.max(40f, bestGps.getAccuracy() * 3f);
        float maxAccuracy = Math.max(35f, bestGps.getAccuracy() * 2f);
        for (Location item : gpsSamples) {
            if (item.getAccuracy() <= maxAccuracy && item.distanceTo(bestGps) <= corridor)
                cluster.add(item);
        }
        // With fewer than three clustered fixes, a copy of the best fix is returned unchanged.
        if (cluster.size() < 3) return new Location(bestGps);
        ArrayList<Double> latitudes = new ArrayList<>();
        ArrayList<Double> longitudes = new ArrayList<>();
        long newestTime = bestGps.getTime();
        for (Location item : cluster) {
            latitudes.add(item.getLatitude());
            longitudes.add(item.getLongitude());
            newestTime = Math.max(newestTime, item.getTime());
        }
        Collections.sort(latitudes);
        Collections.sort(longitudes);
        // Latitude and longitude take their medians separately. Both lists have the same size, so
        // one middle index serves both. With four values a, b, c, d, the median is (b + c) / 2.
        int middle = latitudes.size() / 2;
        double latitude = latitudes.size() % 2 == 1 ? latitudes.get(middle)
            : (latitudes.get(middle - 1) + latitudes.get(middle)) / 2.0;
        double longitude = longitudes.size() % 2 == 1 ? longitudes.get(middle)
            : (longitudes.get(middle - 1) + longitudes.get(middle)) / 2.0;
        Location result = new Location(bestGps);
        result.setLatitude(latitude);
        result.setLongitude(longitude);
        result.setTime(newestTime);
        // Accuracy is never better than the best fix or the largest distance
        // of a cluster sample from the median position.
        float clusterError = 0;
        for (Location item : cluster)
            clusterError = Math.max(clusterError, item.distanceTo(result));
        result.setAccuracy(Math.max(bestGps.getAccuracy(), clusterError));
        return result;
    }

    void flushAsync(String status) {
        // The status is written on the calling thread. The flush then runs on the upload thread
        // under its own 60 s wake lock, which is released even if Net.flush throws.
        State.attempt(this, status);
        uploads.execute(() -> {
            PowerManager.WakeLock lock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WelleNor:upload");
            lock.acquire(60000);
            try { Net.flush(this); }
            finally { if (lock.isHeld()) lock.release(); }
        });
    }

    void sendSms(Location location, String emergencyId) {
        String[] phones = {State.s(this, "phone0"), State.s(this, "phone1")};
        String device = State.s(this, "device");
        String sender = Policy.senderDetails(State.s(this, "senderName"), State.s(this, "senderPhone")).trim();
        String message = "SOS! Potrzebuje pomocy." + (sender.isEmpty() ? "" : "\n" + sender) + "\n\n";
        if (location == null) {
            message += "Brak zapisanej pozycji GPS. Skontaktuj sie ze mna.";
        } else {
            // Locale.US makes the decimal separator a dot, which keeps the coordinates readable as
            // a "lat,lon" pair.
            String coordinates = String.format(Locale.US, "%.6f,%.6f", location.getLatitude(), location.getLongitude());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            message += "Ostatnia zapisana pozycja:\n" + coordinates + "\n"
                + format.format(new Date(location.getTime()))
                + "\nDokladnosc: " + Math.round(location.getAccuracy()) + " m"
                + "\nhttps://maps.google.com/?q=" + coordinates;
        }
        if (!device.isEmpty()) message += "\n\nUrzadzenie: " + device;
        message += "\n\nSystem Pomocy WelleNor";
        // Slot 0 is always tried, and slot 1 only when phone1 is set. This matches the recipient
        // count saved by OverlayStatus.start.
        for (int i : Policy.recipientSlots(phones[1])) {
            String key = "sms_" + emergencyId + "_" + i;
            try {
                if (!phones[i].matches("\\+[1-9][0-9]{7,14}")) throw new Exception("Nie ustawiono poprawnego numeru odbiorcy.");
                if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) throw new Exception("Brak zgody Androida na wysyłanie SMS.");
                // The SIM comes from the stored subscription id, default -1. It must appear in the
                // active subscription list, or this recipient fails with an error.
                int selectedSim = State.p(this).getInt("sim", -1);
                boolean simActive = false;
                List<SubscriptionInfo> subscriptions = getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList();
                if (subscriptions != null) for (SubscriptionInfo subscription : subscriptions) if (subscription.getSubscriptionId() == selectedSim) simActive = true;
                if (!simActive) throw new Exception("Wybrana karta SIM nieaktywna. Wybierz SIM w ustawieniach SOS.");
                SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(selectedSim);
                ArrayList<String> parts = smsManager.divideMessage(message);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                JSONObject marker = new JSONObject();
                marker.put("total", parts.size());
                marker.put("started", System.currentTimeMillis());
                // Record the sending attempt synchronously before sending.
                State.p(this).edit().putString(key, marker.toString()).commit();
                for (int part = 0; part < parts.size(); part++) {
                    // Each part gets its own action, which keeps the PendingIntents, all using
                    // request code 0, separate instead of merged. The extras identify the event,
                    // recipient and part.
                    Intent intent = new Intent(this, SmsResult.class)
                        .setAction("pl.wellenor.ochrona.SENT." + emergencyId + "." + i + "." + part)
                        .putExtra("event", emergencyId).putExtra("recipient", i).putExtra("part", part);
                    sentIntents.add(PendingIntent.getBroadcast(this, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT));
                }
                // Delivery intents are null, so only per-part sent results come back.
                smsManager.sendMultipartTextMessage(phones[i], null, parts, sentIntents, null);
            } catch (Exception e) {
                // Store the error text for this recipient.
                try { State.p(this).edit().putString(key, new JSONObject()
                    .put("error", e.getMessage() == null ? "Błąd wysyłania SMS" : e.getMessage())
                    .toString()).commit(); } catch (Exception ignored) {}
            }
        }
        State.sosStatus(this, "Wynik wysyłania SMS poniżej. Serwis nie jest automatycznie dyspozytornią ratunkową.");
    }

    @Override public void onDestroy() {
        stopSample();
        handler.removeCallbacks(startScheduledSample);
        // While protection is enabled, the alarm is left set so a later attempt can still start.
        if (!State.enabled(this)) cancelAlarm();
        try { if (connectivity != null && connectivityCallback != null)
            connectivity.unregisterNetworkCallback(connectivityCallback); }
        catch (Exception ignored) {}
        // shutdownNow discards queued uploads and interrupts one that is running.
        uploads.shutdownNow();
        super.onDestroy();
    }
}
