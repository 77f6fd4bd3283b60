/*
 * Forwards a tap in the recipient list to the activity with the point being sent, the entries
 * array the list was built from and the tapped index. The lookup is left to pointRecipientChosen.
 */
package pl.wellenor.ochrona;

import android.content.DialogInterface;

import org.json.JSONObject;

/** Przekazuje wybór odbiorcy punktu. */
public final class WaypointRecipientClick implements DialogInterface.OnClickListener {
    private final WaypointsActivity activity; private final JSONObject point; private final String[] entries;
    public WaypointRecipientClick(WaypointsActivity activity, JSONObject point, String[] entries) { this.activity = activity; this.point = point; this.entries = entries; }
    @Override public void onClick(DialogInterface dialog, int which) { activity.pointRecipientChosen(point, entries, which); }
}
