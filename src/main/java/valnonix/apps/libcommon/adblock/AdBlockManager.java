/*
 * Connects the shared AdblockEngine, a WhitelistProvider, a Placeholder and a preference-backed
 * enablement policy into one RequestBlocker. Static helpers pass subscription changes straight to
 * FilterListUpdater, so they need no manager instance.
 */
package valnonix.apps.libcommon.adblock;

import java.util.List;

import valnonix.apps.libcommon.adblock.filter.FilterListUpdater;
import valnonix.apps.libcommon.adblock.filter.RequestBlocker;
import valnonix.apps.libcommon.adblock.engine.AdblockEngine;
import valnonix.apps.libcommon.adblock.matcher.Enablement;
import valnonix.apps.libcommon.adblock.matcher.Placeholder;
import valnonix.apps.libcommon.adblock.matcher.WhitelistProvider;
import valnonix.apps.libcommon.adblock.storage.AdblockEntry;

public class AdBlockManager {
  public AdblockEngine adblockEngine;
  public Enablement policy;
  public RequestBlocker requestBlocker;

  static public void removeSubscriptions(final List<AdblockEntry> list) {
    FilterListUpdater.unsubscribe(list);
  }

  static public void addSubscription(final String name, final String url) {
    FilterListUpdater.subscribe(name, url);
  }

  public static AdBlockActions builder() {
    return new AdBlockActions();
  }

  public AdBlockManager() {
    // This is the default wiring: the engine singleton plus a new whitelist, a new placeholder and
    // the preference-based policy.
    this(AdblockEngine.getInstance(), new WhitelistProvider(), new Placeholder(), new AdBlockPolicy());
  }

  private AdBlockManager(AdblockEngine adblockEngine, WhitelistProvider whitelist,
                         Placeholder placeholder, Enablement policy) {
    this.adblockEngine = adblockEngine;
    this.policy = policy;
    // The TAG passed here tells this blocker apart from the one in MinerBlockManager.
    this.requestBlocker = new RequestBlocker(TAG, adblockEngine, whitelist, placeholder, policy);
  }

  /**
   * Both answers come from the same preference, so isExempt is always the opposite of isEnabled.
   */
  static final class AdBlockPolicy implements Enablement {
    @Override
    public boolean isEnabled() {
      return AdBlockPrefs.isAdBlockEnabled();
    }

    @Override
    public boolean isExempt() {
      return AdBlockPrefs.isAdBlockDisabled();
    }

  }

  public static final String TAG = "a";

}
