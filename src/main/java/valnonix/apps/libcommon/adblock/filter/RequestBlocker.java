/*
 * Decides whether a WebView request is blocked by building a RequestOptions context and asking the
 * AdblockApi rules. isBlockedRequest and isBlockedResource both return false first when enablement
 * is exempt or isWhitelisted holds, and isBlockedResource never blocks main-frame loads. The
 * context carries a resource type taken from the file extension, an XHR flag from the
 * X-Requested-With header, a popup flag from buildPopupContext and a third-party flag. Hosts are
 * compared in the form normalizeUrl returns.
 */
package valnonix.apps.libcommon.adblock.filter;

import android.net.Uri;
import android.support.annotation.RequiresApi;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import valnonix.apps.libcommon.adblock.engine.AdblockApi;
import valnonix.apps.libcommon.adblock.matcher.DomainMatcher;
import valnonix.apps.libcommon.adblock.matcher.Enablement;
import valnonix.apps.libcommon.adblock.matcher.Placeholder;
import valnonix.apps.libcommon.adblock.matcher.WhitelistProvider;
import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.files.FileTypes;
import valnonix.apps.libcommon.links.HostUtils;
import valnonix.apps.libcommon.links.UrlUtils;
import valnonix.apps.libcommon.log.Logger;

public final class RequestBlocker {
    public static final List<String> allowedDomains;
    /**
     * Anchored at both ends, so the whole extension must match: "htm", "xhtml", "php5" and "aspx"
     * match, while "php10" does not because \d? allows one digit.
     */
    private static final Pattern htmlPattern;
    public AdblockApi rules;
    private String tag;
    private WhitelistProvider domainExemptions;
    private Placeholder cosmeticRules;
    public Enablement enablement;

    static {
        allowedDomains = new ArrayList<>();
        htmlPattern = Pattern.compile("^(x?html?|phtml|html5|php\\d?|aspx?|jsp)$");
    }

    public RequestBlocker(String logTag, AdblockApi adBlockApi, WhitelistProvider whitelist, Placeholder cssCollection, Enablement enablement) {
        this.tag = logTag;
        this.rules = adBlockApi;
        this.domainExemptions = whitelist;
        this.cosmeticRules = cssCollection;
        this.enablement = enablement;
    }

    /**
     * Returns true when the stripped host equals an exemption entry or when rules.isWhitelisted returns
     * true. The callers below treat true as a reason to skip rule checking.
     */
    public final boolean isWhitelisted(String url) {
        // The exemption list is checked first, so rules.isWhitelisted is never called for an
        // exempt host.
        String strippedHost = normalizeUrl(url);
        
        if (isInExemptions(strippedHost))
            return true;

        if (this.rules.isWhitelisted(url, strippedHost))
            return true;

        return false;
    }

    /**
     * Uses the same exemption test as isWhitelisted before asking
     * rules.isElementHidingWhitelisted.
     */
    public final boolean isElementHidingWhitelisted(String url) {
        String strippedHost = normalizeUrl(url);

        if (isInExemptions(strippedHost))
            return true;

        if (this.rules.isElementHidingWhitelisted(url, strippedHost))
            return true;

        return false;
    }

    /**
     * Returns false without consulting the rule engine when enablement is exempt or isWhitelisted
     * is true. Otherwise it builds a context from anUrl and checks the rules.
     */
    public final boolean isBlockedRequest(String anUrl, String url) {
        String strippedUrlHost = normalizeUrl(url);

        if (enablement.isExempt() || isWhitelisted(url))
            return false;

        // The context's type comes from anUrl, while the third-party test compares anUrl's host
        // with the stripped host of url.
        RequestOptions context = buildUrlContext(anUrl, strippedUrlHost);
        return checkRules(anUrl, context, url);
    }

    @RequiresApi(api = 21 )
    public final boolean isBlockedResource(WebResourceRequest request, String url) {
        // Main-frame loads are never blocked, and this is decided before any host work.
        if (enablement.isExempt() || request.isForMainFrame())
            return false;

        String host = normalizeUrl(url);
        if (isWhitelisted(url))
            return false;

        RequestOptions context = buildRequestContext(request, host);
        String anUrl = request.getUrl().toString();

        return checkRules(anUrl, context, url);
    }

    /**
     * normalizeUrl(url) is recomputed here, so a caller holding a ready context, such as one from
     * buildPopupContext, can call this directly.
     */
    public final boolean checkRules(String anUrl, RequestOptions context, String url) {
        String strippedUrlHost = normalizeUrl(url);
        if (rules.shouldBlock(anUrl, context, url, strippedUrlHost)) {
            // the message is built, but only the tag is passed to the logger
            new StringBuilder("Blocking ").append(context.isPopup() ? "popup " : "").append("request: ").append(anUrl);
            Logger.debug(this.tag);
            return true;
        }
        return false;
    }

    public static String normalizeUrl(String url) {
        String strippedUrlHost = UrlUtils.getHost(url);
        // When UrlUtils.getHost gives null or an empty string, the input is returned unchanged, so
        // the result is not always a host.
        if (strippedUrlHost != null && !strippedUrlHost.isEmpty())
            strippedUrlHost = HostUtils.stripSubdomainPrefix(strippedUrlHost);
        else strippedUrlHost = url;
        return strippedUrlHost;
    }

    private boolean isInExemptions(String host) {
        for (String exemption : this.domainExemptions.getWhitelistedHosts()) {
            // Exact, case-sensitive equality on the stripped host; no subdomain or suffix matching
            // is done here.
            if (host.equals(exemption))
                return true;
        }

        return false;
    }

    /**
     * Any exception while reading the request falls back to the withOther default.
     */
    @RequiresApi(api = 21)
    private RequestOptions buildRequestContext(WebResourceRequest req, String url) {
        RequestOptions ctx = new RequestOptions();

        try {
            Map<String, String> headers = req.getRequestHeaders();
            String requestedWithHeader = (headers != null) ? headers.get("X-Requested-With") : null;

            // The header must equal "XMLHttpRequest" exactly; the 0x40 flag is then set and the
            // method returns early, so extension and third-party checks are skipped and thirdParty
            // stays as RequestOptions sets it.
            boolean isXhr = (requestedWithHeader != null && requestedWithHeader.equals("XMLHttpRequest"));
            if (isXhr) {
                ctx.types |= 0x40L;
                return ctx;
            }

            Uri anUri = req.getUrl();
            fillContext(anUri, url, ctx);
        } catch (Exception ex) {
            new StringBuilder("Exception while getting resource context for request: ").append(req.getUrl().toString());
            Logger.info(this.tag);
            ctx.withOther();
        }

        return ctx;
    }

    private RequestOptions buildUrlContext(String anUrl, String url) {
        RequestOptions ctx = new RequestOptions();

        try {
            Uri anUri = Uri.parse(anUrl);
            fillContext(anUri, url, ctx);
        } catch (Exception ex) {
            "Exception while getting resource context for url: ".concat(String.valueOf(anUrl));
            Logger.info(this.tag);
            ctx.withOther();
        }

        return ctx;
    }

    /**
     * Opaque URIs such as "mailto:x" have no path or host, so they get the withOther default and
     * skip the third-party check.
     */
    private static void fillContext(Uri anUri, String url, RequestOptions ctx) {
        if (anUri.isOpaque()) {
            ctx.withOther();
            return;
        }
        String resourcePath = anUri.getPath();
        // The extension is lowercased, so a path ending in ".JS" still counts as a script.
        String extension = resourcePath != null ? FilePaths.getExtension(resourcePath).toLowerCase() : null;
        setResourceType(extension, ctx);
        setThirdParty(anUri, url, ctx);
    }

    /**
     * The 0x80 flag is set before parsing, so it survives a parse failure; checkRules reads it
     * back through isPopup.
     */
    public final RequestOptions buildPopupContext(String anUrl, String url) {
        RequestOptions ctx = new RequestOptions();
        ctx.types |= 0x80L;

        try {
            Uri anUri = Uri.parse(anUrl);
            fillContext(anUri, url, ctx);
            // The popup flag and any fields fillContext set are returned; a parse failure returns
            // the context with only the popup flag set.
            return ctx;
        } catch (Exception e) {
            "Exception while parsing popup url: ".concat(String.valueOf(anUrl));
            Logger.info(this.tag);
            return ctx;
        }
    }

    /**
     * Maps a lowercased file extension to a RequestOptions setter. "js" and "css" are tested
     * before FileTypes.isImage. An empty, null or unmatched extension ends in withOther.
     */
    private static void setResourceType(String extension, RequestOptions ctx) {
        if (extension == null || extension.isEmpty()) {
            ctx.withOther();
            return;
        }

        extension = extension.toLowerCase();

        if (extension.equals("js")) {
            ctx.withScript();
            return;
        }

        if (extension.equals("css")) {
            ctx.withStylesheet();
            return;
        }

        if (FileTypes.isImage(extension)) {
            ctx.withImage();
            return;
        }

        if (extension.equals("swf")) {
            ctx.withObject();
            return;
        }

        if (htmlPattern.matcher(extension).find()) {
            ctx.withSubdocument();
            return;
        }

        ctx.withOther();
    }

    private static void setThirdParty(Uri anUri, String url, RequestOptions ctx) {
        String host = anUri.getHost();
        // A request without a host is treated as first-party.
        if (host == null || host.isEmpty()) {
            ctx.thirdParty = false;
            return;
        }

        // Only the request host is stripped here; the two request paths pass normalizeUrl output
        // as url, while buildPopupContext passes url as its caller gave it.
        host = HostUtils.stripSubdomainPrefix(host);
        if (DomainMatcher.isThirdParty(host, url))
            ctx.thirdParty = true;
        else
            ctx.thirdParty = false;
    }
}
