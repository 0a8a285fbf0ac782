/*
 * Stand-in for the portal's portlet container (part of the portal stand-in, see Portal): the
 * portlet config, context, requests, responses, sessions, dispatchers and resource URLs that the
 * portal hands a portlet, laid over the servlet request that Tomcat serves. Each interface is a
 * java.lang.reflect.Proxy; a method that no portlet here calls answers null, 0, false or empty.
 */
package stubs;

import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.LiferayPortletRequest;
import com.liferay.portal.kernel.portlet.LiferayPortletResponse;

import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletSession;
import javax.portlet.ResourceURL;
import javax.portlet.WindowState;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Portlets {

	static final Object NONE = new Object();

	interface Answer {
		Object answer(String method, Object[] args) throws Exception;
	}

	// An object of the given interfaces whose methods are answered by answer; where it answers
	// NONE, the method answers null, 0, false or empty.
	@SuppressWarnings("unchecked")
	static <T> T proxy(Answer answer, Class<?>... types) {
		return (T) Proxy.newProxyInstance(Portlets.class.getClassLoader(), types, (self, method, args) -> {
			Object[] a = (args == null) ? new Object[0] : args;
			Object value = answer.answer(method.getName(), a);
			if (value != NONE) {
				return value;
			}
			Class<?> type = method.getReturnType();
			return switch (method.getName()) {
				case "hashCode" -> System.identityHashCode(self);
				case "equals" -> self == a[0];
				case "toString" -> types[0].getSimpleName();
				default -> (type.isPrimitive() && type != void.class) ? Array.get(Array.newInstance(type, 1), 0)
						: type.isArray() ? Array.newInstance(type.getComponentType(), 0)
						: type.isAssignableFrom(List.class) ? List.of()
						: type.isAssignableFrom(Set.class) ? Set.of()
						: type.isAssignableFrom(Map.class) ? Map.of()
						: type == java.util.Enumeration.class ? Collections.emptyEnumeration() : null;
			};
		});
	}

	static PortletConfig config(String portletName, Map<String, String> properties, PortletContext context) {
		String initParam = "javax.portlet.init-param.";
		return proxy((m, a) -> switch (m) {
			case "getPortletName", "getPortletId" -> portletName;
			case "getInitParameter" -> properties.get(initParam + a[0]);
			case "getInitParameterNames" -> Collections.enumeration(properties.keySet().stream()
					.filter(k -> k.startsWith(initParam)).map(k -> k.substring(initParam.length())).toList());
			case "getPortletContext" -> context;
			case "getResourceBundle" -> ResourceBundle.getBundle(properties.get("javax.portlet.resource-bundle"),
					(Locale) a[0]);
			default -> NONE;
		}, LiferayPortletConfig.class);
	}

	static PortletContext context(ServletContext servletContext) {
		return proxy((m, a) -> switch (m) {
			case "getPortletContextName" -> servletContext.getServletContextName();
			case "getResourcePaths" -> servletContext.getResourcePaths((String) a[0]);
			case "getResourceAsStream" -> servletContext.getResourceAsStream((String) a[0]);
			case "getAttribute" -> servletContext.getAttribute((String) a[0]);
			case "getMajorVersion", "getEffectiveMajorVersion" -> 3;
			case "getRequestDispatcher" -> dispatcher(servletContext, (String) a[0]);
			default -> NONE;
		}, PortletContext.class);
	}

	// Includes the path as the portal does: the servlet request carries the portlet request and
	// response, and the view writes into the page.
	static PortletRequestDispatcher dispatcher(ServletContext servletContext, String path) {
		return proxy((m, a) -> {
			if (!m.equals("include") && !m.equals("forward")) {
				return NONE;
			}
			HttpServletRequest request = ((LiferayPortletRequest) a[0]).getHttpServletRequest();
			request.setAttribute("javax.portlet.request", a[0]);
			request.setAttribute("javax.portlet.response", a[1]);
			servletContext.getRequestDispatcher(path).include(request,
					((LiferayPortletResponse) a[1]).getHttpServletResponse());
			return null;
		}, PortletRequestDispatcher.class);
	}

	// A render or resource request of the portlet. Its parameters are the request's parameters
	// that carry the portlet's namespace, without it; its attributes are the servlet request's.
	static <T> T request(Class<T> type, String portletName, HttpServletRequest request) {
		String namespace = namespace(portletName);
		Map<String, String[]> parameters = new HashMap<>();
		request.getParameterMap().forEach((name, values) -> {
			if (name.startsWith(namespace)) {
				parameters.put(name.substring(namespace.length()), values);
			}
		});
		PortletSession portletSession = session(portletName, request.getSession());
		return proxy((m, a) -> switch (m) {
			case "getAttribute" -> request.getAttribute((String) a[0]);
			case "setAttribute" -> {
				request.setAttribute((String) a[0], a[1]);
				yield null;
			}
			case "removeAttribute" -> {
				request.removeAttribute((String) a[0]);
				yield null;
			}
			case "getAttributeNames" -> request.getAttributeNames();
			case "getParameter" -> parameters.containsKey(a[0]) ? parameters.get(a[0])[0] : null;
			case "getParameterValues" -> parameters.get(a[0]);
			case "getParameterMap" -> parameters;
			case "getParameterNames" -> Collections.enumeration(parameters.keySet());
			case "getPortletSession" -> portletSession;
			// The locale is always Locale.US here, unlike the portal, which gives the locale of
			// the user or request.
			case "getLocale" -> Locale.US;
			// Mode and window state are fixed at VIEW and NORMAL, whatever p_p_mode or p_p_state
			// the request carries, unlike the portal, which takes them from the request.
			case "getPortletMode" -> PortletMode.VIEW;
			case "getWindowState" -> WindowState.NORMAL;
			case "getResourceID" -> request.getParameter("p_p_resource_id");
			case "getPortletName" -> portletName;
			case "getContextPath" -> request.getContextPath();
			case "getHttpServletRequest", "getOriginalHttpServletRequest" -> request;
			default -> NONE;
		}, type, LiferayPortletRequest.class);
	}

	static <T> T response(Class<T> type, String portletName, HttpServletResponse response) {
		return proxy((m, a) -> switch (m) {
			case "getNamespace" -> namespace(portletName);
			case "getWriter" -> response.getWriter();
			case "setContentType" -> {
				response.setContentType((String) a[0]);
				yield null;
			}
			case "getContentType" -> response.getContentType();
			case "getHttpServletResponse" -> response;
			case "createResourceURL" -> resourceURL(portletName);
			default -> NONE;
		}, type, LiferayPortletResponse.class);
	}

	// The portlet session over the HTTP session: the application scope under the attribute's own
	// name, the portlet scope under the portlet's prefix.
	static PortletSession session(String portletName, HttpSession session) {
		return proxy((m, a) -> {
			int scopeIndex = m.equals("setAttribute") ? 2 : 1;
			String key = null;
			if (a.length > 0 && a[0] instanceof String name) {
				key = (a.length > scopeIndex && (int) a[scopeIndex] == PortletSession.APPLICATION_SCOPE) ? name
						: "javax.portlet.p." + portletName + "?" + name;
			}
			switch (m) {
				case "getAttribute":
					return session.getAttribute(key);
				case "setAttribute":
					session.setAttribute(key, a[1]);
					return null;
				case "removeAttribute":
					session.removeAttribute(key);
					return null;
				case "getId":
					return session.getId();
				case "getMaxInactiveInterval":
					return session.getMaxInactiveInterval();
				case "getLastAccessedTime":
					return session.getLastAccessedTime();
				default:
					return NONE;
			}
		}, PortletSession.class);
	}

	// A resource URL like the portal's: p_p_id, p_p_lifecycle 2, p_p_resource_id and the
	// namespaced parameters.
	static ResourceURL resourceURL(String portletName) {
		Map<String, String> parameters = new LinkedHashMap<>();
		parameters.put("p_p_id", portletName);
		parameters.put("p_p_lifecycle", "2");
		return proxy((m, a) -> {
			switch (m) {
				case "setResourceID":
					parameters.put("p_p_resource_id", (String) a[0]);
					return null;
				case "setParameter":
					// Only the first value of an array is kept, unlike the portlet API, where
					// setParameter with a String[] keeps all its values.
					parameters.put(namespace(portletName) + a[0],
							(a[1] instanceof String[] values) ? values[0] : (String) a[1]);
					return null;
				case "write":
					((Writer) a[0]).write(url(parameters));
					return null;
				case "toString":
					return url(parameters);
				default:
					return NONE;
			}
		}, ResourceURL.class);
	}

	static String namespace(String portletName) {
		return "_" + portletName + "_";
	}

	private static String url(Map<String, String> parameters) {
		StringBuilder url = new StringBuilder("/");
		parameters.forEach((name, value) -> url.append(url.length() == 1 ? '?' : '&').append(name).append('=')
				.append(URLEncoder.encode(value, StandardCharsets.UTF_8)));
		return url.toString();
	}
}
