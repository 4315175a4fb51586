/*
 * Stand-in for the maker's verified SAML assertion (com.adventnet.authentication.saml.Auth): the
 * subject's NameID, its format and the assertion's attributes (name to values).
 */
package com.adventnet.authentication.saml;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Auth
{
	private final String nameId;
	private final String nameIdFormat;
	private final Map<String, List<String>> attributes;

	public Auth(String nameId, String nameIdFormat, Map<String, List<String>> attributes)
	{
		this.nameId = nameId;
		this.nameIdFormat = nameIdFormat;
		this.attributes = Collections.unmodifiableMap(attributes);
	}

	public String getNameId()
	{
		return nameId;
	}

	public String getNameIdFormat()
	{
		return nameIdFormat;
	}

	public Map<String, List<String>> getAttributes()
	{
		return attributes;
	}
}
