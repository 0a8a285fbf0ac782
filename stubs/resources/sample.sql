-- Sample rows of the portal stand-in: its users (the portal's, id 0 is the guest), their loyalty
-- accounts and policies.
create table StandIn_User (
	userId BIGINT not null primary key,
	screenName VARCHAR(75),
	firstName VARCHAR(75),
	lastName VARCHAR(75),
	male BOOLEAN,
	birthday TIMESTAMP,
	emailAddress VARCHAR(75)
);

insert into StandIn_User values (0, 'guest', 'Guest', '', true, null, null);
insert into StandIn_User values (20301, 'budi', 'Budi', 'Santoso', true, '1980-11-21 00:00:00', 'budi@example.com');
insert into StandIn_User values (20302, 'sari', 'Sari', 'Wulandari', false, '1990-04-02 00:00:00', 'sari@example.com');

insert into AMFSCP_LoyaltyAccount values (880001, 'budi', '+6281200000001');
insert into AMFSCP_LoyaltyAccount values (880002, 'sari', '+6281200000002');

insert into AMFSCP_LoyaltyPolicy values (1, 880001, '315-1000001');
insert into AMFSCP_LoyaltyPolicy values (2, 880001, '315-1000002');
insert into AMFSCP_LoyaltyPolicy values (3, 880002, '316-2000001');
