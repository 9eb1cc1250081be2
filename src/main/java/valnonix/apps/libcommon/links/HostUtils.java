package valnonix.apps.libcommon.links;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class HostUtils {

    private static final List<String> COMMON_PREFIXES = new ArrayList(Arrays.asList("www.", "w3.", "m."));

    public static String getDomain(String pageUrl) {
        return stripSubdomainPrefix(UrlUtils.getHost(pageUrl));
    }

    public static String stripSubdomainPrefix(String domain) {
        int position = 0;
        while (hasPrefixAt(domain, position)) {
            // Each matched prefix ends in '.', so indexOf lands on that dot and position always
            // moves forward. A malformed URL gives an empty host and returns "".
            position = domain.indexOf('.', position) + 1;
        }
        return domain.substring(position);
    }

    private static boolean hasPrefixAt(String domain, int position) {
        for (String prefix : COMMON_PREFIXES) {
            if (domain.startsWith(prefix, position))
                return true;
        }
        return false;
    }
}
