/*
 * Answers the extend-session page's polling with a JSON verdict on the session timer. It reads
 * isTeleconsult, extendSessionStatus and expectedTimeout from the application-scoped portlet
 * session, where ExtendSessionWebPortlet stores expectedTimeout. Only a teleconsult session whose
 * status is 1 yields either refreshTimer with the remaining time or, once the timeout has passed,
 * extendSession. Granting extendSession also resets both session flags, so the next poll returns
 * both as false. Errors produce a status-500 JSON body instead of an exception.
 */
package web.amfscp.prixa.resource;

import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Locale;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.prixa.constants.MVCCommandNames;
import web.amfscp.prixa.constants.PrixaWebPortletKeys;

/**
 * Bound to the extend-session portlet under the /checkSession command name.
 */
@Component(immediate = true, property = { "javax.portlet.name=" + PrixaWebPortletKeys.AMFSCP_EXTEND_SESSION_WEB_PORTLET,
		"mvc.command.name=" + MVCCommandNames.CHECK_SESSION_RESOURCE }, service = MVCResourceCommand.class)
public class ExtendSessionWebResource implements MVCResourceCommand {

	private static Log log = LogFactoryUtil.getLog(ExtendSessionWebResource.class);

	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		PrintWriter pw = null;

		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);

		User user = themeDisplay.getUser();
		Locale locale = themeDisplay.getLocale();

		try {
			// The content type is set before the writer is obtained, so it takes effect on the
			// output.
			resourceResponse.setContentType("application/json");

			if (Validator.isNotNull(resourceResponse)) {
				pw = resourceResponse.getWriter();
			}

			// Runs after the writer is obtained, so a failed check can still be answered with the
			// error JSON from the catch block.
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);

			PortletSession psession = resourceRequest.getPortletSession();

			Object isTeleconsultVal = psession.getAttribute("isTeleconsult", PortletSession.APPLICATION_SCOPE);
			boolean isTeleconsult = (isTeleconsultVal != null) ? Boolean.valueOf(isTeleconsultVal.toString()) : false;

			Object extendSessionStatusVal = psession.getAttribute("extendSessionStatus", PortletSession.APPLICATION_SCOPE);
			// A missing status defaults to -1, which matches neither branch below.
			int extendSessionStatus = (extendSessionStatusVal != null) ? Integer.valueOf(extendSessionStatusVal.toString()) : -1;
			log.info("extendSessionStatus "+extendSessionStatusVal);

			Object expectedTimeoutVal = psession.getAttribute("expectedTimeout", PortletSession.APPLICATION_SCOPE);
			// A missing timeout defaults to 0, so for a teleconsult session with status 1 the
			// current time is already past it and the session is extended.
			long expectedTimeout = (expectedTimeoutVal != null) ? Long.valueOf(expectedTimeoutVal.toString()) : 0;

			log.info("isTeleconsult: "+isTeleconsult+", extendSession: "+extendSessionStatus+", expectedTimeout: "+expectedTimeout);

			boolean extendSession = false;
			boolean refreshTimer = false;

			Date now = new Date();
			long remainingTime = 0;
			double remainingTimeMinute = 0;

			// For example, with expectedTimeout 120000 ms ahead of now, the result is refreshTimer
			// true, remainingTime 120000 and remainingTimeMinute 2.0. At or past the timeout, the
			// result is extendSession true instead.
			if (isTeleconsult) {
				if (extendSessionStatus == 1) {
					if (now.getTime() < expectedTimeout) {
						refreshTimer = true;

						remainingTime = expectedTimeout - now.getTime();
						if (remainingTime > 0) {
							remainingTimeMinute = Double.valueOf(remainingTime) / 60000;
						}
					} else {
						extendSession = true;
						isTeleconsult = false;

						// Clearing isTeleconsult and setting extendSessionStatus to 0 makes sure
						// the extension is reported only once.
						psession.setAttribute("isTeleconsult", isTeleconsult, PortletSession.APPLICATION_SCOPE);
						psession.setAttribute("extendSessionStatus", 0, PortletSession.APPLICATION_SCOPE);
					}
				}
			}

			log.info("isTeleconsult: "+isTeleconsult+", extendSession: "+extendSession+", refreshTimer: "+refreshTimer);

			// remainingTime and remainingTimeMinute stay 0 unless refreshTimer is true.
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 200);
			jsonResponse.put("extendSession", extendSession);
			jsonResponse.put("refreshTimer", refreshTimer);
			jsonResponse.put("remainingTime", remainingTime);
			jsonResponse.put("remainingTimeMinute", remainingTimeMinute);

			if (Validator.isNotNull(pw)) {
				pw.println(jsonResponse.toString());
			}

			// Returns false after a normal reply and true from the error path.
			return false;
		} catch (Exception e) {
			log.error("Error while check extend session status: "+e.getMessage(), e);

			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);
			// The raw exception message is sent to the client.
			jsonResponse.put("errorMessage", e.getMessage());

			if (Validator.isNotNull(resourceResponse)) {
				// The writer is requested again because the error may have happened before pw was
				// set. Any failure here is swallowed so that the catch block itself never throws.
				try {
					pw = resourceResponse.getWriter();
					pw.println(jsonResponse.toString());
				} catch (Exception ee) {
					// ignore
				}
			}

			return true;
		} finally {
			// The writer is flushed and closed on every path in which it was obtained.
			if (Validator.isNotNull(pw)) {
				pw.flush();
				pw.close();
			}
		}
	}
}
