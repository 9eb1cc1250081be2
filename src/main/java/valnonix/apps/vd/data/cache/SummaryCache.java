/*
 * Plugs PageRecord into GenericCache, keying each record by its id and copying it field by field
 * through the PageRecord constructor, so stored and returned records are separate instances.
 */
package valnonix.apps.vd.data.cache;

import valnonix.apps.vd.dm.download.PageRecord;

/** Cache of PageRecord entries keyed by id. */
public final class SummaryCache extends GenericCache<PageRecord> {

	public SummaryCache() {
		super(new Keyer<PageRecord>() {
			@Override
			public final PageRecord copyOf(PageRecord item) {
				return new PageRecord(item.id, item.partId,
						item.chunkStart, item.chunkPos, item.chunkSize, item.nextChunkOff, item.downloaded);
			}
			
			@Override
			public final long keyOf(PageRecord item) {
				return item.id;
			}
		});
	}
}
