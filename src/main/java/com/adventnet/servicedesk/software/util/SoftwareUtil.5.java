package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Query builders for licensed and unlicensed software users and installations,
 * lookups of software identifiers and a server-software check.
 */
public class SoftwareUtil extends Repository {

	/*
	 * Returns the user ids recorded in CALUsageInfo for the given client
	 * software or license.
	 */

	private ArrayList getLicensedClientSWUsers(Long softwareId, Long licenseId) throws Exception {
		ArrayList wslist = new ArrayList();
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
		// If neither id is positive, criteria stays null when set on the query.
		Criteria criteria = null;
		// Rows matching either the software or the license are returned, because the two
		// conditions are OR-ed.
		if (softwareId != null && softwareId > 0) {
			criteria = new Criteria(Column.getColumn("CALUsageInfo", "CLIENTSOFTWAREID"), softwareId,
					0);
		}
		// licenseId is unboxed here, so it must not be null. A value of zero or less adds no
		// license clause.
		if (licenseId > 0) {
			if (criteria != null) {
				criteria = criteria.or(new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId,
						0));
			} else {
				criteria = new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId,
						0);
			}
		}
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
		sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo", "USERID"));

		DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
		if (dObject.containsTable("CALUsageInfo")) {
			Row row = null;
			Iterator it = dObject.getRows("CALUsageInfo");
			while (it.hasNext()) {
				row = (Row) it.next();
				wslist.add(row.get("USERID"));
			}
		}

		return wslist;
	}
	/*
	 * Returns the workstation ids recorded in CALUsageInfo for the given client
	 * software or license.
	 */

	private ArrayList getLicensedClientSWInstallations(Long softwareId, Long licenseId) throws Exception {
		ArrayList wslist = new ArrayList();
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CALUsageInfo"));

		// The software condition is always present, so softwareId is used even when null.
		// licenseId is unboxed at the next check and must not be null.
		Criteria criteria = new Criteria(Column.getColumn("CALUsageInfo", "CLIENTSOFTWAREID"), softwareId,
				0);
		if (licenseId > 0) {
			criteria = criteria.or(new Criteria(Column.getColumn("CALUsageInfo", "LICENSEID"), licenseId,
					0));
		}
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
		sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo", "WORKSTATIONID"));

		DataObject dObject = DataAccessUtil.getInstance().get(sqImpl);
		if (dObject.containsTable("CALUsageInfo")) {
			Row row = null;
			Iterator it = dObject.getRows("CALUsageInfo");
			while (it.hasNext()) {
				row = (Row) it.next();
				wslist.add(row.get("WORKSTATIONID"));
			}
		}

		return wslist;
	}
	/*
	 * Returns the workstation owners of the client software that hold no license.
	 */

	public DataObject
			getUnLicensedUsers(Long swId, Long siteId) throws Exception {
		return getUnLicensedUsers(swId, null, siteId, null, null, null);
	}

	/*
	 * Returns the workstation owners of the client software that hold no license,
	 * excluding the given users and filtered by site and department.
	 */
	public DataObject getUnLicensedUsers(Long swId, Long deptId, Long siteId, Long licenseId, String searchText,
			ArrayList listofusers) throws Exception {
		// A null siteId becomes {null}, which the siteId[0] != null checks treat as "no site
		// filter".
		return getUnLicensedUsers(swId, deptId, new Long[] { siteId }, licenseId, searchText, listofusers);
	}

	public DataObject getUnLicensedUsers(Long swId, Long deptId, Long[] siteId, Long licenseId, String searchText,
			ArrayList listofusers) throws Exception {

		SelectQueryImpl sqImpl = null;
		// A positive swId lists owners of unlicensed installations of that software. Otherwise,
		// all active users are listed, regardless of software.
		if (swId != null && swId > 0) {
			sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
			String[] softwareId = { "SOFTWAREID" };
			Join join = new Join("SoftwareList", "SoftwareInfo", softwareId, softwareId, 2);
			sqImpl.addJoin(join);
			String[] resourceId = { "RESOURCEID" };
			String[] workstationId = { "WORKSTATIONID" };
			Join join_resource = new Join("SoftwareInfo", "Resources", workstationId, resourceId, 2);
			sqImpl.addJoin(join_resource);

			Join join_resown = new Join("Resources", "ResourceOwner", resourceId, resourceId, 2);
			sqImpl.addJoin(join_resown);
			String[] userId = { "USERID" };
			String[] user_Id = { "USER_ID" };
			Join resown = new Join("ResourceOwner", "AaaUser", userId, user_Id, 2);
			sqImpl.addJoin(resown);
			// A null LICENSEID on SoftwareInfo marks an installation with no license assigned.
			Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null,
					0);
			// Added only for a non-empty list, so an empty or null list leaves USER_ID
			// unconstrained.
			if (listofusers != null && listofusers.size() > 0) {
				criteria = criteria.and(Column.getColumn("AaaUser", "USER_ID"), listofusers.toArray(),
						9);
			}
			if (swId != null && swId > 0) {
				criteria = criteria
						.and(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swId, 0));
			}
			// Only the first element decides whether a site filter applies, but the whole array
			// goes into the criterion. For example, {0, 5} adds no site filter at all, while {5,
			// 0} filters on both values.
			if (siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
				criteria = criteria.and(Column.getColumn("Resources", "SITEID"), siteId, 8);
			}
			if (deptId != null && deptId > 0) {
				criteria = criteria.and(Column.getColumn("ResourceOwner", "DEPTID"), deptId, 0);
			}
			sqImpl.setCriteria(criteria);
			// Grouping by USER_ID gives one row per user even when the user owns several
			// unlicensed installations. Every other selected column must therefore be aggregated.
			List list = new ArrayList(1);
			list.add(Column.getColumn("AaaUser", "USER_ID"));
			GroupByClause gbc = new GroupByClause(list);
			sqImpl.setGroupByClause(gbc);
			sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			Column aau = new Column("AaaUser", "FIRST_NAME");
			aau = aau.maximum();
			// The name, alias and table alias are reset after maximum(), so callers read the
			// aggregate as AaaUser.FIRST_NAME, like a plain column.
			aau.setColumnName("FIRST_NAME");
			aau.setColumnAlias("FIRST_NAME");
			aau.setTableAlias("AaaUser");
			sqImpl.addSelectColumn(aau);
			Column c = new Column("SoftwareInfo", "SOFTWAREINFOID");
			c = c.maximum();
			c.setColumnName("SOFTWAREINFOID");
			c.setColumnAlias("SOFTWAREINFOID");
			c.setTableAlias("SoftwareInfo");
			sqImpl.addSelectColumn(c);
			c = new Column("SoftwareInfo", "SOFTWAREID");
			c = c.maximum();
			c.setColumnName("SOFTWAREID");
			c.setColumnAlias("SOFTWAREID");
			c.setTableAlias("SoftwareInfo");
			sqImpl.addSelectColumn(c);
			// Sorting uses the aggregated column because the plain FIRST_NAME is not grouped.
			sqImpl.addSortColumn(new SortColumn(aau, true));
		} else {
			sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
			String[] userId = { "USERID" };
			String[] user_Id = { "USER_ID" };

			Join resown = new Join("AaaUser", "SDUser", user_Id, userId, 1);
			sqImpl.addJoin(resown);
			Join ud = new Join("SDUser", "UserDepartment", userId, userId, 1);
			sqImpl.addJoin(ud);

			Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);

			if (listofusers != null && listofusers.size() > 0) {
				criteria = criteria.and(Column.getColumn("AaaUser", "USER_ID"), listofusers.toArray(),
						9);
			}
			// In this branch the site comes from the user's department, not from a resource, so
			// the department definition is joined only when needed.
			if (siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
				String[] deptIds = { "DEPTID" };
				Join dd = new Join("UserDepartment", "DepartmentDefinition", deptIds, deptIds, 1);
				sqImpl.addJoin(dd);
				criteria = criteria.and(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 8);
			}

			if (deptId != null && deptId > 0) {
				criteria = criteria.and(Column.getColumn("UserDepartment", "DEPTID"), deptId, 0);
			}
			// Only the trimmed text is tested for blank, but the untrimmed text goes into the
			// pattern. For example, " ab " becomes "* ab *".
			if (searchText != null && !searchText.trim().equals("")) {
				criteria = criteria.and(Column.getColumn("AaaUser", "FIRST_NAME"), "*" + searchText + "*",
						2, false);
			}
			sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

			sqImpl.setCriteria(criteria);
			sqImpl.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		}

		return DataAccessUtil.getInstance().get(sqImpl);
	}
	/*
	 * Returns the workstation owners of the client software that hold no license,
	 * excluding the users already recorded in CALUsageInfo.
	 */

	public DataObject getUnLicensedUsers(	Long swId,
											Long deptId,
											Long siteId,
											Long licenseId,
											String searchText)
			throws Exception {
		return getUnLicensedUsers(swId, deptId, new Long[] { siteId }, licenseId, searchText);
	}

	public DataObject getUnLicensedUsers(	Long swId,
											Long deptId,
											Long[] siteId,
											Long licenseId,
											String searchText)
			throws Exception {
		// The CALUsageInfo lookup unboxes licenseId, so this overload needs a non-null licenseId.
		// The three-argument form passes null through the other chain, which never reads
		// licenseId.
		ArrayList listofusers = getLicensedClientSWUsers(swId, licenseId);
		return getUnLicensedUsers(swId, deptId, siteId, licenseId, searchText, listofusers);
	}

	public Long getSoftwareId(String softwareName) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		Criteria cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"), softwareName,
				0, false);
		sqImpl.setCriteria(cri);
		DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);

		if (dobj.containsTable("SoftwareList")) {
			// When several rows match the name, only the first row's id is returned. null means no
			// match.
			return (Long) dobj.getFirstRow("SoftwareList").get("SOFTWAREID");
		}
		return null;
	}

	public Long getSoftwareId(Long compId) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
		Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), compId, 0);
		sqImpl.setCriteria(cri);
		DataObject dobj = DataAccessUtil.getInstance().get(sqImpl);

		if (dobj.containsTable("ComponentDefinitionSoftware")) {
			// Only the first linked software is returned for a component. null means no link.
			return (Long) dobj.getFirstRow("ComponentDefinitionSoftware").get("SOFTWAREID");
		}
		return null;
	}

	public DataObject getUnLicensedInstallations(String softwareName, Long siteId) throws Exception {
		Long softwareId = getSoftwareId(softwareName);

		// If the name matches no software, softwareId is null and the call takes the SystemInfo
		// branch. That branch lists every workstation rather than none. A licenseId of -1 keeps
		// the license clause out of the CALUsageInfo lookup.
		return getUnLicensedInstallations(softwareId, (Long) null, siteId, new Long(-1), null);
	}

	public DataObject getInstalledWorkstations(Long softwareId, Long siteId) throws Exception {
		return getInstalledWorkstations(softwareId, new Long[] { siteId });
	}

	public DataObject getInstalledWorkstations(Long softwareId, Long[] siteId) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
		String[] softId = { "SOFTWAREID" };
		Join join = new Join("SoftwareList", "SoftwareInfo", softId, softId, 2);
		sqImpl.addJoin(join);
		String[] resourceId = { "RESOURCEID" };
		String[] workstationId = { "WORKSTATIONID" };
		Join join_resource = new Join("SoftwareInfo", "Resources", workstationId, resourceId, 2);
		sqImpl.addJoin(join_resource);

		Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId,
				0);
		// Installations that came in as part of a suite are excluded.
		criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.FALSE,
				0);
		if (siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
			criteria = criteria.and(Column.getColumn("Resources", "SITEID"), siteId, 8);
		}

		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
		return DataAccessUtil.getInstance().get(sqImpl);
	}
	/**
	 * Returns the workstations that have no license for the given software,
	 * excluding those already recorded in CALUsageInfo.
	 * 
	 * @param softwareId
	 * @param deptId
	 * @param siteId
	 * @param licenseId
	 * @param searchText
	 * @return DataObject - Row (Table - "Resources")
	 */

	public DataObject getUnLicensedInstallations(Long softwareId, Long deptId, Long siteId, Long licenseId,
			String searchText) throws Exception {
		return getUnLicensedInstallations(softwareId, deptId, new Long[] { siteId }, licenseId, searchText);
	}

	public DataObject getUnLicensedInstallations(Long softwareId, Long deptId, Long[] siteId, Long licenseId,
			String searchText) throws Exception {
		// Fetched before branching so both query shapes use the same workstation list. licenseId
		// must be non-null here as well.
		ArrayList listofws = getLicensedClientSWInstallations(softwareId, licenseId);
		SelectQuery sqImpl = null;
		if (softwareId != null && softwareId > 0) {
			sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
			String[] softId = { "SOFTWAREID" };
			Join join = new Join("SoftwareList", "SoftwareInfo", softId, softId, 2);
			sqImpl.addJoin(join);
			String[] resourceId = { "RESOURCEID" };
			String[] workstationId = { "WORKSTATIONID" };
			Join join_resource = new Join("SoftwareInfo", "Resources", workstationId, resourceId, 2);
			sqImpl.addJoin(join_resource);

			Criteria criteria = new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"), null,
					0);
			criteria = criteria.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), Boolean.FALSE,
					0);
			criteria = criteria.and(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0));

			if (siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
				criteria = criteria.and(Column.getColumn("Resources", "SITEID"), siteId, 8);
			}
			// Added only when CALUsageInfo returned workstations, since an empty array would give
			// an empty comparison list.
			if (listofws.size() > 0) {
				criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), listofws.toArray(),
						9));
			}
			if (deptId != null && deptId > 0) {
				// The owner join is added only for a department filter, so workstations without an
				// owner still appear otherwise.
				Join resOwn = new Join("Resources", "ResourceOwner", resourceId, resourceId, 1);
				sqImpl.addJoin(resOwn);
				criteria = criteria.and(Column.getColumn("ResourceOwner", "DEPTID"), deptId, 0);
			}
			// Both branches apply the removed-asset condition.
			criteria = criteria.and(AssetUtil.getInstance().getRemovedAssetCriteria());
			sqImpl.setCriteria(criteria);
			sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
			sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
			sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
		} else {
			// This branch has no base condition, so each filter either starts the criteria or is
			// ANDed onto it.
			Criteria criteria = null;
			sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
			String[] resourceId = { "RESOURCEID" };
			String[] workstationId = { "WORKSTATIONID" };
			Join join_resource = new Join("SystemInfo", "Resources", workstationId, resourceId, 1);
			sqImpl.addJoin(join_resource);

			if (siteId != null && siteId.length > 0 && siteId[0] != null && siteId[0] > 0) {
				criteria = new Criteria(Column.getColumn("Resources", "SITEID"), siteId, 8);
			}

			if (listofws.size() > 0) {
				if (criteria != null) {
					criteria = criteria.and(Column.getColumn("SystemInfo", "WORKSTATIONID"), listofws.toArray(),
							9);
				} else {
					criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), listofws.toArray(),
							9);
				}
			}
			if (deptId != null && deptId > 0) {
				Join resOwn = new Join("Resources", "ResourceOwner", resourceId, resourceId, 1);
				sqImpl.addJoin(resOwn);
				if (criteria != null) {
					criteria = criteria.and(Column.getColumn("ResourceOwner", "DEPTID"), deptId, 0);
				} else {
					criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptId, 0);
				}
			}
			if (searchText != null && !searchText.trim().equals("")) {
				if (criteria != null) {
					criteria = criteria.and(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), "*" + searchText + "*",
							2, false);
				} else {
					criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), "*" + searchText + "*",
							2, false);
				}
			}
			// The removed-asset condition is always added, so criteria is never null when set.
			if (criteria != null) {
				criteria = criteria.and(AssetUtil.getInstance().getRemovedAssetCriteria());
			} else {
				criteria = AssetUtil.getInstance().getRemovedAssetCriteria();
			}
			sqImpl.setCriteria(criteria);
			sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
			sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		}
		// The user's site restriction applies only when the caller gave no positive site, so an
		// explicit site overrides it. The join puts SystemInfo and Resources in the query before
		// addSiteCriteria runs. The software branch starts at SoftwareList and does not otherwise
		// join SystemInfo.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			if(siteId == null || siteId.length == 0 || siteId[0] == null || siteId[0] <= 0 )
			{
				sqImpl.addJoin(new Join("SystemInfo", "Resources", new String[] { "WORKSTATIONID" }, new String[] { "RESOURCEID" },
						1));
				ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
			}
		}
		// The sort applies to both branches, and both select Resources.RESOURCENAME.
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
		return DataAccessUtil.getInstance().get(sqImpl);
	}

	/**
	 * Returns true when clientSWID is among the software linked to component serverSWProduct.
	 */
	public boolean isServerSoftware(Long clientSWID, Long serverSWProduct) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));

		String[] swId = { "SOFTWAREID" };
		Join join_sw = new Join("ComponentDefinitionSoftware", "SoftwareList", swId, swId, 1);
		sql.addJoin(join_sw);

		Criteria criteria = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), serverSWProduct,
				0);
		criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWAREID"), clientSWID, 0);

		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sql.setCriteria(criteria);

		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		Row row = null;

		Iterator it = dObject.getRows("SoftwareList");
		while (it.hasNext()) {
			row = (Row) it.next();
			// The criteria already limit rows to clientSWID, so any returned row gives true.
			if (row.get("SOFTWAREID").equals(clientSWID)) {
				return true;
			}

		}

		return false;
	}

}
