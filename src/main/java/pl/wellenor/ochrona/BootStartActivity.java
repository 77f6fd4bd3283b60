/*
 * Short-lived, undimmed activity opened after boot: on resume it cancels the fallback alarm, then
 * after 300 ms starts the protection service in the foreground if protection is still enabled, and
 * finishes itself 500 ms later.
 */
package pl.wellenor.ochrona;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class BootStartActivity extends Activity {
    private final Handler h=new Handler(Looper.getMainLooper());
    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        getWindow().setDimAmount(0f);
    }
    @Override protected void onResume(){
        super.onResume();
        ((AlarmManager)getSystemService(ALARM_SERVICE)).cancel(BootReceiver.activityAlarm(this));
        h.postDelayed(()->{
            if(State.enabled(this))try{
                startForegroundService(new Intent(this,ProtectionService.class).setAction("FOREGROUND_BOOT"));
            }catch(Exception e){
                State.status(this,"Otwórz aplikację, aby wznowić lokalizację: "+e.getMessage());
            }
            h.postDelayed(this::finish,500);
        },300);
    }
    /**
     * Drops the pending start and finish callbacks so they never run after the activity is
     * destroyed.
     */
    @Override protected void onDestroy(){h.removeCallbacksAndMessages(null);super.onDestroy();}
}
