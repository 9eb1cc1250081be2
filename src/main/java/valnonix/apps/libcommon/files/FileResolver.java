/*
 * Contract for mapping a given File to its resolved File.
 */
package valnonix.apps.libcommon.files;

import java.io.File;

public interface FileResolver {

    File resolve(final File file);
}
