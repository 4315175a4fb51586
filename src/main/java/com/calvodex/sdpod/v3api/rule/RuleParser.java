/*
 * Turns rule JSON into Rule trees, and builds rule JSON from comparator codes. parse reads one
 * node recursively: a field node becomes a condition, a node with only children becomes a grouping
 * node, and children are added in array order, each with its own logical_operator. When a
 * validator is given, fields are checked against the entity during parsing, so one invalid field
 * fails the whole rule.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads rules written as JSON: a node {field, condition, value | values, logical_operator,
 * children: [nodes]}, or an array of nodes joined in order by their logical operators.
 */
public class RuleParser
{
	/** The conditions of the persistence comparator codes (0 =, 1 <>, 2 like, ... 9 not in). */
	private static final Operation.Conditions[] COMPARATORS = {Operation.Conditions.IS, Operation.Conditions.IS_NOT, Operation.Conditions.LIKE, Operation.Conditions.NOT_LIKE, Operation.Conditions.GTE, Operation.Conditions.GT, Operation.Conditions.LTE, Operation.Conditions.LT, Operation.Conditions.IN, Operation.Conditions.NOT_IN};

	private RuleParser()
	{
	}

	public static Rule getRule(JSONObject rule)
	{
		return getRule(rule, null);
	}

	public static Rule getRule(JSONArray rule)
	{
		return getRule(rule, null);
	}

	/** The rule, each field checked against the entity when a validator is given. */
	public static Rule getRule(JSONObject rule, EntityRuleValidator validator)
	{
		// A single object becomes the root node itself; its or flag is false because the root
		// joins nothing.
		return new Rule.Builder().withExpression(parse(rule, validator, false)).build();
	}

	public static Rule getRule(JSONArray rule, EntityRuleValidator validator)
	{
		// An array is wrapped in a grouping node with no condition and its nodes become the
		// children, joined in order; an empty array gives a rule that every record meets.
		Rule.Expression group = new Rule.Expression(null, null, null, false);
		addAll(group, rule, validator);
		return new Rule.Builder().withExpression(group).build();
	}

	public static Rule.Expression fromJSONObject(JSONObject rule)
	{
		return parse(rule, null, false);
	}

	/** One condition node; a comparator code of in or not in takes a list of values. */
	public static JSONObject getCriteriaObject(String field, Object value, int comparator)
	{
		// Codes index the table: 4 is >=, 5 is >, 6 is <=, 7 is <. For example, code 8 with [1,2]
		// gives {field, condition "in", values [1,2]}.
		if (comparator < 0 || comparator >= COMPARATORS.length)
		{
			throw new RuleParserException("Unknown comparator: " + comparator);
		}
		JSONObject node = new JSONObject().put("field", field).put("condition", COMPARATORS[comparator].getKey());
		// An array goes under values and anything else under value; null is written as JSON null,
		// because put with null would drop the key.
		node.put(value instanceof JSONArray ? "values" : "value", value == null ? JSONObject.NULL : value);
		return node;
	}

	/** Joins second to first (as the last of first's children) by the operator; returns first. */
	public static JSONObject combine(JSONObject first, JSONObject second, String logicalOperator)
	{
		JSONArray children = first.optJSONArray("children");
		if (children == null)
		{
			children = new JSONArray();
			first.put("children", children);
		}
		// second is copied through its text, so later changes to it do not reach first; the
		// uppercase logical_operator is set on the copy, and first itself is changed and returned.
		children.put(new JSONObject(second.toString()).put("logical_operator", logicalOperator.toUpperCase()));
		return first;
	}

	private static Rule.Expression parse(JSONObject node, EntityRuleValidator validator, boolean or)
	{
		Rule.Expression expression;
		if (node.has("field"))
		{
			// Variable trims the name and refuses a blank one.
			Variable field = new Variable(node.optString("field"));
			// The missing-condition check runs before the validator, so such a node reports the
			// missing condition even when its field is invalid.
			if (!node.has("condition"))
			{
				throw new RuleParserException("The condition on " + field + " is missing");
			}
			if (validator != null)
			{
				validator.validateField(field);
			}
			Operation operation = Operation.Conditions.getConditions(node.optString("condition")).createNewInstance();
			expression = new Rule.Expression(field, operation, values(node), or);
		}
		else if (node.has("children"))
		{
			// A node with children but no field only groups; a node with both keeps its condition
			// and also takes its children below.
			expression = new Rule.Expression(null, null, null, or);
		}
		else
		{
			throw new RuleParserException("A rule node needs a field or children: " + node);
		}
		JSONArray children = node.optJSONArray("children");
		if (children != null)
		{
			addAll(expression, children, validator);
		}
		return expression;
	}

	private static void addAll(Rule.Expression parent, JSONArray nodes, EntityRuleValidator validator)
	{
		for (int i = 0; i < nodes.length(); i++)
		{
			JSONObject node = nodes.optJSONObject(i);
			if (node == null)
			{
				throw new RuleParserException("A rule node must be an object: " + nodes.get(i));
			}
			// Only "or", trimmed and in any case, means or; a missing or different operator means
			// and.
			parent.children.add(parse(node, validator, "or".equalsIgnoreCase(node.optString("logical_operator").trim())));
		}
	}

	private static BaseType[] values(JSONObject node)
	{
		JSONArray list = node.optJSONArray("values");
		if (list == null)
		{
			// Without values there is always exactly one value; an absent value gives a null
			// BaseType.
			Object value = node.opt("value");
			return new BaseType[]{BaseType.getBaseType(value)};
		}
		// When a node has both values and value, values is used.
		BaseType[] values = new BaseType[list.length()];
		for (int i = 0; i < list.length(); i++)
		{
			values[i] = BaseType.getBaseType(list.get(i));
		}
		return values;
	}
}
