/*
 * Serves the Admedika lookup for a chosen policy and insured person as JSON. Outside dev, it first
 * confirms through the loyalty service that the policy belongs to the logged-in user, then fetches
 * the policy details from EIP. From those details it builds a one-entry policy list (channel, plan
 * code, policy number, insured list) and sends it to the Prixa Admedika API; the reply's Body or
 * data object becomes the data field. In dev, the EIP step is skipped and a fixed sample request
 * is sent instead. Failures are answered with status 500 and a localized message.
 */
package web.amfscp.prixa.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.SecurityHandlerUtil;
import api.impl.amfscp.EIPImplApiUtil;
import api.impl.amfscp.PrixaApiUtil;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfscp.loyalty.dto.PolicyDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;
import web.amfscp.prixa.constants.MVCCommandNames;
import web.amfscp.prixa.constants.PrixaWebPortletKeys;
import web.amfscp.prixa.exception.PrixaException;
import web.amfscp.prixa.util.PrixaUtil;

/**
 * Bound to the Prixa portlet under the /getAdmedika command name.
 */
@Component(immediate = true, property = { "javax.portlet.name=" + PrixaWebPortletKeys.AMFSCP_PRIXA_WEB_PORTLET,
		"mvc.command.name=" + MVCCommandNames.GET_ADMEDIKA_RESOURCE }, service = MVCResourceCommand.class)
public class GetAdmedikaWebResource implements MVCResourceCommand {

	private static Log log = LogFactoryUtil.getLog(GetAdmedikaWebResource.class);

	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {
		PrintWriter pw = null;

		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);

		User user = themeDisplay.getUser();
		Locale locale = themeDisplay.getLocale();

		try {
			resourceResponse.setContentType("application/json");

			if (Validator.isNotNull(resourceResponse)) {
				pw = resourceResponse.getWriter();
			}

			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);

			// Both parameters come straight from the request. insured is forwarded as the
			// insured_id without further checks.
			String policyNo = ParamUtil.getString(resourceRequest, "policyNo");
			String insuredId = ParamUtil.getString(resourceRequest, "insured");

			log.info("Calling API getPolicyDetails........");
			JSONObject policyResponse = null;
			// The ownership check stops a user from querying a policy number that is not in their
			// own loyalty list. In dev, policyResponse stays null, so the sample branch below is
			// used.
			if (!CommonUtil.isDev(resourceRequest)) {
				if (!isUserPolicy(user.getScreenName(), policyNo)) {
					throw new PrixaException(PrixaUtil.getMessage("failed-get-admedika", null, locale));
				}
				policyResponse = EIPImplApiUtil.getPolicyDetails(policyNo);
			}
			log.info("End Call API getPolicyDetails.......");

			JSONObject payload = null;
			// Outside dev, if EIP returns nothing, payload stays null and the reply still has
			// status 200.
			if (Validator.isNotNull(policyResponse)) {
				payload = getAdmedikaPolicy(policyResponse, user.getScreenName(), policyNo, insuredId);
			} else if (CommonUtil.isDev(resourceRequest)) {
				payload = testGetAdmedikaPolicy(user.getScreenName(), policyNo);
			}

			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 200);
			jsonResponse.put("data", payload);

			if (Validator.isNotNull(pw)) {
				pw.println(jsonResponse.toString());
			}

			return false;
		} catch (Exception e) {
			log.error("Error while get Admedika: "+e.getMessage(), e);

			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500);

			// SecurityCheckException and PrixaException messages are sent as they are, since the
			// PrixaException message was already localized when thrown. Other CommonException
			// messages are treated as language keys, and any other error falls back to the
			// failed-get-admedika message.
			if (e instanceof SecurityCheckException) {
				jsonResponse.put("errorMessage", e.getMessage());
			} else if (e instanceof PrixaException) {
				jsonResponse.put("errorMessage", e.getMessage());
			} else if (e instanceof CommonException) {
				jsonResponse.put("errorMessage", PrixaUtil.getMessage(e.getMessage(), null, locale));
			} else {
				jsonResponse.put("errorMessage", PrixaUtil.getMessage("failed-get-admedika", null, locale));
			}

			if (Validator.isNotNull(resourceResponse)) {
				try {
					pw = resourceResponse.getWriter();
					pw.println(jsonResponse.toString());
				} catch (Exception ee) {
					// ignore
				}
			}

			return true;
		} finally {
			if (Validator.isNotNull(pw)) {
				pw.flush();
				pw.close();
			}
		}
	}

	// Returns false for an empty policy number or a null list. Otherwise it returns true only when
	// a policy of this screen name has exactly the same number, compared case-sensitively.
	// Package-private and static, so it needs no instance.
	static boolean isUserPolicy(String screenName, String policyNo) throws Exception {
		if (Validator.isNull(policyNo)) {
			return false;
		}
		List<PolicyDto> policies = LoyaltyLocalServiceUtil.getPolicyByUsername(screenName);
		if (policies != null) {
			for (PolicyDto dto : policies) {
				if (policyNo.equals(dto.getPolicyNumber())) {
					return true;
				}
			}
		}
		return false;
	}

	// Reads only the first hasPolicyAccount entry and its first associated product. For example,
	// appID X and planCd " P1 " give {channel: X, plan_code: "P1", policy_number: policyNo,
	// insured_list: [{insured_id: insured}]}. The policy number comes from the request, not from
	// EIP. Returns null when the response or its Body is null.
	public JSONObject getAdmedikaPolicy(JSONObject policyResponse, String loginId, String policyNo, String insured) {
		JSONObject result = null;
		if (Validator.isNotNull(policyResponse)) {
			JSONObject body = policyResponse.getJSONObject("Body");
			if (Validator.isNotNull(body)) {
				JSONArray policyList = JSONFactoryUtil.createJSONArray();
				JSONObject policy = policyResponse.getJSONObject("Body").getJSONObject("IcAx_AXAAsiaCustomer_Type");
				JSONArray listPolicy = policy.getJSONArray("hasPolicyAccount");
				JSONArray listPolicyProduct = listPolicy.getJSONObject(0)
						.getJSONArray("isAssociatedWithLifeInsuranceProduct");

				JSONArray insuredId = JSONFactoryUtil.createJSONArray();
				JSONObject newObj = JSONFactoryUtil.createJSONObject();
				newObj.put("insured_id", insured);
				insuredId.put(newObj);

				JSONObject insuranceProduct = listPolicyProduct.getJSONObject(0);
				// trim removes surrounding spaces from the plan code before it is sent.
				String planCd = insuranceProduct.getString("planCd").trim();
				String appId = body.getString("appID");

				JSONObject listPolicyObj = JSONFactoryUtil.createJSONObject();
				listPolicyObj.put("channel", appId);
				listPolicyObj.put("plan_code", planCd);
				listPolicyObj.put("policy_number", policyNo);
				listPolicyObj.put("insured_list", insuredId);
				policyList.put(listPolicyObj);

				log.info("PLICY LIST PROD "+policyList);

				// call Admedika API
				result = getApiAdmedika(loginId, policyList);
			}
		}
		return result;
	}

	// Builds the same request shape as getAdmedikaPolicy, but with a fixed channel, plan code and
	// insured id; only the policy number comes from the caller.
	private JSONObject testGetAdmedikaPolicy(String loginId, String policyNo) {
		JSONObject result = JSONFactoryUtil.createJSONObject();

		JSONArray policyList = JSONFactoryUtil.createJSONArray();
		JSONObject listPolicyObj = JSONFactoryUtil.createJSONObject();
		JSONObject newObj = JSONFactoryUtil.createJSONObject();
		JSONArray insuredId = JSONFactoryUtil.createJSONArray();
		newObj.put("insured_id", "3303422");
		insuredId.put(newObj);

		listPolicyObj.put("channel", "RLS");
		listPolicyObj.put("plan_code", "MKO16");
		listPolicyObj.put("policy_number", policyNo);
		listPolicyObj.put("insured_list", insuredId);

		policyList.put(listPolicyObj);


		log.info("request"+policyList.toString());
		result = getApiAdmedika(loginId,policyList);

		return result;
	}

	// Returns the reply's Body when present, otherwise its data object, and null when the reply is
	// null or has neither.
	private JSONObject getApiAdmedika(String loginId, JSONArray policyList) {
		log.info("Calling API getPrixaAdmedika........");
		JSONObject response = PrixaApiUtil.getPrixaAdmedika("SIGNATURE", loginId, policyList);
		log.info("End Call API getPrixaAdmedika.......");

		if (Validator.isNotNull(response)) {
			// The has checks avoid asking for a key that is absent.
			JSONObject body = response.has("Body") ? response.getJSONObject("Body") : null;
			JSONObject data = response.has("data") ? response.getJSONObject("data") : null;

			if (Validator.isNotNull(body)) {
				return body;
			} else if (Validator.isNotNull(data)) {
				return data;
			}
		}

		return null;
	}
}
