/*
 * Adds, edits, deletes and looks up software type and software category records, writing a system
 * log entry and, for successful writes, an admin audit history record. Add methods build a new row
 * in a fresh DataObject, persist it and return the generated id as a string. Update and delete
 * methods first fetch a before-snapshot through getSwTypeDetails or getSWCategoryDetails, so the
 * audit record can compare old and new state; that fetch has to happen before the row is changed
 * or removed. Exceptions raised inside each try are caught and reported as a returned string, such
 * as "Error : ..." or the exception message, and lookups return null when nothing matches or a
 * query fails.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class SoftwareInfoUtil {
	
	/**
	 * Returns the new SOFTWARETYPEID as text, for example "301", read from the first SoftwareType
	 * row of the persisted DataObject, or an "Error : ..." string when adding fails or no row
	 * comes back.
	 */
	public String addSWType(Long createdBy,String swtype,String swtypedesc, boolean isComplianceCalculation) throws Exception
	{
		try {
			
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			StringBuffer swtypeBuf = new StringBuffer();

			Row typeRow = new Row("SoftwareType");
			typeRow.set("CREATEDBY",createdBy);
			typeRow.set("SOFTWARETYPE",swtype);
			typeRow.set("DESCRIPTION",swtypedesc);
			typeRow.set("ENABLESOFTWARECOMPLIANCE", isComplianceCalculation);
			dObj.addRow(typeRow);
			
			// With swtype "Freeware" and description "Free", the log text becomes Software Type:
			// "Freeware", Description: "Free".
			swtypeBuf.append("Software Type: " + "\"" + swtype + "\", ");
			swtypeBuf.append("Description: " + "\"" + swtypedesc + "\"");
			
			// This entry is written before the row is persisted, so a failed add leaves both this
			// entry and the error entry from the catch block.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SW Type", swtypeBuf.toString(), "", 2, 1);
			
			// The id is read from the DataObject that add returns, which is why dObj is reassigned
			// here.
			dObj=ResourcesUtil.getInstance().add(dObj);
			
			if(dObj.containsTable("SoftwareType")) {
				Iterator<Row> typeRows = dObj.getRows("SoftwareType");
				if(typeRows.hasNext()){
					typeRow = typeRows.next();
					Long entityId = typeRow.getLong("SOFTWARETYPEID");
					HashMap<String, Object> paraMap = new HashMap<String, Object>();
					paraMap.put("module", "software_type");
					paraMap.put("operation", "add");
					paraMap.put("entityId",entityId);
					// An add is audited with the persisted state as the new value and null as the
					// old value.
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(dObj, (DataObject)null, paraMap);
					return (typeRow.get("SOFTWARETYPEID")).toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SW Type", "Error while adding SW Type", e.toString(), 1, 1);
			return "Error : " + e.getMessage();
		} 
		// Reached only when the persisted DataObject holds no SoftwareType row.
		return "Error : Unable to Software Type " + swtype;
	}

	/**
	 * Follows the same steps as addSWType for the SoftwareCategory table, without a compliance
	 * flag, and returns the new SOFTWARECATEGORYID as text.
	 */
	public String addSWCategory(Long createdBy,String swcategory,String swcategorydesc) throws Exception
	{
		try {
			DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
			StringBuffer swcatBuf = new StringBuffer();

			Row categoryRow = new Row("SoftwareCategory");
			categoryRow.set("CREATEDBY",createdBy);
			categoryRow.set("SOFTWARECATEGORY",swcategory);
			categoryRow.set("DESCRIPTION",swcategorydesc);
			dObj.addRow(categoryRow);
			
			swcatBuf.append("Category: " + "\"" + swcategory + "\", ");
			swcatBuf.append("Description: " + "\"" + swcategorydesc + "\"");
				
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SW Category", swcatBuf.toString(), "", 2, 1);
			
			dObj=ResourcesUtil.getInstance().add(dObj);
			
			if(dObj.containsTable("SoftwareCategory")) {
				Iterator<Row> categoryRows = dObj.getRows("SoftwareCategory");
				if(categoryRows.hasNext()){
					categoryRow = categoryRows.next();
					
					HashMap<String, Object> paraMap = new HashMap<String, Object>();
					paraMap.put("module", "software_category");
					paraMap.put("operation", "add");
					Long entityId = categoryRow.getLong("SOFTWARECATEGORYID");
					paraMap.put("entityId", entityId);
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(dObj, (DataObject)null, paraMap);
					return (categoryRow.get("SOFTWARECATEGORYID")).toString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SW Category", "Error while adding SW Category", e.toString(), 1, 1);
			return "Error : " + e.getMessage();
		} 
		return "Error : Unable to Software Type " + swcategory;
	}



	/**
	 * Returns an iterator over SoftwareType rows sorted by name ascending, limited to one id when
	 * swtypeid is non-null; it returns null when no row matches or the query throws, so callers
	 * must check for null.
	 */
	public Iterator getAllSWTypeDetails(String swtypeid)
	{
		try
		{
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("SoftwareType"));
			sql.addSelectColumn(Column.getColumn("SoftwareType","*"));
			if(swtypeid != null)
			{
				Criteria c = new Criteria(Column.getColumn("SoftwareType","SOFTWARETYPEID"),swtypeid,QueryConstants.EQUAL);
				sql.setCriteria(c);
			}
			sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareType","SOFTWARETYPE"),true));
			DataObject userDO = DataAccessUtil.getInstance().get(sql);
			if(!userDO.containsTable("SoftwareType"))
			{
				return null;
			}
			return userDO.getRows("SoftwareType");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns "success", or the exception message if anything in the try fails.
	 */
	public String deleteSWType(String swtypeid) throws Exception
	{
		String message = "success";
		try
		{
			Criteria c = new Criteria(Column.getColumn("SoftwareType","SOFTWARETYPEID"),swtypeid,QueryConstants.EQUAL);
			// The snapshot is taken before the delete so the audit record still holds the removed
			// row; if no row matches, it is null.
			DataObject dObj = getSwTypeDetails(swtypeid);
			HashMap<String, Object> paraMap = new HashMap<String, Object>();
			paraMap.put("module", "software_type");
			paraMap.put("operation", "delete");
			paraMap.put("entityId", swtypeid);
			// Removes every SoftwareType row matching the id criteria.
			ResourcesUtil.getInstance().delete(c);
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((DataObject)null, dObj, paraMap);

			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SW Type", "Id: " + "\"" + swtypeid + "\"" + " deleted.", "", 2, 3);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SW Type", "Error while deleting SW Type", e.toString(), 1, 3);
			message = e.getMessage();
		}
		return message;
	}

	/**
	 * Follows the same snapshot, delete, audit and log order as deleteSWType, on the
	 * SoftwareCategory table.
	 */
	public String deleteSWCategory(String swcategoryid) throws Exception
	{
		String message = "success";
		try
		{
			Criteria c = new Criteria(Column.getColumn("SoftwareCategory","SOFTWARECATEGORYID"),swcategoryid,QueryConstants.EQUAL);
			DataObject dObj = getSWCategoryDetails(swcategoryid);
			HashMap<String, Object> paraMap = new HashMap<String, Object>();
			paraMap.put("module", "software_category");
			paraMap.put("operation", "delete");
			paraMap.put("entityId", swcategoryid);
			ResourcesUtil.getInstance().delete(c);
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((DataObject)null, dObj, paraMap);

			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SW Category", "Id: " + "\"" + swcategoryid + "\"" + " deleted.", "", 2, 3);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SW Category", "Error while deleting SW Category", e.toString(), 1, 3);
			message = e.getMessage();
		}
		return message;
	}

	/**
	 * Returns "success" even when no category has the given id, since in that case nothing is
	 * changed, logged or audited. The audit record is written on each matched update, whether or
	 * not the values differ.
	 */
	public String updateSWCategory(String swcategoryid,String swcategory,String swcategorydesc) throws Exception
	{
		StringBuffer swcatBuf = new StringBuffer();
		try
		{
			Criteria c = new Criteria(Column.getColumn("SoftwareCategory","SOFTWARECATEGORYID"),swcategoryid,QueryConstants.EQUAL);
			DataObject dObj=DataAccessUtil.getInstance().get("SoftwareCategory",c);
			if(dObj.containsTable("SoftwareCategory"))
			{
				Row categoryRow = dObj.getRow("SoftwareCategory");
				// A separate fetch made before the set calls, so it keeps the pre-edit values for
				// the audit comparison.
				DataObject dObjOld = getSWCategoryDetails(swcategoryid);

				categoryRow.set("SOFTWARECATEGORY",swcategory);
				categoryRow.set("DESCRIPTION",swcategorydesc);
				dObj.updateRow(categoryRow);
				ResourcesUtil.getInstance().update(dObj);
				
				swcatBuf.append("Category: " + "\"" + swcategory + "\", ");
				swcatBuf.append("Description: " + "\"" + swcategorydesc + "\"");
					
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SW Category", swcatBuf.toString(), "", 2, 2);

				HashMap<String, Object> paraMap = new HashMap<String, Object>();
				paraMap.put("module", "software_category");
				paraMap.put("operation", "edit");
				paraMap.put("entityId",swcategoryid);
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(dObj, dObjOld, paraMap);
			}
			return "success";
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SW Category", "Error while updating SW Category", e.toString(), 1, 2);
			return "Error : " + e.getMessage();
		}
	}

	/**
	 * Only the description is always updated. The name changes only when CREATEDBY is not -1, and
	 * the compliance flag only when the stored name is not "Managed". As in updateSWCategory, a
	 * missing id still yields "success".
	 */
	public String updateSWType(String swtypeid,String swtype,String swtypedesc, boolean isComplianceCalculation) throws Exception
	{
		StringBuffer swtypeBuf = new StringBuffer();
		try
		{
			Criteria c = new Criteria(Column.getColumn("SoftwareType","SOFTWARETYPEID"),swtypeid,QueryConstants.EQUAL);
			DataObject dObj=DataAccessUtil.getInstance().get("SoftwareType",c);
			if(dObj.containsTable("SoftwareType"))
			{
				Row typeRow = dObj.getRow("SoftwareType");
				DataObject dObjOld = getSwTypeDetails(swtypeid);
				
				// The comparison with -1 unboxes createdBy, so a null CREATEDBY throws and the
				// method returns an "Error : ..." string.
				Long createdBy =  (Long)typeRow.get("CREATEDBY");
				String swTypeName = (String)typeRow.get("SOFTWARETYPE");
				// the name of a type created by the system (-1) stays fixed
				if(createdBy != -1)
				{
					typeRow.set("SOFTWARETYPE",swtype);
				}
				// swTypeName was read before any rename, so the check uses the stored name. A type
				// stored as "Managed" keeps its flag even when isComplianceCalculation is false.
				if(!"Managed".equals(swTypeName)) {
				typeRow.set("ENABLESOFTWARECOMPLIANCE", isComplianceCalculation);
				}
				typeRow.set("DESCRIPTION",swtypedesc);
				dObj.updateRow(typeRow);
				ResourcesUtil.getInstance().update(dObj);
				
				// Logs the requested name, which for a system type (CREATEDBY -1) differs from the
				// name actually saved.
				swtypeBuf.append("Software Type: " + "\"" + swtype + "\", ");
				swtypeBuf.append("Description: " + "\"" + swtypedesc + "\"");
					
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SW Type", swtypeBuf.toString(), "", 2, 2);
				
				// Comparing in both directions catches changes either side; resubmitting the same
				// name, description and flag produces no audit record.
				if(!dObj.diff(dObjOld).isEmpty() || !dObjOld.diff(dObj).isEmpty()){
				HashMap<String, Object> paraMap = new HashMap<String, Object>();
				paraMap.put("module", "software_type");
				paraMap.put("operation", "edit");
				paraMap.put("entityId", swtypeid);
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(dObj, dObjOld, paraMap);
				}
			}
			return "success";
		}
		catch(Exception e)
		{
			e.printStackTrace();
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "SW Type", "Error while updating SW Type", e.toString(), 1, 2);
			return "Error : " + e.getMessage();
		}
	}

	/**
	 * Works like getAllSWTypeDetails for categories, but sorts by SOFTWARECATEGORYID descending
	 * instead of by name.
	 */
	public Iterator getAllSWCategoryDetails(String swcategoryid)
	{
		new Vector<Object>();
		try
		{
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("SoftwareCategory"));
			sql.addSelectColumn(Column.getColumn("SoftwareCategory","*"));
			if(swcategoryid != null)
			{
				Criteria c = new Criteria(Column.getColumn("SoftwareCategory","SOFTWARECATEGORYID"),swcategoryid,QueryConstants.EQUAL);
				sql.setCriteria(c);
			}
			sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareCategory","SOFTWARECATEGORYID"),false));
			DataObject userDO = DataAccessUtil.getInstance().get(sql);
			if(!userDO.containsTable("SoftwareCategory"))
			{
				return null;
			}
			return userDO.getRows("SoftwareCategory");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the whole DataObject rather than an iterator; update and delete use it as the
	 * before-snapshot. It returns null when nothing matches or the query throws.
	 */
	public DataObject getSWCategoryDetails(String swcategoryid)
	{
		try
		{
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("SoftwareCategory"));
			sql.addSelectColumn(Column.getColumn("SoftwareCategory","*"));
			if(swcategoryid != null)
			{
				Criteria c = new Criteria(Column.getColumn("SoftwareCategory","SOFTWARECATEGORYID"),swcategoryid,QueryConstants.EQUAL);
				sql.setCriteria(c);
			}
			sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareCategory","SOFTWARECATEGORYID"),false));
			DataObject userDO = DataAccessUtil.getInstance().get(sql);
			if(!userDO.containsTable("SoftwareCategory"))
			{
				return null;
			}
			return userDO;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Type counterpart of getSWCategoryDetails, sorted by SOFTWARETYPEID descending, used as the
	 * before-snapshot by updateSWType and deleteSWType.
	 */
	public DataObject getSwTypeDetails(String swtypeid)
	{
		try
		{
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("SoftwareType"));
			sql.addSelectColumn(Column.getColumn("SoftwareType","*"));
			if(swtypeid != null)
			{
				Criteria c = new Criteria(Column.getColumn("SoftwareType","SOFTWARETYPEID"),swtypeid,QueryConstants.EQUAL);
				sql.setCriteria(c);
			}
			sql.addSortColumn(new SortColumn(Column.getColumn("SoftwareType","SOFTWARETYPEID"),false));
			DataObject userDO = DataAccessUtil.getInstance().get(sql);
			if(!userDO.containsTable("SoftwareType"))
			{
				return null;
			}
			return userDO;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

}
