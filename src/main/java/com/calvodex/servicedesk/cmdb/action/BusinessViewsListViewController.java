/*
 * Builds the query behind the business views list. It starts from RelationshipView and left-joins
 * the creator and last editor (SDUser, then AaaUser for first names), the view statistics, the
 * base CI and the permitted sites. It then filters by site, ownership and visibility, and by CI
 * site for site-restricted users. The permitted-sites join can return one row per site, so rows
 * are grouped by view id and the other columns are wrapped in MAX, giving one row per view. The
 * column aliases match the property names the column transformer reads.
 */
package com.calvodex.servicedesk.cmdb.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class BusinessViewsListViewController extends SDTableRetrieverAction {
	private static Logger logger = Logger.getLogger(BusinessViewsListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		// This session user id feeds both the private-owner condition and the site-restriction
		// criteria.
		Long currentUserId = (Long) viewCtx.getRequest().getSession().getAttribute("userID");
		Long siteId = null;

		// siteId is parsed only when the parameter is present and non-empty; a non-numeric value
		// makes parseLong throw NumberFormatException.
		if (viewCtx.getRequest().getParameter("siteId") != null
				&& !viewCtx.getRequest().getParameter("siteId").equals("")) {
			siteId = Long.parseLong(viewCtx.getRequest().getParameter("siteId"));
		}

		SelectQuery sql = new SelectQueryImpl(Table.getTable("RelationshipView", "RV"));

		String[] createdByUserId = { "CREATEDBY" };
		String[] lastEditedUserId = { "LASTEDITEDBY" };
		String[] userId = { "USERID" };
		String[] user_Id = { "USER_ID" };

		// SDUser is joined twice under the aliases CREATEDUSER and LASTEDITEDUSER, and each alias
		// gets its own AaaUser alias (AAA1, AAA2). Left joins keep views whose user rows are
		// absent.
		Join join1 = new Join("RelationshipView", "SDUser", createdByUserId, userId, "RV",
				"CREATEDUSER", Join.LEFT_JOIN);
		sql.addJoin(join1);
		Join aaaJoin1 = new Join("SDUser", "AaaUser", userId, user_Id, "CREATEDUSER", "AAA1",
				Join.LEFT_JOIN);
		sql.addJoin(aaaJoin1);

		Join join2 = new Join("RelationshipView", "SDUser", lastEditedUserId, userId, "RV",
				"LASTEDITEDUSER", Join.LEFT_JOIN);
		sql.addJoin(join2);
		Join aaaJoin2 = new Join("SDUser", "AaaUser", userId, user_Id, "LASTEDITEDUSER", "AAA2",
				Join.LEFT_JOIN);
		sql.addJoin(aaaJoin2);

		// viewId1 and viewId2 are reused for both the stats join and the permitted-sites join on
		// view id.
		String[] viewId1 = { "ID" };
		String[] viewId2 = { "VIEWID" };
		Join statsJoin = new Join("RelationshipView", "BusinessViewStats", viewId1, viewId2, "RV",
				"BusinessViewStats", Join.LEFT_JOIN);
		sql.addJoin(statsJoin);

		String[] ciid = { "CIID" };
		String[] baseCiid = { "BASECIID" };
		Join ciJoin = new Join("RelationshipView", "CI", baseCiid, ciid, "RV", "CI",
				Join.LEFT_JOIN);
		sql.addJoin(ciJoin);

		// A view permitted in several sites yields one joined row per site; the grouping below
		// collapses them.
		Join siteJoin = new Join("RelationshipView", "RelationshipViewPermittedSites", viewId1,
				viewId2, "RV", "RelationshipViewPermittedSites", Join.LEFT_JOIN);
		sql.addJoin(siteJoin);

		Criteria criteria = null;
		// A null siteId and -1 are treated the same way. Either one shows the user's own private
		// views, plus public views permitted in sites the user can access. A concrete siteId
		// further limits those views to that site.
		if (siteId != null && !siteId.equals(-1L)) {
			// A concrete site such as 5 adds SITEID = 5 on the permitted-sites rows and is merged
			// with the visibility condition below.
			Criteria siteCriteria = new Criteria(Column.getColumn("RelationshipViewPermittedSites",
					"SITEID"), siteId, QueryConstants.EQUAL);
			criteria = siteCriteria;
		}
		// Private views match only when the current user created them.
		Criteria privateCriteria = new Criteria(Column.getColumn("RV", "CREATEDBY"),
				currentUserId, QueryConstants.EQUAL);
		privateCriteria = privateCriteria.and(new Criteria(Column.getColumn("RV", "VISIBILITY"),
				"private", QueryConstants.EQUAL));

		Criteria publicCriteria = new Criteria(Column.getColumn("RV", "VISIBILITY"), "public",
				QueryConstants.EQUAL);
		// Public views match only through a permitted-sites row in a site the user can access.
		publicCriteria = publicCriteria.and(TechSiteMappingUtil.getInstance()
				.getSiteRestrictedCriteria(currentUserId, "RelationshipViewPermittedSites",
						"SITEID"));

		criteria = SDPAPIUtil.mergeCriteria(criteria, privateCriteria.or(publicCriteria));

		// Users who have the Restrict site access role but not SDAdmin are further limited to
		// views whose base CI lies in their accessible sites.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
				&& ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")) {
			criteria = SDPAPIUtil.mergeCriteria(criteria, TechSiteMappingUtil.getInstance()
					.getSiteRestrictedCriteria(currentUserId, "CI", "SITEID"));
		}

		sql.setCriteria(criteria);
		// ISEDITABLE is in the group-by because it is also selected without an aggregate.
		List<Column> list = new ArrayList<>();
		list.add(new Column("RV", "ID", "Edit"));
		list.add(new Column("RV", "ISEDITABLE", "isEditable"));
		sql.setGroupByClause(new GroupByClause(list));
		// Each MAX runs over the rows of one view. A view permitted in sites 1 and 2 gives two
		// joined rows with the same view values, so MAX returns those values once.
		sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(
				new Column("RV", "BASECIID", "baseCIID")));
		sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(
				new Column("RV", "ID", "Edit")));
		sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(
				new Column("RV", "NAME", "viewName")));
		sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(
				new Column("RV", "DESCRIPTION", "description")));
		sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(
				new Column("RV", "VISIBILITY", "visibility")));
		sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(
				new Column("CREATEDUSER", "USERID", "createdUser")));
		// This column is selected without an alias, unlike the others.
		sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(
				new Column("LASTEDITEDUSER", "USERID")));
		sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(
				new Column("AAA1", "FIRST_NAME", "createdBy")));
		sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(
				new Column("AAA2", "FIRST_NAME", "lastEditedBy")));
		sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(
				new Column("RV", "LASTEDITEDAT", "lastEditedAt")));
		sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(
				new Column("CI", "CINAME", "baseCIName")));
		sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(
				new Column("BusinessViewStats", "INCIDENT", "incident")));
		sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(
				new Column("BusinessViewStats", "CHANGE", "change")));
		sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(
				new Column("BusinessViewStats", "EMERGENCYCHANGE", "emergencyChange")));
		sql.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(
				new Column("BusinessViewStats", "PROBLEM", "problem")));
		sql.addSelectColumn(new Column("RV", "ISEDITABLE", "isEditable"));
		// The list is driven by the query returned from getModifiedQuery, not by the query built
		// above.
		SelectQuery modifiedQuery = RelationalAPI.getInstance().getModifiedQuery(sql);

		RelationalAPI.getInstance().getSelectSQL(modifiedQuery);

		return modifiedQuery;
	}
}
