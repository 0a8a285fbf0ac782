/*
 * Renders the extend-session page. On the default view it runs the security check, publishes a
 * CSRF token, renews the expected session timeout, and passes the remaining time and the
 * teleconsult flag to /extend-session.jsp. The renewed timeout is written to the
 * application-scoped portlet session under expectedTimeout. ExtendSessionWebResource later reads
 * it there, together with isTeleconsult and extendSessionStatus, to decide whether the page should
 * refresh its timer or extend the session.
 */
package web.amfscp.prixa.portlet;

import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.SecurityHandlerUtil;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.IOException;
import java.util.Date;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.prixa.constants.PrixaWebPortletKeys;
import web.amfscp.prixa.util.PrixaUtil;

@Component(immediate = true, property = { "com.liferay.portlet.display-category=" + PrixaWebPortletKeys.CATEGORY,
		"com.liferay.portlet.instanceable=false", "com.liferay.portlet.private-session-attributes=false",
		"javax.portlet.display-name=" + PrixaWebPortletKeys.EXTEND_SESSION_DISPLAY_NAME,
		"javax.portlet.init-param.template-path=/", "javax.portlet.init-param.view-template=/extend-session.jsp",
		"javax.portlet.name=" + PrixaWebPortletKeys.AMFSCP_EXTEND_SESSION_WEB_PORTLET,
		"javax.portlet.resource-bundle=content.Language", "javax.portlet.version=3.0",
		"javax.portlet.security-role-ref=power-user,user" }, service = Portlet.class)
public class ExtendSessionWebPortlet extends MVCPortlet {
	private static Log log = LogFactoryUtil.getLog(ExtendSessionWebPortlet.class);

	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {
		// Any failure is only logged, so the page still renders through super.render, just without
		// the attributes set below.
		try {
			String mvcRenderCommandName = ParamUtil.getString(renderRequest, "mvcRenderCommandName");
			// Attributes are prepared only for the default view; a request that names a render
			// command goes straight to super.render.
			if (Validator.isNull(mvcRenderCommandName)) {
				SecurityHandlerUtil.check(renderRequest, renderResponse, false);

				String authToken = CSRFValidationUtil.authToken(renderRequest);
				renderRequest.setAttribute("authToken", authToken);

				PortletSession psession = renderRequest.getPortletSession();

				Object isTeleconsultVal = psession.getAttribute("isTeleconsult", PortletSession.APPLICATION_SCOPE);
				// The flag is parsed from toString, so a stored Boolean true or the string "true"
				// both count; a missing attribute counts as false.
				boolean isTeleconsult = (isTeleconsultVal != null) ? Boolean.valueOf(isTeleconsultVal.toString()) : false;
				log.info("isTeleconsult "+isTeleconsultVal);

				long expectedTimeout = PrixaUtil.renewExpectedTimeout(renderRequest, renderResponse);
				// Application scope shares this value across portlets in the same session;
				// ExtendSessionWebResource compares the current time against it on each poll.
				psession.setAttribute("expectedTimeout", expectedTimeout, PortletSession.APPLICATION_SCOPE);

				Date now = new Date();
				long remainingTime = 0;
				// Once the timeout has passed, remainingTime stays at zero instead of going
				// negative.
				if (now.getTime() <= expectedTimeout) {
					remainingTime = expectedTimeout - now.getTime();
				}

				double remainingTimeMinute = 0;
				if (remainingTime > 0) {
					// Converts milliseconds to fractional minutes; for example, 90000 ms gives
					// 1.5.
					remainingTimeMinute = Double.valueOf(remainingTime) / 60000;
				}

				renderRequest.setAttribute("isTeleconsult", isTeleconsult);
				renderRequest.setAttribute("remainingTime", remainingTime);
				renderRequest.setAttribute("remainingTimeMinute", remainingTimeMinute);
			}
		} catch (Exception e) {
			log.error("Error while render extend session page:" + e.getMessage(), e);
		}

		super.render(renderRequest, renderResponse);
	}
}
