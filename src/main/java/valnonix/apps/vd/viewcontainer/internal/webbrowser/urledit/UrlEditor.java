package valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit;

/**
 * Builds the URL field shown in the toolbar for a tab. The handler is told when the user submits
 * the field with the enter key.
 */
public interface UrlEditor {

    /**
     * The handler given here is the one told when this field is submitted.
     */
    UrlEdit create(UrlEditHandler handler);

    interface UrlEditHandler {
        void submit();
    }
}
