package valnonix.apps.vd.model;

import valnonix.apps.libcommon.links.HostUtils;
import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.libcommon.objects.ObjectUtils;

public final class FileItem {

	public String fileName;
	public String url;
	public String mimeType;
	public int index;

	public FileItem(String url) {
		this(UrlUtils.getHost(url), url);
	}

	public FileItem(String fileName, String url) {
		// The third field, named mimeType, holds the URL's domain as computed here.
		this(fileName, url, HostUtils.getDomain(url), -1);
	}

	public FileItem(String fileName, String url, int index) {
		this(fileName, url, HostUtils.getDomain(url), index);
	}

	private FileItem(String fileName, String url, String mimeType, int index) {
		super();
		this.fileName = fileName;
		this.url = url;
		this.mimeType = mimeType;
		this.index = index;
	}

	public FileItem copy() {
		return new FileItem(fileName, url, mimeType, index);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (object == null || getClass() != object.getClass()) return false;
		FileItem fileItem = (FileItem) object;
		// Items are equal by url alone; hashCode dereferences url, so a null url throws there.
		return ObjectUtils.equalsNullSafe(url, fileItem.url);
	}

	@Override
	public int hashCode() {
		return this.url.hashCode();
	}
}
