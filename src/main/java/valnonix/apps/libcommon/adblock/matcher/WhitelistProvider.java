package valnonix.apps.libcommon.adblock.matcher;

import java.util.List;

import valnonix.apps.libcommon.adblock.config.AdBlockConfig;

/**
 * Gets the normalized whitelisted hosts from AdBlockConfig on each call.
 */
public class WhitelistProvider
{

  public List<String> getWhitelistedHosts()
  {
    // Not cached, so whitelist changes show on the next call.
    return AdBlockConfig.getWhitelistStorage().getNormalizedHosts();
  }

}
