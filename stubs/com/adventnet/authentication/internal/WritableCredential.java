/*
 * Stand-in for the maker's credential under construction (com.adventnet.authentication.internal.WritableCredential):
 * built from a login account's rows (AuthDBUtil.constructCredential), given its roles
 * (MDHUsers.addRolesForUser) and turned into a Credential (AuthUtil.transform).
 */
package com.adventnet.authentication.internal;

import java.util.ArrayList;
import java.util.List;

public class WritableCredential
{
	private final Long userId;
	private final Long accountId;
	private final String loginName;
	private final String domainName;
	private final List<String> roles = new ArrayList<>();

	public WritableCredential(Long userId, Long accountId, String loginName, String domainName)
	{
		this.userId = userId;
		this.accountId = accountId;
		this.loginName = loginName;
		this.domainName = domainName;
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

	public void addRoles(List<String> roleNames)
	{
		for (String role : roleNames)
		{
			if (!roles.contains(role))
			{
				roles.add(role);
			}
		}
	}
}
