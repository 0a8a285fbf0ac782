/*
 * Stores PrixaRegistration rows through plain JDBC with an update-then-insert on one connection.
 * createPrixaRegistration only builds the object, and nothing reaches the table until
 * updatePrixaRegistration runs.
 */
package svc.amfscp.prixa.service;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

import svc.amfscp.prixa.model.PrixaRegistration;

public class PrixaRegistrationLocalServiceUtil {

	/**
	 * The key is listed last, so one value array fills both the update's where clause and the
	 * insert's last column.
	 */
	private static final String COLUMNS = "groupId, companyId, userId, createdBy, createDate, modifiedBy,"
			+ " modifiedDate, cardNumber, firstName, lastName, gender, dateOfBirth, organizationName, status, jwt,"
			+ " registrationId";

	// A new registration with the given key. It is not stored until updatePrixaRegistration.
	public static PrixaRegistration createPrixaRegistration(long registrationId) {
		return new PrixaRegistration(registrationId);
	}

	// Stores the registration, as a new row or over the row of its key.
	public static PrixaRegistration updatePrixaRegistration(PrixaRegistration pr) throws Exception {
		Object[] values = { pr.getGroupId(), pr.getCompanyId(), pr.getUserId(), pr.getCreatedBy(),
				pr.getCreateDate(), pr.getModifiedBy(), pr.getModifiedDate(), pr.getCardNumber(), pr.getFirstName(),
				pr.getLastName(), pr.getGender(), pr.getDateOfBirth(), pr.getOrganizationName(), pr.getStatus(),
				pr.getJwt(), pr.getPrimaryKey() };
		// Dropping the key leaves "groupId, companyId, ..., jwt". Each comma becomes " = ?," and a
		// final " = ?" closes the list, which gives 15 markers plus the key in the where clause,
		// 16 in all.
		String update = "update AMFSCP_PrixaRegistration set "
				+ COLUMNS.replace(", registrationId", "").replace(",", " = ?,") + " = ? where registrationId = ?";
		// There are 16 values, so one "?" and 15 more ", ?" give 16 markers.
		String insert = "insert into AMFSCP_PrixaRegistration (" + COLUMNS + ") values (?"
				+ ", ?".repeat(values.length - 1) + ")";

		try (Connection con = DataAccess.getConnection()) {
			// Zero updated rows means no row has this key yet, so the same values are inserted.
			if (execute(con, update, values) == 0) {
				execute(con, insert, values);
			}
		}
		return pr;
	}

	private static int execute(Connection con, String sql, Object[] values) throws Exception {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				Object value = values[i];
				// Dates are bound as Timestamp so the time is kept. Every other value goes to
				// setObject unchanged.
				ps.setObject(i + 1, (value instanceof Date) ? new Timestamp(((Date) value).getTime()) : value);
			}
			return ps.executeUpdate();
		}
	}
}
