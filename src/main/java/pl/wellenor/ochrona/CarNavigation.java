/*
 * Looks through the saved points JSON in the "protection" preferences for the most recently
 * created point in the "Samochód" category and shows it on the map. If there is none, it asks
 * whether to save the car at the current GPS position, and unreadable JSON produces a toast
 * instead.
 */
package pl.wellenor.ochrona;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CarNavigation {
    public static void open(WaypointsActivity a) {
        SharedPreferences p=a.getSharedPreferences("protection",Context.MODE_PRIVATE);
        try{
            JSONArray all=new JSONArray(p.getString("waypoints_v1","[]"));
            // when starts at Long.MIN_VALUE and the test is >=, so a missing created counts as 0
            // and ties go to the later array entry; created 5 at index 0 and 5 at index 2 selects
            // index 2.
            JSONObject car=null; long when=Long.MIN_VALUE;
            for(int i=0;i<all.length();i++){
                JSONObject o=all.optJSONObject(i);
                if(o!=null&&"Samochód".equals(o.optString("category"))){
                    long cr=o.optLong("created",0);
                    if(car==null||cr>=when){car=o;when=cr;}
                }
            }
            if(car!=null){a.showMap(car);return;}
            new AlertDialog.Builder(a).setTitle("Brak zapisanej pozycji samochodu")
                    .setMessage("Czy zapisać samochód w Twojej aktualnej pozycji GPS?")
                    .setPositiveButton("Zapisz samochód",(d,w)->a.saveDialog(true)).setNegativeButton("Anuluj",null).show();
        }catch(JSONException e){Toast.makeText(a,"Nie udało się odczytać zapisanych punktów",Toast.LENGTH_LONG).show();}
    }
}
