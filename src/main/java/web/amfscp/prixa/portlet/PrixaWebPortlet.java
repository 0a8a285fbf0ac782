/*
 * Renders the main Prixa page with the list of policies the logged-in user may pick from. On the
 * default view it runs the security check and publishes a CSRF token. It then loads the user's
 * policies from the loyalty service by screen name and asks EIP for each policy's details, keeping
 * a policy only when EIP reports status "1". In a dev environment checkDev puts a fixed set of
 * sample policy numbers in front of that list. The result goes to view.jsp as listPolicy.
 */
package web.amfscp.prixa.portlet;

import api.common.amfscp.util.CSRFValidationUtil;
import api.common.amfscp.util.CommonUtil;
import api.common.amfscp.util.SecurityHandlerUtil;
import api.impl.amfscp.EIPImplApiUtil;

import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfscp.loyalty.dto.PolicyDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;
import web.amfscp.prixa.constants.PrixaWebPortletKeys;

@Component(immediate = true, property = { "com.liferay.portlet.display-category=" + PrixaWebPortletKeys.CATEGORY,
		"com.liferay.portlet.instanceable=false", "com.liferay.portlet.private-session-attributes=false",
		"javax.portlet.display-name=" + PrixaWebPortletKeys.DISPLAY_NAME, "javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/view.jsp",
		"javax.portlet.name=" + PrixaWebPortletKeys.AMFSCP_PRIXA_WEB_PORTLET,
		"javax.portlet.resource-bundle=content.Language", "javax.portlet.version=3.0",
		"javax.portlet.security-role-ref=power-user,user" }, service = Portlet.class)
public class PrixaWebPortlet extends MVCPortlet {

	private static Log log = LogFactoryUtil.getLog(PrixaWebPortlet.class);

	@Override
	public void render(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {
		// Failures are logged rather than rethrown, so super.render always runs. If EIP throws for
		// one policy, the whole loop ends here and listPolicy is not set.
		try {
			String mvcRenderCommandName = ParamUtil.getString(renderRequest, "mvcRenderCommandName");
			// Only the default view needs the policy list; named render commands skip this work.
			if (Validator.isNull(mvcRenderCommandName)) {
				SecurityHandlerUtil.check(renderRequest, renderResponse, false);

				ThemeDisplay themeDisplay = (ThemeDisplay) renderRequest
						.getAttribute(WebKeys.THEME_DISPLAY);

				String authToken = CSRFValidationUtil.authToken(renderRequest);
				renderRequest.setAttribute("authToken", authToken);

				// Collects only policies that EIP confirms, so it can be shorter than the loyalty
				// list.
				List<PolicyDto> listPolicies = new ArrayList<>();

				// get policies of the logged-in user
				List<PolicyDto> list = LoyaltyLocalServiceUtil.getPolicyByUsername(themeDisplay.getUser().getScreenName());

				if(!list.isEmpty()){
					for (int i = 0; i<list.size(); i++){
						// validate policy from EIP
						JSONObject response = EIPImplApiUtil.getPolicyDetails(list.get(i).getPolicyNumber());
						if (Validator.isNotNull(response)) {
							JSONObject body = response.getJSONObject("Body");
							// A null response, a missing Body or any status other than "1" drops
							// the policy silently.
							if (Validator.isNotNull(body) && body.getString("status").equals("1")) {
								try {
									// The copy carries only the policy number; other fields of the
									// loyalty DTO are not passed to the view.
									PolicyDto dto = new PolicyDto();
									dto.setPolicyNumber(list.get(i).getPolicyNumber());
									listPolicies.add(dto);
								}catch (Exception e){
									log.error("error get police no " + e.getMessage(), e);
								}
							}
						}
					}
				}

				// dummy data
				listPolicies = checkDev(renderRequest, listPolicies);

				renderRequest.setAttribute("listPolicy", listPolicies);
			}
		} catch (Exception e) {
			log.error("Error while render prixa page:" + e.getMessage(), e);
		}

		super.render(renderRequest, renderResponse);
	}

	// In dev, returns the seven fixed sample numbers followed by the validated policies. For
	// example, two validated policies give nine entries, with the samples first. Outside dev,
	// returns the input list itself.
	private List<PolicyDto> checkDev(PortletRequest request, List<PolicyDto> list) {
		if (CommonUtil.isDev(request)) {
			List<PolicyDto> newList = new ArrayList<>();
			for (String policyNo : new String[]{"100-680-0000242", "100-680-0000243", "315-4328920", "315-4328921",
					"316-3600863", "316-3600864", "316-7209679"}) {
				PolicyDto dto = new PolicyDto();
				dto.setPolicyNumber(policyNo);
				newList.add(dto);
			}
			// ListUtil.isNotEmpty also treats a null list as empty, so a null input yields only
			// the samples.
			if (ListUtil.isNotEmpty(list)) {
				newList.addAll(list);
			}
			return newList;
		} else {
			return list;
		}
	}
}
