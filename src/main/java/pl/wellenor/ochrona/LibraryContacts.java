/*
 * Shows a two-tile choice for a WaypointsActivity: add a new contact, or pick one saved in the
 * "point_contacts" string set of the "protection" preferences. Saved entries are sorted and shown
 * with "|" replaced by a dash. The raw array and the chosen index go back to pointContactChosen.
 */
package pl.wellenor.ochrona;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;

public final class LibraryContacts {
    public static void show(final WaypointsActivity a){ChoiceTiles.show(a,"Biblioteka numerów",new String[]{"Dodaj nowy kontakt","Kontakty"},(d,w)->{if(w==0)a.showNewPointRecipient(null);else contacts(a);});}
    /**
     * An empty set shows a message and returns instead of an empty list.
     */
    static void contacts(final WaypointsActivity a){SharedPreferences p=a.getSharedPreferences("protection",Context.MODE_PRIVATE);ArrayList<String>r=new ArrayList<>(p.getStringSet("point_contacts",Collections.emptySet()));Collections.sort(r);if(r.isEmpty()){new AlertDialog.Builder(a).setTitle("Kontakty").setMessage("Brak zapisanych kontaktów. Wybierz Dodaj nowy kontakt.").setPositiveButton("OK",null).show();return;}String[]raw=r.toArray(new String[0]),lab=new String[raw.length];for(int i=0;i<raw.length;i++)lab[i]=raw[i].replace("|"," — ");ChoiceTiles.show(a,"Kontakty",lab,(d,w)->a.pointContactChosen(raw,w));}
}
