/*
 * Positive-button listener for the new-recipient form. It holds the point plus the form's name and
 * phone fields and save checkbox. On click it passes the views themselves, not their text, to
 * sendNewPointRecipient, so the values are whatever the user typed when the button was pressed.
 */
package pl.wellenor.ochrona;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONObject;

/** Wysyła punkt do odbiorcy podanego w formularzu. */
public final class WaypointRecipientSend implements DialogInterface.OnClickListener {
    private final WaypointsActivity activity; private final JSONObject point; private final EditText name; private final EditText phone; private final CheckBox save;
    public WaypointRecipientSend(WaypointsActivity activity, JSONObject point, EditText name, EditText phone, CheckBox save) { this.activity = activity; this.point = point; this.name = name; this.phone = phone; this.save = save; }
    @Override public void onClick(DialogInterface dialog, int which) { activity.sendNewPointRecipient(point, name, phone, save); }
}
