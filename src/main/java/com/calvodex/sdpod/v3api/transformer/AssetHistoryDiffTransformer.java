/*
 * Builds the readable change_details and operation_name of one asset history row. The field is
 * looked up from the asset's module name and the row's field_name; when no valid field is found,
 * change_details stays an empty string. Fields that reference a custom module tracked as
 * sub-history are summarised by processChangeDetailsForSubFields as a count of sub-rows. Other
 * fields show the added value, the deleted value, or a localized "changed from X to Y" text built
 * from the old and new values.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetHistoryDiffUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetHistoryDiffTransformer extends EntityTransformer{
    public AssetHistoryDiffTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {

        // The operation value selects the text form: add reads only new_value, delete reads only
        // old_value, and any other value uses both.
        String operation = entityJSON.get("operation").toString();
        Object changeDetails = "";
        Boolean isSubField=false;

        String operation_name = AssetHistoryDiffUtil.getInstance().getOperationName(operation,entityJSON.getEntityOrRelationName());
        String entity_name = entityJSON.optJSONObject("asset_info").optJSONObject("module").optString("name");
        String field_name = entityJSON.optString("field_name");
        Field field = EntityFields.getFieldByName(Entity.getByName(entity_name),field_name);


            if(CommonUtil.isValid(field)) {


                // Sub-history applies only when the field references an entity with module details
                // and AssetHistoryDiffUtil reports that entity as tracked by sub-history.
                if(CommonUtil.isValidString(field.getRefEntityName())){

                    SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(field.getRefEntityName());
                    if(moduleDetail!=null){
                        isSubField =AssetHistoryDiffUtil.getInstance().isSubHistoryDiff(moduleDetail,field.getRefEntity());
                    }

                }

                if(isSubField){
                    changeDetails =processChangeDetailsForSubFields(entityJSON,field,operation_name);
                }
                else{

                    if(operation.equals("add")){
                        // Reference fields show the stored value as a string. Other fields go
                        // through the field type's display conversion, taking display_value when
                        // the result is a JSONObject. A value that CommonUtil finds invalid shows
                        // as None.
                        if(field.getRefEntityName()!=null && CommonUtil.isValid(entityJSON.get("new_value")))
                            changeDetails = entityJSON.optString("new_value","");
                        else if(CommonUtil.isValid(entityJSON.get("new_value"))) {
                            Object value = field.getFieldType().getValueToDisplay(entityJSON.get("new_value"),field);
                            if(value instanceof JSONObject){
                                changeDetails=((JSONObject)value).opt("display_value");
                            }
                            else{
                                changeDetails=value;
                            }
                        }

                        else{
                            changeDetails="None";
                        }
                    }

                    else if(operation.equals("delete")){
                        // The same rules as in the add case, applied to old_value.
                        if(field.getRefEntityName()!=null && CommonUtil.isValid(entityJSON.get("old_value"))){
                            changeDetails = entityJSON.optString("old_value","");
                        }
                        else if(CommonUtil.isValid(entityJSON.get("old_value"))) {
                            Object value = field.getFieldType().getValueToDisplay(entityJSON.get("old_value"),field);
                            if(value instanceof JSONObject){
                                changeDetails=((JSONObject)value).opt("display_value");
                            }
                            else{
                                changeDetails=value;
                            }
                        }
                        else{
                            changeDetails="None";
                        }
                    }


                    else{
                        // Both sides are resolved by the same rules. For example, an invalid old
                        // value and a new value of 5 give the localized form of "changed from None
                        // to 5".
                        Object old_value = "";
                        Object new_value = "";


                        if(field.getRefEntityName()!=null && CommonUtil.isValid(entityJSON.get("old_value"))){
                            old_value = entityJSON.optString("old_value","");
                        }
                        else if(CommonUtil.isValid(entityJSON.get("old_value"))) {
                            Object value = field.getFieldType().getValueToDisplay(entityJSON.get("old_value"),field);
                            if(value instanceof JSONObject){
                                old_value=((JSONObject)value).opt("display_value");
                            }
                            else{
                                old_value=value;
                            }
                        }
                        else{
                            old_value="None";
                        }
                        if(field.getRefEntityName()!=null&& CommonUtil.isValid(entityJSON.get("new_value"))){
                            new_value = entityJSON.optString("new_value","");
                        }
                        else if(CommonUtil.isValid(entityJSON.get("new_value"))){

                            Object value = field.getFieldType().getValueToDisplay(entityJSON.get("new_value"),field);
                            if(value instanceof JSONObject){
                                new_value=((JSONObject)value).opt("display_value");
                            }
                            else{
                                new_value=value;
                            }
                        }
                        else{
                            new_value="None";
                        }

                        // The two localized phrases are joined to the values with single spaces.
                        changeDetails=ServiceDeskUtil.getInstance().getI18nMessageUserLocale("sdp.project.history.changedfrom")+" "+old_value+" "+ServiceDeskUtil.getInstance().getI18nMessageUserLocale("sdp.project.history.to")+" "+new_value;
                    }
                }

                entityJSON.put("change_details",changeDetails);
                entityJSON.put("operation_name",operation_name);
            }


        else{
                // With no valid field, change_details keeps its empty-string start value.
                entityJSON.put("change_details",changeDetails);
                entityJSON.put("operation_name",operation_name);
            }
    }

    /**
     * Counts the sub-history mapping rows of this history entry and lists their sec_pk_value
     * values. For example, two rows with A and B give "Count - 2 ( A,B )".
     */
    public String processChangeDetailsForSubFields(EntityBeanObject entityJSON, Field field,String operation) throws Exception {

        // The mapping is fetched through the entity handler by this row's id only when the row
        // does not already carry it. The fetched value is stored on the row.
        if(!entityJSON.has("asset_sub_history_mapping")){
            EntityHandler handler = (EntityHandler)entity.getHandlerInstance();
            JSONObject assetHistoryDetails= new org.json.JSONObject();
            assetHistoryDetails =handler.get(Long.valueOf(entityJSON.getLong("id")));
            entityJSON.put("asset_sub_history_mapping",assetHistoryDetails.get("asset_sub_history_mapping"));
        }

        long change_count=0;
        // A missing or non-array mapping leaves the count at 0 and the list empty, which gives
        // "Count - 0 (  )".
        if(CommonUtil.isValid(entityJSON.get("asset_sub_history_mapping")) && CommonUtil.isValidJSONArray(entityJSON.get("asset_sub_history_mapping"))){
            change_count =CommonUtil.getJSONArrayLength(entityJSON.getJSONArray("asset_sub_history_mapping"));
        }

        String separator = ",";
        StringJoiner secPkValue = new StringJoiner(separator);
        JSONArray assetSubHistoryMappingRows = change_count>0 ? entityJSON.getJSONArray("asset_sub_history_mapping") : new JSONArray();
        if(!assetSubHistoryMappingRows.isEmpty()){
            for(Object assetSubHistoryMappingRow : assetSubHistoryMappingRows){
                // Entries that are not JSON objects are left out of the list but still counted in
                // change_count.
                if(assetSubHistoryMappingRow instanceof JSONObject){
                    secPkValue.add(((JSONObject) assetSubHistoryMappingRow).optString("sec_pk_value",""));
                }
            }
        }

        String changeDetails="Count - "+change_count+" ( "+secPkValue+" )";
        return changeDetails;

    }

}
