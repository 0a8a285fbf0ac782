create table AMFSCP_LoyaltyAccount (
	loyaltyAccountId BIGINT not null primary key,
	username VARCHAR(75) not null,
	phoneNumber VARCHAR(75)
);

create table AMFSCP_LoyaltyPolicy (
	policyId BIGINT not null primary key,
	loyaltyAccountId BIGINT not null,
	policyNumber VARCHAR(75) not null
);

create table AMFSCP_PrixaRegistration (
	registrationId BIGINT not null primary key,
	groupId BIGINT,
	companyId BIGINT,
	userId BIGINT,
	createdBy BIGINT,
	createDate TIMESTAMP,
	modifiedBy BIGINT,
	modifiedDate TIMESTAMP,
	cardNumber VARCHAR(75),
	firstName VARCHAR(75),
	lastName VARCHAR(75),
	gender VARCHAR(1),
	dateOfBirth TIMESTAMP,
	organizationName VARCHAR(75),
	status INTEGER,
	jwt VARCHAR(4000)
);

create table AMFSCP_AuditTrail (
	auditTrailId BIGINT not null primary key,
	companyId BIGINT,
	userId BIGINT,
	className VARCHAR(75),
	classPK VARCHAR(75),
	action VARCHAR(75),
	createDate TIMESTAMP,
	data_ CLOB
);
