<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ page import="com.liferay.portal.kernel.theme.ThemeDisplay" %>
<%@ page import="com.liferay.portal.kernel.util.GetterUtil" %>
<%@ page import="com.liferay.portal.kernel.util.HtmlUtil" %>
<%@ page import="com.liferay.portal.kernel.util.WebKeys" %>
<%@ page import="java.util.Locale" %>
<%@ page import="javax.portlet.RenderResponse" %>
<%@ page import="javax.portlet.ResourceURL" %>
<%@ page import="web.amfscp.prixa.constants.MVCCommandNames" %>
<%@ page import="web.amfscp.prixa.util.PrixaUtil" %>

<%
RenderResponse renderResponse = (RenderResponse)request.getAttribute("javax.portlet.response");
Locale locale = ((ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY)).getLocale();
String ns = renderResponse.getNamespace();
String authToken = (String)request.getAttribute("authToken");
double remainingTimeMinute = GetterUtil.getDouble(request.getAttribute("remainingTimeMinute"));
boolean isTeleconsult = GetterUtil.getBoolean(request.getAttribute("isTeleconsult"));
long seconds = Math.round(remainingTimeMinute * 60);

ResourceURL checkSessionURL = renderResponse.createResourceURL();
checkSessionURL.setResourceID(MVCCommandNames.CHECK_SESSION_RESOURCE);
%>

<% if (authToken != null) { %>
	<p>
		<%= PrixaUtil.getMessage("minutes-left-before-session-warning", null, locale) %>
		<span id="<%= ns %>timer" data-remaining-time-minute="<%= remainingTimeMinute %>" data-teleconsult="<%= isTeleconsult %>"><%= String.format("%d:%02d", seconds / 60, seconds % 60) %></span>
	</p>

	<script>
	(function() {
		var ns = '<%= ns %>';
		var authToken = '<%= HtmlUtil.escapeJS(authToken) %>';
		var checkSessionURL = '<%= HtmlUtil.escapeJS(checkSessionURL.toString()) %>';
		var timer = document.getElementById(ns + 'timer');
		var span = <%= remainingTimeMinute %> * 60000;
		var deadline = Date.now() + span;

		function show() {
			var left = Math.max(0, Math.round((deadline - Date.now()) / 1000));
			timer.textContent = Math.floor(left / 60) + ':' + ('0' + left % 60).slice(-2);
		}

		// Resyncs the count on refreshTimer; on extendSession renews the portal session and starts
		// a new count.
		function check() {
			var body = new URLSearchParams();
			body.append(ns + 'authToken', authToken);
			fetch(checkSessionURL, {method: 'POST', body: body}).then(function(response) {
				return response.json();
			}).then(function(json) {
				if (json.refreshTimer) {
					deadline = Date.now() + Number(json.remainingTime);
				}
				else if (json.extendSession) {
					return fetch('/c/portal/extend_session').then(function() {
						deadline = Date.now() + span;
					});
				}
			});
		}

		setInterval(show, 1000);
		setInterval(check, 30000);
	})();
	</script>
<% } %>
