package valnonix.apps.libcommon.adblock.matcher;

import java.util.List;

import valnonix.apps.libcommon.adblock.config.AdBlockConfig;

/**
 * Gets the subscription list from the AdBlockConfig singleton on each call.
 */
public class RuleListProvider
{

  public List<String> getSettingRules()
  {
    return AdBlockConfig.getInstance().getSubscriptionStorage();
  }

}
