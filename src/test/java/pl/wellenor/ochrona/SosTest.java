/*
 * Covers the SOS features end to end under Robolectric: the sender-details and SOS-number forms,
 * the hold-to-send bar, the launcher entry and its pinned shortcut, and the home-screen widget.
 * numbers sets up permissions, a SIM with subscription id 3 and saved numbers. runSos takes the
 * SOS intent a UI action started, runs ProtectionService on it, supplies a GPS fix and waits out
 * the sending window. It then reports every SMS part as sent through the PendingIntents the app
 * registered, so the tests can check SmsManager output, result texts, the queue and widget
 * colours.
 */
package pl.wellenor.ochrona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 8: sender details, SOS numbers and SIM, SOS from the app, the SOS screen and shortcut, the widget. */
@RunWith(RobolectricTestRunner.class)
public class SosTest {
    final Application app = RuntimeEnvironment.getApplication();
    Activity main;

    @Before public void setUp() {
        // GPS is marked enabled before launch, so it is on from the first screen.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main = Ui.launch();
    }

    /**
     * One active subscription with id 3 in slot 0; sms() reads the SmsManager for that same id.
     */
    void sim() {
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).setDisplayName("Orange").buildSubscriptionInfo());
    }

    /** "Numery SOS" with the SMS permissions, location and a SIM already given. */
    void numbers(String first, String second) {
        // Permissions and the SIM are set before the form opens, so the numbers can be saved
        // straight away.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        sim();
        Ui.tap(main, "Ustawienia SOS");
        Ui.item("Numery SOS");
        Ui.type(main, "Pierwszy numer", first);
        Ui.type(main, "Drugi numer", second);
        Ui.tap(main, "Zapisz");
    }

    /** Runs the SOS that was asked for: a GPS fix, the 30 s window, the SMS; then the network reports each part sent. */
    void runSos(Intent request) throws Exception {
        // Fails early if the UI started anything other than an SOS command.
        assertEquals("SOS", request.getAction());
        Robolectric.buildService(ProtectionService.class, request).create().startCommand(0, 1);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(Ui.fix(52.2297, 21.0122, 6));
        // Advances one second past the window, so the SMS goes out with the fix.
        Ui.later(31000);
        // The event id is part of each receipt key, sms_<event>_<recipient>. total is the part
        // count and is 0 when nothing is stored, so an unused second recipient is skipped.
        String event = State.s(app, "lastSos");
        for (int recipient = 0; recipient < 2; recipient++) {
            int total = new JSONObject(State.p(app).getString("sms_" + event + "_" + recipient, "{}")).optInt("total");
            // FLAG_NO_CREATE returns only a PendingIntent that already matches this action, one
            // per event, recipient and part; sending it with RESULT_OK reports that part as sent.
            // If none exists the call returns null and the test fails there.
            for (int part = 0; part < total; part++)
                PendingIntent.getBroadcast(app, 0, new Intent(app, SmsResult.class).setAction("pl.wellenor.ochrona.SENT." + event + "." + recipient + "." + part),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE).send(Activity.RESULT_OK);
        }
        Ui.later(1000);
    }

    ShadowSmsManager sms() { return shadowOf(SmsManager.getSmsManagerForSubscriptionId(3)); }

    /**
     * Whitespace in the name, including a newline and a tab, becomes single spaces and is trimmed.
     * A phone without a country prefix brings an error dialog, and a formatted one is stored as a
     * plus and digits.
     */
    @Test public void senderDetailsAreFoldedToOneLineAndThePhoneChecked() {
        Ui.tap(main, "Ustawienia SOS");
        Ui.item("Moje dane do SMS");
        Ui.type(main, "np. Adam", "  Jan\n Kowalski\t");
        Ui.type(main, "np. +48", "600");
        Ui.tap(main, "Zapisz");
        assertTrue(Ui.dialog().startsWith("Podaj telefon z prefiksem kraju"));
        Ui.tap(main, "OK");
        Ui.type(main, "np. +48", "+48 600-100-200");
        Ui.tap(main, "Zapisz");
        assertTrue(Ui.dialog().startsWith("Dane zapisane"));
        assertEquals("Jan Kowalski", State.s(app, "senderName"));
        assertEquals("+48600100200", State.s(app, "senderPhone"));
    }

    /**
     * Opening SOS numbers without permission asks with request code 20; once granted, the form is
     * still blocked until there is a SIM.
     */
    @Test public void sosNumbersAskForSmsPermissionsAndNeedASim() {
        Ui.tap(main, "Ustawienia SOS");
        Ui.item("Numery SOS");
        assertEquals(20, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        // Feeds the permission result by hand, with both permissions granted (0).
        main.onRequestPermissionsResult(20, shadowOf(main).getLastRequestedPermission().requestedPermissions, new int[]{0, 0});
        Ui.idle();
        assertTrue(Ui.dialog().startsWith("Brak aktywnej karty SIM"));
        Ui.tap(main, "OK");
        sim();
        Ui.tap(main, "Ustawienia SOS");
        Ui.item("Numery SOS");
        Ui.type(main, "Pierwszy numer", "+48 600-100-200");
        // The same number twice is refused even though one copy is formatted, so numbers are
        // compared after normalising.
        Ui.type(main, "Drugi numer", "+48600100200");
        Ui.tap(main, "Zapisz");
        assertTrue(Ui.dialog().startsWith("Wpisz poprawny pierwszy numer"));
        Ui.tap(main, "OK");
        Ui.type(main, "Drugi numer", "");
        Ui.tap(main, "Zapisz");
        // Stored normalised, together with the SIM's subscription id.
        assertEquals("+48600100200", State.s(app, "phone0"));
        assertEquals(3, State.p(app).getInt("sim", -1));
        // Zezwól then asks for a further permission with request code 21.
        Ui.tap(main, "Zezwól");
        assertEquals(21, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    /**
     * A 1500 ms hold that is released starts nothing; a 2100 ms hold starts the SOS.
     */
    @Test public void holdingTheSosBarSendsSmsAndListsTheResult() throws Exception {
        numbers("+48600100200", "");
        View bar = Ui.find(main, "SOS\nPrzytrzymaj");
        Ui.press(bar, 1500);
        Ui.release(bar);
        Ui.later(1000);
        assertNull(shadowOf(app).getNextStartedService());
        Ui.press(bar, 2100);
        runSos(shadowOf(app).getNextStartedService());
        assertEquals("+48600100200", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        String text = String.join("", sms().getLastSentMultipartTextMessageParams().getParts());
        assertTrue(text, text.startsWith("SOS! Potrzebuje pomocy.") && text.contains("https://maps.google.com/?q=52.229700,21.012200"));
        Ui.tap(main, "Ustawienia ochrony");
        // The settings dialog lists each recipient with its result summary.
        assertTrue(Ui.dialog(), Ui.dialog().contains("+48600100200: Wysłano do sieci. Odbiór niepotwierdzony."));
        // Protection was never switched on in this test, and nothing is queued.
        assertEquals(0, State.queue(app).length());
        Ui.tap(main, "Zamknij");
        // A second hold right after is refused with a dialog saying SOS was just started.
        Ui.press(bar, 2100);
        assertTrue(Ui.dialog().startsWith("SOS został uruchomiony przed chwilą"));
    }

    /**
     * With protection on, both numbers get an SMS and the event is queued under the same id as
     * lastSos.
     */
    @Test public void withProtectionOnBothNumbersGetSmsAndTheEventIsQueued() throws Exception {
        State.setEnabled(app, true);
        numbers("+48600100200", "+48600100300");
        Ui.press(Ui.find(main, "SOS\nPrzytrzymaj"), 2100);
        runSos(shadowOf(app).getNextStartedService());
        Ui.tap(main, "Ustawienia ochrony");
        assertTrue(Ui.dialog(), Ui.dialog().contains("+48600100200: Wysłano do sieci.") && Ui.dialog().contains("+48600100300: Wysłano do sieci."));
        assertEquals("sos", State.queue(app).getJSONObject(0).getString("kind"));
        assertEquals(State.s(app, "lastSos"), State.queue(app).getJSONObject(0).getString("event_id"));
    }

    /**
     * The SosLauncher entry opens SosActivity; a hold there must start the SOS, open MainActivity
     * and finish.
     */
    @Test public void sosLauncherEntryHoldsToSendAndTheShortcutIsPinned() {
        numbers("+48600100200", "");
        SosActivity sos = Ui.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(new ComponentName(app, "pl.wellenor.ochrona.SosLauncher")));
        Ui.press(Ui.find(sos, "SOS"), 2100);
        assertEquals("SOS", shadowOf(app).getNextStartedService().getAction());
        assertEquals(MainActivity.class.getName(), shadowOf(sos).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sos.isFinishing());

        Ui.tap(main, "SOS na pulpit");
        // The screen opened by the desktop-SOS tap is where the pin button lives.
        Activity settings = Ui.next(main);
        Ui.tap(settings, "DODAJ IKONĘ SOS");
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        // The pinned shortcut targets the same SosLauncher component.
        assertEquals("pl.wellenor.ochrona.SosLauncher", shortcuts.getPinnedShortcuts().get(0).getIntent().getComponent().getClassName());
        // A second request finds the shortcut already pinned and shows a dialog instead.
        Ui.tap(settings, "DODAJ IKONĘ SOS");
        assertTrue(Ui.dialog().startsWith("Ikona SOS jest już przypięta"));
        Ui.tap(settings, "OK");
        // When pinning is not supported, the app points the user to the app list.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        Ui.tap(settings, "DODAJ IKONĘ SOS");
        assertTrue(Ui.dialog().startsWith("Otwórz listę aplikacji"));
    }

    /**
     * Reads the solid background colour of the widget button from the view the widget shadow holds
     * for that id.
     */
    int widgetColor(int id) { return ((ColorDrawable) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.sos_widget_button).getBackground()).getColor(); }

    /**
     * The button has its first colour before sending, 0xFF0879D9 after the parts report sent, and
     * the first colour again once the reset alarm fires.
     */
    @Test public void widgetSendsSosAndTurnsBlueOnceSent() throws Exception {
        numbers("+48600100200", "");
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(SosWidget.class, R.layout.sos_widget);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        Ui.idle();
        assertEquals(0xFFDF142B, widgetColor(id));
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.sos_widget_button).performClick();
        Ui.idle();
        assertEquals("SOS uruchomione — ustalanie pozycji i wysyłanie SMS", ShadowToast.getTextOfLatestToast());
        runSos(shadowOf(app).getNextStartedService());
        assertEquals(0xFF0879D9, widgetColor(id));
        // Sleeps 8.2 s of real time, past the 8000 ms blue limit, then sends only the alarm whose
        // saved action is SosWidget.RESET.
        Thread.sleep(8200);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (SosWidget.RESET.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) alarm.operation.send();
        Ui.idle();
        assertEquals(0xFFDF142B, widgetColor(id));
        // After a boot broadcast the widgetActiveRequest key checked here must no longer be
        // stored.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Ui.idle();
        assertFalse(State.p(app).contains("widgetActiveRequest27"));
    }
}
