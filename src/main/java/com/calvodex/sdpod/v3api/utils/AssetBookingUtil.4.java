package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.BookingFieldBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetBookingUtil {
	
    private static final Logger LOGGER = Logger.getLogger(AssetBookingUtil.class.getName());
	
	private SelectQueryImpl getFieldSelectQuery(BookingFieldBean bean,ListInfo listinfo,Long startTime,Long endTime,JSONObject userCriteria) throws Exception{

		Long productTypeId=bean.getProductTypeId();
		String group=bean.getGroupName();
		String entityName = getEntityNameForProductType(productTypeId);
		Field f = null;
		// A non-empty group name takes precedence over the field name when resolving the field.
		if(bean.getGroupName()!=null && !"".equals(group)){
			f=com.calvodex.sdpod.v3api.entity.EntityFields.getFieldByName(Entity.getByName(entityName), group);
		} else {
			f=com.calvodex.sdpod.v3api.entity.EntityFields.getFieldByName(Entity.getByName(entityName), bean.getFieldName());
		}
		Field primaryfield = com.calvodex.sdpod.v3api.entity.EntityFields.getIdentifierField(f.getEntity());
		String primarykey=primaryfield.getColumnName();
		Field field=getFieldDetailsForQuery(bean.getProductTypeId(),bean.getGroupName(),bean.getFieldName());
		// When the resolved field lives in another entity, the join key comes from that entity's
		// identifier.
		if(!entityName.equals(field.getEntity().getName())) {
			primaryfield = com.calvodex.sdpod.v3api.entity.EntityFields.getIdentifierField(field.getEntity());
			primarykey=primaryfield.getColumnName();
		}
		if(f.getUdfTemplateTablePK()!=null) {
			primarykey=f.getUdfTemplateTablePK();
		}
		String tableName= field.getTableName();
		String colName= field.getColumnName();
		String[] cTypeIds = {"COMPONENTTYPEID"};
        String[] compIds = {"COMPONENTID"};
        String[] resIds = {"RESOURCEID"};
		String[] resTypeIds={"ENTITY_ID"};
		// This array is built now and keeps the key value from this point, whatever primarykey is
		// later set to.
		String[] mappingIds = {primarykey};
		SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable("Resources"));
		Criteria criteria=new Criteria(Column.getColumn("Resources", "ISLOANABLE"), true, 0);
		criteria=criteria.and(Column.getColumn(tableName, colName),null, 1);
		boolean isComputerProductType = isComputerProductType(productTypeId);
		if(isComputerProductType) {
			sQuery.addJoin(QueryUtil.getJoin("Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID", 1));
			if(tableName.equals("OsInfo")||tableName.equals("ProcessorInfo")||tableName.equals("MemoryInfo")) {
				primarykey="WORKSTATIONID";
				sQuery.addJoin(QueryUtil.getJoin("SystemInfo", tableName, "WORKSTATIONID", "WORKSTATIONID", 1));
			}
			if(tableName.equals("ComponentDefinition")) {
				sQuery.addJoin(new Join("Resources",tableName,mappingIds,mappingIds,1));
			}
		 }else {
			sQuery.addJoin(new Join(("Resources"),("ComponentDefinition"),(compIds),(compIds),(1)));
		}
		criteria=criteria.and(Column.getColumn("Resources", "ENTITY_ID"), productTypeId,0);
		// A dynamic field's column holds pick-list ids. Listing, searching and sorting switch to
		// UDF_PickListValues.VALUE so they work on the labels.
		if(field.isDynamicField()) {
			sQuery.addJoin(new Join("Resources",tableName,mappingIds,mappingIds,1));
			sQuery.addJoin(new Join(tableName,"UDF_PickListValues",new String[]{colName},new String[]{"PickListID"},1));
			tableName="UDF_PickListValues";
			colName="VALUE";
			primarykey="PickListID";
		}
		// to add all search criteria
		Criteria searchCri=null;
		if(listinfo.getSearchInput()!=null){
			for(ListInfo.SearchInput searchInput : listinfo.getSearchInput()){
				String fieldValue=searchInput.getFieldValue();
				// Wildcards on both sides make each term a contains-match, and several terms are
				// ORed together.
				fieldValue = "*"+fieldValue+"*";
				Column scol = Column.getColumn(tableName, colName);
				if(searchCri==null){
					searchCri= new Criteria(scol,fieldValue,2);

				}else{
					searchCri=searchCri.or(scol,fieldValue,2);
				}
			}
			criteria = SDPAPIUtil.mergeCriteria(criteria,searchCri);
		}
		boolean isAdminSettingsPage =false;
		// A BookingAdmin viewing the booking_settings filter sees every value. The site
		// restriction and the booking-time criteria are both skipped.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin")){
			JSONObject listInfoObj = listinfo.getListInfo();
			if(listInfoObj!=null&&!listInfoObj.isNull("filter_by")&&!listInfoObj.optJSONObject("filter_by").isNull("name")){
				JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
				if(filterBy!=null){
					if("booking_settings".equals(filterBy.optString("name"))){
						isAdminSettingsPage = true;
					}
				}
			}

		}
		if(!isAdminSettingsPage){
			Long siteId = ServiceDeskUtil.getInstance().getUserSite(MDHThreadLocal.getUserId());
			// -1 means the user has no site, so the site criterion is built with null instead.
			if(siteId==-1){
				siteId=null;
			}
			criteria =criteria.and(QueryUtil.getCriteria("Resources", "SITEID", siteId,0));
			if(startTime!=null && endTime!=null){
				if(userCriteria!=null){
					// User criteria that don't validate for this product type are dropped rather
					// than applied.
					JSONObject validCri = getInstance().getValidCriteria(userCriteria,productTypeId);
					if(validCri==null){
						userCriteria=null;
					}else{
						List tables=sQuery.getTableList();
						List tablenames=new ArrayList();
						// Collect the table names already joined so the criteria tables below are
						// not joined a second time.
						for(Object tableObj : tables){
							Table table=(Table)tableObj;
							tablenames.add(table.getTableName());
						}
						//add tables needed for criteria
						if(isComputerProductType) {
							if(!tablenames.contains("OsInfo") && !tableName.equals("OsInfo")){
								sQuery.addJoin(QueryUtil.getJoin("SystemInfo", "OsInfo", "WORKSTATIONID", "WORKSTATIONID", 1));
							}
							if(!tablenames.contains("MemoryInfo") && !tableName.equals("MemoryInfo")){
								sQuery.addJoin(QueryUtil.getJoin("SystemInfo", "MemoryInfo", "WORKSTATIONID", "WORKSTATIONID", 1));
							}
							if(!tablenames.contains("ProcessorInfo") && !tableName.equals("ProcessorInfo")){
								sQuery.addJoin(QueryUtil.getJoin("SystemInfo", "ProcessorInfo", "WORKSTATIONID", "WORKSTATIONID", 1));
							}
						}
						if(!tablenames.contains("AssetAdditionalFields") && !tableName.equals("AssetAdditionalFields")){
							sQuery.addJoin(QueryUtil.getJoin("Resources", "AssetAdditionalFields", "RESOURCEID", "RESOURCEID", 1));
						}
					}
				}
				Criteria bookingCri = constructBookingCriteria(startTime, endTime, productTypeId, userCriteria, siteId, null,null, false, null);
				criteria = bookingCri;
			}
		}
		sQuery.setCriteria(criteria);
		Column col = Column.getColumn(tableName, colName);
		sQuery.addSelectColumn(col);
		primarykey=(String) MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList().get(0);
		// Selecting MAX of the key, aliased to the key's own name, gives one representative row id
		// for each distinct value that the group-by below produces.
		Column c = Column.getColumn(tableName, primarykey).maximum();
		c.setColumnName(primarykey);
		c.setColumnAlias(primarykey);
		c.setTableAlias(tableName);
		sQuery.addSelectColumn(c);
		boolean sortAsc = true;
		JSONObject listInfoJSON=listinfo.getListInfo();
		int row_count=10;
		// Defaults are 10 rows from index 1. A requested row_count is capped at 100.
		if(listInfoJSON.has("row_count")){
			row_count = listinfo.getRowCount();
			row_count = Math.min(row_count, 100);
		}
		int start_index=1;
		if(listInfoJSON.has("start_index")){
			start_index = listinfo.getStartIndex();
		}
		if(listInfoJSON.has("sort_order")){
			sortAsc = "asc".equalsIgnoreCase(listInfoJSON.optString("sort_order"));
		}
		Range range = new Range(start_index, row_count);
		sQuery.setRange(range);
		SortColumn sort = new SortColumn(Column.getColumn(tableName, colName), sortAsc);
		sQuery.addSortColumn(sort);
		List list = new ArrayList(1);
		list.add(Column.getColumn(tableName, colName));
		// Grouping on the value column turns the listing into distinct values of the field, paged
		// and sorted by that value.
		GroupByClause groupby = new GroupByClause(list);
		sQuery.setGroupByClause(groupby);
		return sQuery;
	}

	
	private String getDisplayValue(Object value,Field f){
		String display_value="";
		if(value!=null){
			if(f!=null&&"memory".equalsIgnoreCase(f.getFieldType().getTypeAsStr())){
				// A memory value must be a Long here; any other boxed type throws
				// ClassCastException.
				long valueInLong = (long)value;
				// Try decimal gigabytes first, then fall back to binary if the result isn't whole.
				// 8,000,000,000 gives 8.0, so "8 GB". 8,589,934,592 gives 8.59, so it is divided
				// by 2^30 and becomes "8 GB". Anything under 0.5 GB rounds to 0 and is raised to
				// 1.
				double to_value = (valueInLong)/(1000000000.0);
				if(Math.round(to_value)!=to_value) {
					to_value = (valueInLong)/(1024.0*1024.0*1024.0);	
				}
				long convertedValue = Math.round(to_value);
				convertedValue = convertedValue < 1 ? 1 : convertedValue;
				value=convertedValue+" GB";
			}else if(value instanceof JSONObject){
				JSONObject valueJSON = (JSONObject) value;
				value = valueJSON.optString("display_value");
			}else if(value instanceof JSONArray){
				StringBuilder convertedValue = new StringBuilder();
				JSONArray values = (JSONArray)value;
				int len = values.length();
				for(int i=0;i<len;i++){
					if(i!=0){
						convertedValue.append(", ");
					}
					convertedValue.append(values.optString(i));
				}
				value=convertedValue.toString();
			}
			display_value = value.toString();
		}
		return display_value;
	}
	
	private String getDisplayValueForCriteria(Object value,Field f)throws Exception{
		String display_value="";
		if(value!=null){
			if(f!=null&&"memory".equalsIgnoreCase(f.getFieldType().getTypeAsStr())){
				long valueInLong = (long)value;
				double to_value = (valueInLong)/(1000000000.0);
				if(Math.round(to_value)!=to_value) {
					to_value = (valueInLong)/(1024.0*1024.0*1024.0);	
				}
				long convertedValue = Math.round(to_value);
				convertedValue = convertedValue < 1 ? 1 : convertedValue;
				value=convertedValue+" GB";
			}else if(value instanceof JSONObject){
				JSONObject valueJSON = (JSONObject) value;
				value = valueJSON.optString("display_value");
				try {
					if(f!=null&&f.isDynamicField()) {
						// A pick-list id is replaced by its label. If the lookup fails, the
						// display_value string is kept.
						DataObject pickObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("UDF_PickListValues", new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"),value,0));
						if(pickObj.containsTable("UDF_PickListValues")) {
							value = pickObj.getFirstValue("UDF_PickListValues", "VALUE");
						}
					}
				}catch(Exception e) {
					LOGGER.log(Level.SEVERE,"Exception while getting display value for the field - string value being sent instead of id");
				}
			}else if(value instanceof JSONArray){
				StringBuilder convertedValue = new StringBuilder();
				JSONArray values = (JSONArray)value;
				int len = values.length();
				for(int i=0;i<len;i++){
					if(i!=0){
						convertedValue.append(", ");
					}
					if(f!=null&&f.isDynamicField()) {
						try {
							// An id whose lookup fails or finds no row adds nothing, leaving only
							// its separator.
							DataObject pickObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("UDF_PickListValues", new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"),values.optString(i),0));
							if(pickObj.containsTable("UDF_PickListValues")) {
								convertedValue.append(pickObj.getFirstValue("UDF_PickListValues", "VALUE"));
							}
						}catch(Exception e) {
							LOGGER.log(Level.SEVERE,"Exception while getting display value for the field - string value being sent instead of id");
						}
					}else {
						convertedValue.append(values.optString(i));
					}
				}
				value=convertedValue.toString();
			}
			display_value = value.toString();
		}

		return display_value;
	}
	
	private JSONObject getDisplayJSON(Object value){
		JSONObject valueJSON = new JSONObject();
		String display_value="";
		if(value!=null){
			if(value instanceof Long){
				long valueInLong = (long)value;
				double to_value = (valueInLong)/(1024.0*1024.0*1024.0);
				long convertedValue = Math.round(to_value);
				convertedValue = convertedValue < 1 ? 1 : convertedValue;
				long minValue=1;
				if(convertedValue>1){
					// The range is the rounded size plus or minus 512 MB. For 8 GB that is
					// 8,053,063,680 to 9,126,805,504. For 1 GB the lower bound stays at 1 byte, so
					// anything under 1.5 GB matches.
					minValue = (convertedValue * 1024 * 1024 * 1024) - (512 * 1024 * 1024);
				}
				long maxvalue = (convertedValue * 1024 * 1024 * 1024) + (512 * 1024 * 1024);
				valueJSON.put("min-value", minValue);
				valueJSON.put("max-value", maxvalue);
				valueJSON.put("value", convertedValue);
				display_value=convertedValue+" GB";
			}else if(value instanceof JSONObject){
				// A JSONObject is returned unchanged, without a display_value being added.
				return (JSONObject) value;
			}else{
				valueJSON.put("value", value);
				display_value = value.toString();
			}
		}
		// A null value yields an empty display_value and no "value" key.
		valueJSON.put("display_value",display_value);
		return valueJSON;
	}

	
	/**
	 * Renders a criteria tree as text, "<field> is <value>", with each child on its own line. A
	 * null criteria gives "-".
	 */
	public String convertCriteriaToString(Long productTypeId,JSONObject cri){
		String criteriaString = "-";
		if(cri!=null&&cri.optString("field")!=null){
			String fieldStr= cri.optString("field");
			Field field = getFieldDetailsForCriteria(productTypeId,fieldStr);
			String fieldName=cri.optString("display_value");
			if(field!=null){
				// The localized field label replaces any display_value or display_name sent with
				// the criteria.
				fieldName=SDPAPIUtil.getI18NString(field.getDisplayValue());
			}else if(cri.optString("display_name")!=null){
				fieldName=cri.optString("display_name");
			}
			String condition = " is ";
			StringBuilder value = new StringBuilder(cri.optString("value"));
			JSONArray values = cri.optJSONArray("values");
			if (values != null && values.length()>0){
				int len = values.length();
				for(int i =0;i<len;i++){
					// The list values are appended directly after "value" with no separator.
					value.append(values.optString(i));
				}
			}
			criteriaString = fieldName+condition+value;
			if(cri.has("children")){
				JSONArray children = cri.optJSONArray("children");
				StringBuilder criteriaStringBuilder=new StringBuilder(criteriaString);
				int childCount = children.length();
				for(int i=0;i<childCount;i++){
					JSONObject childCri = children.optJSONObject(i);
					String childString = convertCriteriaToString(productTypeId,childCri);
					criteriaStringBuilder.append("\n").append(childString);
				}
				criteriaString = criteriaStringBuilder.toString();
			}
		}
		return criteriaString;
	}

}
