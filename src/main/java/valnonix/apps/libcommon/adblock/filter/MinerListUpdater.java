/*
 * Keeps one extra list, stored under the key "MyMinerList", in FallbackEngine rather than in the
 * subscription engine. refreshMinerList adds the stored text at once and downloads when nothing is
 * stored or the stored copy is at least two days old; downloadMinerList always downloads. Both use
 * fetchMinerList, which validates and stores the text, follows up to two redirects and adds the
 * list to FallbackEngine.
 */
package valnonix.apps.libcommon.adblock.filter;

import android.os.AsyncTask;

import valnonix.apps.libcommon.adblock.config.AdBlockConfig;
import valnonix.apps.libcommon.adblock.engine.FallbackEngine;
import valnonix.apps.libcommon.adblock.events.ParsingErrorNotifier;
import valnonix.apps.libcommon.adblock.parser.FilterListParser;
import valnonix.apps.libcommon.adblock.storage.FilterStorage;
import valnonix.apps.libcommon.log.Logger;

public class MinerListUpdater {
    private static final String logTag = "d";
    /**
     * Not final: a followed redirect overwrites it, so later downloads and parses of stored text
     * use the redirect target for as long as the process lives.
     */
    private static String minerListUrl = "https://filterlists.example/nocoin/nocoin.txt";

    public static void refreshMinerList() {
        MinerRefreshTask updateTask = new MinerRefreshTask();
        updateTask.executeOnExecutor(AdBlockConfig.getExecutor());
    }

    public static void downloadMinerList() {
        MinerDownloadTask downloadTask = new MinerDownloadTask();
        downloadTask.executeOnExecutor(AdBlockConfig.getExecutor());
    }

    static final class MinerDownloadTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] objects) {
            Logger.debug(logTag);
            fetchMinerList(0);
            return null;
        }
    }

    static final class MinerRefreshTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] objects) {
            if (!(new FilterStorage().hasFilter("MyMinerList"))) {
                // no stored miner list yet, download it
                Logger.debug(logTag);
                fetchMinerList(0);
            } else {
                String textRaw = new FilterStorage().loadFilter("MyMinerList");
                FilterListParser parser = new FilterListParser();
                // The stored list is added before any update check, so the fallback engine gets
                // rules even without a network.
                FilterList filterList = parser.parse(minerListUrl, textRaw, 1);
                FallbackEngine.getInstance().addFilterList(filterList);

                long lastModified = new FilterStorage().getFilterLastModified("MyMinerList");
                long now = System.currentTimeMillis();
                // lastModified is in milliseconds and is divided down to seconds. Example: saved 3
                // days ago gives 259200 >= 172800, so it downloads; 1 day ago gives 86400, so it
                // does not. No network or policy check is made.
                boolean canUpdateNow = (now - lastModified) / 1000 >= (2 * 24 * 60 * 60); // 2 days

                if (canUpdateNow) {
                    Logger.debug(logTag);
                    fetchMinerList(0);
                }
            }
            return null;
        }
    }

    private static void fetchMinerList(final int redirectCount) {
        if (redirectCount > 0) {
            new StringBuilder("Redirect for miner filter list to: ").append(minerListUrl);
            Logger.debug(logTag);
        }

        FilterListDownloader.DownloadCallback callback = new FilterListDownloader.DownloadCallback() {
            @Override
            public void onFilterListLoaded(String text) {
                FilterListParser parser = new FilterListParser();
                FilterList filterList = parser.parse(minerListUrl, text, 0);

                if (!filterList.valid) {
                    Logger.warn(logTag);
                    ParsingErrorNotifier.broadcastParsingError("MyMinerList", minerListUrl);
                    return;
                }
                // The text is saved only once it is valid, so an invalid list keeps the stored one.
                new FilterStorage().saveFilter("MyMinerList", text);

                // Counts 0 and 1 may follow a redirect, and the call with count 2 adds its list
                // regardless, so a refresh makes at most three downloads.
                if (filterList.hasRedirectUrl() && redirectCount < 2) {
                    minerListUrl = filterList.redirectUrl;
                    fetchMinerList(redirectCount + 1);
                    return;
                }

                FallbackEngine.getInstance().addFilterList(filterList);
            }
        };

        FilterListDownloader downloader = new FilterListDownloader(minerListUrl, callback);
        downloader.executeOnExecutor(AdBlockConfig.getExecutor());
    }

}
