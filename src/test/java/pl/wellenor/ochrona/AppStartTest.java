/*
 * Checks the launcher entry. It expects exactly two activities in the package answering MAIN with
 * the LAUNCHER category. It also checks that the screen text of the activity from Ui.launch
 * contains every listed label.
 */
package pl.wellenor.ochrona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void launcherOpensTheTileScreen() {
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("pl.wellenor.ochrona"), 0);
        assertEquals(2, launchers.size());
        Activity main = Ui.launch();
        String screen = Ui.screen(main);
        // Each label is checked on its own, and the label doubles as the failure message, so a
        // failure names the missing text; the last one needs the newline between its two lines.
        for (String part : new String[]{"WelleNor", "Ochrona i SOS", "Ochrona wyłączona", "Punkty terenowe", "SOS na pulpit", "Ustawienia SOS",
                "Ustawienia odnajdź bazę", "Wyłącz alarm", "Ustawienia ochrony", "Pobierz aktualizację", "SOS\nPrzytrzymaj 2 sekundy"})
            assertTrue(part, screen.contains(part));
    }
}
