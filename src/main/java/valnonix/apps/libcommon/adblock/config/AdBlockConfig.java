/*
 * Static configuration read by the adblock code through getters. The executor falls back to the
 * platform's AsyncTask thread pool when unset. Both storage fields must be assigned before their
 * getters are called, or an AdBlockConfigException is thrown.
 */
package valnonix.apps.libcommon.adblock.config;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

import valnonix.apps.libcommon.adblock.storage.SubscriptionStore;
import valnonix.apps.libcommon.adblock.storage.WhitelistStore;

public final class AdBlockConfig {
  public static Executor executor = null;
  public static SubscriptionStore subscriptionStorage = null;
  public static WhitelistStore whitelistStorage = null;

  public static Executor getExecutor() {
    // Stores the default in the field, so later calls return the same pool unless something
    // reassigns the field.
    if (executor == null) {
      executor = AsyncTask.THREAD_POOL_EXECUTOR;
    }
    return executor;
  }

  public static SubscriptionStore getSubscriptionStorage() {
    if (subscriptionStorage == null) {
      throw new AdBlockConfigException("subscription storage not configured");
    }
    return subscriptionStorage;
  }

  public static WhitelistStore getWhitelistStorage() {
    if (whitelistStorage == null) {
      throw new AdBlockConfigException("whitelist storage not configured");
    }
    return whitelistStorage;
  }
}
