/*
 * A read-only pair from AMFSCP_LoyaltyAccount: the account key and its phone number.
 */
package svc.amfscp.loyalty.dto;

public class LoyaltyAccountDto {

	private final long loyaltyAccountId;
	private final String phoneNumber;

	public LoyaltyAccountDto(long loyaltyAccountId, String phoneNumber) {
		this.loyaltyAccountId = loyaltyAccountId;
		this.phoneNumber = phoneNumber;
	}

	public long getLoyaltyAccountId() {
		return loyaltyAccountId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
