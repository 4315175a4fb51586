/*
 * Turns a named purchase request filter into a Criteria on the PurchaseRequest table, looking up
 * status ids by name and adding technician or required-date conditions for some filters.
 */
package com.calvodex.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.CoreDB;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.List;

/**
 * Criteria of the purchase request list views.
 */
public class POQueryUtil
{
	/**
	 * The three names fill the three placeholders of the status lookup below, so adding a name
	 * here needs another placeholder there.
	 */
	private static final String[] ACTIVE_STATUSES = {"Open", "Pending Approval", "Approved"};

	/**
	 * The criteria of a purchase request filter: all requests ("All PRs", "all"), the active ones
	 * (open, pending approval or approved; "allActivePRs"), the active ones of the logged-in
	 * technician ("allMyActivePRs"), the active ones past their required date ("overduePRs"), or
	 * those in the status of that name (none when there is no such status). Null for all requests.
	 */
	public static Criteria getPRListViewCriteria(SelectQuery query, String filterBy) throws Exception
	{
		if (filterBy == null || "All PRs".equals(filterBy) || "all".equals(filterBy))
		{
			return null;
		}
		if ("allActivePRs".equals(filterBy) || "allMyActivePRs".equals(filterBy) || "overduePRs".equals(filterBy))
		{
			List<Long> active = CoreDB.column("SELECT STATUSID FROM POStatus WHERE STATUSNAME IN (?, ?, ?)", (Object[]) ACTIVE_STATUSES);
			Criteria criteria = new Criteria(Column.getColumn("PurchaseRequest", "STATUSID"), active.toArray(), QueryConstants.IN);
			if ("allMyActivePRs".equals(filterBy))
			{
				criteria = criteria.and(new Criteria(Column.getColumn("PurchaseRequest", "TECHNICIANID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL));
			}
			else if ("overduePRs".equals(filterBy))
			{
				// The lower bound drops requests whose required date is unset (0): with now at
				// 1000, a date of 500 is overdue, while 0 or 1500 is not.
				criteria = criteria.and(new Criteria(Column.getColumn("PurchaseRequest", "DATEREQUIRED"), 0L, QueryConstants.GREATER_THAN))
					.and(new Criteria(Column.getColumn("PurchaseRequest", "DATEREQUIRED"), System.currentTimeMillis(), QueryConstants.LESS_THAN));
			}
			return criteria;
		}
		Long statusId = CoreDB.longValue("SELECT STATUSID FROM POStatus WHERE STATUSNAME = ?", filterBy);
		// An unknown name compares against -1 so the criteria matches no request; returning null
		// instead would list them all.
		return new Criteria(Column.getColumn("PurchaseRequest", "STATUSID"), statusId != null ? statusId : -1L, QueryConstants.EQUAL);
	}
}
