/*
 * Unchecked, so parsing and evaluating rules can fail with it without throws clauses along the
 * call path.
 */
package com.calvodex.sdpod.v3api.rule;

/**
 * A rule (search criteria or workflow condition) that cannot be read: a node without a field or
 * condition, an unknown condition, or a field the entity does not have.
 */
public class RuleParserException extends RuntimeException
{
	public RuleParserException(String message)
	{
		super(message);
	}
}
