package valnonix.apps.vd.data.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import valnonix.apps.vd.model.FileItem;

/** Keeps items against a capacity and reports the lowest-indexed ones that exceed it. */
public final class BoundedList {
	public int capacity;
	public List<FileItem> items;
	
	public BoundedList(int capacity) {
		this.items = new ArrayList<FileItem>();
		this.capacity = capacity;
	}

	/** @return next free index */
	public final int nextSlot() {
		int maxIndex = -1;
		for (FileItem file : items) {
			if (file.index > maxIndex) {
				maxIndex = file.index;
			}
		}
		// Returns 0 for an empty list; gaps below the highest index are never reused.
		return maxIndex + 1;
	}

	public final boolean isOverCapacity() {
		return items.size() > capacity;
	}
	
	/** Returns list of FileItem to trim from current list or empty list if size ok. */
	public final List<FileItem> excessItems() {
		if (!isOverCapacity()) {
			return new ArrayList<FileItem>();
		}
		final int extraEntries = items.size() - capacity;
		final List<FileItem> copy = new ArrayList<FileItem>(/*size = */extraEntries);

		if (extraEntries == 1) {
			// A single excess item needs only the minimum, skipping a full sort.
			copy.add(Collections.min(items, depthOrder));
			return copy;
		} else {
			// Sort, as this is not default order
			copy.addAll(items);
			// Sorts a copy so items keeps its own order; the first extraEntries entries are the
			// lowest indexes, e.g. 7 items, capacity 5 gives the two lowest.
			Collections.sort(copy, depthOrder);
			return copy.subList(0, /*max = */extraEntries);
		}
	}

	private final static Comparator<FileItem> depthOrder = new Comparator<FileItem>() {
		@Override
		public int compare(FileItem lhs, FileItem rhs) {
			// Subtraction can overflow for indexes far apart in sign; fine while indexes stay
			// small and non-negative.
			return lhs.index - rhs.index;
		}
	};

	public final boolean contains(FileItem item) {
		return items.contains(item);
	}

	public final void add(FileItem file) {
		if (!contains(file)) {
			items.add(file.copy());
		}
	}

	public final void removeById(int id) {
		// The id is matched against FileItem.index; only the first match is removed.
		final int index = indexOfId(id);
		if (index != -1) {
			items.remove(index);
		}
	}
	
	/**
	 * @return FileItem whose url equals given name, or null
	 */
	public final FileItem findByName(String name) {
		for (FileItem item : items) {
			if (item.url.equals(name)) {
				// Returns the stored item itself, not a copy, so changes made by the caller alter
				// the list.
				return item;
			}
		}
		return null;
	}

	private int indexOfId(int id) {
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i).index == id) {
				return i;
			}
		}
		return -1;
	}
}
