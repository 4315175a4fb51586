/*
 * Translates XML API requests about relationships between configuration items (CIs) into calls on
 * the JSON entity API, and builds XML replies. add parses each addrelationship record with
 * getRelationships, resolves the target CI, the related CIs and the association type through
 * database queries, and turns the record into a JSON payload in xmlToJsonConvertor for one
 * bulk-add call under the target CI. deleteRelationship first checks the document's structure,
 * then finds matching InstanceRelationship rows in either direction and deletes them one at a
 * time. read lists one CI's relationships over every association field in its metainfo and groups
 * them by association type name into a new XML document. The constructor sets the technician id,
 * locale and resource bundle that most error messages here use.
 */
package com.calvodex.servicedesk.api.cmdb.ci;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AssociationTypeBean;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CIRelationshipExecutor {  

    private static Logger logger = Logger.getLogger(CIRelationshipExecutor.class.getName());

    /**
     * Starts at -1 and is always replaced by the constructor argument; getLocale also reads it.
     */
    private Long technicianId = -1L;
    private Locale locale = null;
    /**
     * Stays null if the locale lookup in the constructor throws, because that exception is only
     * printed.
     */
    private APIResourceBundle bnd = null;

    /**
     * The locale and bundle are looked up once here for the given technician and reused by every
     * later call on this instance.
     */
    public CIRelationshipExecutor(Long technicianId) {
        this.technicianId = technicianId;
        try {
            this.locale = ResourcesUtil.getInstance().getLocale(technicianId);
            bnd = new APIResourceBundle(this.locale);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Checks run in a fixed order and the first failure throws. Missing or empty tags give code
     * 3021, and more than one deleterelationship gives 3026. A null document is reported as a
     * missing relationships tag. Only the first fromci and relationshiptype elements anywhere in
     * the document are checked, and relatedcis is only checked for being present, not for its
     * content.
     */
    private void deleteXmlValidation(Document doc) throws SDPAPIException {
		if(doc != null && doc.getElementsByTagName("relationships").item(0)!=null) {
			if(doc.getElementsByTagName("deleterelationship").item(0) == null) {
				Object[] param = {"<deleterelationship>"};
				throw new SDPAPIException(bnd.getString("sdp.api.xml.tag.missing",param), 3021);
			}
			else if(doc.getElementsByTagName("deleterelationship").getLength() >1) {
				Object[] param = {"<deleterelationship>"};
				throw new SDPAPIException(bnd.getString("sdp.admin.api.xml.unsupported.operation",param), 3026);
			}
			else if(doc.getElementsByTagName("fromci").getLength() == 0) {
				Object[] param = {"<fromci>"};
				throw new SDPAPIException(bnd.getString("sdp.api.xml.tag.missing",param), 3021);
			}
			else if(doc.getElementsByTagName("fromci").item(0).getFirstChild() == null || doc.getElementsByTagName("fromci").item(0).getFirstChild().getNodeValue().trim().equals("")) {
				Object[] param = {"<fromci>"};
				throw new SDPAPIException(bnd.getString("sdp.api.xml.emptytag.specified",param), 3021);
			}
			else if(doc.getElementsByTagName("relationshiptype").getLength() == 0) {
				Object[] param = {"<relationshiptype>"};
				throw new SDPAPIException(bnd.getString("sdp.api.xml.tag.missing",param), 3021);
			}
			else if(doc.getElementsByTagName("relationshiptype").item(0).getFirstChild() == null || doc.getElementsByTagName("relationshiptype").item(0).getFirstChild().getNodeValue().trim().equals("")) {
				Object[] param = {"<relationshiptype>"};
				throw new SDPAPIException(bnd.getString("sdp.api.xml.emptytag.specified",param), 3021);
			}
			else if(doc.getElementsByTagName("relatedcis").getLength() == 0) {
				Object[] param = {"<relatedcis>"};
				throw new SDPAPIException(bnd.getString("sdp.api.xml.tag.missing",param), 3021);
			}
		}
		else {
			Object[] param = {"<relationships>"};
			throw new SDPAPIException(bnd.getString("sdp.api.xml.tag.missing",param), 3021);
		}
	}
    
    /**
     * Returns the input document, rewritten as a success reply, as a string. The return sits
     * inside the loop, so only the first parsed record is acted on. In this mode the parser reads
     * the CI from fromci and takes each ci element's own text as a related CI name.
     */
    public String deleteRelationship(Document inputXML) throws Exception{
        ArrayList<Relationship> records = null;
        deleteXmlValidation(inputXML);
        records = getRelationships(inputXML,"deleterelationship","fromci");
        for (Relationship record : records) {
            // One query loads both the source CI and the related CIs by name; the source row is
            // then picked out by CINAME.
            DataObject ci = getCiDo(record.relcis, null, record.fromci);
            Row fromCiRow = ci.getRow("CI", new Criteria(Column.getColumn("CI", "CINAME"), record.fromci, QueryConstants.EQUAL));
            if(fromCiRow == null) {
                throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchci.available",new Object[]{String.valueOf(record.fromci)}),3021);
            }
            Long fromCiId = fromCiRow.getLong("CIID");
            Long fromciEntityId = fromCiRow.getLong("ENTITY_ID");
            String entityName = CustomModuleUtil.getEntityName(fromciEntityId);
            // Matches relationships stored in either direction, so a relationship created from the
            // other CI is also found.
            ArrayList<Long> instanceRelId = getInstanceRelationshipId(fromCiId, record.relcis, record.type);            
            for(Long relId : instanceRelId) {
                // The delete path is built from the entity name of the source CI's own type, under
                // its assoc_ci_relationships association.
                String reqPath = entityName + "/" + fromCiId + "/assoc_ci_relationships";
                HashMap<String, Object> transientObj = new HashMap<>();
                transientObj.put("data_from", "API");
                // Each relationship is deleted in its own call. A failure throws after any earlier
                // deletions in this loop have already been sent.
                APIRequest deleteApi = SDPAPIUtil.invokeDeleteAPI("association_ci_relationship", relId, reqPath, ServiceDeskUtil.getInstance().getUserId(), false, false, false, transientObj);
                if(!SDPAPIUtil.isAPICallSuccessfull(deleteApi)) {
                    logger.log(Level.INFO,"error occured while deleting relationships"+deleteApi.result.er.getResultJSON(EntityOperation.DELETE));
                    throw new Exception(SDPAPIUtil.getI18NString("sdp.api.internalerror"));
                }
            }
            // An empty match list means no relationship of that type linked the CIs, which gives
            // error 3018. Otherwise the reply replaces the relationships element with tag and
            // success information in the caller's document.
            if(!instanceRelId.isEmpty()){
                SDPAPIXMLUtil.getInstance().updateTagInformation(inputXML, SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("APIVERSION").toString(), "delete");
                SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("sdp.admin.common.deletedsuccessfully"), locale, technicianId);
                Element operation = (Element) inputXML.getElementsByTagName("API").item(0);
                if(inputXML.getElementsByTagName("relationships").item(0) != null){
                    operation.removeChild(inputXML.getElementsByTagName("relationships").item(0));
                }
                return SDPAPIXMLUtil.getInstance().getDocumentAsString(inputXML);
            }
            else{
                Object[] param={record.fromci};
                throw new SDPAPIException(bnd.getString("sdp.api.delete.relationsship.norelationshipci",param),3018);
            }
        }
        // Reached only when the relationships element holds nothing but text nodes, because
        // getRelationships then returns an empty list without throwing.
        return "";
    }
  
    /**
     * Returns InstanceRelationship ids where fromCi is the source and the type name equals
     * relType, or fromCi is the destination and the inverse type name equals relType. Example:
     * with a type whose name is "Depends On" and inverse "Used By", asking for "Used By" from CI
     * 10 matches a row 30→10 of that type through the inverse branch.
     */
    private ArrayList<Long> getInstanceRelationshipId(Long fromCi, ArrayList<Long> relcis, String relType) throws Exception {
        ArrayList<Long> toReturn = new ArrayList<Long>();
        Criteria criteria = new Criteria(Column.getColumn("InstanceRelationship", "SOURCE_INSTANCE_ID"), fromCi, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("AssociationType","TYPE_NAME"),relType,QueryConstants.EQUAL);
        Criteria inverseCriteria = new Criteria(Column.getColumn("InstanceRelationship","DESTINATION_INSTANCE_ID"),fromCi,QueryConstants.EQUAL);
        inverseCriteria = inverseCriteria.and(Column.getColumn("AssociationType","INVERSE_TYPE_NAME"),relType,QueryConstants.EQUAL);
        // relcis actually holds the CI name strings from the parser. A "*" entry drops the name
        // filter, so every relationship of the given type on fromCi is returned.
        if(!relcis.contains("*")){

            criteria = criteria.and(new Criteria(Column.getColumn("destination_ci","CINAME"),relcis.toArray(),QueryConstants.IN));
            inverseCriteria = inverseCriteria.and(new Criteria(Column.getColumn("source_ci","CINAME"),relcis.toArray(),QueryConstants.IN));
        }
        ArrayList<Column> columns = new ArrayList<Column>();
        columns.add(Column.getColumn("InstanceRelationship", "INSTANCE_ID"));
        ArrayList<Join> joins = new ArrayList();
        joins.add(new Join("InstanceRelationship", "AssociationType",new String[]{"ASSOCIATION_TYPEID"}, new String[]{"ASSOCIATION_TYPEID"}, Join.LEFT_JOIN));
        // The CI table is joined twice, under the aliases source_ci and destination_ci, so the
        // name filters above can test each end of the relationship separately.
        joins.add(new Join("InstanceRelationship", "CI",new String[]{"SOURCE_INSTANCE_ID"}, new String[]{"CIID"}, "InstanceRelationship","source_ci", Join.LEFT_JOIN));
        joins.add(new Join("InstanceRelationship", "CI",new String[]{"DESTINATION_INSTANCE_ID"}, new String[]{"CIID"}, "InstanceRelationship","destination_ci", Join.LEFT_JOIN));
        DataObject dataObject = CIExecutor.getInstance().getDataObject(Table.getTable("InstanceRelationship"), columns, criteria.or(inverseCriteria), joins);
        // An empty result has no InstanceRelationship table, so an empty list is returned.
        if(dataObject.containsTable("InstanceRelationship")) {
            Iterator iterator = dataObject.getRows("InstanceRelationship");
            while(iterator.hasNext()) {
                Row row = (Row)iterator.next();
                toReturn.add(row.getLong("INSTANCE_ID"));
            }
        }
        return toReturn;
    }

    /**
     * Each record becomes one bulk-add call under its target CI. All records are validated and
     * sent in turn, and a failing record throws after earlier ones were already added. Parsing
     * uses the default tag names addrelationship and toci.
     */
    public String add(Document inputXML) throws Exception{
        ArrayList<Relationship> records = null;
        records = getRelationships(inputXML,null,null);
        for(Relationship record : records){
            DataObject tociDo = getCiDo(null, record.toci,null);
            // The code treats a size of -1 as no matching rows, for both the target CI and the
            // requested CI type.
            if(tociDo.size("CI") == -1){
                throw new SDPAPIException(bnd.getString("sdp.admin.api.ci.unknown",new Object[]{String.valueOf(record.toci)}),3021);
            }
            else if(getEntityDefinitionDo(record.relcitype).size("EntityDefinition") == -1){
                throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.unknown",new Object[]{String.valueOf(record.relcitype)}),3021);
            }
            // The first CI row is used if several CIs share the name; its type's API plural name
            // and its id form the request path.
            String apiName = tociDo.getFirstRow("EntityDefinition").getString("API_PLURAL_NAME");
            Long entityId = tociDo.getFirstRow("CI").getLong("CIID");
            JSONObject inputData = xmlToJsonConvertor(record,tociDo);
            String entityName = "association_ci_relationship";
            String reqPath = apiName+"/"+entityId+"/assoc_ci_relationships";
            // When a module-specific relationship exists between the two CI types, the payload
            // goes to that relationship's entity and path instead of the generic
            // association_ci_relationship.
            if(inputData.getBoolean("isRelationshipExist")){
                entityName = inputData.getString("entityName");
                reqPath = apiName+"/"+entityId+"/"+inputData.getString("apiPluralName");
            }
            HashMap<String, Object> transientObj = new HashMap<>();
            transientObj.put("data_from","API");
            // All related CIs of the record are added together through the JSON array built by
            // xmlToJsonConvertor.
            APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI(entityName, reqPath, inputData.getJSONArray("relationships"), MDHThreadLocal.getUserId(), false, false, false, false, transientObj, false, false);
            if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
                JSONObject response = apiRequest.er.getResultJSON(EntityOperation.ADD);
                logger.log(Level.INFO,"Error occured while adding relationships->"+apiRequest.er.getResultJSON(EntityOperation.ADD).toString());
                // Only the first message of the first response status is passed back to the
                // caller, with code 3026.
                throw new SDPAPIException((String) response.getJSONArray("response_status").getJSONObject(0).getJSONArray("messages").getJSONObject(0).get("message"),3026);
            }
        }
        // The reply reuses the caller's document: the records element is removed and tag and
        // success information are added.
        Element headTag = (Element) inputXML.getElementsByTagName("API").item(0);
        NodeList recList = inputXML.getElementsByTagName("records");
        if(recList != null && recList.item(0) != null){
            headTag.removeChild((Element) inputXML.getElementsByTagName("records").item(0));
        }
        SDPAPIXMLUtil.getInstance().updateTagInformation(inputXML, SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("APIVERSION").toString(), "add");
        SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("sdp.admin.api.relationship.added.success"), locale, technicianId);
        return SDPAPIXMLUtil.getInstance().getDocumentAsString(inputXML);
    }

    /**
     * Builds one CI query joined with EntityDefinition, in one of three modes. With fromci and
     * relcis it matches either the source name or any related name. With relcis only it matches
     * the related names. Otherwise it matches toci exactly. Example: getCiDo(["db1","db2"], null,
     * "web1") selects CIs named web1, db1 or db2.
     */
    private DataObject getCiDo(ArrayList relcis, String toci, String fromci) throws Exception{
        ArrayList<Column> columns = new ArrayList();
        columns.add(Column.getColumn("CI", "CIID"));
        columns.add(Column.getColumn("CI", "ENTITY_ID"));
        columns.add(Column.getColumn("CI", "CINAME"));
        columns.add(Column.getColumn("EntityDefinition","DISPLAY_NAME"));
        columns.add(Column.getColumn("EntityDefinition","API_PLURAL_NAME"));
        columns.add(Column.getColumn("EntityDefinition","ENTITY_ID"));
        ArrayList<Join> joins = new ArrayList();
        joins.add(new Join("CI","EntityDefinition",new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"},Join.LEFT_JOIN));
        Criteria criteria = null;
        if(fromci != null && relcis != null ){
            criteria = new Criteria(Column.getColumn("CI", "CINAME"), fromci, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("CI", "CINAME"), relcis.toArray(), QueryConstants.IN));
        }
        else if(relcis != null){
            criteria = new Criteria(Column.getColumn("CI", "CINAME"), relcis.toArray(), QueryConstants.IN);
        }
        else{
            criteria = new Criteria(Column.getColumn("CI", "CINAME"), toci, QueryConstants.EQUAL);
        }
        DataObject dataObject = CIExecutor.getInstance().getDataObject(Table.getTable("CI"), columns, criteria,joins);
        return dataObject;
    }

    /**
     * Matches the type by its own name or by its inverse name. Callers take the first row and
     * compare its TYPE_NAME with the request to tell which of the two matched.
     */
    private DataObject getassociationTypeDo(String relType) throws Exception{
        ArrayList<Column> columns = new ArrayList<Column>();
        columns.add(Column.getColumn("AssociationType","TYPE_NAME"));
        columns.add(Column.getColumn("AssociationType","ASSOCIATION_TYPEID"));
        Criteria criteria = new Criteria(columns.get(0),relType,QueryConstants.EQUAL).or(new Criteria(Column.getColumn("AssociationType","INVERSE_TYPE_NAME"),relType,QueryConstants.EQUAL));
        return CIExecutor.getInstance().getDataObject(Table.getTable("AssociationType"),columns, criteria,null);
    }

    /**
     * Finds a CI type by its display name, which is what the XML citype tag holds.
     */
    private DataObject getEntityDefinitionDo(String relcitype) throws Exception{
        ArrayList<Column> columns = new ArrayList<Column>();
        columns.add(Column.getColumn("EntityDefinition","ENTITY_ID"));
        columns.add(Column.getColumn("EntityDefinition","DISPLAY_NAME"));
        return CIExecutor.getInstance().getDataObject(Table.getTable("EntityDefinition"),columns, new Criteria(columns.get(1),relcitype,QueryConstants.EQUAL), null);
    }

    /**
     * Looks for a relationship defined between two CI types for the given association type name by
     * listing the source type's relationships. When none is found the result holds only
     * isRelationshipExist false. Otherwise it uses the first match and adds its plural path name,
     * its entity name and, if it has any, a map of its fields keyed by display name.
     */
    private JSONObject getModuleRelationshipDetails(Long sourceModuleId, Long destinationModuleId, String associationType) throws Exception{
        JSONObject toReturn = new JSONObject();
        toReturn.put("isRelationshipExist", false);
        JSONArray searchCriteria = new JSONArray();
        searchCriteria.put(new JSONObject().put("field","destination_module.id").put("value", destinationModuleId).put("condition", "is").put("logical_operator", "and"));
        searchCriteria.put(new JSONObject().put("field","association_type.name").put("value",associationType).put("condition", "is").put("logical_operator", "and"));
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("ci_type_relationship",new JSONObject().put("search_criteria", searchCriteria),"ci_types/"+sourceModuleId+"/relationships", ServiceDeskUtil.getInstance().getUserId(), Boolean.valueOf(false), Boolean.valueOf(true));
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
            // An empty list is not an error: the caller falls back to the generic association
            // entity.
            if(((JSONObject[]) apiRequest.er.getData()).length == 0) {return toReturn;}
            JSONObject response = ((JSONObject[]) apiRequest.er.getData())[0];
            Long moduleRelationshipId = response.getLong("id");
            ModuleRelationship moduleRelationship = AssociationUtil.getInstance().getModuleRelationshipBean(moduleRelationshipId);
            toReturn.put("isRelationshipExist", true);
            toReturn.put("apiPluralName", response.getString("source_api_plural_name"));
            toReturn.put("entityName", CustomModuleUtil.getEntityName(moduleRelationshipId));
            if(moduleRelationship != null && moduleRelationship.getFields().length() != 0){
                JSONObject associationFields = new JSONObject();
                for(Object obj : moduleRelationship.getFields()){
                    JSONObject fieldObj = (JSONObject) obj;
                    JSONObject fieldDetails = new JSONObject();
                    fieldDetails.put("apiName", fieldObj.getString("name"));
                    fieldDetails.put("fieldType", fieldObj.getString("field_type"));
                    // Keyed by display name so it can be matched against the attribute names given
                    // in the XML. A repeated display name keeps the last field.
                    associationFields.put(fieldObj.getString("display_name"), fieldDetails);
                }
                toReturn.put("relationshipFields", associationFields);
            }
            return toReturn;
        }
        // A failed list call is logged and reported as an internal error with code 3026.
        logger.log(Level.INFO,"error occurred while fetching relationships details->"+ apiRequest.er.getResultJSON(EntityOperation.GET));
        throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.internalerror"),3026);
    }

    /**
     * Returns isRelationshipExist, the module relationship's apiPluralName and entityName when it
     * is used, and a relationships array with one entry per related CI. Each entry holds the
     * destination id and udf_fields. Entries built for the generic entity also hold
     * relationship_type and is_inverse.
     */
    private JSONObject xmlToJsonConvertor(Relationship record, DataObject toCiDo) throws Exception{
        JSONObject toReturn = new JSONObject();
        toReturn.put("isRelationshipExist", false);
        JSONArray relationships = new JSONArray();
        JSONObject udfFields = new JSONObject();
        DataObject associationTypeDo = getassociationTypeDo(record.type);
        // An unknown relationship type name is rejected before any CI lookups are made.
        if(associationTypeDo.size("AssociationType") == -1) {
            throw new SDPAPIException(bnd.getString("sdp.admin.api.cirelationship.type.invalid",new Object[]{String.valueOf(record.type)}),3021);
        }
        DataObject relciDataObject = getCiDo(record.relcis, null, null);
        if(relciDataObject.size("CI") == -1){
            // When none of the related CIs exists, the error names only the first one.
            throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchci.available",new Object[]{String.valueOf(record.relcis.get(0))}),3021);
        }
        // The destination CI type is the entity definition whose display name equals the requested
        // citype among the related CIs' rows, or else the citype's own entity definition.
        Row destinationRow = relciDataObject.getRow("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "DISPLAY_NAME"), record.relcitype ,QueryConstants.EQUAL));
        Long destinationModuleId = destinationRow != null ? destinationRow.getLong("ENTITY_ID") : (Long) getEntityDefinitionDo(record.relcitype).getFirstValue("EntityDefinition", "ENTITY_ID");
        // The source type is the entity id of the target CI's first row.
        Long sourceModuleId = (Long) toCiDo.getFirstValue("CI", "ENTITY_ID");
        JSONObject relationshipDetails = getModuleRelationshipDetails(sourceModuleId, destinationModuleId, record.type);
        // Attributes are converted only when a module relationship exists and attributes were
        // given. Without attributes, isRelationshipExist stays false and the generic entity is
        // used even if a module relationship exists. Attribute names not found among the
        // relationship's fields are dropped.
        if(relationshipDetails.getBoolean("isRelationshipExist") && record.relAttributes != null){
            JSONObject relationshipFields = relationshipDetails.getJSONObject("relationshipFields");
            for(Object obj : record.relAttributes.entrySet()){
                String fieldName = (String) ((Map.Entry) obj).getKey();
                String fieldValue = (String) ((Map.Entry) obj).getValue();
                if(relationshipFields.has(fieldName)){
                    JSONObject field = relationshipFields.getJSONObject(fieldName);
                    String fieldType = field.getString("fieldType");
                    // Date values go through the date-to-long conversion, pick list values are
                    // wrapped as {"value": ...}, and every other type is sent as the raw string.
                    if("Date".equals(fieldType)){
                        udfFields.put(field.getString("apiName"), CIExecutor.getInstance().convertDateToLong(fieldValue));
                    }
                    else if("Pick List".equals(fieldType)){
                        udfFields.put(field.getString("apiName"), new JSONObject().put("value", fieldValue));
                    }
                    else{
                        udfFields.put(field.getString("apiName"), fieldValue);
                    }
                }
            }
            toReturn.put("isRelationshipExist", true);
            toReturn.put("apiPluralName", relationshipDetails.getString("apiPluralName"));
            toReturn.put("entityName", relationshipDetails.getString("entityName"));
        }
        for(Object relci : record.relcis){
            JSONObject relationship = new JSONObject();
            // Prefers the CI with this name whose type is the destination type and falls back to
            // any CI with the name. Example: with CIs "db1" of types Server and Database and
            // citype Database, the Database row is chosen.
            Criteria criteria = new Criteria(Column.getColumn("CI","CINAME"),String.valueOf(relci),QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("CI","ENTITY_ID"), destinationModuleId, QueryConstants.EQUAL));
            Row ci = relciDataObject.getRow("CI", criteria);
            ci = ci == null ? relciDataObject.getRow("CI", new Criteria(Column.getColumn("CI","CINAME"),String.valueOf(relci),QueryConstants.EQUAL)) : ci;
            if(ci == null){
                throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchci.available",new Object[]{String.valueOf(relci)}),3021);
            }
            relationship.put("destination", new JSONObject().put("id", String.valueOf(ci.getLong("CIID"))));
            // The same udfFields object is shared by every entry, so all related CIs in a record
            // get the same attribute values.
            relationship.put("udf_fields", udfFields);
            // On the generic path, is_inverse is true when the requested name differs, ignoring
            // case, from the first AssociationType row's TYPE_NAME, which means the request used
            // the inverse name. Example: TYPE_NAME "Depends On" with a request for "Used By" gives
            // true.
            if(!toReturn.getBoolean("isRelationshipExist")){
                Long associationTypeId = (Long) associationTypeDo.getFirstValue("AssociationType","ASSOCIATION_TYPEID");
                relationship.put("relationship_type", new JSONObject().put("id", associationTypeId));
                relationship.put("is_inverse", !record.type.equalsIgnoreCase((String)associationTypeDo.getFirstValue("AssociationType","TYPE_NAME")));
            }
            relationships.put(relationship);
        }
        toReturn.put("relationships",relationships);
        return toReturn;
    }

    /**
     * Parses relationships > (addrelationship | parentTagName) > (toci | ciTagName),
     * relationshiptype, relatedcis > citype, ci. With ciTagName null (add mode), each ci holds
     * name and relationattributes children. Otherwise (delete mode) each ci's own text is the
     * name. Text nodes between elements are skipped, while any other direct child of relationships
     * is rejected as an invalid tag. A repeated toci, fromci, relationshiptype or citype keeps the
     * last value.
     */
    private ArrayList getRelationships(Document doc, String parentTagName, String ciTagName) throws SDPAPIException{
        ArrayList records = new ArrayList();
    	if(doc != null && doc.getElementsByTagName("relationships").item(0)!=null) {
	        NodeList nlist = doc.getElementsByTagName("relationships").item(0).getChildNodes();
	        int relLength = nlist.getLength();
	        if(relLength>0) {
		        String addrelationship = (parentTagName != null)? parentTagName:"addrelationship";
		        String relTo = (ciTagName != null)? ciTagName:"toci";
		        String relType = "relationshiptype";
		        String relCIs = "relatedcis";
		        String relCIType = "citype";
		        String relCI = "ci";
		        String nameTag = "name";
		        String relAttrs = "relationattributes";
		        // DOM gives text nodes the name "#text", so comparing names is how whitespace
		        // between tags is skipped.
		        String emptyTagValue = "#text";
		        for(int i=0;i<relLength;i++) {
		        	Node cris = nlist.item(i);
			        if(!(cris.getNodeName().equals(emptyTagValue))) {
			        	// The record tag is compared case-sensitively, while the tags inside it
			        	// are compared ignoring case.
			        	if(addrelationship.equals(cris.getNodeName())) {
				          	NodeList datas = cris.getChildNodes();
				          	int datasLength = datas.getLength();
				          	// Only an element with no child nodes at all is rejected here;
				          	// whitespace inside still counts as a child.
				          	if(datasLength<=0) {
				          		throw new SDPAPIException(bnd.getString("sdp.admin.api.addrelationshiptag.cannotbeempty"), 3026);
				          	}
				          	Relationship relObj = new Relationship();
				       	  	ArrayList toValues = new ArrayList();
				       	  	for(int j=0;j<datasLength;j++) {
				       	  		Node data = datas.item(j);
				       	  		if(relTo.equalsIgnoreCase(data.getNodeName())) {
				       	  			if(data.getFirstChild() != null) {
				       	  				if(ciTagName == null) {
				       	  					relObj.toci = data.getFirstChild().getNodeValue();
				       	  				}
				       	  				else {
				       	  					relObj.fromci = data.getFirstChild().getNodeValue();
				       	  				}
							        }
							    }
				       	  		else if(relType.equalsIgnoreCase(data.getNodeName())) {
				       	  			if(data.getFirstChild() != null) {
												// The type is stored as written, without trimming.
												relObj.type = data.getFirstChild().getNodeValue();
									}
								}
				       	  		else if(relCIs.equalsIgnoreCase(data.getNodeName())) {
				       	  			if(data.getFirstChild() != null) {
										NodeList cis = data.getChildNodes();
										int cisLength = cis.getLength();
										for(int k=0;k<cisLength;k++) {
											Node ci = cis.item(k);
												if(relCIType.equalsIgnoreCase(ci.getNodeName())) {
													if(ci.getFirstChild() != null) {
														relObj.relcitype = ci.getFirstChild().getNodeValue();
													}
												}
												else if(relCI.equalsIgnoreCase(ci.getNodeName())) {
													NodeList cinames = ci.getChildNodes();
													if(ciTagName == null) {
														int cinamesLength = cinames.getLength();
														for(int l=0;l<cinamesLength;l++) {
															Node ciname = cinames.item(l);
															if(nameTag.equalsIgnoreCase(ciname.getNodeName())) {
																// Blank names are skipped, and kept names are not
																// trimmed.
																if((ciname.getFirstChild() != null) && !(ciname.getFirstChild().getNodeValue().trim().equals(""))) {
																	toValues.add(ciname.getFirstChild().getNodeValue());
																}
															}
															else if(relAttrs.equalsIgnoreCase(ciname.getNodeName())) {
																NodeList relAttributes = ciname.getChildNodes();
																int relAttributesLength = relAttributes.getLength();
																// A LinkedHashMap keeps the attributes in document
																// order. Each relationattributes element replaces
																// relObj.relAttributes, so with several ci elements
																// only the last one's attributes remain.
																HashMap cirelattributes = new LinkedHashMap();
																for(int m=0; m<relAttributesLength; m++) {
																	Node relattribute = relAttributes.item(m);
																	if(!relattribute.getNodeName().equalsIgnoreCase(emptyTagValue)) {
																		if(relattribute.getChildNodes().getLength() > 0) {
																			// A non-element child or a missing name or value tag
																			// fails the cast or the null item(0) access, and is
																			// reported as an empty name or value with code 3026.
																			try {
																				Element relAttributeTag = (Element) relattribute;
																				NodeList nameAttrTag = relAttributeTag.getElementsByTagName("name");
																				NodeList valueAttrTag = relAttributeTag.getElementsByTagName("value");
																				// If either the name tag or the value tag exists but
																				// has no content, the attribute is skipped silently;
																				// otherwise both are trimmed.
																				if(((nameAttrTag.item(0).getFirstChild() != null) && (valueAttrTag.item(0).getFirstChild() != null))) {
																					String key = nameAttrTag.item(0).getFirstChild().getNodeValue().trim();
																					String value = valueAttrTag.item(0).getFirstChild().getNodeValue().trim();
																					cirelattributes.put(key,value);
																				}
																			} catch(Exception exp) {
																				throw new SDPAPIException(bnd.getString("sdp.admin.api.empty.nameorvalue.message"),3026);
																			}
																		}
																		else {
																			// An attribute element with no children at all gives
																			// code 3026.
																			throw new SDPAPIException(bnd.getString("sdp.admin.api.empty.attrnameorvalue.message"),3026);
																		}
																	}
																}
																relObj.relAttributes = cirelattributes;
															}
														}
													}
													else {
														if((ci.getFirstChild() != null) && !(ci.getFirstChild().getNodeValue().trim().equals(""))) {
															toValues.add(ci.getFirstChild().getNodeValue());
														}
													}
												}
										}
				       	  			}
				       	  		}
				       	  	}
				       	  	relObj.relcis = toValues;
				       	  	// Required fields are checked in this order. Delete mode needs fromci
				       	  	// but not citype, and add mode needs toci and citype. Both modes need
				       	  	// a type and at least one related CI.
				       	  	if(ciTagName == null && relObj.toci == null) {
				       	  		throw new SDPAPIException(bnd.getString("sdp.admin.api.totag.cannotbeempty"), 3026);
				       	  	}
				       	  	else if(ciTagName != null && relObj.fromci == null) {
				       	  		throw new SDPAPIException(bnd.getString("sdp.admin.api.fromtag.cannotbeempty"), 3026);
				       	  	}
				       	  	else if(relObj.type == null) {
				       	  		throw new SDPAPIException(bnd.getString("sdp.admin.api.relationshiptypetag.cannotbeempty"), 3026);
				       	  	}
				       	  	else if(ciTagName == null && relObj.relcitype == null) {
				       	  		throw new SDPAPIException(bnd.getString("sdp.admin.api.citypetag.cannotbeempty"), 3026);
				       	  	}
				       	  	else if(toValues.size() == 0) {
				       	  		throw new SDPAPIException(bnd.getString("sdp.admin.api.relationshipcitag.cannotbeempty"), 3026);
				       	  	}
				          	records.add(relObj);
				        }
			        	else {
				            throw new SDPAPIException(bnd.getString("sdp.admin.api.invalidtag.specified",new Object[] {cris.getNodeName()}), 3026);
				        }
			        }
		        }
		        // May be empty when relationships holds only text nodes.
		        return records;
		    }
			else {
				throw new SDPAPIException(bnd.getString("sdp.admin.api.relationshiptag.cannotbeempty"), 3026);
			}
    	}
    	else{
            throw new SDPAPIException(bnd.getString("sdp.admin.api.no.relationshiptag"), 3026);   
        }
    }

    /**
     * Maps the lookup entity of each assoc_* field of type Association in the CI's metainfo to its
     * list path. The path is the href without its first character, with the entity id replaced by
     * the CI id, for example "/x/601/assoc_y" → "x/9001/assoc_y" for entity 601 and CI 9001. When
     * a type is given, assoc_ci_relationships is always kept and other fields only when their type
     * or inverse name matches, ignoring case. A failed metainfo call is logged and an empty map is
     * returned.
     */
    private HashMap<String, String> getAllModuleRelationships(Long entityId, Long ciid, String relationshipType) throws Exception{
        HashMap<String, String> toReturn = new HashMap<String, String>();
        String entityName = CustomModuleUtil.getEntityName(entityId);
        APIRequest metainfo = SDPAPIUtil.invokeConvenienceOperation(entityName, entityId, entityName+"/"+ciid+"/metainfo", EntityOperation.GET, null, ServiceDeskUtil.getInstance().getUserId(), "metainfo", null, Boolean.valueOf(true),Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false));
        if(SDPAPIUtil.isAPICallSuccessfull(metainfo)){
            JSONObject fields = metainfo.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");
            for(String field : fields.keySet()){
            	JSONObject currentField = fields.getJSONObject(field);
            	if(field.startsWith("assoc_") && "Association".equals(currentField.getString("type"))){
            		String href = currentField.getString("href").substring(1).replaceAll(entityId.toString(),ciid.toString());
            		if(relationshipType!=null && !"".equals(relationshipType)){
            			// The lookup entity name resolves to the module relationship's id, whose
            			// bean gives the association type to compare with.
            			Long moduleRelationshipId = CustomModuleUtil.getEntityID(currentField.getString("lookup_entity"));
            			ModuleRelationship moduleRelationship = AssociationUtil.getInstance().getModuleRelationshipBean(moduleRelationshipId);
            			AssociationTypeBean associationTypeBean = moduleRelationship.getAssociationType();
            			if(("assoc_ci_relationships".equals(field))){
            				toReturn.put(currentField.getString("lookup_entity"), href);
            			}
            			else if(associationTypeBean!=null && (relationshipType.equalsIgnoreCase(associationTypeBean.getName()) || relationshipType.equalsIgnoreCase(associationTypeBean.getInverseName()))){
            				toReturn.put(currentField.getString("lookup_entity"), href);
            			}
            		}
            		else{
            			toReturn.put(currentField.getString("lookup_entity"), href);
            		}
            	}
            }
        }
        else{
            logger.log(Level.INFO,"Error occured while fetching metainfo->"+metainfo.er.getResultJSON(EntityOperation.GET).toString());
        }
        return toReturn;
    }

    public String read(String ciName, String relationshipType) throws Exception{
        // ciName may be "source<->destination" to restrict the result to one related CI
        String[] cis = ciName.split("<->");
        DataObject ci1Do = getCiDo(null, cis[0], null);
        if(ci1Do.size("CI") == -1){
            throw new SDPAPIException(bnd.getString("sdp.admin.api.nosuchci.available",new Object[]{String.valueOf(cis[0])}),3021);
        }
        Row ci1Row = ci1Do.getFirstRow("CI");
        Long ci1Id = ci1Row.getLong("CIID");
        Long ci1EntityId = ci1Row.getLong("ENTITY_ID");
        // The per-CI access check runs only when sites are enabled and access is restricted, and a
        // denial gives code 3015.
        if(ServiceDeskUtil.getInstance().isSiteEnabled() && ServiceDeskUtil.getInstance().isRestrictedAccess() && !CMDBApiUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), ci1Id)){
            throw new SDPAPIException(SDPAPIUtil.getI18NString("sdp.api.unauthorized"), 3015);
        }
        HashMap<String, JSONArray> relationships = new HashMap<String, JSONArray>();
        JSONObject listInfo = new JSONObject();
        // Only the parts used when building the XML reply are requested.
        JSONArray fieldsRequired = new JSONArray();
        fieldsRequired.put("relationship_type");
        fieldsRequired.put("association_type");
        fieldsRequired.put("destination");
        fieldsRequired.put("udf_fields");
        listInfo.put("fields_required", fieldsRequired);
        if(cis.length > 1 && cis[1] != null && !"".equals(cis[1])){
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "destination.name");
            searchCriteria.put("value", cis[1]);
            searchCriteria.put("condition", "is");
            listInfo.put("search_criteria", searchCriteria);
        }
        JSONObject typeCriteria = null;
        if(relationshipType != null && !"".equals(relationshipType)){
            typeCriteria = new JSONObject();
            typeCriteria.put("field", "relationship_type.name");
            typeCriteria.put("value", relationshipType);
            typeCriteria.put("condition", "is");
            typeCriteria.put("logical_operator", "and");
        }
        HashMap<String, String>  allRelationships = getAllModuleRelationships(ci1EntityId, ci1Id, relationshipType);
        for(Map.Entry<String, String> rel : allRelationships.entrySet()){
            // Module-specific relationship entities were already chosen by type in
            // getAllModuleRelationships, so the type filter is only kept for the generic
            // association entity.
            // Each list call gets its own copy of listInfo, built by serialising and parsing it
            // again.
            JSONObject listData = new JSONObject(listInfo.toString());
            if("association_ci_relationship".equals(rel.getKey()) && typeCriteria != null){
                // With a destination filter present, both conditions are sent as an array;
                // otherwise the type condition is sent alone.
                listData.put("search_criteria", listData.has("search_criteria") ? new JSONArray().put(listData.getJSONObject("search_criteria")).put(typeCriteria) : typeCriteria);
            }
            // A failing list call is logged and skipped, so read still returns whatever the other
            // entities produced.
            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(rel.getKey(), listData, rel.getValue(), ServiceDeskUtil.getInstance().getUserId(), Boolean.valueOf(false), Boolean.valueOf(false));
            if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
                JSONObject[] response = (JSONObject[]) apiRequest.result.er.getData();
                for(int itr = 0;itr<response.length;itr++){
                    JSONObject relationshipObj = response[itr];
                    // The entity name is stored on each row so getResuleAsXML can look up
                    // attribute metadata for the right entity.
                    relationshipObj.put("entityName", rel.getKey());
                    // Rows without an association type name are left out of the reply.
                    if(!relationshipObj.has("association_type") || relationshipObj.isNull("association_type") || !relationshipObj.getJSONObject("association_type").has("name")){continue;}
                    String relName = relationshipObj.getJSONObject("association_type").getString("name");
                    // Rows are grouped by association type name, collecting rows from different
                    // entities under one name.
                    JSONArray relationshipArray = relationships.getOrDefault(relName,new JSONArray());
                    relationshipArray.put(relationshipObj);
                    relationships.put(relName, relationshipArray);
                }
            }
            else{
                logger.log(Level.INFO, "Error occured while fetching relationship->"+apiRequest.er.getResultJSON(EntityOperation.GET).toString());
            }
        }
        // The for attribute carries the CI name as stored in the database, not the name as
        // requested.
        return SDPAPIXMLUtil.getInstance().getDocumentAsString(getResuleAsXML(relationships, ci1Row.getString("CINAME")));
    }

    /**
     * Builds API > operation > Details > relationships(for) > relationship > name plus ci entries.
     * Each ci holds its type, its name and, when present, relattributes > attribute > name and
     * value. Groups appear in HashMap iteration order, so their order is not fixed.
     */
    private Document getResuleAsXML(HashMap<String, JSONArray> relationships, String relationshipFor) throws Exception{
        Document doc = null;
        Row apisettings = SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings");
        String apiVersion = (String)apisettings.get("APIVERSION");
        DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
        doc = docBuilder.newDocument();
        Element headTag = doc.createElement("API");
        doc.appendChild(headTag);
        // The operation element looked up below can only come from these two helper calls, because
        // the new document otherwise holds just the API element.
        SDPAPIXMLUtil.getInstance().updateTagInformation(doc, apiVersion, bnd.getString("sdp.admin.api.operation.read"));
        // The locale is read again through getLocale here rather than taken from the field set in
        // the constructor.
        SDPAPIXMLUtil.getInstance().updateSuccessInformation(doc, bnd.getString("sdp.admin.api.operation.fetched"), getLocale(), technicianId);
        Element detailsTag = doc.createElement("Details");
        headTag.appendChild(detailsTag);
        Element field_names = doc.createElement("relationships");
        field_names.setAttribute("for", relationshipFor);
        detailsTag.appendChild(field_names);
        Element operationTag = (Element) doc.getElementsByTagName("operation").item(0);
        // Appending a node that is already in the tree moves it in DOM, so Details ends up under
        // operation rather than directly under API.
        operationTag.appendChild(detailsTag);
        for(Map.Entry<String, JSONArray> rel : relationships.entrySet()){
            Element relationship = doc.createElement("relationship");
            field_names.appendChild(relationship);
            Element relationshipName = doc.createElement("name");
            relationshipName.appendChild(doc.createTextNode(rel.getKey()));
            relationship.appendChild(relationshipName);
            JSONArray cis = rel.getValue();
            for(int itr = 0;itr<cis.length();itr++){
                JSONObject ciobj = cis.getJSONObject(itr);
                Element ci = doc.createElement("ci");
                relationship.appendChild(ci);
                Element ciTypeTag = doc.createElement("type");
                JSONObject destination = ciobj.getJSONObject("destination");
                String type = destination.getJSONObject("module").getString("display_name");
                ciTypeTag.appendChild(doc.createTextNode(type));
                ci.appendChild(ciTypeTag);
                Element ciTag = doc.createElement("name");
                ciTag.appendChild(doc.createTextNode(destination.getString("name")));
                ci.appendChild(ciTag);
                if(ciobj.has("udf_fields")){
                    Element relAttr = doc.createElement("relattributes");
                    ci.appendChild(relAttr);
                    JSONObject relAttributes = ciobj.getJSONObject("udf_fields");
                    for(String attributeKey : relAttributes.keySet()){
                        // The attribute key is the field's API name. Its display value becomes the
                        // XML name and its type chooses how the value is printed.
                        Field field = EntityFields.getFieldByName(Entity.getByName(ciobj.getString("entityName")), attributeKey);
                        Element attrs = doc.createElement("attribute");
                        relAttr.appendChild(attrs);
                        Element name = doc.createElement("name");
                        name.appendChild(doc.createTextNode(field.getDisplayValue()));
                        attrs.appendChild(name);
                        Element value = doc.createElement("value");
                        // Null attribute values are written as empty text.
                        value.appendChild(doc.createTextNode(relAttributes.isNull(attributeKey) ? "" :  getRelAttributeValue(relAttributes, field.getType(), attributeKey)));
                        attrs.appendChild(value);
                    }
                }
            }
        }
        return doc;
    }

    /**
     * Converts one attribute to text by field type: string and long are read as strings, date uses
     * display_value, and a referenced field uses its name. Any other type, and null, gives "".
     */
    private String getRelAttributeValue(JSONObject relAttributes, String fieldType, String attributeKey){
        if(relAttributes.isNull(attributeKey)){return "";}
        if("string".equals(fieldType) || "long".equals(fieldType)){
            return relAttributes.getString(attributeKey);
        }
        else if("date".equals(fieldType)){
            return relAttributes.getJSONObject(attributeKey).getString("display_value");
        }
        else if("REFERED_FIELD".equals(fieldType)){
            return relAttributes.getJSONObject(attributeKey).getString("name");
        }
        return "";
    }

    /**
     * Expects the language_COUNTRY form, for example "en_US" → Locale("en","US"), and uses "en_US"
     * when the technician has no locale set.
     */
    private Locale getLocale() throws Exception{
        String localeStr = ResourcesUtil.getInstance().getUserLocale(technicianId);
        if(localeStr == null){localeStr = "en_US";}
        String[] tmp = localeStr.split("_");
        return new Locale(tmp[0], tmp[1]);
    }

}
