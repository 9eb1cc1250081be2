/*
 * Checks that ad-block rule text parsed by FilterListParser gives the expected blocking, exception
 * and element-hiding answers. blocker() installs the parsed collection as the ruleSet of the
 * shared AdblockEngine singleton and wraps it in a RequestBlocker, so every test installs its
 * rules before querying. Some queries go through the blocker and others straight to the engine.
 * The @After method puts an empty collection back so no rules outlive a test. Other tests
 * round-trip a collection through DataOutput and DataInput streams and check entry expiry and
 * abp:subscribe link parsing.
 */
package valnonix.apps.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import valnonix.apps.libcommon.adblock.AdBlockSubscription;
import valnonix.apps.libcommon.adblock.engine.AdblockEngine;
import valnonix.apps.libcommon.adblock.filter.RequestBlocker;
import valnonix.apps.libcommon.adblock.filter.FilterList;
import valnonix.apps.libcommon.adblock.filter.FilterListCollection;
import valnonix.apps.libcommon.adblock.filter.FilterRule;
import valnonix.apps.libcommon.adblock.filter.RequestFilter;
import valnonix.apps.libcommon.adblock.filter.RequestOptions;
import valnonix.apps.libcommon.adblock.matcher.Enablement;
import valnonix.apps.libcommon.adblock.matcher.Placeholder;
import valnonix.apps.libcommon.adblock.matcher.WhitelistProvider;
import valnonix.apps.libcommon.adblock.parser.FilterListParser;
import valnonix.apps.libcommon.adblock.storage.AdblockEntry;

/**
 * Rule parsing and matching, options, domains, expiry and the saved form the ad-block jobs rest on.
 * No app start; the sandbox is the browser job's (AdblockJobsTest), whose engine it leaves empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "valnonix.apps.adblock.sandbox.j22")
public class AdblockRulesTest {
	/**
	 * Shared fixture, one line per syntax feature: the || host anchor, the @@ exception, | start
	 * and end anchors, the * wildcard with the ^ separator, a /regex/, type and party options,
	 * domain lists with ~ negation, $document, $genericblock and $generichide exceptions, and ##,
	 * #@# and #?# cosmetic lines. Assertions depend on these exact lines; for example, the four
	 * cosmetic filters counted in parsesHeaderAndLines. Adding or dropping a line shifts those
	 * expectations.
	 */
	private static final String RULES = "[Adblock Plus 2.0]\n"
			+ "||ads.example.net^\n"
			+ "@@||ads.example.net/ok/\n"
			+ "|http://left.example/\n"
			+ ".swf|\n"
			+ "/banner/*/img^\n"
			+ "/\\/ad[0-9]+\\.gif/\n"
			+ "||scripts.example.org^$script\n"
			+ "||img.example.org^$image,third-party\n"
			+ "||own.example.org^$~third-party\n"
			+ "||dom.example.org^$domain=news.example.com|~sports.news.example.com\n"
			+ "||pop.example.org^$popup\n"
			+ "||ws.example.org^$~websocket\n"
			+ "||generic.example.org^\n"
			+ "||specific.example.org^$domain=plain.example\n"
			+ "@@||trusted.example^$document\n"
			+ "@@||plain.example^$genericblock\n"
			+ "##.ad\n"
			+ "news.example.com##.sponsor\n"
			+ "~sports.news.example.com##.promo\n"
			+ "example.com#@#.ad\n"
			+ "news.example.com#?#div:has(.x)\n"
			+ "@@||nohide.example^$generichide\n"
			+ "||font.example.org^$font\n";

	/**
	 * Builds a collection holding one list under a fixed key. The third parse argument is 0, the
	 * value that parsesHeaderAndLines shows stops reading at a Redirect header.
	 */
	private static FilterListCollection collection(String text) {
		FilterListCollection lists = new FilterListCollection();
		lists.addOrReplace(new FilterListParser().parse("http://lists.example/l.txt", text, 0));
		return lists;
	}

	/** The app's request blocker over the engine holding these rules, with "white.example" whitelisted. */
	private static RequestBlocker blocker(FilterListCollection lists) {
		// The engine is a singleton, so this assignment is what every later getInstance() caller
		// queries. selectsElementHidingByDomain calls blocker() only for this side effect and
		// ignores the returned blocker.
		AdblockEngine.getInstance().ruleSet = lists;
		WhitelistProvider whitelist = new WhitelistProvider() {
			@Override
			public List<String> getWhitelistedHosts() {
				return Collections.singletonList("white.example");
			}
		};
		// Never exempt and always enabled, so the blocker always reaches the rules.
		Enablement on = new Enablement() {
			public boolean isExempt() { return false; }
			public boolean isEnabled() { return true; }
		};
		return new RequestBlocker("t", AdblockEngine.getInstance(), whitelist, new Placeholder(), on);
	}

	@After
	public void emptyEngine() {
		// Without this reset, rules installed by one test would still answer queries in the next.
		AdblockEngine.getInstance().ruleSet = new FilterListCollection();
	}

	@Test
	public void parsesHeaderAndLines() {
		// The third argument is 1 here, so reading goes on past the Redirect header and the
		// trailing rule is kept. The count assertion below relies on this.
		FilterList list = new FilterListParser().parse("k", "[Adblock Plus 2.0]\n! Title: My list\n"
				+ "! Homepage: http%3A%2F%2Flists.example.net%2F\n! Expires: 12 hours (update frequency)\n"
				+ "! Version: 201801011200\n! Redirect: http://lists.example.net/new.txt\n||after.example^\n", 1);
		assertTrue(list.valid);
		assertEquals("My list", list.title);
		// The homepage header is percent-decoded and loses its trailing slash.
		assertEquals("http://lists.example.net", list.homepage);
		// Expiry is kept in seconds: 12 hours gives 12 * 3600 = 43200.
		assertEquals(12 * 3600, list.expireTime);
		assertEquals(201801011200L, list.version);
		assertEquals("http://lists.example.net/new.txt", list.redirectUrl);
		assertTrue(list.toString().contains("matchingFilters count: 1"));
		// a fresh download stops reading at the redirect; days count too; unknown units are ignored
		FilterList redirected = new FilterListParser().parse("k", "[Adblock Plus 2.0]\n! Redirect: http://x.example/\n||after.example^\n", 0);
		// The same layout parsed with 0 stops at the Redirect header, so no matching rule follows.
		assertTrue(redirected.toString().contains("matchingFilters count: 0"));
		assertEquals(4 * 86400, new FilterListParser().parse("k", "[Adblock Plus 2.0]\n! Expires: 4 days\n", 0).expireTime);
		// "weeks" is not a known unit, so the expiry stays 0 instead of failing the parse.
		assertEquals(0, new FilterListParser().parse("k", "[Adblock Plus 2.0]\n! Expires: 2 weeks\n", 0).expireTime);
		// Text without the Adblock header line is invalid, and so is empty text.
		assertFalse(new FilterListParser().parse("k", "<html>", 0).valid);
		assertFalse(new FilterListParser().parse("k", "", 0).valid);
		// lines of bare anchors or a bare exception marker do not stop the list
		assertTrue(new FilterListParser().parse("k", "[Adblock Plus 2.0]\n|\n||\n@@\n@@|$image\n||after.example^\n", 0)
				.toString().contains("matchingFilters count: 5"));
		// element-hiding emulation lines are skipped; a negated websocket option drops the rule
		FilterListCollection lists = collection(RULES);
		// The four are ##.ad, the .sponsor and .promo lines, and the #@#.ad exception. The #?#
		// line adds nothing.
		assertEquals(4, lists.countCosmeticFilters());
		// Dropping the ~websocket rule leaves nothing that matches ws.example.org, so the request
		// passes.
		assertFalse(blocker(lists).isBlockedRequest("http://ws.example.org/a.js", "http://news.example.com/"));
	}

	@Test
	public void matchesRequestsByPatternAnchorAndOptions() {
		RequestBlocker blocker = blocker(collection(RULES));
		String page = "http://news.example.com/index.html";
		// One URL per blocking rule. sub.ads.example.net matches ||ads.example.net^ because ||
		// allows any subdomain. ad12.gif matches the regex because 12 fills [0-9]+.
		// banner/big/img/1.png fills the * with "big".
		String[] blocked = {"http://ads.example.net/x.js", "http://sub.ads.example.net/x.js", "http://left.example/a",
				"http://cdn.example.com/movie.swf", "http://cdn.example.com/banner/big/img/1.png",
				"http://cdn.example.com/ad12.gif", "http://scripts.example.org/a.js", "http://img.example.org/a.png",
				"http://dom.example.org/a.js", "http://generic.example.org/a.js"};
		// Near misses. badads.example.net is not a subdomain boundary. An address only in the
		// query string is not the host. ?x=1 breaks the .swf| end anchor. banner/big/1.png lacks
		// /img. adx.gif has no digit. a.png is not a script. own.example.org is third-party from
		// the news page. Popup rules skip normal requests. The font rule skips a .js request.
		// cdn.example.com/a.js matches nothing.
		String[] passed = {"http://ads.example.net/ok/x.js", "http://badads.example.net/x.js",
				"http://example.com/?u=ads.example.net/", "http://x.example/?http://left.example/",
				"http://cdn.example.com/movie.swf?x=1", "http://cdn.example.com/banner/big/1.png",
				"http://cdn.example.com/adx.gif", "http://scripts.example.org/a.png", "http://own.example.org/a.png",
				"http://pop.example.org/a.js", "http://cdn.example.com/a.js", "http://font.example.org/a.js"};
		for (String url : blocked) assertTrue(url, blocker.isBlockedRequest(url, page));
		for (String url : passed) assertFalse(url, blocker.isBlockedRequest(url, page));
		// third-party and domain options follow the page
		assertFalse(blocker.isBlockedRequest("http://img.example.org/a.png", "http://img.example.org/"));
		assertTrue(blocker.isBlockedRequest("http://own.example.org/a.png", "http://www.own.example.org/"));
		// Listed via news.example.com but negated by ~sports.news.example.com, so the negation
		// wins for that subdomain.
		assertFalse(blocker.isBlockedRequest("http://dom.example.org/a.js", "http://sports.news.example.com/"));
		// A page outside the domain list never triggers a $domain rule.
		assertFalse(blocker.isBlockedRequest("http://dom.example.org/a.js", "http://other.example/"));
		// $document exception and whitelisted host: nothing is blocked; $genericblock: only rules naming the page's domain
		assertFalse(blocker.isBlockedRequest("http://ads.example.net/x.js", "http://trusted.example/"));
		assertFalse(blocker.isBlockedRequest("http://ads.example.net/x.js", "http://www.white.example/"));
		// $genericblock on plain.example turns off rules without a domain option, such as
		// generic.example.org.
		assertFalse(blocker.isBlockedRequest("http://generic.example.org/a.js", "http://plain.example/"));
		// A rule naming plain.example in its domain option still blocks under $genericblock.
		assertTrue(blocker.isBlockedRequest("http://specific.example.org/a.js", "http://plain.example/"));
		// a request without type bits still follows the rule's domains
		AdblockEngine engine = AdblockEngine.getInstance();
		// Empty RequestOptions carries no type bits, yet the rule's domain list still decides:
		// other.example is not listed.
		assertFalse(engine.shouldBlock("http://dom.example.org/a.js", new RequestOptions(), "http://other.example/", "other.example"));
		assertTrue(engine.shouldBlock("http://dom.example.org/a.js", new RequestOptions(), "http://news.example.com/", "news.example.com"));
		// popups are checked with the popup type
		assertTrue(blocker.checkRules("http://pop.example.org/", blocker.buildPopupContext("http://pop.example.org/",
				RequestBlocker.normalizeUrl(page)), page));
	}

	@Test
	public void selectsElementHidingByDomain() {
		AdblockEngine engine = AdblockEngine.getInstance();
		blocker(collection(RULES));
		// The news page gets the generic .ad plus .sponsor and .promo, since news.example.com is
		// not the negated sports subdomain.
		assertEquals(Arrays.asList(".ad", ".sponsor", ".promo"), engine.getBlockingRules("http://news.example.com/", "news.example.com"));
		// The example.com#@#.ad exception covers news.example.com as a subdomain. It is reported
		// separately rather than removed from the blocking list.
		assertEquals(Collections.singletonList(".ad"), engine.getExceptionRules("http://news.example.com/", "news.example.com"));
		// .promo is dropped for the negated sports subdomain, while .ad and .sponsor remain.
		assertEquals(Arrays.asList(".ad", ".sponsor"), engine.getBlockingRules("http://sports.news.example.com/", "sports.news.example.com"));
		assertEquals(Collections.emptyList(), engine.getExceptionRules("http://other.org/", "other.org"));
		// $generichide: only selectors naming a domain remain
		assertEquals(Collections.emptyList(), engine.getBlockingRules("http://nohide.example/", "nohide.example"));
	}

	@Test
	public void savedFormRestoresTheSameRules() throws Exception {
		FilterListCollection lists = collection(RULES);
		// A second list whose only rule has options and no pattern, so the saved form must carry
		// several lists and a pattern-less rule.
		lists.addOrReplace(new FilterListParser().parse("http://lists.example/2.txt", "[Adblock Plus 2.0]\n$websocket,domain=ws.example\n", 0));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		lists.writeTo(new DataOutputStream(bytes));
		FilterListCollection back = FilterListCollection.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// The collection read back must equal the written one, which needs equals on lists and
		// rules.
		assertEquals(lists, back);
		// equal regex rules hash alike
		assertEquals(1, new HashSet<>(Arrays.asList(new FilterRule(Pattern.compile("ad[0-9]"), new RequestFilter(), false),
				new FilterRule(Pattern.compile("ad[0-9]"), new RequestFilter(), false))).size());
		// The restored rules must behave the same: the regex rule, the $document exception and
		// cosmetic selection.
		RequestBlocker blocker = blocker(back);
		assertTrue(blocker.isBlockedRequest("http://cdn.example.com/ad12.gif", "http://news.example.com/"));
		assertFalse(blocker.isBlockedRequest("http://ads.example.net/x.js", "http://trusted.example/"));
		assertEquals(Arrays.asList(".ad", ".sponsor", ".promo"), AdblockEngine.getInstance().getBlockingRules("http://news.example.com/", "news.example.com"));
	}

	@Test
	public void entriesExpireAndLinksParse() {
		// Seconds since the epoch, the unit of the entry's time arguments. Entries below are given
		// now - 100 as their time.
		long now = System.currentTimeMillis() / 1000;
		// With 100 seconds elapsed and a 100-second limit the entry counts as expired. With a
		// 200-second limit it does not.
		assertTrue(new AdblockEntry(1, "A", "", "http://a.example/", now - 100, 100).isExpired());
		assertFalse(new AdblockEntry(1, "A", "", "http://a.example/", now - 100, 200).isExpired());
		// An entry built without times counts as expired.
		assertTrue(new AdblockEntry(1, "A", "", "http://a.example/").isExpired());
		// location and title are percent-decoded, and requiresLocation gives the link exactly one
		// requirement.
		AdBlockSubscription.Subscription link = AdBlockSubscription.parse(
				"abp:subscribe?location=http%3A%2F%2Fl.example%2Fa.txt&title=A%20list&requiresLocation=http%3A%2F%2Fl.example%2Fb.txt");
		assertEquals("http://l.example/a.txt", link.location);
		assertEquals("A list", link.title);
		assertTrue(link.isValid());
		assertTrue(link.hasOneRequirement());
		// A plain http URL with the same parameters is not a subscription link.
		assertFalse(AdBlockSubscription.parse("http://example.com/?location=x&title=y").isValid());
	}
}
