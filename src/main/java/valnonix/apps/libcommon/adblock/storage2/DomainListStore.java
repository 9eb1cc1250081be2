package valnonix.apps.libcommon.adblock.storage2;

import java.util.List;

/**
 * Defines list using words for matching URLs.
 */
public interface DomainListStore {

    /**
     * Words or domains that mark a URL as allowed.
     */
    List<String> getWhitelist();

    void addWhitelist(String url);

    /**
     * Words or domains that mark a URL as blocked.
     */
    List<String> getBlacklist();

    void addBlacklist(String url);
}
