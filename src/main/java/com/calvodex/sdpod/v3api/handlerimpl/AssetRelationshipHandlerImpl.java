/*
 * Lists and edits many-to-many links between assets, such as child assets, asset connections,
 * attachments and business service links, reached as sub-resources under a parent record.
 * getSelectQuery builds the base query from the relationship table and the referenced-entity
 * tables. appendCriteriaForNavInfo then limits rows to the navigation parent's id. Writes pass
 * through isAuthorized and validate; validate runs in both convertToDO and getRelationshipDO, so a
 * missing parent reference is filled in from the navigation parent before the superclass builds
 * the DataObject. convertToJSONArray turns the rows into distinct id/name pairs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.MtoNJSONDOConverter;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.QueryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetRelationshipHandlerImpl extends MtoNRelationshipHandlerImpl {

    /**
     * Alias for the second copy of Resources joined in getSelectQuery, so columns of the linked
     * resource can be told apart from any other Resources table; appendRefEntityPartialFields
     * reads child_asset columns through it.
     */
    String joinAlias="refEntity";

    /**
     * These strings are compared with the navigation ref field name (the sub-resource path), or
     * used as keys in request and result JSON.
     */
    String asset="asset";

    String childAsset="child_asset";

    String parentAsset="parent_asset";

    String component_attachments="component_attachments";

    String business_service_connections="business_service_connections";

    String asset_connections="asset_connections";

    String asset_attachments="asset_attachments";

    public AssetRelationshipHandlerImpl(ManyToManyRelationship relationship) {super(relationship);}


    /**
     * Starts from the relationship table, adds the partial-field tables of every field that
     * references another entity, and builds a query with no select columns. Other steps, such as
     * appendRefEntityPartialFields, choose the columns.
     */
    public SelectQuery getSelectQuery() throws Exception {
        APIRequest req = APIContext.getAPIRequest();
        NavigationInfo nav = req.navigationInfo;
        String tableName = relationship.getTableName();
        Table associatedTable = null;
        String[] assCol=null;

        // The linked set keeps the relationship table first and drops a table that several
        // referenced entities share, so it appears only once in the table list.
        LinkedHashSet<String> tablesList = new LinkedHashSet<>();
        tablesList.add(tableName);
        List<Field> fields = EntityFields.getFields(this.relationship);
        if(fields != null){
            for (Field field :fields) {
                if(field.getRefEntity() != null){
                    tablesList.addAll(SDPAPIUtil.getPartialFieldTables(field.getRefEntity()));
                }
            }
        }

        SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(new ArrayList<String>(tablesList));

        // Each supported relationship table has its own column pointing at the other resource. For
        // example, ResourceConnection joins CONNECTEDRESOURCEID to Resources under the joinAlias
        // alias. Any other table gets no extra join.
        if(tableName.equals("ResourceAssociation")){
            associatedTable = new Table("ResourceAssociation");
            assCol = new String[]{"ASSTTORESOURCEID"};
        }
        if(tableName.equals("ResourceConnection")){
            associatedTable = new Table("ResourceConnection");
            assCol= new String[]{"CONNECTEDRESOURCEID"};
        }
        if(tableName.equals("ResourceService")){
            associatedTable = new Table("ResourceService");
            assCol= new String[]{"RESOURCEID"};
        }
        // A left join keeps an association row even when no matching Resources row exists.
        if(associatedTable != null){
            Table resourcesJoinTable2 = new Table("Resources", joinAlias);
            query.addJoin(new Join(associatedTable, resourcesJoinTable2, assCol, new String[]{"RESOURCEID"}, Join.LEFT_JOIN)); //associated table -> Resources[joinAlias]
        }


        // On attachment paths the chain ComponentDefinition, ComponentType, ResourceType lets the
        // query filter on ResourceType.TYPE: "Component" for component_attachments and "Asset" for
        // asset_attachments.
        if(nav.getRefField() != null){
            if(nav.getRefField().getName().equals(component_attachments) || nav.getRefField().getName().equals(asset_attachments)){
                //CompDef-> CompType-> ResourceType
                new Join("Resources", "ComponentDefinition",new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.LEFT_JOIN);
                Join j2= new Join("ComponentDefinition", "ComponentType",new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.LEFT_JOIN);
                Join j3= new Join("ComponentType", "ResourceType",new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, Join.LEFT_JOIN);
                query.addJoin(j2);
                query.addJoin(j3);
                if(nav.getRefField().getName().equals(component_attachments)){
                    query.setCriteria(new Criteria(new Column("ResourceType", "TYPE"), "Component", QueryConstants.EQUAL));
                }else{
                    query.setCriteria(new Criteria(new Column("ResourceType", "TYPE"), "Asset", QueryConstants.EQUAL));
                }

            }
        }
        return query;

    }

    /**
     * Adds only the partial fields of refEntity stored in Resources or ServiceDefinition; fields
     * in other tables are skipped. Each column is aliased refFieldName#fieldName. For example,
     * refFieldName child_asset with field name gives alias child_asset#name, read from the
     * refEntity alias rather than from Resources.
     */
    protected void appendRefEntityPartialFields(SelectQuery query, Entity refEntity, String refFieldName) throws Exception {
        List<Field> fields = EntityFields.getPartialFields(refEntity);
        for (Field field : fields) {
            String tableName = field.getTableName();
            if("Resources".equals(tableName) || "ServiceDefinition".equals(tableName)){
                if(childAsset.equalsIgnoreCase(refFieldName)){ //child asset columns come from the aliased Resources join
                    tableName = joinAlias;
                }
                Column col = new Column(tableName, field.getColumnName(), getColumnAliasName(refFieldName, field.getName()));
                query.addSelectColumn(col);
            }
        }
    }

    private String getColumnAliasName(String refEntity, String fieldName) {
        return refEntity + "#" + fieldName;
    }

    /**
     * Can only narrow the superclass decision, never grant more. A navigation parent that is a
     * component is refused. For any operation other than GET, a parent whose state is Expired or
     * Disposed (any case) raises error 4002, so reads on such assets still pass.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if(isAuthorized) {
            NavigationInfo navInfo = apiRequest.navigationInfo;
            if(navInfo != null){
                Long entityId = navInfo.getParentId();
                if(AssetApiUtil.isComponentByResourceId(entityId)){
                    return false;
                }
                if(apiRequest.operation != EntityOperation.GET){
                    HashMap<Long, String> resState = AssetApiUtil.getResourceStateAsMap(entityId);
                    // An empty map means no state was found for the parent, so the state check is
                    // skipped.
                    if(!resState.isEmpty()){
                        String state = resState.get(entityId);
                        if(state.equalsIgnoreCase("Expired") || state.equalsIgnoreCase("Disposed")){
                            throw new SDPAPIException(4002);
                        }
                    }
                }
            }
        }
        return isAuthorized;
    }

    /**
     * With no navigation info, or no parent entity or id, the incoming criteria come back
     * unchanged. Otherwise the new condition is ANDed with orig, or used alone when orig is null.
     */
    protected Criteria appendCriteriaForNavInfo(ListInfo input, NavigationInfo navInfo, Criteria orig) throws Exception {
        if (navInfo == null) {
            return orig;
        }
        Entity parentEntity = navInfo.getParentEntity();
        Long parentId = navInfo.getParentId();
        if (parentEntity != null && parentId != null) {
            Field parentIdField = EntityFields.getIdentifierField(parentEntity);
            String parentTable = parentIdField.getTableName();
            // A parent of any entity other than asset is looked up against Resources, so the
            // referring column is the relationship table's foreign key to Resources.
            if(!parentEntity.getName().equals("asset")){
                parentTable = "Resources";
            }
            String colName = SDPMetaDataUtil.getReferringColumnName(parentTable, this.relationship.getTableName());
            Column col = Column.getColumn(this.relationship.getTableName(), colName);
            Criteria crit = new Criteria(col, parentId, QueryConstants.EQUAL);
            String pathName=getPathName(navInfo);
            // Connection and attachment paths replace the derived column with a fixed one. For
            // example, asset_connections with parent 42 gives
            // ResourceConnection.CONNECTEDRESOURCEID = 42.
            if(asset_connections.equals(pathName)){
                crit = new Criteria(Column.getColumn("ResourceConnection", "CONNECTEDRESOURCEID"), parentId, QueryConstants.EQUAL);
            }
            if(asset_attachments.equals(pathName) || component_attachments.equals(pathName)){
                crit = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), parentId, QueryConstants.EQUAL);
            }
            orig = orig == null ? crit : orig.and(crit);
        }
        return orig;
    }

    /**
     * Returns the navigation ref field's name, which is the path compared with the constant names
     * above.
     */
    private String getPathName(NavigationInfo navInfo){
        if(navInfo != null){
            return navInfo.getRefField().getName();
        }
        return null;
    }


    /**
     * The converter's rows are collapsed into one {id, name} object per distinct id, keyed in a
     * HashMap. A later row with the same id overwrites the name, and output order follows HashMap
     * iteration, not query order. On business_service_connections the pair comes from
     * service_category. On other paths it comes from parent_asset, skipping the navigation parent
     * itself. Example: parent 5 and parent_asset ids 5, 7, 7 give a single entry with id "7".
     */
    public JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception {
        JSONArray resultAry = MtoNJSONDOConverter.convertToJSONArray(apiRequest, query, relationship, listInfo);
        HashMap <String, String> resultMap=new HashMap<String, String> ();
        Long parentId = apiRequest.navigationInfo.getParentId();
        if(apiRequest.navigationInfo != null){
            if (apiRequest.navigationInfo.getParentEntity() != null) {
            }
        }

        for(int i=0; i < resultAry.length(); i++) {
            JSONObject json = resultAry.getJSONObject(i);
            String pathName=getPathName(apiRequest.navigationInfo);
            if(business_service_connections.equals(pathName)){
                JSONObject passet = json.optJSONObject("service_category");
                resultMap.put(passet.getString("id"), passet.getString("name"));
            }else {
                JSONObject passet = json.optJSONObject(parentAsset);
                String id = passet.optString("id");
                // Ids are compared as strings, so the Long parent id is turned into text first.
                if (!id.equals(String.valueOf(parentId))){
                    resultMap.put(passet.getString("id"), passet.getString("name"));
                }
            }


        }
        // The deduplicated pairs replace the converter output entirely; other row fields are not
        // returned.
        resultAry= new JSONArray();
        Set<Map.Entry<String, String>> keyset=resultMap.entrySet();
        Iterator<Map.Entry<String, String>> keysetiter=keyset.iterator();
        while(keysetiter.hasNext()){
            JSONObject resJson= new JSONObject();
            Map.Entry<String, String> res=keysetiter.next();
            resJson.put("id",res.getKey());
            resJson.put("name", res.getValue());
            resultAry.put(resJson);
        }
        return resultAry;
    }

    /**
     * Null-tolerant accessor: a null navigation info gives a null parent id instead of an
     * exception.
     */
    private Long getParentId(NavigationInfo navigationInfo) throws Exception {
        if(navigationInfo != null){
            return navigationInfo.getParentId();
        }
        return null;
    }

    private Long getParentId(APIRequest apiRequest) throws Exception{
        if(apiRequest != null){
            NavigationInfo navigationInfo = apiRequest.navigationInfo;
            return getParentId(navigationInfo);
        }
        return null;
    }

    /**
     * Passes only when a child object exists with an id above zero that differs from the parent
     * id. Any other case, including a missing child, raises 4001. Example: parent 5 with child 5,
     * or child 0, is rejected.
     */
    private void validateChild(Long parentId,EntityBeanObject childObject) throws Exception {
        if(childObject != null){
            Long childId = childObject.optLong("id");
            if(childId != null && childId > 0L && !childId.equals(parentId)){
                return;
            }
        }
        throw new SDPAPIException(4001);
    }

    /**
     * Uses the id in the request's parent object when it is present and not JSON null. Otherwise
     * it falls back to the navigation entity id and writes a temporary AssetBean for that id into
     * the input under parentKey, so later conversion sees a parent reference. The input bean is
     * therefore changed in place.
     */
    private Long getParentId(Long entityId,String parentKey,EntityBeanObject parentObject,EntityBeanObject entityBeanObject) throws Exception {
        Long parentId = null;
        if(parentObject != null && !parentObject.isNull("id")){
            parentId = parentObject.optLong("id");
        }else{
            parentId = entityId;
            AssetBean parentBean = AssetBean.getTempAssetBean(parentId);
            entityBeanObject.put(parentKey,parentBean);
        }
        return parentId;
    }

    /**
     * Runs only for ADD, DELETE and UPDATE. On the asset-to-asset paths, the parent is resolved
     * under parent_asset and the child is then checked. On business_service_connections, only the
     * asset key is filled in, with no child check. Bulk requests apply the same steps to each
     * element.
     */
    protected void validate(APIRequest apiRequest) throws Exception {
        if(apiRequest != null){
            if(apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.DELETE || apiRequest.operation == EntityOperation.UPDATE){
                NavigationInfo navigationInfo  = apiRequest.navigationInfo;
                Long entityId = getParentId(navigationInfo);
                String pathName= getPathName(navigationInfo);
                if(component_attachments.equals(pathName) || asset_connections.equals(pathName) || asset_attachments.equals(pathName)){
                    if(apiRequest.isBulkOperation()){
                        EntityBeanObject input[] = apiRequest.inputData.getBeanObjectArrayInInput();
                        // A null bulk array skips validation without error.
                        if(input != null){
                            for (EntityBeanObject entityBeanObject : input) {
                                EntityBeanObject parentObject = (EntityBeanObject) entityBeanObject.optJSONObject(parentAsset);
                                EntityBeanObject childObject = (EntityBeanObject) entityBeanObject.optJSONObject(childAsset);
                                Long parentId = getParentId(entityId,parentAsset,parentObject, entityBeanObject);
                                validateChild(parentId,childObject);
                            }
                        }
                    }else{
                        EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
                        EntityBeanObject parentObject = (EntityBeanObject) input.optJSONObject(parentAsset);
                        EntityBeanObject childObject = (EntityBeanObject) input.optJSONObject(childAsset);
                        Long parentId = getParentId(entityId,parentAsset, parentObject, input);
                        validateChild(parentId,childObject);
                    }
                }
                if(business_service_connections.equals(pathName)){
                    if(apiRequest.isBulkOperation()){
                        EntityBeanObject input[] = apiRequest.inputData.getBeanObjectArrayInInput();
                        if(input != null){
                            for (EntityBeanObject entityBeanObject : input) {
                                EntityBeanObject parentObject = (EntityBeanObject) entityBeanObject.optJSONObject(asset);
                                // Called only for its side effect of filling a missing asset
                                // reference in the element.
                                getParentId(entityId,asset,parentObject, entityBeanObject);
                            }
                        }
                    }else{
                        EntityBeanObject input = apiRequest.inputData.getBeanObjectInInput();
                        EntityBeanObject parentObject = (EntityBeanObject) input.optJSONObject(asset);
                        getParentId(entityId,asset, parentObject, input);
                    }
                }
            }
        }
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // Validation must come first, because it can add the parent reference that the superclass
        // conversion reads.
        validate(apiRequest);
        return super.convertToDO(apiRequest);
    }

    @Override
    public DataObject getRelationshipDO(APIRequest apiRequest) throws Exception {
        // Same order as convertToDO: the input is validated and completed before the superclass
        // builds the relationship DataObject.
        validate(apiRequest);
        return super.getRelationshipDO(apiRequest);
    }

    /**
     * When the allowed service_category values are listed under a business_service_connection
     * parent, services already linked to the asset are left out. The asset id comes from the
     * grandparent navigation info, since the direct parent is the connection itself.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Field referringField, Object referEntData, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringField, referEntData, joins, apiRequest);
        NavigationInfo navInfo = apiRequest.navigationInfo;
        if(navInfo != null && "business_service_connection".equals(navInfo.getParentEntity().getName()) && "service_category".equals(referringField.getName())){
            //exclude services already linked to the asset
            Long entityId = navInfo.getGrandParentInfo().getParentId();
            // The subquery selects SERVICEID from ResourceService rows whose RESOURCEID is the
            // asset. The outer condition keeps only ServiceDefinition rows whose referring column
            // is NOT IN that set, ANDed with the superclass criteria, or used alone when those are
            // null.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceService"));
            subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), "SERVICEID"));
            subQuery.setCriteria(QueryUtil.getCriteria("ResourceService", "RESOURCEID", entityId));
            Column derivedColumn = new DerivedColumn("SERVICEID", subQuery);
            Criteria serviceCriteria = new Criteria(Column.getColumn("ServiceDefinition", referringField.getColumnName()), derivedColumn, QueryConstants.NOT_IN);
            criteria = criteria != null ? criteria.and(serviceCriteria) : serviceCriteria;
        }
        return criteria;
    }
}
