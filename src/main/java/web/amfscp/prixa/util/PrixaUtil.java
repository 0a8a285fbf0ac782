/*
 * Creates and updates Prixa registration records and supports session-timeout handling for a
 * Liferay portlet. saveData stores a new record with status 1. generateJwt sends that record's
 * fields, plus contact and policy details, to the registerPrixa API and returns the trimmed token,
 * which updatePrixaToSuccess can then store with status 0. On most API failures, generateJwt calls
 * updatePrixaToError itself to set status 8. Each of the three write methods saves through the
 * registration service and then adds an audit-trail entry.
 */
package web.amfscp.prixa.util;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.util.CommonUtil;
import api.impl.amfscp.PrixaApiUtil;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import svc.amfscp.audittrail.service.AuditTrailLocalServiceUtil;
import svc.amfscp.prixa.model.PrixaRegistration;
import svc.amfscp.prixa.service.PrixaRegistrationLocalServiceUtil;

import web.amfscp.prixa.constants.PrixaWebPortletKeys;

public class PrixaUtil {
	private static Log log = LogFactoryUtil.getLog(PrixaUtil.class);
	/**
	 * Used for a null response, a missing data field, and a 200 response without a token.
	 */
	private static final String DEFAULT_API_ERROR = "No response or error retrieved while calling API registerPrixa";
	
	/**
	 * Looks up the localized message through CommonUtil, using this portlet's key.
	 */
	public static String getMessage(String key, String[] arguments, Locale locale) {
		return CommonUtil.getMessage(key, arguments, locale, PrixaWebPortletKeys.AMFSCP_PRIXA_WEB_PORTLET);
	}

	/**
	 * Builds the record from the current user, group and company in the theme display, then writes
	 * a CREATE audit entry. Any failure is logged and rethrown, so no record is returned; if only
	 * the audit step fails, the record may already be saved.
	 */
	public static PrixaRegistration saveData(
			ResourceRequest resourceRequest,
			String cardNumber,
			String firstName, String lastName, 
			String gender, 
			Date dateOfBirth) throws Exception {
		PrixaRegistration pr = null;
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay)resourceRequest.getAttribute(
					    WebKeys.THEME_DISPLAY);
			long userId = themeDisplay.getUserId();		
			long groupId = themeDisplay.getScopeGroupId();		
			String action = "CREATE";

			// The key comes from the counter service, keyed by the model class name, so each call
			// gets a fresh id.
			long registrationId = CounterLocalServiceUtil.increment(PrixaRegistration.class.getName());

			// In Liferay service builders this only builds the object; the updatePrixaRegistration
			// call below persists it.
			pr = PrixaRegistrationLocalServiceUtil.createPrixaRegistration(registrationId);

			pr.setGroupId(groupId);
			pr.setCompanyId(themeDisplay.getCompanyId());
			pr.setCreatedBy(userId);
			pr.setCreateDate(new Date());
			
			pr.setUserId(userId);
			pr.setCardNumber(cardNumber);
			pr.setFirstName(firstName);
			pr.setLastName(lastName);
			pr.setGender(gender);
			pr.setDateOfBirth(dateOfBirth);
			pr.setOrganizationName("AXA-MANDIRI"); //hard coded
			pr.setStatus(1);
			
			pr = PrixaRegistrationLocalServiceUtil.updatePrixaRegistration(pr);
			
			AuditTrailLocalServiceUtil.saveAuditTrail(resourceRequest, 
		   			PrixaRegistration.class.getSimpleName(), 
		   			String.valueOf(pr.getPrimaryKey()), pr, action);
		}
		catch(Exception e) {
			log.error("Error while save prixa data: " + e.getMessage(), e);
			throw e;
		}
		return pr;
	}

	/**
	 * Stores the token, sets status 0 and audits the change as UPDATE. Exceptions are logged but
	 * not rethrown, so the registration is returned even when saving or auditing failed, and the
	 * result alone does not show which happened.
	 */
	public static PrixaRegistration updatePrixaToSuccess(
			ResourceRequest resourceRequest, 
			PrixaRegistration registration,
			String jwt) throws Exception {

		try {
			String action = "UPDATE";
			registration.setJwt(jwt);
			registration.setStatus(0);
			
			registration = PrixaRegistrationLocalServiceUtil.updatePrixaRegistration(registration);	
			
			AuditTrailLocalServiceUtil.saveAuditTrail(resourceRequest, 
		   			PrixaRegistration.class.getSimpleName(), 
		   			String.valueOf(registration.getPrimaryKey()), registration, action);
		}
		catch(Exception e) {
			log.error("Error while update prixa data: " + e.getMessage(), e);
		}		
		return registration;
	}

	/**
	 * Sets status 8 and records userId and the current time as the modifier. Errors here are only
	 * logged, so generateJwt can still go on to throw its own exception.
	 */
	public static void updatePrixaToError(
			ResourceRequest resourceRequest,
			PrixaRegistration registration,
			long userId) {
		try {
			String action = "UPDATE";

			registration.setModifiedBy(userId);
			registration.setModifiedDate(new Date());
			registration.setStatus(8);

			registration = PrixaRegistrationLocalServiceUtil.updatePrixaRegistration(registration);	
			
			AuditTrailLocalServiceUtil.saveAuditTrail(resourceRequest, 
		   			PrixaRegistration.class.getSimpleName(), 
		   			String.valueOf(registration.getPrimaryKey()), registration, action);
		}
		catch (Exception e) {
			log.error("Error while update prixa registration data: " + e.getMessage(), e);
		}
	}

	/**
	 * Sends the registration's card number, names, gender and birth date, plus the extra
	 * arguments, to the registerPrixa API and returns the token when the code is "200". For
	 * example, code "200" with data {"token": " abc "} yields "abc".
	 */
	public static String generateJwt(
			ResourceRequest resourceRequest,
			PrixaRegistration registration,
			String phoneNumber,
			String email,
			String policyNo,
			String insuredId,
			String planCode,
			String tpaCardNumber,
			String latitude,
			String longitude) throws Exception {

		ThemeDisplay themeDisplay = (ThemeDisplay)resourceRequest.getAttribute(
				    WebKeys.THEME_DISPLAY);
		
		String jwt = null;		
		
		log.info("Calling API registerPrixa........");
		
		JSONObject jsonResponse = PrixaApiUtil.registerPrixaV2(
		registration.getCardNumber(),
		registration.getFirstName(),
		registration.getLastName(),
		registration.getGender(),
		registration.getDateOfBirth(),
		phoneNumber,
		email,
		policyNo,
		insuredId,
		planCode,
		tpaCardNumber,
		latitude,
		longitude);

		log.info("End Call API registerPrixa.......");		
		if(Validator.isNotNull(jsonResponse)){
			// the response carries the token, so only its code is logged
			log.info("RESPONSE API GENERATE JWT code: " + jsonResponse.getString("code"));
			// A missing data field throws before any status change, so on this path the record
			// keeps its current status.
			if(!jsonResponse.has("data")) {
				throw new Exception(DEFAULT_API_ERROR);
			}

			JSONObject response = jsonResponse.getJSONObject("data");			
			// Code 200 without a "token" field marks the record as status 8 before throwing the
			// default error. Any other code marks it as status 8 before throwing the API message.
			if (jsonResponse.getString("code").equals("200")) {
				if(response.has("token")) {
					jwt = response.getString("token");
					jwt = jwt.trim();
				}
				else {
					updatePrixaToError(resourceRequest, registration, themeDisplay.getUserId());
					throw new Exception(DEFAULT_API_ERROR);
				}
			}
			else {		
				// The API's own message is wrapped in CommonException, which sets this path apart
				// by type from the generic Exception paths.
				updatePrixaToError(resourceRequest, registration, themeDisplay.getUserId());
				String errorMessage = jsonResponse.getString("message");
				throw new CommonException(errorMessage);				
			}
		}	
		else {
			// A null response also sets status 8 before the default error is thrown.
			updatePrixaToError(resourceRequest, registration, themeDisplay.getUserId());
			throw new Exception(DEFAULT_API_ERROR);		
		}		
		return jwt;
	}
	
	/**
	 * Sets two application-scope flags on the portlet session. The servlet session is read only to
	 * log its maximum inactive interval.
	 */
	public static void extendSession(PortletRequest portletRequest) {
		HttpServletRequest request = PortalUtil.getOriginalServletRequest(PortalUtil.getHttpServletRequest(portletRequest));			
        HttpSession session = request.getSession();
        PortletSession portletSession = portletRequest.getPortletSession();
		// These flags are visible to every portlet in the application session.
		portletSession.setAttribute("isTeleconsult", true, PortletSession.APPLICATION_SCOPE);
		portletSession.setAttribute("extendSessionStatus", 1, PortletSession.APPLICATION_SCOPE);
		
		log.info("session maxinactive " + session.getMaxInactiveInterval());
		log.info("portletSession maxinactive " + portletSession.getMaxInactiveInterval());

	}
	
	// expected timeout = last access + (timeout - warning - minuteBeforeWarning) minutes
	public static long renewExpectedTimeout(RenderRequest renderRequest, RenderResponse renderResponse) {
		PortalUtil.getHttpServletResponse(renderResponse);
		HttpServletRequest request = PortalUtil.getOriginalServletRequest(PortalUtil.getHttpServletRequest(renderRequest));			
        HttpSession session = request.getSession();
        String sessionTimeout = PropsUtil.get("session.timeout");
        String sessionTimeoutWarn = PropsUtil.get("session.timeout.warning");
        log.info("sessionTimeout "+sessionTimeout+", sessionTimeoutWarn "+sessionTimeoutWarn);
        // The Calendar is used only to print readable times in the log.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(session.getLastAccessedTime());
        long minuteBeforeWarning = 1;
        // Both properties are treated as minutes; if either is missing or not a whole number,
        // Long.valueOf throws NumberFormatException. For example, with session.timeout 30 and
        // session.timeout.warning 1, the offset is (30 - 1 - 1) * 60 * 1000 = 1,680,000 ms, which
        // is 28 minutes after the last access.
        long expectedTimeout = session.getLastAccessedTime() + ((Long.valueOf(sessionTimeout) - Long.valueOf(sessionTimeoutWarn) - minuteBeforeWarning) * 60 * 1000);
        cal.setTimeInMillis(expectedTimeout);
        log.info("getLastAccessedTime: "+session.getLastAccessedTime()+", renew expectedTimeout: "+cal.getTime());
		return expectedTimeout;
	}
	
}
