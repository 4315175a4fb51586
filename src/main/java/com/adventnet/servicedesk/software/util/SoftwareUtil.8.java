package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.repository.LicenseAgreementRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class SoftwareUtil extends Repository{
	
	public String getLicenseOptionName( Long licenseOptionId ) throws Exception{
		// Returns null when no option has this id.
		DataObject dObj = DataAccessUtil.getInstance().get("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions","LICENSEOPTIONID"), licenseOptionId, 0));
		if(dObj.containsTable("SoftwareLicenseOptions")){
			return (String)dObj.getFirstRow("SoftwareLicenseOptions").get("OPTIONNAME");
		}
		return null;
	}
	
	// Looks up the option by name (case-insensitive) for the license type, creating it when absent.
	private Long getLicenseOptionId(Long licenseTypeId, String licenseOption) throws Exception{
		Long licenseOptionId = null;
		Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseOptions","LICENSETYPEID"), licenseTypeId, 0);
		cri = cri.and(Column.getColumn("SoftwareLicenseOptions","OPTIONNAME"), licenseOption, 0, false);

		// Returns null when no option matches and licenseOption is null; nothing is inserted in
		// that case.
		DataObject dObj = DataAccessUtil.getInstance().get("SoftwareLicenseOptions", cri);
		if(dObj.containsTable("SoftwareLicenseOptions")){
			licenseOptionId = (Long)dObj.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
		}else if(licenseOption != null){
			dObj = ResourcesUtil.getInstance().constructDataObject();
			Row row = new Row("SoftwareLicenseOptions");
			row.set("LICENSETYPEID", licenseTypeId);
			row.set("OPTIONNAME", licenseOption);
			dObj.addRow(row);
			// The returned DataObject is read for LICENSEOPTIONID, which holds the id of the newly
			// added row.
			dObj = ResourcesUtil.getInstance().add(dObj);
			if(dObj.containsTable("SoftwareLicenseOptions")){
				licenseOptionId = (Long)dObj.getFirstRow("SoftwareLicenseOptions").get("LICENSEOPTIONID");
			}
		}
		return licenseOptionId;
	}
	
	private Long getSoftwareLicenseTypeId(String swMfgName, String licenseTypeName) throws Exception{
		Long swMgfId = null;
		Long licenseTypeId = null;
		DataObject dObj = null;
		if(swMfgName != null && !swMfgName.trim().equals("")){
			// Several matching manufacturers resolve to whichever row comes first.
			dObj = DataAccessUtil.getInstance().get("SoftwareManufacturer", new Criteria(Column.getColumn("SoftwareManufacturer","NAME"), swMfgName, 0, false));
			if(dObj.containsTable("SoftwareManufacturer")){
				swMgfId = (Long)dObj.getFirstRow("SoftwareManufacturer").get("SWMANUFACTURERID"); 
			}
			
			// Unknown manufacturers fall back to "Others"
			if( swMgfId == null ){
				dObj = DataAccessUtil.getInstance().get("SoftwareManufacturer", new Criteria(Column.getColumn("SoftwareManufacturer","NAME"), "Others", 0, false));
				swMgfId = (Long)dObj.getFirstRow("SoftwareManufacturer").get("SWMANUFACTURERID"); 
			}
			
		}
		// licenseTypeName must not be null here, or this throws a NullPointerException.
		if(licenseTypeName.equalsIgnoreCase("CAL"))
		{
			
			licenseTypeName = "Client Access License";
		}
		// The trailing "*" is appended to the type name; the false argument makes the match
		// case-insensitive, as in getLicenseOptionId.
		Criteria cri = new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"), licenseTypeName + "*", 2, false);
		// When no manufacturer name is given, swMgfId stays null, so this and the retry below both
		// look only at unbound types.
		cri = cri.and(Column.getColumn("SoftwareLicenseTypes","SWMANUFACTURERID"), swMgfId, 0);		
		dObj = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", cri);
		if(dObj.containsTable("SoftwareLicenseTypes")){
			licenseTypeId = (Long)dObj.getFirstRow("SoftwareLicenseTypes").get("LICENSETYPEID");
		}else{
			// Retry with license types not bound to any manufacturer
			cri = new Criteria(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"), licenseTypeName + "*", 2, false);
			cri = cri.and(Column.getColumn("SoftwareLicenseTypes","SWMANUFACTURERID"), null, 0);
			dObj = DataAccessUtil.getInstance().get("SoftwareLicenseTypes", cri);
			
			if(dObj.containsTable("SoftwareLicenseTypes")){
				licenseTypeId = (Long)dObj.getFirstRow("SoftwareLicenseTypes").get("LICENSETYPEID");
			}
		}
		return licenseTypeId;
	}
	public void deleteLicenseTypes(String[] licenseTypeId) throws Exception{
		Criteria  cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, 8);
		
		// Types and their options are read before the delete so that the audit entries below can
		// still record the removed rows.
		DataObject dObj = ResourcesUtil.getInstance().get("SoftwareLicenseTypes", cri);
		
		cri = new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSETYPEID"), licenseTypeId, 8);
		
		DataObject licenseOptions = ResourcesUtil.getInstance().get("SoftwareLicenseOptions", cri);
		cri = new Criteria(Column.getColumn("SoftwareLicenseTypes", "LICENSETYPEID"), licenseTypeId, 8);
		
		ResourcesUtil.getInstance().delete(cri);
		
		// One option audit and one type audit are written per deleted type, using the rows
		// captured before the delete.
		Iterator it = dObj.getRows("SoftwareLicenseTypes");
		while(it.hasNext()){
			Row row = (Row) it.next();
			DataObject licenseOptionsDelDo = licenseOptions.getDataObject("SoftwareLicenseOptions", new Criteria(Column.getColumn("SoftwareLicenseOptions", "LICENSETYPEID"), row.getLong("LICENSETYPEID"), 0));
			if(licenseOptionsDelDo.containsTable("SoftwareLicenseOptions"))
			{
			populateLicenseOptionAuditHistory(licenseOptionsDelDo, "option_delete");
			}
			
			HashMap<String,Object> paraMap = new HashMap<String, Object>();
			paraMap.put("module", "software_license_type");
			paraMap.put("operation", "delete");
			paraMap.put("entityId", row.getLong("LICENSETYPEID"));
			DataObject dObj1 = ResourcesUtil.getInstance().constructDataObject();
			dObj1.addRow(row);
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, dObj1, paraMap);
		}
	}
	
	public SelectQuery getAllAgreements(Long softwareId, Long expirein) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("LicenseAgreement"));
		// Only the first 25 agreements are fetched.
		Range range = new Range(1,25);
		sql.setRange(range);	
		
		Column dist = new Column("LicenseAgreement", "AGREEMENTID", "AGREEMENTID").distinct();
		dist.setColumnName("AGREEMENTID");
		dist.setColumnAlias("AGREEMENTID");
		dist.setTableAlias("LicenseAgreement");
		sql.addSelectColumn(dist);
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTNUMBER", "AGREEMENTNUMBER"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "ACQUISITIONDATE"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "EXPIRYDATE"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "AGREEMENTID", "ExpireIn"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "NOTIFYBEFORE"));
		sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "SWMANUFACTURERID"));
		sql.addSelectColumn(Column.getColumn("SoftwareManufacturer", "NAME","Manufacturer"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement", "POCUSTOMID", "POCUSTOMID"));
		sql.addSelectColumn(Column.getColumn("AgreementStatus", "STATUSID" ));
		sql.addSelectColumn(Column.getColumn("AgreementStatus", "DISPLAYNAME", "DISPLAYNAME"));
		sql.addSelectColumn(Column.getColumn("LicenseAgreement_Fields", "*"));
		
		String[] statusId = {"STATUSID"};
		Join join1 = new Join("LicenseAgreement", "AgreementStatus", statusId, statusId, 1);
		sql.addJoin(join1);
		
		String[] agreeId = {"AGREEMENTID"};
		Join join2 = new Join("LicenseAgreement", "LicenseAgreement_Fields", agreeId, agreeId, 1);
		sql.addJoin(join2);
		
		String[] mfgId = {"SWMANUFACTURERID"};
		Join join3 = new Join("LicenseAgreement", "SoftwareManufacturer", mfgId, mfgId, 1);
		sql.addJoin(join3);
		
		// Null or non-positive ids leave the query unfiltered by software.
		if(softwareId != null && softwareId > 0){
			Join join4 = new Join("LicenseAgreement", "LAAssociation", agreeId, agreeId, 1);
			sql.addJoin(join4);
			
			String[] resId = {"RESOURCEID"};
			String[] licId = {"LICENSEID"};
			Join join5 = new Join("LAAssociation", "Resources", licId, resId, 1);
			sql.addJoin(join5);
			
			String[] compId = {"COMPONENTID"};
			Join join6 = new Join("Resources", "ComponentDefinitionSoftware", compId, compId, 1);
			sql.addJoin(join6);
			
			Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"), softwareId, 0);
			// This is the first criteria set on the query, so nothing earlier is overwritten.
			sql.setCriteria(cri);
		}

		if(expirein != null && expirein.intValue() > 0){
			// Agreements expiring between now and the end of the day expirein days ahead
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DATE, cal.get(Calendar.DATE) + expirein.intValue());
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
			long expirytime = cal.getTimeInMillis();
		    Long timeNow = System.currentTimeMillis();

		    // The software filter, when present, is set first, so the date range is ANDed onto it
		    // rather than replacing it.
		    Criteria criteria = sql.getCriteria();
		    Criteria criteria1 = new Criteria(Column.getColumn("LicenseAgreement", "EXPIRYDATE"), new Long(expirytime), 7);
		    criteria1 = criteria1.and(new Criteria(Column.getColumn("LicenseAgreement", "EXPIRYDATE"), timeNow, 4));
		    if (criteria == null) {
		        criteria = criteria1;
		    }
		    else {
		        criteria = criteria.and(criteria1);
		    }
		    sql.setCriteria(criteria);
		    
		    
		}else if(expirein != null && expirein.intValue() == -1){	//Active Agreements
			Criteria criteria = sql.getCriteria();		
			if(criteria == null){
				criteria = new Criteria(Column.getColumn("AgreementStatus", "STATUSNAME"), "Active",0);
			}else{
				criteria = criteria.and(Column.getColumn("AgreementStatus", "STATUSNAME"), "Active",0);	
			}
			sql.setCriteria(criteria);
			
		}else if(expirein != null && expirein.intValue() == -2){	//Expired Agreements
			Criteria criteria = sql.getCriteria();	
			if(criteria == null){
				criteria = new Criteria(Column.getColumn("AgreementStatus", "STATUSNAME"), "Expired",0);	
			}else{
				criteria = criteria.and(Column.getColumn("AgreementStatus", "STATUSNAME"), "Expired",0);	
			}			
			sql.setCriteria(criteria);
		}
		return sql;
	}
	
	/**
	 * Extensions are matched case-insensitively by suffix only, so a name ending in "pdf" without
	 * a dot also gets the PDF icon; attachFileName must not be null.
	 */
	public String getAttachIconName(String attachFileName) throws Exception{
		String imageName = "image_icon.gif";		
		if(attachFileName.toLowerCase().endsWith("pdf")){
			imageName = "acrobatexport.gif";
		}else if(attachFileName.toLowerCase().endsWith("xls")){
			imageName = "excelexport.gif";
		}else if(attachFileName.toLowerCase().endsWith("html") || attachFileName.toLowerCase().endsWith("htm")){
			imageName = "htmlimage.gif";
		}else if(attachFileName.toLowerCase().endsWith("cvs") || attachFileName.toLowerCase().endsWith("txt")){
			imageName = "csvexport.gif";
		}else if(attachFileName.toLowerCase().endsWith("doc")){
			imageName = "word_document_icon.gif";
		}else{
			imageName = "image_icon.gif";
		}
		return imageName;
	}
	
	/**
	 * Returns null, not an empty DataObject, for a null or non-positive manufacturer id.
	 */
	public DataObject getActiveAgreements(Long softwareManufacturerId) throws Exception{
		if(softwareManufacturerId != null && softwareManufacturerId > 0){
			Criteria cri = new Criteria(Column.getColumn("LicenseAgreement","SWMANUFACTURERID"), softwareManufacturerId, 0);
			// Every agreement of the manufacturer whose status is not "Expired" is returned.
			cri = cri.and(Column.getColumn("LicenseAgreement","STATUSID"), new LicenseAgreementRepository().getAgreementStatusId("Expired"), 1);
			return DataAccessUtil.getInstance().get("LicenseAgreement", cri);
		}
		return null;
	}
	
	public HashMap getAllManagedSoftwares() throws Exception{
		return getAllManagedSoftwares( null );
	}
	
	public DataObject getAllManagedSoftwaresAsDObject( Long softwareManufacturerId ) throws Exception{
		return getAllManagedSoftwaresAsDObject(softwareManufacturerId, false,false);
	}
	
	public DataObject getAllManagedSoftwaresAsDObject( Long softwareManufacturerId , Boolean ignoreSuiteSoftwares) throws Exception
	{
		return getAllManagedSoftwaresAsDObject(softwareManufacturerId, ignoreSuiteSoftwares,false);
	}
	/**
	 * The Boolean flags are unboxed, so passing null for either throws a NullPointerException.
	 */
	public DataObject getAllManagedSoftwaresAsDObject( Long softwareManufacturerId , Boolean ignoreSuiteSoftwares,Boolean ignoreSuiteComponentSoftware) throws Exception{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"), true));
		
		Criteria criteria = new Criteria(Column.getColumn("SoftwareList", "SOFTWARETYPEID"), new SoftwareRepository().getSoftwareTypeId("Managed"), 0);
		if( softwareManufacturerId != null && softwareManufacturerId > 0){
			criteria = criteria.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), softwareManufacturerId, 0);	
		}
		
		// Exclude suite softwares themselves
		if( ignoreSuiteSoftwares){
		SelectQuery subquery = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
		subquery.addSelectColumn(Column.getColumn("SuiteSoftwares", "SUITESOFTWAREID"));
		Column queryObj = new DerivedColumn("SUITESOFTWAREID",subquery);
		criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWAREID"), queryObj, 9);
		}
		// Exclude softwares that are components of a suite
		if(ignoreSuiteComponentSoftware){
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("SuiteSoftwares"));
			subquery.addSelectColumn(Column.getColumn("SuiteSoftwares", "SOFTWAREID"));
			Column queryObj = new DerivedColumn("SOFTWAREID",subquery);
			criteria = criteria.and(Column.getColumn("SoftwareList", "SOFTWAREID"), queryObj, 9);
			}
		
		sqImpl.setCriteria(criteria);		
		return DataAccessUtil.getInstance().get(sqImpl);
	}
	
	/**
	 * Counts SoftwareInfo rows already loaded in dObj for the workstation without querying;
	 * returns 0 when none match.
	 */
	private int getInstalledCount(DataObject dObj, Long workstationId) throws Exception{
		Criteria cri = new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, 0);
		int count = 0;
		Iterator it = dObj.getRows("SoftwareInfo", cri);
		while(it.hasNext()){
			it.next();
			count = count + 1;
		}
		return count;
	}
	
	/**
	 * The returned map keeps the name order of the query, keyed by software id.
	 */
	public HashMap getAllManagedSoftwares( Long softwareManufacturerId ) throws Exception{
		return getAllManagedSoftwares( softwareManufacturerId, false);
	}
	
	public HashMap getAllManagedSoftwares( Long softwareManufacturerId, Boolean ignoreSuiteComponentSoftware ) throws Exception{
		// LinkedHashMap keeps the SOFTWARENAME sort from the query; a plain HashMap would lose it.
		HashMap swHt = new LinkedHashMap();
		
		DataObject softwareDO = null;
		if(ignoreSuiteComponentSoftware){
			softwareDO = getAllManagedSoftwaresAsDObject( softwareManufacturerId, false,true );
		}
		else{
			softwareDO = getAllManagedSoftwaresAsDObject( softwareManufacturerId );
		}
		
		// No managed softwares yields an empty map, never null.
		if(softwareDO.containsTable("SoftwareList")){
			Iterator swListRows = softwareDO.getRows("SoftwareList");	//Get all managed softwares list
			while(swListRows.hasNext()){
				Row swListRow = (Row)swListRows.next();
				Long swId = (Long)swListRow.get("SOFTWAREID");
				String software = (String)swListRow.get("SOFTWARENAME");
				swHt.put(swId, software);				
			}
		}
		return swHt;		
	}
	
	/**
	 * Returns every software whose type is not "Managed", sorted by name, optionally limited to
	 * one manufacturer.
	 */
	public DataObject getAllUnManagedSoftwares( Long softwareManufacturerId) throws Exception
	{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SoftwareList"));
		
		String[] softwareId = {"SOFTWAREID"};		
		String[] swTypeId = {"SOFTWARETYPEID"};
		Join join = new Join("SoftwareList","SoftwareType", swTypeId, swTypeId, 2 );
		sqImpl.addJoin(join);
		
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
		sqImpl.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"));
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("SoftwareList", "SOFTWARENAME"), true));
		
		Criteria criteria = new Criteria(Column.getColumn("SoftwareType", "SOFTWARETYPE"), "Managed", 1);
		if( softwareManufacturerId != null && softwareManufacturerId > 0){
			criteria = criteria.and(Column.getColumn("SoftwareList", "SWMANUFACTURERID"), softwareManufacturerId, 0);	
		}
		
		sqImpl.setCriteria(criteria);		
		return DataAccessUtil.getInstance().get(sqImpl);
		
	}

}
