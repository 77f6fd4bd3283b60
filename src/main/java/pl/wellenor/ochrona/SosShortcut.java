/*
 * Asks the launcher to pin a home-screen shortcut to the app's SosLauncher activity, unless one
 * with the same ID is already pinned. When pinning is unsupported, or the launcher refuses the
 * request, a dialog explains how to drag the icon onto the home screen by hand.
 */
package pl.wellenor.ochrona;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

public final class SosShortcut {
    static void pin(Activity activity) {
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        // If pinning is not possible, the manual instructions are shown instead.
        if (shortcuts == null || !shortcuts.isRequestPinShortcutSupported()) {
            new AlertDialog.Builder(activity)
                    .setMessage("Otw\u00f3rz list\u0119 aplikacji, przytrzymaj czerwon\u0105 ikon\u0119 \u201eSOS Tarcza\u201d i przeci\u0105gnij j\u0105 na g\u0142\u00f3wny pulpit.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        // The fixed ID "wellenor-sos" is how an existing pin is detected. It must match the ID
        // given to the builder below.
        for (ShortcutInfo pinned : shortcuts.getPinnedShortcuts()) {
            if ("wellenor-sos".equals(pinned.getId())) {
                new AlertDialog.Builder(activity)
                        .setMessage("Ikona SOS jest ju\u017c przypi\u0119ta. Sprawd\u017a strony pulpitu. Mo"
                                + "\u017cesz j\u0105 przytrzyma\u0107 i przenie\u015b\u0107 na g\u0142\u00f3wn\u0105 stron\u0119.")
                        .setPositiveButton("OK", null).show();
                return;
            }
        }
        // The component name is built from the package name, so the shortcut targets the
        // SosLauncher activity in the app's own package.
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .setComponent(new ComponentName(activity.getPackageName(),
                        activity.getPackageName() + ".SosLauncher"))
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(activity, "wellenor-sos")
                .setShortLabel("SOS")
                .setLongLabel("SOS Tarcza")
                .setIcon(Icon.createWithResource(activity, R.drawable.sos_shortcut))
                .setIntent(launch)
                .build();
        // A true result only means the request was handed to the launcher, which then asks the
        // user to confirm. With a null callback there is no notice of the outcome.
        if (!shortcuts.requestPinShortcut(shortcut, null))
            new AlertDialog.Builder(activity)
                    .setMessage("Nie uda\u0142o si\u0119 przypi\u0105\u0107 automatycznie. Otw\u00f3rz list\u0119"
                            + " aplikacji, przytrzymaj czerwon\u0105 ikon\u0119 \u201eSOS Tarcza\u201d i przeci\u0105gnij j\u0105 "
                            + "na pulpit.")
                    .setPositiveButton("OK", null).show();
    }
}
