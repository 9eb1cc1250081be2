package valnonix.apps.libcommon.adblock.storage;

import java.util.List;

/**
 * Stores the hosts the user whitelisted.
 */
public interface WhitelistStore {

    /**
     * Whitelisted hosts, as the user entered them.
     */
    List<String> getHosts();

    void addHost(String url);

    /**
     * The same hosts with a leading "www.", "w3." or "m." stripped.
     */
    List<String> getNormalizedHosts();

    /**
     * Takes the same form of host that addHost was given.
     */
    void removeHost(String url);
}
