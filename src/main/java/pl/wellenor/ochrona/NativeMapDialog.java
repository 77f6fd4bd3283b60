/*
 * Builds a dialog around a NativeMapView centred on the "lat"/"lon" values of the given JSON. Zoom
 * buttons sit above the map, and a status text view below it is handed to the map through
 * setStatusView. The map is returned so the caller can keep working with it after show, and
 * dismissing the dialog sets the map to GONE.
 */
package pl.wellenor.ochrona;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class NativeMapDialog {
    /**
     * A private constructor prevents instances, so only the static helpers are used.
     */
    private NativeMapDialog(){}

    private static int dp(Activity a,int value){
        return Math.round(value*a.getResources().getDisplayMetrics().density);
    }

    private static Button button(Activity a,String label,int color){
        Button b=new Button(a);
        b.setText(label);
        b.setTextColor(Color.WHITE);
        b.setTextSize(14);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setBackgroundColor(color);
        // Zero width with weight 1 makes the two buttons share the zoom row equally.
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(a,52),1);
        p.setMargins(dp(a,2),dp(a,2),dp(a,2),dp(a,2));
        b.setLayoutParams(p);
        return b;
    }

    public static NativeMapView show(final Activity a,JSONObject d){
        // org.json optDouble returns NaN when a key is absent, so missing coordinates reach the
        // map as NaN.
        final NativeMapView map=new NativeMapView(a,d.optDouble("lat"),d.optDouble("lon"));
        LinearLayout content=new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(a,4),dp(a,2),dp(a,4),0);
        LinearLayout zoom=new LinearLayout(a);
        zoom.setOrientation(LinearLayout.HORIZONTAL);
        Button in=button(a,"+ POWIĘKSZ",Color.rgb(20,112,195));
        Button out=button(a,"− POMNIEJSZ",Color.rgb(75,75,75));
        zoom.addView(in);
        zoom.addView(out);
        content.addView(zoom);

        // The map gets a fixed 430 dp height inside the dialog, with full width.
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(a,430));
        content.addView(map,p);

        TextView status=new TextView(a);
        status.setTextSize(14);
        status.setTextColor(Color.rgb(25,25,25));
        status.setPadding(dp(a,8),dp(a,6),dp(a,8),dp(a,6));
        content.addView(status,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(a,54)));
        map.setStatusView(status);

        in.setOnClickListener(new View.OnClickListener(){public void onClick(View v){map.zoomIn();}});
        out.setOnClickListener(new View.OnClickListener(){public void onClick(View v){map.zoomOut();}});

        // The title falls back to a default heading when the JSON has no "name".
        AlertDialog dialog=new AlertDialog.Builder(a)
                .setTitle(d.optString("name","PROWADZENIE NA MAPIE"))
                .setView(content)
                .setNegativeButton("ZAMKNIJ",null)
                .create();
        // Dismissing through the close button or otherwise hides the map view that the caller
        // still holds a reference to.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            public void onDismiss(DialogInterface d){map.setVisibility(View.GONE);}
        });
        dialog.show();
        return map;
    }
}
