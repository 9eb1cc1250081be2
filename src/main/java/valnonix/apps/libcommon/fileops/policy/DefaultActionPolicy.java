package valnonix.apps.libcommon.fileops.policy;

import java.io.File;

/**
 * Acts as default policy object that allows to do all types of actions.
 * */
public class DefaultActionPolicy implements ActionPolicy {
    /**
     * Every callback returns PROCEED; subclasses override onFile or onDirectory to act on entries
     * while still proceeding.
     */
    @Override
    public int onFile(File file) {
        return Action.PROCEED;
    }

    /**
     * Final so subclasses cannot change the fallback action.
     */
    @Override
    public final int defaultAction() {
        return Action.PROCEED;
    }

    @Override
    public int onDirectory(File dir) {
        return Action.PROCEED;
    }
}
