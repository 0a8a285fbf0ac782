package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

public class EIPImplApiUtil {
	private static Log log = LogFactoryUtil.getLog(EIPImplApiUtil.class);

	// The EIP policy details of policyNo, or null when the call fails.
	public static JSONObject getPolicyDetails(String policyNo) {
		try {
			JSONObject request = JSONFactoryUtil.createJSONObject();
			request.put("policyNo", policyNo);
			return ApiHttpUtil.post("amfscp.eip.policy.details.url", request);
		} catch (Exception e) {
			log.error("Error while calling API getPolicyDetails: " + e.getMessage(), e);
			return null;
		}
	}
}
