/*
 * SOS screen that starts sending when the SOS button is held for two seconds. On touch-down, the
 * touch listener starts tick on the main handler, which checks every 100 ms. Lifting, cancelling,
 * moving outside the button, pausing or destroying calls reset, which stops the hold. send calls
 * SosStart.start, then shows a returned message or opens MainActivity.
 */
package pl.wellenor.ochrona;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SosActivity extends Activity {
    Button sos; TextView info; final Handler h = new Handler(Looper.getMainLooper());
    long since;
    /**
     * Adds 0.5 before truncating, so positive values are rounded to the nearest pixel.
     */
    int dp(int v){return (int)(v * getResources().getDisplayMetrics().density + .5f);}
    public void onCreate(Bundle b){
        super.onCreate(b);
        getWindow().setStatusBarColor(Color.rgb(180,0,14));
        LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL);
        r.setGravity(Gravity.CENTER); r.setPadding(dp(20),dp(16),dp(20),dp(16));
        r.setBackgroundColor(Color.rgb(248,244,241)); setContentView(r);
        TextView t=new TextView(this); t.setText("System Pomocy Tarcza");
        t.setTextSize(21); t.setGravity(Gravity.CENTER); t.setTextColor(Color.BLACK); r.addView(t,
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(64)));
        sos=new Button(this); sos.setText("SOS"); sos.setTextColor(Color.WHITE);
        sos.setTextSize(64); sos.setTypeface(null,android.graphics.Typeface.BOLD);
        sos.setBackgroundResource(R.drawable.sos_red); r.addView(sos,
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        info=new TextView(this); info.setTextColor(Color.BLACK); info.setTextSize(18);
        info.setGravity(Gravity.CENTER); r.addView(info,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(76)));
        Button c=new Button(this); c.setText("Anuluj — wróć do pulpitu");
        c.setOnClickListener(v->finish()); r.addView(c,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(56)));
        sos.setOnTouchListener((v,e)->{switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:
            down=true;since=SystemClock.elapsedRealtime();h.post(tick);return true;case MotionEvent.ACTION_MOVE:
            if(e.getX()<0||e.getY()<0||e.getX()>v.getWidth()||e.getY()>v.getHeight())reset(); return true;
            case MotionEvent.ACTION_UP:case MotionEvent.ACTION_CANCEL:reset();return true;}return false;});
        sos.setOnClickListener(v->new AlertDialog.Builder(this).setMessage("Wysłać SMS SOS na zapisane numery?")
            .setNegativeButton("Anuluj",null).setPositiveButton("Wyślij SOS",(d,w)->send()).show());
        reset();
    }
    boolean down; final Runnable tick=new Runnable(){public void run(){
        if(!down)return; long d=SystemClock.elapsedRealtime()-since;
        // reset runs before send so that tick stops and a single hold cannot send twice.
        if(Policy.holdComplete(down,d)){reset();send();}
        else {info.setText("Trzymaj… "+((2000-d+999)/1000));h.postDelayed(this,100);}}};
    void reset(){down=false;h.removeCallbacks(tick);if(info!=null)info.setText("Przytrzymaj SOS przez 2 sekundy, aby wysłać wezwanie.");}
    /**
     * A non-null message from SosStart.start is shown with a choice to open the app. A null result
     * goes straight to MainActivity.
     */
    void send(){String m=SosStart.start(this);if(m!=null){new AlertDialog.Builder(this).setMessage(m)
        .setPositiveButton("Otwórz aplikację",(d,w)->openApp()).setNegativeButton("Wróć",null).show();return;}
        openApp();}
    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and clears the activities above
     * it, then this screen closes.
     */
    void openApp(){startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP));finish();}
    /**
     * Resetting on pause keeps a hold from completing while the screen is not in front.
     */
    protected void onPause(){reset();super.onPause();} protected void onDestroy(){reset();super.onDestroy();}
}
