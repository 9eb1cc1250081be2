/*
 * Declares the callbacks a policy handed to a walker such as TreeWalker answers with an Action
 * constant, PROCEED or STOP.
 */
package valnonix.apps.libcommon.fileops.policy;

import java.io.File;

public interface ActionPolicy {
    int defaultAction();

    int onFile(File file);

    int onDirectory(File dir);

    final class Action {
        public static final int PROCEED = 1;
        public static final int STOP = 2;
        private static final int[] VALUES = {PROCEED, STOP};

        protected Action() { }
    }
}
