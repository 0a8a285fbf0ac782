/*
 * Reads a user's loyalty data from the AMFSCP_Loyalty tables through plain JDBC, matching the
 * account's username column against the given screen name. Each call takes its own connection and
 * closes it before returning.
 */
package svc.amfscp.loyalty.service;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import svc.amfscp.loyalty.dto.LoyaltyAccountDto;
import svc.amfscp.loyalty.dto.PolicyDto;

public class LoyaltyLocalServiceUtil {

	// The policies of the loyalty account of screenName, an empty list when there are none.
	public static List<PolicyDto> getPolicyByUsername(String screenName) throws SQLException {
		List<PolicyDto> policies = new ArrayList<>();
		// The join keeps only policies linked to an account with that username. Sorting by policy
		// number gives the list a fixed order.
		try (Connection con = DataAccess.getConnection();
				PreparedStatement ps = con.prepareStatement("select p.policyNumber from AMFSCP_LoyaltyPolicy p"
						+ " inner join AMFSCP_LoyaltyAccount a on a.loyaltyAccountId = p.loyaltyAccountId"
						+ " where a.username = ? order by p.policyNumber")) {
			ps.setString(1, screenName);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					PolicyDto dto = new PolicyDto();
					dto.setPolicyNumber(rs.getString(1));
					policies.add(dto);
				}
			}
		}
		return policies;
	}

	// The loyalty account of screenName, or null when there is none.
	public static LoyaltyAccountDto getLoyaltyAccountByUsername(String screenName) throws SQLException {
		try (Connection con = DataAccess.getConnection();
				PreparedStatement ps = con.prepareStatement(
						"select loyaltyAccountId, phoneNumber from AMFSCP_LoyaltyAccount where username = ?")) {
			ps.setString(1, screenName);
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first matching row is read, so a second account with the same username
				// would not be seen.
				return rs.next() ? new LoyaltyAccountDto(rs.getLong(1), rs.getString(2)) : null;
			}
		}
	}
}
