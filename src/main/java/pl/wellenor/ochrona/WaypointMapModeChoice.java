/*
 * Handles the guidance choice: index 0 (compass) starts navigation by point id, and any other
 * index shows the map for the point object. The branch must match the item order in
 * WaypointMapMode.
 */
package pl.wellenor.ochrona;

import android.content.DialogInterface;

import org.json.JSONObject;

/** Obsługuje wybór KOMPAS lub MAPA w oknie trybu prowadzenia. */
public final class WaypointMapModeChoice implements DialogInterface.OnClickListener {
    private final WaypointsActivity activity; private final String id; private final JSONObject point;
    public WaypointMapModeChoice(WaypointsActivity activity, String id, JSONObject point) { this.activity = activity; this.id = id; this.point = point; }
    @Override public void onClick(DialogInterface dialog, int which) { if (which == 0) activity.startNavigation(id); else activity.showMap(point); }
}
