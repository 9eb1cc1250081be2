package valnonix.apps.libcommon.adblock.storage2;

import java.util.List;

/**
 * Defines listing of user adblock ruless.
 */
public interface AdblockRuleStore {
    /**
     * Returns a list of Adblock entries.
     */
    List<AdblockEntry> getAll();

    /**
     * Returns number of Adblock webLinks
     */
    int count();

    /**
     * @param entry The entry to be removed
     */
    void remove(AdblockEntry entry);

    /**
     * @param entry The entry to be added
     */
    void add(AdblockEntry entry);

    /**
     * Check if Adblock entry is contained in the database.
     * @param url Adblock url.
     * @return true if exists false otherwise
     */
    boolean contains(String url);

    /**
     * Sets the url of the stored entry.
     */
    void setUrl(AdblockEntry entry, String url);

    void setLabel(AdblockEntry entry, String label);

    void setSource(AdblockEntry entry, String url);

    /**
     * addedAt is in seconds since the epoch, as isExpired expects.
     */
    void setAddedAt(AdblockEntry entry, long addedAt);
}
