/*
 * Keeps per-part SMS send results as JSON in State.p, under the key "sms_<event>_<recipient>",
 * then refreshes the widgets. summary turns the same record into status text. The record holds
 * total, started, an optional error, and a results map from part index to result code. total must
 * already be stored, since parts outside 0..total-1 are dropped.
 */
package pl.wellenor.ochrona;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class SmsResult extends BroadcastReceiver {
    public void recordResult(Context c, Intent i) {
        // Locking on State.class makes the read-modify-write atomic against other code holding the
        // same lock, so two part callbacks cannot overwrite each other's results.
        synchronized (State.class) {
            try {
                String key = "sms_" + i.getStringExtra("event") + "_" +
                    i.getIntExtra("recipient", 0);
                JSONObject o = new JSONObject(State.p(c).getString(key, "{}"));
                int part = i.getIntExtra("part", -1), total = o.optInt("total", 0);
                if (part < 0 || part >= total) return;
                JSONObject r = o.optJSONObject("results");
                if (r == null) r = new JSONObject();
                // Stores this broadcast's result code under the part index as a string key.
                r.put("" + part, getResultCode());
                o.put("results", r);
                State.p(c).edit().putString(key, o.toString()).commit();
            } catch (Exception e) {}
        }
    }
    static String summary(Context c, String event, int recipient) {
        try {
            JSONObject o = new JSONObject(State.p(c).getString(
                "sms_" + event + "_" + recipient, "{}"));
            // A stored error text takes precedence over part results.
            if (o.has("error")) return o.getString("error");
            int total = o.optInt("total");
            if (total == 0) return "Nie rozpoczęto wysyłania";
            JSONObject r = o.optJSONObject("results"); int ok = 0;
            // A missing part counts as neither ok nor failed. The first non-OK code returns at
            // once.
            if (r != null) for (int i = 0; i < total; i++) if (r.has("" + i)) {
                if (r.getInt("" + i) == Activity.RESULT_OK) ok++;
                else return "Błąd wysyłania (kod " + r.getInt("" + i) +
                    "). Możliwa wysyłka części wiadomości.";
            }
            if (ok == total) return "Wysłano do sieci. Odbiór niepotwierdzony.";
            // With parts still missing after 120 s, the text switches to no confirmation. A
            // missing started value reads as 0, so it switches immediately.
            return System.currentTimeMillis() - o.optLong("started") > 120000
                ? "Brak potwierdzenia wysyłki. Sprawdź sieć; nie zakładaj, że SMS dotarł."
                : "Wysyłanie: " + ok + " / " + total + " części";
        } catch (Exception e) { return "Status nieznany"; }
    }
    public void onReceive(Context c, Intent i) {
        recordResult(c, i);
        SosWidget.refreshAll(c);
    }
}
