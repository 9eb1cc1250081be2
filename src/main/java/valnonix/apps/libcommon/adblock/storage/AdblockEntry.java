package valnonix.apps.libcommon.adblock.storage;

import valnonix.apps.libcommon.objects.ObjectUtils;

/**
 * A single entry in the Adblock cache store. Adblock entries are just URLs,
 * but we also keep track of when a url was added to the cache.
 */
public final class AdblockEntry {

    /**
     * The filter list name shown to the user; it also keys the stored list text.
     */
    public String name;

    /**
     * User friendly description/title.
     */
    public String label;

    /**
     * The URL the filter list is downloaded from.
     */
    public String source;

    /**
     * The row ID in the DB, or -1 if no ID has been assigned yet.
     */
    public long rowId = -1L;

    /**
     * Seconds since the epoch, compared against the clock divided by 1000 in isExpired.
     */
    public long addedAt;

    /**
     * Lifetime in seconds, counted from addedAt.
     */
    public long ttlSeconds;

    /**
     * Creates a new entry for already stored web link.
     */
    public AdblockEntry(long rowId, String name, String label, String source,
        long addedAt, long ttlSeconds)
    {
        this.rowId = rowId;
        this.name = name;
        this.label = label;
        this.source = source;
        this.addedAt = addedAt;
        this.ttlSeconds = ttlSeconds;
    }

    /**
     * Creates a new entry in Adblock store.
     */
    public AdblockEntry(String name, String source) {
        this(-1, name, "", source);
    }

    /**
     * Creates a new entry for already stored web link (added at time 0,
     * with the default expiration of four days).
     */
    public AdblockEntry(long rowId, String name, String label, String source) {
        // 4 * 24 * 60 * 60 = 345600 seconds; with addedAt 0 such an entry is already expired.
        this(rowId, name, label, source, 0, 4 * 24 * 60 * 60);
    }

    /**
     * Expired once addedAt + ttlSeconds is at or before the current second, so a ttl of 0 expires
     * at once.
     */
    public boolean isExpired() {
        long currentSystemTime = System.currentTimeMillis() / 1000;
        return addedAt + ttlSeconds <= currentSystemTime;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        // Identity is the row ID alone; entries not yet stored all share -1 and compare equal.
        AdblockEntry that = (AdblockEntry) obj;
        return ObjectUtils.equalsNullSafe(this.rowId, that.rowId);
    }

    @Override
    public int hashCode() {
        // Truncates the long ID to int, matching equals since equal IDs give equal hashes.
        return (int) rowId;
    }
}
