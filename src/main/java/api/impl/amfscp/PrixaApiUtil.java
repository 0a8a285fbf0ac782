/*
 * Builds the JSON requests for the Prixa services and sends each one through ApiHttpUtil.post to
 * the address held in its own portal property, so a failed call answers null. generatePrixaUrl
 * turns the token from a registration reply into the link the member opens.
 */
package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.util.PropsUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrixaApiUtil {

	// Registers the member with Prixa. Answers the reply (code, message, data.token), or null
	// when the call fails.
	public static JSONObject registerPrixaV2(String cardNumber, String firstName, String lastName, String gender,
			Date dateOfBirth, String phoneNumber, String email, String policyNo, String insuredId, String planCode,
			String tpaCardNumber, String latitude, String longitude) {
		JSONObject request = JSONFactoryUtil.createJSONObject();
		request.put("card_number", cardNumber);
		request.put("first_name", firstName);
		request.put("last_name", lastName);
		request.put("gender", gender);
		// The date is formatted in the JVM's default time zone, so a Date at local midnight of 17
		// May 1990 gives "1990-05-17". The null check avoids the exception SimpleDateFormat.format
		// throws on null.
		request.put("date_of_birth", (dateOfBirth != null) ? new SimpleDateFormat("yyyy-MM-dd").format(dateOfBirth) : null);
		request.put("phone_number", phoneNumber);
		request.put("email", email);
		request.put("policy_number", policyNo);
		request.put("insured_id", insuredId);
		request.put("plan_code", planCode);
		request.put("tpa_card_number", tpaCardNumber);
		request.put("latitude", latitude);
		request.put("longitude", longitude);
		return ApiHttpUtil.post("registerPrixa", "amfscp.prixa.register.url", request);
	}

	// The Prixa page that the token opens.
	public static String generatePrixaUrl(String jwt) {
		// The token is URL-encoded, so characters such as '+' or '=' in it reach the page
		// unchanged. A null jwt makes URLEncoder.encode throw.
		return PropsUtil.get("amfscp.prixa.web.url") + "?token=" + URLEncoder.encode(jwt, StandardCharsets.UTF_8);
	}

	// The Admedika data of the policies in policyList, or null when the call fails.
	public static JSONObject getPrixaAdmedika(String signature, String loginId, JSONArray policyList) {
		JSONObject request = JSONFactoryUtil.createJSONObject();
		request.put("signature", signature);
		request.put("login_id", loginId);
		// The array is put as given, so its entries must already have the shape the service
		// expects.
		request.put("policy_list", policyList);
		return ApiHttpUtil.post("getPrixaAdmedika", "amfscp.prixa.admedika.url", request);
	}
}
