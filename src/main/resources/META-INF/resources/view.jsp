<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ page import="com.liferay.portal.kernel.theme.ThemeDisplay" %>
<%@ page import="com.liferay.portal.kernel.util.HtmlUtil" %>
<%@ page import="com.liferay.portal.kernel.util.WebKeys" %>
<%@ page import="java.util.List" %>
<%@ page import="java.util.Locale" %>
<%@ page import="javax.portlet.RenderResponse" %>
<%@ page import="javax.portlet.ResourceURL" %>
<%@ page import="svc.amfscp.loyalty.dto.PolicyDto" %>
<%@ page import="web.amfscp.prixa.constants.MVCCommandNames" %>
<%@ page import="web.amfscp.prixa.util.PrixaUtil" %>

<%!
private static String resourceURL(RenderResponse renderResponse, String resourceID) {
	ResourceURL resourceURL = renderResponse.createResourceURL();
	resourceURL.setResourceID(resourceID);
	return resourceURL.toString();
}
%>

<%
RenderResponse renderResponse = (RenderResponse)request.getAttribute("javax.portlet.response");
Locale locale = ((ThemeDisplay)request.getAttribute(WebKeys.THEME_DISPLAY)).getLocale();
String ns = renderResponse.getNamespace();
String authToken = (String)request.getAttribute("authToken");
List<PolicyDto> listPolicy = (List<PolicyDto>)request.getAttribute("listPolicy");
%>

<h2><%= PrixaUtil.getMessage("javax.portlet.title.amfscp_prixa_web_portlet", null, locale) %></h2>

<% if (authToken == null) { %>
	<p><%= PrixaUtil.getMessage("error-not-signed-in", null, locale) %></p>
<% } else { %>
	<p>
		<label for="<%= ns %>policyNo"><%= PrixaUtil.getMessage("policy", null, locale) %></label>
		<select id="<%= ns %>policyNo">
			<option value=""><%= PrixaUtil.getMessage("choose-a-policy", null, locale) %></option>
			<% if (listPolicy != null) { for (PolicyDto policy : listPolicy) { %>
				<option value="<%= HtmlUtil.escapeAttribute(policy.getPolicyNumber()) %>"><%= HtmlUtil.escape(policy.getPolicyNumber()) %></option>
			<% } } %>
		</select>
	</p>
	<p>
		<label for="<%= ns %>insured"><%= PrixaUtil.getMessage("insured", null, locale) %></label>
		<select id="<%= ns %>insured" disabled></select>
	</p>
	<p><button id="<%= ns %>start" type="button" disabled><%= PrixaUtil.getMessage("start-teleconsultation", null, locale) %></button></p>
	<p id="<%= ns %>error" role="alert"></p>

	<script>
	(function() {
		var ns = '<%= ns %>';
		var authToken = '<%= HtmlUtil.escapeJS(authToken) %>';
		var chooseInsured = '<%= HtmlUtil.escapeJS(PrixaUtil.getMessage("choose-an-insured", null, locale)) %>';
		var getInsuredURL = '<%= HtmlUtil.escapeJS(resourceURL(renderResponse, MVCCommandNames.GET_INSURED_RESOURCE)) %>';
		var getAdmedikaURL = '<%= HtmlUtil.escapeJS(resourceURL(renderResponse, MVCCommandNames.GET_ADMEDIKA_RESOURCE)) %>';
		var submitURL = '<%= HtmlUtil.escapeJS(resourceURL(renderResponse, MVCCommandNames.SUBMIT_RESOURCE)) %>';
		var policyNo = document.getElementById(ns + 'policyNo');
		var insured = document.getElementById(ns + 'insured');
		var start = document.getElementById(ns + 'start');
		var error = document.getElementById(ns + 'error');
		var dataAdmedika = null;

		// Posts the namespaced parameters and the token; an answer with status 500 shows its message.
		function call(url, params) {
			var body = new URLSearchParams();
			params.authToken = authToken;
			Object.keys(params).forEach(function(name) {
				body.append(ns + name, params[name]);
			});
			error.textContent = '';
			return fetch(url, {method: 'POST', body: body}).then(function(response) {
				return response.json();
			}).then(function(json) {
				if (json.status !== 200) {
					error.textContent = json.errorMessage;
					throw new Error(json.errorMessage);
				}
				return json;
			});
		}

		function position() {
			return new Promise(function(resolve) {
				if (!navigator.geolocation) {
					return resolve({});
				}
				navigator.geolocation.getCurrentPosition(function(p) {
					resolve({latitude: p.coords.latitude, longitude: p.coords.longitude});
				}, function() {
					resolve({});
				}, {timeout: 5000});
			});
		}

		policyNo.addEventListener('change', function() {
			insured.innerHTML = '';
			insured.disabled = start.disabled = true;
			dataAdmedika = null;
			if (!policyNo.value) {
				return;
			}
			call(getInsuredURL, {policyNo: policyNo.value}).then(function(json) {
				insured.add(new Option(chooseInsured, ''));
				((json.data && json.data.insured) || []).forEach(function(member) {
					insured.add(new Option(member.fullName + ' (' + member.relationshipToOwnerCD + ')', member.insuredID));
				});
				insured.disabled = false;
			});
		});

		insured.addEventListener('change', function() {
			start.disabled = true;
			dataAdmedika = null;
			if (!insured.value) {
				return;
			}
			call(getAdmedikaURL, {policyNo: policyNo.value, insured: insured.value}).then(function(json) {
				dataAdmedika = json.data;
				start.disabled = !dataAdmedika;
			});
		});

		start.addEventListener('click', function() {
			start.disabled = true;
			position().then(function(coords) {
				return call(submitURL, {
					policyNo: policyNo.value, insuredId: insured.value, latitude: coords.latitude || '',
					longitude: coords.longitude || '', dataAdmedika: JSON.stringify(dataAdmedika)
				});
			}).then(function(json) {
				window.open(json.url, '_blank') || window.location.assign(json.url);
			}).finally(function() {
				start.disabled = false;
			});
		});
	})();
	</script>
<% } %>
