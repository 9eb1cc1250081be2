/*
 * Video entry with a database row id, name, URL, hash and thumbnail. The first public constructor
 * uses the bitmap it is given. The second loads a bitmap from IconStore by hash. In both cases a
 * null bitmap is replaced with a letter icon from IconGenerator. Equality and hashing use rowId
 * only.
 */
package valnonix.apps.vd.model;

import android.graphics.Bitmap;

import valnonix.apps.libcommon.objects.ObjectUtils;
import valnonix.apps.vd.data.cache.IconStore;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.icons.IconGenerator;

public final class VideoItem {

	public long rowId;
	public String name;
	public String url;
	public String hash;
	public Bitmap thumbnail;

	/**
	 * New items get rowId -1 and a hash from url.hashCode(), so url must not be null.
	 */
	public VideoItem(String name, String url, Bitmap thumbnail) {
		this(-1, name, url, Integer.toString(url.hashCode()), resolveThumbnail(thumbnail, name, url));
	}

	public VideoItem(long rowId, String name, String url, String hash) {
		this(rowId, name, url, hash, resolveThumbnail(new IconStore().loadIcon(hash), name, url));
	}

	private VideoItem(long rowId, String name, String url, String hash, Bitmap thumbnail) {
		super();
		this.rowId = rowId;
		this.name = name;
		this.url = url;
		this.hash = hash;
		this.thumbnail = thumbnail;
	}

	public VideoItem copy() {
		return new VideoItem(rowId, name, url, hash, thumbnail);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (object == null || getClass() != object.getClass()) return false;
		VideoItem videoItem = (VideoItem) object;
		return ObjectUtils.equalsNullSafe(rowId, videoItem.rowId);
	}

	@Override
	public int hashCode() {
		// The cast keeps the low 32 bits of rowId. New items all have rowId -1, so they hash alike
		// and compare equal to each other.
		return (int) rowId;
	}

	/**
	 * A non-null bitmap is returned unchanged; only null leads to the letter icon built from name
	 * and url.
	 */
	private static Bitmap resolveThumbnail(Bitmap bitmap, String name, String url) {
		return bitmap == null ? IconGenerator.createLetterIcon(name, url) : bitmap;
	}
}
