/*
 * Click listener that opens the point-contacts list by calling showPointContacts on the activity
 * it was created with.
 */
package pl.wellenor.ochrona;

import android.view.View;

/** Otwiera listę kontaktów punktów. */
public final class WaypointContactsButton implements View.OnClickListener {
    private final WaypointsActivity activity;
    public WaypointContactsButton(WaypointsActivity activity) { this.activity = activity; }

    @Override public void onClick(View view) { activity.showPointContacts(); }
}
