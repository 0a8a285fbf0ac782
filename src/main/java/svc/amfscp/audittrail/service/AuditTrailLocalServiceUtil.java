/*
 * Writes one audit row per call into AMFSCP_AuditTrail through plain JDBC. The company and user
 * come from the request's ThemeDisplay, and the time comes from the server clock.
 */
package svc.amfscp.audittrail.service;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.WebKeys;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import javax.portlet.PortletRequest;

public class AuditTrailLocalServiceUtil {

	// Stores one audit row: who did the action on which entity, when, and the entity as JSON.
	public static void saveAuditTrail(PortletRequest portletRequest, String className, String classPK, Object model,
			String action) throws Exception {
		ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
		// The key is drawn from the portal counter named after this class before the insert runs,
		// so a failed insert leaves a gap in the keys.
		long auditTrailId = CounterLocalServiceUtil.increment(AuditTrailLocalServiceUtil.class.getName());

		try (Connection con = DataAccess.getConnection();
				PreparedStatement ps = con.prepareStatement("insert into AMFSCP_AuditTrail (auditTrailId, companyId,"
						+ " userId, className, classPK, action, createDate, data_) values (?, ?, ?, ?, ?, ?, ?, ?)")) {
			ps.setLong(1, auditTrailId);
			ps.setLong(2, themeDisplay.getCompanyId());
			ps.setLong(3, themeDisplay.getUserId());
			ps.setString(4, className);
			ps.setString(5, classPK);
			ps.setString(6, action);
			// The time stored is the moment of the insert, not any date held in the model.
			ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
			ps.setString(8, JSONFactoryUtil.looseSerialize(model));
			ps.executeUpdate();
		}
	}
}
