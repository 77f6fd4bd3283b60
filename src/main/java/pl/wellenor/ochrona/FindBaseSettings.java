/*
 * Stores the phone number allowed to trigger the remote alarm by SMS and how long the alarm
 * sounds, and gives that duration back in milliseconds. show builds the dialog, validates on Save
 * while keeping the dialog open on errors, commits both values, asks for RECEIVE_SMS if it is not
 * granted and then closes. durationMillis and the radio button ids share the 2–4 minute range.
 */
package pl.wellenor.ochrona;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class FindBaseSettings {
    public static long durationMillis(Context c){
        int m=c.getSharedPreferences("protection",Context.MODE_PRIVATE).getInt("remoteAlarmMinutes",3);
        // A stored value outside 2–4 falls back to 3 minutes, and so does a missing one through
        // the default; 5 therefore gives 180000 ms.
        if(m<2||m>4)m=3;
        return m*60_000L;
    }
    public static void show(Activity a){
        SharedPreferences p=a.getSharedPreferences("protection",Context.MODE_PRIVATE);
        LinearLayout l=new LinearLayout(a);l.setOrientation(LinearLayout.VERTICAL);l.setPadding(Math.round(16*a.getResources().getDisplayMetrics().density),Math.round(16*a.getResources().getDisplayMetrics().density),Math.round(16*a.getResources().getDisplayMetrics().density),Math.round(16*a.getResources().getDisplayMetrics().density));
        TextView t=new TextView(a);t.setText("SMS o treści ALARM z podanego numeru uruchomi sygnał i odpowiedź SMS z zapisaną pozycją bazy.");l.addView(t);
        EditText no=new EditText(a);no.setHint("Uprawniony numer, np. +48…");no.setInputType(InputType.TYPE_CLASS_PHONE);no.setSingleLine(true);no.setText(p.getString("remoteAlarmPhone",""));l.addView(no);
        TextView tv=new TextView(a);tv.setText("Czas sygnału alarmu");tv.setPadding(0,Math.round(16*a.getResources().getDisplayMetrics().density),0,0);l.addView(tv);
        // cur is always 2, 3 or 4 because durationMillis clamps it, so the check below always
        // matches one of the buttons.
        RadioGroup g=new RadioGroup(a);g.setOrientation(RadioGroup.HORIZONTAL);int cur=(int)(durationMillis(a)/60_000L);
        // Button ids are 3200 plus the minutes, 3202 to 3204, and the save handler subtracts 3200
        // to recover them.
        for(int m=2;m<=4;m++){RadioButton b=new RadioButton(a);b.setId(3200+m);b.setText(m+" min");g.addView(b,new RadioGroup.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));} g.check(3200+cur);l.addView(g);
        ScrollView s=new ScrollView(a);s.addView(l);
        AlertDialog d=new AlertDialog.Builder(a).setTitle("Ustawienia odnajdź bazę").setView(s).setNegativeButton("Anuluj",null).setPositiveButton("Zapisz",null).create();
        // The positive button's listener is replaced after show so a validation error can return
        // without the dialog closing.
        d.setOnShowListener(x->d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(c->{
            // The digits alone must number 9 to 15, and the whole text may hold only digits, plus,
            // spaces, parentheses and hyphens; "+48 600 700 800" has 11 digits and passes,
            // "600-70" has 5 and fails, and the typed text is saved as entered.
            String n=no.getText().toString().trim();String ok=n.replaceAll("[^0-9]","");
            if(ok.length()<9||ok.length()>15||!n.matches("[+0-9 ()-]+")){no.setError("Wpisz prawidłowy numer telefonu");return;}
            int min=g.getCheckedRadioButtonId()-3200;
            // commit writes synchronously and its result is checked, so a failed write keeps the
            // dialog open with a toast.
            if(!p.edit().putString("remoteAlarmPhone",n).putInt("remoteAlarmMinutes",min).commit()){Toast.makeText(a,"Nie udało się zapisać ustawień",Toast.LENGTH_LONG).show();return;}
            // The permission request does not wait for an answer; the settings are already saved
            // either way.
            if(a.checkSelfPermission(Manifest.permission.RECEIVE_SMS)!= PackageManager.PERMISSION_GRANTED)a.requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS},122);
            Toast.makeText(a,"Zapisano numer i czas alarmu: "+min+" min",Toast.LENGTH_LONG).show();d.dismiss();
        }));d.show();
    }
}
