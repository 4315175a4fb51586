/*
 * Serves JSON to two admin screens and saves one of them. On GET, the `action` parameter selects
 * one of two outputs: a confirmation message for editing a product already used in purchase orders
 * or requests, or the field list of a notification type's template, merged with the asset UDF
 * fields. On POST, the user's shown and hidden field lists for a template are written back through
 * `AddValues`. That method updates selection and order, deletes hidden UDF rows and inserts newly
 * chosen UDF rows. `doGet` builds UDF keys as `udf_<API_NAME>_<COLUMNALIASESID>` and `AddValues`
 * parses them back, so both sides must keep that format. Both sides also add the same helpdesk
 * suffix to the UDF table names.
 */
package com.calvodex.servicedesk.admin.apiServlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminApiServlet extends HttpServlet{
	
	 private static Logger logger = Logger.getLogger(AdminApiServlet.class.getName());
	public AdminApiServlet() {
		super();
	}

	/**
	 * Dispatches on `action`, a request parameter that must be present. Without it,
	 * `action.equals` throws inside the try, the catch only prints the stack trace, and the
	 * response gets its headers but no body. The two action checks are separate `if`s, but a value
	 * can match only one of them. An unknown action prints `{}`.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		 try {
			 
			 // Turns stored display-name keys into text for the current user; it is also passed on
			 // to nothing else here.
			 SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	    	 
	    	 JSONObject outResponseJSON = new JSONObject();
	    	 JSONArray ss=new JSONArray();
	    	 
	         response.setContentType("application/json");
	         response.setCharacterEncoding("UTF-8");
	         // Makes browsers treat the JSON as a download named `adminApiResponse.json` rather
	         // than render it.
	         response.setHeader("Content-disposition", "attachment; filename=adminApiResponse.json");
	        
	         PrintWriter pout = response.getWriter();
	         String action = request.getParameter("action");
	         
	         if(action.equals("get_product_po_pr_associations")){
	        	 // `Long.valueOf` throws on a missing or non-numeric id or type id, and the outer
	        	 // catch then swallows the error with no body written.
	        	 Long productId = Long.valueOf(request.getParameter("id"));
	        	 String oldProductName = request.getParameter("old_product_name");
	        	 Long oldProductTypeId = Long.valueOf(request.getParameter("old_producttype_id"));
	        	 String newProductName = request.getParameter("new_product_name");
	        	 Long newProductTypeId = Long.valueOf(request.getParameter("new_producttype_id"));
	        	 String newPart = request.getParameter("new_part");
	        	 String oldPart = request.getParameter("old_part");
	    	        	  
	    	     outResponseJSON = getEditProductPopUpContent(productId, oldProductName, oldProductTypeId, newProductName, newProductTypeId, newPart, oldPart);
	        }
			if(action.equals("notification_fields")){
	        	 String notifyType = request.getParameter("notifType");
	        	 DataObject dObject = null;
	        	 
	        	 // Booking and asset pickup/return notification types skip the UDF lookup, so
	        	 // `dObject` stays null for them and no UDF entries are appended.
	        	 boolean includeUDFFields = true;
	        	 ArrayList<String> excludeList = new ArrayList<>();
	        	 excludeList.add("New_Booking_Notification");
	       		 excludeList.add("ReturnAssetNotification");
	       		 excludeList.add("Reschedule_Booking_Notification");
	       		 excludeList.add("Notify_Ready_For_Pickup_Asset");
	       		 excludeList.add("Cancel_Booking_Notification");
	       		 excludeList.add("Booking_Allocate_Notification");
	       		 if(notifyType != null && excludeList.contains(notifyType))
	       		 {
	       			 includeUDFFields = false;
	       		 }
	        	 
	        	 
	        	 if(includeUDFFields)
	       		 {
		        	//We have to find the UDF's in all the helpdesk.So we have to append the helpdeskId to the AssetAdditionalFields table for multi helpdesk account
		        	Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		        	// For a helpdesk other than the default, every UDF table name gets `_<helpdesk
		        	// id>` appended. For helpdesk 5, `AssetAdditionalFields_001` becomes
		        	// `AssetAdditionalFields_001_5`.
		        	Long defaultHelpDeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
		        	SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		        	String[] tables = {"AssetAdditionalFields", "AssetAdditionalFields_001", "AssetAdditionalFields_002", "AssetAdditionalFields_003", "AssetAdditionalFields_004", "AssetAdditionalFields_005", "AssetAdditionalFields_006"};
		        	if(!currentHelpDeskId.equals(defaultHelpDeskId))
		        	{
		        		for(int i=0; i<tables.length; i++)
		        		{
		        			tables[i] = tables[i].concat("_"+currentHelpDeskId);
		        		}
		        	}
		        	Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tables, QueryConstants.IN);
		        	// The NOT_IN clause leaves out `Multi Line` fields, so only single-line UDFs
		        	// can be offered or matched later.
		        	query.setCriteria(udfCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), new String[]{"Multi Line"}, QueryConstants.NOT_IN)));
		        	query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
		        	query.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
		        	query.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
		        	// Ascending alias-name order decides the order in which the not-yet-used UDFs
		        	// are appended to the response below.
		        	query.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", "ALIASNAME"),true));
		         	dObject = DataAccessUtil.getInstance().get(query);
		        	 
		        	 if(dObject == null )
		        	 {
		        		 // The exception is caught by this method's own catch, so the client
		        		 // receives no body rather than an error JSON.
		        		 throw new SDPAPIException(4004); 
		        	 }
	       		 }
	        	 
	        	
	        	 // Inner joins from template fields through the template to its content keep only
	        	 // the fields of templates whose content has the requested NOTIFICATIONTYPE.
	        	 SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationTemplateFields"));
	        	 sql.addJoin(new Join("NotificationTemplateFields", "NotificationTemplate", new String [] {"TEMPLATEID"}, new String[] {"TEMPLATEID"}, Join.INNER_JOIN));
	             sql.addJoin(new Join("NotificationTemplate", "NotificationContent", new String [] {"NOTIFICATIONCONTENTID"}, new String[] {"NOTIFICATIONCONTENTID"}, Join.INNER_JOIN));
	             
	             sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "NOTIFICATIONTEMPLATEFIELDID"));
	             sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "COLUMNNAME"));
	             sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "FIELDNAME"));
	             sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"));
	             sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "DISPLAYNAME"));
	             sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "ISSELECTED"));
	             sql.addSelectColumn(Column.getColumn("NotificationTemplate", "VARIABLENAME"));
	             sql.addSelectColumn(Column.getColumn("NotificationTemplate", "TEMPLATEID"));
	             
	             Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifyType, QueryConstants.EQUAL);     
	             
	             // Fields come out in their saved ORDER_BY sequence, with the row id breaking ties
	             // so equal orders stay stable.
	             sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"), true));
	             sql.addSortColumn(new SortColumn(Column.getColumn("NotificationTemplateFields", "NOTIFICATIONTEMPLATEFIELDID"), true));
	             sql.setCriteria(cri);
	             DataObject dob = DataAccessUtil.getInstance().get(sql);
	             
		         // When the type has no template fields, none of the response keys are set and the
		         // client receives `{}`.
		         if(dob.containsTable("NotificationTemplateFields")) {
			    	 Iterator itr = dob.getRows("NotificationTemplateFields");
			    	 while(itr.hasNext())
			    	 {
				    	 JSONObject data=new JSONObject();
				    	 Row row = (Row)itr.next();
				    	 String column = (String) row.get("COLUMNNAME");
				    	 String field = (String) row.get("FIELDNAME");
			    		 String displayName="";
			    		 // UDF columns keep their stored DISPLAYNAME as-is and get a client key
			    		 // built from the ColumnAliases row whose API_NAME equals FIELDNAME.
			    		 // FIELDNAME `cost_center` with alias id 301 becomes
			    		 // `udf_cost_center_301`. Other columns treat DISPLAYNAME as a
			    		 // resource-bundle key.
			    		 if(column.startsWith("UDF_"))
			    		 {
			    			 displayName = (String) row.get("DISPLAYNAME");
			    			 Long fieldId = dObject.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), field, QueryConstants.EQUAL)).getLong("COLUMNALIASESID");
			    			 field = "udf_"+field+"_"+fieldId;
			    		 }
			    		 else
			    		 {
			    			 displayName=bnd.getString((String) row.get("DISPLAYNAME"));
			    		 }
				        data.put("display_name",displayName);
				        data.put("field",field);
				        // A null ISSELECTED counts as unselected. The value is sent as the string
				        // `"true"` or `"false"`, not as a JSON boolean.
				        if(row.get("ISSELECTED")!=null && ((boolean)row.get("ISSELECTED"))) {
					        data.put("is_selected","true");
				        }else {
					        data.put("is_selected","false");
				        }
				        ss.put(data);
			    	 }
			    	 //Add the UDF fields that are not yet part of the template as unselected
			    	 if(includeUDFFields)
		        	 {
			    	       // Every single-line UDF whose API_NAME matches no FIELDNAME in the
			    	       // template is added after the template's own fields with `is_selected`
			    	       // `"false"`. This is how UDFs deleted by `AddValues` reappear as hidden
			    	       // choices.
			    	       if(dObject.containsTable("ColumnAliases"))
			    	       {
			    	    	   Iterator udfItr = dObject.getRows("ColumnAliases");
					    	   while(udfItr.hasNext())
					    	   {
					    		   JSONObject data=new JSONObject();
					    		   Row row = (Row)udfItr.next();
					    		   Long id = row.getLong("COLUMNALIASESID");
					    		   String field_key = "udf_"+row.getString("API_NAME")+"_"+id;
					    		   Row checkRow = dob.getRow("NotificationTemplateFields", new Criteria(Column.getColumn("NotificationTemplateFields", "FIELDNAME"), row.getString("API_NAME"), QueryConstants.EQUAL));
					    		   if(checkRow == null){
						    		   data.put("field",field_key);
						    		   data.put("display_name",row.getString("ALIASNAME"));
						    	       data.put("is_selected","false");
						    	       ss.put(data);
					    		   }
					    	   }
			    	       }
		        	 }
			    	 if(dob.containsTable("NotificationTemplate")) {
			    		 // The template's VARIABLENAME is read from the first template row
			    		 // returned.
			    		 Row row = dob.getFirstRow("NotificationTemplate");
			    		 outResponseJSON.put("variable", row.getString("VARIABLENAME"));
			    	 }
	    	        outResponseJSON.put("notification_type",notifyType);
			        outResponseJSON.put("response_data",ss);
	        	 	}
	         }
	         pout.print(outResponseJSON);
	         pout.close();
		 }catch(Exception e) {
			 e.printStackTrace();
		 }
		 
		
	}
 
	/**
	 * The writer and response object are created before the try so that the catch can still answer
	 * with `status` `"failed"`. Every recognised request ends with either success or failed.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
		 response.setContentType("application/json");
         response.setCharacterEncoding("UTF-8");
         response.setHeader("Content-disposition", "attachment; filename=getSelectedNotificationFields.json");
         
         PrintWriter pout = response.getWriter();
         JSONObject outResponseJSON = new JSONObject();
         try {
        	 SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
	        String action = request.getParameter("action");
	        if(action.equals("get_selected_notification_fields")){
	        	 String notifyType = request.getParameter("notifType");
	        	 String selectedList = request.getParameter("showList");
	        	 String unSelectedList = request.getParameter("hideList");
	        	 // `hideList` is a JSON array of field keys. Hiding `name` is refused with a
	        	 // localized message before anything is saved, so the asset name always stays
	        	 // visible.
	        	 if(unSelectedList != null && !unSelectedList.equalsIgnoreCase("")) {
					JSONArray unSelectedJson = new JSONArray(unSelectedList);
					List<String> unSelectedItems = new ArrayList<>();
					for(int i = 0; i < unSelectedJson.length(); i++) {
						unSelectedItems.add(unSelectedJson.getString(i));
					}
			     	if(unSelectedItems.contains("name")) {
			     		outResponseJSON.put("status","failed");
			     		outResponseJSON.put("message", bnd.getString("notification.column.chooser.disble.assetname"));
			     		pout.print(outResponseJSON);
				        pout.close();
				        return;
			     	}
	        	 }
	        	 // AddValues rethrows any failure, so the catch below returns status failed.
	        	 AddValues(notifyType, selectedList, unSelectedList);
			     
		         outResponseJSON.put("status","success");
		         pout.print(outResponseJSON);
		         pout.close();
	        }
        } catch(Exception e) {
        	outResponseJSON.put("status","failed");
	        pout.print(outResponseJSON);
	        pout.close();
        	e.printStackTrace();
        }
		
	}
	
	/**
	 * `showList` must be a JSON array of field keys in display order, and `hideList` may be null
	 * or empty. Existing rows are updated in the loaded DataObject. Selected UDFs with no row yet
	 * are collected in `addAdditionalFields` as key to order, then inserted as new rows.
	 */
	private void AddValues(String notifyType, String selectedList, String unSelectedList)
	{
		HashMap<String , Integer> addAdditionalFields = new HashMap<String, Integer>();
		try 
		{
			// The left joins still return the content row when the template has no field rows yet.
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
			Criteria cri = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifyType, QueryConstants.EQUAL);
			sql.addJoin(new Join("NotificationContent", "NotificationTemplate", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, Join.LEFT_JOIN));
			sql.addJoin(new Join("NotificationTemplate", "NotificationTemplateFields", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN));
			sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "NOTIFICATIONTEMPLATEFIELDID"));
			sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "TEMPLATEID"));
			sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "FIELDNAME"));
			sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "ISSELECTED"));
			sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "ORDER_BY"));
			sql.setCriteria(cri);

			DataObject dob = DataAccessUtil.getInstance().get(sql);
			// The template id is taken from the first existing field row and reused for every row
			// inserted below.
			Long templateid = dob.getRow("NotificationTemplateFields").getLong("TEMPLATEID");

			// One counter numbers all fields. Selected fields that match a row or are queued as
			// new UDFs take 1..n in list order, and hidden non-UDF fields continue after them. For
			// `["subject", "udf_cost_center_301"]`, where only `subject` has a row, `subject` gets
			// 1, the new UDF row gets 2, and the first hidden field gets 3.
			int order = 1;
			JSONArray selectedarray=new JSONArray(selectedList);
			for(int count=0;count<selectedarray.length();count++) {  
			   	String field=selectedarray.getString(count);
			   	String fieldToBeSearched = field;
			   	// UDF keys have the form udf_<api name>_<alias id>
			    if(fieldToBeSearched.startsWith("udf_"))
			    {
			    	// Strips `udf_` and then everything from the last underscore.
			    	// `udf_cost_center_301` gives `cost_center_301` and then `cost_center`, so
			    	// underscores inside the API name survive.
			    	fieldToBeSearched = fieldToBeSearched.substring(4);
			    	int lastUnderscoreIndex = fieldToBeSearched.lastIndexOf("_");
			    	fieldToBeSearched = fieldToBeSearched.substring(0, lastUnderscoreIndex); 
			    }
				Row row = dob.getRow("NotificationTemplateFields", new Criteria(Column.getColumn("NotificationTemplateFields", "FIELDNAME"), fieldToBeSearched, QueryConstants.EQUAL));
				if(row != null){
						row.set("ISSELECTED", true);
						row.set("ORDER_BY", order);
						dob.updateRow(row);
						order++;
				}
				else if(field.startsWith("udf_") && !field.startsWith("udf_mline") && !field.startsWith("udf_multi"))
				   addAdditionalFields.put(field, order++);
			}

			if(unSelectedList !=null && !unSelectedList.isEmpty()){
					JSONArray unSelectedarray=new JSONArray(unSelectedList);
					for(int count=0;count<unSelectedarray.length();count++) {  
				    	String field=unSelectedarray.getString(count);
				    	// A hidden UDF row is deleted rather than marked unselected. `doGet` then
				    	// lists it again as an unselected UDF because no template row matches it.
				    	if(field.startsWith("udf_")) {
		   			    	field = field.substring(4);
		   			    	int lastUnderscoreIndex = field.lastIndexOf("_");
		   			    	field = field.substring(0, lastUnderscoreIndex);
		   					Row row = dob.getRow("NotificationTemplateFields", new Criteria(Column.getColumn("NotificationTemplateFields", "FIELDNAME"), field, QueryConstants.EQUAL));
		   					if(row != null)
		   					   ResourcesUtil.getInstance().delete(row);
			    		}
				    	else{
							Row row = dob.getRow("NotificationTemplateFields", new Criteria(Column.getColumn("NotificationTemplateFields", "FIELDNAME"), field, QueryConstants.EQUAL));
							// A hidden standard field keeps its row, is marked unselected and
							// takes the next order number after the selected fields.
							if(row != null) {
							   row.set("ISSELECTED", false);
							   row.set("ORDER_BY", order);
							   dob.updateRow(row);
							   order++;
							}
				    	}
				    }
					// Writes every row change made to `dob` by both loops in a single update.
					ResourcesUtil.getInstance().update(dob);
		     }
			if(!addAdditionalFields.isEmpty())
			{
				Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
				Long defaultHelpDeskId = MDHSettings.getInstance().getDefaultHelpdeskId();

				String[] tables = new String[]{"AssetAdditionalFields","AssetAdditionalFields_001","AssetAdditionalFields_002","AssetAdditionalFields_003","AssetAdditionalFields_004","AssetAdditionalFields_005","AssetAdditionalFields_006"};
				// This must match the suffix rule in `doGet`, or the alias ids sent to the client
				// would not be found here.
				if(!currentHelpDeskId.equals(defaultHelpDeskId))
				{
					for(int i=0;i<tables.length;i++)
					{
						tables[i]=tables[i].concat("_"+currentHelpDeskId);
					}
				}
							
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
				query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tables, QueryConstants.IN));
				query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), new String[]{"Multi Line"}, QueryConstants.NOT_IN));
				query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
				query.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
				query.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
				query.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
				query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
								
				DataObject dobject = DataAccessUtil.getInstance().get(query);
				
				DataObject newDob = ResourcesUtil.getInstance().constructDataObject();
				for (String field : addAdditionalFields.keySet()) {
					// The alias id is the text after the last underscore, so `udf_cost_center_301`
					// gives 301. That id selects the ColumnAliases row supplying the name, label,
					// table and column.
					Long id = Long.parseLong(field.substring(field.lastIndexOf("_") + 1));

					Row row = dobject.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), id, QueryConstants.EQUAL));
					
					Row newRow = new Row("NotificationTemplateFields");
					if(templateid != null)
					{
					   newRow.set("TEMPLATEID",templateid);
					}
					newRow.set("FIELDNAME",row.getString("API_NAME"));
					newRow.set("DISPLAYNAME",row.getString("ALIASNAME"));
					newRow.set("TABLENAME",row.getString("TABLENAME"));
					newRow.set("COLUMNNAME",row.getString("COLUMNNAME"));
					// New UDF rows start selected and flagged as non-date columns, at the position
					// recorded for them in the shown list.
					newRow.set("ISSELECTED",true);
					newRow.set("ISDATECOLUMN",false);
					newRow.set("ORDER_BY",addAdditionalFields.get(field));
					newDob.addRow(newRow);
				}
				ResourcesUtil.getInstance().add(newDob);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Wraps the checked exception so that `doPost`'s catch reports the failure.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds a list of the product attributes being changed, picks a message key by whether the
	 * product is used in purchase orders, purchase requests or both, and fills the key's single
	 * placeholder with that list. The result always carries the product id; `message` is added
	 * only when the product is used somewhere and at least one attribute changed.
	 */
	private JSONObject getEditProductPopUpContent(Long productId, String oldProductName, Long oldProductTypeId, String newProductName, Long newProductTypeId, String newPart, String oldPart) throws Exception
	{
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		JSONObject outResponseJSON = new JSONObject();
		Object[] params = new Object[1];
		String param = "";
		String message = null;
		String[] productIds = { productId.toString() };
		// Both part values must be present for the part number to count as changed. The first
		// label added gets a leading space and later ones a comma, so changing the name and type
		// yields ` <name label>, <type label>`.
		if(newPart != null && oldPart != null & !newPart.equals(oldPart))
		{
			String partNo = bnd.getString("sdp.purchase.newpo.addproduct.partno");
			if (param.length() > 0) {
				param = param.concat(", "+partNo);
			}
			else {
				param = param.concat(" "+partNo);
			}	
		}
		if(!newProductName.equals(oldProductName))
		{
			String product = bnd.getString("sdp.admin.productvendor.productname");
			if (param.length() > 0) {
				param = param.concat(", "+product);
			}
			else {
				param = param.concat(" "+product);
			}	
		}
		// Compares the primitive values, so two equal ids in different `Long` objects count as
		// unchanged.
		if(newProductTypeId.longValue() != oldProductTypeId.longValue())
		{
			String productType = bnd.getString("sdp.admin.leftpanel.assetmgmt.producttype");
			if (param.length() > 0) {
				param = param.concat(", "+productType);
			}
			else {
				param = param.concat(" "+productType);
			}	
		}
		
		// The PO and PR check comes first, so a product used in both gets the combined message.
		// Otherwise the single-use message is chosen, and an unused product gets no message.
		if (POUtil.getInstance().isProductUsedInPO(productIds) && POUtil.getInstance().isProductUsedInPR(productIds)) {
			message = "ae.product.edit.confirm.popr.pnpt.message";
		}
		else if (POUtil.getInstance().isProductUsedInPO(productIds)) {
			message = "ae.product.edit.confirm.po.pnpt.message";
		}
		else if (POUtil.getInstance().isProductUsedInPR(productIds)) {
			message = "ae.product.edit.confirm.pr.pnpt.message";
		}
		outResponseJSON.put("product", new JSONObject().put("id", productId));
		if (message != null && param.length() > 0)
		{
			params[0] = param;
			// The key is replaced by its localized text with the attribute list as its only
			// argument.
			message = bnd.getString(message, params);
			outResponseJSON.put("message", message);
		}
		return outResponseJSON;
	}
}
