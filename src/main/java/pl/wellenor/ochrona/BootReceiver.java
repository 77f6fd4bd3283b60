/*
 * On boot or after the app is replaced, refreshes the SOS widgets and, if protection is enabled,
 * opens the boot start activity directly while also arming a 15-second wake-up alarm that opens
 * the same activity as a fallback. The activity cancels that alarm when it resumes, so both sides
 * must build the identical PendingIntent through activityAlarm.
 */
package pl.wellenor.ochrona;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class BootReceiver extends BroadcastReceiver {
    /**
     * Fixed request code 77 with FLAG_UPDATE_CURRENT makes every call resolve to the same
     * PendingIntent, which is what lets BootStartActivity cancel the alarm scheduled here.
     */
    static PendingIntent activityAlarm(Context c) {
        Intent i = new Intent(c, BootStartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return PendingIntent.getActivity(c, 77, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    @Override public void onReceive(Context c, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        SosWidget.refreshAll(c);
        // Widgets are refreshed even when protection is disabled; only the restart depends on the
        // enabled flag.
        if (!State.enabled(c)) return;
        // Zapasowy alarm za 15 s otwiera aktywność startową, gdyby bezpośrednie uruchomienie się nie powiodło.
        Intent a = new Intent(c, BootStartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
            // The alarm is set before startActivity, so a failed direct launch still leaves the
            // fallback armed; if the alarm call itself throws, the direct launch is skipped and
            // only the status message is recorded.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+15000L, activityAlarm(c));
            c.startActivity(a);
        } catch (Exception e) { State.status(c,"Automatyczne wznowienie oczekuje na otwarcie aplikacji: "+e.getMessage()); }
    }
}
