/*
 * Shows a floating SOS button as an accessibility overlay, but only while the default home-screen
 * activity is in the foreground and the device is awake and unlocked. Window-state events decide
 * whether the panel is shown or hidden, and screen-off broadcasts and the 400 ms tick hide it
 * again. Holding the button for 1000 ms runs the fire callback, which starts SOS through
 * OverlayStatus. The panel's color and caption are redrawn from OverlayStatus.read. The static
 * instance lets update() rebuild the panel from outside the service.
 */
package pl.wellenor.ochrona;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SosOverlayService extends AccessibilityService {
    /**
     * Set in onServiceConnected and cleared in onDestroy, so update() only acts while the service
     * is connected.
     */
    static SosOverlayService instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HoldGate hold = new HoldGate();
    private WindowManager wm;
    private LinearLayout panel;
    private TextView button;
    private TextView label;
    /**
     * onHome holds the result of the last window-state check, and hide() does not change it; shown
     * is true only between a successful addView and the next hide().
     */
    private boolean onHome = false, shown = false;
    private String homePackage = "", homeClass = "";
    /**
     * Status last painted by refresh(), so unchanged statuses skip rebuilding the background;
     * show() clears it so the fresh views get painted.
     */
    private String lastState = "";

    // Runs once the button has been held long enough
    private final Runnable fire = () -> {
        // This runs 1000 ms after touch-down, so every condition is checked again at that moment;
        // hold.fire must also agree for the current uptime before SOS starts.
        if (shown && onHome && unlocked() && hold.fire(SystemClock.uptimeMillis())) {
            String error = OverlayStatus.start(this);
            // OverlayStatus.start returns null on success or a message to show; refresh() follows
            // either way so the button reflects the new status at once.
            if (error != null) Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            else button.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            refresh();
        }
    };

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // The tick stops when the panel is gone; hide() also removes it from the handler.
            if (!shown) return;
            // Locking while the launcher stays on top produces no window event, so this polling is
            // what hides the panel.
            if (!unlocked()) {
                onHome = false;
                hide();
                return;
            }
            refresh();
            // Reschedules itself, which redraws the status roughly every 400 ms while shown.
            handler.postDelayed(this, 400);
        }
    };
    /**
     * On screen-off the panel is removed, and onHome is cleared so a later unlock needs a new
     * home-screen event before the panel returns.
     */
    private final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            onHome = false;
            hide();
        }
    };

    /**
     * Converts dp to pixels with rounding; at density 2.625, dp(86) = round(225.75) = 226.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override protected void onServiceConnected() {
        instance = this;
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Only window-state changes are requested, which is what onAccessibilityEvent filters on
        // as well.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.notificationTimeout = 0;
        info.flags = 0;
        setServiceInfo(info);
        resolveHome();
        // Registered at runtime and unregistered in onDestroy.
        registerReceiver(screen, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    /**
     * Asks the package manager for the default home activity; if none resolves, the previous
     * values are kept.
     */
    private void resolveHome() {
        ResolveInfo info = getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY);
        if (info != null) {
            homePackage = info.activityInfo.packageName;
            homeClass = info.activityInfo.name;
        }
    }

    private boolean unlocked() {
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Unlocked means the screen is interactive and the keyguard is not locked; both are needed
        // before showing or firing.
        return power.isInteractive() && !keyguard.isKeyguardLocked();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        String pkg = event.getPackageName() == null ? "" : event.getPackageName().toString();
        String cls = event.getClassName() == null ? "" : event.getClassName().toString();
        // Events from the overlay's own views say nothing about the foreground window
        if (pkg.equals(getPackageName()) && (cls.startsWith("android.widget.") || cls.startsWith("android.view."))) return;
        // Resolved again on every event, so a change of default launcher is picked up without
        // restarting the service.
        resolveHome();
        // Needs an exact package and class match, and never counts this app's own windows as home.
        onHome = pkg.equals(homePackage) && cls.equals(homeClass) && !pkg.equals(getPackageName());
        // The enabled preference defaults to true here when it has never been written.
        if (onHome && OverlayStatus.prefs(this).getBoolean("enabled", true) && unlocked()) show();
        else hide();
    }

    private void show() {
        // Does nothing if already shown; otherwise it builds a new set of views each time.
        if (shown) return;
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(0, 0, 0, 0);
        button = new TextView(this);
        SpannableString text = new SpannableString("SOS\nPrzytrzymaj przez 1 sekund\u0119");
        // "SOS\n" is four characters, so the span from index 4 shrinks only the second line to 11
        // dp while "SOS" keeps the 44 sp size set below.
        text.setSpan(new AbsoluteSizeSpan(11, true), 4, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(text);
        button.setTextSize(44);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(0xFFFFFFFF);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription("SOS. Przytrzymaj przez jedn\u0105 sekund\u0119.");
        panel.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(86)));

        label = new TextView(this);
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(11);
        label.setGravity(Gravity.CENTER);
        label.setShadowLayer(3, 0, 1, 0xFF000000);
        panel.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(34)));

        // A hold counts only from a single finger kept inside the button: down restarts the 1000
        // ms timer, and leaving the bounds, lifting, cancelling or a second finger cancels it.
        // Returning true consumes every event.
        button.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    cancel();
                    hold.down(SystemClock.uptimeMillis());
                    handler.postDelayed(fire, 1000);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getX() < 0 || event.getX() > view.getWidth()
                            || event.getY() < 0 || event.getY() > view.getHeight()) cancel();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_DOWN:
                    cancel();
                    break;
            }
            return true;
        });

        Rect screenBounds = wm.getCurrentWindowMetrics().getBounds();
        // Width is the smaller of 170 dp and 45% of the screen; at density 2.625 on a 1080 px
        // screen that is min(446, 486) = 446 px.
        int width = Math.min(dp(170), Math.round(screenBounds.width() * .45f));
        int height = dp(120);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.setTitle("Tarcza SOS");
        // Stored x/y are percentages of the free space on screen
        params.x = Math.round(Math.max(0, screenBounds.width() - width)
                * OverlayStatus.prefs(this).getInt("x", 50) / 100F);
        params.y = Math.round(Math.max(0, screenBounds.height() - height - dp(56))
                * OverlayStatus.prefs(this).getInt("y", 66) / 100F);
        try {
            // If addView throws, shown stays false and the next qualifying window event tries
            // again.
            wm.addView(panel, params);
            shown = true;
            lastState = "";
            refresh();
            // Starts the tick loop only after the panel is attached.
            handler.post(tick);
        } catch (Exception error) {
            panel = null;
            shown = false;
        }
    }

    /**
     * "sent" and "pending" each get their own background color, and every other status shares a
     * third one. The caption is empty for statuses other than sent, pending, error and unknown.
     */
    private void refresh() {
        if (!shown) return;
        String status = OverlayStatus.read(this);
        if (status.equals(lastState)) return;
        lastState = status;
        GradientDrawable background = new GradientDrawable();
        background.setColor(status.equals("sent") ? 0xFF0879D9
                : (status.equals("pending") ? 0xFF168447 : 0xFFDF142B));
        background.setCornerRadius(dp(18));
        button.setBackground(background);
        label.setText(status.equals("sent") ? "SMS wys\u0142ano do sieci"
                : (status.equals("pending") ? "Ustalanie pozycji / wysy\u0142anie\u2026"
                : (status.equals("error") ? "B\u0142\u0105d wys\u0142ania SMS"
                : (status.equals("unknown") ? "Brak potwierdzenia SMS" : ""))));
    }

    /**
     * Clears the hold gate and drops any pending fire, so a release before 1000 ms never starts
     * SOS.
     */
    private void cancel() {
        hold.cancel();
        handler.removeCallbacks(fire);
    }

    /**
     * Safe to call when nothing is shown; the flags are reset even if removeView throws.
     */
    private void hide() {
        cancel();
        handler.removeCallbacks(tick);
        if (shown) {
            try {
                wm.removeView(panel);
            } catch (Exception ignored) {
            }
        }
        shown = false;
        panel = null;
    }

    /**
     * Hides and then re-shows so position and enabled preferences are read again; a static method
     * with no effect while the service is not connected.
     */
    static void update() {
        if (instance != null) {
            instance.hide();
            if (instance.onHome && OverlayStatus.prefs(instance).getBoolean("enabled", true)
                    && instance.unlocked()) instance.show();
        }
    }

    /**
     * Treated like leaving home: the panel is removed until the next home-screen event.
     */
    @Override public void onInterrupt() {
        onHome = false;
        hide();
    }

    /**
     * Tears down in the reverse of setup: panel, receiver, then the static instance.
     */
    @Override public void onDestroy() {
        onHome = false;
        hide();
        try {
            unregisterReceiver(screen);
        } catch (Exception ignored) {
        }
        instance = null;
        super.onDestroy();
    }
}
