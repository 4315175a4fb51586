package com.adventnet.servicedesk.software.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.repository.Repository;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SoftwareUtil extends Repository {
  public SelectQuery getCALUserDetails(Long softwareId , Long selectedSiteId, Long licenseId)throws  Exception{
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CALUsageInfo"));
		String [] resourceId = {"RESOURCEID"};
		String [] licId = {"LICENSEID"};
    Join join_resource = new Join("CALUsageInfo", "Resources",licId,resourceId,1);
    sql.addJoin(join_resource);
		String [] wsId = {"WORKSTATIONID"};
		Join ws = new Join("CALUsageInfo", "SystemInfo",wsId,wsId,1);
    sql.addJoin(ws);
    String [] userId1 = {"USERID"};
    String [] userId2 = {"USER_ID"};
		Join user = new Join("CALUsageInfo", "AaaUser",userId1,userId2,1);
    sql.addJoin(user);
    String [] cswId = {"CLIENTSOFTWAREID"};
    String [] swId = {"SOFTWAREID"};
		Join swList = new Join("CALUsageInfo", "SoftwareList",cswId,swId,1);
    sql.addJoin(swList);
		Criteria cri = new Criteria(Column.getColumn("CALUsageInfo","SOFTWAREID"),softwareId,0);
    // CALUsageInfo.LICENSEID is joined to Resources.RESOURCEID, so the license filter is applied
    // on the Resources side.
    if(licenseId != null){
      cri = cri.and(Column.getColumn("Resources","RESOURCEID"),licenseId, 0);
    }
    sql.setCriteria(cri);
    sql.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONNAME","Workstation"));
    sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME","User"));
    sql.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME","Software"));
    sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
    sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
    sql.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
    sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
    sql.addSelectColumn(Column.getColumn("CALUsageInfo", "USAGEINFOID"));
    // With restricted access, a null, zero or other non-positive id except -2 limits rows to the
    // current user's sites. Without restricted access, those values add no site filter.
    if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
      ServiceDeskUtil.getInstance().addSiteTables(sql, "WORKSTATIONID", "CALUsageInfo");
      if(selectedSiteId != null && selectedSiteId > 0){
        ServiceDeskUtil.getInstance().addSiteCriteria(sql, selectedSiteId);
      }
      else if(selectedSiteId != null && selectedSiteId == -2){
        // -2 selects entries that have no site
        Criteria criteria = sql.getCriteria();
        criteria = criteria.and(Column.getColumn("Resources","SITEID"),null, 0);
        sql.setCriteria(criteria);
      }
      else{
        ServiceDeskUtil.getInstance().addSiteCriteria(sql,null,ServiceDeskUtil.getInstance().getUserId());
      }
    }
    else{
      if(selectedSiteId != null && selectedSiteId > 0){
        ServiceDeskUtil.getInstance().addSiteCriteria(sql, selectedSiteId);
      }
      else if(selectedSiteId != null && selectedSiteId == -2){
        Criteria criteria = sql.getCriteria();
        criteria = criteria.and(Column.getColumn("Resources","SITEID"),null, 0);
        sql.setCriteria(criteria);
      }
    }
    return sql;
  }

  public SelectQuery getCALSummaryDetails(Long softwareId, Long selectedSiteId)throws  Exception{
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ComponentDefinitionSoftware"));
		String [] compId = {"COMPONENTID"};
    Join join_comp = new Join("ComponentDefinitionSoftware", "Resources",compId,compId,1);
    sql.addJoin(join_comp);
		String [] resId = {"RESOURCEID"};
    Join join_res = new Join("Resources", "SoftwareLicenses",resId,resId,1);
    sql.addJoin(join_res);
    String [] licId = {"LICENSEID"};
    Join join_lic = new Join("SoftwareLicenses", "ClientAccessLicense",resId,licId,2);
    sql.addJoin(join_lic);
		String [] licOpId = {"LICENSEOPTIONID"};
    Join join_resource = new Join("SoftwareLicenses", "SoftwareLicenseOptions",licOpId,licOpId,1);
    sql.addJoin(join_resource);
		Join organ = new Join("SoftwareLicenses", "OrganizationLicenses",resId,resId,1);
    sql.addJoin(organ);
    String [] lTypeId = {"LICENSETYPEID"};
		Join ws = new Join("SoftwareLicenses", "SoftwareLicenseTypes",lTypeId,lTypeId,1);
    sql.addJoin(ws);
		Criteria cri = new Criteria(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"),softwareId,0);
    cri = cri.and(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"),"Client Access License",0);
    sql.setCriteria(cri);
    sql.addSelectColumn(Column.getColumn("ClientAccessLicense","LICENSEID"));
    // The same column is selected again under another alias, so it appears as a separate result
    // column.
    sql.addSelectColumn(Column.getColumn("ClientAccessLicense","LICENSEID","CheckBox"));
    sql.addSelectColumn(Column.getColumn("Resources","RESOURCENAME","License Name"));
    sql.addSelectColumn(Column.getColumn("SoftwareLicenseOptions","OPTIONNAME","Option"));
    sql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEKEY","LicenseKey"));
    // NOOFCAL is selected under three aliases. Each alias is its own result column holding the
    // same stored count.
    sql.addSelectColumn(Column.getColumn("ClientAccessLicense","NOOFCAL","Purchased CAL"));
    sql.addSelectColumn(Column.getColumn("ClientAccessLicense","NOOFCAL","Installed CAL"));
    sql.addSelectColumn(Column.getColumn("ClientAccessLicense","NOOFCAL","Available CAL"));
    sql.addSelectColumn(Column.getColumn("SoftwareLicenses","LICENSEOPTIONID"));
    sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes","LICENSETYPEID"));
    sql.addSelectColumn(Column.getColumn("SoftwareLicenseTypes","LICENSETYPE"));

    if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
    if(selectedSiteId != null && selectedSiteId > 0){
      ServiceDeskUtil.getInstance().addSiteCriteria(sql, selectedSiteId);
    }
    else if(selectedSiteId != null && selectedSiteId == -2){
      Criteria criteria = sql.getCriteria();
      criteria = criteria.and(Column.getColumn("Resources","SITEID"),null, 0);
      sql.setCriteria(criteria);
    }
    else{
      ServiceDeskUtil.getInstance().addSiteCriteria(sql,null,ServiceDeskUtil.getInstance().getUserId());
    }
    }
    else{
      if(selectedSiteId != null && selectedSiteId > 0){
        ServiceDeskUtil.getInstance().addSiteCriteria(sql, selectedSiteId);
      }
      else if(selectedSiteId != null && selectedSiteId == -2){
        Criteria criteria = sql.getCriteria();
        criteria = criteria.and(Column.getColumn("Resources","SITEID"),null, 0);
        sql.setCriteria(criteria);
      }
    }

    // This is appended last as an OR, so these rows bypass the license-type and site conditions
    // built above. Moving the site steps after this line would change which rows they restrict.
    Criteria criteria = sql.getCriteria();
    Criteria swcri = new Criteria(Column.getColumn("ComponentDefinitionSoftware","SOFTWAREID"),softwareId,0);
    swcri = swcri.and(Column.getColumn("OrganizationLicenses","RESOURCEID"),null, 1);
    criteria = criteria.or(swcri);
    sql.setCriteria(criteria);
    return sql;
  }

  public DataObject getAdditionalFieldPickValues(String tableName)throws Exception{
    SelectQuery sql = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
    sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
    Criteria cri = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, 0);
    cri = cri.and(new Criteria(new Column("UDF_PickListValues", "IS_DELETED"), false, 0));
    sql.setCriteria(cri);
    sql.addSortColumn(new SortColumn("UDF_PickListValues", "VALUE_INDEX", true));
    return DataAccessUtil.getInstance().get(sql);
  }

  public boolean isSiteEnabled()throws Exception{
    Map sites = ServiceDeskUtil.getInstance().getAllSite();
    // Sites count as enabled only when more than one site entry exists.
    return sites.size()>1 ? true : false;
  }

  public Hashtable getAdditionalFieldDefaultVaues(String tableName)throws Exception{
    Hashtable defValues = new Hashtable();
    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
    sql.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
    sql.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNNAME"));
    sql.addSelectColumn(Column.getColumn("ColumnAliases","DEFAULT_VALUE"));
    Criteria cri = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),tableName,0);
    sql.setCriteria(cri);
    DataObject dObj = DataAccessUtil.getInstance().get(sql);
    if(dObj.containsTable("ColumnAliases")){
      Row row = null;
      Iterator it = dObj.getRows("ColumnAliases");
      while(it.hasNext()){
        row = (Row) it.next();
        // Columns with no default are left out, so the table can be empty. Keys are COLUMNNAME
        // values.
        if(row.get("DEFAULT_VALUE") != null){
          defValues.put(row.get("COLUMNNAME"), row.get("DEFAULT_VALUE"));
        }
      }
    }
    return defValues;
  }

  public Long getLicenseSite(Long licenseId)throws Exception{
    Long siteId = CommonAssetUtil.getInstance().getAssetSiteId(licenseId);
    // -1 stands for "no site". Passed to the query methods here, it matches neither a positive
    // site nor -2, so it falls to their default branch.
    if(siteId == null){
      siteId = -1L;
    }
    return siteId;
  }

  public Long getLicenseSoftware(Long licenseId)throws Exception{
    SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
        String [] compId = {"COMPONENTID"};
    Join cds = new Join("Resources","ComponentDefinitionSoftware",compId,compId, 1);
    sql.addJoin(cds);
    Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), licenseId, 0);
    sql.setCriteria(cri);
    sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"));
    sql.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "SOFTWAREID"));
    DataObject dObj = DataAccessUtil.getInstance().get(sql);
    // Only the first linked row is read. Null is returned when the license has no component link.
    if(dObj.containsTable("ComponentDefinitionSoftware")){
      return(Long) dObj.getFirstRow("ComponentDefinitionSoftware").get("SOFTWAREID");
    }
    return null;
  }

  public void deleteCAL(String[] selectedCALIds)throws Exception {
    // Issues one delete per id. An empty array deletes nothing, and a null array throws
    // NullPointerException.
    for(String calLicenseId : selectedCALIds){
      Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), calLicenseId, 0);
      ResourcesUtil.getInstance().delete(cri);
    }
  }

  public Boolean isCALAllocated(Long resourceId)throws Exception{
    Criteria cri = new Criteria(Column.getColumn("CALUsageInfo","LICENSEID"),resourceId, 0);
    DataObject dObj = DataAccessUtil.getInstance().get("CALUsageInfo", cri);
    // Any usage row that references the license counts as allocated.
    if(dObj.containsTable("CALUsageInfo")){
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  public Boolean createNewAdditionalField(HttpServletRequest request)throws Exception{
    Boolean isAdded = Boolean.TRUE;
    String fieldType = request.getParameter("fieldType");
    String tableName = request.getParameter("tableName");
    String columnAlias = request.getParameter("fieldName");
    String columnName = "UDF_CHAR";
    String desc = request.getParameter("description");
    String adminLabel = fieldType;
    // The three text types share the "Text Field" slots and UDF_CHAR columns. An unknown fieldType
    // keeps UDF_CHAR but uses its own name as the admin label, so its slots are counted apart from
    // the text slots.
    if("Single Line".equals(fieldType) || "Multi Line".equals(fieldType) || "Pick List".equals(fieldType)){
      adminLabel = "Text Field";
    }
    else if("Numeric Field".equals(fieldType)){
      columnName = "UDF_LONG";
    }
    else if("Date/Time Field".equals(fieldType)){
      columnName = "UDF_DATE";
    }
    Integer columnIndex = null;
    try{
      columnIndex = getAvailableAdditionalColumnIndex(tableName, adminLabel);
    }
    catch(Exception ex){
      ex.printStackTrace();
    }
    // No free slot means nothing is written and FALSE is returned.
    if(columnIndex == null){
      isAdded = Boolean.FALSE;
    }
    else{
      try{
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("ColumnAliases");
        row.set("TABLENAME", tableName);
        // Example: the third text field gets COLUMNNAME "UDF_CHAR3" and ADMINLABEL "Text Field 3".
        row.set("COLUMNNAME", columnName + columnIndex);
        row.set("ALIASNAME", columnAlias);
        row.set("ADMINLABEL", adminLabel + " " + columnIndex);
        row.set("COLUMNDESC", desc);
        row.set("FIELD_TYPE", fieldType);
        row.set("DEFAULT_VALUE", request.getParameter("defaultValue"));
        dObj.addRow(row);
        ResourcesUtil.getInstance().add(dObj);
        if(!"PurchaseRequest_Fields".equals(tableName)){
          ServiceDeskUtil.getInstance().updateACTableColumns(tableName);
        }

        // The pick values are written in a second add after the alias row. If that add fails, the
        // alias row stays and FALSE is still returned.
        String[] pickValues = request.getParameterValues("picklist");
        if(pickValues != null && pickValues.length > 0){
          dObj = ResourcesUtil.getInstance().constructDataObject();
          int index = 1;
          Row opt;
          for(String optionValue : pickValues){
            opt = new Row("UDF_PickListValues");
            opt.set("TABLENAME", tableName);
            opt.set("COLUMNNAME", columnName + columnIndex);
            opt.set("VALUE", optionValue);
            // VALUE_INDEX starts at 1 and follows request order. getAdditionalFieldPickValues
            // sorts on it to give the options back in that order.
            opt.set("VALUE_INDEX", index);
            dObj.addRow(opt);
            index++;
          }
          ResourcesUtil.getInstance().add(dObj);
        }
      }
      catch(Exception e){
        e.printStackTrace();
        isAdded = Boolean.FALSE;
      }
    }
    return isAdded;
  }
  private Integer getAvailableAdditionalColumnIndex(String tableName, String adminLabel) throws Exception {
    Integer columnIndex = null;
    SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
    sql.addSelectColumn(Column.getColumn("ColumnAliases","*"));
    // Matches every ADMINLABEL of this table that begins with the label, such as "Text Field 1"
    // through "Text Field 12", so the row count equals the number of slots in use.
    Criteria cri= new Criteria(Column.getColumn("ColumnAliases","ADMINLABEL"),adminLabel+"*",2);
    cri=cri.and(Column.getColumn("ColumnAliases","TABLENAME"),tableName,0);
    sql.setCriteria(cri);
    DataObject dObj = DataAccessUtil.getInstance().get(sql);
    // Text fields have 12 slots, numeric and date fields have 4 each. Any other label gets index 1
    // only when no row matches it, and null otherwise.
    if(dObj.containsTable("ColumnAliases")){
      if("Text Field".equals(adminLabel)){
        if(dObj.size("ColumnAliases") < 12){
          columnIndex = getFreeColumn(dObj.getRows("ColumnAliases"), 12);
        }
      }
      else if("Numeric Field".equals(adminLabel)){
        if(dObj.size("ColumnAliases") < 4){
          columnIndex = getFreeColumn(dObj.getRows("ColumnAliases"), 4);
        }
      }
      else if("Date/Time Field".equals(adminLabel)){
        if(dObj.size("ColumnAliases") < 4){
          columnIndex = getFreeColumn(dObj.getRows("ColumnAliases"), 4);
        }
      }
    }
    else{
      columnIndex = new Integer(1);
    }
    return columnIndex;
  }
  private Integer getFreeColumn(Iterator rows, int maxColumnSize) throws Exception {
    Integer columnIndex = null;
    ArrayList<Integer> indexes = new ArrayList<Integer>();
    String columnName = null;
    while(rows.hasNext()){
      columnName = ((Row)rows.next()).get("COLUMNNAME").toString();
      // column names are an 8-character prefix followed by the index
      indexes.add(new Integer(columnName.substring(8, columnName.length())));
    }
    // Returns the lowest index from 1 to maxColumnSize that no row uses, or null when all are
    // taken. With rows UDF_CHAR1 and UDF_CHAR3 the result is 2.
    for(int i=1; i<=maxColumnSize; i++){
      if(!indexes.contains(new Integer(i))){
        columnIndex = new Integer(i);
        break;
      }
    }
    return columnIndex;
  }

  private Long addSoftwareProduct(String softwareName,String manufacturerName)throws Exception{
    DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
    Row componentRow = new Row("SoftwareList");
    componentRow.set("SOFTWARENAME", softwareName);
    componentRow.set("SWMANUFACTURERID", getSoftwareManufacturerId(manufacturerName));
    // A new product is always typed "Managed" and filed under the "Others" category.
    componentRow.set("SOFTWARETYPEID", new SoftwareRepository().getSoftwareTypeId("Managed"));
    componentRow.set("SOFTWARECATEGORYID",getSWCategoryId("Others"));
    dobj.addRow(componentRow);
    dobj = ResourcesUtil.getInstance().add(dobj);
    // The generated SOFTWAREID is read from the DataObject returned by add, not from the row built
    // above.
    if(dobj.containsTable("SoftwareList")){
      return (Long)dobj.getFirstRow("SoftwareList").get("SOFTWAREID");
    }
    return null;
  }

  public String getSWCategoryName(Long swCategoryId) throws Exception {
    java.util.Hashtable swCompTypeHash = getAllSoftwareCategory();
    Object categoryName = null;
    for (Iterator it = swCompTypeHash.keySet().iterator(); it.hasNext();) {
      categoryName = it.next();
      // Scans the name-to-id map linearly, because the map is keyed by name. Null is returned when
      // no category has this id.
      if (java.lang.Long.valueOf(swCompTypeHash.get(categoryName).toString()).longValue() == swCategoryId.longValue()) {
        return categoryName.toString();
      }
    }
    return null;
  }

  public Long getSWCategoryId(String swCategory) throws Exception {
     java.util.Hashtable swCategoryHash = getAllSoftwareCategory();
     Long swCategoryId = null;
     // The map is null when the category table has no rows, and then the id stays null.
     if(swCategoryHash != null) {
       swCategoryId = (Long) swCategoryHash.get(swCategory);
     }
     return swCategoryId;
  }

  public java.util.Hashtable getAllSoftwareCategory() throws Exception {
        java.util.List tableNames = new java.util.ArrayList();
        tableNames.add("SoftwareCategory");
        java.util.Hashtable swCategoryHash = (java.util.Hashtable)com.adventnet.persistence.cache.CacheManager.getCacheRepository().getFromCache("SWCategory_List", tableNames, true);
        // The map is cached under "SWCategory_List" and tied to the SoftwareCategory table. It is
        // built only when that table has rows, so an empty table returns null and is read again on
        // every call.
        if(swCategoryHash == null) {
          DataObject swCategoryDo = DataAccessUtil.getInstance().get("SoftwareCategory", (Criteria) null);
          if (swCategoryDo.containsTable("SoftwareCategory")) {
            swCategoryHash = new java.util.Hashtable();
            Long swCateId = null;
            String swCate = null;
            for (Iterator swCategoryRows = swCategoryDo.getRows("SoftwareCategory");
                 swCategoryRows.hasNext(); ) {
              Row swCategoryRow = (Row) swCategoryRows.next();
              swCateId = (Long) swCategoryRow.get("SOFTWARECATEGORYID");
              swCate = (String) swCategoryRow.get("SOFTWARECATEGORY");
              // If two categories share a name, the id of the one read last wins.
              swCategoryHash.put(swCate,swCateId);
            }
            com.adventnet.persistence.cache.CacheManager.getCacheRepository().addToCache("SWCategory_List", swCategoryHash, tableNames);
          }
      }
      return swCategoryHash;
  }

}
