/*
 * Runs a home screen over the wallpaper with seven app shortcut slots, a large SOS button, a
 * status line and a menu button, all placed as fractions of the root size. SOS starts either when
 * a touch or Enter/D-pad-centre key is held for one second, which needs HoldGate and a delayed
 * runnable to agree, or when a confirmation dialog is accepted. Both routes go through
 * SosStart.start. On success, startSend stores a baseline taken from the shared "protection"
 * preferences. While the activity is resumed, a 400 ms poll re-derives the button colour and
 * status text by comparing that baseline with per-recipient SMS result JSON in the same
 * preferences.
 */
package pl.wellenor.ochrona;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class HomeActivity extends Activity {
    /**
     * Seven icons match the seven slot indices used by layout, defaultIntent and the "slot"+i
     * keys. The resumed flag gates both the SOS trigger and the poll loop.
     */
    private final Handler handler=new Handler(Looper.getMainLooper()); private final HoldGate hold=new HoldGate(); private SharedPreferences prefs,state; private FrameLayout root; private final ImageView[] icons=new ImageView[7]; private TextView sos,status; private boolean resumed;
    /**
     * Converts dp to pixels with the screen density. For example, dp(20) at density 2.0 gives 40.
     */
    private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
    /**
     * Two preference files are used: "sos_home28" holds this screen's own slots and SOS baseline,
     * and "protection" is read for SOS and SMS state. A long press on empty background opens the
     * same menu as the menu button.
     */
    @Override protected void onCreate(Bundle b){super.onCreate(b);getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));getWindow().setStatusBarColor(0x22000000);getWindow().setNavigationBarColor(0x22000000);getWindow().getDecorView().setSystemUiVisibility(0);prefs=getSharedPreferences("sos_home28",MODE_PRIVATE);state=getSharedPreferences("protection",MODE_PRIVATE);root=new FrameLayout(this);root.setBackgroundColor(Color.TRANSPARENT);setContentView(root);root.setOnLongClickListener(v->{menu();return true;});
       // Each listener captures its own copy of the index. A click launches the slot and a long
       // press reassigns it.
       for(int i=0;i<7;i++){ImageView im=new ImageView(this);im.setScaleType(ImageView.ScaleType.FIT_CENTER);im.setPadding(dp(2),dp(2),dp(2),dp(2));icons[i]=im;root.addView(im);int x=i;im.setOnClickListener(v->openSlot(x));im.setOnLongClickListener(v->{chooseApp(x);return true;});}
       sos=new TextView(this);sos.setText("SOS");sos.setGravity(Gravity.CENTER);sos.setTextColor(Color.WHITE);sos.setTypeface(Typeface.DEFAULT,Typeface.BOLD);sos.setTextSize(48);sos.setFocusable(true);sos.setContentDescription("SOS. Przytrzymaj jedną sekundę, aby wysłać wezwanie pomocy.");root.addView(sos);sos.setOnTouchListener((v,e)->{
               switch(e.getActionMasked()){
                       // Each new press restarts the one-second countdown.
                       case MotionEvent.ACTION_DOWN:beginHold();return true;
                       case MotionEvent.ACTION_UP:
                       case MotionEvent.ACTION_CANCEL:cancelHold();return true;
                       // Sliding the finger outside the button's bounds aborts the hold, so a
                       // slipping touch does not send.
                       case MotionEvent.ACTION_MOVE:if(e.getX()<0||e.getX()>v.getWidth()||e.getY()<0||e.getY()>v.getHeight())cancelHold();return true;
                       // A second finger cancels the hold.
                       case MotionEvent.ACTION_POINTER_DOWN:cancelHold();return true;
                       default:return true;
               }
       });sos.setOnKeyListener((v,k,e)->{
               // Other keys return false so they keep their normal handling.
               if(k!=KeyEvent.KEYCODE_ENTER&&k!=KeyEvent.KEYCODE_DPAD_CENTER)return false;
               // Requiring repeatCount 0 stops key auto-repeat from restarting the countdown while
               // the key is held.
               if(e.getAction()==KeyEvent.ACTION_DOWN&&e.getRepeatCount()==0)beginHold();
               else if(e.getAction()==KeyEvent.ACTION_UP)cancelHold();
               return true;
       });sos.setOnClickListener(v->new AlertDialog.Builder(this).setMessage("Wysłać SOS do zapisanych numerów?").setNegativeButton("Anuluj",null).setPositiveButton("Wyślij SOS",(d,i)->startSend()).show());
       status=new TextView(this);status.setGravity(Gravity.CENTER);status.setTextColor(Color.WHITE);status.setTextSize(12);status.setShadowLayer(3,0,1,Color.BLACK);root.addView(status);
       TextView menu=new TextView(this);menu.setText("⋮");menu.setTextColor(Color.WHITE);menu.setTextSize(28);menu.setGravity(Gravity.CENTER);menu.setContentDescription("Menu pulpitu i wszystkie aplikacje");menu.setBackgroundColor(0x44000000);root.addView(menu);menu.setOnClickListener(v->menu());
       // Layout is redone only when the root size actually changes. The posted call runs after the
       // first pass, when the width and height are known.
       root.addOnLayoutChangeListener((v,l,t,r,b2,ol,ot,orr,ob)->{if(r-l!=orr-ol||b2-t!=ob-ot)layout(menu);});root.post(()->layout(menu));refreshIcons();updateStatus();}
    /**
     * x and y are fractions of the root size, turned into margins. For example, x .28 on a 1080 px
     * wide root gives leftMargin 302.
     */
    private void place(View v,float x,float y,int w,int h){FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(w,h);lp.leftMargin=Math.round(root.getWidth()*x);lp.topMargin=Math.round(root.getHeight()*y);v.setLayoutParams(lp);}
    /**
     * Skips layout while the root has no size, because every fraction would give 0. The icon side
     * is the smaller of 14.5% of the width and 11.5% of the height: on 1080×2160 that is min(157,
     * 248) = 157 px.
     */
    private void layout(View menu){int W=root.getWidth(),H=root.getHeight();if(W==0||H==0)return;int icon=Math.min(Math.round(W*.145f),Math.round(H*.115f));float[][]p={{.07f,.41f},{.07f,.59f},{.79f,.59f},{.07f,.83f},{.30f,.83f},{.53f,.83f},{.76f,.83f}};for(int i=0;i<7;i++)place(icons[i],p[i][0],p[i][1],icon,icon);place(sos,.28f,.59f,Math.round(W*.43f),Math.round(H*.16f));place(status,.08f,.755f,Math.round(W*.84f),Math.round(H*.065f));place(menu,.87f,.35f,Math.max(dp(40),Math.round(W*.10f)),dp(40));}
    /**
     * Cancelling first ensures a repeated down event never leaves two pending triggers.
     */
    private void beginHold(){cancelHold();hold.down(SystemClock.uptimeMillis());handler.postDelayed(trigger,1000);}
    private void cancelHold(){hold.cancel();handler.removeCallbacks(trigger);}
    /**
     * Fires only if the screen is still resumed and focused and HoldGate confirms the elapsed hold
     * time.
     */
    private final Runnable trigger=()->{if(resumed&&hasWindowFocus()&&hold.fire(SystemClock.uptimeMillis()))startSend();};
    /**
     * On an error string, the method only shows a toast. On success, it records the current
     * "sosRequested" and "lastSos" values as a baseline so that updateStatus can tell a new event
     * from an old one. It also clears the blue-flash start time and stores the recipient count: 1
     * when "phone1" is empty, otherwise 2.
     */
    private void startSend(){String err=SosStart.start(this);if(err!=null){Toast.makeText(this,err,Toast.LENGTH_LONG).show();return;}prefs.edit().putLong("request",state.getLong("sosRequested",0)).putString("previousEvent",state.getString("lastSos","")).putLong("blueSince",0).putInt("recipients",state.getString("phone1","").isEmpty()?1:2).apply();sos.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);updateStatus();}
    // States: ready, pending, sent, error, unknown; the button turns blue for 8 s after "sent"
    private void updateStatus(){long req=prefs.getLong("request",0),now=System.currentTimeMillis();String st;if(req>0&&req==state.getLong("sosRequested",0)){try{String id=state.getString("lastSos","");boolean ok=!id.isEmpty()&&!id.equals(prefs.getString("previousEvent",""));st="pending";if(ok){for(int i=0;i<prefs.getInt("recipients",1);i++){JSONObject o=new JSONObject(state.getString("sms_"+id+"_"+i,"{}"));if(o.has("error")){st="error";ok=false;break;}int total=o.optInt("total",0);JSONObject r=o.optJSONObject("results");if(total<=0||o.optLong("started",0)<req)ok=false;for(int k=0;k<total;k++){String s=""+k;if(r!=null&&r.has(s)){if(r.optInt(s,0)!=-1){ok=false;st="error";}}else ok=false;}}}if(ok)st="sent";}catch(Exception ignored){st="unknown";}if(st.equals("pending")&&now-req>180000)st="unknown";}else st="ready";long blue=prefs.getLong("blueSince",0);if(st.equals("sent")&&blue==0)prefs.edit().putLong("blueSince",blue=now).apply();boolean flash=st.equals("sent")&&now>=blue&&now-blue<8000;GradientDrawable bg=new GradientDrawable();bg.setColor(flash?0xFF0879D9:0xFFDF142B);bg.setCornerRadius(dp(20));sos.setBackground(bg);status.setText(flash?"SMS wysłano do sieci":st.equals("pending")?"Ustalanie pozycji / wysyłanie SMS…":st.equals("error")?"Błąd SMS — sprawdź szczegóły w aplikacji":st.equals("unknown")?"Brak potwierdzenia wysłania SMS":"Przytrzymaj SOS przez 1 sekundę");}
    /**
     * removeCallbacks before post keeps a single poll loop across repeated resumes, and the loop
     * stops itself once resumed is false. Losing focus or pausing cancels any hold. Back only
     * cancels a hold, so it never leaves this screen.
     */
    @Override protected void onResume(){super.onResume();resumed=true;refreshIcons();handler.removeCallbacks(poll);handler.post(poll);}@Override protected void onPause(){resumed=false;cancelHold();handler.removeCallbacks(poll);super.onPause();}@Override public void onWindowFocusChanged(boolean f){super.onWindowFocusChanged(f);if(!f)cancelHold();}@Override public void onBackPressed(){cancelHold();}private final Runnable poll=new Runnable(){public void run(){if(resumed){updateStatus();handler.postDelayed(this,400);}}};
    /**
     * Lists launcher activities sorted by label, ignoring case.
     */
    private List<ResolveInfo> apps(){List<ResolveInfo>a=getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),0);a.sort((x,y)->x.loadLabel(getPackageManager()).toString().compareToIgnoreCase(y.loadLabel(getPackageManager()).toString()));return a;}
    /**
     * Slots 0, 1, 3, 4 and 5 have fixed intents, and slot 0 yields null when that package has no
     * launch intent. Slot 2 searches for "map"/"mapy", and any other index searches the
     * remote-help hint words. The search checks the lower-cased package name plus label and
     * returns the first match in label order, or null when nothing matches.
     */
    private Intent defaultIntent(int i){if(i==0)return getPackageManager().getLaunchIntentForPackage("com.kyf.bigdevice");if(i==1)return new Intent().setClassName(this,"pl.wellenor.ochrona.MainActivity");if(i==3)return new Intent(Intent.ACTION_DIAL);if(i==4)return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MESSAGING);if(i==5)return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER);String[]hint=i==2?new String[]{"map","mapy"}:new String[]{"zdal","remote","pomoc"};for(ResolveInfo r:apps()){String l=(r.activityInfo.packageName+" "+r.loadLabel(getPackageManager())).toLowerCase(Locale.ROOT);for(String h:hint)if(l.contains(h))return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName(r.activityInfo.packageName,r.activityInfo.name));}return null;}
    /**
     * A saved flattened component name takes priority. An empty or unparsable value yields null
     * and falls back to the default.
     */
    private Intent slotIntent(int i){ComponentName c=ComponentName.unflattenFromString(prefs.getString("slot"+i,""));return c==null?defaultIntent(i):new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(c);}
    /**
     * Resolution is tried first with MATCH_DEFAULT_ONLY and then with no flags. A null intent, no
     * match or any exception shows the generic add icon with a choose-app description.
     */
    private void refreshIcons(){if(root==null)return;for(int i=0;i<7;i++){ImageView im=icons[i];Intent in=slotIntent(i);try{ResolveInfo r=in==null?null:getPackageManager().resolveActivity(in,PackageManager.MATCH_DEFAULT_ONLY);if(r==null&&in!=null)r=getPackageManager().resolveActivity(in,0);if(r!=null){im.setImageDrawable(r.loadIcon(getPackageManager()));im.setContentDescription(r.loadLabel(getPackageManager())+". Przytrzymaj, aby zmienić skrót.");continue;}}catch(Exception ignored){}im.setImageResource(android.R.drawable.ic_input_add);im.setContentDescription("Wybierz aplikację dla skrótu");}}
    /**
     * A slot with no intent, or one whose launch throws, opens the app chooser instead.
     */
    private void openSlot(int i){Intent in=slotIntent(i);if(in==null)chooseApp(i);else try{startActivity(in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));}catch(Exception e){chooseApp(i);}}
    /**
     * A negative slot means the menu's "all apps" list, which only launches the pick. A slot of 0
     * or more saves the flattened component under "slot"+slot and redraws the icons.
     */
    private void chooseApp(int slot){List<ResolveInfo>a=apps();String[]l=new String[a.size()];for(int i=0;i<l.length;i++){ResolveInfo r=a.get(i);l[i]=r.loadLabel(getPackageManager())+"\n"+r.activityInfo.packageName;}new AlertDialog.Builder(this).setTitle(slot<0?"Wszystkie aplikacje":"Wybierz program dla ikony").setItems(l,(d,w)->{ResolveInfo r=a.get(w);ComponentName c=new ComponentName(r.activityInfo.packageName,r.activityInfo.name);if(slot<0)try{startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(c));}catch(Exception e){Toast.makeText(this,"Nie można otworzyć aplikacji",Toast.LENGTH_SHORT).show();}else{prefs.edit().putString("slot"+slot,c.flattenToString()).apply();refreshIcons();}}).setNegativeButton("Zamknij",null).show();}
    /**
     * Item indices map 0 to the app list, 1 to protection settings, 2 to home-app settings and 3
     * to Android settings. Any launch failure shows a toast pointing to the restore script.
     */
    private void menu(){new AlertDialog.Builder(this).setTitle("Pulpit WelleNor · 0.2.28").setItems(new String[]{"Wszystkie aplikacje","Ochrona i SOS — ustawienia","Wybierz domyślny pulpit / wróć do starego","Ustawienia Androida"},(d,w)->{try{if(w==0)chooseApp(-1);else if(w==1)startActivity(new Intent().setClassName(this,"pl.wellenor.ochrona.MainActivity"));else startActivity(new Intent(w==2?Settings.ACTION_HOME_SETTINGS:Settings.ACTION_SETTINGS));}catch(Exception e){Toast.makeText(this,"Użyj skryptu PRZYWROC_POPRZEDNI_PULPIT z paczki USB",Toast.LENGTH_LONG).show();}}).setNegativeButton("Zamknij",null).show();}
}
