/*
 * Plugs DownloadKey into GenericCache: each entry is keyed by its id, and copies are built field
 * by field through the DownloadKey constructor, so cached and returned entries are separate
 * instances.
 */
package valnonix.apps.vd.data.cache;

import valnonix.apps.vd.dm.download.DownloadKey;

/** Cache of DownloadKey entries keyed by download id. */
public final class DownloadCache extends GenericCache<DownloadKey> {

	public DownloadCache() {
		super(new Keyer<DownloadKey>() {
			@Override
			public final DownloadKey copyOf(DownloadKey item) {
				return new DownloadKey(item.id, item.fileId, item.url, item.filePath, item.downloaded,
						item.size, item.resumeAllowed, item.finished);
			}
			
			@Override
			public final long keyOf(DownloadKey item) {
				return item.id;
			}
		});
	}
}
