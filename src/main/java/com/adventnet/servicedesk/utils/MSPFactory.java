/*
 * Gives single-account answers to callers written for several accounts. Every account lookup
 * resolves to the organisation id from ServiceDeskUtil.getAvailableOrganization(). Site questions
 * are passed on to ServiceDeskUtil. The asset, desk and purchase-request hooks return fixed values
 * or do nothing. The four helper objects are created once in static fields and shared. MSPDeskUtil
 * reads ACCOUNT_UTIL directly, and that field is declared first, so it is set before any desk
 * call.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The account utilities of the multi-account edition. This is the single-site edition: there is
 * one account, the organisation, which holds every site and user.
 */
public class MSPFactory
{
	private static final AccountUtil ACCOUNT_UTIL = new AccountUtil();
	private static final MSPAssetUtil ASSET_UTIL = new MSPAssetUtil();
	private static final MSPDeskUtil DESK_UTIL = new MSPDeskUtil();
	private static final MSPPurchaseRequestRepository PR_REPOSITORY = new MSPPurchaseRequestRepository();

	public static AccountUtil getAccountUtil()
	{
		return ACCOUNT_UTIL;
	}

	public static MSPAssetUtil getMSPAssetUtil()
	{
		return ASSET_UTIL;
	}

	public static MSPDeskUtil getMSPDeskUtil()
	{
		return DESK_UTIL;
	}

	public static MSPPurchaseRequestRepository getMSPPurchaseRequestRepository()
	{
		return PR_REPOSITORY;
	}

	/** Accounts and their sites: the one account is the organisation. */
	public static class AccountUtil
	{
		public Long getMSPOrganization()
		{
			return ServiceDeskUtil.getInstance().getAvailableOrganization();
		}

		/**
		 * The site, user or account argument is not read: this lookup and the next two all return
		 * the same organisation id.
		 */
		public Long getAccountForSite(Object siteId)
		{
			return getMSPOrganization();
		}

		public Long getRequesterAccount(Object userId)
		{
			return getMSPOrganization();
		}

		public Long getMSPAccountId(Object accountName)
		{
			return getMSPOrganization();
		}

		public String getAccountName(Object accountId)
		{
			return CoreDB.value("SELECT NAME FROM SDOrganization WHERE ORG_ID = ?", ServiceDeskUtil.toLong(accountId));
		}

		/** The site of the account with the fewest id (the default site). */
		public Long getDefaultSiteForAccount(Object accountId)
		{
			// accountId is not read: the answer is the lowest SITEID among the non-deleted sites.
			return CoreDB.longValue("SELECT MIN(SITEID) FROM SiteDefinition WHERE ISDELETED = FALSE");
		}

		public Long getSiteId(String accountName, String siteName)
		{
			return ServiceDeskUtil.getInstance().getSiteId(siteName);
		}

		/**
		 * Labels each active site as "organisation - site", in the name order of
		 * getAllActiveSites(). For an organisation named Head Office and a site named East, the
		 * entry reads "Head Office - East".
		 */
		public Map<Long, String> getSiteIDWithAccountSiteName()
		{
			Map<Long, String> sites = new LinkedHashMap<>();
			String account = getAccountName(getMSPOrganization());
			for (Map.Entry<Long, String> site : ServiceDeskUtil.getInstance().getAllActiveSites().entrySet())
			{
				sites.put(site.getKey(), account + " - " + site.getValue());
			}
			return sites;
		}

		/**
		 * Keeps the order of the given ids and drops any id not found among the sites. Deleted
		 * sites count only when withDeleted is true, and a repeated id is kept once. For ids [7,
		 * 3, 99], where 99 is no site, the result holds 7 and 3 in that order.
		 */
		public Map<Long, String> getSiteNames(Object siteIds, boolean withDeleted)
		{
			Map<Long, String> all = ServiceDeskUtil.getInstance().getAllSite(withDeleted);
			Map<Long, String> sites = new LinkedHashMap<>();
			for (Object siteId : ServiceDeskUtil.toList(siteIds))
			{
				Long id = ServiceDeskUtil.toLong(siteId);
				if (all.containsKey(id))
				{
					sites.put(id, all.get(id));
				}
			}
			return sites;
		}

		/**
		 * Only userId is read: the result is the sites that user may see, as
		 * ServiceDeskUtil.getUserSites gives them.
		 */
		public Map<Long, String> getSitesForAccount(Object accountId, Long userId, boolean activeOnly)
		{
			return ServiceDeskUtil.getInstance().getUserSites(userId);
		}

		public ArrayList<Long> getUserAccounts(Long userId)
		{
			ArrayList<Long> accounts = new ArrayList<>();
			accounts.add(getMSPOrganization());
			return accounts;
		}
	}

	/** Domains are not shared between accounts in a single-account server. */
	public static class MSPAssetUtil
	{
		public boolean isSharedDomain(Object domainId)
		{
			return false;
		}

		public void markSelectedSharedOus(Object domainId, Object ous, Object objectType)
		{
		}

		public void unSelectOusOfAccount(Object domainId, Object objectType)
		{
		}
	}

	public static class MSPDeskUtil
	{
		/** The account of a mail's outgoing server: the one account. */
		public Long getAccountIdOfOutgoingServer(Object to, Object cc, Long userId)
		{
			return ACCOUNT_UTIL.getMSPOrganization();
		}

		public String getSiteFromXML(Object xmlDocument)
		{
			return null;
		}

		public void scheduleScanAccountSpecific()
		{
		}

		public void setMspEnableCallMadeForECMSP(boolean made)
		{
		}

		/** A user's site is kept as imported. */
		public boolean overrideUserSite()
		{
			return false;
		}

		public boolean isTFA_ApplicableforUser(Long userId)
		{
			return false;
		}

		/**
		 * Turns the ids (a collection, an array or a single value) into Longs, then reads the
		 * SiteDefinition rows among them whose ISDELETED is false.
		 */
		public DataObject getNotDeletedSites(Object siteIds) throws Exception
		{
			Long[] ids = ServiceDeskUtil.toList(siteIds).stream().map(ServiceDeskUtil::toLong).toArray(Long[]::new);
			return ResourcesUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), ids, QueryConstants.IN).and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, QueryConstants.EQUAL)));
		}

		/**
		 * Lists every login on the server, whatever the account. If two users share a name, the id
		 * read last is kept.
		 */
		public Map<String, Long> getLoginNamesVsUserIdsForAccount(Object accountId)
		{
			Map<String, Long> logins = new HashMap<>();
			for (Object[] row : CoreDB.rows("SELECT NAME, USER_ID FROM AaaLogin"))
			{
				logins.put(String.valueOf(row[0]), ServiceDeskUtil.toLong(row[1]));
			}
			return logins;
		}
	}

	/** Purchase requests of every account are visible: no account criteria are added. */
	public static class MSPPurchaseRequestRepository
	{
		public void addThreadLocalAccountCriteria(Object query)
		{
		}
	}
}
