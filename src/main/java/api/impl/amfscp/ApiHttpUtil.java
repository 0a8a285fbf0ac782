package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.PropsUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

class ApiHttpUtil {
	private static Log log = LogFactoryUtil.getLog(ApiHttpUtil.class);

	// Posts the request as JSON to the address held by the portal property urlKey and answers the
	// JSON reply, also when the service answers an error status. A failed call of the API apiName
	// is logged and answers null.
	static JSONObject post(String apiName, String urlKey, JSONObject request) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(PropsUtil.get(urlKey)).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			try (OutputStream os = connection.getOutputStream()) {
				os.write(request.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream is = (connection.getResponseCode() < 400) ? connection.getInputStream()
					: connection.getErrorStream()) {
				return JSONFactoryUtil.createJSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			log.error("Error while calling API " + apiName + ": " + e.getMessage(), e);
			return null;
		}
	}
}
