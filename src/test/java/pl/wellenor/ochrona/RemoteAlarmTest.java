/*
 * Tests the remote alarm: the find-base settings that store an allowed number and an alarm length,
 * and the path from an incoming SMS broadcast to RemoteAlarmService. The sms helper builds raw
 * SMS-DELIVER bytes, so the app's receiver has to parse the message itself. The alarm test checks
 * which senders and texts start the service, the reply SMS with the position, stopping from the
 * screen, and the service stopping itself after the chosen minutes.
 */
package pl.wellenor.ochrona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11 and 12: the find-base settings and the remote alarm started by an SMS. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAlarmTest {
    final Application app = RuntimeEnvironment.getApplication();
    Activity main;

    /**
     * Each test starts from a freshly launched main activity.
     */
    @Before public void setUp() { main = Ui.launch(); }

    /**
     * Picks the alarm length by tapping its label, such as "2 min", then saves; any validation
     * error is left for the caller to check.
     */
    void settings(String number, String minutes) {
        Ui.tap(main, "Ustawienia odnajdź bazę");
        Ui.type(main, "Uprawniony numer", number);
        Ui.tap(main, minutes);
        Ui.tap(main, "Zapisz");
    }

    /** An SMS-DELIVER PDU (3GPP, no SMSC, international sender, GSM 7-bit text) as the modem hands it on. */
    static Intent sms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Drops the first character, expected to be the plus sign, so only digits are packed.
        String digits = from.substring(1);
        // The address length written here is the number of digits, not bytes: 11 for +48600100200.
        pdu.write(0x00); pdu.write(0x04); pdu.write(digits.length()); pdu.write(0x91);
        // Two digits per byte, the second in the high nibble; an odd count fills the last high
        // nibble with 0xF. For 48600100200 this gives 0x84, 0x06, 0x10, 0x00, 0x02, 0xF0.
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | (digits.charAt(i) - '0'));
        pdu.write(0x00); pdu.write(0x00);
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x71, 0x10, 0x00, 0x00, 0x00});
        // The length is the character count, not the byte count after packing.
        pdu.write(text.length());
        int bits = 0, value = 0;
        // Packs the low seven bits of each character end to end, lowest first, writing each full
        // byte. ALARM is 5 × 7 = 35 bits: the loop writes four bytes and three bits are left over.
        for (char c : text.toCharArray()) { value |= (c & 0x7F) << bits; bits += 7; while (bits >= 8) { pdu.write(value & 0xFF); value >>= 8; bits -= 8; } }
        // Leftover bits go out as one last byte, making five bytes for ALARM.
        if (bits > 0) pdu.write(value);
        // The pdus array and the format extra are what the platform's SMS parsing reads from a
        // received-SMS intent.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }

    /**
     * An invalid number gets a field error and nothing is stored. A valid one is stored exactly as
     * typed, along with the minutes, a confirmation toast and a permission request with code 122.
     */
    @Test public void findBaseSettingsStoreTheNumberAndMinutes() {
        settings("12-34", "2 min");
        assertEquals("Wpisz prawidłowy numer telefonu", Ui.field(main, "Uprawniony numer").getError().toString());
        assertEquals("", State.s(app, "remoteAlarmPhone"));
        Ui.type(main, "Uprawniony numer", "+48 600 100 200");
        Ui.tap(main, "Zapisz");
        assertEquals("+48 600 100 200", State.s(app, "remoteAlarmPhone"));
        assertEquals(2, State.p(app).getInt("remoteAlarmMinutes", 0));
        assertEquals("Zapisano numer i czas alarmu: 2 min", ShadowToast.getTextOfLatestToast());
        assertEquals(122, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test public void alarmSmsFromTheAllowedNumberSoundsAndRepliesWithThePosition() {
        // The stored number has spaces, while the SMS comes from +48600100200 without them, so
        // matching must ignore the spaces.
        settings("+48 600 100 200", "2 min");
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).buildSubscriptionInfo());
        // Subscription id 3 matches the SIM added above, so the reply goes out through that
        // subscription's SmsManager.
        State.p(app).edit().putInt("sim", 3).commit();
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(Ui.fix(52.2297, 21.0122, 9));

        // A different sender, and a text that only starts with ALARM, must both be ignored: no
        // service start is recorded.
        app.sendBroadcast(sms("+48600100999", "ALARM"));
        app.sendBroadcast(sms("+48600100200", "ALARMY"));
        Ui.idle();
        assertNull(shadowOf(app).getNextStartedService());
        // A leading space and lower case are accepted.
        app.sendBroadcast(sms("+48600100200", " alarm"));
        Ui.idle();
        Intent alarm = shadowOf(app).getNextStartedService();
        assertEquals(RemoteAlarmService.ACTION_ALARM, alarm.getAction());
        // The test builds the service itself from the intent the receiver started.
        ServiceController<RemoteAlarmService> service = Robolectric.buildService(RemoteAlarmService.class, alarm).create().startCommand(0, 1);
        assertEquals("Alarm dźwiękowy jest aktywny", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.text"));
        String reply = shadowOf(SmsManager.getSmsManagerForSubscriptionId(3)).getLastSentTextMessageParams().getText();
        // Coordinates with six decimals and the fix's accuracy of 9 m.
        assertTrue(reply, reply.contains("Pozycja: https://maps.google.com/?q=52.229700,21.012200 GPS +/-9 m"));

        // The screen's off button sends a new start to the service, which must then stop itself.
        Ui.tap(main, "Wyłącz alarm");
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A fresh service built from the same intent must run for the 2 minute length: still
        // running at 119 s, stopped by 121 s.
        ServiceController<RemoteAlarmService> again = Robolectric.buildService(RemoteAlarmService.class, alarm).create().startCommand(0, 1);
        Ui.later(119000);
        assertTrue(!shadowOf(again.get()).isStoppedBySelf());
        Ui.later(2000);
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
    }
}
