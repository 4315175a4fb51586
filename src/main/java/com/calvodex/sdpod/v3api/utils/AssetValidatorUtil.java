/*
 * Validates incoming asset data and fills in derived values when an asset is added or updated.
 * autoFillStateDetails and preProcessingOfSiteDetails fill ownership, loan and site values on the
 * incoming bean. validateLayoutFields, doUniqueCheck, validateStateDetails and validateSiteDetails
 * throw SDPAPIException when the result breaks a rule. A null old bean is treated as an add and a
 * non-null one as an update. Several methods read the current request through APIContext and use
 * its transient "from" value to shorten or skip work when the change cascades from a parent asset,
 * a parent user or a user deletion. validateLayoutFields collects unique fields into a JSONArray
 * that doUniqueCheck then searches for through a list API call.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetSubBean;
import com.calvodex.sdpod.v3api.bean.DepartmentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ProductBean;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its only state is the logger and the cached instance, so each method works from its arguments
 * and the current request alone.
 */
public class AssetValidatorUtil {

    private static final Logger LOGGER = Logger.getLogger(AssetValidatorUtil.class.getName());
    /**
     * Stays null until the first getInstance call creates it.
     */
    private static AssetValidatorUtil util = null;

    /**
     * Creates the instance on the first call and returns the same one afterward. If construction
     * throws, the error is logged, null is returned, and the next call tries again.
     */
    public static AssetValidatorUtil getInstance() {
        if (util == null) {
            try {
                if (util == null) {
                    util = new AssetValidatorUtil();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
            }
        }
        return util;
    }

    /**
     * Fills ownership and loan fields that the caller did not send, deriving them from related
     * values. Keys listed in trackedJSONKeys were sent explicitly, and most fills below leave
     * those as sent. On add, only the parent-then-user derivation runs. On update, the same
     * derivation runs, then fields that the new state forbids are cleared. A null newBean does
     * nothing.
     */
    public void autoFillStateDetails(AssetBean oldBean, AssetBean newBean) throws Exception {
        if (newBean != null) {
            // The operation is taken from whether an old bean exists, not from the request, so
            // callers adding an asset must pass null here.
            EntityOperation operation = oldBean == null ? EntityOperation.ADD : EntityOperation.UPDATE;
            List trackedJSONKeys = newBean.getTrackedJSONKeys();
            if (EntityOperation.ADD.equals(operation)) {
                // Example: adding an asset whose used_by_asset parent is owned by user 5 in
                // department 9, with no user or department key sent, gives this asset user 5 and
                // department 9.
                if (newBean.getUsedByAsset() != null) {
                    if(!trackedJSONKeys.contains("user")){
                        newBean.setUser(newBean.getUsedByAsset().getUserID());
                    }
                    if(!trackedJSONKeys.contains("department")){
                        newBean.setDepartmentID(newBean.getUsedByAsset().getDepartmentID());
                    }
                } else if (newBean.getUser() != null && !trackedJSONKeys.contains("department")) {
                    // This branch runs only without a parent asset: a user sent without a
                    // department gets that user's department from ServiceDeskUtil.
                    newBean.setDepartmentID(ServiceDeskUtil.getInstance().getUserDeptID(newBean.getUserID()));
                }
            } else if (EntityOperation.UPDATE.equals(operation)) {
                Long usedByAsset = null, ownedByUser = null, ownedByDept = null, retainSiteId = null;
                // The transient "from" value marks cascaded updates; a user deletion returns here
                // before any field is touched.
                String fromModule = (String) APIContext.getAPIRequest().getTransientValue("from");
                if("user_deletion".equals(fromModule)){
                    return;
                }

                // CommonUtil.isValueDifferent needs these field definitions from the request
                // entity to compare old and new values.
                Field userField = APIContext.getAPIRequest().entity.getFieldByName("user");
                Field deptField = APIContext.getAPIRequest().entity.getFieldByName("department");
                Field usedByAssetField = APIContext.getAPIRequest().entity.getFieldByName("used_by_asset");
                Field stateField = APIContext.getAPIRequest().entity.getFieldByName("state");
                
                // A cascade from a parent asset or parent user, in a state with ownership enabled
                // and with a changed user, department or parent asset, rewrites the bean from its
                // own current values. It then returns, skipping the state and loan clearing below.
                if (("parent_asset".equals(fromModule) || "parent_user".equals(fromModule)) && ResourceStateInfoUtil.getInstance().isOwnershipEnabled(newBean.getAssetStateID()) && 
                       (CommonUtil.isValueDifferent(oldBean,newBean,userField)
                        || CommonUtil.isValueDifferent(oldBean,newBean,deptField)
                        || CommonUtil.isValueDifferent(oldBean,newBean,usedByAssetField))) {
                   
                    ownedByUser = newBean.fetchUserID(null);
                    ownedByDept = newBean.fetchDepartmentID(null);
                    retainSiteId = newBean.getSiteID(); 
                                       
                    // Whenever a user is present, the department is replaced by that user's
                    // department, whatever department was passed in.
                    if (ownedByUser != null) {               
                        ownedByDept = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getDepartmentIdForUser(ownedByUser);
                    }     
                    
                    // usedByAsset stays null when the bean has no parent asset, so the setter
                    // below clears the link in that case.
                    if (newBean.getUsedByAsset() != null) {
                        usedByAsset = newBean.getUsedByAsset().getId();
                    } 
                    newBean.setUsedByAssetID(usedByAsset);
                    newBean.setUser(ownedByUser);
                    newBean.setDepartmentID(ownedByDept);
                    // The site read before the ownership setters is written back after them, so
                    // the asset ends with the site it had on entry.
                    newBean.setSiteID(retainSiteId);
                   
                    return;
                }
           
                // Same parent-first, then-user derivation as on add, applied before the
                // state-driven clearing.
                if (newBean.getUsedByAsset() != null) {
                    if(!trackedJSONKeys.contains("user")){
                        newBean.setUser(newBean.getUsedByAsset().getUserID());
                    }
                    if(!trackedJSONKeys.contains("department")){
                        newBean.setDepartmentID(newBean.getUsedByAsset().getDepartmentID());
                    }
                } else if (newBean.getUser() != null && !trackedJSONKeys.contains("department")) {
                    newBean.setDepartmentID(ServiceDeskUtil.getInstance().getUserDeptID(newBean.getUserID()));
                }
              
                // An asset not marked loanable loses a loan period that has both dates, with each
                // date written as JSON null.
                if (!newBean.isLoanable() && newBean.getLoanStart() != null && newBean.getLoanEnd() != null) {
                    newBean.put("loan_start", JSONObject.NULL);
                    newBean.put("loan_end", JSONObject.NULL);
                }
                
                // Only a state change triggers this clearing; an unchanged state leaves ownership
                // and loan fields alone.
                if(CommonUtil.isValueDifferent(oldBean,newBean,stateField)){
                    Long newStateId = newBean.fetchAssetStateID(null);
                    // A state that disallows ownership drops the user, department and parent asset
                    // unless they were sent. Both loan dates are nulled in this branch even if
                    // they were sent.
                    if (newStateId != null && !AssetStateDOUtil.getInstance().getIsOwnershipAllowed(newStateId)) {
                        if(!trackedJSONKeys.contains("user")){
                            newBean.setUser(null);
                        }
                        if(!trackedJSONKeys.contains("department")){
                            newBean.setDepartmentID(null);
                        }
                        if(!trackedJSONKeys.contains("used_by_asset")){
                            newBean.setUsedByAssetID(null);
                        }
                        newBean.put("loan_start", JSONObject.NULL);
                        newBean.put("loan_end", JSONObject.NULL);
                    } else if (newStateId != null && AssetStateDOUtil.getInstance().getIsOwnershipAllowed(newStateId)) {                             
                        if (!ResourceStateInfoUtil.getInstance().isAssetAttachmentAllowed(newStateId)) {
                            if(!trackedJSONKeys.contains("used_by_asset")){
                                newBean.setUsedByAssetID(null);
                            }
                        }
                        if (!ResourceStateInfoUtil.getInstance().isLoanableState(newStateId)) {
                            if (newBean.getLoanStart() != null) {
                                if(!trackedJSONKeys.contains("loan_start")){
                                    newBean.setLoanStart(null);
                                }
                            }
                            if (newBean.getLoanEnd() != null) {
                                if(!trackedJSONKeys.contains("loan_end")){
                                    newBean.setLoanEnd(null);
                                }
                            }
                        }
                    }       
                }
                // A changed parent asset fills the user and department only where they are still
                // empty and were not sent.
                if(CommonUtil.isValueDifferent(oldBean,newBean,usedByAssetField) 
                        && newBean.getUsedByAsset() != null){
                    if(!trackedJSONKeys.contains("user") && newBean.getUser() == null){
                        newBean.setUser(newBean.getUsedByAsset().getUserID());
                    }
                    if(!trackedJSONKeys.contains("department") && newBean.getDepartment() == null){
                        newBean.setDepartmentID(newBean.getUsedByAsset().getDepartmentID());
                    }
                }
                // A changed user, with no department on the bean and none sent, gets the user's
                // department.
                if(CommonUtil.isValueDifferent(oldBean,newBean,userField) 
                        && newBean.getUser() != null
                        && !trackedJSONKeys.contains("department") 
                        && newBean.getDepartment() == null){
                    newBean.setDepartmentID(ServiceDeskUtil.getInstance().getUserDeptID(newBean.getUserID()));
                }
            }
        }
    }

    /**
     * Searches for existing records that share any unique field value. Each uniqueFields entry
     * needs name, display_name and isDynamicField, and may carry a value, which is the shape
     * validateLayoutFields builds. If any record comes back, it throws an SDPAPIException listing
     * the display names whose values match. A null or empty array does nothing, and a failed list
     * call throws a separate exception.
     */
    public void doUniqueCheck(JSONArray uniqueFields, Entity entity) throws Exception {
        if (uniqueFields != null && !uniqueFields.isEmpty()) {
            JSONArray search_criteria = new JSONArray();
            ArrayList<String> fields_required = new ArrayList<>();
            for (int i = 0; i < uniqueFields.length(); i++) {
                JSONObject field = uniqueFields.getJSONObject(i);
                JSONObject cri = new JSONObject();
                // Dynamic fields are addressed with the udf_fields prefix, both in the requested
                // columns and in the search criteria.
                if (field.getBoolean("isDynamicField")) {
                    fields_required.add("udf_fields." + field.getString("name"));
                    cri.put("field", "udf_fields." + field.getString("name"));
                } else {
                    fields_required.add(field.getString("name"));
                    cri.put("field", field.getString("name"));
                }
                cri.put("condition", "is");
                cri.put("value", field.opt("value"));
                // Every criterion is joined with or, so a record matching any single field value
                // is returned.
                cri.put("logical_operator", "or");
                search_criteria.put(cri);
            }

            JSONObject list_info = new JSONObject();
            // At most 100 matching records are fetched; a single one is enough to fail the check.
            list_info.put("row_count", 100);
            list_info.put("fields_required", fields_required);
            list_info.put("search_criteria", search_criteria);
            JSONObject filter_by = new JSONObject();
            filter_by.put("name", "all_asset_entity");
            list_info.put("asset_filter_by", filter_by);
            APIRequest request = SDPAPIUtil.invokeListAPICall(entity.getName(), list_info, null, null, true, false);
            if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
                throw new SDPAPIException("asset.unique.api.failure.message", 4004);
            }
            JSONObject response = request.result.getResultJSON(EntityOperation.GET);
            JSONArray list_response = response.optJSONArray(entity.getPluralName());
            // Returned records are compared again locally so the message names only the fields
            // that matched. If no field matches locally, the list is empty but the exception is
            // still thrown.
            if (list_response != null && !list_response.isEmpty()) {
                ArrayList<String> msg = new ArrayList<>();
                for (int i = 0; i < list_response.length(); i++) {
                    JSONObject data = list_response.getJSONObject(i);
                    for (int j = 0; j < uniqueFields.length(); j++) {
                        JSONObject field = uniqueFields.getJSONObject(j);
                        // Only the request value is trimmed; the stored value is compared as
                        // returned, ignoring case.
                        String fieldValue = field.optString("value").trim();
                        if (field.getBoolean("isDynamicField") && data.optJSONObject("udf_fields") != null) {
                            JSONObject udfObj = data.optJSONObject("udf_fields");
                            String value = udfObj.optString(field.getString("name"));
                            // Each display name is added once, even when several records match on
                            // that field.
                            if (fieldValue.equalsIgnoreCase(value) && !msg.contains(field.getString("display_name"))) {
                                msg.add(field.getString("display_name"));
                            }
                        } else if (fieldValue.equalsIgnoreCase(data.optString(field.getString("name"))) && !msg.contains(field.getString("display_name"))) {
                            msg.add(field.getString("display_name"));
                        }
                    }
                }
                throw new SDPAPIException(4008, msg.toString());
            }
        }
    }
        
    
    /**
     * Sets the asset's site from its owner when retain_user_site is on and an ownership or site
     * field was sent (on add) or changed (on update). The site comes from the parent asset first,
     * then the user's site, then the department's site. If that gives no valid id, the site is
     * written as JSON null. Cascades from a parent asset or a user deletion are skipped, and an
     * update that sends site keeps the sent value.
     */
    public void preProcessingOfSiteDetails(AssetBean oldBean,AssetBean newBean) throws Exception{
        if (newBean != null) {            
            String fromModule = (String) APIContext.getAPIRequest().getTransientValue("from");
            if ("parent_asset".equals(fromModule) || "user_deletion".equals(fromModule)) {
                return;
            }
            boolean processSiteDetails=false;
            boolean canSetSite=true;
            Entity entity = Entity.getByName(newBean.getEntityOrRelationName());
            // These five keys decide whether the site must be worked out again.
            List stateFields =  new ArrayList<>(Arrays.asList(new String[]{"retain_user_site","site","department","user","used_by_asset"}));
            EntityOperation operation = oldBean == null ? EntityOperation.ADD : EntityOperation.UPDATE;
            List trackedJSONKeys = newBean.getTrackedJSONKeys();
            if (EntityOperation.ADD.equals(operation)) {
              if (trackedJSONKeys != null) {                
                  // On add, the presence of any of these keys in the request is enough to trigger
                  // processing.
                  processSiteDetails = trackedJSONKeys.stream().anyMatch(stateFields::contains);                
              }                          
            } else if(EntityOperation.UPDATE.equals(operation)){
                // On update, a difference between the old and new beans in any of these fields
                // triggers processing, as compared by AssetUtil.isValueDifferent.
                for (Iterator iterator = stateFields.iterator(); iterator.hasNext();) {
                    String fieldName = (String) iterator.next();
                    Field field =  EntityFields.getFieldByName(entity, fieldName);
                    if(AssetUtil.isValueDifferent(field, oldBean, newBean)){
                        processSiteDetails=true;
                    }
                }
                // On update, a site sent explicitly takes priority over a derived site.
                if(trackedJSONKeys != null && trackedJSONKeys.contains("site")){
                    canSetSite=false;
                }               
            }
            if(processSiteDetails && canSetSite){
                UserBean userBean=newBean.getUser();
                DepartmentBean departmentBean=newBean.getDepartment();
                AllAssetBean usedByAssetBean=newBean.getUsedByAsset();
                // Processing needs the retain flag and at least one valid owner; otherwise the
                // site is left unchanged.
                if(newBean.getRetainUserSite() && (CommonUtil.isValidEntityBeanObject(userBean) || CommonUtil.isValidEntityBeanObject(departmentBean) || CommonUtil.isValidEntityBeanObject(usedByAssetBean))){
                    Long siteID = null;
                    // Example: with a parent asset in site 3 and a user in site 7, the site
                    // becomes 3, because the parent asset is checked first.
                    if (CommonUtil.isValidEntityBeanObject(usedByAssetBean)) {
                        siteID = usedByAssetBean.getSiteID();
                    }else if((CommonUtil.isValidEntityBeanObject(userBean))){
                       Long id = userBean.getId();
                       // The user's site is looked up only for a valid id; otherwise siteID stays
                       // null and the site is cleared below.
                       if(CommonUtil.isValidLong(id)){
                            siteID = ServiceDeskUtil.getInstance().getUserSite(id);
                       }
                    }
                    else if((CommonUtil.isValidEntityBeanObject(departmentBean))){
                        siteID = departmentBean.getSiteID();
                    }
                    // An owner without a valid site clears the asset's site instead of keeping the
                    // old one.
                    if(CommonUtil.isValidLong(siteID)){
                        newBean.setSiteID(siteID);
                    }
                    else{
                        newBean.put("site", JSONObject.NULL);
                    }
                }
            }
        }
    }

    /**
     * Checks each layout field that the entity defines and that appears in diff. Mandatory fields
     * must not be null, an empty collection, a date with a zero value, or blank text, unless the
     * request asks to skip the mandatory check. Each failure throws SDPAPIException naming the
     * field. Unique fields with a valid value are appended to the caller's uniqueFields array,
     * which is changed in place and returned for doUniqueCheck.
     */
    public JSONArray validateLayoutFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, Layout layout,JSONArray uniqueFields,Entity entity,APIRequest apiRequest ) throws Exception {
        List<LayoutField> fields = layout.getFields();
        for (LayoutField layoutField : fields) {
            Field field = EntityFields.getFieldByName(entity, layoutField.getName());
            // A null diff checks every layout field the entity knows; otherwise only the fields
            // present in diff are checked.
            if (field != null && (diff == null || diff.containsKey(layoutField.getName())) ) {
                //mandatory check for layout fields is done here.
                if(!CommonUtil.isValidBoolean(AssetAPIRequestUtil.skipLayoutMandatoryCheck(apiRequest))){
                    if (layoutField.isMandatory()){
                   
                        if (currentBean.isNull(field)) {
                            throw new SDPAPIException(4012, field.getName());
                        }else if(field.isCollection() && currentBean.optJSONArray(field).length() == 0){
                            throw new SDPAPIException(4012, field.getName());
                        }
                        else if(("date".equals(field.getType()) || "datetime".equals(field.getType())) && (currentBean.optJSONObject(field).optLong("value") == 0)){
                            throw new SDPAPIException(4012, field.getName());
                        }
                        else{
                            Object obj = currentBean.opt(field);
                        
                            // Remaining values are judged by their trimmed string form, so text
                            // made only of whitespace fails.
                            if ("".equals(obj.toString().trim())) {
                                throw new SDPAPIException(4012,field.getName());
                            }
                        }
                    }
                }
                
                if (layoutField.isUnique()) {
                    JSONObject uniqueField = new JSONObject();
                    uniqueField.put("name", field.getName());
                    uniqueField.put("display_name", field.getDisplayValue());
                    uniqueField.put("isDynamicField", field.isDynamicField());
                    // Dynamic field values are read from udf_fields; when that object is absent,
                    // the value is read from the top level of the bean instead.
                    if(field.isDynamicField() && (currentBean.optJSONObject("udf_fields")) != null){
                        uniqueField.put("value", (currentBean.optJSONObject("udf_fields")).opt(field.getName()));
                    }
                    else{
                        uniqueField.put("value", currentBean.opt(field.getName()));
                    } 
                    // Fields whose value CommonUtil.isValid rejects are left out, so they are
                    // never searched for.
                    if(CommonUtil.isValid(uniqueField.opt("value"))) {
                        uniqueFields.put(uniqueField);
                    }
                }
            }
        }
        return uniqueFields;
    }

    /**
     * Checks that the asset's state, ownership and loan fields fit together and throws at the
     * first rule broken. Add checks every value on the bean, and diff is read only on update.
     * Update mostly checks the fields present in diff, so unchanged values are not rechecked. A
     * final block, shared by both operations, checks the loan period against the owner and the
     * loanable flag.
     */
    public void validateStateDetails(Map<String, FieldDiff> diff, AssetBean bean, APIRequest apiRequest) throws Exception {
        EntityOperation operation = apiRequest.operation;
        if (EntityOperation.UPDATE.equals(operation)) {
            // A state history comment is accepted only together with a change to state, user,
            // department or parent asset, or when the request comes from the asset_loan module.
            if (diff.containsKey("state_history_comments") && !diff.containsKey("state") && !diff.containsKey("user") && !diff.containsKey("department") && !diff.containsKey("used_by_asset") && !"asset_loan".equals(apiRequest.getTransientValue("from_module"))) {
                throw new SDPAPIException("asset.state.history.comment.error", 4001, "state_history_comments");
            }
        }

        // A null state on add skips every state rule; on update it is rejected outright.
        Long resourceStateId = bean.fetchAssetStateID(null);
        if (EntityOperation.ADD.equals(operation)) {
            if (resourceStateId != null) {
                // A state that disallows ownership rejects any parent asset, user or department,
                // checked in that order.
                if (!AssetStateDOUtil.getInstance().getIsOwnershipAllowed(resourceStateId)) {
                    if (bean.getUsedByAsset() != null) {
                        throw new SDPAPIException("sdp.assets.state.parentasset.error", 4001, "state");
                    }
                    if (bean.getUser() != null) {
                        throw new SDPAPIException("sdp.assets.state.user.error", 4001, "state");
                    }
                    if (bean.getDepartment() != null) {
                        throw new SDPAPIException("sdp.assets.state.department.error", 4001, "state");
                    }
                    
                } else {
                    // Example: in a state with mandatory ownership, an asset with no user, no
                    // department and no parent asset fails, with the user field named in the
                    // error.
                    if (AssetStateDOUtil.getInstance().getIsOwnershipMandatory(resourceStateId)) {
                        if (bean.getUser() == null && bean.getDepartment() == null && bean.getUsedByAsset() == null) {
                            throw new SDPAPIException("sdp.assets.ownership.user.dept.check", 4012, "user");
                        }
                    }
                    if (bean.getUsedByAsset() != null) {
                        // Outside a parent-asset cascade, the user and department must equal the
                        // parent asset's, so an attached asset cannot have a different owner than
                        // its parent.
                        if (!"parent_asset".equals(APIContext.getAPIRequest().getTransientValue("from"))) {
                            if (!CommonUtil.isEqual(bean.getUserID(), bean.getUsedByAsset().getUserID())) {
                                throw new SDPAPIException("sdp.assets.ownership.user.constraint", 4001, "user");
                            }  
                            if (!CommonUtil.isEqual(bean.getDepartmentID(), bean.getUsedByAsset().getDepartmentID())) {
                            throw new SDPAPIException("sdp.assets.ownership.department.constraint", 4001, "department");
                            }
                        }
                    }

                    else if (bean.getUser() != null) {
                        // Without a parent asset, a user's asset must carry that user's own
                        // department.
                        if (!CommonUtil.isEqual(bean.getDepartmentID(), ServiceDeskUtil.getInstance().getUserDeptID(bean.getUserID()))) {
                            throw new SDPAPIException(4001, "department");
                        }
                    }     
                    // A state can allow owners yet forbid attaching to a parent asset or holding
                    // loan dates; these two checks cover those cases.
                    if (!ResourceStateInfoUtil.getInstance().isAssetAttachmentAllowed(resourceStateId) && bean.getUsedByAsset() != null) {
                        throw new SDPAPIException("sdp.asset.assoc.to.be.returned.error", 4001, "used_by_asset");
                    }

                  
                    if (!ResourceStateInfoUtil.getInstance().isLoanableState(resourceStateId)) {
                        if (bean.getLoanStart() != null || bean.getLoanEnd() != null) {
                            throw new SDPAPIException("sdp.asset.loan.to.be.returned.error", 4001, "loan_start");
                        }
                    }
                }
            }
            

        }
        else if (EntityOperation.UPDATE.equals(operation)) {
            // Every update must carry a state, because each rule below depends on it.
            if (resourceStateId == null) {
                throw new SDPAPIException("asset.state.null.error", 4001, "state");
            }
            else if (!AssetStateDOUtil.getInstance().getIsOwnershipAllowed(resourceStateId)) {
                // Unlike add, only the ownership fields changed in this request are rejected here.
                if (diff.containsKey("used_by_asset") && bean.getUsedByAsset() != null) {
                    throw new SDPAPIException("sdp.assets.state.parentasset.error", 4001, "state");
                }
                if (diff.containsKey("user") && bean.getUser() != null) {
                    throw new SDPAPIException("sdp.assets.state.user.error", 4001, "state");
                }
                if (diff.containsKey("department") && bean.getDepartment() != null) {
                    throw new SDPAPIException("sdp.assets.state.department.error", 4001, "state");
                }
                
            } else {
               
                if (AssetStateDOUtil.getInstance().getIsOwnershipMandatory(resourceStateId)) {
                    if (bean.getUser() == null && bean.getDepartment() == null && bean.getUsedByAsset() == null) {
                        throw new SDPAPIException("sdp.assets.ownership.user.dept.check", 4012, "user");
                    }
                }
                
                // Attaching to a parent asset requires that the asset is not its own parent, that
                // getImmediateAssociatedResources returns nothing for it, and that it shares the
                // parent's user and department.
                if (diff.containsKey("used_by_asset") && bean.getUsedByAsset() != null) {                    
                    if(CommonUtil.isEqual(bean.getId(), bean.getUsedByAssetID())) {
                        throw new SDPAPIException("sdp.resource.self.association.error", 4001);
                    }
                    List<Long> associatedResources = AssetApiUtil.getInstance().getImmediateAssociatedResources(bean.getId(),true);
                    if (associatedResources.size() != 0 ){
                        throw new SDPAPIException("sdp.assets.parent.association.check", 4001);
                    }
                    if (!CommonUtil.isEqual(bean.getUserID(), bean.getUsedByAsset().getUserID())) {
                        throw new SDPAPIException("sdp.assets.ownership.user.constraint", 4001, "user");
                    }  
                    if (!CommonUtil.isEqual(bean.getDepartmentID(), bean.getUsedByAsset().getDepartmentID())) {
                        throw new SDPAPIException("sdp.assets.ownership.department.constraint", 4001, "department");
                    }               
                }
                
                else if (diff.containsKey("user") ){ 
                    // When the user changed but the parent asset did not, a remaining parent link
                    // must still match the new user outside a parent cascade, and the department
                    // must match the user's.
                    if (bean.getUsedByAsset() != null) {
                        if (!"parent_asset".equals(APIContext.getAPIRequest().getTransientValue("from"))) {
                            if (!CommonUtil.isEqual(bean.getUserID(), bean.getUsedByAsset().getUserID())) {
                                throw new SDPAPIException("sdp.assets.ownership.user.constraint", 4001, "user");
                            }   
                        }
                    }
                    if (bean.getUser() != null) {
                        if (!CommonUtil.isEqual(bean.getDepartmentID(), ServiceDeskUtil.getInstance().getUserDeptID(bean.getUserID()))) {
                            throw new SDPAPIException(4001, "department");
                        }
                    }
                } else if (diff.containsKey("department") ){ 
                    // When only the department changed, it must match the parent asset's
                    // department outside a parent cascade, and the user's department when a user
                    // is set.
                    if (bean.getUsedByAsset() != null) {
                        if (!"parent_asset".equals(APIContext.getAPIRequest().getTransientValue("from"))) {
                            if (!CommonUtil.isEqual(bean.getDepartmentID(), bean.getUsedByAsset().getDepartmentID())) {
                                throw new SDPAPIException("sdp.assets.ownership.department.constraint", 4001, "department");
                            }
                        }
                    }
                    if (bean.getUser() != null) {
                        if (!CommonUtil.isEqual(bean.getDepartmentID(), ServiceDeskUtil.getInstance().getUserDeptID(bean.getUserID()))) {
                            throw new SDPAPIException(4001, "department");
                        }
                    }
                }
                // A newly set parent asset must be allowed by the state, and a detach that keeps
                // an unchanged user requires that user to be active.
                if (diff.containsKey("used_by_asset")) {
                    if (bean.getUsedByAsset() != null) {

                       if (!ResourceStateInfoUtil.getInstance().isAssetAttachmentAllowed(resourceStateId)) {
                            throw new SDPAPIException("sdp.asset.assoc.to.be.returned.error", 4001, "used_by_asset");
                       }
                    }
                    if (bean.getUsedByAsset() == null && !diff.containsKey("user") && bean.getUser() != null) {
                        if (!AssetApiUtil.getInstance().isActiveUser(bean.getUserID())) {
                          throw new SDPAPIException("sdp.asset.assign.inactive.user", 4001, "user");
                      }
                    }
                }
                // A state change rechecks the owners that were not changed in this request: the
                // parent asset's user and the asset's own user must both be active.
                if(diff.containsKey("state")) {
                    if (!diff.containsKey("used_by_asset") && bean.getUsedByAsset() != null && bean.getUsedByAsset().getUserID() != null) {
                        if (!AssetApiUtil.getInstance().isActiveUser(bean.getUsedByAsset().getUserID())) { 
                            throw new SDPAPIException("sdp.asset.associate.inactive.user", 4001, "user");
                        }
                    }
                    if (!diff.containsKey("user") && bean.getUser() != null) {
                        if (!AssetApiUtil.getInstance().isActiveUser(bean.getUserID())) { 
                            throw new SDPAPIException("sdp.asset.assign.inactive.user", 4001, "user");
                      }
                    }
                }
                // Loan dates sent in this request are accepted only in a loanable state.
                if (!ResourceStateInfoUtil.getInstance().isLoanableState(resourceStateId)) {
                    if ((diff.containsKey("loan_start") && bean.getLoanStart() != null) || (diff.containsKey("loan_end") && bean.getLoanEnd() != null)) {
                        throw new SDPAPIException("sdp.asset.loan.to.be.returned.error", 4001, "loan_start");
                    }
                }
            }

        }
        // Both operations then require a complete loan period and an owner that can borrow.
        if (EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) {
            // Loan start and end must come as a pair; when one is missing, a missing start is
            // reported before a missing end.
            if (bean.getLoanStart() != null || bean.getLoanEnd() != null) {
                if (bean.getLoanStart() == null) {
                    throw new SDPAPIException("sdp.inventory.assignownertoWS.jserror1", 4001, "loan_start");
                }
                if (bean.getLoanEnd() == null) {
                    throw new SDPAPIException("sdp.inventory.assignownertoWS.jserror2", 4001, "loan_end");
                }
            }

            // A loan needs a user set directly on the asset, not a parent asset or a department
            // alone, and the asset must be loanable. The checks run in this order, so the first
            // one that fails decides the message.
            if (bean.getLoanStart() != null) {
                if (bean.getUsedByAsset() != null) {
                    throw new SDPAPIException("sdp.assets.loan.user.error", 4001);
                }else if (bean.getDepartment() != null && bean.getUser() == null) {
                    throw new SDPAPIException("sdp.assets.loan.department.error", 4001);
                }
                else if(bean.getUser() == null){
                    throw new SDPAPIException("sdp.assets.loan.user.nousererror", 4001, "user");
                }
                else if(!bean.isLoanable()){
                    throw new SDPAPIException("asset.loan.isloanable.error", 4001, "is_loanable");
                }
            }
           
            // An asset whose state AssetEntityUtil.isOperationRestrictedAssetStateID reports as
            // restricted cannot be marked loanable.
            if(CommonUtil.isValidBoolean(AssetEntityUtil.getInstance().isOperationRestrictedAssetStateID(resourceStateId))
                && CommonUtil.isValidBoolean(bean.isLoanable())) {
                    throw new SDPAPIException("asset.disposed.loanable.error", 4001, "is_loanable");
            }
        }
    }
    
    
    
    
    /**
     * Checks the asset's site against the technician's access and the site-retain rule. Access
     * checks run only when authorization is not skipped and access is restricted. A missing site
     * is rejected unless the user has the role named here; otherwise TechSiteMappingUtil must
     * grant access to the site id, which can still be null at that point. Messages come from the
     * requesting user's resource bundle.
     */
    public void validateSiteDetails(Map<String, FieldDiff> diff, AssetBean bean, APIRequest apiRequest) throws Exception {
        Long siteId = bean.getSiteID();//To get asset site
        SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);
        if (!apiRequest.requestPolicy.skipAuthorization) {
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                if (!CommonUtil.isValidLong(siteId) && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {//No I18N
                    throw new SDPAPIException(bnd.getString("asset.loan.invalid.site.error"), 4001);//To handle when site can't be null for tech with dept constraint
                } else if (!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)) {//To check tech's access for asset site
                    throw new SDPAPIException(bnd.getString("asset.loan.invalid.site.error"), 4001);
                }
            }
        }
        if (!apiRequest.requestPolicy.skipBasicValidation) {
            // With retain_user_site on, the site must equal the site of the asset's owner.
            if (bean.getRetainUserSite()) {//Check for site retain constraint
                Long assetSiteId = null;
                // A parent-asset cascade returns before the comparison, so the parent's site is
                // not enforced on those updates.
                if(bean.getUsedByAsset() != null) {
                    assetSiteId = bean.getUsedByAssetSiteID();
                    String fromModule = (String) APIContext.getAPIRequest().getTransientValue("from");
                    if ("parent_asset".equals(fromModule)) {
                        return;
                    }
                }
                else if (bean.getDepartment() != null) {
                    assetSiteId =  bean.getDepartmentSiteID();
                }
                // An asset with no parent asset, user or department passes whatever its site.
                if (!CommonUtil.isEqual(assetSiteId, siteId) && (bean.getUsedByAsset() != null || bean.getUser() != null || bean.getDepartment() != null)) {
                    throw new SDPAPIException(bnd.getString("asset.loan.retain.site.error"), 4001);
                }
            }
        }
    }
    /**
     * Sets the purchase cost from the vendor's price for the product, divided by the vendor's
     * exchange rate. Nothing changes without a vendor id or when no price is found, and a NaN or
     * zero rate leaves the price unconverted. A bean with a vendor id needs a product, because the
     * product id is read directly. Example: price 200 with rate 4 stores "50.0".
     */
    public void preProcessPurchaseCost(AllAssetBean bean) throws Exception{
        JSONObject vendor = bean.fetchVendor(null);
        ProductBean product = bean.fetchProduct(null);
        if(vendor != null && vendor.has("id")){
            Long vendorId = vendor.optLong("id");
            Long productId = product.getId();
            //get Price for specified vendor
            
            Double price = AssetApiUtil.getPriceForVendor(vendorId, productId);
            //get Currency Info for vendor id
            JSONObject currencyDetails = new CurrencyUtil().getVendorCurrencyInfo(vendorId);
            // optDouble returns NaN for a missing key, and the test below catches that case.
            Double exchangeRate = currencyDetails.optDouble("currencyExchangeRate");// exchangeRate of that vendor
            
            if(exchangeRate != null && !exchangeRate.isNaN() && exchangeRate != 0.0 && price != null){
                price = price/exchangeRate;
            }
            if(price != null){
                bean.setPurchaseCost(price.toString());
            }
        }
    }
    //Fills an empty name for a sub form bean that has no name, when its name and id fields are in the same table.
    public void fillNameForSubForms(EntityBeanObject newBean, Entity entity) throws Exception{       
        // Only asset sub-form beans are handled; any other bean passes through unchanged.
        if(newBean instanceof AssetSubBean) {
            AssetSubBean assetSubBeanObject = (AssetSubBean)newBean;        
            // A name already on the bean, or a valid one from fetchName, is kept as it is.
            if (assetSubBeanObject.hasName()) {
                return;
            }
            String name = assetSubBeanObject.fetchName(null);
            if(CommonUtil.isValidString(name)) {
                return;
            }
            Field idField = entity.getFieldByName("id");
            Field nameField = entity.getFieldByName("name");
            // The id and name field definitions show whether the name is stored in the same table
            // as the entity's id.
            if(CommonUtil.isValid(idField) && CommonUtil.isValid(nameField)) {
                String baseTableName = idField.getTableName();
                String secondaryTableName =   nameField.getTableName();
                if(CommonUtil.isEqual(baseTableName,secondaryTableName)) {
                    //If Both name, id fields are in the same table then we know those are normal fields, we cannot
                    //skip them even if it in skip context.
                    assetSubBeanObject.put("name", "");//Put name value as empty   
               }
           }
        }
    }
}
