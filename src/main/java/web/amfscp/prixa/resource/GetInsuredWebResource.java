/*
 * Serves the insured members of a policy as JSON for a portlet resource request. serveResource
 * first runs the security check. Outside dev mode, it confirms through
 * GetAdmedikaWebResource.isUserPolicy that the policy belongs to the signed-in user's screen name,
 * then fetches policy details with EIPImplApiUtil. In dev mode no call is made and the fixed
 * sample from testGetInsured is used instead. getInsured turns the nested policy response into
 * channel, plan code and an insured array, and both success and failure are written as a JSON
 * object with a status field.
 */
package web.amfscp.prixa.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.SecurityHandlerUtil;
import api.impl.amfscp.EIPImplApiUtil;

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
import java.util.Locale;

import javax.portlet.PortletException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import web.amfscp.prixa.constants.MVCCommandNames;
import web.amfscp.prixa.constants.PrixaWebPortletKeys;
import web.amfscp.prixa.exception.PrixaException;
import web.amfscp.prixa.util.PrixaUtil;

@Component(
			immediate = true,
			property = {  			
					"javax.portlet.name=" + PrixaWebPortletKeys.AMFSCP_PRIXA_WEB_PORTLET,
					"mvc.command.name=" + MVCCommandNames.GET_INSURED_RESOURCE
			},
			service = MVCResourceCommand.class
		)
public class GetInsuredWebResource implements MVCResourceCommand
{
	private static Log log = LogFactoryUtil.getLog(GetInsuredWebResource.class);
	
	// Returns false after writing a status 200 body and true after writing a status 500 body; both
	// paths pass through the finally block that flushes and closes the writer.
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException
	{
		PrintWriter pw = null;
		// Read before the try so that user and locale are also available to the catch block for
		// localizing messages.
		ThemeDisplay themeDisplay = (ThemeDisplay) resourceRequest.getAttribute(WebKeys.THEME_DISPLAY);
		User user = themeDisplay.getUser();
		Locale locale = themeDisplay.getLocale();
		try
		{
			resourceResponse.setContentType("application/json");
			if (Validator.isNotNull(resourceResponse))
			{
				pw = resourceResponse.getWriter();
			}
			// Runs before any parameter is read; a SecurityCheckException thrown here reaches the
			// client with its own message.
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			String policyNo = ParamUtil.getString(resourceRequest, "policyNo");
			JSONObject policyResponse = null;
			log.info("Calling API getPolicyDetails........");
			// The ownership check and API call happen only outside dev mode; in dev mode
			// policyResponse stays null and the sample payload is chosen below.
			if (!CommonUtil.isDev(resourceRequest))
			{
				// A policy number not linked to the user's screen name stops the request with the
				// localized "failed-get-admedika" message.
				if (!GetAdmedikaWebResource.isUserPolicy(user.getScreenName(), policyNo))
				{
					throw new PrixaException(PrixaUtil.getMessage("failed-get-admedika",null, locale));
				}
				policyResponse = EIPImplApiUtil.getPolicyDetails(policyNo);
			}
			log.info("End Call API getPolicyDetails.......");
			JSONObject payload = null;
			// Outside dev mode, an empty API result leaves payload null, so "data" is sent as null
			// with status 200.
			if (Validator.isNotNull(policyResponse))
			{
				payload = getInsured(policyResponse);
			}
			else if (CommonUtil.isDev(resourceRequest))
			{
				payload = testGetInsured();
			}
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 200); 
			jsonResponse.put("data", payload);
			
			if (Validator.isNotNull(pw))
			{
				pw.println(jsonResponse.toString());
			}
		}
		catch (Exception e)
		{
			log.error("Error while get Insured: " + e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500); 
			// SecurityCheckException and PrixaException messages are sent unchanged; a
			// CommonException message is looked up as a language key, and any other exception
			// falls back to the "failed-get-admedika" key.
			if (e instanceof SecurityCheckException)
			{
				jsonResponse.put("errorMessage", e.getMessage()); 
			}
			else if (e instanceof PrixaException)
			{
				jsonResponse.put("errorMessage", e.getMessage()); 
			}
			else if (e instanceof CommonException)
			{
				jsonResponse.put("errorMessage", PrixaUtil.getMessage(e.getMessage(),null, locale)); 
			}
			else
			{
				jsonResponse.put("errorMessage", PrixaUtil.getMessage("failed-get-admedika",null, locale)); 
			}
			
			if (Validator.isNotNull(resourceResponse))
			{
				// Errors from getting the writer or printing are swallowed, so the method still
				// returns true.
				try
				{
					pw = resourceResponse.getWriter();
					pw.println(jsonResponse.toString());
				}
				catch (Exception ex)
				{
					//Do nothing.
				}
			}
			
			return true;
		}
		finally
		{
			if (Validator.isNotNull(pw))
			{
				pw.flush();
				pw.close();
			}
		}
		
		return false;
	}

	// maps the policy details response to channel, plan code and insured list
	public JSONObject getInsured(JSONObject policyResponse) {
		// Follows Body, then IcAx_AXAAsiaCustomer_Type, then the first hasPolicyAccount entry; the
		// first product of that account supplies planCd, and each hasDetailsOfRisksIn entry
		// becomes one insured. A null input or a response without Body yields an empty object.
		JSONObject objResult = JSONFactoryUtil.createJSONObject(); 
		if (Validator.isNotNull(policyResponse)) {
			JSONObject body = policyResponse.getJSONObject("Body");
			if (Validator.isNotNull(body)) {
				JSONObject policy = policyResponse.getJSONObject("Body").getJSONObject("IcAx_AXAAsiaCustomer_Type");
				JSONArray listPolicy = policy.getJSONArray("hasPolicyAccount");
				
				// Only index 0 is read, so with several accounts or products just the first is
				// reported.
				JSONArray listPolicyProduct = listPolicy
						.getJSONObject(0)
						.getJSONArray("isAssociatedWithLifeInsuranceProduct");
				JSONObject insuranceProduct = listPolicyProduct
						.getJSONObject(0);
				
				// array list Insured
				JSONArray insured = listPolicy
						.getJSONObject(0)
						.getJSONArray("hasDetailsOfRisksIn");
				
				// mapping data json to create array
				JSONArray newArray = JSONFactoryUtil.createJSONArray();

				for (int i = 0; i < insured.length(); i++) {
					JSONObject obj = JSONFactoryUtil.createJSONObject();
					// Personal data for each insured comes from the first entry of its
					// hasPersonalDetailsIn array.
					JSONObject detail = insured.getJSONObject(i)
							.getJSONArray("hasPersonalDetailsIn")
							.getJSONObject(0);

					obj.put("insuredID", insured.getJSONObject(i).getString("insuredID"));
					obj.put("relationshipToOwnerCD", insured.getJSONObject(i).getString("relationshipToOwnerCD"));
					obj.put("genderCD", detail.getString("genderCD"));
					obj.put("lastNM", detail.getString("lastNM"));
					obj.put("firstNM", detail.getString("firstNM"));
					obj.put("birthDT", detail.getString("birthDT"));
					// Example: firstNM "X" and lastNM "Y" give fullName "X Y".
					obj.put("fullName", detail.getString("firstNM").concat(" ")
							.concat(detail.getString("lastNM")));
					obj.put("hasAddressesIn",
							detail.getJSONArray("hasAddressesIn"));
					newArray.put(obj);
				}
				
				// Trimmed, so " AB1 " becomes "AB1"; the channel comes from Body.appID, not from
				// the policy account.
				String planCd = insuranceProduct.getString("planCd").trim();
				String appId = body.getString("appID");

				objResult.put("channel", appId);
				objResult.put("planCode", planCd);
				objResult.put("insured", newArray);		
			}
		}
		return objResult;
	}

	// Fixed payload with the same keys as getInsured, chosen only when running in dev mode.
	private JSONObject testGetInsured() {
		JSONArray newArray = JSONFactoryUtil.createJSONArray();
		JSONObject objResult = JSONFactoryUtil.createJSONObject();
		JSONObject obj = JSONFactoryUtil.createJSONObject();
		obj.put("insuredID", "3206141");
		obj.put("relationshipToOwnerCD", "Main Insured");
		obj.put("genderCD", "M");
		obj.put("lastNM", "santoso");
		obj.put("firstNM", "Budi");
		obj.put("birthDT", "19801121");
		obj.put("fullName", "Budi Santoso");
		obj.put("hasAddressesIn", "[]");
		newArray.put(obj);

		objResult.put("channel", "RLS");
		objResult.put("planCode", "MKO16");
		objResult.put("insured", newArray);	
		
		return objResult;
	}
	
}
