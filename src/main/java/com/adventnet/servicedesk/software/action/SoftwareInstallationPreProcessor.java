/*
 * Narrows a software installation list query from request parameters, rewrites its export SQL and
 * renders some cells as HTML. getModifiedSQL always adds the SoftwareInfo id and license id
 * columns. When a software id is given, it limits rows to that software's non-suite installations,
 * an optional licensed or unlicensed filter, and resources outside disposed or expired states;
 * site narrowing follows. renderCellValue later reads softwareinfoid from the raw result set,
 * which the added select column supplies. getExportSQLString passes the whole rendered SQL through
 * the inherited updateSQLDateColumn for FILECREATEDTIME.
 */
package com.adventnet.servicedesk.software.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.common.listview.CommonListPreProcessor;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.flexilistview.util.FlexColumn;
import com.calvodex.flexilistview.util.FlexiPreprocess;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;

public class SoftwareInstallationPreProcessor extends FlexiPreprocess
{
	public SelectQuery getModifiedSQL(SelectQuery query) throws Exception {
		Long softwareId = null;
		Long selectedSiteId = null;
		
		// Added before any filtering so the column is present even when no softwareId is passed.
		query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
		
		// Non-numeric ids make Long.valueOf throw NumberFormatException out of the method.
		if(getServletRequest().getParameter("softwareId")!=null) {
			softwareId = Long.valueOf(getServletRequest().getParameter("softwareId"));
		}
		if(getServletRequest().getParameter("selectedSiteId")!=null) {
			selectedSiteId = Long.valueOf(getServletRequest().getParameter("selectedSiteId"));
		}
		if(softwareId != null){
			Criteria existCri = query.getCriteria();
			if(existCri==null)
				existCri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId,QueryConstants.EQUAL);
			else
				existCri = existCri.and(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId,QueryConstants.EQUAL);
			// In this branch, installations flagged as part of a suite are always left out.
			existCri = existCri.and(Column.getColumn("SoftwareInfo", "ISSUITEINSTALLATION"), false, QueryConstants.EQUAL);
			String filterBy = getServletRequest().getParameter("filterBy");
			// licensed keeps rows with a LICENSEID set and unlicensed keeps those without one; any
			// other or missing filterBy keeps both.
			if ("licensed".equals(filterBy)) {
				existCri = existCri.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.NOT_EQUAL);
			} else if ("unlicensed".equals(filterBy)) {
                existCri = existCri.and(Column.getColumn("SoftwareInfo", "LICENSEID"), null, QueryConstants.EQUAL);
			}
			// Exclude resources in disposed or expired states
			ArrayList expiredAndDisposedStates = ResourceStateInfoUtil.getInstance().getDisposedAndExpiredStates();
		    existCri = existCri.and(Column.getColumn("Resources", "RESOURCESTATEID"),expiredAndDisposedStates.toArray(),QueryConstants.NOT_IN);
			
			query.setCriteria(existCri);
		}
		// Site narrowing is applied even without a softwareId; a missing selectedSiteId goes in as
		// null.
		new CommonListPreProcessor().updateSiteCriteria(query, selectedSiteId, "Resources", "SITEID");
		query.addSelectColumn(Column.getColumn("SoftwareInfo", "LICENSEID"));
		return query;
	}
    
    
    @Override
    public String getExportSQLString(SelectQuery query,
    		ArrayList<FlexColumn> columns) throws Exception {
    	super.getExportSQLString(query, columns);
        String sqlQuery = RelationalAPI.getInstance().getSelectSQL(query);
        try{
        	new SDResourceBundle(getServletRequest());
        	Long userId = ServiceDeskUtil.getInstance().getUserId();
            
            // Unlike the history export, the whole SQL string including its WHERE clause is handed
            // over; on failure the exception is printed and the unrewritten SQL is returned.
            sqlQuery = updateSQLDateColumn(sqlQuery, "SoftwareInfo", "FILECREATEDTIME", userId);
        }
        catch(Exception exp){
            exp.printStackTrace();
        }
        return sqlQuery;
    }
    
    @Override
    public String renderCellValue(FlexColumn columnObj, String viewName,Long userId ,Object value, DataSet ds)throws Exception {
    	try {
    		// The name branch applies only outside the asset build, and only to the FIRST_NAME
    		// column.
    		if(!ServiceDeskUtil.getInstance().isAssetBuild() && columnObj.name.equals("FIRST_NAME")){
            	String userName = value.toString();
                String returnValue = userName;
                ServiceDeskUtil.getInstance();
                // Under an MSP license the name gets the account manager rendering, and the VIP
                // logic is skipped.
                if(ServiceDeskUtil.isMSPLicense()){
                	return UserAdminUtil.getInstance().getAccMgrNameWithIcon(userName, userId);
                }	
                Boolean isVip = (Boolean) ds.getValue("ISVIPUSER");
            	// The VIP icon is added only when is_vipuser is not among the restricted API keys;
            	// otherwise the plain name falls through to the final return.
            	if(!(CustomReportUtil.getInstance().getRestrictedAPIKeysWithDBInfo().containsKey("is_vipuser"))){
                	return returnValue= UserAdminUtil.getInstance().getRequesterNameWithVIPIcon(userName, isVip);
            	}
            }
            else if( (value != null) && (columnObj.name.equals("OVERALLRUNCOUNT") || columnObj.name.equals("OVERALLRUNTIME"))){
                // Both ids come from the current result set row and are written into data
                // attributes of the link, so the installation can be identified from the link.
                Integer infoId = ds.getResultSetAdapter().getResultSet().getInt("softwareinfoid");
                Integer wsId = ds.getResultSetAdapter().getResultSet().getInt("workstationid");
                if(columnObj.name.equals("OVERALLRUNCOUNT")){
                    // A zero count is shown as plain text without a link; a non-zero count is
                    // parsed back from its string form into the link text.
                    if(value=="" || ((Long)value)==0 ){
                        return value.toString();
                    }
                    value = "<a href='/' id='runcountinstallation' data-infoid="+infoId+" data-wsid="+wsId+"><img src='images/spacer.gif' style='width:10px;' class='greenflag' border='0'/>&nbsp;&nbsp;"+Long.parseLong(value.toString())+"</a>";
                }
                else if(columnObj.name.equals("OVERALLRUNTIME")){
                    // Empty and dash run times are returned unchanged; other values are
                    // HTML-encoded inside the link.
                    if(value.equals("") || value.equals("-")){
                        return value.toString();
                    }
                    value =  "<a href='/' id='runtimeinstallation' data-infoid="+infoId+" data-wsid="+wsId+"><img src='images/spacer.gif' style='width:10px;' class='greenflag' border='0'/>&nbsp;&nbsp;"+XSSEncoder.getInstance().encodeHTML(value.toString())+"</a>";
                }
            }
            else{
                // All other columns fall back to the inherited rendering.
                value = super.renderCellValue(columnObj, viewName, userId, value, ds);
            }
		} catch (Exception exp) {
			exp.printStackTrace();
		}
        // After any printed exception, the cell shows the value as it stood at that point, or an
        // empty string when it is null.
        return value != null ? value.toString() : "";
	}

}
