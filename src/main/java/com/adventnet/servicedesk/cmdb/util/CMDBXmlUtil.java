/*
 * Builds the JSON behind relationship views of configuration items (CIs): one CI's details, a
 * graph of the CIs directly related to it, per-parent child lists for a chart, and the root node
 * of a map. Each public method runs a query through DataAccessUtil into a DataObject and then
 * reads rows back by Criteria to fill JSONObjects. A relationship's label comes from the
 * instance's own association type or, when that is null, from its module relationship's type, with
 * direction set by which end the centre CI is on. Callers pass in a Vector of CI ids that are
 * already mapped; these are excluded from later relationship queries, and
 * getCIRelationshipDetailsAsJSON adds the centre CI to that Vector. Instances come from
 * getInstance, which may return a configured subclass.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMDBXmlUtil { 
	/**
	 * Shared instance created lazily by getInstance. It is only read and written inside that
	 * synchronized method.
	 */
	private static CMDBXmlUtil util=null;
	private static Logger logger;
	
	/**
	 * Protected so that a subclass can be built by the factory lookup in getInstance. The
	 * constructor also assigns the static logger, so the logger stays null until the first
	 * instance exists.
	 */
	protected CMDBXmlUtil() throws Exception{
		logger =  Logger.getLogger(CMDBXmlUtil.class.getName());		
		init();
	}
	
	private void init() throws Exception{
		
	}
	
	/**
	 * Synchronized so that concurrent first calls create a single instance. An implementation
	 * registered under the key "CMDBXML_UTIL" is preferred, and a plain CMDBXmlUtil is built only
	 * when that lookup returns null. Once set, util is returned unchanged on every later call.
	 */
	public static synchronized CMDBXmlUtil getInstance() throws Exception	{
		if(util == null){
			// Only the call is made here; its return value is discarded before the factory lookup
			// that follows.
			ServiceDeskUtil.getInstance();
			util = (CMDBXmlUtil)ServiceDeskUtil.getUtilClassInstance("CMDBXML_UTIL",null);
			if(util==null){
				util = new CMDBXmlUtil(); 
			}
		}
		return util;
	}
		
	/**
	 * Loads one CI row together with its type definition and every CIInfo_OtherApps row for it.
	 * Both joins are LEFT joins, so a CI with no type row or no other-app rows still comes back.
	 * getCIDetails(DataObject, Long) reads this result by table name.
	 */
	private DataObject getCIDetailsDO(Long ciID) throws Exception{
		SelectQueryImpl sql=new SelectQueryImpl(new Table("CI"));
		String[] base={"CIID"}; String[] baseCiType={"ENTITY_ID"};
		String[] refCiType={"ENTITY_ID"};
		Join ciType_Join1=new Join("CI","EntityDefinition",baseCiType,refCiType,Join.LEFT_JOIN);
		sql.addJoin(ciType_Join1);
		Join otherAppJoin = new Join("CI","CIInfo_OtherApps",base,base,Join.LEFT_JOIN);
		sql.addJoin(otherAppJoin);
		Column col = Column.getColumn("CIInfo_OtherApps", "MODULE");
		col.minimum();
		sql.addSelectColumn(col);
		sql.addSelectColumn(Column.getColumn("CIInfo_OtherApps","CIINFOID"));
		sql.addSelectColumn(Column.getColumn("CIInfo_OtherApps","COUNT"));
		sql.addSelectColumn(Column.getColumn("CIInfo_OtherApps","APPLICATION"));
		sql.addSelectColumn(Column.getColumn("CIInfo_OtherApps","CIID")); 
		sql.addSelectColumn(Column.getColumn("CIInfo_OtherApps","URL"));
		sql.addSelectColumn(Column.getColumn("CI","CIID"));
		sql.addSelectColumn(Column.getColumn("CI","CINAME"));
		sql.addSelectColumn(Column.getColumn("CI","ENTITY_ID"));
		sql.addSelectColumn(Column.getColumn("CI","INACTIVE"));
		sql.addSelectColumn(Column.getColumn("EntityDefinition","ENTITY_ID"));
		sql.addSelectColumn(Column.getColumn("EntityDefinition","API_NAME"));
		sql.addSelectColumn(Column.getColumn("EntityDefinition","DISPLAY_NAME"));
		sql.addSelectColumn(Column.getColumn("EntityDefinition","ICON"));
		sql.addSelectColumn(Column.getColumn("EntityDefinition", "API_PLURAL_NAME"));
		
		// The filter is on the CI id alone, so the DataObject holds at most one CI row, plus
		// however many other-app rows that CI has.
		Criteria cr=new Criteria(Column.getColumn("CI","CIID"),ciID,QueryConstants.EQUAL);
		sql.setCriteria(cr);
		DataObject ciRelDO = DataAccessUtil.getInstance().get(sql);
		return ciRelDO;
	}
	
	/**
	 * Convenience overload: one query for this CI, then the shared JSON builder.
	 */
	public JSONObject getCIDetails(Long ciId) throws Exception{
		DataObject ciDetails = getCIDetailsDO(ciId);
		 return getCIDetails(ciDetails,ciId);
	}
		
		
	/**
	 * Expects a DataObject that contains the CI row for ciId and its EntityDefinition row; this is
	 * what getCIDetailsDO returns. The result has the shape {CIID, name, cidata:{...}}, where
	 * cidata carries permissions, type naming, the icon URL and the other-app summary.
	 */
	public JSONObject getCIDetails(DataObject ciDetails,Long ciId) throws Exception{
		Row ciRow = ciDetails.getRow("CI",new Criteria(Column.getColumn("CI","CIID"),ciId,QueryConstants.EQUAL));
		String ciName = (String)ciRow.get("CINAME");
		Long ciTypeID = (Long)ciRow.get("ENTITY_ID");
		Criteria criteria_ciTypeName = new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"),ciTypeID,QueryConstants.EQUAL);
		String ciTypeName = (String) ciDetails.getValue("EntityDefinition", "DISPLAY_NAME",criteria_ciTypeName);
		Long mediaId = (Long) ciDetails.getValue("EntityDefinition", "ICON",criteria_ciTypeName);
		String pluralName = (String) ciDetails.getValue("EntityDefinition", "API_PLURAL_NAME", criteria_ciTypeName);
		String singularName = ciDetails.getRow("EntityDefinition",criteria_ciTypeName).getString("API_NAME");
		String displayName = ciDetails.getRow("EntityDefinition",criteria_ciTypeName).getString("DISPLAY_NAME");
		// This default URL is built from the plural API name; it is replaced by the type-level
		// image path whenever the type has an icon media id.
		String imgURL = "/api/v3/"+pluralName+"/"+ciId+ "/images/"+mediaId;
		if(mediaId != null){
			imgURL = "/api/v3/ci_types/"+ciTypeID+"/images/"+mediaId;
		}
		Boolean inactive =ciDetails.getRow("CI", new Criteria(Column.getColumn("CI","CIID"),ciId,QueryConstants.EQUAL)).getBoolean("INACTIVE");
		JSONObject ciObject = new JSONObject(); 
		ciObject.put("CIID", ciId);
		ciObject.put("name", ciName);
		JSONObject ciData = new JSONObject();
		boolean isUserAllowedToViewAsset = true;
		// The per-CI permission check runs only under restricted access. Otherwise every CI is
		// viewable, and canview is "true".
		if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
			isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), ciId);
		}
		if(!isUserAllowedToViewAsset){
			ciData.put("canview", "false");
		}
		else{						
			ciData.put("canview", "true");
		}
		// Adding relationships needs the ModifyCI role and an active CI. A user with the role
		// still gets "false" when INACTIVE is true.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyCI") && !inactive){
			ciData.put("can_add_relationship", "true");
		}
		else{
			ciData.put("can_add_relationship", "false");
		}
		ciData.put("ciType", ciTypeName);
		ciData.put("imageIcon", imgURL);
		ciData.put("api_plural_name", pluralName);
    	ciData.put("api_name", singularName);
    	ciData.put("display_name", displayName);
    	ciData.put("typeId", ciTypeID);
    	ciData.put("id", ciId);
		// When the other-app table is present, the module rows become a JSON array and their
		// counts are totalled into otherAppsCount.
		if(ciDetails.containsTable("CIInfo_OtherApps")){
			
			JSONArray otherAppsInfo = new JSONArray();
			Criteria otherAppsCri=new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"),ciId,QueryConstants.EQUAL);
			Iterator otherAppsRowsItr = ciDetails.getRows("CIInfo_OtherApps",otherAppsCri);
			Long notificationCount = 0L;
			Boolean canViewRelease = false;
			// Release visibility is asked of a bridge class that is loaded by name, and only in a
			// service desk build. In any other build canViewRelease stays false, so Release and
			// EmergencyRelease rows are always dropped there.
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                canViewRelease = sdpBridge.renderReleaseTabCIAssoc(ciId);
			}
			while(otherAppsRowsItr.hasNext()){
				JSONObject ciOtherData =new JSONObject();
				Row otherAppRow = (Row)otherAppsRowsItr.next();
				Long count = (Long)otherAppRow.get("COUNT");
				String module = (String)otherAppRow.get("MODULE");
				String url = (String)otherAppRow.get("URL");
				String appName = (String)otherAppRow.get("APPLICATION");
				if((module.equals("Release") || module.equals("EmergencyRelease")) && !canViewRelease ){
					continue;
				}
				// Problem rows need the ViewProblems role. Both "problem" and "problems" match, in
				// any case.
				if(("problem".equalsIgnoreCase(module) || "problems".equalsIgnoreCase(module)) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems"))
				{
					continue;
				}
				// Only rows that pass both filters add to the total. Example: Incidents 3,
				// Problems 2 without ViewProblems, Release 1 without release rights gives
				// otherAppsCount 3 and a one-element otherAppsInfo.
				notificationCount += count;
				ciOtherData.put("url", url);
				ciOtherData.put("appName", appName);
				ciOtherData.put("module", module);
				ciOtherData.put("count", count.toString());
				otherAppsInfo.put(ciOtherData);
			}
			ciData.put("otherAppsInfo", otherAppsInfo);
			ciData.put("otherAppsCount", notificationCount);
		
		}
		// Hook that adds VIP data. The base version writes an empty value, and subclasses may
		// override it.
		checkAndAddVIPDetails(ciData,ciTypeID,ciId);
		ciObject.put("cidata",ciData);
		return ciObject;
	}
	
	/**
	 * Returns {nodes, links} for a graph centred on ciId. Each relationship row gives one node,
	 * built through getCIDetails for the CI at the other end, and one link from ciId to that CI.
	 * Relationships touching a CI already in alreadyMappedCIs are left out, and ciId itself is
	 * added to that Vector here.
	 */
	public JSONObject getCIRelationshipDetailsAsJSON(Long ciId,Vector alreadyMappedCIs,Long userId) throws Exception {
		JSONArray nodes = new JSONArray();
		JSONArray links = new JSONArray();
		// The centre CI's type id. Module relationships below are oriented by comparing it with
		// the relationship's source module.
		Long citypeId = CMDBApiUtil.getInstance().getEntityIDForCIID(ciId);
		DataObject relationshipDetails = getCIRelationshipsDetails(ciId,alreadyMappedCIs);
		// Must run after the relationship query, because it reads that result to find the
		// neighbour ids. It also adds ciId to alreadyMappedCIs, so this method's own relationship
		// query still sees the Vector without ciId.
		DataObject childrenDetails = getChildrenDetails(relationshipDetails,alreadyMappedCIs,ciId);
		Iterator ciRelationshipRowsItr = relationshipDetails.getRows("InstanceRelationship");
		while(ciRelationshipRowsItr.hasNext()) {
			Row cirelRow = (Row)ciRelationshipRowsItr.next();
			// The row may name the centre CI on either side. ciId2 is always the other end.
			Long ciId2 = (Long)cirelRow.get("DESTINATION_INSTANCE_ID");
			if(ciId2.equals(ciId)){
				ciId2 = cirelRow.getLong("SOURCE_INSTANCE_ID");	
			}
			// A separate query per neighbour, so n relationships cost n detail queries on top of
			// the per-row field lookups below.
			JSONObject ciObj =  getCIDetails(ciId2);
			JSONObject link = new JSONObject();
			JSONObject relationDetails = new JSONObject();
			Boolean hasChildren = false;
			// A neighbour has children when some second-level relationship touches it and does not
			// lead back to the centre CI. Example: centre 5, neighbour 9, with rows 9-5 and 9-12:
			// only 9-12 counts, so hasChildren is true.
			Iterator childRowsItr = childrenDetails.getRows("InstanceRelationship", new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), ciId2, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), ciId2, QueryConstants.EQUAL)));
			while(childRowsItr.hasNext()){
				Row childRow = (Row)childRowsItr.next();
				if(!childRow.getLong("DESTINATION_INSTANCE_ID").equals(ciId) && !childRow.getLong("SOURCE_INSTANCE_ID").equals(ciId)){
					hasChildren = true;
					break;
				}
			}
			ciObj.put("hasChildren",hasChildren);
			
			Long relationshipTypeId = (Long)cirelRow.get("ASSOCIATION_TYPEID");
			Long ciRelationshipId = (Long)cirelRow.get("INSTANCE_ID");
			Long relationshipId = (Long)cirelRow.get("MODULE_RELATIONSHIPID");
			String relationshipType = null;
			// A null ASSOCIATION_TYPEID means the instance follows a module relationship. Its type
			// is then read through the "modRelType" alias joined on ModuleRelationship, and
			// TYPE_NAME is used when the centre CI's type is the source module. Otherwise the
			// row's own type applies, and TYPE_NAME is used when ciId is the source instance.
			// Example: rows 5→9 and 9→5 give TYPE_NAME and INVERSE_TYPE_NAME as seen from 5.
			if(relationshipTypeId == null){
				Row modRelRow = relationshipDetails.getRow("ModuleRelationship", new Criteria(Column.getColumn("ModuleRelationship","ENTITY_ID"), relationshipId, QueryConstants.EQUAL));
				relationshipTypeId = modRelRow.getLong("ASSOCIATION_TYPEID");
				Criteria criteria_relTypeName = new Criteria(Column.getColumn("modRelType","ASSOCIATION_TYPEID"),relationshipTypeId,QueryConstants.EQUAL);
				if(citypeId.equals(modRelRow.getLong("SOURCE_MODULEID"))){
					relationshipType = (String)relationshipDetails.getValue("modRelType","TYPE_NAME",criteria_relTypeName);
				}else{
					relationshipType = (String)relationshipDetails.getValue("modRelType","INVERSE_TYPE_NAME",criteria_relTypeName);
				}
			}else{
				Criteria criteria_relTypeName = new Criteria(Column.getColumn("AssociationType","ASSOCIATION_TYPEID"),relationshipTypeId,QueryConstants.EQUAL);
				if(ciId.equals(cirelRow.get("SOURCE_INSTANCE_ID"))){
					relationshipType = (String)relationshipDetails.getValue("AssociationType","TYPE_NAME",criteria_relTypeName);
				}else{
					relationshipType = (String)relationshipDetails.getValue("AssociationType","INVERSE_TYPE_NAME",criteria_relTypeName);
				}	
			}
			
			Boolean additionalFieldsAvailable = false;
			// Checks whether user-defined field aliases are mapped to the relationship's
			// MODULE_RELATIONSHIPID. Only then are the attribute values fetched for ciRelAttr.
			DataObject columnAliasDO = DataAccessUtil.getInstance().get(java.util.Arrays.asList("EntityFieldMapping","ColumnAliases"), new Criteria(Column.getColumn("EntityFieldMapping","ENTITY_ID"),relationshipId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ColumnAliases","IS_UDF"),true,QueryConstants.EQUAL)));
			if(!columnAliasDO.isEmpty()){
				additionalFieldsAvailable = true;
			}
			
			relationDetails.put("relation", relationshipType);
			relationDetails.put("relId", ciRelationshipId.toString());
			// In the module branch this holds the type copied from ModuleRelationship, so the
			// client always gets a type id.
			relationDetails.put("relTypeId", relationshipTypeId.toString());
			if(additionalFieldsAvailable){
				JSONObject ciRelAttr = CMDBApiUtil.getInstance().getRelationshipAttributesInfo(relationshipId,ciRelationshipId,relationshipDetails,columnAliasDO);
				relationDetails.put("ciRelAttr", ciRelAttr);
			}
			
			link.put("source", ciId);
			link.put("target", ciId2);
			link.put("relationshipData", relationDetails);
			nodes.put(ciObj);
			links.put(link);
		}
		JSONObject data = new JSONObject();
		data.put("nodes",nodes);
		data.put("links",links);
		return data;
	}
	
	/**
	 * Collects the ids at the far end of each relationship in relationshipDetails, then queries
	 * every relationship that touches any of them. Relationships touching a mapped CI are
	 * excluded. baseCiid is added to mappedCiids first, so links back to the centre are excluded,
	 * and the caller's Vector keeps that id.
	 */
	private DataObject getChildrenDetails(DataObject relationshipDetails, Vector mappedCiids, Long baseCiid)throws Exception{
		Iterator childrensItr = relationshipDetails.getRows("InstanceRelationship");
		ArrayList<Long> childrenCis = new ArrayList<Long>();
		mappedCiids.add(baseCiid);
		while(childrensItr.hasNext()){
			Row childrenRow = (Row)childrensItr.next();
			if(baseCiid.equals(childrenRow.getLong("SOURCE_INSTANCE_ID"))){
				childrenCis.add((Long) childrenRow.get("DESTINATION_INSTANCE_ID"));
			}else{
				childrenCis.add((Long) childrenRow.get("SOURCE_INSTANCE_ID"));
			}	
		}
		SelectQueryImpl sql = new SelectQueryImpl(new Table("InstanceRelationship"));
		sql.addSelectColumn(Column.getColumn("InstanceRelationship","INSTANCE_ID"));
		sql.addSelectColumn(Column.getColumn("InstanceRelationship","SOURCE_INSTANCE_ID"));
		sql.addSelectColumn(Column.getColumn("InstanceRelationship","DESTINATION_INSTANCE_ID"));
		sql.addSelectColumn(Column.getColumn("InstanceRelationship","ASSOCIATION_TYPEID"));
		sql.addSelectColumn(Column.getColumn("InstanceRelationship","MODULE_RELATIONSHIPID"));
		Criteria cr = new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), childrenCis.toArray(), QueryConstants.IN);
		cr = cr.or(new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), childrenCis.toArray(), QueryConstants.IN));
		if(mappedCiids != null && mappedCiids.size()>0){
			// Both ends must fall outside the mapped set. A relationship between a new CI and an
			// already-drawn CI is therefore left out.
			cr = cr.and(new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), mappedCiids.toArray(), QueryConstants.NOT_IN).and(new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), mappedCiids.toArray(), QueryConstants.NOT_IN)));
		}
		sql.setCriteria(cr);
		return DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * Loads every relationship in which ciID is source or destination, together with the data
	 * needed to label the rows without further queries. That data covers both CIs under the
	 * aliases sourceci and destinationci, their types under sourcecitype and destinationcitype,
	 * the association types for direct and module relationships, and other-app rows.
	 */
	private DataObject getCIRelationshipsDetails(Long ciID,Vector ciIds2) throws Exception{
		SelectQueryImpl sql=new SelectQueryImpl(new Table("InstanceRelationship"));
				
		// The inner joins drop any relationship whose source or destination has no CI row.
		sql.addJoin(new Join("InstanceRelationship","CI",new String[]{"DESTINATION_INSTANCE_ID"},new String[]{"CIID"},"InstanceRelationship","destinationci",Join.INNER_JOIN));
		sql.addJoin(new Join("InstanceRelationship","CI",new String[]{"SOURCE_INSTANCE_ID"},new String[]{"CIID"},"InstanceRelationship","sourceci",Join.INNER_JOIN));
		sql.addJoin(new Join("InstanceRelationship","AssociationType",new String[]{"ASSOCIATION_TYPEID"},new String[]{"ASSOCIATION_TYPEID"},Join.LEFT_JOIN));
		sql.addJoin(new Join("CI","EntityDefinition",new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"},"sourceci","sourcecitype",Join.LEFT_JOIN));	
		sql.addJoin(new Join("CI","EntityDefinition",new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"},"destinationci","destinationcitype",Join.LEFT_JOIN));	
		 // The other-app join matches either end of the relationship. The result then holds
		 // CIInfo_OtherApps rows for the centre CI and for each neighbour, and readers select them
		 // by CIID.
		 sql.addJoin(new Join("InstanceRelationship","CIInfo_OtherApps",
					new Criteria(Column.getColumn("InstanceRelationship","SOURCE_INSTANCE_ID"), Column.getColumn("CIInfo_OtherApps", "CIID"), QueryConstants.EQUAL).
					or(new Criteria(Column.getColumn("InstanceRelationship", "DESTINATION_INSTANCE_ID"), Column.getColumn("CIInfo_OtherApps", "CIID"), QueryConstants.EQUAL)),
					Join.LEFT_JOIN)
				 );
		
		sql.addJoin(new Join("InstanceRelationship","ModuleRelationship",new String[]{"MODULE_RELATIONSHIPID"},new String[]{"ENTITY_ID"},Join.LEFT_JOIN)); 
		// A second AssociationType join under the alias "modRelType" carries the type of a module
		// relationship apart from the instance's own AssociationType.
		sql.addJoin(new Join("ModuleRelationship","AssociationType",new String[]{"ASSOCIATION_TYPEID"},new String[]{"ASSOCIATION_TYPEID"},"ModuleRelationship", "modRelType",Join.LEFT_JOIN));
		sql.addSelectColumn(new Column("InstanceRelationship","*"));
        sql.addSelectColumn(new Column("ModuleRelationship","ENTITY_ID"));
        sql.addSelectColumn(new Column("ModuleRelationship","SOURCE_MODULEID"));
        sql.addSelectColumn(new Column("ModuleRelationship","DESTINATION_MODULEID"));
        sql.addSelectColumn(new Column("ModuleRelationship","ASSOCIATION_TYPEID"));
        Column col = Column .getColumn("CIInfo_OtherApps", "MODULE");
        col.minimum();
        sql.addSelectColumn(col);
        sql.addSelectColumn(Column .getColumn("CIInfo_OtherApps", "CIINFOID"));
        sql.addSelectColumn(Column .getColumn("CIInfo_OtherApps", "COUNT"));
        sql.addSelectColumn(Column .getColumn("CIInfo_OtherApps", "APPLICATION"));
        sql.addSelectColumn(Column .getColumn("CIInfo_OtherApps", "CIID"));
        sql.addSelectColumn(Column .getColumn("CIInfo_OtherApps", "URL"));
        sql.addSelectColumn(new Column("destinationci","CIID"));
		sql.addSelectColumn(new Column("destinationci","CINAME"));
		sql.addSelectColumn(new Column("destinationci","ENTITY_ID"));
		sql.addSelectColumn(new Column("sourceci","CIID"));
		sql.addSelectColumn(new Column("sourceci","CINAME"));
		sql.addSelectColumn(new Column("sourceci","ENTITY_ID"));
		sql.addSelectColumn(new Column("AssociationType","ASSOCIATION_TYPEID"));
		sql.addSelectColumn(new Column("AssociationType","TYPE_NAME"));
		sql.addSelectColumn(new Column("AssociationType","INVERSE_TYPE_NAME"));
		sql.addSelectColumn(new Column("modRelType","ASSOCIATION_TYPEID"));
		sql.addSelectColumn(new Column("modRelType","TYPE_NAME"));
		sql.addSelectColumn(new Column("modRelType","INVERSE_TYPE_NAME"));
		sql.addSelectColumn(new Column("sourcecitype","ENTITY_ID"));
		sql.addSelectColumn(new Column("sourcecitype","DISPLAY_NAME"));
		sql.addSelectColumn(new Column("sourcecitype","API_NAME"));
		sql.addSelectColumn(new Column("sourcecitype","API_PLURAL_NAME"));
		sql.addSelectColumn(new Column("sourcecitype","ICON"));
		sql.addSelectColumn(new Column("destinationcitype","ENTITY_ID"));
		sql.addSelectColumn(new Column("destinationcitype","DISPLAY_NAME"));
		sql.addSelectColumn(new Column("destinationcitype","API_NAME"));
		sql.addSelectColumn(new Column("destinationcitype","API_PLURAL_NAME"));
		sql.addSelectColumn(new Column("destinationcitype","ICON"));
		Criteria cr=new Criteria(Column.getColumn("InstanceRelationship","SOURCE_INSTANCE_ID"),ciID,QueryConstants.EQUAL);
		cr = cr.or(new Criteria(Column.getColumn("InstanceRelationship","DESTINATION_INSTANCE_ID"),ciID,QueryConstants.EQUAL));
		
		// Only relationships whose destination CI type belongs to the "cmdb" category are kept;
		// the source side's category is not checked.
		cr = cr.and(new Criteria(Column.getColumn("destinationcitype","CATEGORY_ID"), CustomModuleUtil.getCategoryId("cmdb"),QueryConstants.EQUAL));
		if(ciIds2 != null && ciIds2.size()>0){
				cr = cr.and(new Criteria(Column.getColumn("InstanceRelationship","DESTINATION_INSTANCE_ID"),ciIds2.toArray(),QueryConstants.NOT_IN).and(new Criteria(Column.getColumn("InstanceRelationship","SOURCE_INSTANCE_ID"),ciIds2.toArray(),QueryConstants.NOT_IN)));
		}
		sql.setCriteria(cr);
		// Rows come back sorted by the instance association type name. Module-only relationships
		// have no value in that column.
		SortColumn sc = new SortColumn(Column.getColumn("AssociationType","TYPE_NAME"),true);
	 	sql.addSortColumn(sc);
	 	DataObject ciRelDO = DataAccessUtil.getInstance().get(sql);
	 	return ciRelDO;
	}
	
	/**
	 * Adds to jsonObjMain one entry keyed "CI"+ciId, whose value is the array of child nodes
	 * related to ciId. Each node's fromId points back to that key. Example: centre 5 related to 9
	 * and 12 gives "CI5":[{id:"CI9",fromId:"CI5"},{id:"CI12",fromId:"CI5"}]. Unlike
	 * getCIRelationshipDetailsAsJSON, this method reads every neighbour field from the single
	 * relationship query and does not add ciId to alreadyMappedCIs.
	 */
	public JSONObject getCIChartJSON(JSONObject jsonObjMain,Long ciId,Vector alreadyMappedCIs) throws Exception{
			JSONArray childrenArray = new JSONArray();
			String ciIdNode = "CI"+ciId;
			Long citypeId = CMDBApiUtil.getInstance().getEntityIDForCIID(ciId);
			DataObject relationshipDetails = getCIRelationshipsDetails(ciId,alreadyMappedCIs);
			Iterator ciRelationshipRowsItr = relationshipDetails.getRows("InstanceRelationship");
			while(ciRelationshipRowsItr.hasNext()){
				Row cirelRow = (Row)ciRelationshipRowsItr.next();
				Long ciId2 = (Long)cirelRow.get("DESTINATION_INSTANCE_ID");
				String ciAlias = "destinationci";
				String entityAlias = "destinationcitype";
				// The alias pair follows the end at which the neighbour sits, so name and type are
				// read from the matching joined copy of CI and EntityDefinition.
				if(ciId2.equals(ciId)){
					ciId2 = cirelRow.getLong("SOURCE_INSTANCE_ID");
					ciAlias = "sourceci";
					entityAlias = "sourcecitype"; 
				}	
				Criteria criteria_ciName = new Criteria(Column.getColumn(ciAlias,"CIID"),ciId2,QueryConstants.EQUAL);
				String ciName = (String)relationshipDetails.getValue(ciAlias,"CINAME",criteria_ciName);
				Long ciTypeID = (Long)relationshipDetails.getValue(ciAlias,"ENTITY_ID",criteria_ciName);
				// title keeps the full name for the node's "name". The shortened ciName is
				// computed but not put into the JSON.
				String title = ciName;
				if(ciName.length()>15){
					ciName = StringUtil.getInstance().getUnHTMLTrimmedString(ciName, 25);
				}
						
				Criteria criteria_ciTypeName = new Criteria(Column.getColumn(entityAlias, "ENTITY_ID"),ciTypeID,QueryConstants.EQUAL);
				String ciTypeName = (String)relationshipDetails.getValue(entityAlias,"DISPLAY_NAME",criteria_ciTypeName);
				String apiName = relationshipDetails.getRow(entityAlias,criteria_ciTypeName).getString("API_NAME");
				String apiPluralName = relationshipDetails.getRow(entityAlias,criteria_ciTypeName).getString("API_PLURAL_NAME");
				Long mediaId = (Long)relationshipDetails.getValue(entityAlias,"ICON",criteria_ciTypeName);
				Long ciRelId = (Long)cirelRow.get("INSTANCE_ID");
				
				Long relationshipTypeId = (Long)cirelRow.get("ASSOCIATION_TYPEID");
				String relationshipType;
				// Same orientation rule as in getCIRelationshipDetailsAsJSON: a module
				// relationship is oriented by the centre CI's type, and a direct type by whether
				// ciId is the source instance.
				if(relationshipTypeId == null){
					Long relationshipId = cirelRow.getLong("MODULE_RELATIONSHIPID");
					Row modRelRow = relationshipDetails.getRow("ModuleRelationship", new Criteria(Column.getColumn("ModuleRelationship","ENTITY_ID"), relationshipId, QueryConstants.EQUAL));
					relationshipTypeId = modRelRow.getLong("ASSOCIATION_TYPEID");
					Criteria criteria_relTypeName = new Criteria(Column.getColumn("modRelType","ASSOCIATION_TYPEID"),relationshipTypeId,QueryConstants.EQUAL);
					if(citypeId.equals(modRelRow.getLong("SOURCE_MODULEID"))){
						relationshipType = (String)relationshipDetails.getValue("modRelType","TYPE_NAME",criteria_relTypeName);
					}else{
						relationshipType = (String)relationshipDetails.getValue("modRelType","INVERSE_TYPE_NAME",criteria_relTypeName);
					}
				}else{
					Criteria criteria_relTypeName = new Criteria(Column.getColumn("AssociationType","ASSOCIATION_TYPEID"),relationshipTypeId,QueryConstants.EQUAL);
					if(ciId.equals(cirelRow.get("SOURCE_INSTANCE_ID"))){
						relationshipType = (String)relationshipDetails.getValue("AssociationType","TYPE_NAME",criteria_relTypeName);
					}else{
						relationshipType = (String)relationshipDetails.getValue("AssociationType","INVERSE_TYPE_NAME",criteria_relTypeName);
					}
				}	
				
				// Default icon path, used when the neighbour's type has no ICON media id.
				String imgURL = "/custom/citypeimages/citype_icon.png";
				if(mediaId != null){
					imgURL = "/api/v3/ci_types/"+ciTypeID+"/images/"+mediaId;	
				}
				JSONObject ciObject = new JSONObject(); 
				String ciIdNode2 = "CI"+ciId2;
				ciObject.put("id", ciIdNode2);
				ciObject.put("name", title);
				ciObject.put("fromId", ciIdNode);
				JSONObject ciData = new JSONObject();
				boolean isUserAllowedToViewAsset = true;
				// The view permission is checked for the neighbour ciId2, not the centre CI.
				if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
					isUserAllowedToViewAsset = CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), ciId2);
				}
				if(isUserAllowedToViewAsset){						
					ciData.put("canview", "true");
				}
				else{
					ciData.put("canview", "false");
				}
				ciData.put("ciType", ciTypeName);
				ciData.put("imageIcon", imgURL);
				ciData.put("relation", relationshipType);
				ciData.put("api_name", apiName);
				ciData.put("api_plural_name",apiPluralName);
				ciData.put("ciid", ciId2.toString());
				ciData.put("relId",ciRelId.toString());
				ciData.put("relTypeId",relationshipTypeId.toString());
				// Release visibility is resolved once per relationship row, using the centre ciId.
				// Here only the release filter applies to the neighbour's rows, and no total count
				// is added.
				if(relationshipDetails.containsTable("CIInfo_OtherApps")){
					Boolean canViewRelease = false;
					if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
					{
						AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
		                canViewRelease = sdpBridge.renderReleaseTabCIAssoc(ciId);
					}
					
					JSONArray otherAppsInfo = new JSONArray();
					Criteria otherAppsCri=new Criteria(Column.getColumn("CIInfo_OtherApps", "CIID"),ciId2,QueryConstants.EQUAL);
					Iterator otherAppsRowsItr = relationshipDetails.getRows("CIInfo_OtherApps",otherAppsCri);
					while(otherAppsRowsItr.hasNext()){
						JSONObject ciOtherData =new JSONObject();
						Row otherAppRow = (Row)otherAppsRowsItr.next();
						Long count = (Long)otherAppRow.get("COUNT");
						String module = (String)otherAppRow.get("MODULE");
						String url = (String)otherAppRow.get("URL");
						String appName = (String)otherAppRow.get("APPLICATION");
						if((module.equals("Release") || module.equals("EmergencyRelease")) && !canViewRelease ){
							continue;
						}
						ciOtherData.put("url", url);
						ciOtherData.put("appName", appName);
						ciOtherData.put("module", module);
						ciOtherData.put("count", count.toString());
						otherAppsInfo.put(ciOtherData);
					}
					ciData.put("otherAppsInfo", otherAppsInfo);
				}
				
				Boolean additionalFieldsAvailable = false;
				// Here the lookup key is the module relationship's entity id.
				DataObject columnAliasDO = DataAccessUtil.getInstance().get(java.util.Arrays.asList("EntityFieldMapping","ColumnAliases"), new Criteria(Column.getColumn("EntityFieldMapping","ENTITY_ID"),cirelRow.getLong("MODULE_RELATIONSHIPID"),QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ColumnAliases","IS_UDF"),true,QueryConstants.EQUAL)));
				if(!columnAliasDO.isEmpty()){
					additionalFieldsAvailable = true;
				}
				
				// Only the relationship instance id is sent. The attribute values themselves are
				// not loaded here.
				if(additionalFieldsAvailable){
					JSONObject ciRelAttr = new JSONObject();
					ciRelAttr.put("ciRelId", ciRelId.toString());
					ciData.put("ciAttribute", ciRelAttr);
				}
				checkAndAddVIPDetails(ciData,ciTypeID,ciId2);
				ciObject.put("data", ciData);
				childrenArray.put(ciObject);
			}
		jsonObjMain.put(ciIdNode, childrenArray);
		return jsonObjMain;
	}
	
	/**
	 * Extension point called by each builder just before its node data is attached. Overrides
	 * receive the node's data object, its CI type id and its CI id.
	 */
	protected void checkAndAddVIPDetails(JSONObject ciData,Long ciTypeId,Long ciId) throws Exception{
		ciData.put("VIP", "");
	}
	
	/**
	 * Builds the starting map: a single root node for ciId whose fromId is "root", and relation
	 * and relId are set to fixed root values. The node also carries a background colour and an
	 * alert image chosen from the CI's other-app modules. When a request is given, the same JSON
	 * is stored on it as the attribute "initialJSON" and returned as well.
	 */
	public JSONObject setInitialMapData(HttpServletRequest request,Long ciId) throws Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("CI"));

		String[] ciType_Id = {"ENTITY_ID"};
		String[] ciType_Id2 = {"ENTITY_ID"};
		// The type join is an inner join, so a CI without an EntityDefinition row yields no CI
		// row. Name, type and icon then keep their defaults.
		Join ciType_join = new Join("CI", "EntityDefinition", ciType_Id, ciType_Id2, Join.INNER_JOIN);
		sq.addJoin(ciType_join);

		String[] ci_Id = {"CIID"};
		Join otherApps = new Join("CI", "CIInfo_OtherApps", ci_Id, ci_Id, Join.LEFT_JOIN);
		sq.addJoin(otherApps);

		sq.addSelectColumn(new Column("CI", "CIID"));
		sq.addSelectColumn(new Column("CI", "CINAME"));
		sq.addSelectColumn(new Column("CI", "ENTITY_ID"));
		sq.addSelectColumn(new Column("EntityDefinition", "DISPLAY_NAME"));
		sq.addSelectColumn(new Column("EntityDefinition","ICON"));
		sq.addSelectColumn(new Column("EntityDefinition","ENTITY_ID"));
		sq.addSelectColumn(new Column("EntityDefinition", "API_PLURAL_NAME"));
		sq.addSelectColumn(new Column("CIInfo_OtherApps", "*"));

		Criteria cr=new Criteria(Column.getColumn("CI","CIID"),ciId,QueryConstants.EQUAL);
		sq.setCriteria(cr);

		DataObject dObject = DataAccessUtil.getInstance().get(sq);
		Iterator iterator = dObject.getRows("CI");
		String ciName = "";
		String ciTypeName = "";
		String imageName = "/custom/citypeimages/citype_icon.png";
		Long entityId = null;
		String apiPluralName = null;
		// At most one CI row can match the id filter, so a single if is enough. getFirstValue
		// below reads that CI's type row.
		if(iterator.hasNext()){
			Row row = (Row)iterator.next();
			ciName = (String)row.get("CINAME");
			Long ciTypeId = (Long)row.get("ENTITY_ID");
			boolean isScannedCIType = false;
			if(isScannedCIType && ciName.indexOf(".") > 0 && !ScanUtil.getInstance().isValidIp(ciName))
			{
				ciName =  ciName.substring(0, ciName.indexOf("."));
			}

			ciTypeName = (String)dObject.getFirstValue("EntityDefinition","DISPLAY_NAME");
			Long mediaId = null;
			mediaId = (Long)dObject.getFirstValue("EntityDefinition","ICON");
			entityId = (Long)dObject.getFirstValue("EntityDefinition","ENTITY_ID");
			apiPluralName = (String)dObject.getFirstValue("EntityDefinition", "API_PLURAL_NAME");
			if(mediaId != null){
				imageName = "/api/v3/ci_types/"+entityId+"/images/"+mediaId;	
			}else{
				imageName = "/custom/citypeimages/citype_icon.png";
			}
		}
		String nodeColor = "FFFFFF";
		String alertImg = "../images/CI_info_attrib.png";
		if(dObject.containsTable("CIInfo_OtherApps")){

			// Colour precedence is Problems, then Changes, then Incidents. Example: rows for
			// Incidents and Changes but none for Problems give CFF4E3. With none of the three, the
			// node stays FFFFFF with the plain image.
			Criteria problemCrt = new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), "Problems", QueryConstants.EQUAL,false);
			Criteria incidentsCrt = new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), "Incidents", QueryConstants.EQUAL,false);
			Criteria changeCrt = new Criteria(Column.getColumn("CIInfo_OtherApps", "MODULE"), "Changes", QueryConstants.EQUAL,false);
			if(dObject.getRow("CIInfo_OtherApps", problemCrt) != null){
				nodeColor = "FFDEDE";
				alertImg = "../images/CI_info_attrib_alert.png";
			}
			else if(dObject.getRow("CIInfo_OtherApps", changeCrt) != null){
				nodeColor = "CFF4E3";
				alertImg = "../images/CI_info_attrib_alert.png";
			}
			else if(dObject.getRow("CIInfo_OtherApps", incidentsCrt) != null){
				nodeColor = "E3EBF2";
				alertImg = "../images/CI_info_attrib_alert.png";
			}

		}


		String title = ciName;
		JSONObject initialJSON = new JSONObject();
		JSONArray rootArray = new JSONArray();
		JSONObject rootObject = new JSONObject();
		String ciIdNode = "CI"+ciId;
		rootObject.put("id", ciIdNode);
		rootObject.put("name", ciName);
		rootObject.put("fromId", "root");
		JSONObject dataObject = new JSONObject();
		dataObject.put("ciType", ciTypeName);
		dataObject.put("imageIcon", imageName);
		dataObject.put("relation", "parent");
		dataObject.put("relId", "root");
		dataObject.put("relTypeId", "_0");
		dataObject.put("api_plural_name", apiPluralName);
		dataObject.put("typeId", entityId);
    	dataObject.put("ciid", ciId);
		if(dObject.containsTable("CIInfo_OtherApps")){
			Boolean canViewRelease = false;
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                canViewRelease = sdpBridge.renderReleaseTabCIAssoc(ciId);
			}
			JSONArray otherAppsInfo = new JSONArray();
			// No CIID filter is needed here, because the query returned other-app rows for this CI
			// only.
			Iterator otherAppsRowsItr = dObject.getRows("CIInfo_OtherApps");
			while(otherAppsRowsItr.hasNext()){
				JSONObject ciOtherData =new JSONObject();
				Row otherAppRow = (Row)otherAppsRowsItr.next();
				Long count = (Long)otherAppRow.get("COUNT");
				String module = (String)otherAppRow.get("MODULE");
				String url = (String)otherAppRow.get("URL");
				String appName = (String)otherAppRow.get("APPLICATION");
				if((module.equals("Release") || module.equals("EmergencyRelease")) && !canViewRelease ){
					continue;
				}
				ciOtherData.put("url", url);
				ciOtherData.put("appName", appName);
				ciOtherData.put("module", module);
				ciOtherData.put("count", count.toString());
				otherAppsInfo.put(ciOtherData);
			}
			dataObject.put("otherAppsInfo", otherAppsInfo);
		}

		Criteria ci_criteria = new Criteria(Column.getColumn("CI","CIID"),ciId,QueryConstants.EQUAL);
		// The type id is read again from the CI row for the VIP hook. It is null when no CI row
		// matched.
		Long typeId = (Long)dObject.getValue("CI","ENTITY_ID",ci_criteria);
		checkAndAddVIPDetails(dataObject,typeId,ciId);
		rootObject.put("data", dataObject);
		rootArray.put(rootObject);
		initialJSON.put("root", rootArray);
		if(request != null)
		{
			request.setAttribute("initialJSON", initialJSON);
		}
		return initialJSON;
	}
}
