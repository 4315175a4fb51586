/*
 * Builds the list-view query for installations of one software title that have no license
 * attached. fetchAndCacheSelectQuery gathers the software id, software type, license-page flag,
 * managed flag and site id from request attributes, request parameters and view state, and writes
 * each value it finds back into view state so a later request of the same view can find it there.
 * It then passes the software id, managed flag and site id to getSelectQuery. That method joins
 * installations to their workstation, owner and contact details, usage type, installation key and
 * site and region, keeps unlicensed non-suite rows of that software, narrows them by site and
 * removed assets, and asks for the first 25 rows. The query is returned after
 * RelationalAPI.getModifiedQuery has been applied to it.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.logging.Logger;

public class UnLicencedSWListViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(UnLicencedSWListViewController.class.getName());


    /**
     * Uses the product name from SDDataManager as the title, whatever the view context holds.
     */
    public String getTitle(ViewContext vc) {

        return SDDataManager.getInstance().getProductName();
    }

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        String forwardedFrom = (String)viewCtx.getRequest().getAttribute("forwardedFrom");
        if(forwardedFrom == null)
        {
        	forwardedFrom = (String)viewCtx.getStateParameter("forwardedFrom");
        }
        //check whether param set in request
        Long swId = null;
        // Looks in three places in turn: view state, then a request attribute, then the
        // "softwareId" request parameter, so an id saved by an earlier request of this view wins
        // over a new parameter.
        String swIdStr = (String)viewCtx.getStateParameter("swId");
        if(swIdStr == null) {
        	swIdStr =  (String)viewCtx.getRequest().getAttribute("swId");
        }
        if(swIdStr==null){
            swIdStr = viewCtx.getRequest().getParameter("softwareId");
        }
        if(swIdStr != null) {
        	// A non-numeric value throws NumberFormatException here; when no source holds an id,
        	// swId stays null and is passed to getSelectQuery as null.
        	swId = new Long(swIdStr);
        	// Saves the raw string, which is the form the state lookup above reads back.
        	viewCtx.setStateParameter("swId", swIdStr);
        }
        //check whether param set in request
        String softwareTypeStr = (String)viewCtx.getStateParameter("softwareType");
        if(softwareTypeStr == null) {
        	softwareTypeStr = viewCtx.getRequest().getParameter("softwareType");
        }
        if(softwareTypeStr != null) {
        	viewCtx.setStateParameter("softwareType", softwareTypeStr);
        }
        String isFromSoftwareLicensePage = (String)viewCtx.getStateParameter("isFromLicenseDetailsPage");
        if(isFromSoftwareLicensePage == null){
            isFromSoftwareLicensePage = viewCtx.getRequest().getParameter("isFromLicenseDetailsPage");
        }
        if(isFromSoftwareLicensePage != null){
            viewCtx.setStateParameter("isFromLicenseDetailsPage",isFromSoftwareLicensePage);
        }

        // Checks the request attribute before view state, the reverse of the swId order, so a
        // value set on a forwarded request replaces the saved one.
        String isManaged = (String) viewCtx.getRequest().getAttribute("isManaged");
        if(isManaged == null) {
        	isManaged = (String)viewCtx.getStateParameter("isManaged");
        }
        if(isManaged != null) {
            viewCtx.setStateParameter("isManaged",isManaged);
        }
        // Site id defaults to -1; a request parameter wins, then a request attribute, then view
        // state, and view state is read only when isManaged is held there. Example: parameter "5"
        // gives 5 and is mirrored into the request attribute.
        Long selectedSiteId=new Long(-1);
        if(viewCtx.getRequest().getParameter("selectedSiteId") != null)
        {
            selectedSiteId= new Long(viewCtx.getRequest().getParameter("selectedSiteId"));
            viewCtx.getRequest().setAttribute("selectedSiteId",selectedSiteId.toString());
        }
        else if(viewCtx.getRequest().getAttribute("selectedSiteId") != null)
        {
            selectedSiteId = new Long((String) viewCtx.getRequest().getAttribute("selectedSiteId"));
        }
        else if(viewCtx.getStateParameter("isManaged") != null)
        {
            selectedSiteId=new Long((String)viewCtx.getStateParameter("selectedSiteId"));
        }
        // Writes the resolved id, including the default -1, to both view state and the request so
        // both hold the same value.
        viewCtx.setStateParameter("selectedSiteId", selectedSiteId.toString());
        viewCtx.getRequest().setAttribute("selectedSiteId",selectedSiteId.toString());

       SelectQuery sqImpl =  getSelectQuery(swId,isManaged,selectedSiteId);
        SelectQuery qry = RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        return qry;
    }

    private SelectQuery getSelectQuery(Long swId, String isManaged, Long selectedSiteId) throws Exception {

        // The two inner joins (SoftwareInfo, SystemInfo) mean rows exist only for installations on
        // a known workstation; every later join is a left join, so a missing owner, usage type,
        // key or site leaves the row in with nulls.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
        String baseColumns[] = {"SOFTWAREID"};
        String derivedColumns[] = {"SOFTWAREID"};
        Join join_swGM = new Join("SoftwareList", "SoftwareInfo", baseColumns, derivedColumns, Join.INNER_JOIN);
        sqImpl.addJoin(join_swGM);
        baseColumns = new String[]{"WORKSTATIONID"};
        // The column arrays are reassigned between joins, and each Join uses whatever the arrays
        // hold at that point.
        Join join6 = new Join("SoftwareInfo", "SystemInfo", baseColumns, baseColumns, Join.INNER_JOIN);
        sqImpl.addJoin(join6);
        String[] res = new String[]{"RESOURCEID"};
        // baseColumns still holds WORKSTATIONID, so the workstation id is matched to
        // Resources.RESOURCEID.
        Join join61 = new Join("SystemInfo","Resources",baseColumns,res,Join.LEFT_JOIN);
        sqImpl.addJoin(join61);
        derivedColumns = new String[]{"RESOURCEID"};
        // Matches SystemInfo.WORKSTATIONID to ResourceOwner.RESOURCEID, again through the
        // unchanged baseColumns.
        Join join1 = new Join("SystemInfo", "ResourceOwner", baseColumns, derivedColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join1);
        derivedColumns = new String[]{"USERID"};
        Join join2 = new Join("ResourceOwner", "SDUser", derivedColumns, derivedColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join2);
        baseColumns = new String[]{"USERID"};
        derivedColumns = new String[]{"USER_ID"};
        Join join3 = new Join("SDUser", "AaaUser", baseColumns, derivedColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join3);
        baseColumns = new String[]{"USER_ID"};
        Join join4 = new Join("AaaUser", "AaaUserContactInfo", baseColumns, baseColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join4);
        baseColumns = new String[]{"CONTACTINFO_ID"};

        Join join5 = new Join("AaaUserContactInfo", "AaaContactInfo", baseColumns, baseColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join5);
        baseColumns = new String[]{"SOFTWAREINFOID"};
        Join join7 = new Join("SoftwareInfo", "SWUsageInfo", baseColumns, baseColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join7);
        // Links the usage row's SOFTWAREUSAGETYPEID to SWUsageTypes.TYPEID so the usage type name
        // can be selected.
        Join swUsageType = new Join("SWUsageInfo", "SWUsageTypes", new String[] {"SOFTWAREUSAGETYPEID"},  new String[] {"TYPEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(swUsageType);
        // baseColumns still holds SOFTWAREINFOID, so the installation key is matched by
        // installation id.
        Join join8 = new Join("SoftwareInfo", "SWInstallationKeyInfo", baseColumns, baseColumns, Join.LEFT_JOIN);
        sqImpl.addJoin(join8);
        String baseColumns1[]={"SITEID"};
        String derivedColumns1[]={"SITEID"};
        // The site comes from Resources.SITEID, which is the column the "no site" filter below
        // tests.
        Join join9 = new Join("Resources", "SiteDefinition", baseColumns1,derivedColumns1, Join.LEFT_JOIN);
        sqImpl.addJoin(join9);
        baseColumns1=new String[]{"ORG_ID"};
        // derivedColumns1 still holds SITEID and baseColumns1 now holds ORG_ID, so
        // SiteDefinition.SITEID is matched to SDOrganization.ORG_ID.
        Join join10 = new Join("SiteDefinition", "SDOrganization", derivedColumns1, baseColumns1, Join.LEFT_JOIN);
        sqImpl.addJoin(join10);
        baseColumns1=new String[]{"REGIONID"};
        derivedColumns1=new String[]{"REGIONID"};
        Join join11 = new Join("SiteDefinition", "RegionDefinition", baseColumns1, derivedColumns1, Join.LEFT_JOIN);
        sqImpl.addJoin(join11);

        // Where a third argument is given it sets the alias the column is selected under, such as
        // "Workstation" or "FullName".
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME", "Workstation"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "FullName"));
        sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREID"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "FILECREATEDTIME", "Installation Date"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareInfo", "FILEVERSION", "File Version"));
        sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME","SWInUnLicensedInstallations"));
        sqImpl.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREINFOID", "Usage_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SWUsageInfo", "SOFTWAREUSAGETYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("SWUsageTypes", "TYPEID"));
        sqImpl.addSelectColumn(Column.getColumn("SWUsageTypes", "TYPENAME", "Software_Usage"));
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "SOFTWAREINFOID", "Key_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTKEY", "Software_Key"));
        sqImpl.addSelectColumn(Column.getColumn("SWInstallationKeyInfo", "PRODUCTID", "Software_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME", "Site"));
        sqImpl.addSelectColumn(Column.getColumn("RegionDefinition", "REGIONNAME", "Region"));
        
        // Keeps installations of the chosen software that are not part of a suite installation and
        // have a null LICENSEID, that is, no license assigned.
        Criteria c = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swId, QueryConstants.EQUAL);
        c = c.and(new Criteria(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"),Boolean.FALSE,QueryConstants.EQUAL));

        c = c.and(new Criteria(Column.getColumn("SoftwareInfo", "LICENSEID"),null,QueryConstants.EQUAL));
        sqImpl.setCriteria(c);
        // Site filtering: a positive site id adds that site's criteria plus the current user's; -2
        // keeps only resources with a null SITEID; any other value, such as the default -1, adds
        // the user's criteria under restricted access and no site filter otherwise.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            if (selectedSiteId != null && selectedSiteId > 0) {
                ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, selectedSiteId);
                ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
            } else if (selectedSiteId != null && selectedSiteId == -2) {
                Criteria criteria = sqImpl.getCriteria();
      criteria=criteria.and(new Column("Resources","SITEID"),null,QueryConstants.EQUAL);
     sqImpl.setCriteria(criteria);
            } else {
                ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
            }
        } else {
            if(selectedSiteId!=null && selectedSiteId >0)
            {
                ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,selectedSiteId);
                ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl,null,ServiceDeskUtil.getInstance().getUserId());
            }
            else if(selectedSiteId!=null && selectedSiteId==-2)
            {
                Criteria criteria=sqImpl.getCriteria();
                criteria=criteria.and(Column.getColumn("Resources", "SITEID"),null,QueryConstants.EQUAL);
               sqImpl.setCriteria(criteria);
            }
        }
        // The removed-asset criteria is ANDed onto whatever criteria the site step left, with a
        // null check so it can also stand alone.
        Criteria cri = sqImpl.getCriteria();
        if (cri != null) {
            cri = cri.and(AssetUtil.getInstance().getRemovedAssetCriteria());
        } else {
            cri = AssetUtil.getInstance().getRemovedAssetCriteria();
        }
        sqImpl.setCriteria(cri);
        // Asks for rows 1 through 25.
        Range range = new Range(1, 25);
        sqImpl.setRange(range);
        return sqImpl;
    }

}
