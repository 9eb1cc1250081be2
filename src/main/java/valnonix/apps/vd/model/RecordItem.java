package valnonix.apps.vd.model;

import java.util.Arrays;

import valnonix.apps.libcommon.objects.ObjectUtils;

public final class RecordItem {

	public int key;
	public String title;
	public String path;
	public boolean autoStart;
	public boolean notify;

	public RecordItem(int key, String title, String path, boolean autoStart, boolean notify) {
		super();
		this.key = key;
		this.title = title;
		this.path = path;
		this.autoStart = autoStart;
		this.notify = notify;
	}

	public RecordItem copy() {
		return new RecordItem(key, title, path, autoStart, notify);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (object == null || getClass() != object.getClass()) return false;
		RecordItem recordItem = (RecordItem) object;
		// Identity is key alone; title, path and flags are ignored.
		return ObjectUtils.equalsNullSafe(key, recordItem.key);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[]{key});
	}
}
