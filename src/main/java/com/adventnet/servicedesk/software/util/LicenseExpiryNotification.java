/*
 * Marks licences expired in two database steps. First, a read of Resources picks those of the
 * given ids whose expiry date is set (greater than zero) and lies before the current time. Then an
 * update of SoftwareLicenses sets the Expired status on exactly those ids. The singleton holds no
 * state, and both status ids are looked up by name through CommonAssetUtil on every call.
 */
package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Expiry of software licences: a licence whose resource expiry date has passed takes the status
 * Expired (a disposed licence keeps its status).
 */
public class LicenseExpiryNotification
{
	/**
	 * Created lazily by getInstance; the accessor is synchronized so that two threads arriving
	 * together cannot create two instances.
	 */
	private static LicenseExpiryNotification instance = null;

	public static synchronized LicenseExpiryNotification getInstance()
	{
		if (instance == null)
		{
			instance = new LicenseExpiryNotification();
		}
		return instance;
	}

	/** Marks those of the given licences that have expired; returns how many were marked. */
	public int markExpiredLicenses(List licenseIds) throws Exception
	{
		if (licenseIds == null || licenseIds.isEmpty())
		{
			return 0;
		}
		Criteria expired = new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseIds.toArray(), QueryConstants.IN);
		// An expiry date of 0 or below counts as no expiry, so such resources are never marked.
		expired = expired.and(new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), 0L, QueryConstants.GREATER_THAN));
		// Compared in epoch milliseconds; a date equal to the current instant is not yet expired.
		expired = expired.and(new Criteria(Column.getColumn("Resources", "EXPIRYDATE"), System.currentTimeMillis(), QueryConstants.LESS_THAN));
		DataObject resources = DataAccessUtil.getInstance().get("Resources", expired);
		List<Object> expiredIds = new ArrayList<>();
		// A result without the Resources table yields a null iterator, which the loop condition
		// treats as no rows.
		for (Iterator<?> it = resources.containsTable("Resources") ? resources.getRows("Resources") : null; it != null && it.hasNext();)
		{
			expiredIds.add(((Row) it.next()).get("RESOURCEID"));
		}
		if (expiredIds.isEmpty())
		{
			return 0;
		}
		UpdateQuery update = new UpdateQueryImpl("SoftwareLicenses");
		update.setUpdateColumn("STATUSID", CommonAssetUtil.getInstance().getLicenseStatusId("Expired"));
		Criteria licenses = new Criteria(Column.getColumn("SoftwareLicenses", "RESOURCEID"), expiredIds.toArray(), QueryConstants.IN);
		Criteria notDisposed = new Criteria(Column.getColumn("SoftwareLicenses", "STATUSID"), CommonAssetUtil.getInstance().getLicenseStatusId("Disposed"), QueryConstants.NOT_EQUAL);
		// A NOT_EQUAL test does not match a null STATUSID in SQL, so the extra null test keeps
		// licences with no status among those marked.
		licenses = licenses.and(notDisposed.or(new Criteria(Column.getColumn("SoftwareLicenses", "STATUSID"), null, QueryConstants.EQUAL)));
		update.setCriteria(licenses);
		// The count is of SoftwareLicenses rows changed, which may differ from the number of
		// expired resources, since disposed licences are left out.
		return DataAccessUtil.getInstance().update(update);
	}
}
