/*
 * Holds a file link with its name, URL, domain and list index. When no name is given, the name
 * comes from the URL host, and the domain always comes from HostUtils. Equality and hashing both
 * depend on url alone.
 */
package valnonix.apps.vd.model;

import valnonix.apps.libcommon.links.HostUtils;
import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.libcommon.objects.ObjectUtils;

public final class FileItem {

	public String name;
	public String url;
	public String domain;
	public int index;

	public FileItem(String url) {
		this(UrlUtils.getHost(url), url);
	}

	public FileItem(String name, String url) {
		// index defaults to -1 when the caller gives none.
		this(name, url, HostUtils.getDomain(url), -1);
	}

	public FileItem(String name, String url, int index) {
		this(name, url, HostUtils.getDomain(url), index);
	}

	private FileItem(String name, String url, String domain, int index) {
		super();
		this.name = name;
		this.url = url;
		this.domain = domain;
		this.index = index;
	}

	public FileItem copy() {
		return new FileItem(name, url, domain, index);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (object == null || getClass() != object.getClass()) return false;
		FileItem fileItem = (FileItem) object;
		return ObjectUtils.equalsNullSafe(url, fileItem.url);
	}

	@Override
	public int hashCode() {
		// Matches equals, which compares only url; url must be non-null here because it is read
		// without a check.
		return this.url.hashCode();
	}
}
