/*
 * Carries one policy number read by getPolicyByUsername.
 */
package svc.amfscp.loyalty.dto;

public class PolicyDto {

	private String policyNumber;

	public String getPolicyNumber() {
		return policyNumber;
	}

	public void setPolicyNumber(String policyNumber) {
		this.policyNumber = policyNumber;
	}
}
