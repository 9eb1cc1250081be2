/*
 * A thread-safe map cache with no size limit: each method locks the instance, and nothing here
 * removes entries, so it grows with every distinct key.
 */
package valnonix.apps.libcommon.cache;

import java.util.HashMap;
import java.util.Map;

public final class MemoryCache<KeyType, DrawableType> {
    private Map<KeyType, DrawableType> entries = new HashMap<>();

    public synchronized void put(KeyType key, DrawableType value) {
        entries.put(key, value);
    }

    public synchronized DrawableType get(KeyType key) {
        // A null result means either no entry or a stored null value; use contains to tell them
        // apart.
        return entries.get(key);
    }

    public synchronized boolean contains(KeyType key) {
        return entries.containsKey(key);
    }
}
