/*
 * Handles the XML API for CMDB CI types: adding them in bulk, deleting them, counting them and
 * their CIs, listing a type's fields, and reading the type hierarchy. add parses the request XML
 * into records and passes each record to addCIType. addCIType builds JSON payloads for the generic
 * entity API and runs them in one transaction. The other public methods look up EntityDefinition
 * rows by display name, call the matching entity API, and pass counts or fields to
 * getResultAsXMLDocument, which builds the XML reply. Record column names are matched against
 * strings resolved from the technician's locale, so the bundle in bnd must be loaded before any
 * other method is called.
 */
package com.calvodex.servicedesk.api.cmdb.citype;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.APIResourceBundle;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;
import com.calvodex.servicedesk.sdpapi.util.XmlRecordDetails;
import com.calvodex.servicedesk.utils.CustomModuleCategoryUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.tree.ModuleHierarchyTree;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Instances are bound to one technician: the constructor resolves that technician's locale and
 * resource bundle once, and every method reuses them for permission checks, column lookup and
 * response text.
 */
public class CITypeExecutor {

    private static Logger logger = Logger.getLogger(CITypeExecutor.class.getName());

    /**
     * Used for the admin role check in add and for locale-aware response formatting.
     */
    private Long technicianId = -1L;
    private Locale locale = null;
    /**
     * Resolves localized labels, which double as the keys for input record columns, so the same
     * request is parsed differently under different locales.
     */
    private APIResourceBundle bnd = null;

    public CITypeExecutor(Long technicianId) {
        this.technicianId = technicianId;
        // If the locale lookup throws, the stack trace is printed and locale and bnd stay null;
        // later calls then have no bundle to resolve keys with.
        try
        {
            locale = ResourcesUtil.getInstance().getLocale(technicianId);
            bnd = new APIResourceBundle(locale);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the reply as XML: the request's records element is replaced by a Details block that
     * lists the IDs of the CI types that were added and the error for each record that failed. A
     * missing SDAdmin role rejects the whole request before any record is read; after that, each
     * record succeeds or fails on its own.
     */
    public String add(Document inputXML) throws SDPAPIException {
        try {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", technicianId)) {
                throw new SDPAPIException(bnd.getString("sdp.api.add.citypeattributes.without.admin.permissions"), 3015);
            }
            ArrayList<XmlRecordDetails> records = SDPAPIXMLUtil.getInstance().getAddRecords(inputXML, bnd);
            // Both maps are LinkedHashMaps so the reply lists entries in input order; success maps
            // new entity ID to name, failed maps name to error message.
            HashMap success = new LinkedHashMap();
            HashMap failed = new LinkedHashMap();
            // The name column's key is the localized label, trimmed, and is the same key addCIType
            // uses to read the type name.
            String typeName = bnd.getString("sdp.common.name").trim();
            for (XmlRecordDetails record : records) {
                try {

                    JSONObject response = addCIType(record);

                    // addCIType reports API-level failures through its result field rather than by
                    // throwing, so both paths have to be handled here.
                    if ("success".equals(response.getString("result"))) {
                        success.put(response.getLong("id"), response.getString("name"));
                    } else {
                        // Failures are keyed by name, so two failed records with the same name
                        // leave one entry; the failed and success counts can then add up to less
                        // than the total.
                        failed.put(response.getString("name"), response.getString("message"));
                    }
                } catch (SDPAPIException sdpex) {
                    // For validation errors thrown by addCIType the key may be null when the name
                    // column is absent; the failed-list builder below turns a null key into the
                    // mandatory-field message.
                    failed.put(record.getRecords().get(typeName), sdpex.getMessage());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (record.getRecords().get(typeName) != null) {
                        failed.put(record.getRecords().get(typeName), ex.getMessage());
                    } else {
                        // When no name column was given, the localized CI type column value is
                        // used as the key instead, which may also be null.
                        failed.put(record.getRecords().get(bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIType")), ex.getMessage());
                    }
                }
            }
            // xml document formation
            Element headTag = (Element) inputXML.getElementsByTagName("API").item(0);
            // The incoming records element is removed so that the reply carries only the result
            // records built below.
            NodeList recList = inputXML.getElementsByTagName("records");
            if (recList != null) {
                headTag.removeChild((Element) inputXML.getElementsByTagName("records").item(0));
            }
            // The API version comes from the first APISettings row and marks the reply as an add
            // operation.
            SDPAPIXMLUtil.getInstance().updateTagInformation(inputXML, SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings").get("APIVERSION").toString(), "add");
            // Three outcomes: every record succeeded, some did, or none did. Zero input records
            // gives 0 success and 0 failed and lands in the last, failure branch with code 3016; a
            // mix uses code 3002.
            if (failed.size() == 0 && success.size() > 0) {
                SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("ae.cmdb.addRelForWs.success"), locale, technicianId);
            } else if (success.size() > 0 && failed.size() > 0) {
                SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("sdp.admin.api.add.failed"), locale, technicianId, "3002", bnd.getString("sdp.admin.api.partiallyadded"));
            } else {
                SDPAPIXMLUtil.getInstance().updateSuccessInformation(inputXML, bnd.getString("sdp.admin.api.add.error.message"), locale, technicianId, "3016", bnd.getString("sdp.common.failed"));
            }
            // Details is first appended under the API element and then appended to the operation
            // element, which in DOM moves it there, so it ends up as a child of operation.
            Element detailsTag = inputXML.createElement("Details");
            headTag.appendChild(detailsTag);
            Element recordsTag = inputXML.createElement("records");
            recordsTag.setAttribute("failed", "" + failed.size());
            recordsTag.setAttribute("success", "" + success.size());
            // total is the number of parsed records, not success plus failed.
            recordsTag.setAttribute("total", "" + records.size());
            if (success.size() > 0) {
                Element successTag = inputXML.createElement("success");
                Iterator it = success.keySet().iterator();
                Object ciId = null;
                while (it.hasNext()) {
                    ciId = it.next();
                    Element ciElement = inputXML.createElement("citype");
                    // The typeid attribute holds the entity ID returned by the ci_type add call,
                    // and the element text holds the submitted display name.
                    ciElement.setAttribute("typeid", ciId.toString());
                    ciElement.appendChild(inputXML.createTextNode(success.get(ciId).toString()));
                    successTag.appendChild(ciElement);
                }
                recordsTag.appendChild(successTag);
            }
            if (failed.size() > 0) {
                Element failedTag = inputXML.createElement("failed");
                Iterator it = failed.keySet().iterator();
                Object ciNameValue = null;
                while (it.hasNext()) {
                    ciNameValue = it.next();
                    Element ciElement = inputXML.createElement("citype");
                    Element ciNameEle = inputXML.createElement("name");
                    // A null key means the record had no name value at all, so the mandatory-field
                    // message stands in for the name.
                    if (ciNameValue == null) {
                        ciNameEle.appendChild(inputXML.createTextNode(bnd.getString("sdp.api.validation.mandatory.notfound")));
                    } else {
                        ciNameEle.appendChild(inputXML.createTextNode(ciNameValue.toString()));
                    }
                    ciElement.appendChild(ciNameEle);
                    Element ciError = inputXML.createElement("error");
                    // The error text also falls back to the mandatory-field message when the name
                    // is missing or the stored message is null.
                    if (ciNameValue == null || failed.get(ciNameValue) == null) {
                        ciError.appendChild(inputXML.createTextNode(bnd.getString("sdp.api.validation.mandatory.notfound")));
                    } else {
                        ciError.appendChild(inputXML.createTextNode(failed.get(ciNameValue).toString()));
                    }
                    ciElement.appendChild(ciError);
                    failedTag.appendChild(ciElement);
                }
                recordsTag.appendChild(failedTag);
            }
            detailsTag.appendChild(recordsTag);
            Element operationTag = (Element) inputXML.getElementsByTagName("operation").item(0);
            operationTag.appendChild(detailsTag);
        } catch (SDPAPIException sdpex) {
            throw sdpex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new SDPAPIException(ex.getMessage(), 3001);
        }
        return SDPAPIXMLUtil.getInstance().getDocumentAsString(inputXML);
    }

    /**
     * Returns a JSON object whose result field is success (with id and name) or failed (with name
     * and message); input validation errors are thrown as SDPAPIException instead. A record with
     * no columns at all throws code 3018.
     */
    private JSONObject addCIType(XmlRecordDetails record) throws Exception {
        String ciType = null;
        String ciTypeName = null;
        // The default parent is the cmdb root entity, used whenever the parent column is absent or
        // blank.
        Long parentCiTYpeId = CustomModuleUtil.getEntityID("cmdb");
        HashMap<String, String> mainColumns = record.getRecords();
        if (mainColumns.size() > 0) {
            ciType = bnd.getString("sdp.common.name").trim();
            if (mainColumns.get(ciType) == null || mainColumns.get(ciType).toString().trim().equals("")) {
                throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.cannot.empty"));
            }
            // The parent is matched against display singular names in the cmdb category of the
            // module hierarchy tree, and the first exact, case-sensitive match wins; an unmatched
            // name throws code 3001 with the name prefixed.
            if (mainColumns.get(bnd.getString("sdp.api.citype.parent")) != null && !mainColumns.get(bnd.getString("sdp.api.citype.parent")).trim().equals("")) {
                String parentCiType = mainColumns.get(bnd.getString("sdp.api.citype.parent"));
                SDModuleDetail parentCiTYpeDetails = ModuleHierarchyTree.getModuleHierarchyTree().getModuleDetails().stream().filter(module -> module.getDisplaySingularName().equals(parentCiType) && module.getCategoryName().equals("cmdb")).findFirst().orElse(null);
                if (parentCiTYpeDetails == null) {
                    throw new SDPAPIException(parentCiType + " - " + bnd.getString("sdp.citype.parent.citype.warning"), 3001);
                }
                parentCiTYpeId = parentCiTYpeDetails.getId();
            }
            ciTypeName = mainColumns.get(ciType);
            String description = mainColumns.get(bnd.getString("sdp.common.description"));
            // The API name is derived from the trimmed display name, while the display fields keep
            // the value as entered, spaces included.
            String cmdbApiName = getApiName(ciTypeName.trim(), false);
            JSONObject ciTypeJson = new JSONObject();
            ciTypeJson.put("display_name", ciTypeName);
            ciTypeJson.put("name", cmdbApiName);
            ciTypeJson.put("display_plural_name", ciTypeName);
            ciTypeJson.put("api_plural_name", cmdbApiName);
            // The same derived API name is used for both singular and plural forms, and the icon
            // is copied from the cmdb module.
            ciTypeJson.put("parent", new JSONObject().put("id", parentCiTYpeId));
            ciTypeJson.put("icon", new JSONObject().put("id", CustomModuleUtil.getModuleDetails("cmdb").getIcon()));
            ciTypeJson.put("description", description);
            TransactionManager txnMgr = ResourcesUtil.getInstance().getUserTransaction();
            // The status stays failure unless every required step succeeds, and the finally block
            // commits only on success. So an early failed return, or a thrown exception, rolls
            // back everything added inside this transaction, including a CI type created before a
            // later step failed.
            String ciTypeAddStatus = "failure";
            try {
                txnMgr.begin();
                // The CI type is created through the generic v3 add API inside the transaction
                // begun just above.
                APIRequest ciTypeApiRequest = SDPAPIUtil.invokeAddAPI("ci_type", "/ci_types", ciTypeJson, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, false, true);
                if (SDPAPIUtil.isAPICallSuccessfull(ciTypeApiRequest)) {
                    JSONObject ciResponse = ((JSONObject) ciTypeApiRequest.result.er.getData());
                    String isAssetVal = mainColumns.get(bnd.getString("sdp.api.citype.isasset"));
                    // The asset side is created only when the parent column is absent from the
                    // record entirely and isasset is true in any case. A parent column that is
                    // present but blank still skips it, even though that CI type falls back to the
                    // cmdb root parent.
                    if (mainColumns.get(bnd.getString("sdp.api.citype.parent")) == null && "true".equalsIgnoreCase(isAssetVal)) {
                        // Example: the display name Router gives the asset API name
                        // custom_asset_router, so the plural is custom_asset_routers, and the
                        // display plural is Routers.
                        String assetApiName = getApiName(ciTypeName.trim(), true);
                        JSONObject assetJson = new JSONObject();
                        assetJson.put("display_name", ciTypeName);
                        assetJson.put("name", assetApiName);
                        assetJson.put("display_plural_name", ciTypeName + "s");
                        assetJson.put("api_plural_name", assetApiName + "s");
                        assetJson.put("parent", new JSONObject().put("name", "asset_asset"));
                        assetJson.put("icon", JSONObject.NULL);
                        // Category and type are passed by name, taken from the record's localized
                        // category and type columns; a missing value is passed through as the JSON
                        // value the library gives a null.
                        assetJson.put("asset_category", new JSONObject().put("name", mainColumns.get(bnd.getString("sdp.requests.common.category"))));
                        assetJson.put("asset_type", new JSONObject().put("name", mainColumns.get(bnd.getString("sdp.inventory.software.listView.type"))));
                        APIRequest assetTypeApiRequest = SDPAPIUtil.invokeAddAPI("asset_module", null, assetJson, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, false, true);
                        if (SDPAPIUtil.isAPICallSuccessfull(assetTypeApiRequest)) {
                            JSONObject assetResponse = ((JSONObject) assetTypeApiRequest.result.er.getData());
                            // The sync rule links the new asset sub-module under asset_asset to
                            // the new CI type, so assets with a name copy their name and
                            // description into the CI type.
                            JSONObject syncRule = new JSONObject();
                            syncRule.put("is_enabled", true);
                            syncRule.put("destination_module", new JSONObject().put("id", ciResponse.getLong("id")));
                            syncRule.put("source_module", new JSONObject().put("name", "asset_asset"));
                            syncRule.put("sub_module", new JSONObject().put("id", assetResponse.getLong("id")));
                            JSONObject condition = new JSONObject();
                            condition.put("field", "name");
                            // The single condition, name is not null, makes every asset that has a
                            // name eligible for sync.
                            condition.put("condition", "is not");
                            condition.put("value", JSONObject.NULL);
                            condition.put("logical_operator", "AND");
                            syncRule.put("condition", new JSONArray().put(condition));
                            JSONObject nameField = new JSONObject();
                            nameField.put("source_field", new JSONObject().put("name", "name"));
                            nameField.put("destination_field", new JSONObject().put("name", "name"));
                            JSONObject descriptionField = new JSONObject();
                            descriptionField.put("source_field", new JSONObject().put("name", "description"));
                            descriptionField.put("destination_field", new JSONObject().put("name", "description"));
                            JSONArray fieldsMapping = new JSONArray();
                            fieldsMapping.put(nameField);
                            fieldsMapping.put(descriptionField);
                            syncRule.put("field_mapping", fieldsMapping);
                            APIRequest syncRuleRequest = SDPAPIUtil.invokeAddAPI("ci_sync_rule", null, syncRule, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, false, true);
                            if (SDPAPIUtil.isAPICallSuccessfull(syncRuleRequest)) {
                                // Only reaching this point, or the plain CI type path below, lets
                                // the finally block commit.
                                ciTypeAddStatus = "success";
                            } else {
                                logger.log(Level.INFO, "Error occured while creating sync rule->" + syncRuleRequest.er.getResultJSON(EntityOperation.ADD).toString());
                                // The message is the messages value from the response_status of
                                // the failed add result, turned into a string.
                                return new JSONObject().put("name", ciTypeName).put("result", "failed").put("message", String.valueOf(syncRuleRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").get("messages")));
                            }
                        } else {
                            logger.log(Level.INFO, "Error occured while adding proudct type->" + assetTypeApiRequest.er.getResultJSON(EntityOperation.ADD).toString());
                            return new JSONObject().put("name", ciTypeName).put("result", "failed").put("message", String.valueOf(assetTypeApiRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").get("messages")));
                        }
                    } else {
                        ciTypeAddStatus = "success";
                    }
                    // The returned id is always the CI type's ID, even when asset records were
                    // created as well.
                    return new JSONObject().put("id", ciResponse.getLong("id")).put("name", ciTypeName).put("result", "success");
                } else {
                    logger.log(Level.INFO, "Error occured while adding citype->" + ciTypeApiRequest.er.getResultJSON(EntityOperation.ADD).toString());
                    return new JSONObject().put("name", ciTypeName).put("result", "failed").put("message", String.valueOf(ciTypeApiRequest.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").get("messages")));
                }
            } catch (Exception e) {
                // The exception is rethrown unchanged; the finally block has already rolled back
                // because the status is still failure.
                throw e;
            } finally {
                if ("success".equals(ciTypeAddStatus)) {
                    txnMgr.commit();
                } else if ("failure".equals(ciTypeAddStatus)) {
                    txnMgr.rollback();
                }
            }

        } else {
            throw new SDPAPIException(3018);
        }
    }

    /**
     * Builds the internal API name. A display name of at most 20 characters containing only ASCII
     * letters and digits is used directly: Server01 becomes cmdb_server01, or
     * custom_asset_server01 for an asset. Any other name, such as one with a space or longer than
     * 20 characters, gets a number-based name instead.
     */
    private String getApiName(String displayName, Boolean isAsset) throws Exception {
        String toReturn = isAsset ? "custom_asset_" : "cmdb_";
        if (displayName.length() <= 20 && displayName.matches("^[a-zA-Z0-9]+$")) {
            toReturn += displayName.toLowerCase().replaceAll(" ", "_");
        } else {
            // Fall back to a name built from the next entity id in the category
            Long categoryId = isAsset ? CustomModuleUtil.getCategoryId("Asset") : CustomModuleUtil.getCategoryId("cmdb");
            // The query selects the maximum ENTITY_ID among EntityDefinition rows in the Asset or
            // cmdb category.
            SelectQuery sql = new SelectQueryImpl(Table.getTable("EntityDefinition"));
            sql.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
            sql.addSelectColumn((new Column("EntityDefinition", "ENTITY_ID")).maximum());
            Long currentEntityId = DButilities.getInstance().executeAndGetCountFromDB(sql, 1);
            // The name uses that maximum plus one. Example: if the highest ID in the cmdb category
            // is 150, a CI type named Web Server becomes cmdb_citype_151; an asset in the Asset
            // category would become custom_asset_assettype_ followed by that category's maximum
            // plus one.
            toReturn += isAsset ? "assettype_" + (currentEntityId += 1) : "citype_" + (currentEntityId += 1);
        }
        return toReturn;
    }

    /**
     * A blank or null name throws code 3013. An unknown name, or a failed delete call, is not an
     * error here: the reply reports zero deleted records, and only a successful ci_type delete
     * reports one.
     */
    public String deleteCIType(String ciTypeName) throws Exception {
        int deletedRecord = 0;
        if (ciTypeName == null || ciTypeName.trim().equals("")) {
            throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.cannot.delete"), 3013);
        }
        DataObject dataObject = getCitypeDobj(ciTypeName);
        if (!dataObject.isEmpty()) {
            // The delete API takes the entity ID rather than the name, so the ID is read from the
            // first matching EntityDefinition row.
            Long entityId = (Long) dataObject.getFirstValue("EntityDefinition", "ENTITY_ID");
            APIRequest apiRequest = SDPAPIUtil.invokeDeleteAPI("ci_type", entityId, null, ServiceDeskUtil.getInstance().getUserId(), false, false, false, null);
            if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                deletedRecord = 1;
            } else {
                logger.log(Level.INFO, "Error occured while deleting ci type->" + apiRequest.er.getResultJSON(EntityOperation.DELETE).toString());
            }
        }
        return SDPAPIXMLUtil.getInstance().getDocumentAsString(SDPAPIXMLUtil.getInstance().getDeleteResponseAsXML(deletedRecord, locale, technicianId));
    }

    /**
     * Counts the CI records stored under the named CI type by requesting only the total count from
     * that type's list API. An unknown type or a failed call reports 0.
     */
    public String getCICount(String ciType) throws Exception {
        Long count = 0L;
        DataObject dataObject = getCitypeDobj(ciType);
        if (!dataObject.isEmpty()) {
            JSONObject listInfo = new JSONObject();
            listInfo.put("get_total_count", true);
            // The list call is addressed by the entity's API_NAME, since the display name cannot
            // be used as an API module name.
            String apiName = (String) dataObject.getFirstValue("EntityDefinition", "API_NAME");
            APIRequest countRequest = SDPAPIUtil.invokeGetAPI(apiName, null, new JSONObject().put("list_info", listInfo), null, ServiceDeskUtil.getInstance().getUserId(), false, false, false, null);
            if (SDPAPIUtil.isAPICallSuccessfull(countRequest)) {
                count = countRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getLong("total_count");
            } else {
                logger.log(Level.INFO, "Error occured while fetching the CI count->" + countRequest.er.getResultJSON(EntityOperation.GET).toString());
            }

        }
        return SDPAPIXMLUtil.getInstance().getDocumentAsString(getResultAsXMLDocument("getCount", count, null));
    }

    /**
     * Matches on exact display name within the cmdb category only, so a module outside cmdb with
     * the same display name is never returned; the result is empty when nothing matches.
     */
    public static DataObject getCitypeDobj(String ciType) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("EntityDefinition", "DISPLAY_NAME"), ciType, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), CustomModuleCategoryUtil.getEntityCategoryID("cmdb"), QueryConstants.EQUAL));
        DataObject toReturn = DataAccessUtil.getInstance().get("EntityDefinition", criteria);
        return toReturn;
    }

    /**
     * Counts the CI types themselves through the ci_type list API; a failed call is logged and
     * reported as 0.
     */
    public String getCount() throws Exception {
        Long count = 0L;
        JSONObject listInfo = new JSONObject();
        listInfo.put("get_total_count", true);
        APIRequest countRequest = SDPAPIUtil.invokeGetAPI("ci_type", null, new JSONObject().put("list_info", listInfo), null, ServiceDeskUtil.getInstance().getUserId(), false, false, false, null);
        if (SDPAPIUtil.isAPICallSuccessfull(countRequest)) {
            count = countRequest.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getLong("total_count");
        } else {
            logger.log(Level.INFO, "Error occured while fetching the CIType count->" + countRequest.er.getResultJSON(EntityOperation.GET).toString());
        }
        return SDPAPIXMLUtil.getInstance().getDocumentAsString(getResultAsXMLDocument("getCount", count, null));
    }

    /**
     * Lists the fields that appear in the type's metadata layout as name and data type rows. The
     * lookup is by display name across all categories, excluding sub-form entities and accepting
     * rows with no entity type; it throws code 3021 when nothing matches. When the metadata call
     * fails, the raw JSON result is returned in place of XML.
     */
    public String getCITypeDetails(String ciType) throws Exception {
        JSONArray ciFields = new JSONArray();
        // Rows with a null ENTITY_TYPE have to be added explicitly because a not-equal criterion
        // on their own would not match them.
        Criteria criteria = (new Criteria(Column.getColumn("EntityDefinition", "ENTITY_TYPE"), "sub_form", QueryConstants.NOT_EQUAL)).or(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_TYPE"), null, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("EntityDefinition", "DISPLAY_NAME"), ciType, QueryConstants.EQUAL));
        DataObject dataObject = DataAccessUtil.getInstance().get("EntityDefinition", criteria);
        if (!dataObject.isEmpty()) {
            String apiName = (String) dataObject.getFirstValue("EntityDefinition", "API_NAME");
            APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(apiName, null, null, EntityOperation.GET, null, ServiceDeskUtil.getInstance().getUserId(), "metadata", null, false, false, false, false, null, false);
            if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                JSONObject metaData = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metadata");
                JSONArray sections = metaData.getJSONObject("layout").getJSONArray("sections");
                // Sections without a fields array are skipped, and the order of fields follows the
                // layout, section by section.
                for (Object sectionObj : sections) {
                    if (((JSONObject) sectionObj).has("fields")) {
                        JSONArray fields = ((JSONObject) sectionObj).getJSONArray("fields");
                        for (Object fieldObj : fields) {
                            String fieldName = ((JSONObject) fieldObj).getString("name");
                            // Each layout field name is resolved to its Field definition for this
                            // entity; getResultAsXMLDocument drops any entry that is null or lacks
                            // a display value or type.
                            ciFields.put(EntityFields.getFieldByName(Entity.getByName(apiName), fieldName));
                        }
                    }
                }
            } else {
                logger.log(Level.INFO, "Error occured while fetching metadata->" + apiRequest.er.getResultJSON(EntityOperation.GET).toString());
                return apiRequest.result.er.getResultJSON(EntityOperation.GET).toString();
            }
        } else {
            throw new SDPAPIException(bnd.getString("sdp.admin.api.citype.unknown", new Object[]{ciType}), 3021);
        }

        return SDPAPIXMLUtil.getInstance().getDocumentAsString(getResultAsXMLDocument("getCiTypeDetails", null, ciFields));
    }

    /**
     * Builds a read reply with a header, a fetched status, and Details holding field-names (the
     * columns) and field-values (the rows). operation chooses the body: getCount needs a non-null
     * count, getCiTypeDetails needs fields, and getCitypeHierarchy needs neither. An unrecognized
     * operation leaves both lists empty.
     */
    private Document getResultAsXMLDocument(String operation, Long count, JSONArray fields) throws Exception {

        Document doc = SecurityUtil.getDocumentBuilder().newDocument();
        Row apisettings = SDPAPIXMLUtil.getInstance().getAPISettings().getFirstRow("APISettings");
        SDPAPIXMLUtil.getInstance().updateTagInformation(doc, (String) apisettings.get("APIVERSION"), SDPAPIUtil.getI18NString("sdp.admin.api.operation.read"));
        // REPLACENULLAS from the API settings is passed only to the hierarchy header's value node.
        String replaceNullAs = (String) apisettings.get("REPLACENULLAS");
        SDPAPIXMLUtil.getInstance().updateSuccessInformation(doc, SDPAPIUtil.getI18NString("sdp.admin.api.operation.fetched"), locale, ServiceDeskUtil.getInstance().getLoginId());
        String name = "name";
        String value = "value";
        String record = "record";
        Element headTag = (Element) doc.getElementsByTagName("API").item(0);
        Element detailsTag = doc.createElement("Details");
        headTag.appendChild(detailsTag);
        Element field_names = doc.createElement("field-names");
        detailsTag.appendChild(field_names);
        Element records = doc.createElement("field-values");
        detailsTag.appendChild(records);
        // As in add, Details ends up under the operation element once it is appended there.
        Element operationTag = (Element) doc.getElementsByTagName("operation").item(0);
        operationTag.appendChild(detailsTag);
        // The count reply has one Count column and one record, with the number in its value
        // attribute; totalRecords is always 1.
        if (operation.equals("getCount")) {
            Element nodeValue = doc.createElement(name);
            nodeValue.setAttribute("type", "Integer");
            nodeValue.setAttribute("content", "Count");
            field_names.appendChild(nodeValue);
            Element row = doc.createElement(record);
            records.appendChild(row);
            row.setAttribute(value, count.toString());
            records.setAttribute("totalRecords", "1");
        } else if (operation.equals("getCiTypeDetails")) {
            Element attrName = doc.createElement(name);
            attrName.setAttribute("type", "String");
            attrName.setAttribute("content", "Attribute Name");
            field_names.appendChild(attrName);
            Element dataType = doc.createElement(name);
            dataType.setAttribute("type", "String");
            dataType.setAttribute("content", "Data Type");
            field_names.appendChild(dataType);
            int totalCount = 0;
            for (Object fieldItr : fields) {
                Field obj = (Field) fieldItr;
                // Only fields with both display value and display type become rows, so
                // totalRecords can be lower than the number of layout fields.
                if (obj != null && obj.getDisplayValue() != null && obj.getDisplayType() != null) {
                    Element row = doc.createElement(record);
                    records.appendChild(row);
                    Element nodeValue = doc.createElement(value);
                    nodeValue.appendChild(doc.createTextNode(obj.getDisplayValue()));
                    row.appendChild(nodeValue);
                    Element nodeValue1 = doc.createElement(value);
                    nodeValue1.appendChild(doc.createTextNode(obj.getDisplayType()));
                    row.appendChild(nodeValue1);
                    totalCount++;
                }
            }
            records.setAttribute("totalRecords", String.valueOf(totalCount));
        } else if (operation.equals("getCitypeHierarchy")) {

            // The single column header uses the localized CI type label and is then marked as
            // String.
            SDPAPIXMLUtil.getInstance().createValueNode(doc, field_names, "name", bnd.getString("ae.cmdb.asset.addrelationship.search.columnCIType"), null, -1, technicianId, replaceNullAs, false);
            Element nameTag = (Element) field_names.getElementsByTagName("name").item(0);
            nameTag.setAttribute("type", "String");
            String recordStr = "record";
            // The tree starts at the cmdb root entity, so the root itself is the first top-level
            // record.
            doc = updateXML(CustomModuleUtil.getEntityID("cmdb"), records, doc, recordStr);
        }
        return doc;
    }

    /**
     * Always returns the whole hierarchy in one reply, whatever page number is passed.
     */
    public String read(int pageNumber) throws Exception {
        return SDPAPIXMLUtil.getInstance().getDocumentAsString(getResultAsXMLDocument("getCitypeHierarchy", null, null));
    }

    // Appends the CI type and, recursively, its child types as nested records
    private Document updateXML(Long ciTypeId, Element record, Document doc, String recordStr) throws Exception {
        // The top-level call passes record, and each recursive call passes sub-record nested
        // inside its parent row. For example, cmdb, then a child Server, then a grandchild Linux
        // Server gives record containing sub-record containing sub-record, with each row's display
        // name in a value node.
        Element row = doc.createElement(recordStr);
        record.appendChild(row);
        SDPAPIXMLUtil.getInstance().createValueNode(doc, row, "value", CustomModuleUtil.getModuleDetails(ciTypeId).getDisplaySingularName(), null, -1, technicianId, "(null)", false);
        // Children are visited depth-first in the order getChildModules returns them, and a type
        // with no children ends the recursion.
        for (Long id : CustomModuleUtil.getChildModules(ciTypeId)) {
            doc = updateXML(id, row, doc, "sub-record");
        }
        return doc;
    }
}
