/*
 * Holds one row of AMFSCP_PrixaRegistration in memory. PrixaRegistrationLocalServiceUtil builds it
 * with only the key set and later writes every field back as one row. The key is fixed at
 * construction and read through getPrimaryKey. Every other field is a plain mutable value that
 * stays zero or null until it is set.
 */
package svc.amfscp.prixa.model;

import java.util.Date;

/**
 * One registration for a Prixa teleconsultation. Status is 1 on create, 0 once Prixa answered a
 * token and 8 when Prixa refused.
 */
public class PrixaRegistration {

	/**
	 * The key has no setter, so the row this object maps to cannot change after construction.
	 */
	private long registrationId;
	private long groupId;
	private long companyId;
	private long userId;
	private long createdBy;
	/**
	 * The dates are java.util.Date here, and the service binds them as SQL timestamps so the time
	 * of day is kept.
	 */
	private Date createDate;
	private long modifiedBy;
	private Date modifiedDate;
	private String cardNumber;
	private String firstName;
	private String lastName;
	private String gender;
	private Date dateOfBirth;
	private String organizationName;
	/**
	 * This starts at 0, which is the value the class comment gives for a registration that got its
	 * token. A new registration therefore needs its status set before it is stored.
	 */
	private int status;
	/**
	 * This is the token the Prixa link carries, and the tests find a registration by this column.
	 */
	private String jwt;

	public PrixaRegistration(long registrationId) {
		this.registrationId = registrationId;
	}

	public long getPrimaryKey() {
		return registrationId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(long createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getJwt() {
		return jwt;
	}

	public void setJwt(String jwt) {
		this.jwt = jwt;
	}
}
