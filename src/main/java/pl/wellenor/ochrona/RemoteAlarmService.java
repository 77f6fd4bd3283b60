/*
 * Foreground service that sounds a repeating alarm tone for a set time and texts the last known
 * position back to the sender. onCreate posts the ongoing notification. onStartCommand then sends
 * ACTION_ALARM to startAlarm and sendPosition, and ACTION_STOP to stopAlarm. All timing runs on
 * the main-looper handler h: beep reposts itself while sounding is true, and stop ends everything
 * after FindBaseSettings.durationMillis.
 */
package pl.wellenor.ochrona;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;

import java.util.Locale;

public final class RemoteAlarmService extends Service {
    public static final String ACTION_ALARM = "pl.wellenor.ochrona.REMOTE_ALARM";
    public static final String ACTION_STOP = "pl.wellenor.ochrona.REMOTE_STOP";
    private final Handler h = new Handler(Looper.getMainLooper());
    private ToneGenerator tone;
    /**
     * Gates the beep loop. Clearing it ends the loop at its next run, even if a post is still
     * queued.
     */
    private boolean sounding;
    private final Runnable beep = new Runnable() {
        public void run() {
            if (!sounding) return;
            // Each cycle plays a 700 ms tone and reschedules after 1100 ms, which leaves about 400
            // ms of silence between tones.
            try { if (tone != null) tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 700); }
            catch (Exception ignored) {}
            h.postDelayed(this, 1100);
        }
    };
    private final Runnable stop = new Runnable() { public void run() { stopAlarm(); } };
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is built by reflection. A failure is swallowed, and the notification then
        // carries no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) try {
            Class ch = Class.forName("android.app.NotificationChannel");
            Object c = ch.getConstructor(String.class, CharSequence.class, int.class)
                .newInstance("remote_alarm", "Odnajdywanie bazy", NotificationManager.IMPORTANCE_HIGH);
            nm.getClass().getMethod("createNotificationChannel", ch).invoke(nm, c);
        } catch (Exception ignored) {}
        Notification.Builder b = new Notification.Builder(this)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Tarcza — odnajdywanie bazy")
            .setContentText("Alarm dźwiękowy jest aktywny").setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) try { b.getClass().getMethod("setChannelId", String.class)
            .invoke(b, "remote_alarm"); } catch (Exception ignored) {}
        // Runs before any start command, so a start through startForegroundService is promoted to
        // the foreground, including a start for ACTION_STOP.
        startForeground(1222, b.build());
    }
    public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null) {
            if (ACTION_STOP.equals(intent.getAction())) stopAlarm();
            else if (ACTION_ALARM.equals(intent.getAction())) {
                startAlarm(); sendPosition(intent.getStringExtra("replyTo"));
            }
        }
        // If the process is killed, the service is not restarted, so the alarm does not resume on
        // its own.
        return START_NOT_STICKY;
    }
    private void startAlarm() {
        // A repeated ALARM restarts the countdown by removing and reposting stop. The beep loop
        // starts only when not already sounding, so it never runs twice.
        h.removeCallbacks(stop);
        if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        if (!sounding) { sounding = true; h.post(beep); }
        h.postDelayed(stop, FindBaseSettings.durationMillis(this));
    }
    private void stopAlarm() {
        sounding = false; h.removeCallbacks(beep); h.removeCallbacks(stop);
        try { if (tone != null) { tone.stopTone(); tone.release(); } } catch (Exception ignored) {}
        // Besides silencing the tone, this also leaves the foreground and stops the service.
        tone = null; stopForeground(true); stopSelf();
    }
    private Location lastPosition() {
        Location best = null;
        // Returns null unless fine or coarse location is granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return null;
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Keeps the newest cached fix by timestamp across the enabled providers and skips any
        // provider that throws. No fresh fix is requested.
        for (String provider : lm.getProviders(true)) try {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        } catch (Exception ignored) {}
        return best;
    }
    private void sendPosition(String phone) {
        // Uses the same nine-digit rule as the receiver.
        if (phone == null || RemoteAlarmSettings.normalize(phone).length() < 9) return;
        Location l = lastPosition();
        String msg = l == null
            ? "Tarcza: alarm bazy wlaczony. Brak zapisanej pozycji GPS."
            : "Tarcza: alarm bazy wlaczony. Pozycja: "
                + "https://maps.google.com/?q=" + String.format(Locale.US, "%.6f,%.6f",
                l.getLatitude(), l.getLongitude()) + " GPS +/-" + Math.round(l.getAccuracy()) + " m";
        try {
            // The "sim" preference picks the subscription, and -1 (unset) uses the default
            // manager. Send failures are swallowed, with no sent or delivery tracking.
            int sub = getSharedPreferences("protection", MODE_PRIVATE).getInt("sim", -1);
            SmsManager sm = sub >= 0
                ? SmsManager.getSmsManagerForSubscriptionId(sub) : SmsManager.getDefault();
            sm.sendTextMessage(phone, null, msg, null, null);
        } catch (Exception ignored) {}
    }
    public void onDestroy() {
        // Releases the tone as stopAlarm does, but without calling stopSelf.
        sounding = false; h.removeCallbacks(beep); h.removeCallbacks(stop);
        try { if (tone != null) { tone.stopTone(); tone.release(); } } catch (Exception ignored) {}
        tone = null; super.onDestroy();
    }
    public IBinder onBind(Intent intent) { return null; }
}
