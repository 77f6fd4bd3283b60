/*
 * On any broadcast it receives, starts ProtectionService with the "TICK" action if protection is
 * enabled. If the start throws, it stores a status asking the user to open the app instead.
 */
package pl.wellenor.ochrona;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // When protection is off, nothing happens.
        if (State.enabled(context)) {
            try {
                context.startForegroundService(new Intent(context, ProtectionService.class)
                        .setAction("TICK"));
            } catch (Exception needsPermission) {
                State.status(context, "Otw\u00f3rz aplikacj\u0119, aby wznowi\u0107 ochron\u0119.");
            }
        }
    }
}
