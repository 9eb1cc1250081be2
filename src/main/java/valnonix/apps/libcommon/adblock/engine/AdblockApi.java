/*
 * Declares the queries both engines answer: whether a request is blocked, whether a page is
 * whitelisted entirely or only for element hiding, and which blocking and exception rules apply to
 * a page.
 */
package valnonix.apps.libcommon.adblock.engine;

import java.util.List;

import valnonix.apps.libcommon.adblock.filter.RequestOptions;

public interface AdblockApi
{
  boolean shouldBlock(String url, RequestOptions opt, String pageUrl, String pageHost);

  boolean isWhitelisted(String documentUrl, String domain);

  boolean isElementHidingWhitelisted(String documentUrl, String domain);

  List<String> getBlockingRules(String docHost, String docUrl);

  List<String> getExceptionRules(String url, String domain);
}
