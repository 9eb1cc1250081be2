/*
 * Parses an abp:subscribe link into a Subscription. Each of the four parameters is found by its
 * text, and its value runs up to the next ampersand or to the end of the link, decoded by
 * UrlCodec. A missing parameter or a link in another form leaves empty strings.
 */
package valnonix.apps.libcommon.adblock;

import valnonix.apps.libcommon.links.UrlCodec;

public final class AdBlockSubscription
{
  private static final String PARAM_TITLE = "title=";
  private static final String PARAM_LOCATION = "location=";
  private static final String PARAM_REQUIREMENT_TITLE = "requiresTitle=";
  private static final String PARAM_REQUIREMENT_LOCATION = "requiresLocation=";

  public static Subscription parse(String url)
  {
    // The url must not be null. For example, "abp:subscribe?title=A&location=B" gives title "A"
    // and location "B", with both requirements empty.
    if (url.startsWith("abp:subscribe"))
    {
      String title="";
      String location="";
      String requirementTitle="";
      String requirementLocation="";

      // The search is case-sensitive, so "title=" does not match inside "requiresTitle=", and
      // "location=" does not match inside "requiresLocation=".
      int keyAddress=url.indexOf(PARAM_TITLE);
      if (keyAddress!=-1)
      {
        int valueAddress=keyAddress+PARAM_TITLE.length();
        title=extractValue(url,valueAddress);
      }

      keyAddress=url.indexOf(PARAM_LOCATION);
      if (keyAddress!=-1)
      {
        int valueAddress=keyAddress+PARAM_LOCATION.length();
        location=extractValue(url,valueAddress);
      }

      keyAddress=url.indexOf(PARAM_REQUIREMENT_TITLE);
      if (keyAddress!=-1)
      {
        int valueAddress=keyAddress+PARAM_REQUIREMENT_TITLE.length();
        requirementTitle=extractValue(url,valueAddress);
      }

      keyAddress=url.indexOf(PARAM_REQUIREMENT_LOCATION);
      if (keyAddress!=-1)
      {
        int valueAddress=keyAddress+PARAM_REQUIREMENT_LOCATION.length();
        requirementLocation=extractValue(url,valueAddress);
      }

      return new Subscription(title,location,requirementTitle,requirementLocation);
    }

    return new Subscription();
  }

  private static String extractValue(String url,int valueAddress)
  {
    String result="";
    // The value ends at the first ampersand after it starts; with no ampersand, the rest of the
    // string is taken.
    int nextParamAddress=url.indexOf('&',valueAddress);
    if (nextParamAddress!=-1)
    {
      result=url.substring(valueAddress,nextParamAddress);
    }
    else
    {
      result=url.substring(valueAddress);
    }
    return UrlCodec.decodeSafely(result);
  }

  public final static class Subscription
  {
    public String title;
    public String location;
    public String requiresTitle;
    public String requiresLocation;

    public Subscription()
    {
      this("","","","");
    }

    public Subscription(String title,String location,String requiresTitle,String requiresLocation)
    {
      this.title=title;
      this.location=location;
      this.requiresLocation=requiresLocation;
      this.requiresTitle=requiresTitle;
    }

    public boolean isValid()
    {
      // Both the title and the location are needed, so the default all-empty Subscription is never
      // valid.
      return !title.isEmpty() && !location.isEmpty();
    }

    public boolean hasOneRequirement()
    {
      // The XOR is true only when exactly one of the two is empty: with both empty it is false,
      // and with both set it is false.
      return requiresTitle.isEmpty() ^ requiresLocation.isEmpty();
    }
  }
}
