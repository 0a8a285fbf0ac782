package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

public class EIPImplApiUtil {

	// The EIP policy details of policyNo, or null when the call fails.
	public static JSONObject getPolicyDetails(String policyNo) {
		JSONObject request = JSONFactoryUtil.createJSONObject();
		request.put("policyNo", policyNo);
		return ApiHttpUtil.post("getPolicyDetails", "amfscp.eip.policy.details.url", request);
	}
}
