/*
 * Keeps a broadcast receiver together with the context it was registered on, so unregister calls
 * unregisterReceiver on that same context. The class does not register anything itself; it only
 * stores the pair.
 */
package valnonix.apps.libcommon.adblock.util;

import android.content.BroadcastReceiver;
import android.content.Context;

public final class ReceiverRegistration {
    public Context context;
    public BroadcastReceiver receiver;

    public ReceiverRegistration(Context context, BroadcastReceiver broadcastReceiver) {
        this.context = context;
        this.receiver = broadcastReceiver;
    }

    public final void unregister() {
        this.context.unregisterReceiver(this.receiver);
    }
}
