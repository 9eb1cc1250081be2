package valnonix.apps.libcommon.adblock.config;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

import valnonix.apps.libcommon.adblock.storage.AdblockRuleStore;
import valnonix.apps.libcommon.adblock.storage.DomainListStore;

public final class AdBlockConfig {
  /**
   * Public and mutable so callers can inject an executor; null falls back lazily to the shared
   * AsyncTask pool on first use.
   */
  public static Executor executor = null;
  public static AdblockRuleStore subscriptionStorage = null;
  public static DomainListStore whitelistStorage = null;

  public static Executor getExecutor() {
    if (executor == null) {
      executor = AsyncTask.THREAD_POOL_EXECUTOR;
    }
    return executor;
  }

  /**
   * Both stores have no default and must be assigned before first use, otherwise this throws at
   * the call site.
   */
  public static AdblockRuleStore getSubscriptionStorage() {
    if (subscriptionStorage == null) {
      throw new AdBlockConfigException("subscription storage not configured");
    }
    return subscriptionStorage;
  }

  public static DomainListStore getWhitelistStorage() {
    if (whitelistStorage == null) {
      throw new AdBlockConfigException("whitelist storage not configured");
    }
    return whitelistStorage;
  }
}
