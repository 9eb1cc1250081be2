package valnonix.apps.vd.data.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory list of items keyed by a long value; hands out copies of its items.
 */
public class GenericCache<DownloadArtifact> {
	public interface Keyer<DownloadArtifact> {
		long keyOf(DownloadArtifact item);
		DownloadArtifact copyOf(DownloadArtifact item);
	}
	private Keyer<DownloadArtifact> keyer;
	
	public GenericCache(Keyer<DownloadArtifact> keyer) {
		this.keyer = keyer;
	}
	
	interface Matcher2<DownloadArtifact> {
		boolean matches(DownloadArtifact item);
	}

	static final class KeyMatcher<DownloadArtifact> implements Matcher2<DownloadArtifact> {
		private Keyer<DownloadArtifact> keyer;
		private long key;

		/**
		 * @param key item key that this instance filters elements for
		 */
		public KeyMatcher(Keyer<DownloadArtifact> keyer, long key) {
			this.keyer = keyer;
			this.key = key;
		}
	
		@Override
		public final boolean matches(DownloadArtifact item) {
			return this.key == keyer.keyOf(item);
		}
	}
	
	@SuppressWarnings("synthetic-access")
	static final class MatchAll<DownloadArtifact> implements Matcher2<DownloadArtifact> {
		private MatchAll() { }
		@Override
		public final boolean matches(DownloadArtifact item) {
			return true;
		}
	}

	/**
	 * One shared matcher, since it holds no state.
	 */
	private Matcher2<DownloadArtifact> matchAll = new MatchAll<DownloadArtifact>();
	private List<DownloadArtifact> items = new ArrayList<DownloadArtifact>();

	/** @return copies of all cached items */
	public final List<DownloadArtifact> getAll() {
		return filter(matchAll);
	}
	
	public final List<DownloadArtifact> getAllById(long ownerId) {
		return filter(new KeyMatcher<DownloadArtifact>(keyer, ownerId));
	}

	public final boolean containsKey(long ownerId) {
		return anyMatch(new KeyMatcher<DownloadArtifact>(keyer, ownerId));
	}
	
	public final boolean contains(DownloadArtifact item) {
		// Uses the item's equals, not the key, so two items with the same key can both be stored.
		return items.contains(item);
	}
	
	public final void add(DownloadArtifact item) {
		if (!contains(item)) {
			// Keeps a copy via the keyer, so caller changes to item don't alter the cache.
			items.add(keyer.copyOf(item));
		}
	}
	
	public final void remove(DownloadArtifact item) {
		if (contains(item)) {
			// Removal and re-add leave one fresh copy at the end of the list, so the item's
			// position changes.
			removeEntry(item);
			// Stores a fresh copy of item in place of the removed entry
			add(item);
		}
	}
	
	public final void removeById(long ownerId) {
		removeIf(new KeyMatcher<DownloadArtifact>(keyer, ownerId));
	}
	
	private void removeEntry(DownloadArtifact item) {
    	items.remove(item);
    }
	
	private List<DownloadArtifact> filter(Matcher2<DownloadArtifact> predicate) {
		final List<DownloadArtifact> filtered = new ArrayList<DownloadArtifact>(items.size());
		for (DownloadArtifact item : items) {
			if (predicate.matches(item)) {
				// Every returned item is a copy; edits to the result never reach the cache.
				filtered.add(keyer.copyOf(item));
			}
		}
		return filtered;
	}
	
	private boolean anyMatch(Matcher2<DownloadArtifact> matches) {
		for (DownloadArtifact item : items) {
			if (matches.matches(item)) {
				return true;
			}
		}
		return false;
	}
	
	private void removeIf(Matcher2<DownloadArtifact> remove) {
		// Builds a new list instead of removing in the loop, which would throw
		// ConcurrentModificationException with the for-each iterator.
		final List<DownloadArtifact> remaining = new ArrayList<DownloadArtifact>(items.size());
		for (DownloadArtifact it : items) {
			if (!remove.matches(it)) {
				remaining.add(it);
			}
		}
		items = remaining;
    }					
}
