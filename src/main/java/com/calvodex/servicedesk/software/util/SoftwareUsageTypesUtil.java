/*
 * Maps usage-type names to ids and back through one shared private look-up. It also classifies
 * metered usage into Frequently, Rarely or Occasionally with comparisons that touch no database.
 * The classifier returns a type name, which getSoftwareUsageTypeId can turn into an id.
 */
package com.calvodex.servicedesk.software.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The usage classes of installed software (SWUsageTypes: Frequently, Occasionally, Rarely, Not Known)
 * and the rule that puts a software's metered run count and run time into one of them.
 */
public class SoftwareUsageTypesUtil
{
	private static SoftwareUsageTypesUtil instance = null;

	public static synchronized SoftwareUsageTypesUtil getInstance()
	{
		if (instance == null)
		{
			instance = new SoftwareUsageTypesUtil();
		}
		return instance;
	}

	public Long getSoftwareUsageTypeId(String typeName) throws Exception
	{
		Row row = getType(new Criteria(Column.getColumn("SWUsageTypes", "TYPENAME"), typeName, QueryConstants.EQUAL));
		return row == null ? null : (Long) row.get("TYPEID");
	}

	public String getSoftwareUsageTypeName(Long typeId) throws Exception
	{
		Row row = getType(new Criteria(Column.getColumn("SWUsageTypes", "TYPEID"), typeId, QueryConstants.EQUAL));
		return row == null ? null : (String) row.get("TYPENAME");
	}

	/**
	 * Both look-ups go through here: it fetches the SWUsageTypes rows matching the criteria and
	 * takes the first, or null when none matched.
	 */
	private Row getType(Criteria criteria) throws Exception
	{
		DataObject types = DataAccessUtil.getInstance().get("SWUsageTypes", criteria);
		return types.containsTable("SWUsageTypes") ? types.getFirstRow("SWUsageTypes") : null;
	}

	/**
	 * Frequently when the run count reaches the configuration's maximum and (operator AND) or
	 * (operator OR) the run time reaches its maximum; Rarely when both (or either) stay at or
	 * below the minimums; Occasionally otherwise. Returns null when the configuration is not
	 * usable: a missing limit, a minimum above its maximum or an operator other than AND/OR.
	 */
	public String softwareUsageClassifier(Long runCount, Long minRunCount, Long maxRunCount, Long runTime, Long minRunTime, Long maxRunTime, String operator)
	{
		// Any null input or inverted range rejects the whole configuration before classifying, so
		// the comparisons below never unbox null. Example: a minimum of 10 runs with a maximum of
		// 5 returns null.
		if (runCount == null || runTime == null || minRunCount == null || maxRunCount == null || minRunTime == null || maxRunTime == null
				|| minRunCount > maxRunCount || minRunTime > maxRunTime)
		{
			return null;
		}
		boolean and;
		// The operator match ignores case, so "and" and "Or" both work. Null falls to the else
		// branch, since equalsIgnoreCase(null) is false.
		if ("AND".equalsIgnoreCase(operator))
		{
			and = true;
		}
		else if ("OR".equalsIgnoreCase(operator))
		{
			and = false;
		}
		else
		{
			return null;
		}
		boolean countHigh = runCount >= maxRunCount;
		boolean timeHigh = runTime >= maxRunTime;
		// The high test comes first, so when a minimum equals its maximum, a value at that limit
		// is Frequently, never Rarely. Example: with AND, max 50 runs and max 100 time, count 50
		// and time 120 give Frequently; count 49 does not.
		if (and ? countHigh && timeHigh : countHigh || timeHigh)
		{
			return "Frequently";
		}
		boolean countLow = runCount <= minRunCount;
		boolean timeLow = runTime <= minRunTime;
		// Example: with OR, min 5 runs and min 10 time, count 3 and time 40 is Rarely because the
		// count alone is low. With AND, both must be at or below their minimums.
		if (and ? countLow && timeLow : countLow || timeLow)
		{
			return "Rarely";
		}
		return "Occasionally";
	}
}
