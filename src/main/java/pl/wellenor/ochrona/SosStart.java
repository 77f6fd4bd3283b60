/*
 * Checks that at least one SOS number is valid and both phone permissions are granted, then starts
 * ProtectionService with the "SOS" action, at most once per minute. The result is null on success
 * or a message for the user.
 */
package pl.wellenor.ochrona;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class SosStart {
    static String start(Context c) {
        if (!Policy.validPhones(State.s(c, "phone0"), State.s(c, "phone1"))
                || c.checkSelfPermission(permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                || c.checkSelfPermission(permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return "Najpierw ustaw co najmniej jeden numer SOS i uprawnienia SMS w aplikacji.";
        // Static synchronized methods in State lock the same class object, so this check-and-store
        // cannot interleave with them.
        synchronized (State.class) {
            long now = System.currentTimeMillis();
            SharedPreferences p = State.p(c);
            long last = p.getLong("sosRequested", 0);
            // At most one SOS request per minute
            if (now >= last && now - last < 60000L)
                return "SOS zosta\u0142 uruchomiony przed chwil\u0105. Sprawd\u017a wynik w aplikacji. "
                        + "Kolejna pr\u00f3ba po minucie.";
            // Written synchronously before starting the service, so the widget can read this
            // timestamp straight after start returns.
            p.edit().putLong("sosRequested", now).commit();
            try {
                c.startForegroundService(new Intent(c, ProtectionService.class)
                        .setAction("SOS"));
                return null;
            } catch (Exception e) {
                // On failure the previous timestamp is restored, so the rate limit does not block
                // an immediate retry.
                p.edit().putLong("sosRequested", last).commit();
                return "Nie uruchomiono SOS: " + e.getMessage();
            }
        }
    }
}
