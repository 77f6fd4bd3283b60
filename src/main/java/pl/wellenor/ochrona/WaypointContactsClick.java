/*
 * Forwards a list tap to the activity along with the same entries array the list was built from,
 * so the index which can be resolved against it.
 */
package pl.wellenor.ochrona;

import android.content.DialogInterface;

/** Przekazuje wybór z listy kontaktów punktów. */
public final class WaypointContactsClick implements DialogInterface.OnClickListener {
    private final WaypointsActivity activity; private final String[] entries;
    public WaypointContactsClick(WaypointsActivity activity, String[] entries) { this.activity = activity; this.entries = entries; }
    @Override public void onClick(DialogInterface dialog, int which) { activity.pointContactChosen(entries, which); }
}
