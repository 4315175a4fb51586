/*
 * Holds a parsed rule as a tree of expressions that can be read two ways: eval tests one record in
 * memory, and getAsCriteria turns the same tree into query criteria through an entity's convertor.
 * Each node combines its own condition with its children strictly left to right, and each child's
 * or flag picks || or &&, with no precedence between and and or.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A parsed rule: conditions on a record's fields joined by and/or, as workflows, sync rules and
 * searches state them. eval tells whether a record meets it.
 */
public class Rule
{
	/**
	 * One node: a condition on a field (absent in a node that only groups), and the nodes joined
	 * to it, each with its logical operator.
	 */
	public static class Expression
	{
		final Variable field;
		final Operation operation;
		final BaseType[] values;
		/**
		 * Tells how this node joins the result built so far by its parent and earlier siblings,
		 * not how its own children join.
		 */
		final boolean or;
		final List<Expression> children = new ArrayList<>();

		Expression(Variable field, Operation operation, BaseType[] values, boolean or)
		{
			this.field = field;
			this.operation = operation;
			this.values = values;
			this.or = or;
		}

		boolean eval(EntityDOHolder holder)
		{
			// null means nothing has been evaluated yet; the first result starts the chain
			// whatever that child's or flag says.
			Boolean result = null;
			if (field != null)
			{
				result = operation.apply(recordValues(holder.getValue(field)), values);
			}
			for (Expression child : children)
			{
				boolean value = child.eval(holder);
				// Combined left to right with no precedence, so A and B or C means (A and B) or C;
				// every child is evaluated even when the result is already decided.
				result = result == null ? value : child.or ? result || value : result && value;
			}
			// A grouping node with no children sets no limit and counts as met.
			return result == null || result;
		}

		Criteria toCriteria(AbstractEntityHandler.EntityCriteriaRuleConvertor convertor) throws SDPAPIException
		{
			Criteria result = null;
			if (field != null)
			{
				// Rule values are unwrapped back to raw objects for the convertor; a null values
				// array gives an empty one.
				Object[] raw = new Object[values == null ? 0 : values.length];
				for (int i = 0; i < raw.length; i++)
				{
					raw[i] = values[i].getValue();
				}
				result = convertor.getCriteria(field.getPath(), operation.getCondition().getKey(), raw);
			}
			for (Expression child : children)
			{
				Criteria c = child.toCriteria(convertor);
				// A child that yields no criteria is skipped instead of breaking the chain, and
				// the first non-null criteria starts it.
				result = result == null ? c : c == null ? result : child.or ? result.or(c) : result.and(c);
			}
			// May be null when no node in the tree produces criteria.
			return result;
		}

		private static BaseType[] recordValues(BaseType value)
		{
			// A list-valued field (a JSONArray) is split so the condition is tried on each
			// element; any other value becomes a one-element list.
			if (value.getValue() instanceof JSONArray)
			{
				JSONArray list = (JSONArray) value.getValue();
				BaseType[] values = new BaseType[list.length()];
				for (int i = 0; i < list.length(); i++)
				{
					values[i] = BaseType.getBaseType(list.get(i));
				}
				return values;
			}
			return new BaseType[]{value};
		}
	}

	public static class Builder
	{
		private Expression expression;

		public Builder withExpression(Expression expression)
		{
			this.expression = expression;
			return this;
		}

		public Rule build()
		{
			// Refuses to build a rule with no tree.
			if (expression == null)
			{
				throw new RuleParserException("A rule needs an expression");
			}
			return new Rule(expression);
		}
	}

	private final Expression expression;

	private Rule(Expression expression)
	{
		this.expression = expression;
	}

	/** Whether the record that the holder binds meets the rule. */
	public boolean eval(EntityDOHolder holder)
	{
		return expression.eval(holder);
	}

	/** The rule as criteria of the convertor's entity: each condition converted, joined by and/or. */
	public Criteria getAsCriteria(AbstractEntityHandler.EntityCriteriaRuleConvertor convertor) throws SDPAPIException
	{
		return expression.toCriteria(convertor);
	}
}
