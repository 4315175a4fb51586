/*
 * Builds rules from JSON with RuleParser and evaluates them against one fixed record wrapped in an
 * EntityDOHolder. A JSON array gives a list of conditions joined by their logical_operator; an
 * object gives one condition, with optional children. Criteria objects can be combined in place.
 * Malformed rules, and fields an entity's validator does not know, throw RuleParserException.
 */
package com.calvodex.sdpod.v3api.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rule engine that workflows, sync rules and searches use to test a record. */
public class RuleEngineTest
{
	/**
	 * Fixture record with a text field, a number, a nested site and an array.
	 */
	private static final JSONObject RECORD = new JSONObject("{\"id\":7,\"name\":\"Finance Laptop\",\"cost\":1200,"
			+ "\"site\":{\"id\":3,\"name\":\"Chennai\"},\"tags\":[\"a\",\"b\"]}");

	/**
	 * A string that starts with '[' is parsed as a list of conditions, any other as a single
	 * condition.
	 */
	private static boolean eval(String rule)
	{
		EntityDOHolder holder = new EntityDOHolder(null, null, RECORD);
		return rule.trim().startsWith("[") ? RuleParser.getRule(new JSONArray(rule)).eval(holder) : RuleParser.getRule(new JSONObject(rule)).eval(holder);
	}

	@Test
	public void conditionsAndLogicalOperators()
	{
		// 'sw' matches 'Finance Laptop' regardless of case, while 'is' does not match 'Finance',
		// so 'is' compares the whole value.
		assertTrue(eval("{field:'name',condition:'sw',value:'finance'}"));
		assertFalse(eval("{field:'name',condition:'is',value:'Finance'}"));
		// A dotted field reads into the nested object, and '=' matches 'Chennai' against
		// 'chennai'.
		assertTrue(eval("{field:'site.name',condition:'=',value:'chennai'}"));
		assertTrue(eval("{field:'site',condition:'in',values:[{id:3}]}"));
		assertTrue(eval("{field:'cost',condition:'between',values:[1000,1500]}"));
		// gt is strict: 1200 is not greater than '1200'.
		assertFalse(eval("{field:'cost',condition:'gt',value:'1200'}"));
		// On an array field, '=' holds when one element matches, and '!=' then fails.
		assertTrue(eval("{field:'tags',condition:'=',value:'b'}"));
		assertFalse(eval("{field:'tags',condition:'!=',value:'b'}"));
		// A field absent from the record compares as null.
		assertTrue(eval("{field:'region',condition:'is',value:null}"));
		// a failing condition joined by AND fails the rule; joined by OR it does not
		assertFalse(eval("[{field:'cost',condition:'lt',value:2000},{field:'site.name',condition:'is',value:'Delhi',logical_operator:'AND'}]"));
		// The parent fails (1200 is not below 100), but its OR child matches 'LAPTOP' in any case,
		// so the rule holds.
		assertTrue(eval("{field:'cost',condition:'lt',value:100,children:[{field:'name',condition:'contains',value:'LAPTOP',logical_operator:'OR'}]}"));
	}

	@Test
	public void criteriaObjectsCombinedInPlace()
	{
		JSONObject search = RuleParser.getCriteriaObject("name", "Finance Laptop", 0);
		// combine mutates search, adding the cost criterion under its children with AND. A third
		// argument of 1 gives '!=', so cost != 1200 fails and the whole rule is false.
		RuleParser.combine(search, RuleParser.getCriteriaObject("cost", 1200, 1), "and");
		assertFalse(RuleParser.getRule(search).eval(new EntityDOHolder(null, null, RECORD)));
		assertEquals("!=", search.getJSONArray("children").getJSONObject(0).getString("condition"));
	}

	@Test
	public void malformedRulesAreRefused()
	{
		// Refused rules: no condition, an unknown condition, no field, an array element that is
		// not an object, and between with one value.
		for (String bad : new String[]{"{field:'name',value:'x'}", "{field:'name',condition:'near',value:'x'}", "{value:'x'}", "[1]", "{field:'cost',condition:'between',values:[1]}"})
		{
			try
			{
				eval(bad);
				fail(bad);
			}
			catch (RuleParserException expected)
			{
			}
		}
		// With the department entity's validator, a known dotted field parses, while the unknown
		// field 'colour' is refused at parse time.
		EntityRuleValidator validator = new EntityRuleValidator(Entity.getByName("department"), null);
		RuleParser.getRule(new JSONObject("{field:'site.name',condition:'is',value:'x'}"), validator);
		try
		{
			RuleParser.getRule(new JSONObject("{field:'colour',condition:'is',value:'x'}"), validator);
			fail();
		}
		catch (RuleParserException expected)
		{
		}
	}
}
