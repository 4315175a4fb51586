/*
 * Lists the licenses that are linked to a base license as its upgrades or, if it has none, as its
 * downgrades. fetchAndCacheSelectQuery reads the base license id from the request, calls
 * isHavingUpgradeLicense to pick the UpgradeLicenses or DowngradeLicenses table, and joins each
 * linked license to its resource, cost and software name. processPreRendering guards the page: it
 * checks license ids from the request parameter, view state and request attribute in that order
 * and redirects to the error page when the license is disposed or a restricted user may not see
 * it.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpgradeDowngradeController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(UpgradeDowngradeController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        // The parameter is required here; a missing or non-numeric value throws
        // NumberFormatException from Long.valueOf.
        Long licenseId = Long.valueOf(viewCtx.getRequest().getParameter("softwareLicenseId"));
        // A license with any upgrade row uses the upgrade table even if it also has downgrades;
        // only a license with none falls back to the downgrade table and its DOWNGRADEDLICENSEID
        // column.
        Boolean isUpgradeLicense = isHavingUpgradeLicense(licenseId);
        String tableName = "UpgradeLicenses";
        String columnName = "UPGRADEDLICENSEID";
        if(!isUpgradeLicense){
            tableName = "DowngradeLicenses";
            columnName = "DOWNGRADEDLICENSEID";
        }
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEKEY"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        sql.addSelectColumn(Column.getColumn("ResourceCost", "COST"));
        sql.addSelectColumn(Column.getColumn("SoftwareLicenses", "ALLOCATED"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));

        String resId[] = {"RESOURCEID"};
        // The linked-license column of the chosen table is matched to SoftwareLicenses.RESOURCEID,
        // so linked licenses are reached by their resource id.
        Join swLicense = new Join(tableName, "SoftwareLicenses", new String[]{columnName}, resId, Join.LEFT_JOIN);
        sql.addJoin(swLicense);
        Join res = new Join("SoftwareLicenses", "Resources", resId, resId, Join.LEFT_JOIN);
        sql.addJoin(res);
        String compId[] = {"COMPONENTID"};
        // The software name is reached from the license resource through its COMPONENTID in
        // ComponentDefinitionSoftware, then SOFTWAREID in SoftwareList.
        Join cds = new Join("Resources", "ComponentDefinitionSoftware", compId, compId, Join.LEFT_JOIN);
        sql.addJoin(cds);
        Join resCost = new Join("Resources", "ResourceCost", resId, resId, Join.LEFT_JOIN);
        sql.addJoin(resCost);
        String swId[] = {"SOFTWAREID"};
        Join slist = new Join("ComponentDefinitionSoftware", "SoftwareList", swId, swId, Join.LEFT_JOIN);
        sql.addJoin(slist);
        // BASELICENSEID is tested on the same table chosen above, so upgrade or downgrade rows of
        // the requested license are kept.
        Criteria cri = new Criteria(Column.getColumn(tableName, "BASELICENSEID"), licenseId, QueryConstants.EQUAL);
        sql.setCriteria(cri);

        // Under restricted access the current user's site criteria is added; otherwise every
        // linked license is listed.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
        }


        return sql;
    }

    private boolean isHavingUpgradeLicense(Long licenseId) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("UpgradeLicenses", "BASELICENSEID"), licenseId, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("UpgradeLicenses",cri);
        // Returns true when the lookup holds at least one UpgradeLicenses row with this base
        // license.
        if (dObj.containsTable("UpgradeLicenses")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each redirect returns viewUrl at once, so later sources are not checked; with no redirect
     * viewUrl is returned unchanged. A disposed license is rejected for every user, while the
     * isUserAllowed check applies only under restricted access.
     */
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
        if(request.getParameter("softwareLicenseId") != null){
            Long licenseId = new Long(request.getParameter("softwareLicenseId"));
            if(SoftwareUtil.getInstance().isLicenseDisposed(licenseId)){
                response.sendRedirect("/jsp/AuthError.jsp");
                return viewUrl;
            }
            if ((licenseId !=null) && (ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId))) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return viewUrl;
            }
        }
        if(viewCtx.getStateParameter("softwareLicenseId") != null){
            // The state value is parsed from its string form, so a non-numeric value throws
            // NumberFormatException.
            Long licenseId = new Long(viewCtx.getStateParameter("softwareLicenseId").toString());
            if(SoftwareUtil.getInstance().isLicenseDisposed(licenseId)){
                response.sendRedirect("/jsp/AuthError.jsp");
                return viewUrl;
            }
            if ((licenseId !=null) && (ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId))) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return viewUrl;
            }
        }

        if(request.getAttribute("softwareLicenseId") != null){
            // The request attribute is cast straight to Long, so it must have been stored as a
            // Long rather than a string.
            Long licenseId = (Long)request.getAttribute("softwareLicenseId");
            if(SoftwareUtil.getInstance().isLicenseDisposed(licenseId)){
                response.sendRedirect("/jsp/AuthError.jsp");
                return viewUrl;
            }
            if ((licenseId !=null) && (ServiceDeskUtil.getInstance().isRestrictedAccess() && !AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId))) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return viewUrl;
            }
        }

        return viewUrl;
    }
}
