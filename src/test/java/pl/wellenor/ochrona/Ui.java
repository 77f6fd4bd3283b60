package pl.wellenor.ochrona;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app's screens the way a user does: by what they show. */
final class Ui {
    private Ui() {}

    /** Starts the activity that the manifest gives for the launcher intent, as the launcher would. */
    static Activity launch() {
        return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("pl.wellenor.ochrona"));
    }

    /** Builds and resumes the activity that an intent resolves to in the manifest (aliases included). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        try {
            Class<T> type = (Class<T>) Class.forName(info.targetActivity != null ? info.targetActivity : info.name);
            T activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    /** Starts the activity that this one asked for last. */
    static <T extends Activity> T next(Activity from) { return start(shadowOf(from).getNextStartedActivity()); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The open dialogs, the newest first. */
    static List<View> dialogs() {
        List<View> open = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) open.add(0, d.getWindow().getDecorView());
        return open;
    }

    static void await(String what, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Nie doczekano: " + what + "\n" + dialog());
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
    }

    /** A GPS fix taken now. */
    static Location fix(double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis()); l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** The text of each visible view, one a line. */
    static String screen(Activity a) { StringBuilder out = new StringBuilder(); collect(a.getWindow().getDecorView(), out); return out.toString(); }
    static String dialog() { StringBuilder out = new StringBuilder(); if (!dialogs().isEmpty()) collect(dialogs().get(0), out); return out.toString(); }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The visible view whose text or description is the label, else starts with it; open dialogs first, the newest first. */
    static View find(Activity a, String label) {
        List<View> roots = dialogs();
        roots.add(a.getWindow().getDecorView());
        View found = null;
        for (boolean exact : new boolean[]{true, false}) for (View r : roots) if (found == null) found = find(r, label, exact);
        if (found == null) throw new AssertionError("Nie ma na ekranie: " + label + "\n" + dialog() + "\n" + screen(a));
        return found;
    }

    static View find(View v, String label, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) return null;
        for (CharSequence shown : new CharSequence[]{v instanceof TextView ? ((TextView) v).getText() : null, v.getContentDescription()})
            if (shown != null && (exact ? shown.toString().equals(label) : shown.toString().startsWith(label))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label, exact);
            if (found != null) return found;
        }
        return null;
    }

    /** The first view of this type, depth first. */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static void tap(Activity a, String label) { find(a, label).performClick(); idle(); }

    /** Picks an entry of the newest list dialog. */
    static void item(String label) {
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < list.getItems().length; i++) if (list.getItems()[i].toString().startsWith(label)) { list.clickOnItem(i); idle(); return; }
        throw new AssertionError("Brak pozycji: " + label);
    }

    /** Presses a view with one finger for the given time; it stays pressed. */
    static void press(View v, long millis) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        later(millis);
    }

    static void release(View v) { v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0)); idle(); }

    /** Lets the main looper's clock run on. */
    static void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    static void type(Activity a, String hint, String value) { field(a, hint).setText(value); }

    /** The text field with this hint, in the newest dialog that has one. */
    static TextView field(Activity a, String hint) {
        View field = null;
        for (View d : dialogs()) if (field == null) field = findHint(d, hint);
        return (TextView) (field != null ? field : findHint(a.getWindow().getDecorView(), hint));
    }

    private static View findHint(View v, String hint) {
        if (v instanceof TextView && ((TextView) v).getHint() != null && ((TextView) v).getHint().toString().startsWith(hint)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findHint(((ViewGroup) v).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }
}
