/*
 * Exercises the floating SOS button and the app's own home screen. Before each test, SMS and
 * phone-state permissions are granted and one SOS number is stored. The first test toggles the
 * button and moves it in its settings. It then feeds SosOverlayService window events: the overlay
 * shows only for the launcher's window, a long enough press starts the "SOS" service action, and
 * switching app or turning the screen off removes it. The second test covers a slot's shortcut
 * menu, the desktop menu and the SOS hold threshold.
 */
package pl.wellenor.ochrona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs 9 and 10: the SOS button over the home screen with its settings, and the app's own home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void sosNumberSaved() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        State.p(app).edit().putString("phone0", "+48600100200").putString("phone1", "").commit();
    }

    /** The overlay windows that the service has added. */
    static List<View> views(WindowManager windows) {
        List<View> overlays = new ArrayList<>();
        // Only TYPE_ACCESSIBILITY_OVERLAY windows are counted, so other windows recorded by the
        // shadow don't change the counts.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) overlays.add(v);
        return overlays;
    }

    AccessibilityEvent window(String pkg, String cls) {
        // Builds a window-state change event carrying the given package and class as the window
        // now in front.
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg); e.setClassName(cls); return e;
    }

    @Test public void overlaySettingsAreStoredAndTheButtonFollowsTheHomeScreen() {
        Activity main = Ui.launch();
        Ui.tap(main, "SOS na pulpit");
        Activity settings = Ui.next(main);
        assertTrue(Ui.screen(settings).contains("Usługa nie jest jeszcze połączona"));
        Ui.tap(settings, "Pokazuj przycisk SOS");
        // The first tap turns the button off; the stored flag reads false even though the default
        // passed here is true.
        assertFalse(OverlayStatus.prefs(app).getBoolean("enabled", true));
        // The second tap turns it back on, which the overlay steps below rely on.
        Ui.tap(settings, "Pokazuj przycisk SOS");
        TextView label = (TextView) Ui.find(settings, "Położenie lewo / prawo");
        // The seek bar is the view directly after its label in the same parent.
        SeekBar x = (SeekBar) ((ViewGroup) label.getParent()).getChildAt(((ViewGroup) label.getParent()).indexOfChild(label) + 1);
        // Progress 0 with fromUser true, as if dragged fully left; the stored x and the label must
        // both show 0.
        shadowOf(x).getOnSeekBarChangeListener().onProgressChanged(x, 0, true);
        assertEquals(0, OverlayStatus.prefs(app).getInt("x", 50));
        assertEquals("Położenie lewo / prawo: 0%", label.getText().toString());

        // The device's launcher is another app; the service is switched on in the accessibility settings.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN); home.addCategory(Intent.CATEGORY_HOME); home.addCategory(Intent.CATEGORY_DEFAULT); home.setPriority(100);
        // Registers another app's activity as a HOME handler with priority 100, so that package
        // resolves as the home app.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);
        SosOverlayService service = Robolectric.buildService(SosOverlayService.class).create().get();
        // Called directly, as the system would once the service is switched on.
        service.onServiceConnected();
        WindowManager windows = (WindowManager) service.getSystemService(Activity.WINDOW_SERVICE);
        service.onAccessibilityEvent(window("com.example.launcher", "com.example.launcher.Home"));
        assertEquals(1, views(windows).size());
        ViewGroup panel = (ViewGroup) views(windows).get(0);
        // The window's x of 0 follows from the 0% set above.
        assertEquals(0, ((WindowManager.LayoutParams) panel.getLayoutParams()).x);
        // A 1100 ms hold on the first child must start the "SOS" service and change the status
        // text and colour, which is compared as an ARGB int.
        Ui.press(panel.getChildAt(0), 1100);
        assertEquals("SOS", shadowOf(app).getNextStartedService().getAction());
        assertEquals("Ustalanie pozycji / wysyłanie…", ((TextView) panel.getChildAt(1)).getText().toString());
        assertEquals(0xFF168447, ((GradientDrawable) panel.getChildAt(0).getBackground()).getColor().getDefaultColor());
        Ui.release(panel.getChildAt(0));

        // Another app's window in front removes the overlay, and the launcher's window coming back
        // restores it.
        service.onAccessibilityEvent(window("com.example.mail", "com.example.mail.Inbox"));
        assertTrue(views(windows).isEmpty());
        service.onAccessibilityEvent(window("com.example.launcher", "com.example.launcher.Home"));
        assertEquals(1, views(windows).size());
        // A screen-off broadcast must also remove the overlay once it has been processed.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Ui.idle();
        assertTrue(views(windows).isEmpty());
        // Reopening the settings now reports the connected service as on.
        assertTrue(Ui.screen(Ui.start(new Intent(app, OverlaySettingsActivity.class))).contains("Usługa włączona"));
    }

    @Test public void homeScreenSlotsMenuAndSosHold() {
        // Resolving the HOME intent must give the app's HomeActivity.
        Activity home = Ui.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addCategory(Intent.CATEGORY_DEFAULT));
        assertTrue(home instanceof HomeActivity);
        View slot = Ui.find(home, "Ochrona i SOS. Przytrzymaj");
        // Long click opens the shortcut picker, and choosing "SOS Tarcza" rewrites the slot's
        // content description.
        slot.performLongClick();
        Ui.item("SOS Tarcza");
        assertEquals("SOS Tarcza. Przytrzymaj, aby zmienić skrót.", slot.getContentDescription().toString());
        slot.performClick();
        // A short click then starts the chosen shortcut's activity.
        assertEquals("pl.wellenor.ochrona.SosLauncher", shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        Ui.tap(home, "Menu pulpitu");
        Ui.item("Ochrona i SOS — ustawienia");
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        View sos = Ui.find(home, "SOS");
        Ui.press(sos, 900);
        Ui.release(sos);
        Ui.later(500);
        // A 900 ms hold released early, followed by 500 ms more, starts no service, so the
        // threshold lies above 900 ms; the 1100 ms hold below does start it.
        assertNull(shadowOf(app).getNextStartedService());
        Ui.press(sos, 1100);
        assertEquals("SOS", shadowOf(app).getNextStartedService().getAction());
        assertTrue(Ui.screen(home).contains("Ustalanie pozycji / wysyłanie SMS…"));
    }
}
