/*
 * Runs end-to-end tests of the Prixa and extend-session portlets over HTTP against a Portal
 * started once for the whole class. Each test builds its own Browser, which signs in by posting to
 * the login path, reads the authToken from the rendered page and posts namespaced resource calls
 * with it. Results are checked in the JSON replies and, through query, in the AMFSCP tables. All
 * tests share those tables, so row checks are made relative to a count taken first or to the
 * largest key.
 */
package web.amfscp.prixa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.util.PropsImpl;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Portal;

/**
 * Drives the module as a browser does, through the portal stand-in and the EIP and Prixa
 * stand-ins: budi has two policies of which EIP confirms 315-1000001; sari owns 316-2000001.
 */
class PrixaPortletTest {

	/**
	 * These portlet ids serve both as p_p_id and, as "_id_", the prefix of every parameter posted
	 * to that portlet.
	 */
	private static final String PRIXA = "amfscp_prixa_web_portlet";
	private static final String EXTEND_SESSION = "amfscp_extend_session_web_portlet";

	/**
	 * Shared by every test: it is started before the first test and stopped after the last.
	 */
	private static Portal portal;

	@BeforeAll
	static void start() throws Exception {
		portal = Portal.start();
	}

	@AfterAll
	static void stop() throws Exception {
		portal.stop();
	}

	@Test
	void prixaPageListsThePoliciesEipConfirmsAndTheSamplesFirstInDev() throws Exception {
		Browser budi = new Browser("budi");
		String page = budi.page();
		assertTrue(page.contains("<option value=\"315-1000001\">"));
		// Only the policy EIP confirms is offered, so 315-1000002 must not appear anywhere in the
		// page.
		assertFalse(page.contains("315-1000002"));

		String devPage = withProps(Map.of("amfscp.dev", "true"), budi);
		// The assertions compare positions in the page: the first sample number must come before
		// the second, and the second before budi's own option.
		assertTrue(devPage.indexOf("100-680-0000242") < devPage.indexOf("316-7209679"));
		assertTrue(devPage.indexOf("316-7209679") < devPage.indexOf("<option value=\"315-1000001\">"));
	}

	@Test
	void extendSessionPageShowsTheMinutesLeft() throws Exception {
		// Captures the minutes attribute, which may be fractional, and the mm:ss text shown inside
		// the element.
		Matcher minutes = Pattern.compile("data-remaining-time-minute=\"([0-9.]+)\"[^>]*>(\\d+:\\d\\d)<")
				.matcher(new Browser("budi").page());
		assertTrue(minutes.find());
		// session.timeout 15 less session.timeout.warning 1 less the minute before the warning
		assertEquals(13, Double.parseDouble(minutes.group(1)), 0.1);
		// A countdown from 13 minutes reads 13:ss at first, or 12:ss once seconds have passed.
		assertTrue(minutes.group(2).matches("1[23]:\\d\\d"));
	}

	@Test
	void getInsuredAnswersTheInsuredOfThePolicy() throws Exception {
		JSONObject data = new Browser("budi").resource(PRIXA, "/getInsured", "policyNo", "315-1000001")
				.getJSONObject("data");
		assertEquals("RLS", data.getString("channel"));
		assertEquals("MKO16", data.getString("planCode"));
		assertEquals(2, data.getJSONArray("insured").length());
		// Index 1 is the second insured of the policy.
		assertEquals("Rina Santoso", data.getJSONArray("insured").getJSONObject(1).getString("fullName"));
	}

	@Test
	void getAdmedikaAnswersTheAdmedikaDataOfTheUsersPolicy() throws Exception {
		JSONObject policy = admedika(new Browser("budi"), "315-1000001", "3206141").getJSONArray("policy_list")
				.getJSONObject(0);
		assertEquals("MKO16", policy.getString("plan_code"));
		assertEquals("8012003206141001",
				policy.getJSONArray("insured_list").getJSONObject(0).getString("tpa_card_number"));
	}

	@Test
	void submitAnswersThePrixaLinkAndStoresTheRegistration() throws Exception {
		Browser budi = new Browser("budi");
		String url = submit(budi, "3206141").getString("url");
		// The token is everything after "token=" in the link, and 6 is the length of that marker.
		String token = url.substring(url.indexOf("token=") + 6);

		assertTrue(budi.get(url).contains("For Budi Santoso, policy 315-1000001, insured 3206141"));
		// query joins columns with a space, so "0 880001" means status 0 and card number 880001.
		assertEquals("0 880001", query("select status, cardNumber from AMFSCP_PrixaRegistration where jwt = ?", token));
		// classPK is stored as text, so the registration key is cast to varchar before comparing.
		// Exactly one UPDATE audit row must exist for it.
		assertEquals("1", query("select count(*) from AMFSCP_AuditTrail where action = 'UPDATE' and classPK = ("
				+ "select cast(registrationId as varchar(75)) from AMFSCP_PrixaRegistration where jwt = ?)", token));
	}

	@Test
	void checkSessionRefreshesTheTimerThenExtendsTheSessionOnceAfterTheDeadline() throws Exception {
		Browser budi = new Browser("budi");
		submit(budi, "3206141");

		JSONObject before = budi.resource(EXTEND_SESSION, "/checkSession");
		assertTrue(before.getBoolean("refreshTimer"));
		assertFalse(before.getBoolean("extendSession"));
		assertEquals(13, before.getDouble("remainingTimeMinute"), 0.1);

		// With no minutes between the warning and the timeout, the page renews a deadline already past.
		withProps(Map.of("session.timeout", "2"), budi);
		// withProps has already restored the default properties, so this call runs under them.
		JSONObject after = budi.resource(EXTEND_SESSION, "/checkSession");
		assertTrue(after.getBoolean("extendSession"));
		assertFalse(after.getBoolean("refreshTimer"));

		JSONObject again = budi.resource(EXTEND_SESSION, "/checkSession");
		// A third check in a row must neither extend nor refresh, so the extension happens only
		// once.
		assertFalse(again.getBoolean("extendSession") || again.getBoolean("refreshTimer"));
	}

	@Test
	void guestAndWrongAuthTokenGetTheErrorReply() throws Exception {
		// A null screen name skips the login post, so this browser stays a guest.
		Browser guest = new Browser(null);
		assertTrue(guest.page().contains("Please sign in to continue."));
		// The guest test in SecurityHandlerUtil.check runs before the token test, so the guest
		// gets the sign-in message whatever token it sends.
		JSONObject guestReply = guest.resource(PRIXA, "/getInsured", "policyNo", "315-1000001");
		assertEquals(500, guestReply.getInt("status"));
		assertEquals("Please sign in to continue.", guestReply.getString("errorMessage"));

		Browser budi = new Browser("budi");
		budi.page();
		// Set after page(), so resource keeps this value, because resource only reloads the page
		// while the token is empty.
		budi.authToken = "not-the-session-token";
		for (String[] command : new String[][] { { PRIXA, "/getInsured" }, { PRIXA, "/getAdmedika" },
				{ PRIXA, "/submit" }, { EXTEND_SESSION, "/checkSession" } }) {
			JSONObject reply = budi.resource(command[0], command[1], "policyNo", "315-1000001");
			assertEquals(500, reply.getInt("status"));
			// The command name is the assertion message, so a failure shows which command accepted
			// the wrong token.
			assertTrue(reply.getString("errorMessage").contains("could not be verified"), command[1]);
		}
	}

	@Test
	void getInsuredAndGetAdmedikaRefuseAPolicyThatIsNotTheUsers() throws Exception {
		Browser budi = new Browser("budi");
		for (String command : new String[] { "/getInsured", "/getAdmedika" }) {
			// This policy is sari's, so both commands must refuse budi with the same Admedika
			// error text.
			JSONObject reply = budi.resource(PRIXA, command, "policyNo", "316-2000001", "insured", "3303422");
			assertEquals(500, reply.getInt("status"), command);
			assertEquals("Failed to get the Admedika data of the policy.", reply.getString("errorMessage"));
		}
	}

	@Test
	void secondSubmitBeforeTheLinkExpiresReusesItAndKeepsItOutOfTheLog() throws Exception {
		Browser budi = new Browser("budi");
		// Counted before the two submits, so the check below holds whatever rows earlier tests
		// left.
		String registrations = query("select count(*) from AMFSCP_PrixaRegistration");
		ByteArrayOutputStream logged = new ByteArrayOutputStream();
		StreamHandler handler = new StreamHandler(logged, new SimpleFormatter());
		// A handler on the root java.util.logging logger collects everything logged during the two
		// submits.
		Logger.getLogger("").addHandler(handler);
		String url;
		try {
			url = submit(budi, "3206141").getString("url");
			// The second submit comes right after the first, so it must answer the same link.
			assertEquals(url, submit(budi, "3206141").getString("url"));
		} finally {
			Logger.getLogger("").removeHandler(handler);
			// close flushes the handler's buffered output into logged before it is read below, and
			// removing the handler stops later tests from being captured.
			handler.close();
		}
		// Two submits must add only one row.
		assertEquals(Integer.parseInt(registrations) + 1,
				Integer.parseInt(query("select count(*) from AMFSCP_PrixaRegistration")));
		// The link carries the Prixa login token, which stays out of the log.
		assertFalse(logged.toString().contains(url.substring(url.indexOf("token=") + 6)));
	}

	@Test
	void prixaRefusalMarksTheRegistrationFailedAndAnswersPrixasMessage() throws Exception {
		// Rina has no TPA card, so Prixa refuses her registration.
		JSONObject reply = submit(new Browser("budi"), "3206142");
		assertEquals(500, reply.getInt("status"));
		assertEquals("Registration refused: tpa_card_number is required", reply.getString("errorMessage"));
		// The row with the largest key is taken to be this submit's registration.
		assertEquals("8", query("select status from AMFSCP_PrixaRegistration where registrationId = ("
				+ "select max(registrationId) from AMFSCP_PrixaRegistration)"));
	}

	private static JSONObject admedika(Browser browser, String policyNo, String insured) throws Exception {
		return browser.resource(PRIXA, "/getAdmedika", "policyNo", policyNo, "insured", insured).getJSONObject("data");
	}

	private static JSONObject submit(Browser browser, String insuredId) throws Exception {
		// Every submit is for policy 315-1000001. It first fetches that insured's Admedika data
		// and posts it as the dataAdmedika text.
		return browser.resource(PRIXA, "/submit", "policyNo", "315-1000001", "insuredId", insuredId, "latitude",
				"-6.2", "longitude", "106.8", "dataAdmedika",
				admedika(browser, "315-1000001", insuredId).toString());
	}

	// Renders the page with the given portal properties in place of the stand-in's.
	private static String withProps(Map<String, String> props, Browser browser) throws Exception {
		// The anonymous PropsImpl answers from props first and falls back to the normal value for
		// any other key.
		PropsUtil.setProps(new PropsImpl() {

			@Override
			public String get(String key) {
				return props.getOrDefault(key, super.get(key));
			}
		});
		try {
			return browser.page();
		} finally {
			// A fresh PropsImpl is set even when rendering fails, so later tests see the default
			// properties.
			PropsUtil.setProps(new PropsImpl());
		}
	}

	private static String query(String sql, String... parameters) throws Exception {
		// Reads only the first row and joins its columns with single spaces. For example, status 0
		// and card 880001 give "0 880001".
		try (Connection con = DataAccess.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				ps.setString(i + 1, parameters[i]);
			}
			ResultSet rs = ps.executeQuery();
			rs.next();
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				row.append(i > 1 ? " " : "").append(rs.getString(i));
			}
			return row.toString();
		}
	}

	// A browser session on the portal stand-in, signed in as the sample user unless null.
	private static class Browser {

		/**
		 * Each Browser keeps its own cookies and so is its own portal session. Redirects are
		 * followed, so the login post ends on the page it redirects to.
		 */
		private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
				.followRedirects(HttpClient.Redirect.NORMAL).build();
		private final String base = "http://localhost:" + PropsUtil.get("stubs.portal.port");
		/**
		 * Empty until a page is read, and resource checks for emptiness to decide whether to load
		 * the page first.
		 */
		private String authToken = "";

		Browser(String screenName) throws Exception {
			if (screenName != null) {
				post("/c/portal/login", "login", screenName);
			}
		}

		String page() throws Exception {
			String page = get(base + "/");
			// The token is taken from a script line of the form authToken = '...'. A page without
			// that line leaves the previous token in place.
			Matcher matcher = Pattern.compile("authToken = '([^']*)'").matcher(page);
			if (matcher.find()) {
				authToken = matcher.group(1);
			}
			return page;
		}

		String get(String url) throws Exception {
			return send(HttpRequest.newBuilder(URI.create(url)));
		}

		// Posts the parameters with the portlet's namespace, as the page's script does.
		JSONObject resource(String portlet, String resourceId, String... parameters) throws Exception {
			if (authToken.isEmpty()) {
				page();
			}
			String[] namespaced = new String[parameters.length + 2];
			for (int i = 0; i < parameters.length; i++) {
				// Even positions are names and get the namespace prefix, and odd positions are
				// values. For PRIXA, ("policyNo", "315-1000001") becomes
				// ("_amfscp_prixa_web_portlet_policyNo", "315-1000001").
				namespaced[i] = (i % 2 == 0) ? "_" + portlet + "_" + parameters[i] : parameters[i];
			}
			// The token is added last under the same namespace, and the portlet reads it as its
			// authToken parameter.
			namespaced[parameters.length] = "_" + portlet + "_authToken";
			namespaced[parameters.length + 1] = authToken;
			// p_p_lifecycle=2 makes this a resource request, so SecurityHandlerUtil applies the
			// token test to it.
			return JSONFactoryUtil.createJSONObject(
					post("/?p_p_id=" + portlet + "&p_p_lifecycle=2&p_p_resource_id=" + resourceId, namespaced));
		}

		private String post(String path, String... parameters) throws Exception {
			StringBuilder body = new StringBuilder();
			// Expects an even count of name/value pairs, each URL-encoded and joined with "&".
			for (int i = 0; i < parameters.length; i += 2) {
				body.append(i > 0 ? "&" : "").append(URLEncoder.encode(parameters[i], StandardCharsets.UTF_8))
						.append('=').append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
			}
			return send(HttpRequest.newBuilder(URI.create(base + path))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
		}

		private String send(HttpRequest.Builder request) throws Exception {
			// Answers the body as text whatever the status code, so error replies are parsed the
			// same way as others.
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
		}
	}
}
