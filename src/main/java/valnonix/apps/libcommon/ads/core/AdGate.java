package valnonix.apps.libcommon.ads.core;

import android.content.Context;

import valnonix.apps.libcommon.consent.ConsentManager;

/**
 * Base ad configuration.
 * Decides whether personalized ads may be requested.
 */
public abstract class AdGate {

    private ConsentManager consentManager;

    public AdGate(Context context) {
        consentManager = new ConsentManager(context);
    }

    protected abstract boolean isPersonalized();

    public final boolean canPersonalize() {
        // Personalized ads are allowed only when the config asks for them and the consent status
        // is unrestricted.
        return isPersonalized() && !ConsentManager.isRestricted(consentManager.getStatus());
    }
}
