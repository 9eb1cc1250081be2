/*
 * Mutable record holding an id, title, URL and selected and incognito flags. copy builds a
 * separate object with the same values, so changing one copy's fields leaves the other untouched.
 */
package valnonix.apps.vd.model;

import java.util.Arrays;

import valnonix.apps.libcommon.objects.ObjectUtils;

public final class RecordItem {

	public int id;
	public String title;
	public String url;
	public boolean selected;
	public boolean incognito;

	public RecordItem(int id, String title, String url, boolean selected, boolean incognito) {
		super();
		this.id = id;
		this.title = title;
		this.url = url;
		this.selected = selected;
		this.incognito = incognito;
	}

	public RecordItem copy() {
		return new RecordItem(id, title, url, selected, incognito);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (object == null || getClass() != object.getClass()) return false;
		RecordItem recordItem = (RecordItem) object;
		// Identity is id alone; title, url and flags are ignored.
		return ObjectUtils.equalsNullSafe(id, recordItem.id);
	}

	@Override
	public int hashCode() {
		// Hashes a one-element array holding the boxed id, which agrees with equals. Two records
		// with the same id get the same hash even when their other fields differ.
		return Arrays.hashCode(new Object[]{id});
	}
}
