package valnonix.apps.vd.viewcontainer.internal.webbrowser.injection;

import android.app.Activity;

/**
 * Injects the media intercept script on every page until it is disabled for that page.
 */
public final class PageScriptInjector extends ScriptInjector {

    /**
     * Built once when the class loads and shared by all instances.
     */
    private static final String SCRIPT = MediaInterceptScript.build();

    public PageScriptInjector(final Activity activity) {
        super(activity);
    }

    @Override
    protected String getScript() {
        return SCRIPT;
    }

    @Override
    protected boolean shouldInject() {
        return !disabled;
    }
}
