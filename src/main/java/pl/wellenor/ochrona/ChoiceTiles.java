/*
 * Builds dialogs whose choices are full-width tile buttons in a scroll view, and uses them to
 * choose how a saved point is sent: to a typed number or to an entry from the stored contact set.
 * Each tile finds its dialog through its view tag, so a builder from items has to be shown through
 * showBuilt, which creates and shows the dialog and then tags every button in its content tree.
 */
package pl.wellenor.ochrona;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/** Lista wyboru z dużymi przyciskami-kafelkami w oknie dialogowym. */
public final class ChoiceTiles {
    public static AlertDialog.Builder items(AlertDialog.Builder b, CharSequence[] labels, DialogInterface.OnClickListener l){
        Context c=b.getContext();
        // dp is 12 density-independent pixels, used for padding, margins, corner radius and a
        // fifth of the minimum height; at density 2.0 it is 24 px, giving tiles at least 120 px
        // tall.
        int dp=Math.round(c.getResources().getDisplayMetrics().density*12);
        LinearLayout v=new LinearLayout(c); v.setOrientation(LinearLayout.VERTICAL); v.setPadding(dp,dp,dp,dp);
        ScrollView s=new ScrollView(c); s.addView(v);
        for(int i=0;i<labels.length;i++){
            Button x=new Button(c);
            String label=labels[i].toString();
            x.setText(label);
            x.setAllCaps(false);
            x.setTextSize(17);
            x.setTextColor(Color.WHITE);
            // Labels starting with "Usuń" get a red tile, all others teal.
            GradientDrawable g=new GradientDrawable(); g.setColor(label.startsWith("Usuń")?0xFFB63845:0xFF008B99); g.setCornerRadius(dp);
            // The theme tint is cleared so the rounded colour shows, with a translucent white
            // ripple on top.
            x.setBackgroundTintList(null); x.setBackground(new RippleDrawable(ColorStateList.valueOf(0x55FFFFFF),g,null));
            x.setPadding(dp,dp,dp,dp);
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            p.bottomMargin=dp; x.setMinHeight(dp*5); v.addView(x,p);
            final int w=i;
            // The dialog is read from the tag at click time because it does not exist yet while
            // the tiles are built; it is dismissed before the listener runs with the tile's index.
            x.setOnClickListener(view->{ AlertDialog d=(AlertDialog)x.getTag(); d.dismiss(); l.onClick(d,w); });
        }
        return b.setView(s);
    }
    public static void show(Activity a,String title,String[] items,DialogInterface.OnClickListener l){
        showBuilt(items(new AlertDialog.Builder(a).setTitle(title).setNegativeButton("Anuluj",null),items,l));
    }
    public static AlertDialog showBuilt(AlertDialog.Builder b){
        // Tagging runs after show, so every tile and also the dialog's own buttons carry this
        // dialog as their tag.
        AlertDialog d=b.create(); d.show(); tag(d.findViewById(android.R.id.content),d); return d;
    }
    /**
     * Walks the view tree depth-first and sets the tag on each Button it reaches.
     */
    static void tag(View v,AlertDialog d){ if(v instanceof Button)v.setTag(d); if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v; for(int i=0;i<g.getChildCount();i++)tag(g.getChildAt(i),d);}}
    public static void send(WaypointsActivity a, JSONObject point){
        show(a,"Wyślij do",new String[]{"Na numer","Z kontaktów"},(d,w)->{
            // Index 0 is "Na numer"; any other index opens the contact list.
            if(w==0)a.showNewPointRecipient(point); else contacts(a,point);
        });
    }
    static void contacts(WaypointsActivity a, JSONObject point){
        // The stored set is copied and sorted so labels appear alphabetically and their indices
        // line up with the raw array passed on.
        ArrayList<String> entries=new ArrayList<>(a.getSharedPreferences("protection",Context.MODE_PRIVATE).getStringSet("point_contacts",Collections.emptySet()));
        Collections.sort(entries);
        if(entries.isEmpty()){new AlertDialog.Builder(a).setTitle("Kontakty").setMessage("Biblioteka numerów jest pusta.").setPositiveButton("OK",null).show();return;}
        String[] raw=entries.toArray(new String[0]), labels=new String[raw.length];
        // Each "|" is shown as a dash; the unmodified raw entries and the chosen index go to
        // pointRecipientChosen.
        for(int i=0;i<raw.length;i++)labels[i]=raw[i].replace("|"," — ");
        show(a,"Kontakty",labels,(d,w)->a.pointRecipientChosen(point,raw,w));
    }
}
