package api.common.amfscp.util;

import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.ResourceBundleUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.portlet.PortletRequest;

public class CommonUtil {

	// The text for key from the portlet's content/Language.properties, with the arguments filled
	// in. A key with no entry comes back unchanged, so a text that is not a key passes through.
	public static String getMessage(String key, String[] arguments, Locale locale, String portletName) {
		ResourceBundle resourceBundle = ResourceBundleUtil.getBundle("content.Language", locale, CommonUtil.class);
		String message = ResourceBundleUtil.getString(resourceBundle, key, (Object[]) arguments);
		return Validator.isNull(message) ? key : message;
	}

	// True only when the portal property amfscp.dev is true.
	public static boolean isDev(PortletRequest portletRequest) {
		return GetterUtil.getBoolean(PropsUtil.get("amfscp.dev"));
	}
}
