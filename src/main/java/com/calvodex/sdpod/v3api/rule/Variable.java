/*
 * A trimmed, non-blank field path named by a rule.
 */
package com.calvodex.sdpod.v3api.rule;

/**
 * A field of the record that a rule reads, as a path: "name", or "site.name" for a field of a
 * referred record.
 */
public class Variable
{
	private final String path;

	public Variable(String path)
	{
		if (path == null || path.trim().isEmpty())
		{
			throw new RuleParserException("A rule condition names no field");
		}
		this.path = path.trim();
	}

	public String getPath()
	{
		return path;
	}

	public String[] getTokens()
	{
		// Splits on literal dots, since the regex escapes them: "site.name" gives [site, name];
		// validators check only the first token.
		return path.split("\\.");
	}

	@Override
	public String toString()
	{
		return path;
	}
}
