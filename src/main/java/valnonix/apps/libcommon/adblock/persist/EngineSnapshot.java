/*
 * Clears or writes the persisted engine snapshot through SerializedStorage. delete removes the
 * version, the filter bytes and the filter URLs. save writes the version, then AdblockEngine's
 * serialized bytes, then its filter-list keys, in that order.
 */
package valnonix.apps.libcommon.adblock.persist;

import valnonix.apps.libcommon.adblock.engine.AdblockEngine;
import valnonix.apps.libcommon.adblock.storage.SerializedStorage;

public final class EngineSnapshot
{

  public static void delete()
  {
    SerializedStorage storage = new SerializedStorage();
    storage.deleteVersion();
    storage.deleteFilters();
    storage.deleteFilterUrls();
  }
  
  public static void save()
  {
    SerializedStorage storage = new SerializedStorage();
    storage.saveVersion();
    storage.saveFilters(AdblockEngine.getInstance().serialize());  
    storage.saveFilterUrls(AdblockEngine.getInstance().getFilterListKeys());
  }
}
