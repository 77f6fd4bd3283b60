/*
 * On click, reads all saved points from WaypointStore and shows a short message if none exist.
 * Otherwise it lists each point as a tile with a count in the title. The same points array goes to
 * WaypointListChoice so a tapped row index maps straight back to a point.
 */
package pl.wellenor.ochrona;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Buduje listę zapisanych punktów i otwiera menu wybranego punktu. */
public final class WaypointListButton implements View.OnClickListener {
    private final WaypointsActivity activity;
    public WaypointListButton(WaypointsActivity activity) { this.activity = activity; }

    @Override public void onClick(View view) {
        JSONArray points = WaypointStore.all(activity);
        int count = points.length();
        if (count == 0) {
            Toast.makeText(activity, "Nie zapisano jeszcze żadnego punktu.", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            JSONObject point = points.optJSONObject(i);
            // Each row shows the name with the category on a second line; optString yields an
            // empty string for a missing key.
            items[i] = point.optString("name") + "\n" + point.optString("category");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("ZAPISANE PUNKTY (" + count + ")");
        // The array passed here must be the one the rows were built from, or indices would point
        // at different points.
        ChoiceTiles.items(builder, items, new WaypointListChoice(activity, points));
        builder.setNegativeButton("ZAMKNIJ", null);
        ChoiceTiles.showBuilt(builder);
    }
}
