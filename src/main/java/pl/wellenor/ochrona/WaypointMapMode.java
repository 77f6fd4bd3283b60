/*
 * Shows a two-item guidance choice whose order matters: index 0 is compass and index 1 is map,
 * which WaypointMapModeChoice relies on when it receives the tap.
 */
package pl.wellenor.ochrona;

import android.app.AlertDialog;

import org.json.JSONObject;

/** Wybór sposobu prowadzenia do punktu. */
public final class WaypointMapMode {
    public static void show(WaypointsActivity activity, String id, JSONObject point) {
        String[] modes = {"KOMPAS", "MAPA"};
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity); dialog.setTitle("Wybierz sposób prowadzenia");
        ChoiceTiles.items(dialog, modes, new WaypointMapModeChoice(activity, id, point));
        ChoiceTiles.showBuilt(dialog);
    }
}
