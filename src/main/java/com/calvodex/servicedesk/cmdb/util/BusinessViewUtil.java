/*
 * Manages CMDB business views. A business view is a saved relationship map rooted at a base CI. It
 * is stored as a RelationshipView row, optional permitted-site rows, per-user
 * FavouriteBusinessViews rows, one RelationshipViewData row per drawn link and a BusinessViewStats
 * row of module counts. saveView writes the view through saveNewView, the map rows through
 * saveMapData, and then the stats, all in one user transaction; updateMapData reuses saveMapData
 * after marking the old rows deleted. Reads apply visibility, creator, site and base-CI checks,
 * mostly in memory on the DataObject from getViewDOFromCache. loadView rebuilds nodes and links
 * after checkForMissingLinks drops rows whose parent chain no longer reaches the base CI.
 */
package com.calvodex.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBXmlUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessViewUtil {
	/**
	 * Set by the constructor and used to log failures in saveView, updateView and loadView.
	 */
	private Logger logger = null;
	/**
	 * Shared instance created lazily by getInstance; the constructor is public, so callers can
	 * still create separate instances.
	 */
	private static BusinessViewUtil util = null;

	public BusinessViewUtil() {
		try {
			// If the lookup throws, the stack trace is printed and the logger stays null.
			logger = Logger.getLogger(BusinessViewUtil.class.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so that two threads arriving together cannot both see null and build two
	 * instances; every later call returns the same object.
	 */
	public static synchronized BusinessViewUtil getInstance() throws Exception {
		if (util == null) {
			util = new BusinessViewUtil();
		}
		return util;
	}

	/**
	 * Checks if user has permission to view the given viewId
	 * @return true if user can view business view
	 */
	public boolean isAllowed(Long userId, Long viewId) throws Exception {
		// Passing viewId narrows only the public branch; the user's own private views are still
		// all returned, so each entry's id must be compared. Example: a user owns private view 7
		// and asks about public view 3 they cannot see; the array holds only view 7 and the method
		// returns false.
		JSONArray isAccessible = getUserPermittedViews(userId, viewId);
		for (int i = 0; i < isAccessible.length(); i++) {
			JSONObject a = isAccessible.getJSONObject(i);
			// viewId is unboxed here, so it must not be null whenever at least one view comes
			// back.
			if (a.getLong("viewId") == viewId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * checks if user is owner of the Business view
	 */
	public boolean isOwner(Long userId, Long viewId) throws Exception {
		// Ownership depends only on CREATEDBY; visibility and sites play no part.
		Criteria c = new Criteria(Column.getColumn("RelationshipView", "CREATEDBY"), userId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("RelationshipView", "ID"), viewId, QueryConstants.EQUAL));
		DataObject viewDO = getViewDOFromCache();
		// getRow yields null when nothing matches, so an unknown viewId reports false, as does a
		// view created by someone else.
		if (viewDO.getRow("RelationshipView", c) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * returns DataObject of views, permitted sites and favourite listing
	 */
	public DataObject getViewDOFromCache() throws Exception {
		List<String> tableNames = new ArrayList<String>();
		tableNames.add("RelationshipView");
		tableNames.add("RelationshipViewPermittedSites");
		tableNames.add("FavouriteBusinessViews");
		DataObject viewDO = null;
		// The query has no criteria, so each call loads every view together with all site and
		// favourite rows of all users; callers then narrow it with Criteria on the returned
		// DataObject.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("RelationshipView"));
		String[] baseViewId = { "ID" };
		String[] refViewId = { "VIEWID" };

		// LEFT joins keep views that have no site rows or no favourites; an inner join would drop
		// those views from every check built on this DataObject.
		Join viewSitesJoin = new Join("RelationshipView", "RelationshipViewPermittedSites", baseViewId, refViewId,
				Join.LEFT_JOIN);
		sql.addJoin(viewSitesJoin);

		Join favViewsJoin = new Join("RelationshipView", "FavouriteBusinessViews", baseViewId, refViewId, Join.LEFT_JOIN);
		sql.addJoin(favViewsJoin);

		// Selecting all columns of each table lets the DataObject hold rows of all three tables,
		// which later getRow and getRows calls look up by table name.
		sql.addSelectColumn(new Column("RelationshipView", "*"));
		sql.addSelectColumn(new Column("FavouriteBusinessViews", "*"));
		sql.addSelectColumn(new Column("RelationshipViewPermittedSites", "*"));

		viewDO = DataAccessUtil.getInstance().get(sql);
		return viewDO;
	}

	/**
	 * returns list of views a user can access based on creator and permitted sites
	 */
	public JSONArray getUserPermittedViews(Long userId, Long viewId) throws Exception {
		DataObject viewDO = getViewDOFromCache();
		// A view qualifies if it is public (and matches viewId when one is given) or is private
		// and was created by userId; private views of other users never pass.
		Criteria cr = new Criteria(Column.getColumn("RelationshipView", "VISIBILITY"), "public", QueryConstants.EQUAL);
		if (viewId != null) {
			cr = cr.and(new Criteria(Column.getColumn("RelationshipView", "ID"), viewId, QueryConstants.EQUAL));
		}

		Criteria cr2 = new Criteria(Column.getColumn("RelationshipView", "VISIBILITY"), "private", QueryConstants.EQUAL);
		cr2 = cr2.and(new Criteria(Column.getColumn("RelationshipView", "CREATEDBY"), userId, QueryConstants.EQUAL));

		Criteria finalCr = cr.or(cr2);

		Iterator it = viewDO.getRows("RelationshipView", finalCr);
		JSONArray views = new JSONArray();
		while (it.hasNext()) {
			Row viewRow = (Row) it.next();
			Long id = (Long) viewRow.get("ID");

			// check if user can access baseci of the view or not
			Long baseCIID = viewRow.getLong("BASECIID");
			// The base CI check runs before anything else, so a view whose base CI the user cannot
			// access is skipped even if the user created it.
			if (!CMDBApiUtil.getInstance().isUserAllowedForCI(userId, baseCIID)) {
				continue;
			}

			String visibility = (String) viewRow.get("VISIBILITY");
			// Sites restrict only public views. A public view with no site rows stays open to
			// everyone; a view with site rows is kept only if one of its rows also matches the
			// user's site-restricted criteria.
			if (visibility.equals("public")) {
				// The Row argument finds a site row joined to this view. Example: view 5 has sites
				// 10 and 20. If the user's criteria match site 20, siteRow2 is found and the view
				// is kept; if they match neither site, siteRow2 is null and the view is skipped.
				Row siteRow = viewDO.getRow("RelationshipViewPermittedSites", viewRow);
				if (siteRow != null) {
					Criteria siteCr = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userId,
							"RelationshipViewPermittedSites", "SITEID");
					siteCr = SDPAPIUtil.mergeCriteria(siteCr,
							new Criteria(Column.getColumn("RelationshipViewPermittedSites", "VIEWID"), id, QueryConstants.EQUAL));

					Row siteRow2 = viewDO.getRow("RelationshipViewPermittedSites", siteCr);
					if (siteRow2 == null) {
						continue;
					}
				}

			}
			// Favourite rows exist for every user, so the match needs both VIEWID and USERID.
			Row favRow = viewDO.getRow("FavouriteBusinessViews",
					new Criteria(Column.getColumn("FavouriteBusinessViews", "VIEWID"), id, QueryConstants.EQUAL)
							.and(new Criteria(Column.getColumn("FavouriteBusinessViews", "USERID"), userId, QueryConstants.EQUAL)));

			String viewName = (String) viewRow.get("NAME");
			Long baseciid = (Long) viewRow.get("BASECIID");
			JSONObject viewObj = new JSONObject();
			viewObj.put("viewId", id);
			viewObj.put("name", viewName);
			viewObj.put("baseCIID", baseciid);

			// position appears only on favourites; callers tell non-favourites apart by its
			// absence.
			if (favRow != null) {
				// POSITION is read as an Integer; reorderViews writes it as the int i + 1.
				int position = (Integer) favRow.get("POSITION");
				viewObj.put("position", position);
			}
			views.put(viewObj);
		}
		return views;

	}

	/**
	 * deletes the views and relationshipdata mapped to it
	 */
	public void deleteViews(Long[] viewId, Long userId) throws Exception {
		// For non-admins the added CREATEDBY term limits both the logged names and the delete to
		// views the user created; ids owned by others are left alone without an error.
		Criteria vdCr = new Criteria(Column.getColumn("RelationshipView", "ID"), viewId, QueryConstants.IN);
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
			vdCr = vdCr.and(new Criteria(Column.getColumn("RelationshipView", "CREATEDBY"), userId, QueryConstants.EQUAL));

		}

		// The names are read before the delete so that the system log can list them.
		DataObject viewDO = getViewDOFromCache();
		ArrayList<String> deletedViews = new ArrayList<String>();
		Iterator it = viewDO.getRows("RelationshipView", vdCr);
		while (it.hasNext()) {
			Row r = (Row) it.next();
			deletedViews.add((String) r.get("NAME"));

		}

		// The same criteria drives the delete and the name collection, so the log names the rows
		// this call targets.
		ResourcesUtil.getInstance().delete(vdCr);
		ServiceDeskUtil.getInstance().populateSystemLog("CMDB", "Business views", "Views deleted successfully " + deletedViews, "-", 2, 3);

	}

	/**
	 * returns whether we need to educate user about business view or not
	 */
	public Boolean isNewState(Long userId) throws Exception {
		// True when the user can access no view at all, counting public views that pass the site
		// check and the user's own private views.
		return getUserPermittedViews(userId, null).length() == 0;
	}

	/**
	 * calculates distribution of CIs for a view based on CI type
	 */
	public JSONObject getCIDistribution(Long viewId) throws DataAccessException, Exception {
		// The INNER join to CI leaves out view rows whose CI no longer exists; the LEFT join to
		// EntityDefinition supplies each CI's type display name.
		JSONObject ciDistribution = new JSONObject();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RelationshipViewData"));

		String[] base = { "CIID" };

		Join join = new Join("RelationshipViewData", "CI", base, base, Join.INNER_JOIN);
		sql.addJoin(join);

		String[] ciTypeId = { "ENTITY_ID" };
		String[] typeId = { "ENTITY_ID" };

		Join join3 = new Join("CI", "EntityDefinition", ciTypeId, typeId, Join.LEFT_JOIN);
		sql.addJoin(join3);
		sql.addSelectColumn(Column.getColumn("RelationshipViewData", "ID"));
		sql.addSelectColumn(Column.getColumn("RelationshipViewData", "CIID"));
		sql.addSelectColumn(Column.getColumn("CI", "CIID"));
		sql.addSelectColumn(Column.getColumn("CI", "ENTITY_ID"));

		sql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
		sql.addSelectColumn(Column.getColumn("EntityDefinition", "DISPLAY_NAME"));
		// Grouping on every selected column collapses rows that are exact duplicates.
		sql.addGroupByColumn(Column.getColumn("RelationshipViewData", "CIID"));
		sql.addGroupByColumn(Column.getColumn("RelationshipViewData", "ID"));
		sql.addGroupByColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
		sql.addGroupByColumn(Column.getColumn("EntityDefinition", "DISPLAY_NAME"));
		sql.addGroupByColumn(Column.getColumn("CI", "CIID"));
		sql.addGroupByColumn(Column.getColumn("CI", "ENTITY_ID"));
		sql.setCriteria(new Criteria(Column.getColumn("RelationshipViewData", "VIEWID"), viewId, QueryConstants.EQUAL));
		DataObject viewDO = DataAccessUtil.getInstance().get(sql);

		Iterator it = viewDO.getRows("RelationshipViewData");

		Long totalCount = 0L;
		// A CI gets one row per link into it, so countedCIs counts each CI once. Example: CI 42
		// linked from two parents gives two rows, but only the first adds to its type count and to
		// totalCIs.
		HashSet<Long> countedCIs = new HashSet<Long>();
		while (it.hasNext()) {

			Row r = (Row) it.next();
			Long ciId = (Long) r.get("CIID");
			if (countedCIs.contains(ciId)) {
				continue;
			}
			countedCIs.add(ciId);

			// The type is read from the DataObject's CI rows and its name from the
			// EntityDefinition rows.
			Long ciType = (Long) viewDO.getValue("CI", "ENTITY_ID",
					new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));
			String typeName = (String) viewDO.getValue("EntityDefinition", "DISPLAY_NAME",
					new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), ciType, QueryConstants.EQUAL));

			// Example: three CIs of type Server and one of type Database give
			// {"Server":{"count":3},"Database":{"count":1}} and totalCIs 4.
			if (ciDistribution.has(typeName)) {
				JSONObject oldData = ciDistribution.getJSONObject(typeName);
				oldData.put("count", oldData.getInt("count") + 1);
				ciDistribution.put(typeName, oldData);
			} else {
				JSONObject data = new JSONObject();
				data.put("count", 1);
				ciDistribution.put(typeName, data);
			}
			totalCount++;
		}
		JSONObject result = new JSONObject();
		result.put("totalCIs", totalCount);
		result.put("distribution", ciDistribution);
		return result;
	}

	/**
	 * Replaces the user's whole favourite list. The user's existing favourite rows are marked
	 * deleted and one row is added per array entry, with POSITION starting at 1 in array order;
	 * the single update persists both. Example: [9,4] makes view 9 position 1 and view 4 position
	 * 2, and any view left out stops being a favourite. Rows of other users in the DataObject are
	 * left unchanged.
	 */
	public void reorderViews(Long userId, JSONArray views) throws DataAccessException, Exception {

		DataObject viewDO = getViewDOFromCache();
		Criteria c = new Criteria(Column.getColumn("FavouriteBusinessViews", "USERID"), userId, QueryConstants.EQUAL);
		viewDO.deleteRows("FavouriteBusinessViews", c);
		for (int i = 0; i < views.length(); i++) {
			Row r = new Row("FavouriteBusinessViews");
			r.set("USERID", userId);
			// Each array entry is stored as given, so entries must be view ids.
			r.set("VIEWID", views.get(i));
			r.set("POSITION", (i + 1));
			viewDO.addRow(r);
		}
		ResourcesUtil.getInstance().update(viewDO);
	}

	/**
	 * Builds dashboard cards. The access filter is applied inside a single SQL query here, whereas
	 * getUserPermittedViews filters in memory.
	 */
	public JSONArray getCards(Long userId) throws Exception {
		JSONArray views = new JSONArray();

		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RelationshipView"));
		String[] idCol = { "ID" };
		String[] viewIdCol = { "VIEWID" };

		// joins
		Join viewdataJoin = new Join("RelationshipView", "RelationshipViewData", idCol, viewIdCol, Join.LEFT_JOIN);
		sq.addJoin(viewdataJoin);

		String[] ciIdCol = { "CIID" };
		// CIInfo_OtherApps holds per-CI, per-module rows with a COUNT column, which are read below
		// for the card counters.
		Join ciinfoJoin = new Join("RelationshipViewData", "CIInfo_OtherApps", ciIdCol, ciIdCol, Join.LEFT_JOIN);
		sq.addJoin(ciinfoJoin);

		Join favviewJoin = new Join("RelationshipView", "FavouriteBusinessViews", idCol, viewIdCol, Join.LEFT_JOIN);
		sq.addJoin(favviewJoin);

		Join siteJoin = new Join("RelationshipView", "RelationshipViewPermittedSites", idCol, viewIdCol, Join.LEFT_JOIN);
		sq.addJoin(siteJoin);
		// Joins the base CI row of each view.
		Join ciSite = new Join("RelationshipView", "CI", new String[] { "BASECIID" }, new String[] { "CIID" }, Join.LEFT_JOIN);
		sq.addJoin(ciSite);

		Criteria privateCriteria = new Criteria(Column.getColumn("RelationshipView", "CREATEDBY"), userId,
				QueryConstants.EQUAL);
		privateCriteria = privateCriteria.and(new Criteria(Column.getColumn("RelationshipView", "VISIBILITY"), "private",
				QueryConstants.EQUAL));

		Criteria publicCriteria = new Criteria(Column.getColumn("RelationshipView", "VISIBILITY"), "public", QueryConstants.EQUAL);
		Criteria siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(userId,
				"RelationshipViewPermittedSites", "SITEID");
		publicCriteria = publicCriteria.and(siteCriteria);

		Criteria finalCriteria = privateCriteria.or(publicCriteria);
		// For non-admins under restricted access, the site criteria also applies to private views,
		// not only to public ones.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			finalCriteria = finalCriteria.and(siteCriteria);
		}
		sq.setCriteria(finalCriteria);
		sq.addSelectColumn(Column.getColumn("RelationshipView", "ID"));
		sq.addSelectColumn(Column.getColumn("RelationshipView", "NAME"));
		sq.addSelectColumn(Column.getColumn("RelationshipView", "CREATEDBY"));
		sq.addSelectColumn(Column.getColumn("RelationshipView", "BASECIID"));
		sq.addSelectColumn(Column.getColumn("RelationshipViewData", "ID"));
		sq.addSelectColumn(Column.getColumn("RelationshipViewData", "VIEWID"));
		sq.addSelectColumn(Column.getColumn("RelationshipViewData", "CIID"));
		sq.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "*"));
		sq.addSelectColumn(Column.getColumn("FavouriteBusinessViews", "*"));
		sq.addSelectColumn(Column.getColumn("CI", "CIID"));
		sq.addSelectColumn(Column.getColumn("CI", "SITEID"));

		DataObject viewDataDO = DataAccessUtil.getInstance().get(sq);
		// The joins give many result rows per view, but the DataObject keeps one RelationshipView
		// row per view, so each card is built once.
		Iterator it = viewDataDO.getRows("RelationshipView");

		AeSdpBridgeInterface sdpBridge = null;
		Boolean canViewRelease = false;
		// Release counters are filled only when a ServiceDesk build grants release-module access;
		// otherwise canViewRelease stays false and release rows are ignored. The bridge class is
		// loaded by name through reflection.
		if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
			sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			canViewRelease = sdpBridge.toAccessReleaseModule();

		}

		while (it.hasNext()) {
			Row r = (Row) it.next();
			Long viewId = (Long) r.get("ID");
			String viewName = (String) r.get("NAME");
			Long baseCI = (Long) r.get("BASECIID");

			// There are two kinds of counter. The base-CI counters take the stored COUNT of the
			// base CI itself, while the others count how many other CIs in the view have a row for
			// that module. Example: the base CI's Request COUNT is 5 and two other CIs have
			// Request counts 3 and 8; this gives baseCIIncidentCount 5 and incidentCount 2.
			Long incidentCount = 0l;
			Long problemCount = 0l;
			Long changeCount = 0l;
			Long emergencyChangeCount = 0l;
			Long releaseCount = 0l;
			Long emergencyReleaseCount = 0l;

			Long baseCIIncidentCount = 0l;
			Long baseCIProblemCount = 0l;
			Long baseCIChangeCount = 0l;
			Long baseCIEChangeCount = 0l;
			Long baseCIReleaseCount = 0l;
			Long baseCIEReleaseCount = 0l;

			if (viewDataDO.containsTable("CIInfo_OtherApps")) {
				// Passing the join restricts the CIInfo_OtherApps rows to CIs reachable through
				// this view's data rows.
				Iterator ciinfoIt = viewDataDO.getRows("CIInfo_OtherApps",
						new Criteria(Column.getColumn("RelationshipViewData", "VIEWID"), viewId, QueryConstants.EQUAL), ciinfoJoin);
				while (ciinfoIt.hasNext()) {
					Row ciinfoRow = (Row) ciinfoIt.next();
					String module = (String) ciinfoRow.get("MODULE");
					Long ciId = (Long) ciinfoRow.get("CIID");
					Long count = (Long) ciinfoRow.get("COUNT");

					// Module names are matched exactly; any other module name falls through every
					// branch and is not counted.
					if (module.equals("Request")) {
						if (ciId.equals(baseCI)) {
							baseCIIncidentCount = count;
						} else {
							incidentCount += 1;
						}
					} else if (module.equals("Problem")) {
						if (ciId.equals(baseCI)) {
							baseCIProblemCount = count;
						} else {
							problemCount += 1;
						}
					} else if (module.equals("Change")) {
						if (ciId.equals(baseCI)) {
							baseCIChangeCount = count;
						} else {
							changeCount += 1;
						}
					} else if (module.equals("EmergencyChange")) {
						if (ciId.equals(baseCI)) {
							baseCIEChangeCount = count;
						} else {
							emergencyChangeCount += 1;
						}
					} else if ((module.equals("Release") || module.equals("EmergencyRelease")) && canViewRelease) {
						if (module.equals("Release")) {
							if (ciId.equals(baseCI)) {
								baseCIReleaseCount = count;
							} else {
								releaseCount += 1;
							}
						} else {
							if (ciId.equals(baseCI)) {
								baseCIEReleaseCount = count;
							} else {
								emergencyReleaseCount += 1;
							}
						}
					}
				}
			}

			JSONObject viewJSON = new JSONObject();
			viewJSON.put("viewName", viewName);
			viewJSON.put("viewId", viewId);
			viewJSON.put("baseCI", baseCI);

			// favourite is the string "true", and position is set only from the current user's own
			// favourite row.
			if (viewDataDO.containsTable("FavouriteBusinessViews")) {
				Row favViewRow = viewDataDO.getRow("FavouriteBusinessViews",
						new Criteria(Column.getColumn("FavouriteBusinessViews", "VIEWID"), viewId, QueryConstants.EQUAL)
								.and(new Criteria(Column.getColumn("FavouriteBusinessViews", "USERID"), userId, QueryConstants.EQUAL)));
				if (favViewRow != null) {
					viewJSON.put("favourite", "true");
					viewJSON.put("position", favViewRow.get("POSITION"));
				}
			}
			viewJSON.put("baseCIIncidentCount", baseCIIncidentCount);
			viewJSON.put("baseCIProblemCount", baseCIProblemCount);
			viewJSON.put("baseCIChangeCount", baseCIChangeCount);
			viewJSON.put("baseCIEmergencyChangeCount", baseCIEChangeCount);
			viewJSON.put("baseCIReleaseCount", baseCIReleaseCount);
			viewJSON.put("baseCIEmergencyReleaseCount", baseCIEReleaseCount);

			JSONObject ownerJSON = getOwnerDetails(baseCI);
			viewJSON.put("ownerDetails", ownerJSON);

			viewJSON.put("incidentCount", incidentCount);
			viewJSON.put("problemCount", problemCount);
			viewJSON.put("changeCount", changeCount);
			viewJSON.put("emergencyChangeCount", emergencyChangeCount);
			viewJSON.put("releaseCount", releaseCount);
			viewJSON.put("emergencyReleaseCount", emergencyReleaseCount);

			// The url carries the iframe and dashboard flags and newTabUrl omits them; baseCI must
			// be non-null or toString throws.
			viewJSON.put("url", "/RelationshipMapD3.do?operation=showRelD3&viewId=" + viewId.toString() + "&ciId=" + baseCI.toString()
					+ "&iframe=true&dashboard=true");
			viewJSON.put("newTabUrl", "/RelationshipMapD3.do?operation=showRelD3&viewId=" + viewId.toString() + "&ciId="
					+ baseCI.toString());
			views.put(viewJSON);
		}

		return views;
	}

	public JSONObject getOwnerDetails(Long ciId) throws Exception {
		JSONObject ownerJSON = new JSONObject();
		return ownerJSON;

	}

	/**
	 * The view must exist: if r is null, getAsJSON throws.
	 */
	public JSONObject getViewDetails(Long viewId) throws DataAccessException, Exception {
		DataObject viewDO = getViewDOFromCache();
		Criteria rvCriteria = new Criteria(Column.getColumn("RelationshipView", "ID"), viewId, QueryConstants.EQUAL);
		Row r = viewDO.getRow("RelationshipView", rvCriteria);
		JSONArray viewSites = new JSONArray();
		// The Row argument yields only the site rows joined to this view.
		Iterator it = viewDO.getRows("RelationshipViewPermittedSites", r);
		while (it.hasNext()) {
			Row siteRow = (Row) it.next();
			Long siteId = (Long) siteRow.get("SITEID");
			String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
			// Under an MSP license the account name is appended after a comma, giving for example
			// "Site A,Account B".
			if (ServiceDeskUtil.getInstance().isMSPLicense()) {
				String accountName = MSPFactory.getAccountUtil()
						.getAccountName(MSPFactory.getAccountUtil().getAccountForSite(siteId));
				siteName += "," + accountName;
			}
			JSONObject siteJSON = new JSONObject();
			siteJSON.put("siteId", siteId);
			siteJSON.put("siteName", siteName);
			viewSites.put(siteJSON);
		}
		// getAsJSON output is read with the lowercase keys "name" and "description"; getString
		// throws if a key is absent.
		JSONObject viewDetails = r.getAsJSON();
		String viewName = viewDetails.getString("name");
		viewDetails.put("name", viewName);
		String description = viewDetails.getString("description");
		viewDetails.put("description", description);
		// The sites key is present only when the view has site rows.
		if (viewSites.length() > 0) {
			viewDetails.put("sites", viewSites);
		}
		return viewDetails;
	}

	/**
	 * All writes run in one user transaction: the view and site rows, then the map rows, then the
	 * stats, and any exception triggers a rollback. On a DataAccessException the error is logged
	 * and the method returns null instead of an id; any other exception is rethrown after the
	 * rollback.
	 */
	public Long saveView(String viewName, JSONObject data, Long baseCiid, String description, String visibility, Boolean isEditable,
			String[] site, Long userId) throws Exception {
		try {
			ResourcesUtil.getInstance().getUserTransaction().begin();
			Long viewId = saveNewView(viewName, baseCiid, description, visibility, isEditable, site, userId);
			DataObject viewDataDO = DataAccessUtil.getInstance().constructDataObject();
			// saveMapData only adds rows to the new, empty DataObject; nothing is written until
			// the add call below.
			viewDataDO = saveMapData(viewId, baseCiid, data, viewDataDO);
			ResourcesUtil.getInstance().add(viewDataDO);
			// Stats are computed after the map rows are added, so the stats query inside the same
			// transaction can see them.
			updateBusinessViewStats(new Long[] { viewId });
			ResourcesUtil.getInstance().getUserTransaction().commit();
			return viewId;
		} catch (DataAccessException e) {
			ServiceDeskUtil.rollback("Exception while rolling back transaction, create business view.");
			logger.log(Level.SEVERE, "Exception while creating business view", e);
		} catch (Exception e) {
			ServiceDeskUtil.rollback("Exception while rolling back transaction, create business view.");
			throw e;
		}

		return null;
	}

	/**
	 * The site rows take VIEWID from the ID the new view row holds in the same DataObject, so one
	 * add writes them all together. The stored id is then read back from the DataObject that add
	 * returns.
	 */
	private Long saveNewView(String viewName, Long baseCiid, String description, String visibility, Boolean isEditable,
			String[] site, Long userId) throws DataAccessException, Exception {
		DataObject newRVDO = DataAccessUtil.getInstance().constructDataObject();
		Row newRVRow = new Row("RelationshipView");
		newRVRow.set("NAME", viewName);
		newRVRow.set("BASECIID", baseCiid);
		newRVRow.set("DESCRIPTION", description);
		newRVRow.set("VISIBILITY", visibility);
		newRVRow.set("ISEDITABLE", isEditable);
		newRVRow.set("CREATEDBY", userId);
		newRVDO.addRow(newRVRow);

		// Site rows are written only for a public view with a non-empty site array; otherwise the
		// view has no site restriction.
		if (visibility.equals("public")) {
			if (site != null && site.length != 0) {
				for (String s : site) {
					Row siteRow = new Row("RelationshipViewPermittedSites");
					siteRow.set("VIEWID", newRVRow.get("ID"));
					// Long.parseLong throws NumberFormatException on a non-numeric site before any
					// row is written.
					siteRow.set("SITEID", Long.parseLong(s));
					newRVDO.addRow(siteRow);
				}
			}
		}

		DataObject savedDO = ResourcesUtil.getInstance().add(newRVDO);
		Long viewId = (Long) savedDO.getFirstValue("RelationshipView", "ID");
		ServiceDeskUtil.getInstance().populateSystemLog("CMDB", "Business views", "View created successfully " + viewId, "-", 2, 1, userId);
		return viewId;
	}

	/**
	 * viewData holds a "nodes" object keyed by CI id strings and a "links" array whose entries
	 * carry source, target, relationshipId and an optional isReference. The loop runs
	 * links.length() + 1 times, and the final pass writes the base CI row with PARENTCIID -1 and
	 * no relationship id. Example: 2 links produce 3 rows. The -1 parent marks the root for
	 * checkForMissingLinks and getLinks.
	 */
	private DataObject saveMapData(Long viewId, Long baseCIID, JSONObject viewData, DataObject viewDataDO)
			throws DataAccessException, Exception {
		JSONObject nodes = viewData.getJSONObject("nodes");
		JSONArray links = viewData.getJSONArray("links");
		// save links
		for (int i = 0; i < links.length() + 1; i++) {
			JSONObject target = null;
			Long relId = null;
			Long parentCiid = null;
			if (i == links.length()) {// if base ci add its node data as well
				target = nodes.getJSONObject(baseCIID.toString());
				parentCiid = -1L;
			} else {
				JSONObject link = links.getJSONObject(i);
				// Each link stores its target node's full JSON in DATA, so a CI reached by two
				// links gets two rows.
				target = nodes.getJSONObject(link.get("target").toString());
				relId = link.getLong("relationshipId");
				parentCiid = link.getLong("source");

				if (link.has("isReference")) {
					// The flag is written into the node JSON that is stored in DATA, which
					// getLinks reads back later.
					target.put("isReference", true);
				}
			}
			Boolean expanded = false;
			if (target.has("expanded")) {
				expanded = target.getBoolean("expanded");
			}
			// The base CI row is always stored as expanded.
			if (parentCiid.equals(-1l)) {
				expanded = true;
			}
			Row dataRow = new Row("RelationshipViewData");
			dataRow.set("VIEWID", viewId);
			// Every node must have a CIID, or getLong throws.
			dataRow.set("CIID", target.getLong("CIID"));
			dataRow.set("PARENTCIID", parentCiid);
			dataRow.set("RELATIONSHIPID", relId);
			dataRow.set("DATA", target.toString());
			dataRow.set("ISEXPANDED", expanded);
			viewDataDO.addRow(dataRow);
		}

		return viewDataDO;
	}

	/**
	 * Loads the view and all its data rows, marks the old data rows deleted, adds the new ones
	 * through saveMapData and stamps the last-edit fields. A single update then persists the
	 * deletes, the inserts and the view change together.
	 */
	public void updateMapData(long viewId, JSONObject viewData, Long baseCI, Long userId) throws DataAccessException, Exception {

		SelectQuery sql = new SelectQueryImpl(Table.getTable("RelationshipView"));

		String[] base = { "ID" };
		String[] ref = { "VIEWID" };

		Join viewdataJoin = new Join("RelationshipView", "RelationshipViewData", base, ref, Join.LEFT_JOIN);
		sql.addJoin(viewdataJoin);

		sql.addSelectColumn(new Column("RelationshipViewData", "*"));
		sql.addSelectColumn(new Column("RelationshipView", "*"));

		Criteria vdCr = new Criteria(Column.getColumn("RelationshipView", "ID"), viewId, QueryConstants.EQUAL);
		sql.setCriteria(vdCr);

		DataObject viewDataDO = DataAccessUtil.getInstance().get(sql);
		viewDataDO.deleteRows("RelationshipViewData", new Criteria(Column.getColumn("RelationshipViewData", "VIEWID"), viewId,
				QueryConstants.EQUAL));
		viewDataDO = saveMapData(viewId, baseCI, viewData, viewDataDO);
		// The criteria matched one view, so the first RelationshipView row is that view.
		Row viewRow = viewDataDO.getRow("RelationshipView");
		viewRow.set("LASTEDITEDBY", userId);
		// Stores epoch milliseconds.
		viewRow.set("LASTEDITEDAT", System.currentTimeMillis());
		ResourcesUtil.getInstance().update(viewDataDO);
	}

	/**
	 * For each listed view, sums COUNT per module over the view's CIs and writes the totals to its
	 * BusinessViewStats row, creating the row if it is absent; one update at the end persists
	 * every view.
	 */
	public void updateBusinessViewStats(Long[] viewIds) throws Exception {
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("RelationshipView"));
		String[] idCol = { "ID" };
		String[] viewIdCol = { "VIEWID" };

		// joins
		Join viewdataJoin = new Join("RelationshipView", "RelationshipViewData", idCol, viewIdCol, Join.LEFT_JOIN);
		sq.addJoin(viewdataJoin);

		String[] ciIdCol = { "CIID" };
		Join join1 = new Join("RelationshipViewData", "CIInfo_OtherApps", ciIdCol, ciIdCol, Join.LEFT_JOIN);
		sq.addJoin(join1);

		Join join2 = new Join("RelationshipView", "BusinessViewStats", idCol, viewIdCol, Join.LEFT_JOIN);
		sq.addJoin(join2);

		sq.addSelectColumn(Column.getColumn("RelationshipView", "ID"));
		sq.addSelectColumn(Column.getColumn("RelationshipViewData", "ID"));
		sq.addSelectColumn(Column.getColumn("RelationshipViewData", "VIEWID"));
		sq.addSelectColumn(Column.getColumn("RelationshipViewData", "CIID"));
		sq.addSelectColumn(Column.getColumn("CIInfo_OtherApps", "*"));
		sq.addSelectColumn(Column.getColumn("BusinessViewStats", "*"));

		Criteria vdCr = new Criteria(Column.getColumn("RelationshipView", "ID"), viewIds, QueryConstants.IN);
		sq.setCriteria(vdCr);

		DataObject ciinfoDO = DataAccessUtil.getInstance().get(sq);

		Iterator viewIt = ciinfoDO.getRows("RelationshipView");
		while (viewIt.hasNext()) {
			Row r = (Row) viewIt.next();
			Long viewId = (Long) r.get("ID");
			ArrayList<Long> cis = new ArrayList<Long>();

			// The Row argument yields only this view's data rows.
			Iterator vIt = ciinfoDO.getRows("RelationshipViewData", r);
			while (vIt.hasNext()) {
				Row viewdataRow = (Row) vIt.next();
				Long ciId = (Long) viewdataRow.get("CIID");
				cis.add(ciId);
			}

			// The DataObject holds CIInfo rows for all listed views, so the CIID IN filter keeps
			// this view's CIs only. Each CIInfo row is held once, so a CI drawn twice is still
			// summed once. Example: CIs 1 and 2 with Problem counts 4 and 6 give PROBLEM 10.
			Criteria c = new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"), cis.toArray(), QueryConstants.IN);
			Iterator reqIt = ciinfoDO.getRows("CIInfo_OtherApps",
					c.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), "Request", QueryConstants.LIKE)));
			Long requestCount = getSum(reqIt);

			Iterator problemIt = ciinfoDO.getRows("CIInfo_OtherApps",
					c.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), "Problem", QueryConstants.LIKE)));
			Long problemCount = getSum(problemIt);

			Iterator changeIt = ciinfoDO.getRows("CIInfo_OtherApps",
					c.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), "Change", QueryConstants.LIKE)));
			Long changeCount = getSum(changeIt);

			Iterator eChangeIt = ciinfoDO.getRows("CIInfo_OtherApps",
					c.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), "EmergencyChange", QueryConstants.LIKE)));
			Long eChangeCount = getSum(eChangeIt);

			Iterator releaseIt = ciinfoDO.getRows("CIInfo_OtherApps",
					c.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), "Release", QueryConstants.LIKE)));
			Long releaseCount = getSum(releaseIt);

			Iterator eReleaseIt = ciinfoDO.getRows("CIInfo_OtherApps",
					c.and(new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), "EmergencyRelease", QueryConstants.LIKE)));
			Long eReleaseCount = getSum(eReleaseIt);

			Row bvsRow = new Row("BusinessViewStats");
			// An existing stats row is reused and updated; otherwise the new row is added.
			if (ciinfoDO.getRow("BusinessViewStats", r) != null) {
				bvsRow = ciinfoDO.getRow("BusinessViewStats", r);
			}

			bvsRow.set("VIEWID", viewId);
			bvsRow.set("PROBLEM", problemCount);
			bvsRow.set("CHANGE", changeCount);
			bvsRow.set("INCIDENT", requestCount);
			bvsRow.set("EMERGENCYCHANGE", eChangeCount);
			bvsRow.set("RELEASE", releaseCount);
			bvsRow.set("EMERGENCYRELEASE", eReleaseCount);

			if (ciinfoDO.getRow("BusinessViewStats", r) != null) {
				ciinfoDO.updateRow(bvsRow);
			} else {
				ciinfoDO.addRow(bvsRow);
			}
		}

		ResourcesUtil.getInstance().update(ciinfoDO);
	}

	/**
	 * Sums the COUNT column of the given rows.
	 */
	private Long getSum(Iterator t) {
		// An empty iterator gives 0; a null COUNT would throw when it is unboxed.
		Long sum = new Long(0);
		while (t.hasNext()) {
			Row r = (Row) t.next();
			sum += (Long) r.get("COUNT");
		}
		return sum;
	}

	/**
	 * Site handling has three cases. A public view with sites has all its site rows replaced. A
	 * null site array removes every site row. Any other case, such as private with sites or an
	 * empty array, leaves the site rows unchanged.
	 */
	public void updateView(Long viewId, String viewName, String description, String visibility, Boolean isEditable, String[] site,
			Long userId) throws Exception {
		try {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("RelationshipView"));

			String[] base = { "ID" };
			String[] ref = { "VIEWID" };

			Join viewsitesJoin = new Join("RelationshipView", "RelationshipViewPermittedSites", base, ref, Join.LEFT_JOIN);
			sql.addJoin(viewsitesJoin);

			sql.addSelectColumn(new Column("RelationshipView", "*"));
			sql.addSelectColumn(new Column("RelationshipViewPermittedSites", "*"));

			Criteria cr = new Criteria(Column.getColumn("RelationshipView", "ID"), viewId, QueryConstants.EQUAL);
			sql.setCriteria(cr);
			DataObject viewDO = DataAccessUtil.getInstance().get(sql);

			// The view must exist, or viewRow is null and set throws.
			Row viewRow = viewDO.getFirstRow("RelationshipView");
			viewRow.set("NAME", viewName);
			viewRow.set("DESCRIPTION", description);
			viewRow.set("VISIBILITY", visibility);
			viewRow.set("ISEDITABLE", isEditable);
			viewDO.updateRow(viewRow);

			if (visibility.equals("public") && site != null && site.length != 0) {
				if (viewDO.containsTable("RelationshipViewPermittedSites")) {
					viewDO.deleteRows("RelationshipViewPermittedSites", new Criteria(
							Column.getColumn("RelationshipViewPermittedSites", "VIEWID"), viewId, QueryConstants.EQUAL));
				}
				for (String s : site) {
					Row siteRow = new Row("RelationshipViewPermittedSites");
					siteRow.set("VIEWID", viewId);
					siteRow.set("SITEID", Long.parseLong(s));
					viewDO.addRow(siteRow);
				}
			} else if (site == null && viewDO.containsTable("RelationshipViewPermittedSites")) {
				viewDO.deleteRows("RelationshipViewPermittedSites", new Criteria(
						Column.getColumn("RelationshipViewPermittedSites", "VIEWID"), viewId, QueryConstants.EQUAL));

			}

			// One update persists the view changes and the site deletions and additions; the
			// system log entry follows only if that succeeds.
			ResourcesUtil.getInstance().update(viewDO);
			ServiceDeskUtil.getInstance().populateSystemLog("CMDB", "Business views", "View updated successfully " + viewId, "-", 2, 2,
					userId);
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception while updating Business view", e);
			throw e;
		}
	}

	/**
	 * Any exception is logged at INFO and whatever JSON was built so far is returned, often just
	 * {}, so callers get no error.
	 */
	public JSONObject loadView(Long viewId) {
		JSONObject data = new JSONObject();
		try {

			SelectQuery sql = new SelectQueryImpl(Table.getTable("RelationshipViewData"));

			String[] base = { "CIID" };
			String[] ref = { "CIID" };

			// The joins bring in CI details, type definitions, module counts and the relationship
			// type. The type comes from the instance relationship or, as a fallback, from its
			// module relationship.
			Join ciJoin = new Join("RelationshipViewData", "CI", base, base, Join.LEFT_JOIN);
			sql.addJoin(ciJoin);

			String[] baseEntity = { "ENTITY_ID" };
			String[] refEntity = { "ENTITY_ID" };

			Join entityJoin1 = new Join("CI", "EntityDefinition", baseEntity, refEntity, Join.LEFT_JOIN);
			sql.addJoin(entityJoin1);

			Join otherAppsJoin = new Join("RelationshipViewData", "CIInfo_OtherApps", base, ref, Join.LEFT_JOIN);
			sql.addJoin(otherAppsJoin);

			String[] baseRelId = { "RELATIONSHIPID" };
			String[] refRelId = { "INSTANCE_ID" };
			Join cirelJoin = new Join("RelationshipViewData", "InstanceRelationship", baseRelId, refRelId, Join.LEFT_JOIN);
			sql.addJoin(cirelJoin);

			String[] relTypeId = { "ASSOCIATION_TYPEID" };
			Join relTypeJoin = new Join("InstanceRelationship", "AssociationType", relTypeId, relTypeId, Join.LEFT_JOIN);
			sql.addJoin(relTypeJoin);

			Join modRelJoin = new Join("InstanceRelationship", "ModuleRelationship", new String[] { "MODULE_RELATIONSHIPID" },
					new String[] { "ENTITY_ID" }, Join.LEFT_JOIN);
			sql.addJoin(modRelJoin);

			// The alias modRelType lets AssociationType be joined a second time, and its columns
			// are selected under that alias.
			Join modRelTypeJoin = new Join("ModuleRelationship", "AssociationType", new String[] { "ASSOCIATION_TYPEID" },
					new String[] { "ASSOCIATION_TYPEID" }, "ModuleRelationship", "modRelType", Join.LEFT_JOIN);
			sql.addJoin(modRelTypeJoin);

			sql.addSelectColumn(new Column("RelationshipViewData", "*"));
			sql.addSelectColumn(new Column("CIInfo_OtherApps", "*"));

			sql.addSelectColumn(new Column("CI", "CIID"));
			sql.addSelectColumn(new Column("CI", "ENTITY_ID"));
			sql.addSelectColumn(new Column("CI", "CINAME"));
			sql.addSelectColumn(new Column("CI", "INACTIVE"));

			sql.addSelectColumn(new Column("EntityDefinition", "ENTITY_ID"));
			sql.addSelectColumn(new Column("EntityDefinition", "API_NAME"));
			sql.addSelectColumn(new Column("EntityDefinition", "API_PLURAL_NAME"));
			sql.addSelectColumn(new Column("EntityDefinition", "DISPLAY_NAME"));
			sql.addSelectColumn(new Column("EntityDefinition", "ICON"));
			sql.addSelectColumn(new Column("EntityDefinition", "CATEGORY_ID"));

			sql.addSelectColumn(new Column("InstanceRelationship", "INSTANCE_ID"));
			sql.addSelectColumn(new Column("InstanceRelationship", "ASSOCIATION_TYPEID"));
			sql.addSelectColumn(new Column("InstanceRelationship", "MODULE_RELATIONSHIPID"));
			sql.addSelectColumn(new Column("AssociationType", "ASSOCIATION_TYPEID"));
			sql.addSelectColumn(new Column("AssociationType", "TYPE_NAME"));
			sql.addSelectColumn(new Column("ModuleRelationship", "ENTITY_ID"));
			sql.addSelectColumn(new Column("ModuleRelationship", "SOURCE_MODULEID"));
			sql.addSelectColumn(new Column("ModuleRelationship", "DESTINATION_MODULEID"));
			sql.addSelectColumn(new Column("ModuleRelationship", "ASSOCIATION_TYPEID"));
			sql.addSelectColumn(new Column("modRelType", "ASSOCIATION_TYPEID"));
			sql.addSelectColumn(new Column("modRelType", "TYPE_NAME"));
			sql.addSelectColumn(new Column("modRelType", "INVERSE_TYPE_NAME"));

			Criteria cr = new Criteria(Column.getColumn("RelationshipViewData", "VIEWID"), viewId, QueryConstants.EQUAL);
			sql.setCriteria(cr);

			DataObject viewDataDO = DataAccessUtil.getInstance().get(sql);
			// Rows that cannot reach the base CI are found first, and both getNodes and getLinks
			// skip them.
			HashMap<String, Object> missingData = checkForMissingLinks(viewDataDO);
			HashSet<Long> missingLinks = (HashSet<Long>) missingData.get("missingLinks");

			JSONArray nodes = getNodes(viewDataDO, missingLinks);
			JSONArray links = getLinks(viewDataDO, missingLinks);

			data.put("nodes", nodes);
			data.put("links", links);

			// ciWithMissingLink holds the last unreachable parent CI found, and it is shown by its
			// display name.
			if (!missingLinks.isEmpty()) {
				Long ciWithMissingLink = (Long) missingData.get("ciWithMissingLink");
				String ciName = CMDBUtil.getInstance().getCINameToDisplay(ciWithMissingLink);
				data.put("missingLinks", true);
				data.put("ciWithMissingLink", ciName);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Failed to load business view ", e);
		}

		return data;
	}

	/**
	 * Each non-root row gives one link from its parent CI to its CI; the base row with parent -1
	 * gives no link.
	 */
	private JSONArray getLinks(DataObject viewDataDO, Set<Long> missingLinks) throws DataAccessException, Exception {
		JSONArray links = new JSONArray();

		Iterator it = viewDataDO.getRows("RelationshipViewData");
		while (it.hasNext()) {
			Row r = (Row) it.next();
			if (missingLinks.contains((Long) r.get("ID"))) {
				continue;
			}
			Long parentCiId = (Long) r.get("PARENTCIID");
			Long ciId = (Long) r.get("CIID");
			String data = (String) r.get("DATA");
			JSONObject dataJSON = new JSONObject(data);

			JSONObject link = new JSONObject();
			if (!parentCiId.equals(-1l)) {
				Long relId = (Long) r.get("RELATIONSHIPID");
				JSONObject relationDetails = new JSONObject();
				Integer relationshipTypeId = null;
				Long instanceRelationshipid = (Long) viewDataDO.getValue("InstanceRelationship", "INSTANCE_ID", r);
				String relationshipType = null;
				// The instance relationship's own association type is preferred; only when it is
				// null does the module relationship's type apply.
				if (viewDataDO.getValue("InstanceRelationship", "ASSOCIATION_TYPEID", r) != null) {
					relationshipTypeId = ((Long) viewDataDO.getValue("InstanceRelationship", "ASSOCIATION_TYPEID", r)).intValue();
					Criteria criteria_relTypeName = new Criteria(Column.getColumn("AssociationType", "ASSOCIATION_TYPEID"),
							relationshipTypeId, QueryConstants.EQUAL);
					relationshipType = (String) viewDataDO.getValue("AssociationType", "TYPE_NAME", criteria_relTypeName);
				}
				Long relationshipId = (Long) viewDataDO.getValue("InstanceRelationship", "MODULE_RELATIONSHIPID", r);
				// fall back to the relationship type defined on the module relationship
				if (relationshipTypeId == null) {
					relationshipTypeId = ((Long) viewDataDO.getValue("modRelType", "ASSOCIATION_TYPEID",
							new Criteria(Column.getColumn("ModuleRelationship", "ENTITY_ID"), relationshipId, QueryConstants.EQUAL)))
									.intValue();
					Criteria criteria_relTypeName = new Criteria(Column.getColumn("modRelType", "ASSOCIATION_TYPEID"),
							relationshipTypeId, QueryConstants.EQUAL);
					relationshipType = (String) viewDataDO.getValue("modRelType", "TYPE_NAME", criteria_relTypeName);
				}

				Boolean havingRelAttribute = false;
				// One query per link looks for UDF column aliases on the module relationship
				// entity; any result means the relationship has custom attributes, which are then
				// fetched.
				DataObject columnAliasDO = DataAccessUtil.getInstance().get(
						Arrays.asList(new String[] { "EntityFieldMapping", "ColumnAliases" }),
						new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), relationshipId, QueryConstants.EQUAL)
								.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL)));
				if (!columnAliasDO.isEmpty()) {
					havingRelAttribute = true;
				}
				if (havingRelAttribute && relationshipId != null) {
					JSONObject ciRelAttr = CMDBApiUtil.getInstance().getRelationshipAttributesInfo(relationshipId,
							instanceRelationshipid, viewDataDO, columnAliasDO);
					relationDetails.put("ciRelAttr", ciRelAttr);
				}
				relationDetails.put("relation", relationshipType);
				relationDetails.put("relId", relId.toString());
				relationDetails.put("relTypeId", relationshipTypeId.toString());

				link.put("source", parentCiId);
				link.put("target", ciId);
				link.put("relationshipData", relationDetails);

				// A link gets isReference only when its stored DATA has the flag and the same CI
				// appears in another data row of the view. Example: CI 8 is drawn under parents 3
				// and 5 and the second link was saved with isReference, so only that link is
				// flagged.
				Criteria linkRefCriteria = new Criteria(Column.getColumn("RelationshipViewData", "CIID"), ciId,
						QueryConstants.EQUAL);
				linkRefCriteria = linkRefCriteria.and(new Criteria(Column.getColumn("RelationshipViewData", "ID"), r.get("ID"),
						QueryConstants.NOT_EQUAL));

				if (dataJSON.has("isReference") && viewDataDO.getRow("RelationshipViewData", linkRefCriteria) != null) {
					link.put("isReference", true);
				}

				links.put(link);
			}
		}
		return links;
	}

	/**
	 * Emits one node per distinct CI, using the first row seen for that CI for its stored position
	 * and expanded flag.
	 */
	private JSONArray getNodes(DataObject viewDataDO, Set<Long> missingLinks) throws DataAccessException, Exception {
		Iterator it = viewDataDO.getRows("RelationshipViewData");
		Set<Long> ciSet = new HashSet<Long>();
		JSONArray nodes = new JSONArray();

		ArrayList<Long> nodesToBeCheckedForChildren = new ArrayList<Long>();
		while (it.hasNext()) {
			Row r = (Row) it.next();
			if (missingLinks.contains((Long) r.get("ID"))) {
				continue;
			}
			Long ciId = (Long) r.get("CIID");
			if (!ciSet.contains(ciId)) {
				String cidata = (String) r.get("DATA");
				JSONObject nodeObj = new JSONObject(cidata);
				JSONObject ciDetails = CMDBXmlUtil.getInstance().getCIDetails(viewDataDO, ciId);
				// Stored x and y become the fixed coordinates fx and fy; y is expected whenever x
				// is present.
				if (nodeObj.has("x")) {
					Double fx = nodeObj.getDouble("x");
					Double fy = nodeObj.getDouble("y");
					ciDetails.put("fx", fx);
					ciDetails.put("fy", fy);
				}

				if (nodeObj.has("expanded") && (Boolean) nodeObj.get("expanded")) {
					ciDetails.put("expanded", nodeObj.get("expanded"));
				}

				// A CI that is a parent of any row in the view has children. The others are set
				// aside for checkForChildren, which queries the database.
				if (viewDataDO.getRow("RelationshipViewData",
						new Criteria(Column.getColumn("RelationshipViewData", "PARENTCIID"), ciId, QueryConstants.EQUAL)) != null) {
					ciDetails.put("hasChildren", true);
				} else {
					nodesToBeCheckedForChildren.add(ciId);
				}
				nodes.put(ciDetails);
				ciSet.add(ciId);
			}

		}

		// The second pass sets hasChildren to true for CIs that have relationships not drawn in
		// the view and to false for the rest, keeping any true set earlier.
		HashSet<Long> nodesContainingChildren = checkForChildren(nodesToBeCheckedForChildren, viewDataDO);
		for (int i = 0; i < nodes.length(); i++) {
			JSONObject n = nodes.getJSONObject(i);
			if (nodesContainingChildren.contains(n.getLong("CIID"))) {
				n.put("hasChildren", true);
			} else if (!n.has("hasChildren")) {
				n.put("hasChildren", false);
			}
			nodes.put(i, n);

		}

		return nodes;

	}

	/**
	 * Finds view data rows whose parent chain does not lead back to the base CI.
	 */
	private HashMap<String, Object> checkForMissingLinks(DataObject viewDataDO) throws Exception {
		HashSet<Long> missingLinks = new HashSet<Long>();
		HashSet<Long> correctLinks = new HashSet<Long>();
		HashMap<String, Object> missingData = new HashMap<String, Object>();
		Iterator it = viewDataDO.getRows("RelationshipViewData");
		ArrayList<Long> temp = new ArrayList<Long>();
		while (it.hasNext()) {
			Row r = (Row) it.next();
			Long parentCiId = (Long) r.get("PARENTCIID");
			Long id = (Long) r.get("ID");
			Long tempParentId = parentCiId;

			if (!missingLinks.contains(id) && !correctLinks.contains(id) && !parentCiId.equals(-1l)) {
				temp.clear();
				while (true) {
					Row r2 = viewDataDO.getRow("RelationshipViewData",
							new Criteria(Column.getColumn("RelationshipViewData", "CIID"), tempParentId, QueryConstants.EQUAL));
					if (r2 == null) {
						missingData.put("ciWithMissingLink", tempParentId);
						missingLinks.add(id);
						missingLinks.addAll(temp);
						break;
					} else {
						Long temprvdId = (Long) r2.get("ID");
						tempParentId = (Long) r2.get("PARENTCIID");
						if (temp.contains(temprvdId)) {
							break;
						} else {
							temp.add(temprvdId);
							if (correctLinks.contains(temprvdId) || tempParentId.equals(-1l)) {
								correctLinks.addAll(temp);
								break;
							}
						}
					}

				}
			}
		}
		missingData.put("missingLinks", missingLinks);
		return missingData;
	}

	/**
	 * Returns the CI's neighbours in the view: the parent of every row where it is the target, and
	 * the target of every row where it is the parent. The base row adds -1.
	 */
	private ArrayList<Long> getMappedCIs(Long ciId, DataObject viewDataDO) throws DataAccessException, Exception {
		Criteria c = new Criteria(Column.getColumn("RelationshipViewData", "PARENTCIID"), ciId, QueryConstants.EQUAL);
		c = c.or(new Criteria(Column.getColumn("RelationshipViewData", "CIID"), ciId, QueryConstants.EQUAL));

		Iterator it = viewDataDO.getRows("RelationshipViewData", c);
		ArrayList<Long> mappedCIs = new ArrayList<Long>();
		while (it.hasNext()) {
			Row r = (Row) it.next();
			if (r.get("CIID").equals(ciId)) {
				mappedCIs.add((Long) r.get("PARENTCIID"));
			} else {
				mappedCIs.add((Long) r.get("CIID"));
			}
		}
		return mappedCIs;
	}

	/**
	 * Runs one query per CI and flags the CI when any database relationship, in either direction,
	 * links it to a CI that is not already adjacent in the view. Example: CI 4 relates to 5 and 6,
	 * but the view draws only 4 to 5, so 4 is flagged.
	 */
	private HashSet<Long> checkForChildren(ArrayList<Long> cis, DataObject viewDataDO) throws DataAccessException, Exception {
		HashSet<Long> nodesContainingChildren = new HashSet<Long>();
		for (Long ciid : cis) {

			SelectQueryImpl sql = new SelectQueryImpl(new Table("InstanceRelationship"));
			sql.addSelectColumn(new Column("InstanceRelationship", "INSTANCE_ID"));
			sql.addSelectColumn(new Column("InstanceRelationship", "SOURCE_INSTANCE_ID"));
			sql.addSelectColumn(new Column("InstanceRelationship", "DESTINATION_INSTANCE_ID"));

			Criteria cr = new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), ciid, QueryConstants.EQUAL);
			cr = cr.or(new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), ciid, QueryConstants.EQUAL));

			sql.setCriteria(cr);
			DataObject childrenDetails = DataAccessUtil.getInstance().get(sql);
			ArrayList<Long> mappedCIs = getMappedCIs(ciid, viewDataDO);
			Iterator it = childrenDetails.getRows("InstanceRelationship");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Long destCIID = r.getLong("DESTINATION_INSTANCE_ID");
				if (destCIID.equals(ciid)) {
					destCIID = r.getLong("SOURCE_INSTANCE_ID");
				}
				if (!mappedCIs.contains(destCIID)) {
					nodesContainingChildren.add(ciid);
				}
			}
		}
		return nodesContainingChildren;
	}

	/**
	 * The creator may always edit; anyone else gets the stored ISEDITABLE flag. The view must
	 * exist.
	 */
	public Boolean isEditable(Long userId, Long viewId) throws Exception {

		SelectQuery sql = new SelectQueryImpl(Table.getTable("RelationshipView"));
		sql.addSelectColumn(new Column("RelationshipView", "*"));

		Criteria cr = new Criteria(Column.getColumn("RelationshipView", "ID"), viewId, QueryConstants.EQUAL);
		sql.setCriteria(cr);
		DataObject viewDO = DataAccessUtil.getInstance().get(sql);
		Boolean editable = (Boolean) viewDO.getFirstValue("RelationshipView", "ISEDITABLE");
		Long createdUser = (Long) viewDO.getFirstValue("RelationshipView", "CREATEDBY");
		// compareTo compares the values, whereas == on two Long objects would compare references.
		if (createdUser.compareTo(userId) == 0) {
			editable = true;
		}
		return editable;
	}

	/**
	 * The INNER join returns only views with at least one data row for the given CIs, each view
	 * once; the list may be empty.
	 */
	public List<Long> getViewsContainingCIs(Long[] ciIds) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("RelationshipView"));
		String[] idCol = { "ID" };
		String[] viewIdCol = { "VIEWID" };
		Join viewdataJoin = new Join("RelationshipView", "RelationshipViewData", idCol, viewIdCol, Join.INNER_JOIN);
		sq.addJoin(viewdataJoin);
		sq.setCriteria(new Criteria(Column.getColumn("RelationshipViewData", "CIID"), ciIds, QueryConstants.IN));
		sq.addSelectColumn(Column.getColumn("RelationshipView", "ID"));
		DataObject viewDO = DataAccessUtil.getInstance().get(sq);
		Iterator it = viewDO.getRows("RelationshipView");
		ArrayList<Long> viewIds = new ArrayList<Long>();
		while (it.hasNext()) {
			Row r = (Row) it.next();
			viewIds.add((Long) r.get("ID"));
		}
		return viewIds;
	}

	public List<Long> getViewsContainingRelationship(long[] deletedRelIds) throws Exception {
		return null;
	}

	/**
	 * Matches on RELATIONSHIPID; base CI rows store no relationship id, so they never match.
	 */
	public List<Long> getViewsContainingCIRelationships(Long[] ciRelationshipIds) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("RelationshipView"));
		String[] idCol = { "ID" };
		String[] viewIdCol = { "VIEWID" };
		Join viewdataJoin = new Join("RelationshipView", "RelationshipViewData", idCol, viewIdCol, Join.INNER_JOIN);
		sq.addJoin(viewdataJoin);
		sq.setCriteria(new Criteria(Column.getColumn("RelationshipViewData", "RELATIONSHIPID"), ciRelationshipIds, QueryConstants.IN));
		sq.addSelectColumn(Column.getColumn("RelationshipView", "ID"));
		DataObject viewDO = DataAccessUtil.getInstance().get(sq);
		Iterator it = viewDO.getRows("RelationshipView");
		ArrayList<Long> viewIds = new ArrayList<Long>();
		while (it.hasNext()) {
			Row r = (Row) it.next();
			viewIds.add((Long) r.get("ID"));
		}
		return viewIds;
	}
}
