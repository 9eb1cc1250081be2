/*
 * Builds a RequestBlocker for miner blocking in the same way AdBlockManager does, but with the
 * FallbackEngine singleton and a dedicated whitelist. The policy reads the miner blocking
 * preference, so isExempt is always the opposite of isEnabled.
 */
package valnonix.apps.libcommon.adblock;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.adblock.filter.RequestBlocker;
import valnonix.apps.libcommon.adblock.engine.FallbackEngine;
import valnonix.apps.libcommon.adblock.matcher.Enablement;
import valnonix.apps.libcommon.adblock.matcher.Placeholder;
import valnonix.apps.libcommon.adblock.matcher.WhitelistProvider;

public class MinerBlockManager {
  public FallbackEngine fallbackEngine;
  public Enablement minerPolicy;
  public RequestBlocker requestBlocker;

  public MinerBlockManager() {
    fallbackEngine = FallbackEngine.getInstance();
    minerPolicy = new MinerBlockPolicy();
    requestBlocker = new RequestBlocker(TAG, fallbackEngine, new MinerWhitelist(), new Placeholder(), minerPolicy);
  }
  
  static final class MinerBlockPolicy implements Enablement {
    @Override
    public boolean isEnabled() {
      return MinerBlockPrefs.isMinerBlockEnabled();
    }

    @Override
    public boolean isExempt() {
      return MinerBlockPrefs.isMinerBlockDisabled();
    }
  }
  
  /**
   * Overrides the whitelist source so the miner blocker consults only its own host list, not the
   * one used by the ad blocker.
   */
  static final class MinerWhitelist extends WhitelistProvider {
    /**
     * A static list, so every MinerWhitelist instance shares it. It starts empty.
     */
    private static List<String> filters = new ArrayList<>();

    @Override
    public List<String> getWhitelistedHosts() {
      // The live list is returned, not a copy, so any change made by a caller is seen by every
      // instance.
      return filters;
    }
  }

  public static final String TAG = "g";

}
