/*
 * Builds and guards a list view of the installations of one software title or of the machines
 * covered by one license. fetchAndCacheSelectQuery works out swId and licenseId from request
 * attributes, request parameters and view state, writes them back into view state so later
 * requests on the same view reuse them, and hands them to getSelectQuery. That method joins the
 * software, workstation, owner, usage, key, license and site tables, picks the displayed columns,
 * and filters by software or by license and then by site access. processPreRendering runs before
 * rendering and redirects to the error page when a requested license is disposed or not visible to
 * a restricted user.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * List view controller whose query is rebuilt from view state, so the swId and licenseId state
 * parameters are the link between requests.
 */
public class LicencedSWListViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(LicencedSWListViewController.class.getName());

    /**
     * The view title is the product name from SDDataManager, whatever software or license is being
     * shown.
     */
    public String getTitle (ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }

    
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        String forwardedFrom = (String)viewCtx.getRequest().getAttribute("forwardedFrom");
        if (forwardedFrom == null) {
          forwardedFrom = (String) viewCtx.getStateParameter("forwardedFrom");  
        }
        Long swId = null;
        // swId is looked up in view state first and only then in the request attribute, so a value
        // already stored in state wins over a forwarded attribute.
        String swIdStr = (String) viewCtx.getStateParameter("swId");
        if(swIdStr == null) {
            swIdStr = (String) viewCtx.getRequest().getAttribute("swId");
           
        }
        if(swIdStr != null) {
            // A non-numeric swId throws NumberFormatException here and the query is never built.
            swId = new Long(swIdStr);
            // Saving swId in state lets paging or sorting requests that carry no attribute still
            // rebuild the same query.
            viewCtx.setStateParameter("swId",swIdStr);           
           
        }
    
        // The site id is always -1 here, so getSelectQuery never takes its positive-site or -2
        // branches from this caller.
        Long selectedSiteId = new Long("-1");
        
        Long licenseId = null;
        // A licenseId request parameter takes priority over view state and overwrites it, so
        // opening a different license replaces the earlier one.
        if(viewCtx.getRequest().getParameter("licenseId") != null){
        	licenseId = new Long(viewCtx.getRequest().getParameter("licenseId"));
        	viewCtx.setStateParameter("licenseId",licenseId.toString());
        }
        if(licenseId == null )
        	if(viewCtx.getStateParameter("licenseId") != null)
        		licenseId = new Long((String)viewCtx.getStateParameter("licenseId")); 
        		
        // When licenseId is found, the query filters by license and swId is ignored; otherwise it
        // filters by swId.
        SelectQuery sqImpl = getSelectQuery(swId,selectedSiteId,licenseId);
        // The caller gets back what RelationalAPI.getModifiedQuery returns for the built query,
        // not sqImpl itself.
        SelectQuery qry = RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        return qry;
    }
    
    
    private SelectQuery getSelectQuery(Long swId, Long selectedSiteId, Long licenseId) throws Exception {
        // SoftwareList is the base table; the inner joins to SoftwareInfo and SystemInfo keep only
        // titles that have an installation on a known workstation.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
        String [] softwareId = {"SOFTWAREID"};
        Join join_swGM = new Join ("SoftwareList","SoftwareInfo", softwareId,softwareId,Join.INNER_JOIN);
        sqImpl.addJoin(join_swGM);
        
        String [] baseColumns = {"WORKSTATIONID"};
        Join join6 = new Join("SoftwareInfo", "SystemInfo", baseColumns,baseColumns,
            Join.INNER_JOIN);
        sqImpl.addJoin(join6);

        String[] derivedColumns = {"RESOURCEID"};
        // Owner, user and account joins are LEFT joins, so workstations without an owner still
        // appear, with null user columns.
        Join join1 = new Join("SystemInfo","ResourceOwner",baseColumns, derivedColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
       
        derivedColumns = new String[]{"USERID"};
        Join join2 = new Join("ResourceOwner","SDUser",derivedColumns,derivedColumns,Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
        
        baseColumns = new String[]{"USERID"};
        derivedColumns = new String []{ "USER_ID"};
        Join join3 = new Join ("SDUser","AaaUser",baseColumns,derivedColumns,Join.LEFT_JOIN);
        sqImpl.addJoin(join3);

        
        baseColumns = new String[]{"SOFTWAREINFOID"};
        Join join7 = new Join ("SoftwareInfo", "SWUsageInfo",baseColumns, baseColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join7);
       
        // Usage type is reached through SWUsageInfo, matching SOFTWAREUSAGETYPEID to TYPEID; both
        // joins are LEFT so rows with no usage record stay.
        Join joinUsageTypes = new Join("SWUsageInfo", "SWUsageTypes", new String[]{"SOFTWAREUSAGETYPEID"}, new String[]{"TYPEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(joinUsageTypes);
        
        Join join8 = new Join ("SoftwareInfo", "SWInstallationKeyInfo",baseColumns, baseColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join8);

        String [] resourceId = {"RESOURCEID"};
        String [] licId = {"LICENSEID"};
        // An installation's LICENSEID is matched to SoftwareLicenses.RESOURCEID, and the license's
        // Resources row supplies the name shown as Licence.
        join8 = new Join("SoftwareInfo","SoftwareLicenses", licId,resourceId, Join.LEFT_JOIN);
        sqImpl.addJoin(join8);
        Join join11 = new Join("SoftwareLicenses","Resources",resourceId,resourceId, Join.LEFT_JOIN);
        sqImpl.addJoin(join11);
        
       
        String [] workstationId = {"WORKSTATIONID"};
        String [] resourceIdForAsset = {"RESOURCEID"};
        // Resources is joined a second time from the workstation under the alias ResourceSite, so
        // the site comes from the workstation's asset record, not from the license.
        Join join9 = new Join ("SystemInfo", "Resources",workstationId,resourceIdForAsset,"SystemInfo","ResourceSite",Join.LEFT_JOIN);
        sqImpl.addJoin(join9);


        // Sites details and Region Definition
        String[] siteId = {"SITEID"};
        String[] siteIdDef = {"SITEID"};
        // The site definition hangs off the ResourceSite alias, and SDOrganization is matched on
        // SITEID = ORG_ID to give the site name.
        Join join10 = new Join("Resources","SiteDefinition",siteId,siteIdDef,"ResourceSite","SiteDefinition",Join.LEFT_JOIN);
        sqImpl.addJoin(join10);

        String[] orgId = {"ORG_ID"};
        Join join12 = new Join("SiteDefinition","SDOrganization",siteIdDef,orgId,Join.LEFT_JOIN);
        sqImpl.addJoin(join12);
		
		String[] regionId = {"REGIONID"};
        String[] regionIdDef = {"REGIONID"};
        Join join13 = new Join("SiteDefinition","RegionDefinition",regionId,regionIdDef,Join.LEFT_JOIN);
        sqImpl.addJoin(join13);
    
        
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        
        // The third argument of getColumn is the column alias the view uses, such as Workstation
        // or Installation Date.
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME","Workstation"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME","FullName"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "FILECREATEDTIME","Installation Date"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "FILEVERSION","File Version"));
        sqImpl.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID","Usage_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREUSAGETYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("SWUsageTypes", "TYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("SWUsageTypes", "TYPENAME","Software_Usage"));
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "SOFTWAREINFOID","Product_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTID","Software_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTKEY","Software_Key"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareLicenses", "LICENSEKEY","Software_Key_Allocated"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME", "SWInLicensedInstallations"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME","Licence"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME","Site"));
        sqImpl.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONNAME","Region"));
        
        //adding criteria
        if(licenseId == null)
        {
        	// Without a license, rows are limited to the chosen software and to installations
        	// whose LICENSEID is not compared equal to null; with a license, LICENSEID must be in
        	// the list returned by getAssociatedLicenses for that id.
        	Criteria c = new Criteria (Column.getColumn("SoftwareList", "SOFTWAREID"), swId, QueryConstants.EQUAL);
        	c= c.and(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"),null,QueryConstants.NOT_EQUAL));
        	sqImpl.setCriteria(c);
        }
        else
        	sqImpl.setCriteria(new Criteria (Column.getColumn("SoftwareInfo", "LICENSEID"), CommonAssetUtil.getInstance().getAssociatedLicenses(licenseId).toArray(), QueryConstants.IN));

        // Site filtering appends to the criteria set just above, so it must run after the software
        // or license criteria exist.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            if (selectedSiteId != null && selectedSiteId > 0L) {

                ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, selectedSiteId);
            }
            else if(selectedSiteId != null && selectedSiteId == -2L){//no site
                Criteria criteria = sqImpl.getCriteria();
                // For the -2 case the current criteria are ANDed with a null test on
                // Resources.SITEID.
                criteria = criteria.and( new Column("Resources","SITEID"), null, QueryConstants.EQUAL );
                sqImpl.setCriteria(criteria);
            }
            else {
                // With the -1 site id passed in from fetchAndCacheSelectQuery, a restricted user
                // always reaches this branch, which restricts rows by that user's id.
                ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
            }
        }
        else{
            // For unrestricted users with the -1 site id neither branch matches, so no site filter
            // is added.
            if (selectedSiteId != null && selectedSiteId > 0L) {
                //Site criteria
                ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, selectedSiteId);
                
            }
            else if(selectedSiteId != null && selectedSiteId == -2L){//no site
                Criteria criteria = sqImpl.getCriteria();
                criteria = criteria.and( Column.getColumn("Resources", "SITEID"), null, QueryConstants.EQUAL );
                sqImpl.setCriteria(criteria);
            }
        }

        // The query leaves with Range(1, 25) set.
        Range range = new Range(1, 25);
        sqImpl.setRange(range);
        return sqImpl;
    }   
    
    /**
     * Checks the license from three sources in turn: request parameter, view state, request
     * attribute. The first failing check redirects to /jsp/AuthError.jsp and returns viewUrl at
     * once, so later sources are not checked.
     */
    public String processPreRendering (ViewContext viewCtx, HttpServletRequest request,
            HttpServletResponse response, String viewUrl) throws Exception {
        // A disposed license is refused before the access check, so even unrestricted users are
        // redirected.
        if(request.getParameter("licenseId") != null){
        	Long licenseId = new Long(request.getParameter("licenseId"));
            if (SoftwareUtil.getInstance().isLicenseDisposed(licenseId)) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return viewUrl;
            }
            // isUserAllowed is only consulted under restricted access, with the current user id
            // and the license id.
            if (licenseId != null && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                if (!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId)) {
                	response.sendRedirect("/jsp/AuthError.jsp");
                    return viewUrl;
                }
            }
        }
        // View state is checked because later requests on the view may carry the license only
        // there, stored by fetchAndCacheSelectQuery.
        if(viewCtx.getStateParameter("licenseId") != null){
    		Long licenseId = new Long(viewCtx.getStateParameter("licenseId").toString());
            if (SoftwareUtil.getInstance().isLicenseDisposed(licenseId)) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return viewUrl;
            }
            if (licenseId != null && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                if (!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId)) {
                	response.sendRedirect("/jsp/AuthError.jsp");
                    return viewUrl;
                }
            }
        }
        if(request.getAttribute("licenseId") != null){
    		// The request attribute is cast directly to Long, unlike the other two sources, which
    		// are parsed from strings.
    		Long licenseId = (Long) request.getAttribute("licenseId");
            if (SoftwareUtil.getInstance().isLicenseDisposed(licenseId)) {
            	response.sendRedirect("/jsp/AuthError.jsp");
                return viewUrl;
            }
            if (licenseId != null && ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                if (!AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(), licenseId)) {
                	response.sendRedirect("/jsp/AuthError.jsp");
                    return viewUrl;
                }
            }
        }
        // When every present source passes, or none is set, the view URL is returned without a
        // redirect.
        return viewUrl;
    }
}
