/*
 * Starts an SOS and reports its progress as one of the strings "ready", "pending", "unknown" or a
 * state from SmsConfirmation.classify. start() saves a snapshot of the "protection" preferences in
 * a separate preferences file, and read() compares that snapshot with the live values. read() then
 * rebuilds each recipient's per-part SMS results from the stored JSON markers.
 */
package pl.wellenor.ochrona;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class OverlayStatus {
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("sos_overlay29", Context.MODE_PRIVATE);
    }

    /**
     * The recipient count follows phone1: empty gives 1, otherwise 2. The snapshot is committed
     * synchronously, and only when SosStart.start returns null. blueSince is reset to 0 so the
     * next "sent" starts a new blue period.
     */
    static String start(Context c) {
        SharedPreferences p = c.getSharedPreferences("protection", Context.MODE_PRIVATE);
        String previous = p.getString("lastSos", "");
        int recipients = p.getString("phone1", "").isEmpty() ? 1 : 2;
        String error = SosStart.start(c);
        if (error == null) {
            prefs(c).edit().putLong("request", p.getLong("sosRequested", 0))
                .putString("previousEvent", previous).putInt("recipients", recipients)
                .putLong("blueSince", 0).commit();
        }
        return error;
    }

    static String read(Context c) {
        SharedPreferences o = prefs(c);
        SharedPreferences p = c.getSharedPreferences("protection", Context.MODE_PRIVATE);
        long request = o.getLong("request", 0);
        long now = System.currentTimeMillis();
        // A missing snapshot, or an sosRequested value that no longer matches it, means there is
        // no SOS to report.
        if (request == 0 || request != p.getLong("sosRequested", 0)) return "ready";
        try {
            String id = p.getString("lastSos", "");
            // The service has not yet published a new event id, so this is "pending" for up to
            // 180000 ms (3 minutes) after the request and "unknown" after that.
            if (id.isEmpty() || id.equals(o.getString("previousEvent", ""))) return now - request > 180000 ? "unknown" : "pending";
            int n = o.getInt("recipients", 1);
            long[] started = new long[n];
            boolean[] errors = new boolean[n];
            int[][] statuses = new int[n][];
            for (int recipient = 0; recipient < n; recipient++) {
                JSONObject result = new JSONObject(p.getString("sms_" + id + "_" + recipient, "{}"));
                started[recipient] = result.optLong("started", 0);
                errors[recipient] = result.has("error");
                int parts = result.optInt("total", 0);
                JSONObject results = result.optJSONObject("results");
                // A missing or negative "total" gives an empty array, and the loop below does not
                // run. A part with no stored result is marked with Integer.MIN_VALUE.
                statuses[recipient] = new int[Math.max(0, parts)];
                for (int part = 0; part < parts; part++) {
                    statuses[recipient][part] = results != null && results.has("" + part)
                        ? results.optInt("" + part, 0) : Integer.MIN_VALUE;
                }
            }
            String state = SmsConfirmation.classify(request, now, started, errors, statuses);
            if (state.equals("sent")) {
                // The first "sent" reading stores its time, and later reads pass that same start
                // to showBlue, which may turn the result back into "ready".
                long blueSince = o.getLong("blueSince", 0);
                if (blueSince == 0) {
                    o.edit().putLong("blueSince", now).apply();
                    blueSince = now;
                }
                return SmsConfirmation.showBlue(true, blueSince, now) ? "sent" : "ready";
            }
            return state;
        } catch (Exception e) {
            return "unknown";
        }
    }
}
