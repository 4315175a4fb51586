/*
 * Stand-in for the maker's sign-in credential (com.adventnet.authentication.Credential): the
 * user, login account and role names of a signed-in user. Kept in the HTTP session after
 * sign-in and on the thread while a request or task runs (AuthUtil).
 */
package com.adventnet.authentication;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class Credential implements Serializable
{
	private final Long userId;
	private final Long accountId;
	private final String loginName;
	private final String domainName;
	private final List<String> roles;

	public Credential(Long userId, Long accountId, String loginName, String domainName, List<String> roles)
	{
		this.userId = userId;
		this.accountId = accountId;
		this.loginName = loginName;
		this.domainName = domainName;
		this.roles = Collections.unmodifiableList(roles);
	}

	public Long getUserId()
	{
		return userId;
	}

	public Long getAccountId()
	{
		return accountId;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public List<String> getRoles()
	{
		return roles;
	}
}
