/*
 * Stand-in for Prixa, the teleconsultation service that can't be reached from this machine. It
 * answers the calls of PrixaApiUtil: /register keeps the registration and answers a token made
 * for it (a registration that lacks a needed field is refused with code 400, a message and data
 * without a token),
 * /admedika answers the posted policy list with each insured's TPA card number from the data file
 * admedika-cards.json (a request with no signature is refused), and /consultation, the page a
 * Prixa link opens, shows whom the token was issued to.
 */
package stubs;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Prixa extends HttpServlet {

	private static final String[] REQUIRED = { "card_number", "first_name", "gender", "date_of_birth", "policy_number",
			"insured_id", "plan_code", "tpa_card_number" };

	private final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			JSONObject json = Portal.json(request);
			JSONObject reply = JSONFactoryUtil.createJSONObject();
			if ("/register".equals(request.getPathInfo())) {
				for (String field : REQUIRED) {
					if (Validator.isNull(json.getString(field))) {
						Portal.reply(response, HttpServletResponse.SC_OK,
								reply.put("code", "400").put("message", "Registration refused: " + field + " is required")
										.put("data", JSONFactoryUtil.createJSONObject()));
						return;
					}
				}
				String token = UUID.randomUUID().toString();
				registrations.put(token, json);
				Portal.reply(response, HttpServletResponse.SC_OK, reply.put("code", "200").put("message", "OK")
						.put("data", JSONFactoryUtil.createJSONObject().put("token", token)));
			} else if ("/admedika".equals(request.getPathInfo())) {
				if (Validator.isNull(json.getString("signature"))) {
					Portal.reply(response, HttpServletResponse.SC_UNAUTHORIZED,
							reply.put("code", "401").put("message", "Signature is required"));
					return;
				}
				JSONObject cards = JSONFactoryUtil.createJSONObject(Portal.read("/admedika-cards.json"));
				JSONArray policies = json.getJSONArray("policy_list");
				for (int i = 0; i < policies.length(); i++) {
					JSONArray insured = policies.getJSONObject(i).getJSONArray("insured_list");
					for (int j = 0; j < insured.length(); j++) {
						JSONObject person = insured.getJSONObject(j);
						person.put("tpa_card_number", cards.getString(person.getString("insured_id")));
					}
				}
				Portal.reply(response, HttpServletResponse.SC_OK, reply.put("code", "200").put("data", JSONFactoryUtil
						.createJSONObject().put("login_id", json.getString("login_id")).put("policy_list", policies)));
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONObject registration = registrations.get(String.valueOf(request.getParameter("token")));
		if (!"/consultation".equals(request.getPathInfo()) || registration == null) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Unknown token");
			return;
		}
		response.setContentType("text/html;charset=UTF-8");
		response.getWriter().println("<!DOCTYPE html><html><body><h1>Prixa teleconsultation</h1><p>For "
				+ HtmlUtil.escape(registration.getString("first_name") + " " + registration.getString("last_name"))
				+ ", policy " + HtmlUtil.escape(registration.getString("policy_number")) + ", insured "
				+ HtmlUtil.escape(registration.getString("insured_id")) + "</p></body></html>");
	}
}
