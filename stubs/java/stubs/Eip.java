/*
 * Stand-in for EIP, the policy service that can't be reached from this machine. It answers the
 * policy-details call of EIPImplApiUtil for the posted policyNo from the data file
 * eip-policies.json, in EIP's reply shape: Body.status is the policy's status ("1" in force),
 * and an unknown policy gets a reply with no Body.
 */
package stubs;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Eip extends HttpServlet {

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			String policyNo = Portal.json(request).getString("policyNo");
			JSONObject policy = JSONFactoryUtil.createJSONObject(Portal.read("/eip-policies.json"))
					.getJSONObject(policyNo);
			JSONObject reply = JSONFactoryUtil.createJSONObject();
			reply.put("Header", JSONFactoryUtil.createJSONObject().put("policyNo", policyNo));
			if (policy != null) {
				JSONArray risks = JSONFactoryUtil.createJSONArray();
				JSONArray insured = policy.getJSONArray("insured");
				for (int i = 0; i < insured.length(); i++) {
					JSONObject person = insured.getJSONObject(i);
					JSONObject details = JSONFactoryUtil.createJSONObject().put("genderCD", person.getString("genderCD"))
							.put("firstNM", person.getString("firstNM")).put("lastNM", person.getString("lastNM"))
							.put("birthDT", person.getString("birthDT")).put("hasAddressesIn", JSONFactoryUtil
									.createJSONArray().put(JSONFactoryUtil.createJSONObject().put("cityNM", person.getString("city"))));
					risks.put(JSONFactoryUtil.createJSONObject().put("insuredID", person.getString("insuredID"))
							.put("relationshipToOwnerCD", person.getString("relationshipToOwnerCD"))
							.put("hasPersonalDetailsIn", JSONFactoryUtil.createJSONArray().put(details)));
				}
				JSONObject account = JSONFactoryUtil.createJSONObject().put("policyNo", policyNo)
						.put("isAssociatedWithLifeInsuranceProduct", JSONFactoryUtil.createJSONArray()
								.put(JSONFactoryUtil.createJSONObject().put("planCd", policy.getString("planCd"))))
						.put("hasDetailsOfRisksIn", risks);
				reply.put("Body", JSONFactoryUtil.createJSONObject().put("status", policy.getString("status"))
						.put("appID", policy.getString("appID")).put("IcAx_AXAAsiaCustomer_Type",
								JSONFactoryUtil.createJSONObject().put("hasPolicyAccount",
										JSONFactoryUtil.createJSONArray().put(account))));
			}
			Portal.reply(response, HttpServletResponse.SC_OK, reply);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
