/*
 * Dialog button listener that asks the WaypointsActivity to delete the stored point contact entry;
 * which button was pressed is ignored.
 */
package pl.wellenor.ochrona;

import android.content.DialogInterface;

/** Usuwa kontakt punktu po potwierdzeniu. */
public final class WaypointContactDelete implements DialogInterface.OnClickListener {
    private final WaypointsActivity activity;
    private final String entry;
    public WaypointContactDelete(WaypointsActivity activity, String entry) { this.activity = activity; this.entry = entry; }
    @Override public void onClick(DialogInterface dialog, int which) { activity.deletePointContact(entry); }
}
