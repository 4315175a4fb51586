/*
 * Builds the list-view query for client access licenses of one software at one site, choosing
 * per-user detail or a per-license summary. Ids and the calrequest mode come from request
 * parameters when present, otherwise from view state, and are written back to state for later
 * requests of the view. Summary mode also puts installed counts per license on the request. Before
 * rendering, a disposed license, or one the current user may not access under restricted access,
 * redirects to the auth error page.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CALListViewController extends SDTableRetrieverAction {
    private static Logger logger = Logger.getLogger(CALListViewController.class.getName());
    /**
     * Each of swId, siteId and calrequest must be in the request or already in view state, or
     * reading it fails; a non-numeric id makes the Long constructor throw NumberFormatException.
     */
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx)throws Exception{
      Long swId = null;
      if(viewCtx.getRequest().getParameter("swId")!=null){
        swId = new Long(viewCtx.getRequest().getParameter("swId"));
      }else{
        swId = new Long(viewCtx.getStateParameter("swId").toString());
      }
      // Saving the id back to state lets follow-up requests of the same view, which may omit the
      // parameter, reuse it.
      viewCtx.setStateParameter("swId",swId.toString());

      Long siteId = null;
      if(viewCtx.getRequest().getParameter("siteId")!=null){
        siteId = new Long(viewCtx.getRequest().getParameter("siteId"));
      }else{
        siteId = new Long(viewCtx.getStateParameter("siteId").toString());
      }
      viewCtx.setStateParameter("siteId",siteId.toString());

      // The license filter is optional: it stays null when neither source has it, and only a found
      // value is saved to state.
      Long licenseId = null;
      if(viewCtx.getRequest().getParameter("licenseId")!=null){
        licenseId = new Long(viewCtx.getRequest().getParameter("licenseId"));
      }else if(viewCtx.getStateParameter("licenseId") != null){
        licenseId = new Long(viewCtx.getStateParameter("licenseId").toString());
      }
      if(licenseId != null){
        viewCtx.setStateParameter("licenseId",licenseId.toString());    
      }

      String requestFrom = viewCtx.getRequest().getParameter("calrequest");
      if(requestFrom == null){
        requestFrom = viewCtx.getStateParameter("calrequest").toString();
      }
      viewCtx.setStateParameter("calrequest",requestFrom);

      SelectQuery sql = null;
      // Only the exact value fromListview selects per-user rows filtered by licenseId; any other
      // value selects the summary, which ignores licenseId.
      if("fromListview".equals(requestFrom)){
        sql =  new SoftwareUtil().getCALUserDetails(swId,siteId,licenseId);
      }else{
        sql =  new SoftwareUtil().getCALSummaryDetails(swId,siteId);
        setCALInstallationCount(viewCtx.getRequest(), swId);
      }

      return sql;
    }

    /**
     * Runs a grouped query over the CALUsageInfo rows of one software and stores a license id to
     * row count map on the request as InstalledCAL.
     */
    private void setCALInstallationCount(HttpServletRequest request,Long swId)throws Exception{
      SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("CALUsageInfo"));

      Column c = Column.getColumn("CALUsageInfo", "USAGEINFOID");
      c = c.maximum();
      // Aggregated columns get an explicit name, alias and table alias so the result rows can be
      // read by name.
      c.setColumnName("USAGEINFOID");
      c.setColumnAlias("USAGEINFOID");
      c.setTableAlias("CALUsageInfo");
      sqImpl.addSelectColumn(c);

      c = new Column("CALUsageInfo", "USAGEINFOID", "usageCount").count();
      c.setColumnAlias("usageCount");
      c.setTableAlias("CALUsageInfo");
      c.setColumnName("usageCount");
      sqImpl.addSelectColumn(c);

      sqImpl.addSelectColumn(Column.getColumn("CALUsageInfo", "LICENSEID"));

      Criteria criteria = new Criteria(Column.getColumn("CALUsageInfo", "SOFTWAREID"), swId, QueryConstants.EQUAL);
      sqImpl.setCriteria(criteria);
      List list = new ArrayList(1);

      list.add(Column.getColumn("CALUsageInfo", "LICENSEID"));
      // Grouping by LICENSEID gives one row per license, so 3 usage rows for license 7 and 1 for
      // license 9 yield rows (7, 3) and (9, 1), and the map becomes {7=3, 9=1}.
      GroupByClause gbc = new GroupByClause(list);
      sqImpl.setGroupByClause(gbc);
      // A LinkedHashMap keeps licenses in the order the result rows come back.
      HashMap calins = new LinkedHashMap();

      CVTableModel cvModel = AssetSelectQueryUtil.getInstance().getCVModel(sqImpl);
      int rowCount = cvModel.getRowCount();
      for(int i=0;i<rowCount;i++){
         HashMap row = cvModel.getRow(i);
         Set set1 = row.entrySet();
         Iterator it1 = set1.iterator();
         Long licenseId = null;
         Integer licenseCount = null;
         // Row keys are Column objects, so values are picked by each key's column name rather than
         // by position.
         while(it1.hasNext()) {         
            Map.Entry entry1 = (Map.Entry)it1.next();
            Column theCol1 = (Column)entry1.getKey();
            String colName = theCol1.getColumnName();
            if(colName.equals("LICENSEID")){
               licenseId = (Long)row.get(theCol1);
            }
            else if(colName.equals("usageCount")){
               licenseCount = (Integer)row.get(theCol1);
            }
         }
          calins.put(licenseId,licenseCount);
      }
      request.setAttribute("InstalledCAL",calins);
    }

   public String getTitle(ViewContext vc){
        return SDDataManager.getInstance().getProductName();
   }

   /**
    * Checks a license id from three sources in turn: request parameter, view state, then request
    * attribute. For each one found, a disposed license, or under restricted access one the user is
    * not allowed, redirects to the auth error page and returns at once; viewUrl is returned in
    * every case.
    */
   public String processPreRendering(ViewContext viewCtx, HttpServletRequest request,HttpServletResponse response,String viewUrl)throws Exception{
       if(request.getParameter("licenseId") != null){
            Long licenseId = new Long(request.getParameter("licenseId"));
            if(SoftwareUtil.getInstance().isLicenseDisposed(licenseId)){
                response.sendRedirect("/jsp/AuthError.jsp");
                return viewUrl;
            }
            else if(licenseId != null && ServiceDeskUtil.getInstance().isRestrictedAccess())
            {
                if(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),licenseId)==false)
                {
                    response.sendRedirect("/jsp/AuthError.jsp");
                    return viewUrl;
                }
            }
      }
      // The state value stored by fetchAndCacheSelectQuery covers requests that no longer carry
      // the parameter.
      if(viewCtx.getStateParameter("licenseId") != null){
            Long licenseId = new Long(viewCtx.getStateParameter("licenseId").toString());
            if(SoftwareUtil.getInstance().isLicenseDisposed(licenseId)){
                response.sendRedirect("/jsp/AuthError.jsp");
                return viewUrl;
            }
            else if(licenseId != null && ServiceDeskUtil.getInstance().isRestrictedAccess())
            {
                if(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),licenseId)==false)
                {
                    response.sendRedirect("/jsp/AuthError.jsp");
                    return viewUrl;
                }
            }
      }
      if(request.getAttribute("licenseId") != null){
            // Unlike the other two sources, the attribute is cast directly to Long rather than
            // parsed from text.
            Long licenseId = (Long) request.getAttribute("licenseId");
            if(SoftwareUtil.getInstance().isLicenseDisposed(licenseId)){
                response.sendRedirect("/jsp/AuthError.jsp");
                return viewUrl;
            }
            else if(licenseId != null && ServiceDeskUtil.getInstance().isRestrictedAccess())
            {
                if(AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),licenseId)==false)
                {
                    response.sendRedirect("/jsp/AuthError.jsp");
                    return viewUrl;
                }
            }
      }
      return viewUrl;
   }

   
}
