/*
 * Checks the rules behind the SOS features by calling Policy, HoldGate, SmsConfirmation, SmsResult
 * and OverlayStatus directly. SmsResult and OverlayStatus read shared preferences, so those tests
 * first write stored SMS receipts and request times, then compare the status text or state word
 * that comes back.
 */
package pl.wellenor.ochrona;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the SOS jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * OK is the value of Activity.RESULT_OK, the result of a part that was sent; MISSING marks a
     * part that has no result yet.
     */
    static final int OK = -1, MISSING = Integer.MIN_VALUE;

    @Test public void phoneNumbersAndSenderDetails() {
        // Numbers need a leading plus and a non-zero first digit; 11 digits pass, 7 are too short
        // and 16 too long. The second number is optional but must be valid and differ from the
        // first.
        assertTrue(Policy.validPhones("+48600100200", ""));
        assertTrue(Policy.validPhones("+48600100200", "+48600100300"));
        assertFalse(Policy.validPhones("48600100200", ""));
        assertFalse(Policy.validPhones("+0600100200", ""));
        assertFalse(Policy.validPhones("+4860010", ""));
        assertFalse(Policy.validPhones("+4860010020012345", ""));
        assertFalse(Policy.validPhones("+48600100200", "+48600100200"));
        assertFalse(Policy.validPhones("+48600100200", "600"));
        // One slot per SOS number: only slot 0 when the second number is empty.
        assertArrayEquals(new int[]{0}, Policy.recipientSlots(""));
        assertArrayEquals(new int[]{0, 1}, Policy.recipientSlots("+48600100300"));
        // An empty contact phone is allowed; a number without a country prefix is not.
        assertTrue(Policy.validContact(""));
        assertFalse(Policy.validContact("600100200"));
        // phone removes spaces, dashes and tabs.
        assertEquals("+48600100200", Policy.phone("+48 600-100\t200"));
        // An empty name and phone give an empty text; otherwise each detail becomes a sentence,
        // ending with a space.
        assertEquals("", Policy.senderDetails("", ""));
        assertEquals("Osoba: Jan. Telefon kontaktowy: +48600100200. ", Policy.senderDetails("Jan", "+48600100200"));
    }

    /**
     * holdComplete needs the press to be held and at least 2000 ms. HoldGate fires at most once
     * per down: never without a down, first at 2000 after a down at 1000, never again until the
     * next down, and never after cancel.
     */
    @Test public void holdsCountOnlyWhenLongEnoughAndOnce() {
        assertFalse(Policy.holdComplete(true, 1999));
        assertTrue(Policy.holdComplete(true, 2000));
        assertFalse(Policy.holdComplete(false, 5000));
        HoldGate gate = new HoldGate();
        assertFalse(gate.fire(5000));
        gate.down(1000);
        assertFalse(gate.fire(1999));
        assertTrue(gate.fire(2000));
        assertFalse(gate.fire(3000));
        gate.down(4000);
        gate.cancel();
        assertFalse(gate.fire(9000));
    }

    /**
     * A first argument of 0 gives ready; every part OK gives sent; an error flag or any non-OK
     * code gives error. A missing result, a start 1 ms before the first argument, or no results
     * yet give pending, until 180001 ms later, when a missing result becomes unknown.
     */
    @Test public void smsConfirmationStates() {
        long t = 1_000_000;
        assertEquals("ready", SmsConfirmation.classify(0, t, new long[0], new boolean[0], new int[0][]));
        assertEquals("sent", SmsConfirmation.classify(t, t + 1, new long[]{t, t}, new boolean[2], new int[][]{{OK, OK}, {OK}}));
        assertEquals("error", SmsConfirmation.classify(t, t + 1, new long[]{t}, new boolean[]{true}, new int[][]{{}}));
        assertEquals("error", SmsConfirmation.classify(t, t + 1, new long[]{t}, new boolean[1], new int[][]{{OK, 1}}));
        assertEquals("pending", SmsConfirmation.classify(t, t + 1, new long[]{t}, new boolean[1], new int[][]{{OK, MISSING}}));
        assertEquals("pending", SmsConfirmation.classify(t, t + 1, new long[]{t - 1}, new boolean[1], new int[][]{{OK}}));
        assertEquals("pending", SmsConfirmation.classify(t, t + 1, new long[]{t}, new boolean[1], new int[][]{{}}));
        assertEquals("unknown", SmsConfirmation.classify(t, t + 180001, new long[]{t}, new boolean[1], new int[][]{{MISSING}}));
        // showBlue is true only when enabled and the second time is from the first up to 7999 ms
        // after it; 8000 ms, an earlier time or a zero start give false.
        assertTrue(SmsConfirmation.showBlue(true, t, t + 7999));
        assertFalse(SmsConfirmation.showBlue(true, t, t + 8000));
        assertFalse(SmsConfirmation.showBlue(true, t, t - 1));
        assertFalse(SmsConfirmation.showBlue(true, 0, t));
        assertFalse(SmsConfirmation.showBlue(false, t, t));
    }

    /**
     * Stores the receipt under sms_e_0, that is event e and recipient 0, then asks SmsResult for
     * its text.
     */
    String summary(String receipt) {
        State.p(app).edit().putString("sms_e_0", receipt).commit();
        return SmsResult.summary(app, "e", 0);
    }

    /**
     * Expected texts: a stored error as written, nothing started, all parts sent, a failed part
     * with its code, progress of results against total while recent, and a timeout once started is
     * more than 120000 ms old; JSON that cannot be parsed gives an unknown status.
     */
    @Test public void smsResultSummaries() {
        long now = System.currentTimeMillis();
        assertEquals("Brak zgody Androida na wysyłanie SMS.", summary("{\"error\":\"Brak zgody Androida na wysyłanie SMS.\"}"));
        assertEquals("Nie rozpoczęto wysyłania", summary("{}"));
        assertEquals("Wysłano do sieci. Odbiór niepotwierdzony.", summary("{\"total\":2,\"results\":{\"0\":-1,\"1\":-1}}"));
        assertEquals("Błąd wysyłania (kod 1). Możliwa wysyłka części wiadomości.", summary("{\"total\":2,\"results\":{\"0\":-1,\"1\":1}}"));
        assertEquals("Wysyłanie: 1 / 2 części", summary("{\"total\":2,\"started\":" + now + ",\"results\":{\"0\":-1}}"));
        assertTrue(summary("{\"total\":2,\"started\":" + (now - 120001) + "}").startsWith("Brak potwierdzenia wysyłki."));
        assertEquals("Status nieznany", summary("{zepsute"));
    }

    /**
     * A recorded request older than sosRequested stays ready, a matching one is pending and one
     * 180001 ms old is unknown. A sent receipt for the new event gives sent and sets blueSince,
     * which returns to ready once 8000 ms old. An error receipt gives error.
     */
    @Test public void overlayStatusFollowsTheRequestItStarted() {
        SharedPreferences p = State.p(app), o = OverlayStatus.prefs(app);
        long now = System.currentTimeMillis();
        assertEquals("ready", OverlayStatus.read(app));
        p.edit().putLong("sosRequested", now).putString("lastSos", "old").commit();
        o.edit().putLong("request", now - 1).putString("previousEvent", "old").commit();
        assertEquals("ready", OverlayStatus.read(app));
        o.edit().putLong("request", now).commit();
        assertEquals("pending", OverlayStatus.read(app));
        p.edit().putLong("sosRequested", now - 180001).commit();
        o.edit().putLong("request", now - 180001).commit();
        assertEquals("unknown", OverlayStatus.read(app));
        p.edit().putLong("sosRequested", now).putString("lastSos", "new").putString("sms_new_0", "{\"total\":1,\"started\":" + now + ",\"results\":{\"0\":-1}}").commit();
        o.edit().putLong("request", now).putInt("recipients", 1).commit();
        assertEquals("sent", OverlayStatus.read(app));
        assertTrue(o.getLong("blueSince", 0) >= now);
        o.edit().putLong("blueSince", now - 8000).commit();
        assertEquals("ready", OverlayStatus.read(app));
        p.edit().putString("sms_new_0", "{\"error\":\"x\"}").commit();
        assertEquals("error", OverlayStatus.read(app));
    }
}
