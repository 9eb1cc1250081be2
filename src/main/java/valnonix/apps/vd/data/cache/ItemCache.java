package valnonix.apps.vd.data.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import valnonix.apps.vd.model.VideoItem;

/** Keeps copies of items in memory, indexed by row id. */
public final class ItemCache {
	public Map<Long, VideoItem> entries;		// By VideoItem.rowId, insert guarantees order

	public ItemCache() {
		entries = new LinkedHashMap<Long, VideoItem>();
	}

	/**
	 * @return copy of the element whose url equals path, or null if does not exist
	 */
	public final VideoItem findByName(String path) {
		// Linear scan in insertion order; with duplicate urls the earliest added wins.
		for (Map.Entry<Long, VideoItem> e : entries.entrySet()) {
			if (e.getValue().url.equals(path))
				return e.getValue().copy();
		}
		return null;
	}

	private boolean containsId(long id) {
		return entries.containsKey(id);
	}
	
	/**
	 * @return true if this cache contains given VideoItem
	 */
	public final boolean contains(VideoItem item) {
		return containsId(item.rowId);
	}
	
	public final void add(VideoItem item) {
		if (!contains(item)) {
			// Stores a copy, so later changes to the caller's item don't reach the cache; an
			// existing row id is kept, not replaced.
			entries.put(item.rowId, item.copy());
		}
	}

	private void removeId(long id) {
		entries.remove(id);
	}
	
	public final void remove(VideoItem item) {
		removeId(item.rowId);
	}
}
