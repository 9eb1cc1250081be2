/*
 * Supplies the url edit, its submit handler and a ScriptHandler to BrowserViewContainer through
 * factory methods. On submit, text with a dot gets an http scheme if it lacks one, links that
 * YoutubeUtils accepts only show a not-supported dialog, text without a dot becomes a search url,
 * and the result loads in the browser.
 */
package valnonix.apps.vd.viewcontainer;

import android.view.LayoutInflater;

import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.vd.R;
import valnonix.apps.vd.progress.ProgressIndicator;
import valnonix.apps.vd.util.SearchUrls;
import valnonix.apps.vd.util.YoutubeUtils;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.BrowserViewContainer;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.script.ScriptHandler;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.script.ScriptListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.EnterKeyListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEdit;

/** Browser container whose url edit opens the entered url or searches for the entered text. */
public class UrlBrowserContainer extends BrowserViewContainer {

    public UrlBrowserContainer(ToolbarController toolbarController, ProgressIndicator progressIndicator) {
        super(toolbarController, progressIndicator);
    }

    @Override
    public final UrlEdit createUrlEdit(LayoutInflater inflater) {
        // The layout root must be a UrlEdit or the cast throws.
        return (UrlEdit) inflater.inflate(R.layout.browser_vc_url_edit, null);
    }

    @Override
    public final EnterKeyListener.OnSubmitListener createUrlEditListener() {
        return new UrlSubmitListener();
    }

    @Override
    public final ScriptListener createScriptListener() {
        return new ScriptHandler();
    }

    final class UrlSubmitListener implements EnterKeyListener.OnSubmitListener {
        @Override
        public void onSubmit(String text) {
            // The scheme is added only when the text has a dot, so a single word such as cats
            // stays unchanged and later becomes a search.
            if (!UrlUtils.hasScheme(text) && text.contains(".")) {
                text = UrlUtils.withHttpScheme(text);
            }

            // Checked after the scheme is added, so a bare host name is tested in its full url
            // form.
            if (YoutubeUtils.isYoutubeUrl(text)) {
                YoutubeUtils.showYoutubeNotSupportedDialog(getActivity());
                return;
            }

            // Text without a dot is treated as a search query.
            String url = !text.contains(".") ? SearchUrls.getGoogleSearchUrl(text) : text;
            browser.loadUrl(url);
        }
    }
}
