/*
 * Keeps the AdBlock engine's rule set in step with the stored subscriptions through four
 * AsyncTasks that run on AdBlockConfig's executor. Every list download goes through
 * downloadFilterList, whose callback parses the text, stores it, follows a limited number of
 * redirects, records homepage and expiration, and merges the list into the engine with
 * applyFilterList. Each change to engine.ruleSet made here happens under the engine's write lock,
 * and applyFilterList writes a new EngineSnapshot after each list. RefreshTask restores from that
 * snapshot when the set of subscription sources still matches it.
 */
package valnonix.apps.libcommon.adblock.filter;

import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import valnonix.apps.libcommon.adblock.AdBlockPrefs;
import valnonix.apps.libcommon.adblock.config.AdBlockConfig;
import valnonix.apps.libcommon.adblock.engine.AdblockEngine;
import valnonix.apps.libcommon.adblock.events.ParsingErrorNotifier;
import valnonix.apps.libcommon.adblock.parser.FilterListParser;
import valnonix.apps.libcommon.adblock.persist.EngineSnapshot;
import valnonix.apps.libcommon.adblock.persist.VersionMismatchException;
import valnonix.apps.libcommon.adblock.storage.FilterStorage;
import valnonix.apps.libcommon.adblock.storage.SerializedStorage;
import valnonix.apps.libcommon.adblock.storage.AdblockEntry;
import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.libcommon.log.Logger;
import valnonix.apps.libcommon.net.NetworkChecker;

/*
 * Maintains the AdBlock filter lists:
 * - if the subscriptions match the serialized engine data, the engine is restored from it
 *   and only expired lists are updated;
 * - otherwise the stored raw lists are parsed again and missing or expired lists are downloaded.
 */
public class FilterListUpdater {
    private static final String logTag = "c";

    /**
     * RefreshTask either restores the engine from its snapshot or rebuilds it from stored raw
     * lists, and both paths may start downloads.
     */
    public static void startFullUpdate() {
        RefreshTask refreshTask = new RefreshTask();
        refreshTask.executeOnExecutor(AdBlockConfig.getExecutor());
    }

    public static void startScheduledUpdates()  {
        ScheduledUpdateTask updateTask = new ScheduledUpdateTask();
        updateTask.executeOnExecutor(AdBlockConfig.getExecutor());
    }

    public static void subscribe(String name, String url) {
        SubscribeTask subscribeTask = new SubscribeTask(name, url);
        subscribeTask.executeOnExecutor(AdBlockConfig.getExecutor());
    }

    /**
     * The task keeps this list object itself, so changes to it before the task runs change what is
     * removed.
     */
    public static void unsubscribe(final List<AdblockEntry> subscriptions) {
        UnsubscribeTask unsubscribeTask = new UnsubscribeTask(subscriptions);
        unsubscribeTask.executeOnExecutor(AdBlockConfig.getExecutor());
    }

    /**
     * Only isExpired is checked here: unlike RefreshTask.canUpdateNow, the update policy and
     * network state are not consulted, so an expired list is downloaded even under the MANUAL
     * policy.
     */
    static final class ScheduledUpdateTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            for (final AdblockEntry entry : AdBlockConfig.getSubscriptionStorage().getSubscriptions()) {
                if (entry.isExpired()) {
                    new StringBuilder("Scheduling filter list update: ").append(entry.name);
                    Logger.debug(logTag);
                    downloadFilterList(entry, 0);
                }
            }
            return null;
        }
    }

    static final class RefreshTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            List<AdblockEntry> subscriptions = AdBlockConfig.getSubscriptionStorage().getSubscriptions();

            // Only sources are compared with the stored filter URLs, so renaming a subscription
            // does not by itself force a rebuild.
            List<String> subscriptionUrls = new ArrayList<String>(subscriptions.size());
            for (AdblockEntry subscription : subscriptions) {
                subscriptionUrls.add(subscription.source);
            }

            // if nothing has changed, restore the engine and only update the expired filter lists
            SerializedStorage serializedStorage = new SerializedStorage();
            List<String> filterUrls = serializedStorage.loadFilterUrls();
            // Comparing HashSets ignores order and duplicates: subscriptions [A, B] against stored
            // [B, A, A] count as the same. The snapshot must also hold filter data and a version
            // equal to 1, or the engine is rebuilt.
            boolean isSameConfiguration =
                new HashSet<String>(subscriptionUrls).equals(new HashSet<String>(filterUrls)) &&
                serializedStorage.hasFilters() &&
                serializedStorage.hasVersion() &&
                (serializedStorage.loadVersion() == 1);

            if (!isSameConfiguration) {
                // The old snapshot is dropped before the rebuild; each applyFilterList call inside
                // refreshLists then saves a new one.
                EngineSnapshot.delete();
                refreshLists(subscriptions);
            }
            else {
                Logger.debug(logTag);
                SerializedStorage storage = new SerializedStorage();
                // The version is read again through a new SerializedStorage; any value other than
                // 1 throws VersionMismatchException out of doInBackground.
                long version = storage.loadVersion();
                if (version != 1L) {
                    throw new VersionMismatchException(version);
                }
                byte[] data = storage.loadFilters();
                AdblockEngine engine = AdblockEngine.getInstance();
                try {
                    // The whole rule set is deserialized before the lock is taken, so the write
                    // lock is held only for the swap and the stats logging.
                    FilterListCollection ruleSet = FilterListCollection.read(new DataInputStream(new ByteArrayInputStream(data)));
                    try {
                        engine.lock.writeLock().lock();
                        engine.ruleSet = ruleSet;
                        engine.ruleSet.logStats("AdBlock");
                    } finally {
                        engine.lock.writeLock().unlock();
                    }
                } catch (Exception e) {
                    // A snapshot that cannot be read is only logged; the engine keeps its current
                    // rule set and scheduleUpdates below still runs.
                    Logger.error(AdblockEngine.TAG);
                }
                scheduleUpdates(subscriptions);
            }

            return null;
        }

        /**
         * Stored lists are looked up by entry.name but parsed under entry.source.
         */
        private static void refreshLists(List<AdblockEntry> subscriptions) {
            // For each entry, no stored text means a download only; stored text is parsed and
            // applied at once, and then downloaded again if canUpdateNow allows. Each applied list
            // saves a snapshot, so three stored lists give three saves.
            for (AdblockEntry entry : subscriptions) {
                if (!new FilterStorage().hasFilter(entry.name)) {
                    // no stored filter list yet, download it
                    new StringBuilder("Downloading filter list: ").append(entry.name);
                    Logger.debug(logTag);
                    downloadFilterList(entry, 0);
                } else {
                    String textRaw = new FilterStorage().loadFilter(entry.name);
                    FilterListParser parser = new FilterListParser();
                    // Stored text is parsed with 1 as the third argument, where freshly downloaded
                    // text uses 0.
                    FilterList filterList = parser.parse(entry.source, textRaw, 1);
                    applyFilterList(filterList);

                    // The stored list is already in the engine, so its old rules stay active until
                    // the new text arrives and is applied.
                    if (canUpdateNow(entry)) {
                        new StringBuilder("Scheduling filter list update: ").append(entry.name);
                        Logger.debug(logTag);
                        downloadFilterList(entry, 0);
                    }
                }
            }
        }

        /**
         * Runs after a snapshot restore, when the engine already holds every list, so only entries
         * that pass canUpdateNow are downloaded.
         */
        private static void scheduleUpdates(List<AdblockEntry> subscriptions) {
            for (AdblockEntry entry : subscriptions) {
                if (canUpdateNow(entry)) {
                    new StringBuilder("Scheduling filter list update: ").append(entry.name);
                    Logger.debug(logTag);
                    downloadFilterList(entry, 0);
                }
            }
        }

        /**
         * Gives false under MANUAL, false under AUTOMATIC_ONLY_WIFI without Wi-Fi, false under
         * AUTOMATIC_ANY without any connection, and otherwise entry.isExpired(). Any other policy
         * value skips the network check. Example: AUTOMATIC_ONLY_WIFI on a mobile connection with
         * an expired entry gives false.
         */
        private static boolean canUpdateNow(AdblockEntry entry) {
            NetworkChecker nc = new NetworkChecker(AppGlobals.application);

            AdBlockPrefs.FilterListUpdatePolicy policy = AdBlockPrefs.getFilterListUpdatePolicy();

            if (policy == AdBlockPrefs.FilterListUpdatePolicy.MANUAL) {
                return false;
            }

            if (policy == AdBlockPrefs.FilterListUpdatePolicy.AUTOMATIC_ONLY_WIFI) {
                if (!nc.isWifiConnected()) {
                    return false;
                }
            }

            if (policy == AdBlockPrefs.FilterListUpdatePolicy.AUTOMATIC_ANY) {
                if (!nc.isConnected()) {
                    return false;
                }
            }

            return entry.isExpired();
        }
    }

    static final class SubscribeTask extends AsyncTask {
        private String name;
        private String url;

        public SubscribeTask(String name, String url) {
            this.name = name;
            this.url = url;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Duplicate subscriptions are detected by url, not by name.
            boolean subscribed = AdBlockConfig.getSubscriptionStorage().isSubscribed(this.url);
            // An url that is already subscribed is a no-op: nothing is stored and nothing is
            // downloaded.
            if (!subscribed) {
                final AdblockEntry newEntry = new AdblockEntry(name, url);
                AdBlockConfig.getSubscriptionStorage().addSubscription(newEntry);
                // With AdBlock disabled the entry is only stored; RefreshTask.refreshLists later
                // downloads entries that have no stored list.
                if (AdBlockPrefs.isAdBlockEnabled()) {
                    // immediately download the list if AdBlock is enabled
                    new StringBuilder("Downloading filter list: ").append(newEntry.name);
                    Logger.debug(logTag);
                    downloadFilterList(newEntry, 0);
                }
            }

            return null;
        }
    }

    static final class UnsubscribeTask extends AsyncTask {
        private List<AdblockEntry> subscriptions;

        public UnsubscribeTask(List<AdblockEntry> subscriptions) {
            this.subscriptions = subscriptions;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return unsubscribeAll();
        }

        private Void unsubscribeAll() {
            // Each entry leaves subscription storage first and the engine second, where it is
            // looked up by its source under the write lock.
            for (AdblockEntry subscription : subscriptions) {
                new StringBuilder("AdBlock unsubscribing from: ").append(subscription.name);
                Logger.debug(logTag);

                AdBlockConfig.getSubscriptionStorage().removeSubscription(subscription);

                // remove filter list from engine
                AdblockEngine engine = AdblockEngine.getInstance();
                String filterListKey = subscription.source;
                try {
                    engine.lock.writeLock().lock();
                    if (engine.ruleSet.containsFilterList(filterListKey)) {
                        "Removing filter list: ".concat(String.valueOf(filterListKey));
                        Logger.debug(AdblockEngine.TAG);
                        FilterListCollection ruleSet = engine.ruleSet;
                        // A -1 index leaves the rule set untouched; otherwise the list is removed
                        // from filterLists and ruleSet.index.reset() is called after the removal.
                        int index = ruleSet.indexOfFilterList(filterListKey);
                        if (index != -1) {
                            ruleSet.filterLists.remove(index);
                            ruleSet.index.reset();
                        }
                        engine.ruleSet.logStats("AdBlock");
                    }
                } finally {
                    engine.lock.writeLock().unlock();
                }
            }

            // The count is read once after all removals: unsubscribing both of two lists leaves 0,
            // so the snapshot is deleted rather than saved.
            int subscriptionsCount = AdBlockConfig.getSubscriptionStorage().getSubscriptionCount();
            // With no subscriptions left the saved engine data is deleted, otherwise it is saved again.
            if (subscriptionsCount > 0) {
                EngineSnapshot.save();
            } else {
                EngineSnapshot.delete();
            }
            return null;
        }

    }

    /**
     * An invalid list is not applied, but the engine data is still saved.
     */
    private static void applyFilterList(FilterList filterList) {
        // update the filters in engine
        // (replace old list if exists, add if it does not)

        AdblockEngine engine = AdblockEngine.getInstance();
        if (!filterList.valid) {
            new StringBuilder("Discarding invalid filter list: ").append(filterList.key);
            Logger.notice(AdblockEngine.TAG);
        } else {
            try {
                engine.lock.writeLock().lock();
                if (engine.ruleSet.containsFilterList(filterList.key)) {
                    new StringBuilder("Updating filter list: ").append(filterList.key);
                    Logger.debug(AdblockEngine.TAG);
                } else {
                    new StringBuilder("Adding new filter list: ").append(filterList.key);
                    Logger.debug(AdblockEngine.TAG);
                }

                // addOrReplace works by filterList.key; the containsFilterList test above only
                // chooses the log message.
                engine.ruleSet.addOrReplace(filterList);
                engine.ruleSet.logStats("AdBlock");
            } finally {
                engine.lock.writeLock().unlock();
            }
        }

        // The snapshot is saved after the write lock has been released.
        EngineSnapshot.save();
    }

    /**
     * Every caller starts redirectCount at 0; each followed redirect calls this method again with
     * the count raised by one.
     */
    private static void downloadFilterList(final AdblockEntry entry, final int redirectCount) {
        if (redirectCount > 0) {
            new StringBuilder("Redirect for filter list: ").append(entry.name).append(", ").append(entry.source);
            Logger.debug(logTag);
        }

        // the raw filter list is stored before it is parsed

        FilterListDownloader.DownloadCallback callback = new FilterListDownloader.DownloadCallback() {
            // Runs on the downloader's worker thread and only for text that was fetched, so a
            // failed download leaves storage and engine unchanged.
            @Override
            public void onFilterListLoaded(String text) {
                FilterListParser parser = new FilterListParser();
                FilterList filterList = parser.parse(entry.source, text, 0);

                if (!filterList.valid) {
                    new StringBuilder("Invalid filter list: ").append(entry.source);
                    Logger.warn(logTag);
                    // Listeners get the entry's name and source, and the method returns before
                    // anything is stored or applied.
                    ParsingErrorNotifier.broadcastParsingError(entry.name, entry.source);
                    return;
                }
                // The raw text is saved once it is valid, so redirecting text is also stored, but
                // invalid text never replaces the stored list.
                AdBlockConfig.getSubscriptionStorage().saveFilterList(entry, text);

                // Redirects are followed while redirectCount is below 2: the calls with counts 0
                // and 1 may follow one, the call with count 2 applies the list even if it names a
                // redirect, so an update makes at most three downloads. setRedirectUrl is called
                // before the next download of entry.source.
                if (filterList.hasRedirectUrl() && redirectCount < 2) {
                    AdBlockConfig.getSubscriptionStorage().setRedirectUrl(entry, filterList.redirectUrl);
                    downloadFilterList(entry, redirectCount + 1);
                    return;
                }

                // The homepage is stored only when non-empty, so a list without one keeps the
                // previous value.
                boolean hasHomepage = (filterList.homepage != null && !filterList.homepage.isEmpty());
                if (hasHomepage) {
                    AdBlockConfig.getSubscriptionStorage().setHomepage(entry, filterList.homepage);
                }

                boolean hasExpire = filterList.expireTime > 0;
                if (hasExpire) {
                    // the expiration from the list is never shorter than four days
                    long expire = Math.max(filterList.expireTime, 4 * 24 * 60 * 60);
                    AdBlockConfig.getSubscriptionStorage().setExpiration(entry, expire);
                }

                applyFilterList(filterList);
            }
        };

        // The download uses entry.source, not entry.name.
        FilterListDownloader downloader = new FilterListDownloader(entry.source, callback);
        downloader.executeOnExecutor(AdBlockConfig.getExecutor());
    }

}
