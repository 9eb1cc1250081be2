/*
 * Holds a list of items behind a Keyer, which supplies each item's long key and a copy of the
 * item. Adds store a copy, and reads return copies, so callers never hold a stored instance.
 * Matcher predicates (match-all or match-by-key) drive filter, anyMatch and removeIf, which scan
 * the whole list in insertion order. Presence checks use the items' equals, while the id-based
 * methods compare keys only.
 */
package valnonix.apps.vd.data.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory list of items keyed by a long value; hands out copies of its items.
 */
public class GenericCache<T> {
	public interface Keyer<T> {
		long keyOf(T item);
		T copyOf(T item);
	}
	private Keyer<T> keyer;
	
	public GenericCache(Keyer<T> keyer) {
		this.keyer = keyer;
	}
	
	interface Matcher<T> {
		boolean matches(T item);
	}

	static final class KeyMatcher<T> implements Matcher<T> {
		private Keyer<T> keyer;
		private long key;

		/**
		 * @param key item key that this instance filters elements for
		 */
		public KeyMatcher(Keyer<T> keyer, long key) {
			this.keyer = keyer;
			this.key = key;
		}
	
		@Override
		public final boolean matches(T item) {
			return this.key == keyer.keyOf(item);
		}
	}
	
	@SuppressWarnings("synthetic-access")
	static final class MatchAll<T> implements Matcher<T> {
		private MatchAll() { }
		@Override
		public final boolean matches(T item) {
			return true;
		}
	}

	private Matcher<T> matchAll = new MatchAll<T>();
	private List<T> items = new ArrayList<T>();

	/** @return copies of all cached items */
	public final List<T> getAll() {
		return filter(matchAll);
	}
	
	public final List<T> getAllById(long ownerId) {
		return filter(new KeyMatcher<T>(keyer, ownerId));
	}

	public final boolean containsKey(long ownerId) {
		return anyMatch(new KeyMatcher<T>(keyer, ownerId));
	}
	
	public final boolean contains(T item) {
		return items.contains(item);
	}
	
	public final void add(T item) {
		// Items equal to a stored entry are skipped, so the list keeps at most one entry equal to
		// any given item.
		if (!contains(item)) {
			items.add(keyer.copyOf(item));
		}
	}
	
	public final void remove(T item) {
		if (contains(item)) {
			removeEntry(item);
			// Stores a fresh copy of item in place of the removed entry
			add(item);
		}
	}
	
	public final void removeById(long ownerId) {
		removeIf(new KeyMatcher<T>(keyer, ownerId));
	}
	
	private void removeEntry(T item) {
    	items.remove(item);
    }
	
	private List<T> filter(Matcher<T> predicate) {
		final List<T> filtered = new ArrayList<T>(items.size());
		for (T item : items) {
			if (predicate.matches(item)) {
				filtered.add(keyer.copyOf(item));
			}
		}
		return filtered;
	}
	
	private boolean anyMatch(Matcher<T> matches) {
		for (T item : items) {
			if (matches.matches(item)) {
				return true;
			}
		}
		return false;
	}
	
	private void removeIf(Matcher<T> remove) {
		// Builds a new list rather than removing in place, so items is never modified while being
		// iterated; the field is swapped once at the end.
		final List<T> remaining = new ArrayList<T>(items.size());
		for (T it : items) {
			if (!remove.matches(it)) {
				remaining.add(it);
			}
		}
		items = remaining;
    }					
}
