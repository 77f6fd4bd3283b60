/*
 * Waits for incoming SMS and starts RemoteAlarmService when the message comes from the stored
 * remote-alarm number and its joined text reads ALARM. The stored number is also passed along as
 * the address for the reply.
 */
package pl.wellenor.ochrona;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.Locale;

public final class RemoteAlarmReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
        SharedPreferences p = context.getSharedPreferences("protection", Context.MODE_PRIVATE);
        String expected = RemoteAlarmSettings.normalize(p.getString("remoteAlarmPhone", ""));
        // An empty preference normalizes to "", and any value with fewer than nine digits counts
        // as unset, so the remote alarm stays off.
        if (expected.length() < 9) return;
        SmsMessage[] parsed = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parsed == null || parsed.length == 0) return;
        // Only the first part's sender is checked. Both sides are normalized, so "+48 600 100 200"
        // matches "600100200".
        if (!expected.equals(RemoteAlarmSettings.normalize(parsed[0].getOriginatingAddress()))) return;
        StringBuilder sb = new StringBuilder();
        for (SmsMessage sms : parsed) {
            if (sms != null && sms.getMessageBody() != null) sb.append(sms.getMessageBody());
        }
        // The parts are joined, trimmed, upper-cased with Locale.ROOT and have their whitespace
        // collapsed, so " alarm\n" matches but "ALARM now" does not.
        String body = sb.toString().trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        if (!"ALARM".equals(body)) return;
        // The raw stored text is passed as replyTo, not the normalized digits.
        Intent service = new Intent(context, RemoteAlarmService.class)
                .setAction(RemoteAlarmService.ACTION_ALARM)
                .putExtra("replyTo", p.getString("remoteAlarmPhone", ""));
        // On O and later, startForegroundService is called by reflection, and startService is used
        // if that call throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try { context.getClass().getMethod("startForegroundService", Intent.class)
                .invoke(context, service); }
            catch (Exception e) { context.startService(service); }
        } else context.startService(service);
    }
}
