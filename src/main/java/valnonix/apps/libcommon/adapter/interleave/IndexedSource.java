/*
 * Read-only indexed list of items that a sequence draws from.
 */
package valnonix.apps.libcommon.adapter.interleave;

public interface IndexedSource {
    int size();
    Object get(int pos);
}
