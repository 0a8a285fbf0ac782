/*
 * Stand-in for the Liferay portal that loads this module, which can't run on this machine. It
 * does the portal's part and no more: it wires the real Liferay kernel classes the module calls
 * (JSON, properties from portal-ext.properties, the database made from the module's tables.sql
 * and sample.sql, the counter), starts Felix so that MVCPortlet initialises, creates the module's
 * components from the OSGI-INF descriptors that bnd writes, and serves on localhost one page that
 * renders both portlets through the module's real JSPs, the resource URLs, a sign-in for the
 * sample users and /c/portal/extend_session. The EIP and Prixa stand-ins are served beside it.
 */
package stubs;

import com.liferay.counter.kernel.service.CounterLocalService;
import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.expando.kernel.util.ExpandoBridgeFactory;
import com.liferay.portal.json.JSONFactoryImpl;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.module.util.SystemBundleProvider;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletResponse;
import com.liferay.portal.kernel.security.permission.ResourceActions;
import com.liferay.portal.kernel.security.permission.ResourceActionsUtil;
import com.liferay.portal.kernel.service.GroupLocalService;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.service.PortletLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.util.PropsImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.ConsoleHandler;

import javax.portlet.Portlet;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceServingPortlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.felix.framework.Felix;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.jasper.servlet.JspServlet;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.hsqldb.jdbc.JDBCDataSource;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Portal extends HttpServlet {

	private static final long COMPANY_ID = 20097;
	private static final long GROUP_ID = 20121;

	private static Felix felix;

	final Tomcat tomcat = new Tomcat();
	final JDBCDataSource dataSource = new JDBCDataSource();
	final Map<String, Portlet> portlets = new TreeMap<>();

	public static void main(String[] args) throws Exception {
		Portal portal = start();
		System.out.println("Portal stand-in: http://localhost:" + portal.tomcat.getConnector().getLocalPort() + "/");
		portal.tomcat.getServer().await();
	}

	// Starts the portal stand-in and the EIP and Prixa stand-ins on the port of stubs.portal.port.
	public static Portal start() throws Exception {
		Portal portal = new Portal();
		// The api jar names a StAX parser that is not on this classpath: the JDK's parses the JSPs.
		System.setProperty("javax.xml.stream.XMLInputFactory", "com.sun.xml.internal.stream.XMLInputFactoryImpl");
		new JSONFactoryUtil().setJSONFactory(new JSONFactoryImpl());
		PropsUtil.setProps(new PropsImpl());
		portal.database();

		Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
		// Counters live only in memory, one per name, and the first increment of a name gives 1,
		// so generated ids start over at each launch, unlike the portal's counter service, which
		// keeps its values in the database.
		CounterLocalServiceUtil.setService(Portlets.proxy((m, a) -> m.equals("increment")
				? counters.computeIfAbsent((String) a[0], name -> new AtomicLong()).incrementAndGet() : Portlets.NONE,
				CounterLocalService.class));
		new PortalUtil().setPortal(Portlets.proxy((m, a) -> switch (m) {
			case "getHttpServletRequest" -> ((LiferayPortletRequest) a[0]).getHttpServletRequest();
			case "getHttpServletResponse" -> ((LiferayPortletResponse) a[0]).getHttpServletResponse();
			// getOriginalServletRequest hands back the request it is given, unlike the portal,
			// which unwraps it to the original servlet request.
			case "getOriginalServletRequest", "getLiferayPortletRequest", "getLiferayPortletResponse" -> a[0];
			default -> Portlets.NONE;
		}, com.liferay.portal.kernel.util.Portal.class));
		// Every ResourceActions method answers null, 0, false or empty here, unlike the portal,
		// which answers from the resource actions its modules declare.
		new ResourceActionsUtil().setResourceActions(Portlets.proxy((m, a) -> Portlets.NONE, ResourceActions.class));
		Group group = Portlets.proxy((m, a) -> m.equals("getGroupId") ? GROUP_ID : Portlets.NONE, Group.class);
		GroupLocalServiceUtil.setService(Portlets.proxy((m, a) -> m.equals("getGroup") ? group : Portlets.NONE,
				GroupLocalService.class));
		PortletApp portletApp = Portlets.proxy((m, a) -> m.equals("isWARFile") ? true : Portlets.NONE, PortletApp.class);
		PortletLocalServiceUtil.setService(Portlets.proxy((m, a) -> m.equals("getPortletApp") ? portletApp
				: Portlets.NONE, PortletLocalService.class));

		felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
				"felix.service.urlhandlers", "false"));
		felix.start();
		ExpandoBridge expandoBridge = Portlets.proxy((m, a) -> Portlets.NONE, ExpandoBridge.class);
		felix.getBundleContext().registerService(ExpandoBridgeFactory.class,
				(ExpandoBridgeFactory) Portlets.proxy((m, a) -> m.equals("getExpandoBridge") ? expandoBridge : Portlets.NONE,
						ExpandoBridgeFactory.class), null);

		portal.serve();
		portal.components();
		// Liferay's start drops the console handler of java.util.logging, where the module logs.
		java.util.logging.Logger.getLogger("").addHandler(new ConsoleHandler());
		return portal;
	}

	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		felix.stop();
		felix.waitForStop(10000);
	}

	// The in-memory database: the module's tables.sql, then the sample rows.
	private void database() throws Exception {
		dataSource.setURL("jdbc:hsqldb:mem:portal");
		dataSource.setUser("SA");
		try (Connection con = dataSource.getConnection(); Statement s = con.createStatement()) {
			for (String sql : (read("/META-INF/sql/tables.sql") + read("/sample.sql")).split(";")) {
				if (!sql.isBlank()) {
					s.execute(sql);
				}
			}
		}
		InfrastructureUtil.setDataSource(dataSource);
	}

	private void serve() throws Exception {
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(GetterUtil.getInteger(PropsUtil.get("stubs.portal.port")));
		Context context = tomcat.addContext("", new File("src/main/resources/META-INF/resources").getAbsolutePath());
		context.setSessionTimeout(GetterUtil.getInteger(PropsUtil.get("session.timeout")));
		((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
		context.addServletContainerInitializer(new JasperInitializer(), null);
		context.setDisplayName("amfscp-prixa-web");
		Tomcat.addServlet(context, "jsp", new JspServlet()).setLoadOnStartup(1);
		context.addServletMappingDecoded("*.jsp", "jsp");
		Tomcat.addServlet(context, "portal", this);
		context.addServletMappingDecoded("/", "portal");
		Tomcat.addServlet(context, "eip", new Eip());
		context.addServletMappingDecoded("/eip/*", "eip");
		Tomcat.addServlet(context, "prixa", new Prixa());
		context.addServletMappingDecoded("/prixa/*", "prixa");
		tomcat.getConnector();
		tomcat.start();
	}

	// Creates each component that bnd described: a portlet is initialised from its javax.portlet
	// properties, any other service is registered in Felix with its properties, where the
	// portlet's MVCPortlet finds it by javax.portlet.name and mvc.command.name.
	private void components() throws Exception {
		File[] descriptors = new File("target/classes/OSGI-INF").listFiles();
		Arrays.sort(descriptors);
		for (File descriptor : descriptors) {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor);
			Hashtable<String, Object> properties = new Hashtable<>();
			NodeList nodes = document.getElementsByTagName("property");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element property = (Element) nodes.item(i);
				properties.put(property.getAttribute("name"), property.getAttribute("value"));
			}
			String service = ((Element) document.getElementsByTagName("provide").item(0)).getAttribute("interface");
			Object component = Class.forName(((Element) document.getElementsByTagName("implementation").item(0))
					.getAttribute("class")).getConstructor().newInstance();

			if (component instanceof Portlet portlet) {
				String name = (String) properties.get("javax.portlet.name");
				Map<String, String> config = new TreeMap<>();
				properties.forEach((key, value) -> config.put(key, (String) value));
				portlet.init(Portlets.config(name, config,
						Portlets.context(((Context) tomcat.getHost().findChild("")).getServletContext())));
				portlets.put(name, portlet);
			} else {
				felix.getBundleContext().registerService(service, component, properties);
			}
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpSession session = request.getSession();
		switch (request.getServletPath()) {
			case "/c/portal/login" -> {
				User user = user(request.getParameter("login"));
				if (user != null) {
					// Sign-in needs only a screen name found in StandIn_User, and no password is
					// checked, unlike the portal's login.
					session.setAttribute(WebKeys.USER_ID, user.getUserId());
				}
				response.sendRedirect("/");
			}
			case "/c/portal/logout" -> {
				session.invalidate();
				response.sendRedirect("/");
			}
			// The session was renewed by the request itself, as the portal's extend_session does.
			case "/c/portal/extend_session" -> response.setStatus(HttpServletResponse.SC_OK);
			case "/" -> {
				try {
					portlets(request, response, session);
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
			default -> response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	private void portlets(HttpServletRequest request, HttpServletResponse response, HttpSession session)
			throws Exception {
		Object userId = session.getAttribute(WebKeys.USER_ID);
		User user = (userId != null) ? user(userId) : null;
		ThemeDisplay themeDisplay = new ThemeDisplay();
		themeDisplay.setCompany(Portlets.proxy((m, a) -> m.equals("getCompanyId") ? COMPANY_ID : Portlets.NONE,
				Company.class));
		themeDisplay.setUser((user != null) ? user : user(0));
		themeDisplay.setSignedIn(user != null);
		themeDisplay.setLocale(Locale.US);
		themeDisplay.setScopeGroupId(GROUP_ID);
		request.setAttribute(WebKeys.THEME_DISPLAY, themeDisplay);

		String portletName = request.getParameter("p_p_id");
		// Only the resource phase, p_p_lifecycle 2, goes to a portlet; an action request with
		// p_p_lifecycle 1 is not run as the portal would run it, and gets the rendered page
		// instead.
		if ("2".equals(request.getParameter("p_p_lifecycle")) && portlets.containsKey(portletName)) {
			((ResourceServingPortlet) portlets.get(portletName)).serveResource(
					Portlets.request(ResourceRequest.class, portletName, request),
					Portlets.response(ResourceResponse.class, portletName, response));
			return;
		}

		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Portal stand-in</title></head><body>");
		if (user != null) {
			out.println("<p>Signed in as " + HtmlUtil.escape(user.getFullName())
					+ " <a href=\"/c/portal/logout\">Sign out</a></p>");
		} else {
			out.println("<form method=\"post\" action=\"/c/portal/login\"><label>Screen name <input name=\"login\">"
					+ "</label> <button>Sign in</button></form>");
		}
		for (Map.Entry<String, Portlet> portlet : portlets.entrySet()) {
			out.println("<section id=\"p_p_id" + Portlets.namespace(portlet.getKey()) + "\">");
			out.flush();
			portlet.getValue().render(Portlets.request(RenderRequest.class, portlet.getKey(), request),
					Portlets.response(RenderResponse.class, portlet.getKey(), response));
			out.println("</section>");
		}
		out.println("</body></html>");
	}

	// A sample user by screen name or id; id 0 is the guest.
	private User user(Object key) throws IOException {
		String sql = "select userId, screenName, firstName, lastName, male, birthday, emailAddress from StandIn_User"
				+ ((key instanceof String) ? " where screenName = ?" : " where userId = ?");
		try (Connection con = dataSource.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setObject(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				Object[] row = { rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getBoolean(5),
						rs.getTimestamp(6), rs.getString(7) };
				return Portlets.proxy((m, a) -> switch (m) {
					case "getUserId" -> row[0];
					case "getScreenName" -> row[1];
					case "getFirstName" -> row[2];
					case "getLastName" -> row[3];
					case "getFullName" -> row[2] + " " + row[3];
					case "getMale" -> row[4];
					case "getBirthday" -> row[5];
					case "getEmailAddress" -> row[6];
					case "getCompanyId" -> COMPANY_ID;
					case "isGuestUser", "isDefaultUser" -> (long) row[0] == 0;
					default -> Portlets.NONE;
				}, User.class);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	static JSONObject json(HttpServletRequest request) throws Exception {
		return JSONFactoryUtil.createJSONObject(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	static void reply(HttpServletResponse response, int status, JSONObject json) throws IOException {
		response.setStatus(status);
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().print(json.toString());
	}

	static String read(String resource) throws IOException {
		try (InputStream is = Portal.class.getResourceAsStream(resource)) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// Hands Liferay's SystemBundleUtil the Felix framework of the stand-in.
	public static class FelixProvider implements SystemBundleProvider {

		@Override
		public Bundle getSystemBundle() {
			return felix;
		}
	}
}
