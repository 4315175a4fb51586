/*
 * Lists the OAuth features that sign users in. A feature counts only when its name is
 * AUTHENTICATION and it is tied to a provider.
 */
package com.calvodex.servicedesk.authentication.oauthsso;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sign-in through OAuth providers (single sign-on): the providers set up for authentication.
 */
public class OAuthSsoUtil
{
	/**
	 * Set when a provider's alias changed, so that the next reply tells the admin to update the
	 * redirect URL at the provider; the reply clears it.
	 */
	public static boolean aliasUpdated = false;

	/**
	 * The ids of the OAuth features that sign users in (AUTHENTICATION) through a provider.
	 */
	public static List<Long> getLoginFeatures() throws Exception
	{
		// The PROVIDER_ID condition drops authentication features with no provider linked.
		Criteria criteria = new Criteria(Column.getColumn("OAuthFeatures", "NAME"), "AUTHENTICATION", QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("OAuthFeatures", "PROVIDER_ID"), null, QueryConstants.NOT_EQUAL));
		DataObject features = DataAccess.get("OAuthFeatures", criteria);
		List<Long> ids = new ArrayList<>();
		Iterator<?> rows = features.getRows("OAuthFeatures");
		while (rows.hasNext())
		{
			// ID is read as a Long, so the list holds one id per matching row in the order the
			// rows are returned.
			ids.add((Long) ((Row) rows.next()).get("ID"));
		}
		return ids;
	}
}
