/*
 * Pre-Oreo finish notification: with no channel to create, ensureChannel does nothing and
 * createBuilder uses the channel-less Notification.Builder constructor.
 */
package valnonix.apps.vd.dm.notification.impl;

import android.app.Notification;
import android.content.Context;

public final class FinishNotification extends AbstractFinishNotification {
    public FinishNotification(Context context) {
        super(context);
    }

    @Override
    protected final void ensureChannel() {
        // nothing to do
    }

    @Override
    protected final Notification.Builder createBuilder() {
        return new Notification.Builder(context);
    }
}
