/*
 * Builds a scrolling settings screen in code for the home-screen SOS overlay button. It has
 * guidance text, a link to accessibility settings, an on/off switch, two position sliders, a
 * shortcut-pin button and a button that shows the home screen. Each change is written to
 * OverlayStatus.prefs and followed by SosOverlayService.update(), so the running service can pick
 * it up. onResume shows whether SosOverlayService.instance is set, which refreshes the text after
 * the user returns from accessibility settings.
 */
package pl.wellenor.ochrona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class OverlaySettingsActivity extends Activity {
  private TextView state;
  /**
   * Padding is 16 dp converted to pixels by screen density, for example 44 px at density 2.75.
   */
  @Override protected void onCreate(Bundle s){super.onCreate(s);LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);int p=(int)(16*getResources().getDisplayMetrics().density);l.setPadding(p,p,p,p);ScrollView scroll=new ScrollView(this);scroll.addView(l);setContentView(scroll);
    TextView h=new TextView(this);h.setText("PRZYCISK SOS NA PULPICIE");h.setTextSize(22);l.addView(h);
    TextView text=new TextView(this);text.setText("Ikony i tapetę nadal obsługuje Android. Usuń z pulpitu stary widżet SOS, aby nie mieć dwóch przycisków.\n\nWłącz usługę „Przycisk SOS Vigilo” w Dostępności. Rozpoznaje ona okno pulpitu, aby pokazywać przycisk i ukrywać go po otwarciu aplikacji. Nie odczytuje treści ekranu.\n");text.setTextSize(16);l.addView(text);
    state=new TextView(this);l.addView(state);Button acc=new Button(this);acc.setText("WŁĄCZ W DOSTĘPNOŚCI");l.addView(acc);acc.setOnClickListener(v->startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
    // "enabled" counts as true when it has never been stored.
    Switch sw=new Switch(this);sw.setText("Pokazuj przycisk SOS");sw.setChecked(OverlayStatus.prefs(this).getBoolean("enabled",true));l.addView(sw);sw.setOnCheckedChangeListener((b,on)->{OverlayStatus.prefs(this).edit().putBoolean("enabled",on).apply();SosOverlayService.update();});
    // Positions are stored as 0..100 under keys "x" and "y", defaulting to 50 and 66.
    slider(l,"Położenie lewo / prawo","x",50);slider(l,"Położenie góra / dół","y",66);
    Button pin=new Button(this);pin.setText("DODAJ IKONĘ SOS TARCZA");l.addView(pin);pin.setOnClickListener(v->SosShortcut.pin(this));
    Button home=new Button(this);home.setText("POKAŻ PULPIT");l.addView(home);home.setOnClickListener(v->startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
    TextView h2=new TextView(this);h2.setText("Przycisk: przytrzymanie 1 s wysyła SOS. Niebieski kolor przez 8 s oznacza wysłanie do sieci, nie potwierdzenie odbioru.\n\nAby przesunąć ikonę spod SOS, wyłącz na chwilę „Pokazuj przycisk SOS”. Do tych ustawień wrócisz przez kafelek „SOS na pulpit” w aplikacji Ochrona i SOS.");l.addView(h2);
  }
  /**
   * The label follows every progress change, but prefs are written and the service updated only
   * for user-made changes; the initial setProgress runs before the listener is attached.
   */
  private void slider(LinearLayout root,String label,String key,int def){TextView t=new TextView(this);root.addView(t);SeekBar s=new SeekBar(this);s.setMax(100);s.setProgress(OverlayStatus.prefs(this).getInt(key,def));t.setText(label+": "+s.getProgress()+"%");root.addView(s);s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar b,int p,boolean u){t.setText(label+": "+p+"%");if(u){OverlayStatus.prefs(OverlaySettingsActivity.this).edit().putInt(key,p).apply();SosOverlayService.update();}}public void onStartTrackingTouch(SeekBar b){}public void onStopTrackingTouch(SeekBar b){}});}
  /**
   * Runs on every return to the screen, so the text reflects whether the service has connected.
   */
  @Override protected void onResume(){super.onResume();state.setText(SosOverlayService.instance==null?"Usługa nie jest jeszcze połączona. Włącz ją poniżej.":"Usługa włączona. Naciśnij POKAŻ PULPIT.");}
}
