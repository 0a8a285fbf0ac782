/*
 * Runs the portlet's access checks in a fixed order, guest first and token second, and throws a
 * SecurityCheckException carrying the localized text from CommonUtil.getMessage.
 */
package api.common.amfscp.util;

import api.common.amfscp.exception.SecurityCheckException;

import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.ResourceRequest;

public class SecurityHandlerUtil {

	// Refuses a guest unless allowGuest, and a resource request whose authToken parameter is not
	// the session's token.
	public static void check(PortletRequest portletRequest, PortletResponse portletResponse, boolean allowGuest)
			throws SecurityCheckException {
		// Both the signed-in state and the locale of the error text come from this ThemeDisplay.
		ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);

		if (!allowGuest && !themeDisplay.isSignedIn()) {
			throw new SecurityCheckException(CommonUtil.getMessage("error-not-signed-in", null,
					themeDisplay.getLocale(), null));
		}

		if (portletRequest instanceof ResourceRequest) {
			String authToken = ParamUtil.getString(portletRequest, "authToken");
			// A missing parameter reads as the empty string, which never equals the random UUID
			// token, so it is refused too.
			if (!authToken.equals(CSRFValidationUtil.authToken(portletRequest))) {
				throw new SecurityCheckException(CommonUtil.getMessage("error-invalid-auth-token", null,
						themeDisplay.getLocale(), null));
			}
		}
	}
}
