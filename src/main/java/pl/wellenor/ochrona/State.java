/*
 * Static helpers over the private "protection" preferences, which hold the enable flag, status
 * texts, attempt times and the JSON report queue. Each change of the enabled flag writes a new
 * generation. enqueue checks that generation through Policy.mayReport, and ack only removes an
 * event when the generation still matches. Because of that, reports queued or acknowledged across
 * an enable change are not mixed. The synchronized methods lock State.class, the same lock
 * SosStart uses.
 */
package pl.wellenor.ochrona;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class State {
    static SharedPreferences p(Context c) {
        return c.getSharedPreferences("protection", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        // Protection is off until setEnabled(true) has been called.
        return p(c).getBoolean("enabled", false);
    }

    static String s(Context c, String key) {
        return p(c).getString(key, "");
    }

    static void status(Context c, String status) {
        p(c).edit().putString("status", status).apply();
    }
    /**
     * Also redraws widgets so they pick up the new SOS status.
     */
    static void sosStatus(Context c, String status) {
        p(c).edit().putString("sosStatus", status).apply();
        SosWidget.refreshAll(c);
    }

    static void attempt(Context c, String result) {
        p(c).edit().putLong("lastAttempt", System.currentTimeMillis())
                .putString("lastAttemptResult", result).apply();
    }

    static void nextAttempt(Context c, long time) {
        p(c).edit().putLong("nextAttempt", time).apply();
    }

    // A new generation invalidates reports queued under the previous one
    static synchronized void setEnabled(Context c, boolean enabled) {
        // Besides the new generation, the pending queue is dropped; disabling also clears the next
        // attempt time and calls Net.cancel.
        SharedPreferences.Editor e = p(c).edit().putBoolean("enabled", enabled)
                .putString("generation", UUID.randomUUID().toString()).remove("queue");
        if (!enabled) e.remove("nextAttempt");
        e.commit();
        if (!enabled) Net.cancel();
    }

    static JSONObject position(Location location) throws Exception {
        if (location == null) return null;
        JSONObject value = new JSONObject();
        value.put("lat", location.getLatitude());
        value.put("lon", location.getLongitude());
        // Without an accuracy, 100000.0 is stored; the time is converted to whole seconds, e.g.
        // 5123 ms becomes 5.
        value.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : 100000.0);
        value.put("time", location.getTime() / 1000);
        return value;
    }

    static synchronized void enqueue(Context c, JSONObject event, String generation) {
        // Nothing is stored unless Policy.mayReport accepts the current enabled state and the
        // caller's generation.
        if (!Policy.mayReport(enabled(c), s(c, "generation"), generation)) return;
        try {
            JSONArray old = new JSONArray(p(c).getString("queue", "[]"));
            JSONArray queue = new JSONArray();
            // Only SOS events are kept from the existing queue
            for (int i = 0; i < old.length(); i++) {
                JSONObject saved = old.getJSONObject(i);
                // An entry without "kind" throws here, and the catch reports a queue write error.
                if ("sos".equals(saved.getString("kind"))) queue.put(saved);
            }
            // With 100 SOS events already kept, the new event is rejected and the status explains
            // why.
            if (queue.length() >= 100) {
                status(c, "Pami\u0119\u0107 zdarze\u0144 SOS pe\u0142na. SMS dzia\u0142a; po\u0142\u0105cz urz\u0105dzenie z internetem.");
                return;
            }
            queue.put(event);
            p(c).edit().putString("queue", queue.toString()).commit();
        } catch (Exception e) {
            status(c, "B\u0142\u0105d zapisu kolejki serwera.");
        }
    }

    static synchronized JSONArray queue(Context c) {
        try {
            // A corrupt stored queue reads as empty instead of failing the caller.
            return new JSONArray(p(c).getString("queue", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static synchronized void ack(Context c, String ackIdentifier, String expectedGeneration) {
        // Acks from an older generation are ignored, so they cannot remove events queued after a
        // re-enable.
        if (!s(c, "generation").equals(expectedGeneration)) return;
        JSONArray old = queue(c), pending = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject value = old.optJSONObject(i);
            // Every entry with this event_id is removed, and entries that are not objects are
            // dropped as well.
            if (value != null && !ackIdentifier.equals(value.optString("event_id"))) pending.put(value);
        }
        p(c).edit().putString("queue", pending.toString()).commit();
    }
}
