/*
 * Pure status rules for SOS texting. showBlue is true only within 8 s of a positive blueSince.
 */
package pl.wellenor.ochrona;

import android.app.Activity;

final class SmsConfirmation {
    static boolean showBlue(boolean enabled, long blueSince, long now) {
        return enabled && blueSince > 0 && now >= blueSince && now - blueSince < 8000;
    }

    static String classify(long started, long now, long[] sentAt, boolean[] errors,
            int[][] codes) {
        if (started == 0) return "ready";
        // classify returns "error" on any error flag or non-OK code. It returns "sent" only when
        // every recipient has codes sent at or after the start and none is MIN_VALUE (unreported).
        // Otherwise it returns "pending", or "unknown" after 180 s.
        boolean allSent = codes.length != 0;
        for (int i = 0; i < codes.length; i++) {
            if (errors[i]) return "error";
            if (sentAt[i] < started || codes[i].length == 0) { allSent = false; continue; }
            for (int c : codes[i]) {
                if (c == Integer.MIN_VALUE) allSent = false;
                else if (c != Activity.RESULT_OK) return "error";
            }
        }
        if (allSent) return "sent";
        return now - started > 180000 ? "unknown" : "pending";
    }
}
