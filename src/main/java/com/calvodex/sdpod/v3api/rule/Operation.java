/*
 * Evaluates one rule condition against a field's values. The nested Conditions enum maps every
 * accepted spelling to a condition, and the first spelling is the key that rules store. apply runs
 * the positive form of the condition on each record value, and for negated conditions it inverts
 * the outcome over the whole list.
 */
package com.calvodex.sdpod.v3api.rule;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The condition of a rule node, applied to a record's value and the values the rule gives.
 */
public class Operation
{
	/**
	 * The conditions, by key (the symbol stored in rules) and the other names that search
	 * criteria use for them.
	 */
	public enum Conditions
	{
		IS("=", "is", "eq"),
		IS_NOT("!=", "is not", "neq", "not"),
		GT(">", "gt", "greater than"),
		LT("<", "lt", "lesser than"),
		GTE(">=", "gte", "greater or equal"),
		LTE("<=", "lte", "lesser or equal"),
		LIKE("like", "contains"),
		NOT_LIKE("nl", "not like", "not contains"),
		SW("sw", "starts with"),
		EW("ew", "ends with"),
		IN("in"),
		NOT_IN("not in"),
		BETWEEN("between"),
		NOT_BETWEEN("not between");

		/**
		 * A name listed under two constants would map to whichever is put last.
		 */
		private static final Map<String, Conditions> BY_NAME = new HashMap<>();
		/**
		 * Enum constants are built before static fields and blocks run, so values() is complete by
		 * the time this loop runs.
		 */
		static
		{
			for (Conditions condition : values())
			{
				for (String name : condition.names)
				{
					BY_NAME.put(name, condition);
				}
			}
		}

		private final String[] names;

		Conditions(String... names)
		{
			this.names = names;
		}

		public String getKey()
		{
			// The first name is the key; reordering a constant's names would change what parsed
			// rules, getCriteriaObject and the criteria convertor receive.
			return names[0];
		}

		/** The condition of a key or other name, in any case; an unknown one is refused. */
		public static Conditions getConditions(String name)
		{
			// Trimmed and lowercased with Locale.ROOT, so " EQ " finds IS; null and unknown names
			// both throw.
			Conditions condition = name == null ? null : BY_NAME.get(name.trim().toLowerCase(Locale.ROOT));
			if (condition == null)
			{
				throw new RuleParserException("Unknown rule condition: " + name);
			}
			return condition;
		}

		public Operation createNewInstance()
		{
			return new Operation(this);
		}
	}

	private final Conditions condition;

	Operation(Conditions condition)
	{
		this.condition = condition;
	}

	public Conditions getCondition()
	{
		return condition;
	}

	public String getSymbol()
	{
		return condition.getKey();
	}

	/**
	 * Whether the record's value meets the condition with the rule's values (one value, the two
	 * bounds of between, or the list of in). A list-valued field meets a positive condition when
	 * one of its values does.
	 */
	public boolean apply(BaseType[] recordValues, BaseType[] ruleValues)
	{
		// Negated conditions have no test of their own: applyPositive treats each like its
		// positive twin, and this loop inverts the outcome.
		boolean negative = condition == Conditions.IS_NOT || condition == Conditions.NOT_LIKE || condition == Conditions.NOT_IN || condition == Conditions.NOT_BETWEEN;
		if (recordValues.length == 0)
		{
			// An empty value list is evaluated as one null value, so IS with a null value holds
			// for it and IS_NOT with a null value fails.
			recordValues = new BaseType[]{BaseType.getBaseType(null)};
		}
		// A positive condition holds as soon as any value meets it; a negated one fails as soon as
		// any value meets its positive form. For example, values [a, b] under IS_NOT b: b meets
		// IS, so the result is false, and a list passes NOT_IN only when none of its values is in
		// the list.
		for (BaseType value : recordValues)
		{
			boolean met = applyPositive(value, ruleValues);
			if (!negative && met)
			{
				return true;
			}
			if (negative && met)
			{
				return false;
			}
		}
		// Reached only when no value met the positive form: false for positive conditions, true
		// for negated ones.
		return negative;
	}

	/** The condition without its negation (IS for IS_NOT, and so on). */
	private boolean applyPositive(BaseType value, BaseType[] ruleValues)
	{
		// With no rule value given, a null value is used, so IS without a value tests for an empty
		// field.
		BaseType first = ruleValues.length > 0 ? ruleValues[0] : BaseType.getBaseType(null);
		String text = value.asText().toLowerCase(Locale.ROOT);
		String wanted = first.asText().toLowerCase(Locale.ROOT);
		switch (condition)
		{
			case IS:
			case IS_NOT:
			case IN:
			case NOT_IN:
				// IS and IN run the same test, any rule value matching, so IS given several values
				// acts as IN.
				for (BaseType ruleValue : ruleValues.length > 0 ? ruleValues : new BaseType[]{first})
				{
					if (value.matches(ruleValue))
					{
						return true;
					}
				}
				return false;
			case LIKE:
			case NOT_LIKE:
				// A blank field never meets LIKE, SW or EW, so it always meets NOT_LIKE.
				return !value.isNull() && text.contains(wanted);
			case SW:
				return !value.isNull() && text.startsWith(wanted);
			case EW:
				return !value.isNull() && text.endsWith(wanted);
			case BETWEEN:
			case NOT_BETWEEN:
				// This check runs while records are evaluated, not when the rule is parsed.
				if (ruleValues.length != 2)
				{
					throw new RuleParserException("The condition " + getSymbol() + " needs two values");
				}
				// Both bounds are inclusive: between 1 and 5 accepts 1 and 5.
				return !value.isNull() && value.compareTo(ruleValues[0]) >= 0 && value.compareTo(ruleValues[1]) <= 0;
			default:
				// GT, LT, GTE and LTE: an empty value on either side fails, so a blank field is
				// neither greater nor less than anything.
				if (value.isNull() || first.isNull())
				{
					return false;
				}
				int order = value.compareTo(first);
				// The last branch is LTE, the only condition left at this point.
				return condition == Conditions.GT ? order > 0 : condition == Conditions.LT ? order < 0 : condition == Conditions.GTE ? order >= 0 : order <= 0;
		}
	}
}
