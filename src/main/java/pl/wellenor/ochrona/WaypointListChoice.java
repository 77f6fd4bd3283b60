/*
 * Maps the tapped row index back into the points array and opens the menu for that point's id; an
 * index with no JSON object there does nothing.
 */
package pl.wellenor.ochrona;

import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/** Otwiera menu punktu wybranego z listy. */
public final class WaypointListChoice implements DialogInterface.OnClickListener {
    private final WaypointsActivity activity; private final JSONArray points;
    public WaypointListChoice(WaypointsActivity activity, JSONArray points) { this.activity = activity; this.points = points; }
    @Override public void onClick(DialogInterface dialog, int which) {
        JSONObject point = points.optJSONObject(which);
        if (point != null) activity.pointMenu(point.optString("id"));
    }
}
