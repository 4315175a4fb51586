/*
 * Renders the cells of a loan list view and builds per-loan asset summaries for it. renderCell
 * lets the parent renderer fill each cell, then overrides VALUE and LINK in the rendered
 * attributes based on the column. It covers the loan link, checkbox, asset names, dates, status
 * and due-in text, and it also builds an action link when a menu action is configured for the
 * column. initLinkForActionName loads that menu data into actionDataObj, and initCellRendering
 * fills asset_loans through getAssetLoanJSON for the AssetNames and LoanEnd columns of
 * LoanRegistryListView views. getAssetLoanJSON serves cached per-loan HTML and queries only the
 * uncached loans. Both fields are instance state that renderCell reads after the init calls have
 * set them.
 */
package com.calvodex.servicedesk.asset.loan.action;

import com.adventnet.client.action.web.MenuVariablesGenerator;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetLoanColumnTransformer extends SDDefaultTransformer {
	
	
	private static Logger logger = Logger.getLogger(AssetLoanColumnTransformer.class.getName());
	
	
	/**
	 * Menu item data loaded by initLinkForActionName; while null, renderCell skips the action-link
	 * block and the overlay wrapping in the ExceededBy column.
	 */
	DataObject actionDataObj;
	/**
	 * Maps a loan id string to a JSON object with "title" (tooltip HTML) and "assetnames" (display
	 * HTML), set in initCellRendering and read by the AssetNames and LoanEnd columns.
	 */
	JSONObject asset_loans;
	
	@Override
	public void renderCell(TransformerContext tableContext) throws Exception {
		String propName = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		SDResourceBundle bnd = new SDResourceBundle(request);
		SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
		String userFormat=ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId());
		
		// Columns without a property name are identified by their configured alias instead.
		if (propName == null) {
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		
		// The parent renders first so every branch below can overwrite its VALUE; for example,
		// ReturnedOn keeps the parent's value unless the timestamp is null or 0.
		super.renderCell(tableContext);
		
		// Read for every column because the LoanEnd, Status and ExceededBy columns and the
		// action-link block all depend on the loan id and status.
		Long loanId = (Long)tableContext.getAssociatedPropertyValue("LOANID");
		String status = (String)tableContext.getAssociatedPropertyValue("Status");
		Long exceededBy = null;
		String link = null;
		
		if(propName.equals("LOANID")){
			// A loan id of 0 is treated like no loan: the cell shows "-" and any LINK the parent
			// set is dropped.
			if(loanId !=null && loanId != 0L){
				link = "/AssetLoan.do?mode=viewLoan&loanId=" + loanId;
				tableContext.getRenderedAttributes().put("LINK", link);
				Long customId = (Long)tableContext.getAssociatedPropertyValue("LOANCUSTOMID");
				// The cell shows LOANCUSTOMID, while the link above carries the internal LOANID.
				tableContext.getRenderedAttributes().put("VALUE", customId);
			}else{
				tableContext.getRenderedAttributes().put("VALUE", "-");
				tableContext.getRenderedAttributes().remove("LINK");
			}
		}
		
		if(propName.equals("CheckBox")){
			tableContext.getRenderedAttributes().put("VALUE", "<input type='checkbox' name='checkbox' value='"+tableContext.getAssociatedPropertyValue("USERID")+"'>&nbsp;");
		}
		
		if(propName.equals("AssetNames")){
			String assetNames = (String)tableContext.getAssociatedPropertyValue("AssetNames");
			Integer count = (Integer)tableContext.getAssociatedPropertyValue("Count");
			
			// When the loan has assets and getAssetLoanJSON produced an entry for it, its prebuilt
			// HTML is used; a positive count with no entry keeps the raw column value, and a count
			// of 0 or less shows the no-asset text with a tooltip.
			if (count > 0 && asset_loans != null) {
				JSONObject loanJSON = asset_loans.optJSONObject(loanId.toString());
				if (loanJSON != null) {
					assetNames = loanJSON.optString("assetnames");
				}
			} else {
				String title = "<div class=\"linkhoverdiv toolTipDetails\"><ul><li><div>"+bnd.getString("sdp.asset.details.empty.deleted")+ "</div></li></ul></div>";
				assetNames = "<span rel='uitip' mode_html=true mode_ellipsis=true title='"+title+"'>"+bnd.getString("sdp.requests.viewrequest.noworkstation")+"</span>";
			}
			
			// An empty cached name list falls back to the raw column text, cut to 30 characters
			// plus " ..." with a tooltip; the tooltip holds the cut text too, so a 45-character
			// name shows its first 30 characters in both places.
			if("".equals(assetNames)){
				assetNames = (String) tableContext.getAssociatedPropertyValue("AssetNames");
				if(assetNames.length()>30){
					assetNames=assetNames.substring(0,30)+" ...";
					assetNames="<span rel='uitip' title='"+IAMEncoder.encodeHTMLAttribute(assetNames)+"'>"+IAMEncoder.encodeHTML(assetNames)+"</span>";
				}
				else{
					assetNames="<span>"+IAMEncoder.encodeHTML(assetNames)+"</span>";
				}
			}
			tableContext.getRenderedAttributes().put("VALUE", assetNames);
		}
		
		if(propName.equals("ReturnedOn")){
			Long returnedOn = (Long)tableContext.getAssociatedPropertyValue("ReturnedOn");
			if(returnedOn == null || returnedOn == 0){
				tableContext.getRenderedAttributes().put("VALUE", "-");
			}
		}
		
		if(propName.equals("LoanStart")){
			Long loanStart = (Long)tableContext.getAssociatedPropertyValue("LoanStart");
			if(loanStart == null){
				tableContext.getRenderedAttributes().put("VALUE", "-");
			}
		}
		
		if(propName.equals("LoanEnd")){
			Long loanEnd = (Long)tableContext.getAssociatedPropertyValue("LoanEnd");
			// Only loans whose status is exactly "On Loan" and that have an end time get the
			// extended display.
			if(loanEnd != null && "On Loan".equals(status)){
				Long minEndTime = (Long)tableContext.getAssociatedPropertyValue("Min_EndTime");
				Long maxEndTime = (Long)tableContext.getAssociatedPropertyValue("Max_EndTime");
				
				// If the minimum and maximum resource end times both equal the loan end, every
				// resource ends with the loan and the default value stays; e.g. loanEnd 1000, min
				// 1000, max 2000 takes the tooltip branch.
				if(!(loanEnd.equals(minEndTime) && loanEnd.equals(maxEndTime))){
					JSONObject loanJSON = asset_loans.optJSONObject(loanId.toString());
					if (loanJSON.optString("title") != "") {
						// The end date is formatted in the current user's date format and followed
						// by "..." to hint that the tooltip lists the resources with other end
						// dates.
						String value = "<a rel='uitip' mode_ellipsis=true title='"+ loanJSON.optString("title") + "'>"+ DateTime.longdateToString(loanEnd, userFormat) + "...</a>";
						tableContext.getRenderedAttributes().put("VALUE", value);
					}
				}
			}
		}
		
		if(propName.equals("CreatedOn")){
			Long createdOn = (Long)tableContext.getAssociatedPropertyValue("CreatedOn");
			if(createdOn == null){
				tableContext.getRenderedAttributes().put("VALUE", "-");
			}
		}
		
		if(propName.equals("Status")){
			Long loanEnd = (Long)tableContext.getAssociatedPropertyValue("LoanEnd");
			// For loans that are not "Closed", a negative day difference from now to the end date
			// replaces the status with red expired text; otherwise the raw status string is shown.
			if(loanEnd != null && !"Closed".equals(status)){
				long loanEndDate = new Long(loanEnd);
				long currentTime = System.currentTimeMillis();
				Date currentDate = new Date(currentTime);
				Date endDate = new Date(loanEndDate);
				int daysDiff = AssetUtil.getInstance().printDiff(currentDate,endDate,null,null);
				if(daysDiff < 0){
					status = "<span class='redtext'> "+bnd.getString("sdp.asset.loan.status.expired")+"</span>";
				}
			}
			tableContext.getRenderedAttributes().put("VALUE", status);
		}
		
		if(propName.equals("ExceededBy")){
			String dueIn = "-";
			// exceededBy keeps the loan end only in this column, and the action-link block below
			// uses that to wrap only this column's value.
			exceededBy = (Long)tableContext.getAssociatedPropertyValue("LoanEnd");
			if(exceededBy != null && !"Closed".equals(status)){
				long loanEndDate = new Long(exceededBy);
				long currentTime = System.currentTimeMillis();
				
				Date currentDate = new Date(currentTime);
				Date endDate = new Date(loanEndDate);
				int daysDiff = AssetUtil.getInstance().printDiff(currentDate,endDate,null,null);
				
				// Day difference to text: 0 gives red "today", 1 gives "tomorrow", -1 gives red
				// "yesterday", 2 or more gives "N day", and below -1 gives red expired text with
				// the absolute count, so -4 passes 4 as the message argument.
				if(daysDiff == 0)
				{
					dueIn = "<span class='redtext'>"+bnd.getString("sdp.asset.loan.expire.today")+"</span>";
				}
				else if(daysDiff == 1)
				{
					dueIn = "<span>"+bnd.getString("sdp.asset.loan.expire.tomorrow")+"</span>";
				}
				else if(daysDiff == -1)
				{
					dueIn = "<span class='redtext'>"+bnd.getString("sdp.asset.loan.status.expired.yesterday")+"</span>";
				}
				else if(daysDiff > 0){
					
					dueIn = "<span>"+daysDiff+" "+bnd.getString("sdp.contract.addNew.day")+"</span>";
				}
				else{
					Object args[] = new Object[1];
					args[0] = Math.abs(daysDiff);
					dueIn = "<span class='redtext'>"+bnd.getString("sdp.asset.loan.status.expired.days", args)+"</span>";
				}
				// The overlay span is added only when the user holds ModifyInventoryWS and a menu
				// action is configured.
				if(sdpAuthUtil.isUserPermitted(tableContext.getRequest(), "ModifyInventoryWS") && actionDataObj != null)
				{
					dueIn = "<span class='ceoverlay'>"+dueIn+"<i></i></span>";
				}
			}
			tableContext.getRenderedAttributes().put("VALUE", dueIn);
		}		
		
			
			
			// Runs after the column branches, for every column that has a configured action.
			if(actionDataObj != null)
			{
				String configuredLink = (String) actionDataObj.getFirstValue("WebMenuItem", "ACTIONLINK");
			       StringBuilder linkBuf = new StringBuilder(configuredLink);
			       
			       // Makes sure the link can take parameters: "/x.do" becomes "/x.do?&" after both
			       // steps, "/x.do?a=1" becomes "/x.do?a=1&", and "/x.do?" is left as is.
			       if(configuredLink.indexOf('?') == -1){
			    	   linkBuf.append('?');
			       }
			       
			       int lastChar = linkBuf.charAt(linkBuf.length() - 1);
			       
			       if( lastChar != '?' && lastChar != '&'){
			    	   linkBuf.append('&');
			       }	       
			       
			       
			       // Append each configured action parameter; a missing value resets the link
			       Iterator ite= actionDataObj.getRows("ACParams");
			       while(ite.hasNext())
			       {
			    	  Row webMenuParamDetails=(Row)ite.next();
			          // Each ACParams row names a parameter (NAME) and the associated property
			          // that supplies it (VALUE); with NAME loanId and a LOANID of 42,
			          // "loanId=42&" is appended, and a value of "0" counts as missing.
			          Object obj=tableContext.getAssociatedPropertyValue((String)webMenuParamDetails.get("VALUE"));
			          if(obj!=null && !"0".equals(obj.toString())){
			        	  linkBuf.append(webMenuParamDetails.get("NAME")).append('=').append(obj).append('&');
			          }
			          else
			          {
			        	  linkBuf = new StringBuilder();
			          }
			       }
			       // The link and anchor are applied only when AssetUtil.isRemote is false.
			       if (!AssetUtil.isRemote){
			    	   String sdpNonce = com.calvodex.servicedesk.security.SecurityUtil.getInstance().getCSPNonce(SecurityUtil.getCurrentRequest());
				       String href = linkBuf.toString();
				       // In the ExceededBy column of a non-closed loan, href is cleared so no LINK
				       // remains; for permitted users the value becomes an anchor that opens the
				       // built link in a dialog, carrying the request's CSP nonce.
				       if (exceededBy != null && !"Closed".equals(status)) {
				    	   String value = (String) tableContext.getRenderedAttributes().get("VALUE");
				    	   href = "";
				    	   if(sdpAuthUtil.isUserPermitted(tableContext.getRequest(), "ModifyInventoryWS"))
				    	   {
				    		   value = "<a href = \"/\" nonce="+sdpNonce+" data-event=\"click\" data-handler=\"javascript:showURLInDialog('"+ linkBuf.toString() + "','position=relative,closeButton=yes,title="+bnd.getString("sdp.asset.loan.extendLoan")+",width=450');\" rel=\"noopener\">" + value + "</a>";
				    	   }
				    	   tableContext.getRenderedAttributes().put("VALUE",value);
	                   }
				       
				       // Both branches set link to href, but when ACTUAL_VALUE is present any LINK
				       // left by the parent is removed first; an empty link then removes LINK, and
				       // a non-empty one replaces it.
				       if(tableContext.getRenderedAttributes().containsKey("ACTUAL_VALUE")){
				    	   if(tableContext.getRenderedAttributes().containsKey("LINK")){
				    		   tableContext.getRenderedAttributes().remove("LINK");
				    	   }
				    	   link = href;
				       }else{
				    	   link = href;
				       }
				       if(!"".equals(link)){
				    	   tableContext.getRenderedAttributes().put("LINK", link);
				       }else{
				    	   tableContext.getRenderedAttributes().remove("LINK");
				       }
			       }
			}	
	}
	
	@Override
	protected void initLinkForActionName(TransformerContext tableContext, Row columnConfigRow) throws Exception
	{
		// Index 8 of the column configuration row holds the action name; when it is null,
		// actionDataObj keeps whatever value it already had.
		if(columnConfigRow.get(8)!=null)
		{
			String actionName = (String) columnConfigRow.get(8);
			actionDataObj=MenuVariablesGenerator.getCompleteMenuItemData(actionName);
		}
	}
	
	@Override
	public void initCellRendering(TransformerContext tableContext) throws Exception {
		
		// The parent's setup runs before the asset data is loaded for the matching columns.
		super.initCellRendering(tableContext);
		
		String propName = tableContext.getPropertyName();
		if (propName == null) {
			propName = (String) tableContext.getColumnConfiguration().getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
		}
		
		// A null unique id is checked first; only the AssetNames and LoanEnd columns read
		// asset_loans, so other columns skip the queries.
		if(tableContext.getViewContext().getUniqueId() != null && tableContext.getViewContext().getUniqueId().startsWith("LoanRegistryListView") && (propName.equals("AssetNames") || propName.equals("LoanEnd"))){
			asset_loans = getAssetLoanJSON(tableContext);
		}
	}
	
	
	/**
	 * Builds the loan id to {title, assetnames} map for the rows of the current data model; any
	 * failure, including query errors, is rethrown as a RuntimeException.
	 */
	public JSONObject getAssetLoanJSON(TransformerContext tableContext){
		
		JSONObject loanJSON = new JSONObject();
		
		try{
			
			HashMap<String,String> loanResourcesCount = new HashMap<String, String>();
			Long today = System.currentTimeMillis();
			SDResourceBundle bnd = new SDResourceBundle(tableContext.getRequest());
			ArrayList<Long> loans = new ArrayList<Long>();
			
			CVTableModelImpl cvTable = (CVTableModelImpl) tableContext.getDataModel();
			// This state parameter selects both the cache key and whether returned or unreturned
			// resources are listed.
			String loanstatus = (String) tableContext.getViewContext().getStateParameter("loanStatus");
			
			// Use cached details where present; collect the remaining loans for querying
			for(int i=0;i<cvTable.getRowCount();i++){
				
				// Model column 0 holds the loan id and column 14 the loan's total resource count,
				// which is later used to add an "and N others" suffix beyond 10.
				Long loan_id = (Long)cvTable.getValueAt(i,0);
				String resource_count = cvTable.getValueAt(i,14).toString();
				
				JSONObject assetJSON = (JSONObject) CacheUtil.getFromLRUCache("LOAN_LISTVIEW_DATA", getCacheKey(loan_id, loanstatus));
				
				if (assetJSON != null) {
					loanJSON.put(loan_id.toString(), assetJSON);
				}else{
					loans.add(loan_id);
					loanResourcesCount.put(loan_id.toString(),resource_count);
				}
			}
			
			// Queries run only when at least one loan missed the cache.
			if (loans.size() != 0) {
				
			    DataObject loanDO = null;
				
				// Limits each loan to the 10 resources with the latest end time
				SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("LoanResources", "LOANRESOURCE2"));
		        
			    subQuery.addSelectColumn(Column.getColumn("LOANRESOURCE2", "LOANRESOURCEID"));
			    // The subquery is correlated to the outer LoanResources row by LOANID and sorted
			    // by ENDTIME descending before the range of 10 is applied.
			    subQuery.setCriteria(new Criteria(Column.getColumn("LOANRESOURCE2", "LOANID"), Column.getColumn("LoanResources", "LOANID"), QueryConstants.EQUAL));
			    subQuery.setRange(new Range(0, 10));
			    subQuery.addSortColumn(new SortColumn(Column.getColumn("LOANRESOURCE2", "ENDTIME"), false));
			    
			    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Loan"));
				sql.addJoin(new Join("Loan", "LoanResources", new String[]{"LOANID"}, new String[]{"LOANID"}, Join.LEFT_JOIN));
		        sql.addJoin(new Join("LoanResources", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
		        
			    // Unreturned resources are listed by default; a loanStatus of "3" lists returned
			    // ones instead.
			    Criteria cri = new Criteria(Column.getColumn("LoanResources", "ISRETURNED"), false, QueryConstants.EQUAL);
				
				if(loanstatus != null && loanstatus.equals("3")){
					cri = new Criteria(Column.getColumn("LoanResources", "ISRETURNED"), true, QueryConstants.EQUAL);
				}
				
				cri = cri.and(new Criteria(Column.getColumn("LoanResources", "LOANRESOURCEID"), new DerivedColumn("LoanResources", subQuery), QueryConstants.IN));
				// Restricts the query to the loans that missed the cache.
				cri = cri.and(new Criteria(Column.getColumn("Loan", "LOANID"), loans.toArray(), QueryConstants.IN));
				
		        sql.setCriteria(cri);
		        sql.addSelectColumn(Column.getColumn("Loan","LOANID"));
			    sql.addSelectColumn(Column.getColumn("Loan","EXTENDEDTO"));
		        sql.addSelectColumn(Column.getColumn("LoanResources", "LOANRESOURCEID"));
		        sql.addSelectColumn(Column.getColumn("LoanResources", "RESOURCEID")); 
		        sql.addSelectColumn(Column.getColumn("LoanResources", "LOANID")); 
		        sql.addSelectColumn(Column.getColumn("LoanResources", "ENDTIME"));
		        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		        
		        loanDO = DataAccessUtil.getInstance().get(sql);
		        
		        HashMap<String ,String> exceededAssetCount = new HashMap<String ,String>();
		        
		        // Counts, per loan, the unreturned resources whose end time differs from the loan's
		        SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Loan"));
		        sql1.addJoin(new Join("Loan", "LoanResources", new String[]{"LOANID"}, new String[]{"LOANID"}, Join.LEFT_JOIN));
		        sql1.addSelectColumn(Column.getColumn("Loan","LOANID"));
		        sql1.addSelectColumn(Column.getColumn("LoanResources", "LOANRESOURCEID").count());
		        // Only unreturned resources whose ENDTIME differs from the loan's EXTENDEDTO are
		        // counted, grouped per loan.
		        Criteria c = new Criteria(Column.getColumn("Loan", "EXTENDEDTO"), Column.getColumn("LoanResources", "ENDTIME"),QueryConstants.NOT_EQUAL);
		        c = c.and(new Criteria(Column.getColumn("Loan", "LOANID"), loans.toArray(), QueryConstants.IN));
		        c = c.and(new Criteria(Column.getColumn("LoanResources", "ISRETURNED"), false,QueryConstants.EQUAL));
		        sql1.setCriteria(c);
		        
		        sql1.addGroupByColumn(Column.getColumn("Loan", "LOANID"));
		        sql1.setRange(new Range(1,100));
		        
		        
		        CVTableModel cvModel1 = AssetSelectQueryUtil.getInstance().getCVModel(sql1);
		        
		        int rowCount2 = cvModel1.getRowCount();
		        for (int i=0; i < rowCount2; i++) {
		         HashMap Row1 =  cvModel1.getRow(i);
		    		// Rows of this model are keyed by the Column objects used in the select, so
		    		// the same column expressions retrieve the loan id and its count.
		    		exceededAssetCount.put(Row1.get(com.adventnet.ds.query.Column.getColumn("Loan","LOANID")).toString(), Row1.get(com.adventnet.ds.query.Column.getColumn("LoanResources", "LOANRESOURCEID").count()).toString());
		       }
		       
			        
		        if(loanDO.containsTable("Loan")){
		        	
		        	Iterator itr = loanDO.getRows("Loan");
		        	
		        	while(itr.hasNext()){
		        		
		        		// Per-loan accumulators: the count and tooltip lines for resources with a
		        		// differing end time, plus the JSON array and the comma-joined list of
		        		// names.
		        		int exceededByAssets = 0;
		        		String title = "";
		        		JSONArray loanedAssets = new JSONArray();
		        		String assetNames = "";
		        		
		        		Row row = (Row) itr.next();
		        		Long loanId = row.getLong("LOANID");
		        		Long loan_end_time = row.getLong("EXTENDEDTO");
		        		
		        		if(loanDO.containsTable("LoanResources")){
		        			
		        			// Takes from the combined result only the resource rows that belong to
		        			// this loan.
		        			Iterator itr1 = loanDO.getRows("LoanResources",new Criteria(Column.getColumn("LoanResources", "LOANID"), loanId,QueryConstants.EQUAL));
		        			
		        			while(itr1.hasNext()){
		        				
		        				Row r = (Row) itr1.next();
		        				Long resourceId = r.getLong("RESOURCEID");
		        				Long resource_end_time = r.getLong("ENDTIME");
		        				// Looks up the resource row with the matching RESOURCEID to get
		        				// its name.
		        				DataObject resourceDO = loanDO.getDataObject("Resources",new Criteria(Column.getColumn("Resources", "RESOURCEID"),resourceId,QueryConstants.EQUAL));
		        				
		        				if(resourceDO.containsTable("Resources")){
		        					
		        					Row resource_row = resourceDO.getFirstRow("Resources");
		        					String assetName = resource_row.getString("RESOURCENAME");
		        					loanedAssets.put(assetName);
		        					
		    						if(assetNames != ""){
		    							assetNames += ", "+assetName;
		    						}else{
		    							assetNames = assetName;
		    						}
		        					
		        					
		        					// Resources that end with the loan get no tooltip line. A past
		        					// end shows expired with the day count, or "today" when it is
		        					// 0. A future end later than the loan's shows the extend-to
		        					// text. A future end earlier than the loan's leaves dueIn
		        					// empty.
		        					if(loan_end_time.longValue() != resource_end_time.longValue()){
		        						String dueIn = "";
		        						if(resource_end_time < today){
		        							Date currentDate = new Date(today);
		        							Date resourceEndDate = new Date(resource_end_time);
		        							
		        							int daysDiff = AssetUtil.getInstance().printDiff(resourceEndDate,currentDate,(String)null,(TimeZone)null);
		        							
		        							if(daysDiff == 0){
		        								dueIn = "<span class=\"redtext\">"+bnd.getString("sdp.asset.loan.status.expired")+"</span>"+" ("+bnd.getString("sdp.asset.loan.expire.today")+")";
		        							}
		        							else{
		        								dueIn = "<span class=\"redtext\">"+bnd.getString("sdp.asset.loan.status.expired")+"</span>"+ " ("+daysDiff+" "+bnd.getString("sdp.contract.addNew.day")+")";
		        							}
		        						}
		        						else if(loan_end_time < resource_end_time){
		        							dueIn = bnd.getString("sdp.asset.loan.extendTo.text").replace("{0}", (new Date(resource_end_time)).toString());
		        						}
		        						
		        						if(dueIn != ""){
		        							// At most three resources are written into the
		        							// tooltip, but every resource with a line is counted.
		        							if(exceededByAssets < 3){
		        								title += "<li><div>"+IAMEncoder.encodeHTML(assetName)+"</div><div>"+dueIn;
		        								title += "</div></li>";
		        							}
		        							exceededByAssets++;
		        						}
		        						
		        					}
		        				}
		        			} 
		        			
		        			// With more than three, the last closing tag is cut so the "... and N
		        			// others" text joins the third entry; N is the grouped count minus 3,
		        			// or the local count when the loan has no grouped count, so 7 gives
		        			// "and 4 others".
		        			if(exceededByAssets > 3){
		        				int index = title.lastIndexOf("</div></li>");
		        				Long exceededByAssetCount = exceededAssetCount.get(loanId.toString()) != null ? Long.parseLong(exceededAssetCount.get(loanId.toString())) : (long) exceededByAssets;
		        				title = title.substring(0, index);
		        				title += "... "+bnd.getString("sdp.admin.common.and")+" "+(exceededByAssetCount - 3)+" "+bnd.getString("sdp.inventory.assethome.others");
		        				title += "</div></li>";
		        			}
		        			
		        			if(loanedAssets.length() >0){
		        				
		        				String trimmed_value = assetNames;
		        				
		        				// The tooltip list comes from at most 10 resources, so a loan with
		        				// 14 resources gets "... and 4 others" appended to it.
		        				if(loanResourcesCount.get(loanId.toString()) != null && Long.parseLong(loanResourcesCount.get(loanId.toString())) > 10){
		        					trimmed_value = assetNames + "... "+bnd.getString("sdp.admin.common.and")+" "+(Long.parseLong(loanResourcesCount.get(loanId.toString()))-10)+" "+bnd.getString("sdp.inventory.assethome.others");
		        				}
		        				
		        				// The tooltip lists every fetched name, while the cell text below
		        				// is cut to 30 characters.
		        				String tooltip = "<div class=\"linkhoverdiv toolTipDetails\"><ul>"+IAMEncoder.encodeHTML(trimmed_value)+"</ul></div>";
		        				
					            if(assetNames.length()>30){
					        			assetNames = assetNames.substring(0,30)+" ...";
					        			assetNames="<span rel='uitip' mode_ellipsis=true title='"+IAMEncoder.encodeHTMLAttribute(tooltip)+"'>"+IAMEncoder.encodeHTML(assetNames)+"</span>";
					        		}
					        		else{
					        			assetNames="<span>"+IAMEncoder.encodeHTML(assetNames)+"</span>";
					        		}
		        			}
		        		}
		        		
		        		
		        		// The title is wrapped only when at least one resource produced a line;
		        		// otherwise it stays empty.
		        		if(title != ""){
		        			title = "<div class=\"linkhoverdiv toolTipDetails\"><ul>"+title+"</ul></div>";
		        		}
		        		
		        		// The cache entry is registered against the three tables it was built
		        		// from.
		        		ArrayList tableNames = new ArrayList();
		        		tableNames.add("Loan");
		        		tableNames.add("LoanResources");
		        		tableNames.add("Resources");
		        		
		        		
		        		// The title is attribute-encoded because renderCell places it inside a
		        		// title='...' attribute; the same object is cached under the
		        		// status-specific key and returned for this request.
		        		CacheUtil.addToLRUCache("LOAN_LISTVIEW_DATA", getCacheKey(loanId, loanstatus), new JSONObject().put("title",IAMEncoder.encodeHTMLAttribute(title)).put("assetnames", assetNames),tableNames);
		        		loanJSON.put(loanId.toString(), new JSONObject().put("title",IAMEncoder.encodeHTMLAttribute(title)).put("assetnames", assetNames));
		        	}
		        }
			}
			return loanJSON;
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * A loanStatus of "3" uses a "_3" suffixed string key, so loan 42 is stored under 42 or "42_3"
	 * and returned-resource summaries never overwrite unreturned ones.
	 */
	private static Object getCacheKey(Long loanId, String loanstatus){
		if("3".equals(loanstatus)){
			return loanId + "_3";
		}
		return loanId;
	}
}
