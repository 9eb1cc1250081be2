/*
 * An edit field that keeps its own list of the text watchers added to it, so that text can be
 * replaced without notifying them. It also offers a URL variant that strips trailing slashes and,
 * for http or https addresses, the scheme before showing the text.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.links.UrlUtils;

public class UrlEdit extends AppCompatEditText {
    /**
     * Mirrors the watchers registered through the overrides below, since the base view gives no
     * way to list them.
     */
    private List<TextWatcher> textWatchers = new ArrayList<>();

    public UrlEdit (Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        textWatchers.add(watcher);
        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        textWatchers.remove(watcher);
        super.removeTextChangedListener(watcher);
    }

    /**
     * Watchers are detached through super so the mirror list stays intact, then re-added in the
     * same order after the text is set, so none of them sees this change.
     */
    public void setTextSilent(CharSequence text) {
        for (TextWatcher watcher : textWatchers) {
            super.removeTextChangedListener(watcher);
        }
        super.setText(text);
        for (TextWatcher watcher : textWatchers) {
            super.addTextChangedListener(watcher);
        }
    }

    public void setUrlSilent(CharSequence urlText) {
        // Trailing slashes are stripped before the scheme test, and the scheme is dropped only
        // when the URL is http or https; other schemes are shown unchanged.
        String url = UrlUtils.stripTrailingSlashes(urlText.toString());
        if (UrlUtils.isHttpOrHttps(url)) {
            url = UrlUtils.stripScheme(url);
        }
        setTextSilent(url);
    }
}
