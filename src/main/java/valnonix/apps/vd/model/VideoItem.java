package valnonix.apps.vd.model;

import android.graphics.Bitmap;

import valnonix.apps.libcommon.objects.ObjectUtils;
import valnonix.apps.vd.data.cache.IconStore;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.icons.IconGenerator;

public final class VideoItem {

	public long rowId;
	public String url;
	public String fileName;
	public String hash;
	public Bitmap thumbnail;

	/**
	 * New items get rowId -1 and a hash from fileName.hashCode(), so fileName must not be null.
	 */
	public VideoItem(String url, String fileName, Bitmap thumbnail) {
		this(-1, url, fileName, Integer.toString(fileName.hashCode()), resolveThumbnail(thumbnail, url, fileName));
	}

	public VideoItem(long rowId, String url, String fileName, String hash) {
		// A missing cached icon falls back to a generated letter icon.
		this(rowId, url, fileName, hash, resolveThumbnail(new IconStore().loadIcon(hash), url, fileName));
	}

	private VideoItem(long rowId, String url, String fileName, String hash, Bitmap thumbnail) {
		super();
		this.rowId = rowId;
		this.url = url;
		this.fileName = fileName;
		this.hash = hash;
		this.thumbnail = thumbnail;
	}

	public VideoItem copy() {
		return new VideoItem(rowId, url, fileName, hash, thumbnail);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (object == null || getClass() != object.getClass()) return false;
		VideoItem videoItem = (VideoItem) object;
		// Identity is rowId alone, so all unsaved items (rowId -1) compare equal.
		return ObjectUtils.equalsNullSafe(rowId, videoItem.rowId);
	}

	@Override
	public int hashCode() {
		// Casting truncates the long; equal rowIds still give equal hashes.
		return (int) rowId;
	}

	private static Bitmap resolveThumbnail(Bitmap bitmap, String url, String fileName) {
		return bitmap == null ? IconGenerator.createLetterIcon(url, fileName) : bitmap;
	}
}
