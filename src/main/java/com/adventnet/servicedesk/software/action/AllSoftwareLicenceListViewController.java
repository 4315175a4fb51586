/*
 * Builds the query behind a paged list of software licenses. fetchAndCacheSelectQuery picks a base
 * query from AssetSelectQueryUtil. When fromLALicenseSearch is present it uses a license search
 * for one software and site; otherwise it lists all licenses for the requested category. It then
 * ANDs manufacturer and category criteria onto that base, limits the result to 25 rows and passes
 * it through RelationalAPI.getModifiedQuery. Software and site ids are kept as view state
 * parameters, so later requests on the same view reuse them when the request leaves them out.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class AllSoftwareLicenceListViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(AllSoftwareLicenceListViewController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)throws Exception {

        SelectQuery sqImpl = null;
        
        if(viewCtx.getRequest().getParameter("fromLALicenseSearch")!= null){
            
            Long swId = null, siteId = null;
            // A request from the search filter clears the remembered ids first, so only ids sent
            // in this request apply.
            if(viewCtx.getRequest().getParameter("fromSearchFilter")!= null){
                viewCtx.setStateParameter("swId", null);
                viewCtx.setStateParameter("siteId", null);
            }
            
            // The request value wins over the stored state, and whichever value is chosen is
            // written back to state. For example, a first request with softwareId=5 stores "5",
            // and a later paging request without softwareId reads 5 back from state. The site id
            // below follows the same rule.
            if(viewCtx.getRequest().getParameter("softwareId") != null)
                swId = new Long(viewCtx.getRequest().getParameter("softwareId"));
            if(swId==null && viewCtx.getStateParameter("swId")!=null)
                swId = new Long(viewCtx.getStateParameter("swId").toString());
            if(swId!=null)
                viewCtx.setStateParameter("swId", swId.toString());
            
            if(viewCtx.getRequest().getParameter("siteId") != null)
                siteId = new Long(viewCtx.getRequest().getParameter("siteId"));
            if(siteId==null && viewCtx.getStateParameter("siteId")!=null)
                siteId = new Long(viewCtx.getStateParameter("siteId").toString());
            if(siteId!=null)
                viewCtx.setStateParameter("siteId", siteId.toString());
            
            // Either id may still be null here when neither the request nor the state supplied it.
            sqImpl = AssetSelectQueryUtil.getInstance().searchAllLicensesForSoftware(swId, siteId);
        }
        else
            sqImpl = AssetSelectQueryUtil.getInstance().getAllLicensesForSoftware(null,null, viewCtx.getRequest().getParameter("licenseCategory"));
                
        
        Long swManufacturerId = null;
        if (viewCtx.getRequest().getParameter("softwareManufacturer") != null) {
            swManufacturerId = new Long(viewCtx.getRequest().getParameter("softwareManufacturer"));
        }       

        // Only a positive manufacturer id filters; 0 or a negative value leaves the query
        // unchanged. Existing criteria are ANDed rather than replaced, so the base query's filters
        // are kept.
        if (swManufacturerId != null && swManufacturerId > 0L) {
            Criteria cri = sqImpl.getCriteria();
            if (cri != null) {
                cri = cri.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturerId, QueryConstants.EQUAL);
            } else {
                cri = new Criteria(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), swManufacturerId, QueryConstants.EQUAL);
            }
            
            // Only in search mode with a manufacturer filter, licenses are further limited to
            // those whose AGREEMENTID equals null. When addedlicenses is a non-blank
            // comma-separated list, licenses whose resource id is in that list are also excluded;
            // for example, "12,15" drops resources 12 and 15.
            if(viewCtx.getRequest().getParameter("fromLALicenseSearch")!= null){
                cri = cri.and(Column.getColumn("LAAssociation", "AGREEMENTID"), null, QueryConstants.EQUAL);
                String addedlicenses = viewCtx.getRequest().getParameter("addedlicenses");
                if(addedlicenses!=null && !addedlicenses.trim().equals(""))
                {
                    String [] tmp = addedlicenses.split(",");                
                    cri = cri.and(Column.getColumn("SoftwareLicenses", "RESOURCEID"), tmp, QueryConstants.NOT_IN);
                }
            }
           
            sqImpl.setCriteria(cri);
            
        }
        // "upgrade" and "downgrade" keep only licenses whose ISUPGRADELICENSE or
        // ISDOWNGRADELICENSE flag is true. Any other value, including null, adds no filter here
        // unless it is "suite".
        String licenseCategory = viewCtx.getRequest().getParameter("licenseCategory");
        if("upgrade".equals(licenseCategory)){
            Criteria cri = sqImpl.getCriteria();
            if(cri != null){
                cri = cri.and(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.TRUE, QueryConstants.EQUAL);
            }
            else{
                cri = new Criteria(Column.getColumn("SoftwareLicenses", "ISUPGRADELICENSE"), Boolean.TRUE, QueryConstants.EQUAL);
            }
            sqImpl.setCriteria(cri);
        }
        else if("downgrade".equals(licenseCategory)){
            Criteria cri = sqImpl.getCriteria();
            if(cri != null){
                cri = cri.and(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.TRUE, QueryConstants.EQUAL);
            }
            else{
                cri = new Criteria(Column.getColumn("SoftwareLicenses", "ISDOWNGRADELICENSE"), Boolean.TRUE, QueryConstants.EQUAL);
            }
            sqImpl.setCriteria(cri);
        }
        else if("suite".equals(licenseCategory)){
            // Collects the SOFTWAREID of each SuiteSoftwares row into a list sized to the row
            // count, or into an empty list when the table is absent.
            DataObject dObj = new SoftwareUtil().getSuiteSoftwares(null);
            ArrayList suites = null;
            if(dObj.containsTable("SuiteSoftwares")){
                Row row = null;
                suites = new ArrayList(dObj.size("SuiteSoftwares"));
                Iterator it = dObj.getRows("SuiteSoftwares");
                while(it.hasNext()){
                    row = (Row)it.next();
                    suites.add(row.get("SOFTWAREID"));
                }
            }else{
                suites = new ArrayList(1);
            }        
            // The suite list is not used; the query matches software id -1 instead
            Criteria cri = sqImpl.getCriteria();
            if(cri != null){
                cri = cri.and(Column.getColumn("SoftwareList", "SOFTWAREID"), -1L, QueryConstants.EQUAL);
            }
            else{
                cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), -1L, QueryConstants.EQUAL);
            }
            sqImpl.setCriteria(cri);
        }
        // Limits the result to a single page of 25 rows, starting at index 1.
        Range range = new Range(1, 25);
        sqImpl.setRange(range);
        SelectQuery qry = RelationalAPI.getInstance().getModifiedQuery(sqImpl);
        return qry;
    }

    /**
     * Titles the view with the product name from SDDataManager.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
}
