package valnonix.apps.libcommon.adblock.storage;

import java.util.List;

/**
 * Defines list using words for matching URLs.
 */
public interface DomainListStore {

    /**
     * Whitelisted hosts, as the user entered them.
     */
    List<String> getHosts();

    void addHost(String url);

    /**
     * The same hosts with a leading "www.", "w3." or "m." stripped.
     */
    List<String> getNormalizedHosts();

    void removeHost(String url);
}
