package valnonix.apps.libcommon.adblock.storage;

import java.util.List;

/**
 * Stores the user's filter list subscriptions.
 */
public interface SubscriptionStore {
    /**
     * Returns a list of Adblock entries.
     */
    List<AdblockEntry> getSubscriptions();

    /**
     * Returns number of Adblock webLinks
     */
    int getSubscriptionCount();

    /**
     * @param entry The entry to be removed
     */
    void removeSubscription(AdblockEntry entry);

    /**
     * @param entry The entry to be added
     */
    void addSubscription(AdblockEntry entry);

    /**
     * Check if Adblock entry is contained in the database.
     * @param url Adblock url.
     * @return true if exists false otherwise
     */
    boolean isSubscribed(String url);

    /**
     * Sets the download url (AdblockEntry.source) of the stored entry.
     */
    void setRedirectUrl(AdblockEntry entry, String url);

    /**
     * Stores the homepage for the given stored entry.
     */
    void setHomepage(AdblockEntry entry, String homepage);

    /**
     * Stores the raw filter list text and marks the entry as updated now.
     */
    void saveFilterList(AdblockEntry entry, String text);

    /**
     * The lifetime in seconds (AdblockEntry.ttlSeconds), counted from the last update.
     */
    void setExpiration(AdblockEntry entry, long expireTime);
}
