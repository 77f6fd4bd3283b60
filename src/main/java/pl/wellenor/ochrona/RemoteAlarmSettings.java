/*
 * Adds two buttons to a screen. The first opens a dialog that saves the remote-alarm number under
 * "remoteAlarmPhone" in the "protection" preferences, which RemoteAlarmReceiver reads. The second
 * sends ACTION_STOP to RemoteAlarmService. normalize is the shared check: after stripping, any
 * value with at least nine digits counts as a valid number.
 */
package pl.wellenor.ochrona;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public final class RemoteAlarmSettings {
    public static void addButton(final Activity a, LinearLayout parent) {
        Button b = new Button(a);
        b.setText("Zdalne odnalezienie bazy");
        b.setTextColor(Color.WHITE);
        b.setTextSize(16);
        b.setBackgroundColor(Color.rgb(123, 57, 20));
        // The 6 dp margins and 58 dp height are scaled by screen density through dp.
        int pad = dp(a, 6);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 58));
        p.setMargins(pad, pad, pad, pad);
        b.setLayoutParams(p);
        parent.addView(b);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { show(a); } });
        Button stop = new Button(a);
        stop.setText("WYŁĄCZ ALARM");
        stop.setTextColor(Color.WHITE);
        stop.setTextSize(16);
        stop.setBackgroundColor(Color.rgb(185, 25, 25));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 58));
        sp.setMargins(pad, pad, pad, pad);
        stop.setLayoutParams(sp);
        parent.addView(stop);
        stop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts the service in the same way as the receiver. The toast appears whether or
                // not an alarm was running.
                Intent i = new Intent(a, RemoteAlarmService.class)
                    .setAction(RemoteAlarmService.ACTION_STOP);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try { a.getClass().getMethod("startForegroundService", Intent.class)
                        .invoke(a, i); }
                    catch (Exception e) { a.startService(i); }
                } else a.startService(i);
                Toast.makeText(a, "Alarm wyłączony", Toast.LENGTH_LONG).show();
            }
        });
    }

    private static void show(final Activity a) {
        final EditText input = new EditText(a);
        input.setHint("Osobny numer uprawniony, np. +48...");
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setSingleLine(true);
        // Prefills the field with the stored text exactly as it was saved.
        input.setText(a.getSharedPreferences("protection", Context.MODE_PRIVATE).getString("remoteAlarmPhone", ""));
        int pad = dp(a, 18);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, dp(a, 8), pad, 0);
        box.addView(input);
        final AlertDialog d = new AlertDialog.Builder(a)
            .setTitle("Zdalne odnalezienie bazy")
            .setMessage("SMS o treści ALARM uruchomi dźwięk na 3 minuty i odeśle pozycję. "
                + "Dźwięk można wyłączyć czerwonym przyciskiem w aplikacji.")
            .setView(box).setNegativeButton("ANULUJ", null).setPositiveButton("ZAPISZ", null)
            .create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface x) {
                d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                    new View.OnClickListener() { public void onClick(View v) {
                        String n = input.getText().toString().trim();
                        // Only digits count: "+48 600-100-200" gives 11 digits and passes, while
                        // "12 34" gives 4 and is rejected.
                        if (RemoteAlarmSettings.normalize(n).length() < 9) {
                            input.setError("Wpisz prawidłowy numer telefonu");
                        } else {
                            // Saves the trimmed text as typed, not its normalized form, so the
                            // receiver and service normalize it each time. commit writes it
                            // synchronously.
                            a.getSharedPreferences("protection", Context.MODE_PRIVATE).edit()
                                .putString("remoteAlarmPhone", n)
                                .commit();
                            // The number stays saved whether or not RECEIVE_SMS is granted.
                            if (a.checkSelfPermission(Manifest.permission.RECEIVE_SMS)
                                    != PackageManager.PERMISSION_GRANTED)
                                a.requestPermissions(new String[] {
                                    Manifest.permission.RECEIVE_SMS }, 122);
                            Toast.makeText(a, "Numer zdalnego odnajdywania zapisany",
                                Toast.LENGTH_LONG).show();
                            d.dismiss();
                        }
                    } });
            }
        });
        d.show();
    }
    // Keeps only the digits, and of those only the last 9.
    static String normalize(String n) {
        String d = n == null ? "" : n.replaceAll("[^0-9]", "");
        // Example: "+48 600 100 200" becomes "48600100200" and then "600100200", so a country
        // prefix is ignored in comparisons.
        return d.length() > 9 ? d.substring(d.length() - 9) : d;
    }
    private static int dp(Activity a, int v) {
        // Rounds to the nearest pixel, e.g. 6 dp at density 2.75 gives 16.5, which rounds to 17.
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }
    private RemoteAlarmSettings() {}
}
