/*
 * Builds the main screen in code: a scrollable panel of setup buttons and status text, with a
 * fixed SOS button below it. Protection is switched on through activate(), which checks a chain of
 * prerequisites: a service token, fine location, background location, notifications on API 33+,
 * and the battery-optimization exemption. It is re-entered after each permission result, or after
 * a return from system settings tracked by waitingSettings. Settings and status values are read
 * and written through State, and refresh() redraws them every second while the activity is
 * resumed. SOS is raised by holding the button for two seconds, or by confirming a dialog, and
 * both paths end in SosStart.start.
 */
package pl.wellenor.ochrona;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Created while the activity is constructed on the main thread, so every task posted here runs
     * on the UI thread and may touch views directly.
     */
    private final Handler handler = new Handler();
    /**
     * Reschedules itself every 1000 ms; onResume starts the loop and onPause removes it.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override public void run() { refresh(); handler.postDelayed(this, 1000); }
    };
    /**
     * Polls every 100 ms during a hold and fires SOS once Policy.holdComplete accepts the elapsed
     * time. The countdown rounds up: after 1150 ms, remaining is 850, and (850 + 999) / 1000 shows
     * 1; at 0 ms it shows 2.
     */
    private final Runnable holdTask = new Runnable() {
        @Override public void run() {
            // Stops a tick that was already queued when the hold ended.
            if (!holding) return;
            long remaining = 2000L - (SystemClock.elapsedRealtime() - holdStart);
            if (Policy.holdComplete(holding, SystemClock.elapsedRealtime() - holdStart)) {
                // Cleared before requestSos so the task stops rescheduling, and a later ACTION_UP
                // only resets the label.
                holding = false;
                sosButton.setText("SOS — przytrzymaj 2 sekundy");
                requestSos();
            } else {
                sosButton.setText("Trzymaj… " + ((remaining + 999) / 1000));
                handler.postDelayed(this, 100);
            }
        }
    };
    private Button toggle, sosButton;
    private TextView status, sms;
    // 1: waiting for app permission settings, 2: waiting for battery optimization settings
    private int waitingSettings;
    /**
     * Taken from elapsedRealtime, so the hold duration is not affected by changes to the wall
     * clock.
     */
    private long holdStart;
    /**
     * True from ACTION_DOWN until the finger lifts or leaves the button, the event is cancelled,
     * the hold completes, or the activity pauses.
     */
    private boolean holding;

    /**
     * Converts dp to pixels, rounding to nearest: 12 dp at density 2.625 gives 31.5 + 0.5, which
     * truncates to 32 px.
     */
    int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density + 0.5f); }
    TextView text(String value, int sp) { TextView t = new TextView(this); t.setText(value); t.setTextColor(Color.rgb(25, 43, 38)); t.setTextSize(sp); t.setPadding(0, dp(8), 0, dp(8)); return t; }
    /**
     * Adds the button to parent itself (full width, 60 dp tall, 6 dp vertical margins) and returns
     * it so the caller can attach a listener.
     */
    Button button(String label, LinearLayout parent, int color) {
        Button b = new Button(this); b.setText(label); b.setTextSize(18); b.setTextColor(Color.WHITE);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(color); bg.setCornerRadius(dp(12)); b.setBackground(bg);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60)); p.setMargins(0, dp(6), 0, dp(6)); parent.addView(b, p); return b;
    }
    void message(String msg) { new AlertDialog.Builder(this).setMessage(msg).setPositiveButton("OK", null).show(); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restores a pending settings check, so returning from system settings still finishes
        // activation after the activity has been recreated.
        if (saved != null) waitingSettings = saved.getInt("waitingSettings", 0);
        getWindow().setStatusBarColor(Color.rgb(21, 67, 53));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16), dp(8), dp(16), dp(8)); root.setBackgroundColor(Color.rgb(241, 244, 236));
        setContentView(root);
        ScrollView configScroll = new ScrollView(this);
        // Height 0 with weight 1 lets the scroll view take all the space left over, which keeps
        // the SOS button added later pinned at the bottom.
        root.addView(configScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout configPanel = new LinearLayout(this);
        configPanel.setOrientation(LinearLayout.VERTICAL);
        configScroll.addView(configPanel);
        // If the asset is missing or cannot be decoded, the panel is built without a logo.
        try (InputStream logoStream = getAssets().open("logo.png")) {
            ImageView logo = new ImageView(this);
            logo.setImageDrawable(Drawable.createFromStream(logoStream, null));
            logo.setAdjustViewBounds(true);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            configPanel.addView(logo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(90)));
        } catch (Exception ignored) {}
        configPanel.addView(text("Ochrona i SOS\nVigilo & Trackora", 24));
        // The version label stays empty if the package lookup fails.
        String version = ""; try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
        configPanel.addView(text("Wersja " + version, 13));
        toggle = button("Włącz ochronę", configPanel, Color.rgb(18, 125, 63));
        // Turning protection off also clears waitingSettings, so a later resume cannot restart
        // activation. The service is told to stop with the OFF action; turning on goes through the
        // prerequisite chain.
        toggle.setOnClickListener(v -> { if (State.enabled(this)) { waitingSettings = 0; State.setEnabled(this, false); startService(new Intent(this, ProtectionService.class).setAction("OFF")); refresh(); } else activate(); });
        status = text("", 16); configPanel.addView(status);
        button("Punkty terenowe i powrót", configPanel, Color.rgb(18, 93, 176)).setOnClickListener(v -> startActivity(new Intent(this, WaypointsActivity.class)));
        button("Dodaj duży SOS 2×1 na pulpit", configPanel, Color.rgb(224, 0, 11)).setOnClickListener(v -> SosWidget.pin(this));
        button("Moje dane do SMS (opcjonalne)", configPanel, Color.rgb(66, 86, 79)).setOnClickListener(v -> senderSettings());
        button("Ustawienia SOS — numery", configPanel, Color.rgb(25, 88, 66)).setOnClickListener(v -> settingsSos());
        RemoteAlarmSettings.addButton(this, configPanel);
        button("Konfiguracja serwisu", configPanel, Color.rgb(66, 86, 79)).setOnClickListener(v -> configure());
        configPanel.addView(text("SOS wysyła SMS do zapisanych osób, również gdy ochrona jest wyłączona. Tylko przy włączonej ochronie pozycje i zdarzenia SOS trafiają dodatkowo do serwisu Vigilo.", 15));
        sms = text("", 16); configPanel.addView(sms);

        sosButton = button("SOS\nPrzytrzymaj 2 sekundy", root, Color.rgb(171, 35, 41));
        // This listener consumes down, up, cancel and move events, so a plain tap never reaches
        // the click listener below. That dialog is reached through performClick, for example by
        // accessibility or keyboard activation.
        sosButton.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    holding = true; holdStart = SystemClock.elapsedRealtime(); handler.post(holdTask); return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    holding = false; handler.removeCallbacks(holdTask); sosButton.setText("SOS\nPrzytrzymaj 2 sekundy"); return true;
                case MotionEvent.ACTION_MOVE:
                    // Dragging outside the button's bounds cancels the hold, just as lifting the
                    // finger does.
                    if (event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight()) {
                        holding = false; handler.removeCallbacks(holdTask); sosButton.setText("SOS\nPrzytrzymaj 2 sekundy");
                    }
                    return true;
                default: return false;
            }
        });
        sosButton.setOnClickListener(v -> new AlertDialog.Builder(this).setMessage("Wysłać wezwanie SOS na zapisane numery?").setNegativeButton("Anuluj", null).setPositiveButton("Wyślij SOS", (d, w) -> requestSos()).show());
        TileHome.install(this);
    }

    void refresh() {
        // Returns early while the views are not yet built.
        if (toggle == null) return;
        toggle.setText(State.enabled(this) ? "Wyłącz ochronę" : "Włącz ochronę");
        GradientDrawable tonal = new GradientDrawable(); tonal.setColor(State.enabled(this) ? Color.rgb(90, 72, 59) : Color.rgb(18, 125, 63)); tonal.setCornerRadius(dp(12)); toggle.setBackground(tonal);
        // Timestamps are epoch milliseconds, and 0 means the event has not happened; lastUpload 0
        // is shown as "brak".
        long last = State.p(this).getLong("lastUpload", 0);
        String device = State.s(this, "device");
        long lastAttempt = State.p(this).getLong("lastAttempt", 0), nextAttempt = State.p(this).getLong("nextAttempt", 0);
        String result = State.s(this, "lastAttemptResult");
        // Attempt times and the result are shown only while protection is on; a nextAttempt of 0
        // shows a placeholder instead of a date.
        status.setText((State.enabled(this) ? "Ochrona WŁĄCZONA" : "Ochrona WYŁĄCZONA") + "\nUrządzenie: " + (device.isEmpty() ? "jeszcze nieprzypisane" : device) + "\n" + (State.enabled(this) ? State.s(this, "status") : "Lokalizacja nie jest wysyłana do serwera.") + "\nOstatnia udana wysyłka: " + (last == 0 ? "brak" : DateFormat.getDateTimeInstance().format(new Date(last))) + (State.enabled(this) ? "\nOstatnia próba: " + (lastAttempt == 0 ? "brak" : DateFormat.getDateTimeInstance().format(new Date(lastAttempt))) + (result.isEmpty() ? "" : " — " + result) + "\nNastępna próba około: " + (nextAttempt == 0 ? "ustalanie…" : DateFormat.getDateTimeInstance().format(new Date(nextAttempt))) : ""));
        String lastSos = State.s(this, "lastSos");
        String summary = State.s(this, "sosStatus");
        // Policy.recipientSlots, given the second number, decides which slots are listed. Each
        // slot adds its stored number and the per-recipient result of the latest SOS from
        // SmsResult.
        for (int slot : Policy.recipientSlots(State.s(this, "phone1"))) {
            summary += "\n\n" + State.s(this, "phone" + slot) + ": " + SmsResult.summary(this, lastSos, slot);
        }
        // An empty lastSos means no SOS has been sent, so the built summary is discarded.
        sms.setText(lastSos.isEmpty() ? "Nie wysyłano jeszcze SOS." : summary);
    }

    boolean permission(String name) { return checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED; }

    /**
     * Each unmet prerequisite starts a request and returns. Progress resumes through
     * onRequestPermissionsResult or onResume calling activate() again, which re-checks from the
     * top, so steps already satisfied pass straight through.
     */
    void activate() {
        // The token comes only from a successful enrollment in configure().
        if (State.s(this, "token").isEmpty()) { message("Najpierw skonfiguruj połączenie z serwisem. SOS można ustawić niezależnie."); return; }
        if (!permission(Manifest.permission.ACCESS_FINE_LOCATION)) { requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 11); return; }
        // Background location is asked for in its own request (code 13), and only once fine
        // location is already held.
        if (!permission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            new AlertDialog.Builder(this)
                .setTitle("Lokalizacja przez cały czas")
                .setMessage("W następnym ekranie wybierz „Zawsze zezwalaj”. Jeśli otworzą się informacje o aplikacji: Uprawnienia → Lokalizacja → Zawsze zezwalaj. Następnie wróć do aplikacji. Włącznik „Wstrzymaj aktywność” nie jest zgodą na lokalizację.")
                .setPositiveButton("Zezwól na lokalizację", (d, w) -> requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 13))
                .setNegativeButton("Anuluj", null).show();
            return;
        }
        // POST_NOTIFICATIONS exists only from API 33, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !permission(Manifest.permission.POST_NOTIFICATIONS)) { requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 12); return; }
        if (!getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName())) {
            new AlertDialog.Builder(this).setTitle("Praca przy wygaszonym ekranie")
                .setMessage("Zezwól na pracę bez ograniczeń baterii. Po powrocie aplikacja sprawdzi ustawienie i dokończy włączanie ochrony.")
                .setPositiveButton("Ustaw", (d, w) -> {
                    // Set before leaving so onResume knows to check the battery exemption; reset
                    // to 0 if the settings screen cannot be opened.
                    waitingSettings = 2;
                    try { startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()))); }
                    catch (Exception ignored) { waitingSettings = 0; message("Otwórz ustawienia baterii aplikacji i zezwól na działanie bez ograniczeń."); }
                })
                .setNegativeButton("Anuluj", null).show();
            return;
        }
        new AlertDialog.Builder(this).setTitle("Aktywować ochronę?")
            .setMessage("Urządzenie będzie przesyłać pozycję i poziom baterii do serwisu Vigilo, również po restarcie. Dostęp ma wyłącznie obsługa. Przy aktywnej ochronie zapisywane są także zdarzenia SOS. Możesz wyłączyć ochronę w dowolnej chwili. Serwer zachowuje ostatnią otrzymaną pozycję; SOS przez 90 dni.")
            .setNegativeButton("Anuluj", null)
            .setPositiveButton("Aktywuj ochronę", (d, w) -> { State.setEnabled(this, true); State.status(this, "Ustalam pozycję…");
                try { startForegroundService(new Intent(this, ProtectionService.class)); }
                catch (Exception e) { State.setEnabled(this, false); message("Nie uruchomiono ochrony: " + e.getMessage()); }
                refresh(); }).show();
    }

    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // Codes 11, 12 and 13 belong to the activate() chain and code 20 to settingsSos; any other
        // code, including 21, only gets the generic notice.
        if (code != 11 && code != 12 && code != 13) {
            // Reopens the SOS dialog only when both SMS-related permissions were granted.
            if (code == 20 && permission(Manifest.permission.SEND_SMS) && permission(Manifest.permission.READ_PHONE_STATE)) { settingsSos(); return; }
            message("Ustawienia uprawnień zapisane. W razie odmowy możesz zmienić je w ustawieniach Androida."); return;
        }
        // Maps the request code back to the one permission that step needs: 11 fine location, 12
        // notifications, 13 background location.
        String required = code == 11 ? Manifest.permission.ACCESS_FINE_LOCATION : code == 12 ? Manifest.permission.POST_NOTIFICATIONS : Manifest.permission.ACCESS_BACKGROUND_LOCATION;
        if (permission(required)) activate();
        else new AlertDialog.Builder(this).setTitle("Ochrona pozostaje wyłączona")
            .setMessage(code == 13 ? "Brakuje zgody: Uprawnienia → Lokalizacja → Zawsze zezwalaj. Nie zmieniaj przełącznika wstrzymywania aktywności — to inne ustawienie." : "Nie przyznano wymaganego uprawnienia. W ustawieniach aplikacji otwórz Uprawnienia i zezwól na dokładną lokalizację oraz powiadomienia.")
            .setNegativeButton("Później", null)
            .setPositiveButton("Uprawnienia aplikacji", (d, w) -> { waitingSettings = 1; startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))); }).show();
    }
    /**
     * Saved so a pending settings check survives recreation while the user is in system settings.
     */
    @Override protected void onSaveInstanceState(Bundle saved) { saved.putInt("waitingSettings", waitingSettings); super.onSaveInstanceState(saved); }

    EditText input(LinearLayout parent, String hint, String value) {
        EditText edit = new EditText(this); edit.setHint(hint); edit.setText(value); edit.setSingleLine(true); parent.addView(edit); return edit;
    }
    LinearLayout dialogLayout() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(16), dp(8), dp(16), dp(8)); return layout; }
    /**
     * Refuses to run while protection is on, so url, token and device are not replaced under a
     * running service.
     */
    void configure() {
        if (State.enabled(this)) { message("Wyłącz ochronę przed zmianą konfiguracji serwisu."); return; }
        LinearLayout layout = dialogLayout();
        layout.addView(text("Wpisz jednorazowy kod od serwisu Vigilo. Konfiguracja nie włącza ochrony.", 16));
        String stored = State.s(this, "url");
        EditText url = input(layout, "Adres serwisu (HTTPS)", stored.isEmpty() ? "https://tiles.service.example/ochrona" : stored);
        EditText code = input(layout, "Kod od serwisu", "");
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Konfiguracja serwisu").setView(layout)
            .setNegativeButton("Anuluj", null).setPositiveButton("Połącz", null).create();
        // The Connect listener is installed on show, replacing the default one, so a validation or
        // network failure leaves the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Net.url validates the entered address, and its exception message is shown as is.
            String base; try { base = Net.url(url.getText().toString()); } catch (Exception e) { message(e.getMessage()); return; }
            String value = code.getText().toString().trim();
            // Disabled while the request runs to block duplicate enrollments; it is re-enabled
            // only on failure.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // Network work runs off the UI thread; every dialog and view change goes back through
            // runOnUiThread.
            new Thread(() -> { try {
                JSONObject result = Net.post(base, "/api/enroll", "", new JSONObject().put("code", value), this, null);
                String id = result.getString("id"), token = result.getString("token");
                // The response is accepted only if the id is "SC-" followed by 10 uppercase hex
                // digits and the token has at least 32 characters; anything else is reported as a
                // failure.
                if (!id.matches("SC-[A-F0-9]{10}") || token.length() < 32) throw new Exception("Niepoprawna odpowiedź serwera");
                // All three values are written in one edit with commit, so they are stored
                // together before success is shown.
                State.p(this).edit().putString("url", base).putString("token", token).putString("device", id).commit();
                runOnUiThread(() -> { dialog.dismiss(); refresh(); message("Urządzenie przypisane. Naciśnij „Włącz ochronę”, aby rozpocząć."); });
            } catch (Exception e) { runOnUiThread(() -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); message("Nie skonfigurowano: " + e.getMessage()); }); } }).start();
        }));
        dialog.show();
    }

    void senderSettings() {
        LinearLayout layout = dialogLayout();
        layout.addView(text("Dane osoby wzywającej pomoc. Pojawią się w SMS-ie, aby odbiorca wiedział, kto potrzebuje pomocy. Oba pola są opcjonalne.", 16));
        layout.addView(text("Imię i nazwisko", 16));
        EditText sender = input(layout, "np. Adam Przykładowy", State.s(this, "senderName"));
        sender.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Caps the name at 60 characters and the phone at 30.
        sender.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(60) });
        layout.addView(text("Telefon kontaktowy", 16));
        EditText phone = input(layout, "np. +48…", State.s(this, "senderPhone"));
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(30) });
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Moje dane do SMS").setView(scroll)
            .setNegativeButton("Anuluj", null).setPositiveButton("Zapisz", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Collapses each run of control or whitespace characters into one space: "Jan\n
            // Nowak" becomes "Jan Nowak".
            String name = sender.getText().toString().trim().replaceAll("[\\p{Cntrl}\\s]+", " ");
            String number = Policy.phone(phone.getText().toString().trim());
            // Policy.validContact decides on the normalized number; the message shown implies an
            // empty field is also accepted.
            if (!Policy.validContact(number)) { message("Podaj telefon z prefiksem kraju, np. +48…, albo pozostaw to pole puste."); return; }
            State.p(this).edit().putString("senderName", name).putString("senderPhone", number).commit();
            dialog.dismiss();
            message("Dane zapisane. Będą dołączane do kolejnych SMS-ów SOS.");
        }));
        dialog.show();
    }

    void settingsSos() {
        // Code 20 brings the user back here once both permissions are granted.
        if (!permission(Manifest.permission.SEND_SMS) || !permission(Manifest.permission.READ_PHONE_STATE)) {
            requestPermissions(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE}, 20); return;
        }
        LinearLayout layout = dialogLayout();
        layout.addView(text("Wpisz jeden numer z prefiksem kraju, np. +48… . Drugi numer jest opcjonalny. Wybierz SIM z usługą SMS. Koszt według operatora.", 16));
        EditText phone0 = input(layout, "Pierwszy numer (wymagany)", State.s(this, "phone0"));
        EditText phone1 = input(layout, "Drugi numer (opcjonalny)", State.s(this, "phone1"));
        phone0.setInputType(InputType.TYPE_CLASS_PHONE);
        phone1.setInputType(InputType.TYPE_CLASS_PHONE);
        List<SubscriptionInfo> subscriptions = null;
        // An error while listing subscriptions is treated the same as having no active SIM.
        try { subscriptions = getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoList(); } catch (Exception ignored) {}
        if (subscriptions == null || subscriptions.isEmpty()) { message("Brak aktywnej karty SIM. Włóż kartę z obsługą SMS i otwórz ustawienia ponownie."); return; }
        Spinner sim = new Spinner(this); ArrayList<String> names = new ArrayList<>(); int selected = 0;
        for (int i = 0; i < subscriptions.size(); i++) { SubscriptionInfo s = subscriptions.get(i);
            names.add("SIM " + (s.getSimSlotIndex() + 1) + " — " + s.getDisplayName());
            // Preselects the entry whose subscription id matches the stored one (default -1); if
            // none matches, the first SIM stays selected.
            if (s.getSubscriptionId() == State.p(this).getInt("sim", -1)) selected = i; }
        sim.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names)); sim.setSelection(selected); layout.addView(sim);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Ustawienia SOS").setView(layout).setNegativeButton("Anuluj", null).setPositiveButton("Zapisz", null).create();
        // A copy the lambda can capture, because subscriptions is reassigned inside the try and so
        // is not effectively final.
        List<SubscriptionInfo> subs = subscriptions;
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Strips spaces and hyphens: "+48 600-100-200" becomes "+48600100200".
            String number0 = phone0.getText().toString().replaceAll("[\\s-]", "");
            String number1 = phone1.getText().toString().replaceAll("[\\s-]", "");
            if (!Policy.validPhones(number0, number1)) {
                message("Wpisz poprawny pierwszy numer z prefiksem kraju. Drugi możesz zostawić pusty; jeśli go podasz, musi być poprawny i inny."); return;
            }
            // Stores the subscription id of the chosen SIM, not its position in the list, so the
            // selection still resolves correctly if the list order changes.
            State.p(this).edit().putString("phone0", number0).putString("phone1", number1).putInt("sim", subs.get(sim.getSelectedItemPosition()).getSubscriptionId()).commit();
            dialog.dismiss();
            // The optional location prompt uses code 21, which onRequestPermissionsResult answers
            // only with the generic notice.
            if (!permission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                    .setMessage("Zezwól na lokalizację, aby SOS mógł dołączyć pozycję. Nie włącza to ochrony ani wysyłania do serwera.")
                    .setPositiveButton("Zezwól", (di, which) -> requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 21))
                    .setNegativeButton("Później", null).show();
            }
        }));
        dialog.show();
    }
    void requestSos() {
        // SosStart.start returns null when SOS started, or an error text to show.
        String error = SosStart.start(this);
        if (error != null) message(error);
    }
    @Override protected void onResume() { super.onResume(); handler.post(refreshTask);
        // While enabled, each resume sends the service FOREGROUND_REFRESH; a failure to start it
        // is ignored.
        if (State.enabled(this)) try { startForegroundService(new Intent(this, ProtectionService.class).setAction("FOREGROUND_REFRESH")); } catch (Exception ignored) {}
        // The pending kind is cleared before checking, so the check and its follow-up run once per
        // return from settings.
        if (waitingSettings != 0) { int kind = waitingSettings; waitingSettings = 0;
            boolean granted = kind == 2 ? getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName()) : (permission(Manifest.permission.ACCESS_FINE_LOCATION) && permission(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
            // Activation is posted rather than called directly, and is skipped if the activity is
            // finishing or protection was turned on meanwhile.
            if (granted) handler.post(() -> { if (!isFinishing() && !State.enabled(this)) activate(); }); else message(kind == 2 ? "Nie zezwolono jeszcze na pracę bez ograniczeń baterii. Ochrona pozostaje wyłączona." : "Lokalizacja nadal nie ma zgody „Zawsze zezwalaj”. Wybierz Uprawnienia → Lokalizacja w ustawieniach aplikacji. Ochrona pozostaje wyłączona.");
        }
        // The extra is removed so the pin request runs once per launch intent; it is delayed 600
        // ms and skipped if the activity is finishing.
        if (getIntent().getBooleanExtra("pin_sos", false)) { getIntent().removeExtra("pin_sos"); handler.postDelayed(() -> { if (!isFinishing()) SosWidget.pin(this); }, 600); }
    }
    /**
     * Cancels any hold in progress so leaving the screen cannot complete an SOS, and stops the
     * refresh loop until the next resume.
     */
    @Override protected void onPause() { super.onPause(); holding = false; handler.removeCallbacks(holdTask); handler.removeCallbacks(refreshTask); if (sosButton != null) sosButton.setText("SOS\nPrzytrzymaj 2 sekundy"); }
}
