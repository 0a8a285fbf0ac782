package api.common.amfscp.util;

import com.liferay.portal.kernel.util.Validator;

import java.util.UUID;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

public class CSRFValidationUtil {

	private static final String AUTH_TOKEN = "amfscpAuthToken";

	// The session's token, made on the first call and kept in the application scope, so that every
	// portlet of the session gets the same one.
	public static String authToken(PortletRequest portletRequest) {
		PortletSession psession = portletRequest.getPortletSession();
		Object authToken = psession.getAttribute(AUTH_TOKEN, PortletSession.APPLICATION_SCOPE);
		if (Validator.isNull(authToken)) {
			authToken = UUID.randomUUID().toString();
			psession.setAttribute(AUTH_TOKEN, authToken, PortletSession.APPLICATION_SCOPE);
		}
		return authToken.toString();
	}
}
