/*
 * A home-screen widget whose tap broadcasts SEND, which starts SOS through SosStart. A request
 * started here is tracked by storing its timestamp as widgetActiveRequest27. state() reads the
 * stored SMS receipts and lets SmsConfirmation classify them. When it returns "sent", onUpdate
 * colors the widget for a limited time, and both a Handler and an alarm broadcasting RESET redraw
 * it about 8.1 s later. refreshAll is the shared entry point that redraws every placed widget.
 */
package pl.wellenor.ochrona;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.RemoteViews;
import android.widget.Toast;

import org.json.JSONObject;

public class SosWidget extends AppWidgetProvider {
    /**
     * Custom actions handled in onReceive before the default widget dispatch.
     */
    static final String SEND = "pl.wellenor.ochrona.WIDGET_SEND";
    static final String RESET = "pl.wellenor.ochrona.WIDGET_RESET_COLOR";
    static final int LAYOUT = R.layout.sos_widget;
    static final int BUTTON = R.id.sos_widget_button;

    @Override
    public void onEnabled(Context context) {
        refreshAll(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (RESET.equals(intent.getAction())) {
            refreshAll(context);
            return;
        }
        if (SEND.equals(intent.getAction())) {
            String error = SosStart.start(context);
            if (error == null) {
                SharedPreferences preferences = context.getSharedPreferences("protection", Context.MODE_PRIVATE);
                // Records the timestamp SosStart just stored, and clears the highlight start so
                // the next "sent" begins a new highlight period.
                preferences.edit().putLong("widgetActiveRequest27",
                        preferences.getLong("sosRequested", 0)).putLong("widgetBlueSince27", 0)
                        .commit();
            }
            Toast.makeText(context, error == null
                    ? "SOS uruchomione \u2014 ustalanie pozycji i wysy\u0142anie SMS" : error, Toast.LENGTH_LONG).show();
            refreshAll(context);
            return;
        }
        // Lets AppWidgetProvider dispatch its standard broadcasts, such as updates and options
        // changes.
        super.onReceive(context, intent);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // After boot or reinstall, the widget-tracking keys are cleared, so the widget starts
            // as not sent.
            context.getSharedPreferences("protection", Context.MODE_PRIVATE).edit().remove("widgetActiveRequest27")
                    .remove("widgetBlueSince27").commit();
            refreshAll(context);
        }
    }

    static String state(Context context) {
        try {
            SharedPreferences p = context.getSharedPreferences("protection", Context.MODE_PRIVATE);
            long requested = p.getLong("sosRequested", 0);
            // Only an SOS started from the widget is tracked here
            if (requested == 0 || requested != p.getLong("widgetActiveRequest27", 0))
                return "ready";
            String event = p.getString("lastSos", "");
            String counted = p.getString("widgetEvent", "");
            // The recipient count is fixed once per SOS event, 2 when phone1 is set and otherwise
            // 1, so later edits to the numbers do not change an event already counted.
            if (!event.equals(counted))
                p.edit().putString("widgetEvent", event).putInt("widgetRecipients",
                        p.getString("phone1", "").trim().isEmpty() ? 1 : 2).commit();
            int expected = p.getInt("widgetRecipients", 1);
            long[] starts = new long[expected];
            boolean[] errors = new boolean[expected];
            int[][] results = new int[expected][];
            for (int n = 0; n < expected; n++) {
                // Receipts are stored per recipient as "sms_<event>_<n>". A missing receipt parses
                // as "{}", giving no error, a start of 0 and no parts.
                JSONObject receipt = new JSONObject(p.getString("sms_" + event + "_" + n, "{}"));
                errors[n] = receipt.has("error");
                starts[n] = receipt.optLong("started", 0);
                int total = receipt.optInt("total", 0);
                JSONObject recorded = receipt.optJSONObject("results");
                results[n] = new int[Math.max(0, total)];
                for (int part = 0; part < total; part++) {
                    String key = String.valueOf(part);
                    // Parts with no recorded result are marked Integer.MIN_VALUE so they can be
                    // told apart from any recorded value.
                    results[n][part] = recorded != null && recorded.has(key)
                            ? recorded.optInt(key, 0) : Integer.MIN_VALUE;
                }
            }
            return SmsConfirmation.classify(requested, System.currentTimeMillis(),
                    starts, errors, results);
        } catch (Exception e) {
            // Any parse or read error is reported as "unknown".
            return "unknown";
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        boolean sent = "sent".equals(state(context));
        SharedPreferences p = context.getSharedPreferences("protection", Context.MODE_PRIVATE);
        if (sent) {
            long since = p.getLong("widgetBlueSince27", 0);
            // The first time "sent" is seen, the moment is stored and two redraws are scheduled
            // 8100 ms later. The alarm still delivers RESET if the Handler's process is gone.
            if (since == 0) {
                since = System.currentTimeMillis();
                p.edit().putLong("widgetBlueSince27", since).commit();
                // Schedule a refresh that returns the widget to its normal color
                Context app = context.getApplicationContext();
                new Handler(Looper.getMainLooper())
                        .postDelayed(() -> refreshAll(app), 8100L);
                // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so
                // setting the alarm again replaces the earlier one.
                PendingIntent timeout = PendingIntent.getBroadcast(context, 27027,
                        new Intent(context, SosWidget.class).setAction(RESET),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    AlarmManager alarms = context.getSystemService(
                            AlarmManager.class);
                    alarms.set(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + 8100L,
                            timeout);
                } catch (Exception ignored) {
                }
            }
            // After the first time, whether the highlight still shows depends only on
            // SmsConfirmation.showBlue with the stored start time.
            sent = SmsConfirmation.showBlue(true, since, System.currentTimeMillis());
        }
        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), LAYOUT);
            // Using the widget id as request code keeps a separate PendingIntent for each widget
            // instance.
            PendingIntent pending = PendingIntent.getBroadcast(context, id,
                    new Intent(context, SosWidget.class).setAction(SEND),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(BUTTON, pending);
            views.setInt(BUTTON, "setBackgroundColor", sent ? 0xFF0879D9 : 0xFFDF142B);
            views.setContentDescription(BUTTON, sent
                    ? "SOS \u2014 SMS wys\u0142ano do sieci. Odbi\u00f3r niepotwierdzony. "
                    + "Dotknij, aby ponowi\u0107."
                    : "SOS \u2014 dotknij, aby wys\u0142a\u0107 wezwanie pomocy");
            manager.updateAppWidget(id, views);
        }
    }

    /**
     * Skips work when no widget is placed, and ignores any failure so callers such as
     * State.sosStatus are never interrupted.
     */
    static void refreshAll(Context context) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, SosWidget.class));
            if (ids.length > 0) new SosWidget().onUpdate(context, manager, ids);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
            int widgetId, Bundle newOptions) {
        // A resize or options change redraws only that widget.
        onUpdate(context, manager, new int[] { widgetId });
    }

    /**
     * Despite its name, this only opens OverlaySettingsActivity.
     */
    static void pin(Activity activity) {
        activity.startActivity(new Intent(activity, OverlaySettingsActivity.class));
    }
}
