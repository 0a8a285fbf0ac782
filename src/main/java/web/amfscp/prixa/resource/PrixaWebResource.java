/*
 * Produces a link to the Prixa service for the signed-in user and caches it, with an expiry time,
 * in the application-scoped portlet session. serveResource reads policy, insured, location and an
 * Admedika JSON value from the request. When no unexpired cached link exists, it loads the user's
 * loyalty account and saves a PrixaRegistration. It then obtains a JWT through executeTask, marks
 * the registration successful and builds the URL from the token. executeTask runs the JWT call on
 * a separate thread via RegisterPrixaTask and waits at most ten seconds, with a CountDownLatch
 * releasing the caller after either completion or timeout.
 */
package web.amfscp.prixa.resource;

import api.common.amfscp.exception.CommonException;
import api.common.amfscp.exception.SecurityCheckException;
import api.common.amfscp.util.SecurityHandlerUtil;
import api.impl.amfscp.PrixaApiUtil;
import api.impl.amfscp.constants.PrixaCPConstants;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCResourceCommand;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.ServiceContextThreadLocal;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.osgi.service.component.annotations.Component;

import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.service.LoyaltyLocalServiceUtil;
import svc.amfscp.prixa.model.PrixaRegistration;

import web.amfscp.prixa.constants.MVCCommandNames;
import web.amfscp.prixa.constants.PrixaWebPortletKeys;
import web.amfscp.prixa.exception.PrixaException;
import web.amfscp.prixa.util.PrixaUtil;

@Component(
			immediate = true,
			property = {  			
					"javax.portlet.name=" + PrixaWebPortletKeys.AMFSCP_PRIXA_WEB_PORTLET,
					"mvc.command.name=" + MVCCommandNames.SUBMIT_RESOURCE
			},
			service = MVCResourceCommand.class
		)
public class PrixaWebResource implements MVCResourceCommand
{
	private static Log log = LogFactoryUtil.getLog(PrixaWebResource.class);
	// Returns false after writing the status 200 body and true after writing a status 500 body.
	@Override
	public boolean serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException
	{
		PrintWriter pw = null;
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
			SecurityHandlerUtil.check(resourceRequest, resourceResponse, false);
			PortletSession psession = resourceRequest.getPortletSession();
			// Both attributes are in APPLICATION_SCOPE and must both be present for the cached
			// link to be considered.
			Object objPrixaUrl = psession.getAttribute("prixaURL", PortletSession.APPLICATION_SCOPE);
			Object objExpTime = psession.getAttribute("prixaExpiredTime", PortletSession.APPLICATION_SCOPE);
			String prixaUrl = "";
			
			String policyNo = ParamUtil.getString(resourceRequest, "policyNo");
			String insuredId = ParamUtil.getString(resourceRequest, "insuredId");
			String latitude = ParamUtil.getString(resourceRequest, "latitude");
			String longitude = ParamUtil.getString(resourceRequest, "longitude");
			
			String dataAdmedika = ParamUtil.getString(resourceRequest, "dataAdmedika");
			// dataAdmedika must parse as an object with a non-empty policy_list whose first entry
			// has a non-empty insured_list; only index 0 of each is read, and this runs before the
			// cache check.
			JSONObject objMedika = JSONFactoryUtil.createJSONObject(dataAdmedika);
			JSONObject policyList = objMedika.getJSONArray("policy_list").getJSONObject(0);
			JSONObject insuredList = policyList.getJSONArray("insured_list").getJSONObject(0);
			String planCode = policyList.getString("plan_code");
			String tpaCardNumber = insuredList.getString("tpa_card_number");
			// Logs only whether a cached URL exists, not the URL itself.
			log.info("objPrixaUrl " +(objPrixaUrl != null));
			log.info("objExpTime " +objExpTime);
			if (objPrixaUrl != null && objExpTime != null)
			{
				Date expTime = (Date) objExpTime;
				
				// The link is reused while now is at or before the stored expiry; once past it,
				// both attributes are removed and prixaUrl is set to null so the block below
				// regenerates it.
				if (new Date().compareTo(expTime) <= 0)
				{
					prixaUrl = objPrixaUrl.toString();
				}
				else
				{
					prixaUrl = null;
					psession.removeAttribute("prixaURL", PortletSession.APPLICATION_SCOPE);
					psession.removeAttribute("prixaExpiredTime", PortletSession.APPLICATION_SCOPE);
				}
			}
			
			// Matches both the initial empty string (nothing cached) and the null set on expiry.
			if (Validator.isNull(prixaUrl))
			{
				LoyaltyAccountDto la = LoyaltyLocalServiceUtil.getLoyaltyAccountByUsername(user.getScreenName());
				if (la == null)
				{
					// Being a plain Exception, this reaches the client as the generic
					// "failed-submit-prixa" message rather than this text.
					throw new Exception("No loyalty account exist with username " + user.getScreenName());
				}
				
				String cardNumber = String.valueOf(la.getLoyaltyAccountId());
				String firstName = user.getFirstName();
				String lastName = user.getLastName();
				// Any user for whom getMale is false is sent as "F".
				String gender = user.getMale() ? "M" : "F";
				Date dateOfBirth = user.getBirthday();
				String phoneNumber = la.getPhoneNumber();
				String email = user.getEmailAddress();
								
				// The registration is saved before the JWT is requested and marked successful only
				// after a token returns, so a failed or timed-out call leaves the saved record
				// without that update.
				PrixaRegistration pr = PrixaUtil.saveData(resourceRequest, cardNumber, firstName, lastName, gender, dateOfBirth);
				  
				String jwt = executeTask(resourceRequest, pr, phoneNumber, email
						, policyNo, insuredId, planCode, tpaCardNumber, latitude, longitude);
				
				pr = PrixaUtil.updatePrixaToSuccess(resourceRequest, pr, jwt);
				prixaUrl = PrixaApiUtil.generatePrixaUrl(jwt);
				
				// Expiry is now plus PrixaCPConstants.EXPIRED_TIME minutes; for example, a value
				// of 15 at 10:00 gives 10:15.
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MINUTE, PrixaCPConstants.EXPIRED_TIME);
				Date expiredTime = cal.getTime();
				log.info("objPrixaUrl " +(objPrixaUrl != null));
				log.info("objExpTime " +objExpTime);
				psession.setAttribute("prixaURL", prixaUrl, PortletSession.APPLICATION_SCOPE);
				psession.setAttribute("prixaExpiredTime", expiredTime, PortletSession.APPLICATION_SCOPE);
				PrixaUtil.extendSession(resourceRequest);
			}
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 200); 
			jsonResponse.put("url", prixaUrl);
			
			if (Validator.isNotNull(pw))
			{
				pw.println(jsonResponse.toString());
			}
		}
		catch (Exception e)
		{
			log.error("Error while generate prixa link: " + e.getMessage(), e);
			JSONObject jsonResponse = JSONFactoryUtil.createJSONObject();
			jsonResponse.put("status", 500); 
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
				// Localizes key-style messages, for example "error-service-timeout" thrown by
				// executeTask.
				jsonResponse.put("errorMessage", PrixaUtil.getMessage(e.getMessage(),null, locale)); 
			}
			else
			{
				jsonResponse.put("errorMessage", PrixaUtil.getMessage("failed-submit-prixa",null, locale)); 
			}
			
			if (Validator.isNotNull(resourceResponse))
			{
				// Errors while writing the error body are ignored, so the method still returns
				// true.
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
	
	// Submits a RegisterPrixaTask to a fresh single-thread executor and waits up to ten seconds on
	// its Future. On timeout, the Future is cancelled with interruption and the latch is counted
	// down here, so the later await is released even if the task never finishes; shutdownNow then
	// discards the executor. A finished task's JWT is returned. Otherwise a timeout becomes
	// CommonException "error-service-timeout", a recorded task failure is rethrown as is, and in
	// any other case task.getJwt() is returned as it stands.
	private String executeTask(ResourceRequest resourceRequest, PrixaRegistration registration
			, String phoneNumber, String email
			, String policyNo, String insuredId, String planCode, String tpaCardNumber
			, String latitude, String longitude) throws Exception
	{
		ExecutorService executor = Executors.newSingleThreadExecutor();
		CountDownLatch latch = new CountDownLatch(1);
		RegisterPrixaTask task = new RegisterPrixaTask(resourceRequest, registration, latch, phoneNumber, email, policyNo, insuredId, planCode, tpaCardNumber, latitude, longitude);
		boolean isTimeout = false;
		Future future =  executor.submit(task);
		try
		{
			// The returned value is ignored; results are read from the task's fields, and failures
			// inside run are caught there, so only a timeout is handled here.
			future.get(10L, TimeUnit.SECONDS);
		}
		catch (TimeoutException e)
		{
			log.info("interrupt registerPrixa service call");
			future.cancel(true);
			latch.countDown();
			isTimeout = true;
		}
		finally
		{
			executor.shutdownNow();
		}
		
		// Released by the task's own countDown or by the timeout branch; the count is one, so a
		// second countDown has no effect.
		latch.await();
		
		log.info("calling registerPrixa done");
		// isDone is checked before the timeout flag, so a task that completed after the timeout
		// still yields its token.
		if (!task.getIsDone())
		{
			if (isTimeout)
			{
				throw new CommonException("error-service-timeout");
			}
			else if (task.getException() != null)
			{
				throw task.getException();
			}
		}
		
		return task.getJwt();
	}
	
	// Calls PrixaUtil.generateJwt on the executor thread and reports through fields that
	// executeTask reads on the request thread; the latch is counted down after both success and
	// failure.
	class RegisterPrixaTask implements Runnable
	{
		private ResourceRequest resourceRequest;
		private PrixaRegistration registration;
		private CountDownLatch latch;
		/**
		 * These three fields are volatile because the worker thread writes them and the request
		 * thread reads them.
		 */
		private volatile Boolean isDone = false;
		private volatile String jwt = null;
		private volatile Exception exception = null;
		private String phoneNumber = null;
		private String email = null;
		
		private String policyNo = null;
		private String insuredId = null;
		private String planCode = null;
		private String tpaCardNumber = null;
		private String latitude = null;
		private String longitude = null;
				
		
		public RegisterPrixaTask(ResourceRequest resourceRequest, PrixaRegistration registration, CountDownLatch latch
				, String phoneNumber, String email
				, String policyNo, String insuredId, String planCode, String tpaCardNumber, String latitude, String longitude)
		{
			this.resourceRequest = resourceRequest;
			this.registration = registration;
			this.latch = latch;
			this.phoneNumber = phoneNumber;
			this.email = email;
			this.policyNo = policyNo;
			this.insuredId = insuredId;
			this.planCode = planCode;
			this.tpaCardNumber = tpaCardNumber;
			this.latitude = latitude;
			this.longitude = longitude;
		}
		
		public Boolean getIsDone()
		{
			return isDone;
		}
		
		public String getJwt()
		{
			return jwt;
		}
		
		public Exception getException()
		{
			return exception;
		}

		@Override
		public void run()
		{
			try
			{	
				log.info("calling task registerPrixa service start");
				// ServiceContextThreadLocal is per thread, so the worker builds and pushes its own
				// context from the request before calling PrixaUtil.
				ServiceContext serviceContext = ServiceContextFactory.getInstance(getClass().getName(), resourceRequest);
				ServiceContextThreadLocal.pushServiceContext(serviceContext);
				
				jwt = PrixaUtil.generateJwt(resourceRequest, registration
						, phoneNumber, email
						, policyNo, insuredId, planCode, tpaCardNumber
						, latitude, longitude);
				
				// Set only after generateJwt returns, so jwt is already assigned whenever isDone
				// reads true.
				isDone = true;
				log.info("calling task registerPrixa service end");
			}
			catch (Exception e)
			{
				log.error("Error while calling task registerPrixa service: " + e.getMessage(), e);
				this.exception = e;
				// Sets the worker thread's interrupt flag after the failure has been recorded.
				Thread.currentThread().interrupt();
			}
			
			// Reached after both the try and the catch, so executeTask's await is released on
			// either outcome.
			latch.countDown();
		}

		/**
		 * Accessors returning the request values passed to the constructor.
		 */
		public String getPhoneNumber() {
			return phoneNumber;
		}

		public String getEmail() {
			return email;
		}

		public String getPolicyNo() {
			return policyNo;
		}

		public String getInsuredId() {
			return insuredId;
		}

		public String getPlanCode() {
			return planCode;
		}

		public String getTpaCardNumber() {
			return tpaCardNumber;
		}

		public String getLatitude() {
			return latitude;
		}

		public String getLongitude() {
			return longitude;
		}
		
	}

}
