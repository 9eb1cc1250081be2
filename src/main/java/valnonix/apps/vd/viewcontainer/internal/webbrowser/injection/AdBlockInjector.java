/*
 * Injects an element-hiding script into pages when ad blocking is enabled in preferences, the
 * injector is not disabled for the page, and the current url is not whitelisted for element
 * hiding. The script is read from assets and prefixed with a javascript scheme, then cached in a
 * static field shared by all instances.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.injection;

import android.app.Activity;

import valnonix.apps.libcommon.adblock.AdBlockManager;
import valnonix.apps.libcommon.adblock.AdBlockPrefs;
import valnonix.apps.libcommon.assets.AssetReader;

public final class AdBlockInjector extends ScriptInjector {

    private static String cachedScript;

    private AdBlockManager adBlocker;

    public AdBlockInjector(final Activity activity) {
        super(activity);
        adBlocker = new AdBlockManager();
    }

    @Override
    protected boolean shouldInject() {
        if (disabled || !AdBlockPrefs.isAdBlockEnabled()) {
            return false;
        }

        if (adBlocker.requestBlocker.isElementHidingWhitelisted(getUrl())) {
            return false;
        }
        return true;
    }

    @Override
    protected String getScript() {
        // The asset is read on first use in the process; later calls and other instances reuse the
        // cached string.
        if (cachedScript == null) {
            cachedScript = "javascript:" + new AssetReader(activity)
                    .readAsset("adBlockSelectorHiding.js");
        }
        return cachedScript;
    }
}
