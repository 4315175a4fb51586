/*
 * A plain package-private holder of the fields of one sign-on ticket, all null until assigned.
 */
package com.adventnet.servicedesk.mesolutions.sso;

/**
 * A single sign-on ticket handed to the endpoint-management plugin: the ticket id, the user
 * (principal) and domain it stands for, and the address it was issued to.
 */
class Ticket
{
	String ticketId;
	String principal;
	String ipaddress;
	String domainName;
}
